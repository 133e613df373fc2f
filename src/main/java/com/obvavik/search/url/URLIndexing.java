/*
 * Serves a URL indexing request from a member who passes the admin system check. It builds an
 * indexing thread named after that member's username and sets whether to clear first from the
 * request. It then starts the thread through the process manager and writes the thread's state
 * inside a url-indexing object.
 */
package com.obvavik.search.url;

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
 * Used to queue a task to index the external URLs.
 */
@Requires(member = true)
@Output(types = {OutputType.XML, OutputType.JSON})
public final class URLIndexing implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest  req) {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Member member = req.getMember();
    assert member != null;
    URLIndexingThread thread = URLIndexingThread.newInstance(member.getUsername());
    // Only the exact value "true" clears first; a missing parameter, or a value such as "TRUE",
    // leaves clearing off.
    thread.setClearFirst("true".equals(req.getParameter(StandardParameters.clear)));
    ProcessManager.getInstance().start(thread);
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("url-indexing");
    thread.print(out);
    out.endObject();
    // The status is ACCEPTED rather than a finished result, since the indexing goes on in the
    // started thread after this method returns.
    res.setStatus(GeneratorStatus.ACCEPTED);
  }

}
