// Stand-in for com.obvavik.base.generator.Generator (the server's service contract).
package com.obvavik.base.generator;

import com.obvavik.db.DatabaseException;

import java.io.IOException;

/**
 * A service of the server: one instance per class, created by the start (Host) with the
 * public no-argument constructor and mapped to {@code /service/<name>}.
 */
public interface Generator {

  /**
   * Writes the response for the request.
   *
   * @param req the request
   * @param res the response
   * @throws IOException       if writing fails
   * @throws DatabaseException if reading the data fails
   */
  void process(GeneratorRequest req, GeneratorResponse res) throws IOException, DatabaseException;
}
