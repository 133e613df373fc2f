package com.obvavik.search;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.Strings;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.search.utils.IndexingThreadBase;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Generator to reindex a folder.
 */
@Requires(group=true, member=true, uri=true)
@Output(types={OutputType.XML, OutputType.JSON})
public final class FolderIndexing implements Generator, SingleCheck {

  /**
   * Constructor
   */
  public FolderIndexing() {
    // nop
  }

  /**
   * Returns the EditGroupCheck checker (edit group).
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Get arguments
    Group group = req.getGroup();
    URI uri = req.getURI();
    // This really shouldn't happen (we require the group and URI), but just making sure
    assert group != null && uri != null;

    // If not a folder then forbidden...
    if (!"folder".equals(uri.getType())) {
      // Any URI that is not a folder is refused outright, whatever the member's rights on the
      // group.
      return new ForbiddenCheck();
    }

    // Must be able to edit the group
    return new EditGroupCheck(group);
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // Get arguments
    Group group = req.getGroup();
    Member member = req.getMember();
    URI uri = req.getURI();
    // This really shouldn't happen (we require the group, member and URI), but just making sure
    assert group != null && member != null && uri != null;

    // Types to index
    List<String> types = Arrays.asList(Strings.split(req.getParameter(StandardParameters.types, ""), ','));

    // Reindex thread
    GroupIndexingThread thread = GroupIndexingThread.newInstance(member.getUsername(),
        "Indexing folder "+uri.getDecodedPath()+" in group "+group.getName(), group);
    // Restricts the indexing thread to this folder rather than the whole group.
    thread.setFolderID(uri.getId());
    // Types to index
    if (types.contains("document")) {
      // Only "document", "comment" and "version" are recognised in the types list. Other values
      // are ignored, and an empty list adds no type here.
      thread.addTypeToindex(IndexingThreadBase.INDEXTYPE.DOCUMENT);
    }
    if (types.contains("comment")) {
      thread.addTypeToindex(IndexingThreadBase.INDEXTYPE.COMMENT);
    }
    if (types.contains("version")) {
      thread.addTypeToindex(IndexingThreadBase.INDEXTYPE.VERSION);
    }
    // Run the thread
    ProcessManager manager = ProcessManager.getInstance();
    // The thread runs in the background, so this method returns before indexing finishes.
    manager.start(thread);

    // XML OUTPUT
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("folder-indexing");

    // Add the tasks status to the output
    thread.print(out);

    // The printed task status reflects the state right after start. The 202 status that follows
    // marks the work as still in progress.
    out.endObject();

    // Return 202 as it is a background operation
    res.setStatus(GeneratorStatus.ACCEPTED);
  }
}
