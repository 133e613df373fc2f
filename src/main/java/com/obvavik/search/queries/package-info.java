/**
 * Makes every type in this package non-null by default through JSpecify.
 */
@NullMarked
package com.obvavik.search.queries;

import org.jspecify.annotations.NullMarked;
