// Stand-in for org.obvavik.flint.content.DeleteRule (the maker's library): marker for delete rules.
package org.obvavik.flint.content;

/** Rule selecting the documents of a content in an index, deleted before it is re-indexed. */
public interface DeleteRule {
}
