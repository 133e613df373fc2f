package com.obvavik.search.flint;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.ConfigureProjectCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.db.model.Group;

import java.io.IOException;

import org.obvavik.flint.catalog.Catalog;
import org.obvavik.flint.catalog.Catalogs;

/**
 * Retrieve the index catalog for the group.
 */
@Requires(database = true, group = true)
public final class GetCatalog implements Generator, SingleCheck {

  /**
   * Constructor
   */
  public GetCatalog() {
    // Nothing to do
  }

  // Permission
  // ----------------------------------------------------------------------------------------------

  /**
   * Defines permissions for using this generator.
   *
   * @see AdminSystemCheck
   *
   * @return the configure project check for the group.
   */
  @ContentPermission(AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // @Requires(group = true) ensures the group is set by now. Access is then checked against that
    // group.
    Group group = req.getGroup();
    assert group != null; // should be set by check
    return new ConfigureProjectCheck(group);
  }

  // Process
  // ----------------------------------------------------------------------------------------------

  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // Retrieve the catalog for this group
    Group context = req.getGroup();
    assert context != null; // should be set by check
    String catalogName;
    // A project's catalog is named after the project itself. Other groups use the owner directory,
    // or fall back to the group name.
    if (GroupRule.isProject(context)) {
      catalogName = context.getName();
    } else {
      catalogName = GroupIndex.getCatalogName(context);
    }
    Catalog catalog = Catalogs.getCatalog(catalogName);
    // An unknown catalog yields an empty catalog element rather than an error, so the response is
    // always XML.
    if (catalog == null) {
      res.getXMLWriter().emptyElement("catalog");
    } else {
      catalog.toXML(res.getXMLWriter());
    }
  }

}
