// Stand-in for the ObvaVik server itself (the start): serves the module's generators with embedded Jetty.
package com.obvavik.base;

import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesListener;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.Cacheable;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.model.Publication;
import com.obvavik.search.flint.IndexMaster;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The start: serves every {@link Generator} of {@code com.obvavik.search} on 127.0.0.1.
 *
 * <p>{@code /service/<name>}: {@code <name>} is the class's simple name in lower case, a hyphen
 * before each capital that follows a lower-case letter or digit, or that starts a word after two
 * capitals (GetTicketLog: get-ticket-log, IndexURI: index-uri, IndexXLink: index-xlink, URLIndexing:
 * url-indexing). For each request: the output type from
 * {@code format} (xml by default, json, csv; 400 unless {@link Output}, or XML and JSON without it, allows it); the
 * {@link Requires} items (400 when missing); the permission check with the member named by
 * {@code user} (401 with nobody signed in, 403 when refused); the ETag of a {@link Cacheable}
 * (quoted, with "-json"/"-csv" appended for those formats; 304 when If-None-Match has it); then
 * {@code process}, sent with the status it set, or an error body (see {@link GeneratorResponse}).
 *
 * <p>{@code /changes/<callback>} calls that {@link ChangesListener} method on every registered
 * listener, arguments built by type from the request: Database (the request's session),
 * ChangesBatch (the open batch named by {@code batch}; {@code startBatch} opens it,
 * {@code completeBatch} closes it), Group ({@code group} name), URI ({@code uri} id), XLink
 * ({@code xlink} id), Publication (the one rooted at {@code uri}), Long (for group/project
 * callbacks the group's id or {@code id}; for document/folder/URL callbacks {@code uri}; otherwise
 * {@code xlink}), String ({@code name}, default the group's name; for the two-string delete
 * callbacks {@code docid} and {@code path}, defaults from the URI: its docid and decoded path),
 * Collection&lt;Group&gt; ({@code groups} names, else the {@code group}, else the URI's groups, else
 * the XLink's group), Collection&lt;URI&gt; ({@code added}, {@code modified}, {@code removed}: URI
 * ids, comma-separated; {@code removed} for deletePublication), Collection&lt;Long&gt;
 * ({@code deleted}). Answers {@code <changes callback="…" listeners="N"/>}.
 */
public final class Host {

  private static final Logger LOGGER = LoggerFactory.getLogger(Host.class);

  private final Server server;

  private Host(Server server) {
    this.server = server;
  }

  /**
   * Starts on the port given by the system property {@code obvavik.port} (default 8080) and
   * serves until stopped.
   *
   * @param args not used
   * @throws Exception if the server cannot start
   */
  public static void main(String[] args) throws Exception {
    Host host = start(Integer.getInteger("obvavik.port", 8080));
    Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
    host.server.join();
  }

  /**
   * @param port the port (0 for any free port, see {@link #getPort()})
   * @return the started host
   * @throws Exception if the server cannot start
   */
  public static Host start(int port) throws Exception {
    Database.open().close(); // loads the data once, so that errors show at start
    IndexMaster.initialise(new File(Settings.getContextPath()));
    Map<String, Generator> generators = findGenerators();
    Server server = new Server();
    ServerConnector connector = new ServerConnector(server);
    connector.setHost("127.0.0.1");
    connector.setPort(port);
    server.addConnector(connector);
    ServletContextHandler context = new ServletContextHandler();
    context.setContextPath("/");
    context.setResourceBase(Settings.getContextPath());
    context.addServlet(new ServletHolder(new Services(generators)), "/service/*");
    context.addServlet(new ServletHolder(new Changes()), "/changes/*");
    server.setHandler(context);
    server.start();
    LOGGER.info("Serving {} services on http://127.0.0.1:{}/service/", generators.size(), connector.getLocalPort());
    return new Host(server);
  }

  /** @return the port the server listens on */
  public int getPort() {
    return ((ServerConnector) this.server.getConnectors()[0]).getLocalPort();
  }

  /** Stops the server. */
  public void stop() {
    IndexMaster.getInstance().destroy();
    try {
      this.server.stop();
    } catch (Exception ex) {
      LOGGER.warn("Failed to stop the server", ex);
    }
  }

  /** @return the generators found under com.obvavik.search, by service name */
  private static Map<String, Generator> findGenerators() throws Exception {
    ClassLoader loader = Host.class.getClassLoader();
    String root = "com/obvavik/search/";
    TreeSet<String> classes = new TreeSet<>();
    Enumeration<URL> urls = loader.getResources(root);
    while (urls.hasMoreElements()) {
      URL url = urls.nextElement();
      if ("file".equals(url.getProtocol())) {
        Path dir = Paths.get(url.toURI());
        try (Stream<Path> files = Files.walk(dir)) {
          files.forEach(f -> classes.add(root + dir.relativize(f).toString().replace('\\', '/')));
        }
      } else if ("jar".equals(url.getProtocol())) {
        JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
        for (JarEntry e : Collections.list(jar.entries())) classes.add(e.getName());
      }
    }
    Map<String, Generator> generators = new TreeMap<>();
    for (String file : classes) {
      if (!file.startsWith(root) || !file.endsWith(".class") || file.contains("$")) continue;
      String name = file.substring(0, file.length() - 6).replace('/', '.');
      try {
        Class<?> c = Class.forName(name, false, loader);
        if (!Generator.class.isAssignableFrom(c) || Modifier.isAbstract(c.getModifiers())) continue;
        String service = c.getSimpleName().replaceAll("([a-z0-9])([A-Z])|([A-Z]{2})([A-Z][a-z])", "$1$3-$2$4").toLowerCase();
        Generator previous = generators.put(service, (Generator) c.getConstructor().newInstance());
        if (previous != null) LOGGER.warn("Service {}: {} replaces {}", service, name, previous.getClass().getName());
      } catch (ReflectiveOperationException | LinkageError ex) {
        LOGGER.warn("Skipping {}: {}", name, ex.toString());
      }
    }
    return generators;
  }

  /** Serves /service/&lt;name&gt;. */
  private static final class Services extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private final transient Map<String, Generator> generators;

    Services(Map<String, Generator> generators) {
      this.generators = generators;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
      req.setCharacterEncoding("UTF-8");
      String format = req.getParameter("format");
      OutputType type = "json".equals(format) ? OutputType.JSON : "csv".equals(format) ? OutputType.CSV : OutputType.XML;
      String name = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
      Generator generator = this.generators.get(name);
      if (generator == null) {
        GeneratorResponse.sendError(res, type, 404, null, "No such service: " + name);
        return;
      }
      Output output = generator.getClass().getAnnotation(Output.class);
      List<OutputType> types = output == null ? List.of(OutputType.XML, OutputType.JSON) : Arrays.asList(output.types());
      if (format != null && !format.equals("xml") && !format.equals("json") && !format.equals("csv") || !types.contains(type)) {
        GeneratorResponse.sendError(res, type, 400, null, "Unsupported format: " + format);
        return;
      }
      try (GeneratorRequest request = new GeneratorRequest(req)) {
        String missing = missing(generator.getClass().getAnnotation(Requires.class), request);
        if (missing != null) {
          GeneratorResponse.sendError(res, type, 400, null, missing);
          return;
        }
        if (generator instanceof SingleCheck) {
          PermissionCheck check = ((SingleCheck) generator).getPermissionCheck(request);
          Member user = request.getAuthenticatedMember();
          if (!check.allows(user, request.getDatabase())) {
            if (user == null) GeneratorResponse.sendError(res, type, 401, null, "Sign-in required (user parameter)");
            else GeneratorResponse.sendError(res, type, 403, null, "Access denied to " + user.getUsername());
            return;
          }
        }
        if (generator instanceof Cacheable) {
          String etag = ((Cacheable) generator).getETag(request);
          if (etag != null) {
            String tag = "\"" + etag + (type == OutputType.XML ? "" : "-" + type.name().toLowerCase()) + "\"";
            res.setHeader("ETag", tag);
            String match = req.getHeader("If-None-Match");
            if (match != null && Arrays.asList(match.trim().split("\\s*,\\s*")).contains(tag)) {
              res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
              return;
            }
          }
        }
        GeneratorResponse response = new GeneratorResponse(type);
        generator.process(request, response);
        response.send(res);
      } catch (Exception | AssertionError ex) {
        LOGGER.error("Service {} failed", name, ex);
        if (!res.isCommitted()) {
          res.reset();
          GeneratorResponse.sendError(res, type, 500, null, "Service " + name + " failed: " + ex);
        }
      }
    }

    /** @return what is missing for the Requires annotation, null when nothing */
    private static @Nullable String missing(@Nullable Requires requires, GeneratorRequest req) {
      if (requires == null) return null;
      if (requires.group() && req.getGroup() == null) return "A valid group is required (group)";
      if (requires.member() && req.getMember() == null) return "A valid member is required (member)";
      if (requires.uri() && req.getURI() == null) return "A valid URI id is required (uri)";
      for (String p : requires.parameters()) {
        String value = req.getParameter(p);
        if (value == null || value.isEmpty()) return "Missing parameter: " + p;
      }
      return null;
    }
  }

  /** Serves /changes/&lt;callback&gt;. */
  private static final class Changes extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private final transient Map<String, ChangesBatch> batches = new ConcurrentHashMap<>();

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
      String name = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
      Method callback = null;
      for (Method m : ChangesListener.class.getMethods()) {
        if (m.getName().equals(name)) callback = m;
      }
      if (callback == null) {
        GeneratorResponse.sendError(res, OutputType.XML, 404, null, "No such callback: " + name);
        return;
      }
      List<ChangesListener> listeners = ChangesManager.getListeners();
      try (GeneratorRequest request = new GeneratorRequest(req)) {
        Object[] args = arguments(callback, request);
        for (ChangesListener listener : listeners) callback.invoke(listener, args);
      } catch (IllegalArgumentException ex) {
        GeneratorResponse.sendError(res, OutputType.XML, 400, null, ex.getMessage());
        return;
      } catch (InvocationTargetException ex) {
        LOGGER.error("Callback {} failed", name, ex.getCause());
        GeneratorResponse.sendError(res, OutputType.XML, 500, null, "Callback " + name + " failed: " + ex.getCause());
        return;
      } catch (Exception ex) {
        LOGGER.error("Callback {} failed", name, ex);
        GeneratorResponse.sendError(res, OutputType.XML, 500, null, "Callback " + name + " failed: " + ex);
        return;
      }
      StringWriter body = new StringWriter();
      try (UniversalPrinter out = new UniversalPrinter(OutputType.XML, body)) {
        out.startObject("changes");
        out.field("callback", name);
        out.field("listeners", listeners.size());
        out.endObject();
      }
      res.setContentType("application/xml;charset=utf-8");
      res.getWriter().write(body.toString());
    }

    /** @return the callback's arguments, by parameter type (IllegalArgumentException: a bad request) */
    private Object[] arguments(Method m, GeneratorRequest req) throws DatabaseException {
      Database db = req.getDatabase();
      String method = m.getName();
      Class<?>[] types = m.getParameterTypes();
      boolean deleteURI = Arrays.stream(types).filter(t -> t == String.class).count() == 2;
      int strings = 0;
      int uris = 0;
      Object[] args = new Object[types.length];
      for (int i = 0; i < types.length; i++) {
        Class<?> t = types[i];
        if (t == Database.class) args[i] = db;
        else if (t == ChangesBatch.class) args[i] = batch(method, req.getParameter("batch"));
        else if (t == Group.class) args[i] = required(req.getGroup(), "group");
        else if (t == URI.class) args[i] = required(req.getURI(), "uri");
        else if (t == XLink.class) args[i] = required(xlink(req, db), "xlink");
        else if (t == Publication.class) args[i] = required(DatabaseQuery.getPublicationByRootURI(db, required(req.getURI(), "uri")), "publication");
        else if (t == Long.class) args[i] = id(method, req);
        else if (t == String.class) args[i] = deleteURI ? (strings++ == 0 ? docid(req) : required(path(req), "path")) : required(name(req), "name");
        else {
          Object element = ((ParameterizedType) m.getGenericParameterTypes()[i]).getActualTypeArguments()[0];
          if (element == Group.class) args[i] = groups(req, db);
          else if (element == Long.class) args[i] = ids(req.getParameter("deleted"));
          else args[i] = uris(req.getParameter(method.startsWith("delete") ? "removed" : List.of("added", "modified", "removed").get(uris++)), db);
        }
      }
      return args;
    }

    private @Nullable ChangesBatch batch(String method, @Nullable String name) {
      if (name == null || name.isEmpty()) {
        if (method.endsWith("Batch")) throw new IllegalArgumentException("Missing parameter: batch");
        return null;
      }
      if ("startBatch".equals(method)) {
        ChangesBatch batch = new ChangesBatch(name);
        this.batches.put(name, batch);
        return batch;
      }
      ChangesBatch batch = "completeBatch".equals(method) ? this.batches.remove(name) : this.batches.get(name);
      if (batch == null) throw new IllegalArgumentException("No open batch: " + name);
      return batch;
    }

    private static <T> T required(@Nullable T value, String parameter) {
      if (value == null) throw new IllegalArgumentException("Missing or unknown: " + parameter);
      return value;
    }

    private static @Nullable XLink xlink(GeneratorRequest req, Database db) throws DatabaseException {
      Long id = number(req.getParameter("xlink"));
      return id == null ? null : DatabaseQuery.getXLinkById(db, id);
    }

    private static Long id(String method, GeneratorRequest req) {
      if (method.contains("Group") || method.contains("Project")) {
        Group group = req.getGroup();
        return group != null ? group.getId() : required(number(req.getParameter("id")), "id");
      }
      String param = method.matches(".*(Document|Folder|URL)") ? "uri" : "xlink";
      return required(number(req.getParameter(param)), param);
    }

    private static @Nullable String name(GeneratorRequest req) {
      String name = req.getParameter("name");
      Group group = req.getGroup();
      return name != null ? name : group == null ? null : group.getName();
    }

    private static @Nullable String docid(GeneratorRequest req) {
      URI uri = req.getURI();
      String docid = req.getParameter("docid");
      return docid != null ? docid : uri == null ? null : uri.getDocID();
    }

    private static @Nullable String path(GeneratorRequest req) {
      URI uri = req.getURI();
      return req.getParameter("path", uri == null ? null : uri.getDecodedPath());
    }

    private static List<Group> groups(GeneratorRequest req, Database db) throws DatabaseException {
      List<Group> groups = new ArrayList<>();
      String names = req.getParameter("groups");
      if (names != null) {
        for (String n : names.split(",")) {
          if (!n.isBlank()) groups.add(required(DatabaseQuery.getGroupByName(db, n.trim()), "group " + n));
        }
      } else if (req.getGroup() != null) {
        groups.add(req.getGroup());
      } else if (req.getURI() != null) {
        groups.addAll(DatabaseQuery.getGroupsByURIIdCol(db, req.getURI().getId()));
      } else {
        XLink xl = xlink(req, db);
        Group g = xl == null ? null : DatabaseQuery.getGroupById(db, xl.getGroupId());
        if (g != null) groups.add(g);
      }
      return groups;
    }

    private static List<URI> uris(@Nullable String ids, Database db) throws DatabaseException {
      List<URI> uris = new ArrayList<>();
      for (Long id : ids(ids)) uris.add(required(DatabaseQuery.getURIById(db, id), "uri " + id));
      return uris;
    }

    private static Collection<Long> ids(@Nullable String ids) {
      List<Long> list = new ArrayList<>();
      if (ids == null) return list;
      for (String id : ids.split(",")) {
        if (!id.isBlank()) list.add(required(number(id.trim()), "id " + id));
      }
      return list;
    }

    private static @Nullable Long number(@Nullable String s) {
      return s != null && s.matches("\\d{1,18}") ? Long.valueOf(s) : null;
    }
  }
}
