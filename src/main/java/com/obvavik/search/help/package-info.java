/**
 * Treats types in the help search package as non-null unless marked nullable.
 */
@NullMarked
package com.obvavik.search.help;

import org.jspecify.annotations.NullMarked;
