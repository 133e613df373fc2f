// Stand-in for com.obvavik.base.GroupProperties (a group's configuration properties).
package com.obvavik.base;

import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;

import java.io.IOException;
import java.util.Properties;

/** Reads the configuration properties of groups. */
public final class GroupProperties {

  private GroupProperties() {
  }

  /**
   * The server's group settings ({@code group.properties}) overridden by the group's own properties.
   *
   * @param db    the database
   * @param group the group
   * @return a new, never null, set of properties
   * @throws QueryFailedException if the group cannot be read
   * @throws IOException          if the settings cannot be read
   */
  public static Properties get(Database db, Group group) throws QueryFailedException, IOException {
    Properties props = new Properties();
    props.putAll(Settings.getProperties(SettingsFile.GROUP));
    props.putAll(group.getProperties());
    return props;
  }
}
