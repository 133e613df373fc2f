// Stand-in for com.obvavik.common.io.Template (the server's common library): a named template kit.
package com.obvavik.common.io;

/** A template kit, found under WEB-INF/templates/&lt;name&gt;/ in the webapp. */
public final class Template {

  /** The default template kit. */
  public static final Template DEFAULT = new Template("default");

  private final String name;

  /** Creates a template by name (an owner directory or a global template name). */
  public Template(String name) {
    this.name = name;
  }

  /** @return the template name. */
  public String getName() {
    return this.name;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Template && ((Template) o).name.equals(this.name);
  }

  @Override
  public int hashCode() {
    return this.name.hashCode();
  }

  @Override
  public String toString() {
    return "Template(" + this.name + ")";
  }
}
