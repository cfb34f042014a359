// Stand-in for WebLogic Server (not available): a domain's files, as the stand-in server and its
// tools read and write them.
package weblogic.standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** A domain folder: config/config.xml, the admin server's boot.properties, its scripts. */
final class Domain {

  final File dir;
  final String name;
  final String adminServer;
  final String listenAddress;
  final int listenPort;

  Domain(final File dir) throws Exception {
    this.dir = dir;
    final Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(new File(dir, "config/config.xml")).getDocumentElement();
    this.name = text(root, "name");
    this.adminServer = text(root, "admin-server-name");
    String address = "";
    int port = 7001;
    for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && local(n).equals("server") && adminServer.equals(text((Element) n, "name"))) {
        address = text((Element) n, "listen-address");
        final String p = text((Element) n, "listen-port");
        port = p.length() == 0 ? 7001 : Integer.parseInt(p);
      }
    }
    // An empty or missing listen address becomes localhost in this stub, unlike WebLogic Server,
    // which listens on all of the machine's addresses when the listen address is blank.
    this.listenAddress = address.length() == 0 ? "localhost" : address;
    this.listenPort = port;
  }

  /** The user and password in the admin server's boot.properties. */
  String[] credentials() throws IOException {
    final Properties p = new Properties();
    final InputStream in = new FileInputStream(new File(dir, "servers/" + adminServer + "/security/boot.properties"));
    try {
      p.load(in);
    } finally {
      in.close();
    }
    // This stub returns the values exactly as they appear in the file and decrypts nothing, unlike
    // WebLogic Server, which encrypts the values in boot.properties when the server boots.
    return new String[] { p.getProperty("username"), p.getProperty("password") };
  }

  static String text(final Element parent, final String name) {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && local(n).equals(name)) {
        return n.getTextContent().trim();
      }
    }
    return "";
  }

  private static String local(final Node n) {
    final String name = n.getNodeName();
    return name.substring(name.indexOf(':') + 1);
  }

  /** Writes a new domain of the install: its config.xml, boot.properties and scripts. */
  static void create(final File dir, final String domainName, final String adminServer, final String port,
                     final String version, final String user, final String password, final File wlHome,
                     final String javaHome) throws IOException {
    write(new File(dir, "config/config.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
      + "<domain xmlns=\"http://www.bea.com/ns/weblogic/920/domain\">\n"
      + "  <name>" + domainName + "</name>\n"
      + "  <domain-version>" + version + "</domain-version>\n"
      + "  <server>\n    <name>" + adminServer + "</name>\n    <listen-port>" + port + "</listen-port>\n"
      + "    <listen-address></listen-address>\n  </server>\n"
      + "  <configuration-version>" + version + "</configuration-version>\n"
      + "  <admin-server-name>" + adminServer + "</admin-server-name>\n</domain>\n");
    write(new File(dir, "servers/" + adminServer + "/security/boot.properties"),
      "username=" + user + "\npassword=" + password + "\n");
    write(new File(dir, "bin/setDomainEnv.sh"), "# Stand-in for WebLogic Server: the domain's environment.\n"
      + "WL_HOME=\"" + wlHome.getAbsolutePath() + "\"\nJAVA_HOME=\"" + javaHome + "\"\n"
      + "DOMAIN_HOME=\"" + dir.getAbsolutePath() + "\"\nexport WL_HOME JAVA_HOME DOMAIN_HOME\n");
    write(new File(dir, "startWebLogic.sh"), "#!/bin/sh\n"
      + "# Stand-in for WebLogic Server: starts the stand-in server of the domain in the foreground.\n"
      + "# debugFlag=true opens JDWP on DEBUG_PORT (8453 by default); the argument nodebug turns it off.\n"
      + ". \"$(dirname \"$0\")/bin/setDomainEnv.sh\"\n"
      + "[ \"$1\" = nodebug ] && debugFlag=false\n"
      + "JAVA_DEBUG=\n"
      + "[ \"$debugFlag\" = true ] && JAVA_DEBUG=\"-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=${DEBUG_PORT:-8453}\"\n"
      + "cd \"$DOMAIN_HOME\"\n"
      + "exec \"$JAVA_HOME/bin/java\" $JAVA_DEBUG -cp \"$WL_HOME/server/lib/weblogic.jar\" weblogic.standin.Server\n");
    write(new File(dir, "bin/stopWebLogic.sh"), "#!/bin/sh\n"
      + "# Stand-in for WebLogic Server: asks the domain's running stand-in server to shut down.\n"
      + ". \"$(dirname \"$0\")/setDomainEnv.sh\"\n"
      + "cd \"$DOMAIN_HOME\"\n"
      + "exec \"$JAVA_HOME/bin/java\" -cp \"$WL_HOME/server/lib/weblogic.jar\" weblogic.standin.Server stop\n");
    new File(dir, "startWebLogic.sh").setExecutable(true);
    new File(dir, "bin/stopWebLogic.sh").setExecutable(true);
    new File(dir, "autodeploy").mkdirs();
  }

  static void write(final File file, final String text) throws IOException {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }
}
