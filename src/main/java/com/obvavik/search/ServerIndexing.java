/*
 * Starts a background server-indexing job for system administrators. It reads a group-name prefix
 * and a comma-separated list of group types, and configures a ServerIndexingThread under the
 * member's username. It hands the thread to ProcessManager, then replies at once with the thread's
 * printed state and ACCEPTED status.
 */
package com.obvavik.search;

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
import java.util.Arrays;
import java.util.Collection;

/**
 * Creates a ServerIndexingThread, and launches it as a thread.
 * Asynchronous. Will return immediately.
 */
@Requires(database=true, member=true)
@Output(types={OutputType.XML, OutputType.JSON})
public final class ServerIndexing implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {

    Member member = req.getMember();
    // The member comes from the class's @Requires(member=true); the assert is checked only when
    // assertions are enabled.
    assert member != null;

    // Create server indexing thread
    String prefix = req.getParameter(StandardParameters.prefix, "");
    // Tokens are matched exactly and not trimmed, so "projects, urls" turns on projects but not
    // urls, because the second token is " urls".
    String types = req.getParameter(StandardParameters.include, "personal,projects,urls,help");
    Collection<String> groupTypes = Arrays.asList(types.split(","));
    ServerIndexingThread sthread = ServerIndexingThread.newInstance(member.getUsername());
    sthread.setGroupNamePrefix(prefix);
    sthread.setGroupsToIndex(groupTypes.contains("help"), groupTypes.contains("urls"), groupTypes.contains("personal"), groupTypes.contains("projects"));

    // Make thread (indexer) asynchronous
    ProcessManager manager = ProcessManager.getInstance();
    manager.start(sthread);

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("server-indexing");
    // The thread's state is printed right after start, so it shows the job's state at that moment,
    // not its result.
    sthread.print(out);
    out.endObject();

    res.setStatus(GeneratorStatus.ACCEPTED);
  }

}
