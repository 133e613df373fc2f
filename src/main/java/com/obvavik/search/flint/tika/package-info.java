/**
 * Makes JSpecify treat types in this package as non-null unless marked nullable.
 */
@NullMarked
package com.obvavik.search.flint.tika;

import org.jspecify.annotations.NullMarked;
