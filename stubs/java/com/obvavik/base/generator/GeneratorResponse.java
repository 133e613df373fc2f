// Stand-in for com.obvavik.base.generator.GeneratorResponse (the response a generator writes).
package com.obvavik.base.generator;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * The response of a generator. The body is buffered until the generator is done, so that an error
 * set at any point replaces it with an error body: {@code <error id="ID">message</error>} in XML
 * (and CSV), {@code {"error":{"id":ID,"message":"…"}}} in JSON; the id is omitted without an
 * {@link ErrorID}.
 */
public final class GeneratorResponse {

  private final OutputType type;

  private final StringWriter body = new StringWriter();

  private @Nullable UniversalPrinter printer;

  private @Nullable XMLWriter xml;

  private @Nullable PrintWriter raw;

  private int status = HttpServletResponse.SC_OK;

  private @Nullable String errorMessage;

  private @Nullable ErrorID errorId;

  private boolean error;

  /**
   * @param type the output type negotiated for the request
   */
  public GeneratorResponse(OutputType type) {
    this.type = type;
  }

  /** @return the printer for the body, in the negotiated output type */
  public UniversalPrinter getUniversalWriter() {
    if (this.printer == null) this.printer = new UniversalPrinter(this.type, this.body);
    return this.printer;
  }

  /** @return a raw XML writer for the body (the output is then XML) */
  public XMLWriter getXMLWriter() {
    if (this.xml == null) this.xml = new XMLWriterImpl(this.body);
    return this.xml;
  }

  /** @return a raw character writer for the body (the output is then XML) */
  public PrintWriter getPrinter() {
    if (this.raw == null) this.raw = new PrintWriter(this.body);
    return this.raw;
  }

  /**
   * @param status  the error status
   * @param message the message (null: the status name)
   */
  public void setError(GeneratorStatus status, @Nullable String message) {
    if (this.error) return;
    this.error = true;
    this.status = status.code();
    this.errorMessage = message;
  }

  /**
   * @param status the error status
   * @param error  the coded error, its message is sent
   */
  public void setError(GeneratorStatus status, ErrorID error) {
    setError(status, error, error.message());
  }

  /**
   * @param status  the error status
   * @param error   the coded error
   * @param message the message
   */
  public void setError(GeneratorStatus status, ErrorID error, String message) {
    if (this.error) return;
    setError(status, message);
    this.errorId = error;
  }

  /**
   * Sets the status; the body is sent as written. Ignored once an error is set.
   *
   * @param status the status
   */
  public void setStatus(GeneratorStatus status) {
    if (!this.error) this.status = status.code();
  }

  /**
   * Sends the response once the generator is done: the error body when an error was set,
   * otherwise the status and the body.
   *
   * @param res the HTTP response
   * @throws IOException if writing fails
   */
  public void send(HttpServletResponse res) throws IOException {
    if (this.error) {
      String message = this.errorMessage != null ? this.errorMessage : "Error " + this.status;
      sendError(res, this.type, this.status, this.errorId == null ? null : this.errorId.id(), message);
      return;
    }
    if (this.printer != null) this.printer.close();
    if (this.xml != null) this.xml.flush();
    if (this.raw != null) this.raw.flush();
    boolean printed = this.printer != null && this.xml == null && this.raw == null;
    res.setStatus(this.status);
    res.setContentType(contentType(printed ? this.type : OutputType.XML));
    res.getWriter().write(this.body.toString());
  }

  /**
   * Sends an error response.
   *
   * @param res     the HTTP response
   * @param type    the output type (JSON gives a JSON body, others an XML body)
   * @param status  the HTTP status
   * @param id      the error code, if any
   * @param message the message
   * @throws IOException if writing fails
   */
  public static void sendError(HttpServletResponse res, OutputType type, int status,
      @Nullable Integer id, String message) throws IOException {
    OutputType t = type == OutputType.JSON ? OutputType.JSON : OutputType.XML;
    StringWriter w = new StringWriter();
    try (UniversalPrinter out = new UniversalPrinter(t, w)) {
      out.startObject("error");
      if (id != null) out.field("id", id.intValue());
      out.field("message", message, OutputPrinter.FieldOption.XML_TEXT);
      out.endObject();
    }
    res.setHeader("ETag", null);
    res.setStatus(status);
    res.setContentType(contentType(t));
    res.getWriter().write(w.toString());
  }

  private static String contentType(OutputType type) {
    switch (type) {
      case JSON: return "application/json;charset=utf-8";
      case CSV: return "text/csv;charset=utf-8";
      default: return "application/xml;charset=utf-8";
    }
  }
}
