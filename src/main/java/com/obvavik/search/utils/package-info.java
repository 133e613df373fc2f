/**
 * Makes types in this package non-null unless marked Nullable.
 */
@NullMarked
package com.obvavik.search.utils;

import org.jspecify.annotations.NullMarked;
