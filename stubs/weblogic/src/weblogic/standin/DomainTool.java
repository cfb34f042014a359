// Stand-in for WebLogic Server (not available): the silent domain configuration and upgrade tools
// that common/bin/config.sh and upgrade.sh run.
package weblogic.standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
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
 * responses file names to the layout of this install.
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
    final String javaHome = System.getProperty("java.home");
    final String log;
    if (args[0].equals("config")) {
      final String script = new String(Files.readAllBytes(new File(opts.get("-silent_script")).toPath()),
        StandardCharsets.UTF_8);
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
      final Matcher server = Pattern.compile("<Server[^>]*\\sName=\"" + Pattern.quote(admin) + "\"[^>]*>").matcher(old);
      final Matcher port = Pattern.compile("ListenPort=\"(\\d+)\"").matcher(server.find() ? server.group() : "");
      Domain.create(dir, find(old, "<Domain[^>]*\\sName=\"([^\"]*)\""), admin, port.find() ? port.group(1) : "7001",
        version, "weblogic", "weblogic", wlHome, javaHome);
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

  private static String find(final String text, final String regex) {
    final Matcher m = Pattern.compile(regex).matcher(text);
    if (!m.find()) {
      throw new IllegalArgumentException("Not found: " + regex);
    }
    return m.group(1);
  }
}
