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
