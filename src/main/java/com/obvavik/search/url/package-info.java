@NullMarked
package com.obvavik.search.url;

import org.jspecify.annotations.NullMarked;
