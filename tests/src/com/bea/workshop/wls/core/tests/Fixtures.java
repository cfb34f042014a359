/*
 * Helpers shared by the tests in this package. They locate the WebLogic homes from the
 * weblogic.home system property, find and create server runtimes, build faceted projects and EARs,
 * read and write UTF-8 files, pick free ports, collect platform log entries, and start and stop a
 * domain's server from its shell script. waitFor is the common polling loop. Every result that a
 * listener, job or external process produces is checked through it, with a Condition that may
 * throw.
 */
package com.bea.workshop.wls.core.tests;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.bea.workshop.common.wtp.core.RuntimeBridgeUtil;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jst.j2ee.application.internal.operations.AddComponentToEnterpriseApplicationDataModelProvider;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.eclipse.wst.common.componentcore.datamodel.properties.ICreateReferenceComponentsDataModelProperties;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.common.frameworks.datamodel.DataModelFactory;
import org.eclipse.wst.common.frameworks.datamodel.IDataModel;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IRuntimeWorkingCopy;
import org.eclipse.wst.server.core.ServerCore;

/** What the tests share: the stand-in installs, runtimes, files, ports, the log. */
@SuppressWarnings("restriction")
final class Fixtures {

  private Fixtures() {
  }

  static File wlHome10() {
    // weblogic.home must be set. Otherwise new File receives null and throws NullPointerException.
    return new File(System.getProperty("weblogic.home"));
  }

  static File wlHome92() {
    // The 9.2 install is expected in a weblogic92 folder beside the 10.0 home.
    return new File(wlHome10().getParentFile(), "weblogic92");
  }

  /** A new folder under the build's temp folder. */
  static File tempDir(final String name) throws IOException {
    // The name is only a prefix, and the folder gets a unique suffix. Two calls with the same name
    // therefore return two different folders.
    final File dir = Files.createTempDirectory(new File(System.getProperty("java.io.tmpdir")).toPath(), name).toFile();
    dir.deleteOnExit();
    return dir;
  }

  static IRuntime createRuntime(final String typeId, final File location, final String name) throws Exception {
    // The runtime type must be installed, or findRuntimeType gives nothing to create from. A null
    // name keeps the name that the new working copy already has.
    final IRuntimeWorkingCopy wc = ServerCore.findRuntimeType(typeId).createRuntime(null, null);
    wc.setLocation(new Path(location.getAbsolutePath()));
    if (name != null) {
      wc.setName(name);
    }
    return wc.save(true, null);
  }

  /** The runtime that the start-up creates for -Dweblogic.home, once it is there. */
  static IRuntime runtime10() throws Exception {
    // The result of the wait is not checked. If no runtime appears within 30 seconds, the lookup
    // after it returns null.
    waitFor(30000, new Condition() {
      public boolean holds() {
        return runtimeAt(wlHome10()) != null;
      }
    });
    return runtimeAt(wlHome10());
  }

  /** The registered runtime at the location, or null. */
  static IRuntime runtimeAt(final File location) {
    for (IRuntime r : ServerCore.getRuntimes()) {
      // Runtimes without a location are skipped. Matching uses File.equals, so the location must
      // be spelled the same way as the registered one.
      if (r.getLocation() != null && r.getLocation().toFile().equals(location)) {
        return r;
      }
    }
    return null;
  }

  /**
   * A free port below the range the system hands out on its own (32768 and up on Linux), so that no
   * connection or server socket opened meanwhile takes it before the test uses it.
   */
  static int freePort() throws IOException {
    for (;;) {
      try {
        // The port falls between 20000 and 31999: 20000 plus a value below 12000. The socket is
        // closed at once, and getLocalPort still reports the port it was bound to. A port that
        // cannot be bound throws, and the loop tries another.
        final ServerSocket s = new ServerSocket(20000 + new java.util.Random().nextInt(12000));
        s.close();
        return s.getLocalPort();
      } catch (IOException e) {
        // taken: try another
      }
    }
  }

  static String read(final File f) throws IOException {
    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
  }

  static void write(final File f, final String text) throws IOException {
    // Missing parent folders are created first, and any existing file is overwritten.
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  /** Collects what is logged while it is open. */
  static final class Log implements ILogListener, AutoCloseable {
    /**
     * The list is shared between the platform's log calls and messages(). Both methods are
     * synchronized on the Log.
     */
    final List<IStatus> entries = new ArrayList<IStatus>();

    Log() {
      // Listening starts in the constructor. Using the Log in try-with-resources makes close
      // remove the listener again.
      Platform.addLogListener(this);
    }

    public synchronized void logging(final IStatus status, final String plugin) {
      entries.add(status);
    }

    /**
     * Only entries of exactly the given severity are kept. Each message ends with a newline, and
     * an empty string means none was logged.
     */
    synchronized String messages(final int severity) {
      final StringBuilder sb = new StringBuilder();
      for (IStatus s : entries) {
        if (s.getSeverity() == severity) {
          sb.append(s.getMessage()).append('\n');
        }
      }
      return sb.toString();
    }

    public void close() {
      Platform.removeLogListener(this);
    }
  }

  static IProjectFacetVersion facet(final String id, final String version) {
    return ProjectFacetsManager.getProjectFacet(id).getVersion(version);
  }

  /**
   * A project targeted to the runtime with the facets, given as id and version pairs, installed in
   * that order.
   */
  static IProject project(final String name, final IRuntime runtime, final String... facets) throws Exception {
    // With a null runtime, no runtime is targeted. Otherwise the WTP server runtime is bridged to
    // a facet runtime and made both the only target and the primary one.
    final IFacetedProject fproj = ProjectFacetsManager.create(name, null, null);
    if (runtime != null) {
      final org.eclipse.wst.common.project.facet.core.runtime.IRuntime frt = RuntimeBridgeUtil.bridge(runtime);
      fproj.setTargetedRuntimes(Collections.singleton(frt), null);
      fproj.setPrimaryRuntime(frt, null);
    }
    final Set<IFacetedProject.Action> actions = new LinkedHashSet<IFacetedProject.Action>();
    // The arguments are read two at a time, as facet id then version, so an odd count fails on the
    // missing version. The LinkedHashSet keeps the given order for modify.
    for (int i = 0; i < facets.length; i += 2) {
      actions.add(new IFacetedProject.Action(IFacetedProject.Action.Type.INSTALL, facet(facets[i], facets[i + 1]), null));
    }
    fproj.modify(actions, null);
    return fproj.getProject();
  }

  /** A dynamic web project with the WebLogic web facet of the runtime's version. */
  static IProject web(final String name, final IRuntime runtime) throws Exception {
    // The WebLogic facet version follows the runtime type: 9.2 for a 9.2 runtime, 10.0 for any
    // other.
    return project(name, runtime, "jst.java", "5.0", "jst.web", "2.4", "wls.web", wlsVersion(runtime));
  }

  static IProject utility(final String name, final IRuntime runtime) throws Exception {
    return project(name, runtime, "jst.java", "5.0", "jst.utility", "1.0", "wls.utility", wlsVersion(runtime));
  }

  /** An EAR with the WebLogic EAR facet, holding the modules. */
  static IProject ear(final String name, final IRuntime runtime, final IProject... modules) throws Exception {
    // The EAR and its WebLogic facet are installed before the modules are added.
    final IProject ear = project(name, runtime, "jst.ear", "1.4", "wls.ear", wlsVersion(runtime));
    addToEar(ear, modules);
    return ear;
  }

  /** Adds the projects to the EAR, as the EAR's module page does. */
  static void addToEar(final IProject ear, final IProject... modules) throws Exception {
    final List<IVirtualComponent> components = new ArrayList<IVirtualComponent>();
    for (IProject m : modules) {
      components.add(ComponentCore.createComponent(m));
    }
    final IDataModel dm = DataModelFactory.createDataModel(new AddComponentToEnterpriseApplicationDataModelProvider());
    dm.setProperty(ICreateReferenceComponentsDataModelProperties.SOURCE_COMPONENT, ComponentCore.createComponent(ear));
    dm.setProperty(ICreateReferenceComponentsDataModelProperties.TARGET_COMPONENT_LIST, components);
    // A status that is not OK becomes an AssertionError carrying the status text.
    assertOK(dm.getDefaultOperation().execute(null, null));
  }

  static String wlsVersion(final IRuntime runtime) {
    // Only the com.bea.weblogic92 type maps to 9.2. Every other runtime type falls back to 10.0.
    return runtime.getRuntimeType().getId().equals("com.bea.weblogic92") ? "9.2" : "10.0";
  }

  static void assertOK(final IStatus status) {
    if (!status.isOK()) {
      throw new AssertionError(status.toString());
    }
  }

  static void delete(final IProject... projects) throws Exception {
    for (IProject p : projects) {
      // Null handles and projects that no longer exist are skipped. The rest are deleted with
      // their contents, and the delete is forced.
      if (p != null && p.exists()) {
        p.delete(true, true, null);
      }
    }
  }

  /**
   * Starts the domain's server as a user would from a shell, with debugging off unless there is an
   * environment to add, and waits until it answers.
   */
  static Process startServer(final File domain, final Map<String, String> env) throws Exception {
    // With no environment given, the script gets the nodebug argument. With one given, the script
    // is run without it, and the map is added on top of the inherited environment.
    final ProcessBuilder pb = env == null ? new ProcessBuilder("sh", "startWebLogic.sh", "nodebug")
      : new ProcessBuilder("sh", "startWebLogic.sh");
    if (env != null) {
      pb.environment().putAll(env);
    }
    // Standard error is merged into server.log inside the domain. The wait below scans that file
    // for RUNNING.
    final Process p = pb.directory(domain).redirectErrorStream(true).redirectOutput(new File(domain, "server.log")).start();
    // If RUNNING does not appear within 30 seconds, the process is destroyed before the failure is
    // raised, and the log is quoted in the error.
    if (!waitFor(30000, () -> read(new File(domain, "server.log")).contains("RUNNING"))) {
      p.destroy();
      throw new AssertionError("the server did not start: " + read(new File(domain, "server.log")));
    }
    return p;
  }

  static void stopServer(final Process p) throws Exception {
    if (p != null) {
      // Waiting for the process after destroying it makes sure the server has exited before the
      // caller goes on. A null process is ignored.
      p.destroy();
      p.waitFor();
    }
  }

  interface Condition {
    boolean holds() throws Exception;
  }

  /** Waits up to the time for the condition; false if it never held. */
  static boolean waitFor(final long millis, final Condition condition) throws Exception {
    // The condition is always checked at least once before the deadline is looked at. With 10000
    // ms, that allows about 50 checks, 200 ms apart. An exception from holds stops the wait and is
    // passed on.
    final long end = System.currentTimeMillis() + millis;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) {
        return false;
      }
      Thread.sleep(200);
    }
    return true;
  }
}
