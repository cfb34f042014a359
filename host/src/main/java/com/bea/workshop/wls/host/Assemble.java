/*
 * Turns a folder of downloaded jars (args[0]) into a runnable Equinox layout under args[1]. main
 * sorts each jar by its file name: it copies real bundles into plugins/ under their symbolic name,
 * wraps the plain jars with wrap, adds the bundle that jre generates, and writes
 * configuration/config.ini last. Every helper returns the symbolic name of the bundle it wrote,
 * and main collects these ids to build the osgi.bundles list. The ant and ant-launcher jars are
 * only remembered during the loop and wrapped after it, because that one bundle needs both files.
 * The org.eclipse.osgi jar stays out of the list and serves as the framework jar for the Java
 * profile.
 */
package com.bea.workshop.wls.host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Lays out the host from the jars the build copied: every OSGi bundle goes to plugins/; icu4j,
 * xercesImpl and ant (with ant-launcher) become the bundles com.ibm.icu, org.apache.xerces and
 * org.apache.ant; configuration/config.ini lists them all for Equinox.
 */
public final class Assemble {

  public static void main(final String[] args) throws IOException {
    final File jars = new File(args[0]);
    final File host = new File(args[1]);
    final File plugins = new File(host, "plugins");
    // plugins/ must exist before any copy or jar is written into it; an existing folder is fine,
    // since the result of mkdirs is ignored.
    plugins.mkdirs();
    File framework = null;
    final List<String> bundles = new ArrayList<String>();
    File ant = null, antLauncher = null;
    // The listing order does not matter, because the ids are sorted before config.ini is written.
    for (File jar : jars.listFiles()) {
      final String name = jar.getName();
      if (name.contains("icu4j-")) {
        bundles.add(wrap(plugins, "com.ibm.icu", "3.6.1", new File[] { jar }));
      } else if (name.contains("xercesImpl-")) {
        bundles.add(wrap(plugins, "org.apache.xerces", "2.8.1", new File[] { jar }));
      } else if (name.contains(".ant-launcher-")) {
        antLauncher = jar;
      } else if (name.contains(".ant-")) {
        ant = jar;
      } else {
        // A jar whose manifest has no Bundle-SymbolicName is skipped without notice.
        final String id = symbolicName(jar);
        if (id == null) {
          continue;
        }
        final File target = new File(plugins, id + ".jar");
        // REPLACE_EXISTING lets the assembly run again over an existing host folder.
        Files.copy(jar.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The framework jar is the system bundle itself, so it is not listed in osgi.bundles and
        // is only referenced by osgi.java.profile below.
        if (id.equals("org.eclipse.osgi")) {
          framework = target;
        } else {
          bundles.add(id);
        }
      }
    }
    // With two jars, wrap stores both under lib/ and sets a Bundle-ClassPath, instead of copying
    // their entries.
    bundles.add(wrap(plugins, "org.apache.ant", "1.7.0", new File[] { ant, antLauncher }));
    bundles.add(jre(plugins));
    final File config = new File(host, "configuration/config.ini");
    config.getParentFile().mkdirs();
    final StringBuilder list = new StringBuilder();
    // The TreeSet sorts the ids and drops duplicates, so each bundle is listed once even when two
    // jars shared a symbolic name; the later copy has already overwritten the earlier file.
    for (String id : new TreeSet<String>(bundles)) {
      // Entries after the first are joined by a comma, a backslash line continuation and an
      // indent, so the properties value spans lines, as in "reference:file:/h/plugins/a.jar,\"
      // followed by "  reference:file:/h/plugins/b.jar".
      list.append(list.length() == 0 ? "" : ",\\\n  ").append("reference:file:")
        .append(new File(plugins, id + ".jar").getAbsolutePath());
      // "@2:start" installs at start level 2 and starts the bundle; "@start" starts it at the
      // default level set to 4 below; all other bundles are only installed.
      if (id.equals("org.eclipse.equinox.common")) {
        list.append("@2:start");
      } else if (id.equals("org.eclipse.core.runtime")) {
        list.append("@start");
      }
    }
    // ISO-8859-1 is the encoding that java.util.Properties reads by default.
    final Writer w = Files.newBufferedWriter(config.toPath(), StandardCharsets.ISO_8859_1);
    try {
      w.write("# The host: Equinox 3.3 with Eclipse 3.3 / WTP 2.0.1, the plug-in and its stand-ins.\n");
      // A jar:file: URL with "!/" names the JavaSE-1.6.profile entry inside the framework jar;
      // framework is still null if no org.eclipse.osgi jar was found.
      w.write("osgi.java.profile=jar:file:" + framework.getAbsolutePath() + "!/JavaSE-1.6.profile\n");
      // eclipse.ignoreApp starts no application, and osgi.noShutdown keeps the framework running
      // after startup returns.
      w.write("osgi.ws=gtk\nosgi.os=linux\neclipse.ignoreApp=true\nosgi.noShutdown=true\n");
      w.write("osgi.bundles.defaultStartLevel=4\n");
      w.write("osgi.bundles=" + list + "\n");
    } finally {
      w.close();
    }
  }

  /**
   * The host's installed JRE, as a user would set it up in the IDE, contributed to JDT's
   * vmInstalls extension point: the JDK that builds the host, seen through the folder jre/ the way
   * JDT 3.3 recognizes a JRE, with its system library in lib/rt.jar (which a Java 17 JDK does not
   * have) and a bin/java that reports it.
   */
  private static String jre(final File plugins) throws IOException {
    // jre/ sits beside plugins/, directly in the host folder.
    final File jre = new File(plugins.getParentFile(), "jre");
    // A symbolic link at bin is removed so that mkdirs creates a real folder and bin/java is
    // written into the host, not wherever the link points.
    if (Files.isSymbolicLink(new File(jre, "bin").toPath())) {
      Files.delete(new File(jre, "bin").toPath());
    }
    new File(jre, "lib").mkdirs();
    new File(jre, "bin").mkdirs();
    // The running JDK's jrt-fs.jar is copied under the name lib/rt.jar, replacing any copy from an
    // earlier run.
    Files.copy(new File(System.getProperty("java.home"), "lib/jrt-fs.jar").toPath(), new File(jre, "lib/rt.jar").toPath(),
      StandardCopyOption.REPLACE_EXISTING);
    final File java = new File(jre, "bin/java");
    // The script starts the JDK that runs this assembly, passes the copied rt.jar as
    // sun.boot.class.path and forwards all its own arguments.
    Files.write(java.toPath(), ("#!/bin/sh\nexec \"" + System.getProperty("java.home") + "/bin/java\" -Dsun.boot.class.path=\""
      + jre.getAbsolutePath() + "/lib/rt.jar\" \"$@\"\n").getBytes(StandardCharsets.UTF_8));
    // Without the execute bit the script could not be run as bin/java; the boolean result is not
    // checked.
    java.setExecutable(true);
    final Manifest mf = new Manifest();
    mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    mf.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
    mf.getMainAttributes().putValue("Bundle-SymbolicName", "host.jre;singleton:=true");
    mf.getMainAttributes().putValue("Bundle-Version", "1.0.0");
    mf.getMainAttributes().putValue("Require-Bundle", "org.eclipse.jdt.launching");
    // Passing the manifest to the JarOutputStream constructor writes it as the first entry, before
    // plugin.xml.
    final JarOutputStream out = new JarOutputStream(new FileOutputStream(new File(plugins, "host.jre.jar")), mf);
    try {
      out.putNextEntry(new JarEntry("plugin.xml"));
      // The vmInstall home is the absolute path of jre/, so the generated bundle only fits this
      // host folder.
      out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<?eclipse version=\"3.2\"?>\n<plugin>\n"
        + "  <extension point=\"org.eclipse.jdt.launching.vmInstalls\">\n"
        + "    <vmInstall id=\"host.jre\" name=\"Host JDK\" home=\"" + jre.getAbsolutePath() + "\"\n"
        + "        vmInstallType=\"org.eclipse.jdt.internal.debug.ui.launcher.StandardVMType\"/>\n"
        + "  </extension>\n</plugin>\n").getBytes(StandardCharsets.UTF_8));
    } finally {
      out.close();
    }
    // The id is the Bundle-SymbolicName without its singleton directive, matching the host.jre.jar
    // file name.
    return "host.jre";
  }

  /** The Bundle-SymbolicName of the jar, without its parameters; null when it is no bundle. */
  private static String symbolicName(final File jar) throws IOException {
    final JarFile jf = new JarFile(jar);
    try {
      final Manifest mf = jf.getManifest();
      final String name = mf == null ? null : mf.getMainAttributes().getValue("Bundle-SymbolicName");
      // Parameters after the first semicolon are dropped, e.g. "org.eclipse.osgi; singleton:=true"
      // gives "org.eclipse.osgi".
      return name == null ? null : name.split(";")[0].trim();
    } finally {
      jf.close();
    }
  }

  /**
   * Makes a bundle of plain jars: one jar gets a manifest exporting its packages; several go into
   * lib/ on the bundle's class path.
   */
  private static String wrap(final File plugins, final String id, final String version, final File[] jars)
    throws IOException {
    final Set<String> packages = new TreeSet<String>();
    for (File jar : jars) {
      final JarFile jf = new JarFile(jar);
      for (Enumeration<JarEntry> e = jf.entries(); e.hasMoreElements();) {
        final String n = e.nextElement().getName();
        // Classes at the jar root (no '/') are skipped, since the default package cannot be
        // exported; e.g. "com/ibm/icu/text/X.class" with version 3.6.1 adds
        // "com.ibm.icu.text;version=3.6.1", once per package thanks to the set.
        if (n.endsWith(".class") && n.lastIndexOf('/') > 0) {
          packages.add(n.substring(0, n.lastIndexOf('/')).replace('/', '.') + ";version=" + version);
        }
      }
      jf.close();
    }
    final Manifest mf = new Manifest();
    final Attributes a = mf.getMainAttributes();
    a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
    a.putValue("Bundle-ManifestVersion", "2");
    a.putValue("Bundle-SymbolicName", id);
    a.putValue("Bundle-Version", version);
    // Packages from all the wrapped jars are exported together, sorted by the TreeSet.
    a.putValue("Export-Package", String.join(",", packages));
    // A single jar needs no Bundle-ClassPath, because its entries are copied to the bundle root
    // below.
    if (jars.length > 1) {
      final List<String> cp = new ArrayList<String>();
      for (File jar : jars) {
        cp.add("lib/" + jar.getName());
      }
      a.putValue("Bundle-ClassPath", String.join(",", cp));
    }
    final JarOutputStream out = new JarOutputStream(new FileOutputStream(new File(plugins, id + ".jar")), mf);
    try {
      if (jars.length == 1) {
        copyEntries(jars[0], out);
      } else {
        for (File jar : jars) {
          // Each nested jar is stored whole under lib/, matching the Bundle-ClassPath written
          // above.
          out.putNextEntry(new JarEntry("lib/" + jar.getName()));
          Files.copy(jar.toPath(), out);
        }
      }
    } finally {
      out.close();
    }
    return id;
  }

  private static void copyEntries(final File jar, final JarOutputStream out) throws IOException {
    final JarFile jf = new JarFile(jar);
    try {
      for (Enumeration<JarEntry> e = jf.entries(); e.hasMoreElements();) {
        final JarEntry entry = e.nextElement();
        // The source manifest is skipped, in any letter case, because the new manifest is already
        // written; directory entries are skipped because the file entries imply them.
        if (entry.getName().toUpperCase().startsWith("META-INF/MANIFEST.MF") || entry.isDirectory()) {
          continue;
        }
        out.putNextEntry(new JarEntry(entry.getName()));
        final InputStream in = jf.getInputStream(entry);
        try {
          in.transferTo(out);
        } finally {
          in.close();
        }
      }
    } finally {
      jf.close();
    }
  }
}
