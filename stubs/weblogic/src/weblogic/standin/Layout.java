// Stand-in for WebLogic Server (not available): lays out its installs (WL_HOMEs) for the build.
package weblogic.standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Layout beaHome weblogic.jar: writes the JDK of the BEA home, beaHome/jdk, and the stand-in installs
 * beaHome/wlserver_10.0 (10.0.0.0) and beaHome/weblogic92 (9.2.0.0), each with
 * server/lib/weblogic.jar (this jar, versioned), the file naming JAVA_HOME, the domain tools in
 * common/bin, the domain templates, shared libraries in common/deployable-libraries, a patch
 * profile, and the sample domain samples/domains/workshop.
 */
public final class Layout {

  public static void main(final String[] args) throws IOException {
    final File beaHome = new File(args[0]);
    final File jar = new File(args[1]);
    final String javaHome = jdk(new File(beaHome, "jdk"));
    install(new File(beaHome, "wlserver_10.0"), "10.0.0.0", jar, javaHome, ".product.properties", "api.jar",
      new File(beaHome, "patch_wls1000"));
    install(new File(beaHome, "weblogic92"), "9.2.0.0", jar, javaHome, "common/lib/platform.properties",
      "webservices.jar", new File(beaHome, "patch_weblogic920"));
  }

  private static void install(final File home, final String version, final File jar, final String javaHome,
                              final String javaHomeFile, final String otherJar, final File patch) throws IOException {
    final Manifest mf = new Manifest();
    mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    mf.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
    mf.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_TITLE, "WebLogic Server (stand-in)");
    copyWithManifest(jar, new File(home, "server/lib/weblogic.jar"), mf);
    // Holds one text entry and no classes, unlike the jar of this name in a WebLogic install.
    archive(new File(home, "server/lib/" + otherJar), null, "META-INF/" + otherJar + ".txt", "stand-in");
    Domain.write(new File(home, javaHomeFile), "# Stand-in for WebLogic Server: the JDK of this install.\n"
      + "JAVA_HOME=" + javaHome + "\n");
    Domain.write(new File(home, "common/bin/commEnv.sh"), "# Stand-in for WebLogic Server: the install's environment.\n"
      + "WL_HOME=\"" + home.getAbsolutePath() + "\"\nJAVA_HOME=\"" + javaHome + "\"\nWL_VERSION=" + version
      + "\nexport JAVA_HOME\n");
    for (String tool : new String[] { "config", "upgrade" }) {
      Domain.write(new File(home, "common/bin/" + tool + ".sh"), "#!/bin/sh\n"
        + "# Stand-in for WebLogic Server's " + tool + " tool; see weblogic.standin.DomainTool.\n"
        + ". \"$(dirname \"$0\")/commEnv.sh\"\n"
        + "exec \"$JAVA_HOME/bin/java\" -Dweblogic.home=\"$WL_HOME\" -Dweblogic.version=$WL_VERSION"
        + " -cp \"$WL_HOME/server/lib/weblogic.jar\" weblogic.standin.DomainTool " + tool + " \"$@\"\n");
      new File(home, "common/bin/" + tool + ".sh").setExecutable(true);
    }
    for (String template : new String[] { "domains/wls.jar", "applications/wls_conv.jar",
      "applications/weblogic-beehive.jar" }) {
      // Each template holds only one text entry, unlike WebLogic's domain and application
      // templates, which carry the files that a domain or application is built from.
      archive(new File(home, "common/templates/" + template), null, "template.txt", "stand-in template");
    }
    final File bridge = new File(home, "common/deployable-libraries/wls-commonslogging-bridge.jar");
    archive(bridge, "wls-commonslogging-bridge", "META-INF/wls-commonslogging-bridge.txt", "stand-in");
    final File bridgeWar = new File(home, "common/deployable-libraries/wls-commonslogging-bridge-war.war");
    archive(bridgeWar, "wls-commonslogging-bridge-war", null, null);
    final JarOutputStream war = new JarOutputStream(new FileOutputStream(bridgeWar), libraryManifest(
      "wls-commonslogging-bridge-war"));
    war.putNextEntry(new JarEntry("WEB-INF/lib/wls-commonslogging-bridge.jar"));
    Files.copy(bridge.toPath(), war);
    war.close();
    archive(new File(patch, "profiles/default/sys_manifest_classpath/weblogic_patch.jar"), null, "patch.txt",
      "stand-in patch");
    Domain.create(new File(home, "samples/domains/workshop"), "workshop", "AdminServer", "7001", version,
      "weblogic", "weblogic", home, javaHome);
  }

  /**
   * The build's JDK seen the way JDT 3.3 recognizes a JDK: its system library in lib/rt.jar (which a
   * Java 17 JDK does not have) and a bin/java that reports it.
   */
  private static String jdk(final File jdk) throws IOException {
    final String home = System.getProperty("java.home");
    new File(jdk, "lib").mkdirs();
    // The rt.jar made here is a copy of jrt-fs.jar, which holds the jrt file-system provider and
    // not the Java system classes that a JDK's real rt.jar carries.
    Files.copy(new File(home, "lib/jrt-fs.jar").toPath(), new File(jdk, "lib/rt.jar").toPath(),
      StandardCopyOption.REPLACE_EXISTING);
    Domain.write(new File(jdk, "bin/java"), "#!/bin/sh\nexec \"" + home + "/bin/java\" -Dsun.boot.class.path=\""
      + jdk.getAbsolutePath() + "/lib/rt.jar\" \"$@\"\n");
    new File(jdk, "bin/java").setExecutable(true);
    return jdk.getAbsolutePath();
  }

  private static Manifest libraryManifest(final String name) {
    final Manifest mf = new Manifest();
    final Attributes a = mf.getMainAttributes();
    a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
    a.put(Attributes.Name.EXTENSION_NAME, name);
    a.put(Attributes.Name.SPECIFICATION_VERSION, "1.0");
    a.put(Attributes.Name.IMPLEMENTATION_VERSION, "1.0");
    return mf;
  }

  /** A jar with one text entry, and the manifest of a shared library when it has a name. */
  private static void archive(final File file, final String library, final String entry, final String text)
    throws IOException {
    file.getParentFile().mkdirs();
    final Manifest mf = library == null ? new Manifest() : libraryManifest(library);
    mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    final JarOutputStream out = new JarOutputStream(new FileOutputStream(file), mf);
    if (entry != null) {
      out.putNextEntry(new JarEntry(entry));
      out.write(text.getBytes("UTF-8"));
    }
    out.close();
  }

  private static void copyWithManifest(final File jar, final File target, final Manifest mf) throws IOException {
    target.getParentFile().mkdirs();
    final JarFile in = new JarFile(jar);
    final JarOutputStream out = new JarOutputStream(new FileOutputStream(target), mf);
    try {
      for (Enumeration<JarEntry> e = in.entries(); e.hasMoreElements();) {
        final JarEntry entry = e.nextElement();
        if (!entry.getName().startsWith("META-INF/")) {
          out.putNextEntry(new JarEntry(entry.getName()));
          in.getInputStream(entry).transferTo(out);
        }
      }
    } finally {
      out.close();
      in.close();
    }
  }
}
