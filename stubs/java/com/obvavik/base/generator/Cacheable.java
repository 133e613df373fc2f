// Stand-in for com.obvavik.base.generator.Cacheable (a generator that supplies an ETag).
package com.obvavik.base.generator;

import org.jspecify.annotations.Nullable;

/**
 * Implemented by a generator whose response can be validated with an ETag: the start sends it
 * as the {@code ETag} header and answers 304 when {@code If-None-Match} matches.
 */
public interface Cacheable {

  /**
   * @param req the request (the same object is later passed to {@code process})
   * @return the ETag, or null when none can be computed
   */
  @Nullable String getETag(GeneratorRequest req);
}
