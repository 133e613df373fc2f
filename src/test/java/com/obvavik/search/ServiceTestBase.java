package com.obvavik.search;

import com.obvavik.base.Host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.file.PathUtils;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts the server once for all the tests, on a free port, with fresh copies of the webapp root
 * and of the server's data, and calls its services over HTTP as a user does.
 */
public abstract class ServiceTestBase {

  /** The data folder that the tests may change (the server's content). */
  protected static final Path DATA;

  private static final String BASE;

  private static final HttpClient CLIENT = HttpClient.newHttpClient();

  static {
    try {
      // Tests rewrite files under DATA, so they work on temporary copies and never touch
      // stubs/data or src/main/webapp.
      Path tmp = Files.createTempDirectory("obvavik-test");
      Path webapp = tmp.resolve("webapp");
      DATA = tmp.resolve("data");
      PathUtils.copyDirectory(Paths.get("src/main/webapp"), webapp);
      PathUtils.copyDirectory(Paths.get("stubs/data"), DATA);
      // Set before Host.start, so both paths are in place when the server starts.
      System.setProperty("obvavik.webapp", webapp.toString());
      System.setProperty("obvavik.data", DATA.toString());
      // Port 0 lets the system pick a free port, and getPort gives the port actually bound.
      BASE = "http://127.0.0.1:" + Host.start(0).getPort();
    } catch (Exception ex) {
      // A failure here fails class initialization, so every test using this base fails.
      throw new IllegalStateException("Unable to start the server", ex);
    }
  }

  /** A response: its status, body and ETag header (null without one). */
  protected record Response(int status, String body, String etag) {}

  /**
   * @param path the path and query, e.g. "/service/about?user=admin"
   * @return the response
   */
  protected static Response get(String path) {
    try {
      HttpResponse<String> res = CLIENT.send(HttpRequest.newBuilder(URI.create(BASE + path)).build(),
          HttpResponse.BodyHandlers.ofString());
      return new Response(res.statusCode(), res.body(), res.headers().firstValue("ETag").orElse(null));
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    } catch (InterruptedException ex) {
      // Keeps the interrupt visible to the caller.
      Thread.currentThread().interrupt();
      throw new IllegalStateException(ex);
    }
  }

  /**
   * Calls a path until its body contains the text: indexing is asynchronous (bounded to 30 s).
   *
   * @return the last response
   */
  protected static Response await(String path, String expected) {
    // The deadline is checked only between calls, so the last call may end a little after 30 s.
    long end = System.currentTimeMillis() + 30_000;
    // A body that already holds the text returns at once, without sleeping.
    Response res = get(path);
    while (!res.body().contains(expected)) {
      if (System.currentTimeMillis() > end) fail("Timed out waiting for '" + expected + "' in " + path + ": " + res.body());
      try {
        Thread.sleep(200);
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
        throw new IllegalStateException(ex);
      }
      res = get(path);
    }
    return res;
  }

  /** Indexes the acme-docs group (documents, comments, versions) once, and waits until it is searchable. */
  protected static synchronized void indexAcmeDocs() {
    if (acmeDocsIndexed) return;
    get("/service/group-indexing?group=acme-docs&member=jsmith&user=jsmith&types=document,comment,version");
    await("/service/search?group=acme-docs&user=jsmith&type=question&question=kangaroo", "api.psml");
    // Waits for all pending jobs to finish, not only the first document to become searchable.
    await("/service/index-status?group=acme-docs&user=jsmith", "total=\"0\"");
    acmeDocsIndexed = true;
  }

  private static boolean acmeDocsIndexed = false;
}
