/*
 * Boots the Eclipse host once, while JUnit builds this suite, and runs every test class of the
 * fragment inside it. Startup follows a fixed order. It clears the work folder, writes a
 * config.ini that adds the fragment, and seeds an old-style workspace. It then boots with JUnit on
 * boot delegation and waits for the host's upgrade jobs. Only then does it load the test classes
 * through the plug-in bundle. run then tallies the result and always shuts the framework down.
 */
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
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.Suite;
import org.junit.runners.model.InitializationError;
import org.junit.internal.builders.AllDefaultPossibilitiesBuilder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Runs the tests inside the host, as the suite that Surefire runs: boots the host with this fragment
 * of the plug-in added, on a fresh workspace, waits for the upgrade that the host's start runs,
 * loads every *Test class of the fragment through the plug-in and runs them, JUnit being reached by
 * the bundles through boot delegation; -Dtests=ATest,BTest runs only those. Closes with the line
 * "N passed, N failed".
 * System properties: host (the host folder), fragment (the fragment jar), work (a work folder).
 */
@RunWith(TestRunner.class)
public final class TestRunner extends Suite {

  /**
   * boot() runs as an argument to super, so the host is up and the upgrade has finished before the
   * suite's children are built; the builder flag lets classes with a static suite() method be
   * used.
   */
  public TestRunner(final Class<?> suite) throws InitializationError {
    super(new AllDefaultPossibilitiesBuilder(true), suite, boot());
  }

  @Override
  public void run(final RunNotifier notifier) {
    final Result result = new Result();
    // The Result listener counts every finished test, which gives the totals for the closing line.
    notifier.addListener(result.createListener());
    try {
      super.run(notifier);
      // Ignored tests are not in the run count. For example, 12 run with 2 failures prints "10
      // passed, 2 failed".
      System.out.println((result.getRunCount() - result.getFailureCount()) + " passed, " + result.getFailureCount()
        + " failed");
    } finally {
      try {
        // Runs in finally, so the framework stops even if the run throws; a shutdown error is only
        // printed, so it cannot replace an exception from the run.
        EclipseStarter.shutdown();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  private static Class<?>[] boot() throws InitializationError {
    try {
      // If a property is unset, new File(null) throws NullPointerException, which the catch below
      // turns into InitializationError.
      final File host = new File(System.getProperty("host"));
      final File fragment = new File(System.getProperty("fragment"));
      final File work = new File(System.getProperty("work"));
      // Clears the folder left by a previous run, so seeding and copying always start from
      // nothing.
      delete(work);
      final File conf = new File(work, "configuration");
      conf.mkdirs();
      // The file is read as ISO-8859-1, the encoding of properties files, and written back the
      // same way, so no byte changes.
      final String ini = new String(Files.readAllBytes(new File(host, "configuration/config.ini").toPath()),
        StandardCharsets.ISO_8859_1);
      // trim drops the trailing newline, so the comma follows the last entry of the final,
      // continued value directly, and the fragment becomes one more entry of that list.
      Files.write(new File(conf, "config.ini").toPath(), (ini.trim() + ",\\\n  reference:file:"
        + fragment.getAbsolutePath() + "\n").getBytes(StandardCharsets.ISO_8859_1));
      // Seeding happens before boot because the host's start runs the workspace upgrade that
      // UpgradeTest.upgradesTheWorkspace later checks.
      seedOldWorkspace(new File(work, "workspace"), new File(work, "old"));
      // Makes the application class loader the bundles' parent, so boot-delegated JUnit classes
      // are the same ones the runner uses and assertion errors are reported correctly.
      System.setProperty("osgi.parentClassloader", "app");
      System.setProperty("org.osgi.framework.bootdelegation", "org.junit,org.junit.*,junit.*,org.hamcrest,org.hamcrest.*");
      final BundleContext context = Start.boot(new String[] { "-configuration", conf.getAbsolutePath(), "-data",
        new File(work, "workspace").getAbsolutePath(), "-consoleLog" });
      final Bundle jobs = Start.bundle(context, "org.eclipse.core.jobs");
      // Reflection is needed because the job classes live in bundles, not on this class path. This
      // calls IJobManager.join(UpgradeFramework.class, null), which blocks until jobs of that
      // family are done.
      jobs.loadClass("org.eclipse.core.runtime.jobs.IJobManager").getMethod("join", Object.class,
        jobs.loadClass("org.eclipse.core.runtime.IProgressMonitor")).invoke(jobs.loadClass(
        "org.eclipse.core.runtime.jobs.Job").getMethod("getJobManager").invoke(null), Start.bundle(context,
        "com.bea.workshop.common").loadClass("com.bea.workshop.common.upgrade.UpgradeFramework"), null);
      final Bundle plugin = Start.bundle(context, "com.bea.workshop.wls.core");
      final Bundle tests = Start.bundle(context, "com.bea.workshop.wls.core.tests");
      final List<Class<?>> classes = new ArrayList<Class<?>>();
      // findEntries returns null when nothing matches, so the loop checks for null first.
      for (Enumeration<?> e = tests.findEntries("/", "*Test.class", true); e != null && e.hasMoreElements();) {
        final String path = ((URL) e.nextElement()).getPath();
        // For example, -Dtests=ATest,BTest gives ",ATest,BTest,", and an unset property gives ",,"
        // of length 2, which means no filter.
        final String only = "," + System.getProperty("tests", "") + ",";
        // Matches by simple name. "/a/b/UpgradeTest.class" becomes "UpgradeTest,", which is looked
        // for after a comma, so same-named classes in other packages are both kept.
        if (only.length() > 2 && !only.contains("," + new File(path).getName().replace(".class", ",")) ) {
          continue;
        }
        // Turns "/a/b/XTest.class" into "a.b.XTest" and loads it through the plug-in, so the class
        // sees the plug-in's packages.
        classes.add(plugin.loadClass(path.substring(1, path.length() - ".class".length()).replace('/', '.')));
      }
      return classes.toArray(new Class<?>[classes.size()]);
    } catch (Exception e) {
      throw new InitializationError(e);
    }
  }

  /**
   * Leaves in the workspace what a release of the 9.2 era left there, for the workspace upgrade: a
   * runtime and a server of types that no longer exist, on a copy of the 9.2 install.
   */
  private static void seedOldWorkspace(final File workspace, final File old) throws Exception {
    // The runtime below points at this copy, so later assertions can expect a location ending in
    // /old/weblogic92.
    final File home = new File(old, "weblogic92");
    // The weblogic92 install is taken from beside the folder named by weblogic.home.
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

  /**
   * Files.copy fails on an existing target, so this relies on boot() having emptied the work
   * folder.
   */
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

  /**
   * Deletes children first, because File.delete only removes empty folders; results are ignored,
   * so a missing folder is fine.
   */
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
