// Stand-in for WebLogic Server (not available): the silent domain configuration and upgrade tools
// that common/bin/config.sh and upgrade.sh run.
package weblogic.standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * config -mode=silent -silent_script=F -log=L: creates the domain that the script writes (its
 * "write domain to", "find User ... as u1" and "set u1.password"). Without -mode=silent a tool is
 * the interactive wizard, which the stand-in does not offer: it notes in &lt;tool&gt;-wizard.log of
 * the current folder that it was started, and ends.
 * upgrade -mode=silent -type=domain -responses=R -log=L: upgrades the 8.1 domain that the
 * responses file names to the layout of this install, keeping its name, the admin server's listen
 * address and port and its SSL settings, and the credentials of its boot.properties.
 * The new domains run on the JAVA_HOME of the tool's script.
 * Each writes what it did to the log file.
 */
public final class DomainTool {

  public static void main(final String[] args) throws Exception {
    final Map<String, String> opts = new HashMap<String, String>();
    for (int i = 1; i < args.length; i++) {
      final int eq = args[i].indexOf('=');
      opts.put(eq < 0 ? args[i] : args[i].substring(0, eq), eq < 0 ? "" : args[i].substring(eq + 1));
    }
    if (!"silent".equals(opts.get("-mode"))) {
      final String msg = "The " + args[0] + " wizard was started; the stand-in offers no interactive wizard.\n";
      Files.write(new File(args[0] + "-wizard.log").toPath(), msg.getBytes(StandardCharsets.UTF_8));
      System.out.print(msg);
      return;
    }
    final File wlHome = new File(System.getProperty("weblogic.home"));
    final String version = System.getProperty("weblogic.version");
    final String javaHome = System.getenv("JAVA_HOME");
    final String log;
    if (args[0].equals("config")) {
      final String script = new String(Files.readAllBytes(new File(opts.get("-silent_script")).toPath()),
        StandardCharsets.UTF_8);
      // Only the domain folder, the user and the password are taken from the silent script, and
      // its other commands, such as reading a template or setting up the admin server, are
      // ignored. In this stub the domain therefore always gets an admin server named AdminServer
      // on port 7001, unlike WebLogic's config tool, which carries out the whole script.
      final File dir = new File(find(script, "write domain to \"([^\"]*)\""));
      final String user = find(script, "find User \"([^\"]*)\" as u1");
      final String password = find(script, "set u1.password \"([^\"]*)\"");
      Domain.create(dir, dir.getName(), "AdminServer", "7001", version, user, password, wlHome, javaHome);
      log = "Created domain " + dir + "\n";
    } else {
      final String responses = new String(Files.readAllBytes(new File(opts.get("-responses")).toPath()),
        StandardCharsets.UTF_8);
      final File dir = new File(find(responses, "<domain-dir>([^<]*)</domain-dir>"));
      final String old = new String(Files.readAllBytes(new File(dir, "config.xml").toPath()), StandardCharsets.UTF_8);
      final String admin = find(responses, "<admin-server-name>([^<]*)</admin-server-name>");
      final Matcher server = Pattern.compile("<Server[^>]*\\sName=\"" + Pattern.quote(admin)
        + "\"[^>]*?(/>|>.*?</Server>)", Pattern.DOTALL).matcher(old);
      final String element = server.find() ? server.group() : "";
      final String tag = element.substring(0, Math.max(0, element.indexOf('>')));
      final Properties boot = new Properties();
      final File bootFile = new File(dir, "boot.properties");
      if (bootFile.isFile()) {
        final InputStream in = new FileInputStream(bootFile);
        boot.load(in);
        in.close();
      }
      // Of the old config.xml this keeps only the domain name and the admin server's name, listen
      // address, port and SSL settings, and drops its other servers and settings. WebLogic's
      // upgrade tool carries the whole domain configuration over.
      Domain.create(dir, find(old, "<Domain[^>]*\\sName=\"([^\"]*)\""), admin, attribute(tag, "ListenPort", "7001"),
        version, boot.getProperty("username", "weblogic"), boot.getProperty("password", "weblogic"), wlHome, javaHome);
      final Matcher ssl = Pattern.compile("<SSL\\s[^>]*>").matcher(element);
      final File config = new File(dir, "config/config.xml");
      Domain.write(config, new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8).replace(
        "<listen-address></listen-address>", "<listen-address>" + attribute(tag, "ListenAddress", "")
        + "</listen-address>" + (ssl.find() ? "\n    <ssl>\n      <enabled>" + attribute(ssl.group(), "Enabled", "false")
        + "</enabled>\n      <listen-port>" + attribute(ssl.group(), "ListenPort", "7002") + "</listen-port>\n    </ssl>"
        : "")));
      final File backup = new File(find(responses, "<backup-dir>([^<]*)</backup-dir>"),
        find(responses, "<backup-file-name>([^<]*)</backup-file-name>"));
      final ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(backup));
      zip.putNextEntry(new ZipEntry("config.xml"));
      zip.write(old.getBytes(StandardCharsets.UTF_8));
      zip.close();
      new File(dir, "config.xml").delete();
      log = "Upgraded domain " + dir + " to " + version + "\n";
    }
    final PrintStream out = new PrintStream(opts.get("-log"), "UTF-8");
    out.print(log);
    out.close();
    System.out.print(log);
  }

  /** The value of the XML attribute in the tag, or the default. */
  private static String attribute(final String tag, final String name, final String def) {
    final Matcher m = Pattern.compile("\\s" + name + "=\"([^\"]*)\"").matcher(tag);
    return m.find() ? m.group(1) : def;
  }

  private static String find(final String text, final String regex) {
    final Matcher m = Pattern.compile(regex).matcher(text);
    if (!m.find()) {
      throw new IllegalArgumentException("Not found: " + regex);
    }
    return m.group(1);
  }
}
