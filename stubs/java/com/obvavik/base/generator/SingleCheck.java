// Stand-in for com.obvavik.base.generator.SingleCheck (a generator's permission check).
package com.obvavik.base.generator;

import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.db.DatabaseException;

/**
 * Implemented by a generator that needs a permission: the start evaluates the check before
 * {@code process} (after the {@link Requires} items are present).
 */
public interface SingleCheck {

  /**
   * @param req the request
   * @return the check the signed-in member must pass
   * @throws DatabaseException if reading the data fails
   */
  PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException;
}
