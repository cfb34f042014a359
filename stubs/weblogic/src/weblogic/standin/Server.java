// Stand-in for WebLogic Server (not available): a tiny server process for one domain.
package weblogic.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXPrincipal;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;

/**
 * Runs the admin server of the domain in the current folder: it listens on the domain's listen
 * address and port, serves the files of the web modules it has deployed, and offers its management
 * through JMX (the MBean {@link #NAME}, reached with the t3 protocol of this weblogic.jar), to the
 * user and password of the server's boot.properties. It deploys applications from exploded or
 * split-source folders (.beabuild.txt). With the argument "stop" it asks the running server to shut
 * down.
 */
public final class Server implements ServerMBean {

  static final String NAME = "com.bea:Name=Server,Type=Management";

  private final Domain domain;
  private final Map<String, File> applications = new LinkedHashMap<String, File>();
  private final MBeanServer mbeans = ManagementFactory.getPlatformMBeanServer();
  private HttpServer http;
  private JMXConnectorServer jmx;

  Server(final Domain domain) {
    this.domain = domain;
  }

  public static void main(final String[] args) throws Exception {
    final Domain domain = new Domain(new File(".").getCanonicalFile());
    if (args.length > 0 && args[0].equals("stop")) {
      final JMXConnector c = connect(domain.listenAddress, domain.listenPort, domain.credentials());
      JMX.newMBeanProxy(c.getMBeanServerConnection(), new ObjectName(NAME), ServerMBean.class).shutdown();
      return;
    }
    new Server(domain).start();
    System.out.println("<Server started in RUNNING mode> " + domain.adminServer + " of " + domain.name + " on "
      + domain.listenAddress + ":" + domain.listenPort);
  }

  /** Connects to the management of a running stand-in server, through its t3 protocol. */
  static JMXConnector connect(final String host, final int port, final String[] credentials) throws IOException {
    final Map<String, Object> env = new HashMap<String, Object>();
    env.put(JMXConnector.CREDENTIALS, credentials);
    env.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, "weblogic.management.remote");
    return JMXConnectorFactory.connect(new JMXServiceURL("t3", host, port), env);
  }

  void start() throws Exception {
    System.setProperty("java.rmi.server.hostname", domain.listenAddress);
    final String[] expected = domain.credentials();
    final Map<String, Object> env = new HashMap<String, Object>();
    env.put(JMXConnectorServer.AUTHENTICATOR, new JMXAuthenticator() {
      public Subject authenticate(final Object credentials) {
        final String[] c = credentials instanceof String[] ? (String[]) credentials : new String[2];
        if (c.length != 2 || !expected[0].equals(c[0]) || !expected[1].equals(c[1])) {
          throw new SecurityException("Authentication failed for " + (c.length > 0 ? c[0] : null));
        }
        final Subject s = new Subject();
        s.getPrincipals().add(new JMXPrincipal(c[0]));
        return s;
      }
    });
    mbeans.registerMBean(this, new ObjectName(NAME));
    // The connector server speaks RMI on a port the system picks, not the server's listen port.
    // WebLogic serves its management over t3 on the listen port itself.
    jmx = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL("rmi", domain.listenAddress, 0), env,
      mbeans);
    jmx.start();
    http = HttpServer.create(new InetSocketAddress(domain.listenAddress, domain.listenPort), 16);
    http.createContext("/", this::handle);
    http.start();
  }

  private void handle(final HttpExchange exchange) throws IOException {
    final String path = exchange.getRequestURI().getPath();
    byte[] body = null;
    // This path, which answers with the address of the JMX connector server, exists only in this
    // stub and not in WebLogic.
    if (path.equals("/standin/jmx")) {
      body = jmx.getAddress().toString().getBytes(StandardCharsets.UTF_8);
    } else {
      // Files are sent exactly as stored, with no content type and no JSP or servlet processing,
      // unlike WebLogic, which compiles and runs JSPs and servlets.
      final File file = resolve(path);
      if (file != null && file.isFile()) {
        body = Files.readAllBytes(file.toPath());
      }
    }
    exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
    final OutputStream out = exchange.getResponseBody();
    if (body != null) {
      out.write(body);
    }
    out.close();
  }

  /** The file of a deployed web module that the request path names, or null. */
  synchronized File resolve(final String path) throws IOException {
    for (Map.Entry<String, File> app : applications.entrySet()) {
      final File dir = app.getValue();
      for (Map.Entry<String, String> web : webModules(app.getKey(), dir).entrySet()) {
        final String prefix = "/" + web.getValue() + "/";
        if (path.startsWith(prefix) || path.equals("/" + web.getValue())) {
          final String rest = path.length() > prefix.length() ? path.substring(prefix.length()) : "";
          for (File root : roots(dir, web.getKey())) {
            final File f = new File(root, rest);
            if (f.isFile()) {
              return f;
            }
          }
        }
      }
    }
    return null;
  }

  /** Web module URI ("" for a standalone web application) to its context root. */
  private static Map<String, String> webModules(final String name, final File dir) throws IOException {
    final Map<String, String> webs = new LinkedHashMap<String, String>();
    final File appXml = new File(dir, "META-INF/application.xml");
    if (appXml.isFile()) {
      final Matcher m = Pattern.compile("<web-uri>\\s*([^<]*?)\\s*</web-uri>\\s*<context-root>\\s*([^<]*?)\\s*"
        + "</context-root>").matcher(read(appXml));
      while (m.find()) {
        webs.put(m.group(1), m.group(2).replaceAll("^/+", ""));
      }
    } else {
      String contextRoot = name;
      for (File root : roots(dir, "")) {
        final File weblogicXml = new File(root, "WEB-INF/weblogic.xml");
        if (weblogicXml.isFile()) {
          final Matcher m = Pattern.compile("<(?:\\w+:)?context-root>\\s*([^<]*?)\\s*<").matcher(read(weblogicXml));
          if (m.find()) {
            contextRoot = m.group(1).replaceAll("^/+", "");
          }
        }
      }
      webs.put("", contextRoot);
    }
    return webs;
  }

  /** The folders that make up the URI of the application: the links of .beabuild.txt, else the folder's own. */
  private static List<File> roots(final File dir, final String uri) throws IOException {
    final List<File> roots = new ArrayList<File>();
    final File beabuild = new File(dir, ".beabuild.txt");
    if (beabuild.isFile()) {
      for (String line : read(beabuild).split("\n")) {
        final int sep = line.lastIndexOf('=');
        if (sep > 0 && line.substring(sep + 1).trim().equals(uri)) {
          roots.add(new File(line.substring(0, sep).trim()));
        }
      }
    }
    roots.add(uri.length() == 0 ? dir : new File(dir, uri));
    return roots;
  }

  private static String read(final File f) throws IOException {
    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
  }

  // management

  public String getName() {
    return domain.adminServer;
  }

  public String getDomainName() {
    return domain.name;
  }

  public synchronized String[] getApplications() {
    return applications.keySet().toArray(new String[0]);
  }

  public synchronized void deploy(final String name, final String path) throws Exception {
    final File dir = new File(path);
    // Only folders are accepted here, unlike WebLogic, which also deploys .ear, .war and .jar
    // archives.
    if (!dir.isDirectory()) {
      throw new IllegalArgumentException("No application folder at " + path);
    }
    if (applications.containsKey(name)) {
      throw new IllegalStateException(name + " is already deployed");
    }
    applications.put(name, dir);
    registerLibrary(name, dir);
    System.out.println("<Deployed> " + name + " from " + path);
  }

  public synchronized void redeploy(final String name, final String[] modules) throws Exception {
    if (!applications.containsKey(name)) {
      throw new IllegalStateException(name + " is not deployed");
    }
    // Redeploy only checks that the application is deployed and logs the request; nothing is
    // reloaded, unlike WebLogic, which redeploys the application or the named modules.
    System.out.println("<Redeployed> " + name + (modules.length == 0 ? "" : " " + String.join(" ", modules)));
  }

  public synchronized void undeploy(final String name) throws Exception {
    if (applications.remove(name) == null) {
      throw new IllegalStateException(name + " is not deployed");
    }
    final ObjectName lib = new ObjectName("com.bea:Type=LibraryRuntime,Name=" + ObjectName.quote(name));
    if (mbeans.isRegistered(lib)) {
      mbeans.unregisterMBean(lib);
    }
    System.out.println("<Undeployed> " + name);
  }

  public void shutdown() {
    new Thread() {
      public void run() {
        System.out.println("<Server shutting down> " + domain.adminServer);
        http.stop(0);
        try {
          jmx.stop();
        } catch (IOException e) {
          // ending anyway
        }
        System.exit(0);
      }
    }.start();
  }

  /** A deployed application whose manifest names an extension is a shared library. */
  private void registerLibrary(final String name, final File dir) throws Exception {
    final File mf = new File(dir, JarFile.MANIFEST_NAME);
    if (!mf.isFile()) {
      return;
    }
    final Manifest manifest = new Manifest(Files.newInputStream(mf.toPath()));
    final String extension = manifest.getMainAttributes().getValue("Extension-Name");
    if (extension == null) {
      return;
    }
    final String spec = manifest.getMainAttributes().getValue("Specification-Version");
    final String impl = manifest.getMainAttributes().getValue("Implementation-Version");
    mbeans.registerMBean(new Library(extension, dir.getAbsolutePath(), spec + "@" + impl),
      new ObjectName("com.bea:Type=LibraryRuntime,Name=" + ObjectName.quote(name)));
  }

  /** A deployed shared library. */
  public interface LibraryMBean {
    String getApplicationName();

    String getAbsoluteSourcePath();

    String getVersionIdentifier();
  }

  public static final class Library implements LibraryMBean {
    private final String name, path, version;

    Library(final String name, final String path, final String version) {
      this.name = name;
      this.path = path;
      this.version = version;
    }

    public String getApplicationName() {
      return name;
    }

    public String getAbsoluteSourcePath() {
      return path;
    }

    public String getVersionIdentifier() {
      return version;
    }
  }
}
