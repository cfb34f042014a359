package com.bea.workshop.wls.core.tests;

import com.bea.workshop.wls.host.Start;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.internal.TextListener;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Runs the tests inside the host: boots it with this fragment of the plug-in added, on a fresh
 * workspace, loads every *Test class of the fragment through the plug-in and runs them with JUnit,
 * which the bundles reach through boot delegation; -Dtests=ATest,BTest runs only those. Exits 1 when a
 * test fails.
 * Arguments: the host folder, the fragment jar, a work folder.
 */
public final class TestRunner {

  public static void main(final String[] args) throws Exception {
    final File host = new File(args[0]);
    final File fragment = new File(args[1]);
    final File work = new File(args[2]);
    delete(work);
    final File conf = new File(work, "configuration");
    conf.mkdirs();
    final String ini = new String(Files.readAllBytes(new File(host, "configuration/config.ini").toPath()),
      StandardCharsets.ISO_8859_1);
    Files.write(new File(conf, "config.ini").toPath(), (ini.trim() + ",\\\n  reference:file:"
      + fragment.getAbsolutePath() + "\n").getBytes(StandardCharsets.ISO_8859_1));
    seedOldWorkspace(new File(work, "workspace"), new File(work, "old"));
    System.setProperty("osgi.parentClassloader", "app");
    System.setProperty("org.osgi.framework.bootdelegation", "org.junit,org.junit.*,junit.*,org.hamcrest,org.hamcrest.*");
    final BundleContext context = Start.boot(new String[] { "-configuration", conf.getAbsolutePath(), "-data",
      new File(work, "workspace").getAbsolutePath(), "-consoleLog" });
    final Bundle plugin = Start.bundle(context, "com.bea.workshop.wls.core");
    final Bundle tests = Start.bundle(context, "com.bea.workshop.wls.core.tests");
    final List<Class<?>> classes = new ArrayList<Class<?>>();
    for (Enumeration<?> e = tests.findEntries("/", "*Test.class", true); e != null && e.hasMoreElements();) {
      final String path = ((URL) e.nextElement()).getPath();
      final String only = "," + System.getProperty("tests", "") + ",";
      if (only.length() > 2 && !only.contains("," + new File(path).getName().replace(".class", ",")) ) {
        continue;
      }
      classes.add(plugin.loadClass(path.substring(1, path.length() - ".class".length()).replace('/', '.')));
    }
    final JUnitCore junit = new JUnitCore();
    junit.addListener(new TextListener(System.out));
    final Result result = junit.run(classes.toArray(new Class<?>[classes.size()]));
    for (Failure f : result.getFailures()) {
      System.out.println("FAILED: " + f.getTestHeader());
    }
    System.out.println(result.getRunCount() + " tests, " + result.getFailureCount() + " failed");
    EclipseStarter.shutdown();
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  /**
   * Leaves in the workspace what a release of the 9.2 era left there, for the workspace upgrade: a
   * runtime and a server of types that no longer exist, on a copy of the 9.2 install.
   */
  private static void seedOldWorkspace(final File workspace, final File old) throws Exception {
    final File home = new File(old, "weblogic92");
    copy(new File(new File(System.getProperty("weblogic.home")).getParentFile(), "weblogic92"), home);
    final java.util.Properties prefs = new java.util.Properties();
    prefs.setProperty("runtimes", "<runtimes><runtime id=\"Workshop 9.2\" name=\"Workshop 9.2\" location=\"" + home
      + "\" runtime-type-id=\"com.bea.wlw.server.runtime\"/></runtimes>");
    final File settings = new File(workspace, ".metadata/.plugins/org.eclipse.core.runtime/.settings");
    settings.mkdirs();
    final java.io.OutputStream out = new java.io.FileOutputStream(new File(settings, "org.eclipse.wst.server.core.prefs"));
    prefs.store(out, null);
    out.close();
    final File servers = new File(workspace, ".metadata/.plugins/org.eclipse.wst.server.core/servers.xml");
    servers.getParentFile().mkdirs();
    Files.write(servers.toPath(), ("<servers><server id=\"Old server\" name=\"Old server\" server-type=\"com.bea.wlw.server\" "
      + "runtime-id=\"Workshop 9.2\" weblogic_domain_path=\"" + new File(home, "samples/domains/workshop")
      + "\" START_SERVER_IN_CONSOLE=\"false\"/></servers>").getBytes(StandardCharsets.UTF_8));
  }

  private static void copy(final File from, final File to) throws Exception {
    if (from.isDirectory()) {
      to.mkdirs();
      for (File f : from.listFiles()) {
        copy(f, new File(to, f.getName()));
      }
    } else {
      Files.copy(from.toPath(), to.toPath());
    }
  }

  private static void delete(final File f) {
    final File[] children = f.listFiles();
    if (children != null) {
      for (File c : children) {
        delete(c);
      }
    }
    f.delete();
  }
}
