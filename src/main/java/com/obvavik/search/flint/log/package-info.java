@NullMarked
package com.obvavik.search.flint.log;

import org.jspecify.annotations.NullMarked;
