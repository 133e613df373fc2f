// Stand-in for com.obvavik.common.io.TemplateFiles (the server's common library): files of template kits.
package com.obvavik.common.io;

import java.io.File;
import org.jspecify.annotations.Nullable;

/** Locates template files: &lt;webapp&gt;/WEB-INF/templates/&lt;name&gt;/&lt;relPath&gt;. */
public final class TemplateFiles {

  /** Where template files live. */
  public enum Zone {
    /** The template kits: WEB-INF/templates. */
    TEMPLATE("WEB-INF/templates");

    private final String dir;

    Zone(String dir) {
      this.dir = dir;
    }
  }

  private TemplateFiles() {
  }

  /** @return the existing file of the template, else of the default template, else null. */
  public static @Nullable File find(Template t, Zone zone, File webapp, String relPath) {
    File f = new File(new File(webapp, zone.dir + "/" + t.getName()), relPath);
    if (f.isFile()) return f;
    File d = new File(new File(webapp, zone.dir + "/" + Template.DEFAULT.getName()), relPath);
    return d.isFile() ? d : null;
  }

  /** @return the location of the file in the template (it may not exist). */
  public static File getFile(Template t, File webapp, String relPath) {
    return new File(new File(webapp, Zone.TEMPLATE.dir + "/" + t.getName()), relPath);
  }
}
