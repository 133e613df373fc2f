// Stand-in for org.obvavik.flint.content.ContentType (the maker's library): marker for kinds of content.
package org.obvavik.flint.content;

/** Kind of content (implemented by the application, usually as an enum). */
public interface ContentType {
}
