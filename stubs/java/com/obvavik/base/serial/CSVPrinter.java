// Part of the stand-in for com.obvavik.base.serial.UniversalPrinter: the printer's CSV form.
package com.obvavik.base.serial;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Prints as CSV: a header line, then one line per object named as the row object. The cells are
 * the row's own fields named as a column, and the name/value pairs of objects nested in the row
 * (an object with a {@code name} field then a {@code value} field, as search results print index
 * fields). Several values for one column are joined with "; ". Everything outside rows is ignored.
 * Values are quoted when they hold a comma, a quote or a line break; lines end with CRLF.
 */
final class CSVPrinter extends OutputPrinter {

  private final Writer out;

  private @Nullable String rowName;

  private List<String> columns = new ArrayList<>();

  private @Nullable List<String> headers;

  private boolean headerWritten;

  private int depth;

  private int rowDepth;

  private @Nullable Map<String, List<String>> row;

  /** The name field of each object nested in the row, innermost first ("" when none yet). */
  private final Deque<String> names = new ArrayDeque<>();

  CSVPrinter(Writer out) {
    this.out = out;
  }

  void setOutput(String rowObjectName, List<String> columns) {
    this.rowName = rowObjectName;
    this.columns = new ArrayList<>(columns);
  }

  void setHeaders(List<String> headers) {
    this.headers = new ArrayList<>(headers);
  }

  @Override
  public void startObject(String name, ObjectOption option) {
    this.depth++;
    if (this.row != null) {
      this.names.push("");
    } else if (name.equals(this.rowName)) {
      header();
      this.row = new HashMap<>();
      this.rowDepth = this.depth;
    }
  }

  @Override
  public void endObject() {
    if (this.row != null) {
      if (this.depth == this.rowDepth) {
        List<String> cells = new ArrayList<>();
        for (String c : this.columns) cells.add(String.join("; ", this.row.getOrDefault(c, List.of())));
        line(cells);
        this.row = null;
      } else {
        this.names.pop();
      }
    }
    this.depth--;
  }

  @Override
  public void startCollection(String name, CollectionOption option) {
  }

  @Override
  public void endCollection() {
  }

  @Override
  public void field(String name, @Nullable String value, FieldOption option) {
    if (this.row == null || value == null) return;
    if (this.depth == this.rowDepth) {
      cell(name, value);
    } else if ("name".equals(name)) {
      this.names.pop();
      this.names.push(value);
    } else if ("value".equals(name) && !this.names.isEmpty() && !this.names.peek().isEmpty()) {
      cell(this.names.peek(), value);
    }
  }

  /** Writes the header line if rows are set up and it was not written yet. */
  void header() {
    if (this.headerWritten || this.rowName == null) return;
    this.headerWritten = true;
    line(this.headers != null ? this.headers : this.columns);
  }

  private void cell(String column, String value) {
    if (this.row != null && this.columns.contains(column)) {
      this.row.computeIfAbsent(column, k -> new ArrayList<>()).add(value);
    }
  }

  private void line(List<String> cells) {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < cells.size(); i++) {
      String c = cells.get(i);
      if (i > 0) b.append(',');
      if (c.matches("(?s).*[,\"\r\n].*")) b.append('"').append(c.replace("\"", "\"\"")).append('"');
      else b.append(c);
    }
    try {
      this.out.write(b.append("\r\n").toString());
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }
}
