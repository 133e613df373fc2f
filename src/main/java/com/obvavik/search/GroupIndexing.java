/*
 * Checks that a group indexing request is allowed, then starts a background thread that re-indexes
 * the request's group and replies with that thread's state. The permission check requires edit
 * rights on the group. The `types` and `clear` parameters are read first. Unusable combinations
 * are refused with BAD_REQUEST before any thread exists. Only the document, comment and version
 * types are handed to the thread. The thread is started before its state is printed, and ACCEPTED
 * marks work that is queued rather than finished.
 */
package com.obvavik.search;

import com.obvavik.base.GroupProperties;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.Strings;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.search.utils.IndexingThreadBase;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.slf4j.LoggerFactory;

/**
 * <p>This service starts the group indexing</p>
 *
 * <h3>Parameters</h3>
 * <ul>
 *   <li>types  Comma-separated list of types to index</li>
 *   <li>clear  if true, the index is deleted before indexing</li>
 * </ul>
 */
@Requires(group=true, member=true)
@Output(types={OutputType.XML,OutputType.JSON})
public final class GroupIndexing implements Generator, SingleCheck {

  /**
   * Checks user is logged in and is a group administrator of the group.
   *
   * @param req The generator request
   *
   * @return The group administration permission check
   *
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    Group group = req.getGroup();
    // The `@Requires(group=true)` annotation is relied on to supply a group here.
    assert group != null;
    return new EditGroupCheck(group);
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Group group = req.getGroup();
    Member member = req.getMember();
    assert group != null && member != null;

    // A type is matched exactly as given after the comma split, so `Document` or ` url` (with a
    // space) does not count as `document` or `url`.
    List<String> types = Arrays.asList(Strings.split(req.getParameter(StandardParameters.types, ""), ','));
    // Any value other than the exact string `true`, including a missing parameter, means no
    // clearing.
    boolean clear = "true".equals(req.getParameter(StandardParameters.clear));

    if (!IndexMaster.getInstance().isIndexable(req.getDatabase(), req.getGroup())) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Indexing is disabled on this group.");
      return;
    }

    if (clear) {
      // Clearing wipes the whole index, so it is only allowed when every object kind would be
      // rebuilt. For example, `types=document,comment` with `clear=true` is refused because `url`
      // is absent.
      boolean missingOne = !types.contains("document") || !types.contains("url") || !types.contains("comment");
      if (!missingOne) {
        try {
          Properties props = GroupProperties.get(req.getDatabase(), req.getGroup());
          // With the properties loaded, `version` becomes mandatory only when the group's
          // `indexVersions` property is exactly `true`.
          missingOne = "true".equals(props.getProperty("indexVersions")) && !types.contains("version");
        } catch (DatabaseException ex) {
          LoggerFactory.getLogger(GroupIndexing.class).error("Failed to load group properties for {}", req.getGroup(), ex);
          // If the properties cannot be read, versions are assumed to be indexed, so `version` is
          // required to stay on the cautious side.
          missingOne = !types.contains("version");
        }
      }
      if (missingOne) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Cannot clear the index if not all objects are indexed.");
        return;
      }
    }

    GroupIndexingThread thread = GroupIndexingThread.newInstance(member.getUsername(), "Indexing group " + group.getName(), group);
    thread.setClearFirst(clear);
    if (types.contains("document")) {
      thread.addTypeToindex(IndexingThreadBase.INDEXTYPE.DOCUMENT);
    }
    if (types.contains("comment")) {
      thread.addTypeToindex(IndexingThreadBase.INDEXTYPE.COMMENT);
    }
    if (types.contains("version")) {
      thread.addTypeToindex(IndexingThreadBase.INDEXTYPE.VERSION);
    }

    ProcessManager manager = ProcessManager.getInstance();
    // The thread runs asynchronously, so the progress printed below reflects its state just after
    // it starts.
    manager.start(thread);
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("group-indexing");
    thread.print(out);
    out.endObject();

    // ACCEPTED tells the caller that indexing was queued, not that it completed.
    res.setStatus(GeneratorStatus.ACCEPTED);
  }

}
