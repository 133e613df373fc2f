package com.obvavik.search;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.model.Group;
import com.obvavik.search.flint.IndexMaster;

import java.io.IOException;

/**
 *  Gets the status of the group's index or the general status (if request has "ignore_group" parameter)
 */
@Requires(database = true)
@Output(types={OutputType.XML,OutputType.JSON})
public final class IndexStatus implements Generator, SingleCheck {

  /**
   * Checks user is a system administrator when the group is ignored, otherwise that
   * the user can edit the group.
   *
   * @param req The generator request
   *
   * @return The corresponding permission check
   *
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // With ignore_group the status covers all indexes rather than one group, so only a system
    // administrator may see it.
    if (req.getParameter(StandardParameters.ignore_group,false))
      return new AdminSystemCheck(req.getHttpServletRequest());
    else
      return new EditURICheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // The same parameter as the permission check decides the scope. A null group asks for the
    // general status.
    Group group = req.getParameter(StandardParameters.ignore_group, false) ? null : req.getGroup();

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("indexing");
    IndexMaster.getInstance().writeIndexStatus(req.getDatabase(), group, out);
    out.endObject();

    out.flush();
  }

}
