package com.obvavik.search;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.db.model.Group;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.search.flint.PSRequester;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Generator to clear the index for a group.
 *
 * <p>WARNING: this will clear the index for the specified group.
 */
@Requires(group=true)
public final class ClearIndex implements Generator, SingleCheck {

  /**
   * Constructor
   */
  public ClearIndex() {
    // nop
  }

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    Group group = req.getGroup();
    // This really shouldn't happen (we require the group), but just making sure
    assert group != null;
    // Clearing an index requires edit rights on the group.
    return new EditGroupCheck(group);
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Group group = req.getGroup();
    assert group != null;

    // Clear the index
    IndexMaster.getInstance().clearIndex(null, req.getDatabase(), group, new PSRequester("Clearing index"), true);

    // XML OUTPUT
    XMLWriter xml = res.getXMLWriter();
    // This output is written only after clearIndex has returned, so "cleared" is always reported
    // as true.
    xml.openElement("index");
    xml.attribute("group", Long.toString(group.getId().longValue()));
    xml.attribute("cleared", "true");
    xml.closeElement();
  }
}
