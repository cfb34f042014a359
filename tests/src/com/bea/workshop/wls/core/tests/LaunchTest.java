/*
 * Drives servers through the server framework's start, stop and launch paths, and checks server
 * state, mode, the process command line, debug targets and JSP source lookup. The static helper
 * server builds every fixture: it creates a server on a newly made domain, optionally adds one web
 * module, saves it, and then writes a fresh debug port into its launch configuration. The helpers
 * port and answers let tests see whether the server really listens. Each test cleans up in a
 * finally block through end or delete, so a failed assertion does not leave a server or process
 * behind.
 */
package com.bea.workshop.wls.core.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bea.workshop.wls.core.WebLogicServerUtil;
import com.bea.workshop.wls.core.server.internal.WeblogicServerBehaviour;
import com.bea.workshop.wls.core.server.internal.WeblogicServerLaunchConfigurationDelegate;

import java.io.File;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.ISourceContainerType;
import org.eclipse.debug.core.sourcelookup.ISourceLookupDirector;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.core.ServerUtil;
import org.eclipse.wst.server.core.internal.Server;
import org.eclipse.wst.server.core.internal.ServerWorkingCopy;
import org.junit.Test;

/** Starting, debugging, stopping and watching a server of a stand-in domain through WTP. */
@SuppressWarnings("restriction")
public class LaunchTest {

  /** A saved server on a new domain; with a web module, and a debug port of its own. */
  static IServer server(final String domain, final IProject web) throws Exception {
    // Every server in these tests sits on the 10.0 runtime; the domain made by ServerTest.domain
    // becomes the server's domain path.
    final IRuntime runtime = Fixtures.runtime10();
    final IServerWorkingCopy wc = WebLogicServerUtil.createWebLogicServer(runtime,
      new Path(ServerTest.domain(runtime, domain, "weblogic", "weblogic").getPath()));
    ((ServerWorkingCopy) wc).setAutoPublishSetting(Server.AUTO_PUBLISH_DISABLE);
    // A null project gives a server with no modules, which most tests use.
    if (web != null) {
      wc.modifyModules(new IModule[] { ServerUtil.getModule(web) }, null, null);
    }
    // The save is forced, and the launch configuration is fetched only after it, so the
    // configuration belongs to the saved server.
    final IServer server = wc.save(true, null);
    // Passing true creates the launch configuration when the server has none yet.
    final ILaunchConfigurationWorkingCopy config = server.getLaunchConfiguration(true, null).getWorkingCopy();
    // Each server gets its own free port, so servers started by different tests do not collide on
    // the default debug port.
    new WeblogicServerLaunchConfigurationDelegate().setDebugPort(config, String.valueOf(Fixtures.freePort()));
    // Without doSave the port stays only in the working copy, and launches would read the older
    // value.
    config.doSave();
    return server;
  }

  /**
   * Reads the domain directory through the server's adapter, so tests can edit or delete files
   * inside it.
   */
  static File domain(final IServer server) {
    return ServerTest.weblogic(server).getDomainPath().toFile();
  }

  /**
   * The listening port comes from the domain's server info, not from the launch configuration.
   */
  static int port(final IServer server) {
    return ServerTest.weblogic(server).getServerInfo().getPortNumber();
  }

  /**
   * Returns true only when a TCP connection to localhost on the port opens. Any exception,
   * including a refused connection, counts as not listening.
   */
  static boolean answers(final int port) {
    try {
      new Socket("localhost", port).close();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Terminates a live launch before deleting, so no server process outlives the test. A launch
   * that is absent or already terminated is left alone.
   */
  static void end(final IServer server) throws Exception {
    final ILaunch launch = ((Server) server).getExistingLaunch();
    if (launch != null && !launch.isTerminated()) {
      launch.terminate();
    }
    server.delete();
  }

  @Test
  public void startsInRunModeInATerminalAndStops() throws Exception {
    final IServer server = server("runner", null);
    final ServerWorkingCopy wc = (ServerWorkingCopy) server.createWorkingCopy();
    // With this attribute false, the start goes through a terminal window; the command-line
    // assertion below depends on that xterm prefix.
    wc.setAttribute("START_SERVER_IN_CONSOLE", false);
    wc.save(true, null);
    final ILaunchConfigurationWorkingCopy noEnv = server.getLaunchConfiguration(true, null).getWorkingCopy();
    // A null environment map covers a launch configuration that carries no environment variables
    // at all.
    noEnv.setAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, (Map<?, ?>) null);
    noEnv.doSave();
    try {
      // synchronousStart returns only once the start has finished, so state and mode can be
      // checked straight away.
      server.synchronousStart("run", null);
      assertEquals(IServer.STATE_STARTED, server.getServerState());
      assertEquals("run", server.getMode());
      final ILaunch launch = ((Server) server).getExistingLaunch();
      final String cmdline = launch.getProcesses()[0].getAttribute(
        org.eclipse.debug.core.model.IProcess.ATTR_CMDLINE);
      // Run mode must start the script with nodebug. The terminal title carries the runtime
      // version and the server name runner.
      assertTrue(cmdline, cmdline.startsWith("xterm -T WebLogic Server - 10.0.0.0 [runner] -e sh startWebLogic.sh nodebug"));
      assertTrue(answers(port(server)));

      // A stop must leave the port closed and the launch terminated. The launch ends on its own,
      // hence the wait of up to 10000 ms.
      server.synchronousStop(false);
      assertEquals(IServer.STATE_STOPPED, server.getServerState());
      assertFalse(answers(port(server)));
      assertTrue(Fixtures.waitFor(10000, () -> launch.isTerminated()));

      server.synchronousStart("run", null);
      // A second, long-running process is attached to the server's launch, so the stop that
      // follows meets a launch that cannot fully terminate by itself.
      final Process other = new ProcessBuilder("sleep", "300").start();
      DebugPlugin.newProcess(((Server) server).getExistingLaunch(), other, "other");
      final int port = port(server);
      // The stop runs on another thread, so the test can wait for the port to close and then
      // delete the server while that stop may still be in progress.
      new Thread(() -> server.stop(false)).start();
      assertTrue(Fixtures.waitFor(20000, () -> !answers(port)));
      // The delete is timed: it must finish within 20000 ms even though the extra sleep process is
      // still alive.
      final long deleting = System.currentTimeMillis();
      server.delete();
      other.destroy();
      assertTrue("a server stopping with a live process is deleted at once",
        System.currentTimeMillis() - deleting < 20000);
    } finally {
      end(server);
    }
  }

  @Test
  public void startsInDebugModeWithTheDebuggerAttached() throws Exception {
    final IProject web = Fixtures.web("debugweb", Fixtures.runtime10());
    final IServer server = server("debugger", web);
    try {
      // Debug mode starts the server with the debugger attached through the configuration's debug
      // port.
      server.synchronousStart("debug", null);
      assertEquals(IServer.STATE_STARTED, server.getServerState());
      assertEquals("debug", server.getMode());
      final ILaunch launch = ((Server) server).getExistingLaunch();
      // Exactly one debug target must exist, and it must still be connected once the start
      // returns.
      assertEquals(1, launch.getDebugTargets().length);
      assertFalse(launch.getDebugTargets()[0].isDisconnected());

      final IFile page = web.getFile("WebContent/admin/Index.jsp");
      Fixtures.write(page.getLocation().toFile(), "<html/>");
      web.refreshLocal(IProject.DEPTH_INFINITE, null);
      // The compiled name jsp_servlet/_admin/_Index.jsp must map back to
      // WebContent/admin/Index.jsp. That means the jsp_servlet prefix is dropped and each
      // segment's leading underscore is removed.
      assertEquals(page, ((ISourceLookupDirector) launch.getSourceLocator()).findSourceElements(
        "jsp_servlet/_admin/_Index.jsp")[0]);

      // A wrong password written into boot.properties before the stop; the stop must still reach
      // STOPPED and end the launch.
      Fixtures.write(new File(domain(server), "servers/AdminServer/security/boot.properties"),
        "username=weblogic\npassword=wrong\n");
      server.synchronousStop(false);
      assertEquals(IServer.STATE_STOPPED, server.getServerState());
      assertTrue(Fixtures.waitFor(10000, () -> launch.isTerminated()));
    } finally {
      end(server);
      Fixtures.delete(web);
    }
  }

  @Test
  public void attachesToARunningServerOnlyWhenAllowed() throws Exception {
    final IProject web = Fixtures.web("hotweb", Fixtures.runtime10());
    final IServer server = server("hot", web);
    final ILaunchConfiguration config = server.getLaunchConfiguration(false, null);
    // debugFlag and DEBUG_PORT go into the environment of the server started outside the
    // framework, so it listens for a debugger on the port that this server's configuration names.
    final Map<String, String> env = new HashMap<String, String>();
    env.put("debugFlag", "true");
    env.put("DEBUG_PORT", new WeblogicServerLaunchConfigurationDelegate().getDebugPort(config));
    final Process p = Fixtures.startServer(domain(server), env);
    ILaunch launch = null;
    try {
      // Loading the behaviour adapter is what the test relies on for the framework to notice the
      // server that is already running and move it to STARTED.
      server.loadAdapter(WeblogicServerBehaviour.class, null);
      assertTrue(Fixtures.waitFor(15000, () -> server.getServerState() == IServer.STATE_STARTED));
      // Launching in debug mode against a running server attaches to it. One debug target and mode
      // debug confirm the attach.
      launch = config.launch("debug", null);
      assertEquals(1, launch.getDebugTargets().length);
      assertEquals("debug", server.getMode());

      final ILaunchConfigurationWorkingCopy refusing = config.getWorkingCopy();
      // With hot attach turned off, the same launch must throw a CoreException whose message names
      // the refusal instead of attaching.
      new WeblogicServerLaunchConfigurationDelegate().setHotAttachAllowed(refusing, false);
      try {
        refusing.launch("debug", null);
        fail("attached though hot attach is off");
      } catch (CoreException e) {
        assertTrue(e.getMessage().contains("attaching to a running server is turned off"));
      }
    } finally {
      // The attached launch is terminated before the external process is stopped and the server
      // deleted.
      if (launch != null) {
        launch.terminate();
      }
      Fixtures.stopServer(p);
      server.delete();
      Fixtures.delete(web);
    }
  }

  @Test
  public void watchesServersStartedOutsideTheIde() throws Exception {
    final IServer server = server("watched", null);
    // A second server whose boot.properties gets a wrong password once its process has been
    // started.
    final IServer wrong = server("locked", null);
    final File boot = new File(domain(wrong), "servers/AdminServer/security/boot.properties");
    final Process p = Fixtures.startServer(domain(server), null);
    final Process q = Fixtures.startServer(domain(wrong), null);
    try {
      Fixtures.write(boot, "username=weblogic\npassword=wrong\n");
      server.loadAdapter(WeblogicServerBehaviour.class, null);
      wrong.loadAdapter(WeblogicServerBehaviour.class, null);
      assertTrue(Fixtures.waitFor(15000, () -> server.getServerState() == IServer.STATE_STARTED));
      // The locked server's status must reach code 5002 while its state stays STOPPED.
      assertTrue(Fixtures.waitFor(15000, () -> ((Server) wrong).getServerStatus().getCode() == 5002));
      assertEquals(IServer.STATE_STOPPED, wrong.getServerState());

      // With the stop script deleted, the stop must fail. The status message then starts with
      // Unable to stop the server., and the server stays started and still listening.
      new File(domain(server), "bin/stopWebLogic.sh").delete();
      server.stop(false);
      assertTrue(Fixtures.waitFor(15000, () -> ((Server) server).getServerStatus() != null
        && ((Server) server).getServerStatus().getMessage().startsWith("Unable to stop the server.")));
      assertEquals(IServer.STATE_STARTED, server.getServerState());
      assertTrue(answers(port(server)));

      // Stopping the process outside the framework must still move the watched server to STOPPED.
      Fixtures.stopServer(p);
      assertTrue(Fixtures.waitFor(15000, () -> server.getServerState() == IServer.STATE_STOPPED));
    } finally {
      Fixtures.stopServer(p);
      Fixtures.stopServer(q);
      server.delete();
      wrong.delete();
    }
  }

  @Test
  public void checksTheLaunchConfiguration() throws Exception {
    final WeblogicServerLaunchConfigurationDelegate delegate = new WeblogicServerLaunchConfigurationDelegate();
    final ILaunchConfigurationType type = DebugPlugin.getDefault().getLaunchManager()
      .getLaunchConfigurationType("com.bea.workshop.wls.core.launchConfigurationType");
    final ILaunchConfigurationWorkingCopy config = type.newInstance(null, "checks");
    // setDefaults gives debug port 8453, the script startWebLogic.sh, and both run-with-debug and
    // hot attach turned on.
    delegate.setDefaults(config);
    assertEquals("8453", delegate.getDebugPort(config));
    assertEquals("startWebLogic.sh", delegate.getStartScript(config));
    assertTrue(delegate.isRunWithDebug(config) && delegate.isHotAttachAllowed(config));
    // validateConfiguration reports a missing server first. An id with no server behind it gives a
    // different message.
    delegate.setServer(config, null);
    assertEquals("No server is set.", delegate.validateConfiguration(config).getMessage());
    // The attribute is written directly, bypassing setServer, so the configuration names an id
    // that no server has.
    config.setAttribute("server-id", "gone");
    assertEquals("The WebLogic server is not valid.", delegate.validateConfiguration(config).getMessage());

    final IServer server = server("configured", null);
    try {
      delegate.setServer(config, server);
      assertTrue(delegate.validateStartable(config).isOK());
      // 70000 is above 65535, the largest TCP port, so the port check fails. Resetting it to 8453
      // lets the next check be the script.
      delegate.setDebugPort(config, "70000");
      assertTrue(delegate.validateConfiguration(config).getMessage().contains("debug port is not valid"));
      delegate.setDebugPort(config, "8453");
      // A start script that is not present in the domain fails validation with its own message.
      delegate.setStartScript(config, "bin/startManaged.sh");
      assertEquals("The server's start script is missing.", delegate.validateConfiguration(config).getMessage());
      delegate.setStartScript(config, "startWebLogic.sh");
      // With config.xml gone from the domain, validateStartable no longer returns OK.
      new File(domain(server), "config/config.xml").delete();
      assertFalse(delegate.validateStartable(config).isOK());
    } finally {
      server.delete();
    }
  }

  @Test
  public void findsTheJspOfACompiledPage() throws Exception {
    final IProject web = Fixtures.web("jspsource", Fixtures.runtime10());
    final IServer server = server("sources", web);
    try {
      final IFile page = web.getFile("WebContent/admin/Index.jsp");
      Fixtures.write(page.getLocation().toFile(), "<html/>");
      web.refreshLocal(IProject.DEPTH_INFINITE, null);
      final ILaunchConfiguration config = server.getLaunchConfiguration(false, null);
      // The first container from the source path computer is the JSP container that the rest of
      // the test uses.
      final ISourceContainer[] containers = config.getType().getSourcePathComputer().computeSourceContainers(config, null);
      final ISourceContainer jsp = containers[0];
      // Lookup ignores case, so _ADMIN/_index.jsp still finds admin/Index.jsp. A name without the
      // jsp_servlet prefix finds nothing.
      assertEquals(page, jsp.findSourceElements("jsp_servlet/_ADMIN/_index.jsp")[0]);
      assertEquals(0, jsp.findSourceElements("admin/_Index.jsp").length);

      final ISourceContainerType type = jsp.getType();
      assertEquals("com.bea.wlw.server.jspContainerType", type.getId());
      // A container rebuilt from its own memento must find the same page.
      final ISourceContainer restored = type.createSourceContainer(type.getMemento(jsp));
      assertEquals(page, restored.findSourceElements("jsp_servlet/_admin/_Index.jsp")[0]);
      try {
        // A memento that names no project must be refused with a CoreException.
        type.createSourceContainer("<webProject/>");
        fail("a memento without a project");
      } catch (CoreException e) {
        // refused
      }
    } finally {
      server.delete();
      Fixtures.delete(web);
    }
  }
}
