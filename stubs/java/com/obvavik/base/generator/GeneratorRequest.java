// Stand-in for com.obvavik.base.generator.GeneratorRequest (the request as a generator sees it).
package com.obvavik.base.generator;

import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A request to a generator, made by the start from the HTTP request: parameters are the query
 * parameters; {@code group} (group name), {@code member} (username) and {@code uri} (URI id) give
 * the context objects; {@code user} (username) is the signed-in member. The database session is
 * opened on first use and closed by {@link #close()} once the request is done.
 */
public final class GeneratorRequest implements AutoCloseable {

  private final HttpServletRequest request;

  private @Nullable Database db;

  private @Nullable Group group;

  private @Nullable Member member;

  private @Nullable Member user;

  private @Nullable URI uri;

  private boolean loaded;

  /**
   * @param request the HTTP request
   */
  public GeneratorRequest(HttpServletRequest request) {
    this.request = request;
  }

  /**
   * @param name the parameter
   * @return its value, or null when absent
   */
  public @Nullable String getParameter(StandardParameters name) {
    return this.request.getParameter(name.name());
  }

  /**
   * @param name         the parameter
   * @param defaultValue the value when absent
   * @return its value, or the default
   */
  public String getParameter(StandardParameters name, String defaultValue) {
    return getParameter(name.name(), defaultValue);
  }

  /**
   * @param name         the parameter
   * @param defaultValue the value when absent or not a number
   * @return its value as a long, or the default
   */
  public long getParameter(StandardParameters name, long defaultValue) {
    String value = getParameter(name);
    if (value == null) return defaultValue;
    try {
      return Long.parseLong(value.trim());
    } catch (NumberFormatException ex) {
      return defaultValue;
    }
  }

  /**
   * @param name         the parameter
   * @param defaultValue the value when absent or neither "true" nor "false"
   * @return its value as a boolean, or the default
   */
  public boolean getParameter(StandardParameters name, boolean defaultValue) {
    String value = getParameter(name);
    if ("true".equals(value)) return true;
    if ("false".equals(value)) return false;
    return defaultValue;
  }

  /**
   * @param name the raw parameter name
   * @return its value, or null when absent
   */
  public @Nullable String getParameter(String name) {
    return this.request.getParameter(name);
  }

  /**
   * @param name         the raw parameter name
   * @param defaultValue the value when absent
   * @return its value, or the default
   */
  public String getParameter(String name, String defaultValue) {
    String value = this.request.getParameter(name);
    return value != null ? value : defaultValue;
  }

  /** @return all parameters, first value of each */
  public Map<String, String> getParameters() {
    Map<String, String> params = new LinkedHashMap<>();
    for (Map.Entry<String, String[]> e : this.request.getParameterMap().entrySet()) {
      if (e.getValue().length > 0) params.put(e.getKey(), e.getValue()[0]);
    }
    return params;
  }

  /** @return the database session of this request, opened on first use */
  public Database getDatabase() {
    if (this.db == null) {
      try {
        this.db = Database.open();
      } catch (DatabaseException ex) {
        throw new IllegalStateException("Unable to open the database", ex);
      }
    }
    return this.db;
  }

  /** @return the group named by {@code group}, or null */
  public @Nullable Group getGroup() {
    load();
    return this.group;
  }

  /** @return the member named by {@code member}, or null */
  public @Nullable Member getMember() {
    load();
    return this.member;
  }

  /** @return the signed-in member named by {@code user}, or null when nobody is signed in */
  public @Nullable Member getAuthenticatedMember() {
    load();
    return this.user;
  }

  /** @return the URI whose id is {@code uri}, or null */
  public @Nullable URI getURI() {
    load();
    return this.uri;
  }

  /** @return the HTTP request (attributes live as long as this request) */
  public HttpServletRequest getHttpServletRequest() {
    return this.request;
  }

  /**
   * @param type the class logging
   * @return its logger
   */
  public Logger getLogger(Class<?> type) {
    return LoggerFactory.getLogger(type);
  }

  /**
   * @param owner the object logging
   * @return the logger of its class
   */
  public Logger getLogger(Object owner) {
    return LoggerFactory.getLogger(owner.getClass());
  }

  /** Closes the database session if one was opened. */
  @Override
  public void close() {
    if (this.db != null) this.db.close();
    this.db = null;
  }

  private void load() {
    if (this.loaded) return;
    this.loaded = true;
    try {
      String name = getParameter("group");
      if (name != null && !name.isEmpty()) this.group = DatabaseQuery.getGroupByName(getDatabase(), name);
      name = getParameter("member");
      if (name != null && !name.isEmpty()) this.member = DatabaseQuery.getMemberByUsername(getDatabase(), name);
      name = getParameter("user");
      if (name != null && !name.isEmpty()) this.user = DatabaseQuery.getMemberByUsername(getDatabase(), name);
      name = getParameter("uri");
      if (name != null && name.matches("\\d{1,18}")) this.uri = DatabaseQuery.getURIById(getDatabase(), Long.valueOf(name));
    } catch (DatabaseException ex) {
      throw new IllegalStateException("Unable to load the request context", ex);
    }
  }
}
