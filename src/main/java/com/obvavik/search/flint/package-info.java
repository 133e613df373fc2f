@NullMarked
package com.obvavik.search.flint;

import org.jspecify.annotations.NullMarked;
