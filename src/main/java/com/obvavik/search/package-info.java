@NullMarked
package com.obvavik.search;

import org.jspecify.annotations.NullMarked;
