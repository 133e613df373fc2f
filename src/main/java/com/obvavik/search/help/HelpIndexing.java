/*
 * Starts a background help-indexing thread for the requesting member, behind an admin system
 * check, and answers at once with that thread's progress under a help-indexing object instead of
 * waiting for it to finish.
 */
package com.obvavik.search.help;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.model.Member;

import java.io.IOException;

/**
 * Used to queue a task to index the documents in the help catalog.
 */
@Requires(member = true)
@Output(types = {OutputType.XML, OutputType.JSON})
public final class HelpIndexing implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest  req) {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {

    Member member = req.getMember();
    assert member != null;
    // See if we need to clear first
    boolean clear = "true".equals(req.getParameter(StandardParameters.clear));
    // Start a new indexing thread
    HelpIndexingThread thread = HelpIndexingThread.newInstance(member.getUsername());
    // Only the exact string "true" clears the index; a missing or other value keeps the existing
    // documents. The flag is set before start so the thread already has it when it runs.
    thread.setClearFirst(clear);
    ProcessManager manager = ProcessManager.getInstance();
    manager.start(thread);
    // Return a pointer to the thread progress
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("help-indexing");
    thread.print(out);
    out.endObject();
    // ACCEPTED marks the work as queued, not done; the printed progress lets the client follow it.
    res.setStatus(GeneratorStatus.ACCEPTED);
  }

}
