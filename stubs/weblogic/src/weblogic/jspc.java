// Stand-in for WebLogic Server (not available): its JSP compiler, checking the JSP pages of a web
// application.
package weblogic;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * jspc -webapp webroot: checks every .jsp under the web root (each "<%" closed by a "%>"), prints one line
 * per page, and exits 1 when a page has an error.
 */
public final class jspc {

  public static void main(final String[] args) throws IOException {
    final int[] counts = new int[2];
    final File root = new File(args[args.length - 1]);
    check(root, root, counts);
    System.out.println(counts[0] + " JSP page(s) compiled, " + counts[1] + " with errors");
    System.exit(counts[1] == 0 ? 0 : 1);
  }

  private static void check(final File root, final File dir, final int[] counts) throws IOException {
    final File[] files = dir.listFiles();
    if (files == null) {
      return;
    }
    for (File f : files) {
      if (f.isDirectory()) {
        check(root, f, counts);
      } else if (f.getName().endsWith(".jsp")) {
        final String page = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        final String name = root.toPath().relativize(f.toPath()).toString();
        // Only the counts of "<%" and "%>" are compared; unlike WebLogic's jspc, nothing is
        // translated or compiled, so broken Java with matched delimiters passes.
        final int open = page.split("<%", -1).length, close = page.split("%>", -1).length;
        if (open != close) {
          counts[1]++;
          System.out.println(name + ": unterminated scriptlet");
        } else {
          counts[0]++;
          System.out.println(name + ": ok");
        }
      }
    }
  }
}
