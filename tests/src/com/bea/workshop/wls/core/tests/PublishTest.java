/*
 * Drives publishes of web, utility, EJB and enterprise application projects to a running server
 * and checks the outcome four ways: HTTP answers, the deployment helper's module list, the
 * server's publish temp folder and the launch console. started configures a working copy, adds the
 * projects' modules through modify, saves it and starts the server. Every test pairs that with
 * stop and deletes its projects in a finally block. write refreshes and builds the workspace and
 * waits for the auto-build, so a publish or request that follows sees the new file. Console checks
 * count occurrences, because the console keeps the output of every earlier publish.
 */
package com.bea.workshop.wls.core.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bea.workshop.wls.core.server.IJ2EEDeploymentHelper;
import com.bea.workshop.wls.core.server.IWeblogicServer;
import com.bea.workshop.wls.core.server.internal.WeblogicServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.ServerUtil;
import org.eclipse.wst.server.core.internal.Server;
import org.eclipse.wst.server.core.internal.ServerWorkingCopy;
import org.junit.Test;

/** Publishing workspace modules to a started server of a stand-in domain through WTP. */
@SuppressWarnings("restriction")
public class PublishTest {

  /** A started server on a new domain holding the projects' modules. */
  static IServer started(final String domain, final boolean fromWorkspace, final IProject... projects)
    throws Exception {
    final IServer server = LaunchTest.server(domain, null);
    // The cast to the internal ServerWorkingCopy is needed for setAttribute; the class suppresses
    // the restriction warnings this raises.
    final ServerWorkingCopy wc = (ServerWorkingCopy) server.createWorkingCopy();
    // false copies each web module into its own folder as its own application; true serves them
    // from the workspace through one generated application, as the first two tests show.
    wc.setAttribute(IWeblogicServer.RUN_WEB_MODULE_FROM_WORKSPACE, fromWorkspace);
    modify(wc, projects, true);
    // Saving before the start makes the added modules and the attribute part of the server that is
    // launched.
    wc.save(true, null);
    // synchronousStart blocks until the start has finished, so a test can publish straight after
    // this returns.
    server.synchronousStart("run", null);
    return server;
  }

  static void modify(final ServerWorkingCopy wc, final IProject[] projects, final boolean add) throws Exception {
    // Builds one module per project, in the same order as the projects are given.
    final IModule[] modules = new IModule[projects.length];
    for (int i = 0; i < projects.length; i++) {
      modules[i] = ServerUtil.getModule(projects[i]);
    }
    // modifyModules takes separate add and remove arrays, so the flag puts the same array in one
    // slot and null in the other; for example, add=false with {cart} removes cart and adds
    // nothing.
    wc.modifyModules(add ? modules : null, add ? null : modules, null);
  }

  static void stop(final IServer server) throws Exception {
    // Stopping only a server that is not already stopped lets tests whose server never started
    // share this cleanup; false asks for a normal stop rather than a forced one.
    if (server.getServerState() != IServer.STATE_STOPPED) {
      server.synchronousStop(false);
    }
    LaunchTest.end(server);
  }

  static IStatus publish(final IServer server) {
    // The incremental kind lets WTP publish only what changed; the status it returns can hold one
    // child per module, and ServerTest.message flattens that tree for assertions.
    return server.publish(IServer.PUBLISH_INCREMENTAL, null);
  }

  /** What the server answers for the path, or null when it has nothing there. */
  static String get(final IServer server, final String path) throws Exception {
    try {
      // HttpURLConnection throws FileNotFoundException for a 404 answer, which is how nothing
      // being at the path is detected.
      final InputStream in = new URL("http://localhost:" + LaunchTest.port(server) + path).openStream();
      try {
        // The \A delimiter matches only at the start of input, so next() returns the whole body as
        // one token.
        return new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
      } finally {
        in.close();
      }
    } catch (FileNotFoundException e) {
      // Only the not-found case becomes null; other I/O errors, such as a refused connection,
      // propagate and fail the test.
      return null;
    }
  }

  static List<String> deployed(final IServer server) throws Exception {
    // The helper must be initialized with the server adapter before getModules is asked; the names
    // it returns are application names such as shop or _workshop_auto_generated_ear_.
    final IJ2EEDeploymentHelper helper = DeployRuntimeTest.deployRuntime(server.getRuntime()).getJ2EEDeploymentHelper();
    helper.initialize((WeblogicServer) server.loadAdapter(WeblogicServer.class, null));
    return Arrays.asList(helper.getModules(null));
  }

  /** What the server printed on the console of its launch. */
  static String console(final IServer server) {
    // Reads the output of the launch's first process; the contents grow for the life of the
    // launch, so lines from earlier publishes stay visible.
    return ((Server) server).getExistingLaunch().getProcesses()[0].getStreamsProxy().getOutputStreamMonitor()
      .getContents();
  }

  /** Whether the server's console shows the line the times, waiting for what is on its way. */
  static boolean prints(final IServer server, final String line, final int times) throws Exception {
    // Splitting with limit -1 keeps trailing empty pieces, so the piece count is the occurrence
    // count plus one; for example, "a X b" split on X gives 2 pieces, which satisfies times=1.
    // Pattern.quote makes characters such as < and > literal, and the condition is polled through
    // Fixtures.waitFor with a limit of 10000.
    return Fixtures.waitFor(10000, () -> console(server).split(java.util.regex.Pattern.quote(line), -1).length > times);
  }

  /** Writes the file of the project, lets the workspace see it and builds the workspace. */
  static void write(final IProject project, final String path, final String text) throws Exception {
    // Writes straight to disk through the resource's location, bypassing the workspace, which is
    // why the refresh must follow.
    Fixtures.write(project.getFile(path).getLocation().toFile(), text);
    project.refreshLocal(IProject.DEPTH_INFINITE, null);
    ResourcesPlugin.getWorkspace().build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
    // Joining the auto-build family waits for any build the refresh or the explicit build set off.
    Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
  }

  static File folder(final IServer server, final String name) {
    // Copied modules and generated applications land under the temp directory, then the domain
    // name, then the module name; for a domain named copied and name shop, the result is
    // <temp>/copied/shop.
    final IPath tmp = ((Server) server).getTempDirectory();
    return tmp.append(ServerTest.weblogic(server).getServerInfo().getDomainName()).append(name).toFile();
  }

  @Test
  public void publishesStandaloneWebModules() throws Exception {
    final IProject shop = Fixtures.web("shop", Fixtures.runtime10());
    final IProject cart = Fixtures.web("cart", Fixtures.runtime10());
    write(shop, "WebContent/index.html", "shop 1");
    write(cart, "WebContent/index.html", "cart 1");
    // Copy mode: each web module becomes its own application in its own folder.
    final IServer server = started("copied", false, shop, cart);
    try {
      Fixtures.assertOK(publish(server));
      // The list is fetched a second time for the failure message, so a failure shows what
      // actually was deployed.
      assertTrue(deployed(server).toString(), deployed(server).containsAll(Arrays.asList("shop", "cart")));
      assertEquals("shop 1", get(server, "/shop/index.html"));
      assertEquals("cart 1", get(server, "/cart/index.html"));
      // In copy mode the page exists as a real file in the publish folder.
      assertTrue(new File(folder(server, "shop"), "index.html").isFile());

      write(shop, "WebContent/notes.txt", "shop 2");
      Fixtures.assertOK(publish(server));
      assertEquals("shop 2", get(server, "/shop/notes.txt"));
      // A newly added file has to show up as a redeploy of shop, not just as a file on disk.
      assertTrue(console(server), prints(server, "<Redeployed> shop", 1));

      // A fresh working copy removes cart; the next publish must undeploy it, so its page then
      // answers 404, which get turns into null.
      final ServerWorkingCopy wc = (ServerWorkingCopy) server.createWorkingCopy();
      modify(wc, new IProject[] { cart }, false);
      wc.save(true, null);
      Fixtures.assertOK(publish(server));
      assertFalse(deployed(server).contains("cart"));
      assertNull(get(server, "/cart/index.html"));
    } finally {
      stop(server);
      Fixtures.delete(shop, cart);
    }
  }

  @Test
  public void runsWebModulesFromTheWorkspaceInOneApplication() throws Exception {
    final IProject blog = Fixtures.web("blog", Fixtures.runtime10());
    final IProject wiki = Fixtures.web("wiki", Fixtures.runtime10());
    write(blog, "WebContent/index.html", "blog 1");
    write(wiki, "WebContent/index.html", "wiki 1");
    // Workspace mode: both web modules share one generated application instead of each being
    // deployed on its own.
    final IServer server = started("auto", true, blog, wiki);
    try {
      Fixtures.assertOK(publish(server));
      assertEquals(Arrays.asList("_workshop_auto_generated_ear_"), deployed(server));
      final File ear = folder(server, "_workshop_auto_generated_ear_");
      // The generated application.xml has to list each project as a war with its context root.
      final String application = Fixtures.read(new File(ear, "META-INF/application.xml"));
      assertTrue(application, application.contains("<web-uri>blog.war</web-uri>"));
      assertTrue(application, application.contains("<context-root>wiki</context-root>"));
      assertTrue(new File(ear, "META-INF/weblogic-application.xml").isFile());
      // .beabuild.txt maps workspace folders to archive paths, for example <blog
      // location>/WebContent=blog.war.
      final String links = Fixtures.read(new File(ear, ".beabuild.txt"));
      assertTrue(links, links.contains(blog.getLocation() + "/WebContent=blog.war"));

      assertEquals("wiki 1", get(server, "/wiki/index.html"));
      // No publish happens between the edit and the request, so the new text proves the server
      // reads the workspace folder directly.
      write(wiki, "WebContent/index.html", "wiki 2");
      assertEquals("wiki 2", get(server, "/wiki/index.html"));
    } finally {
      stop(server);
      Fixtures.delete(blog, wiki);
    }
  }

  @Test
  public void publishesAnEarWithItsModules() throws Exception {
    final IProject web = Fixtures.web("storeweb", Fixtures.runtime10());
    final IProject util = Fixtures.utility("storeutil", Fixtures.runtime10());
    final IProject ejb = Fixtures.project("storeejb", Fixtures.runtime10(), "jst.java", "5.0", "jst.ejb", "2.1");
    // The ear contains a web, a utility and an EJB project; each maps to a different place in the
    // application.
    final IProject ear = Fixtures.ear("store", Fixtures.runtime10(), web, util, ejb);
    write(web, "WebContent/index.html", "store 1");
    final IServer server = started("ears", true, ear);
    try {
      Fixtures.assertOK(publish(server));
      assertTrue(deployed(server).contains("store"));
      final File dir = folder(server, "store");
      final String links = Fixtures.read(new File(dir, ".beabuild.txt"));
      assertTrue(links, links.contains(web.getLocation() + "/WebContent=storeweb.war"));
      // Utility classes map into APP-INF/lib as a jar, EJB classes map to the EJB's jar name, and
      // the ear's own APP-INF/classes maps through unchanged.
      assertTrue(links, links.contains(util.getLocation() + "/build/classes=APP-INF/lib/storeutil.jar"));
      assertTrue(links, links.contains(ejb.getLocation() + "/build/classes=storeejb.jar"));
      assertTrue(links, links.contains(ear.getLocation() + "/EarContent/APP-INF/classes=APP-INF/classes"));
      assertTrue(new File(dir, "META-INF/application.xml").isFile());
      // application.xml is passed as the failure message so a wrong mapping can be seen when the
      // page is missing.
      assertEquals(Fixtures.read(new File(dir, "META-INF/application.xml")), "store 1", get(server, "/storeweb/index.html"));

      Fixtures.assertOK(server.publish(IServer.PUBLISH_FULL, null));
      // The trailing newline stops a longer line, such as a redeploy of one module inside store,
      // from counting.
      assertTrue(console(server), prints(server, "<Redeployed> store\n", 1));
      // Uninstalling the utility facet changes util's module, so the ear's publish state turns
      // full; the wait lets WTP notice that before the publish that follows.
      ProjectFacetsManager.create(util).modify(Collections.singleton(new IFacetedProject.Action(
        IFacetedProject.Action.Type.UNINSTALL, Fixtures.facet("wls.utility", "10.0"), null)), null);
      final IModule[] module = { ServerUtil.getModule(ear) };
      assertTrue(Fixtures.waitFor(10000, () -> server.getModulePublishState(module) == IServer.PUBLISH_STATE_FULL));
      Fixtures.assertOK(publish(server));
      // The count is 2 because the console still holds the redeploy from the full publish above.
      assertTrue(console(server), prints(server, "<Redeployed> store\n", 2));
    } finally {
      stop(server);
      Fixtures.delete(ear, web, util, ejb);
    }
  }

  @Test
  public void redeploysAnEjbWithItsOwnClassLoaderAlone() throws Exception {
    final IProject billing = Fixtures.project("billing", Fixtures.runtime10(), "jst.java", "5.0", "jst.ejb", "2.1");
    final IProject ledger = Fixtures.project("ledger", Fixtures.runtime10(), "jst.java", "5.0", "jst.ejb", "2.1");
    final IProject common = Fixtures.utility("common", Fixtures.runtime10());
    final IProject bank = Fixtures.ear("bank", Fixtures.runtime10(), ledger, common);
    // billing is a standalone EJB; without an ejb-jar.xml it would have no META-INF folder to
    // deploy.
    write(billing, "src/META-INF/ejb-jar.xml", "<ejb-jar/>");
    // The classloader-structure entry gives ledger.jar its own class loader inside bank.
    write(bank, "EarContent/META-INF/weblogic-application.xml", "<weblogic-application xmlns=\"http://www.bea.com/ns/"
      + "weblogic/weblogic-application\"><classloader-structure><module-ref><module-uri>ledger.jar</module-uri>"
      + "</module-ref></classloader-structure></weblogic-application>");
    final IServer server = started("ejbs", true, billing, bank);
    try {
      Fixtures.assertOK(publish(server));
      assertTrue(deployed(server).containsAll(Arrays.asList("billing", "bank")));
      assertTrue(new File(folder(server, "billing"), "META-INF/ejb-jar.xml").isFile());

      write(ledger, "src/ledger.properties", "rate=1");
      Fixtures.assertOK(publish(server));
      // A change to ledger must redeploy only that module inside bank.
      assertTrue(console(server), prints(server, "<Redeployed> bank ledger\n", 1));
      // A whole-application line ends right after bank, so the newline tells it apart from the
      // module line.
      assertFalse(console(server), console(server).contains("<Redeployed> bank\n"));

      write(common, "src/common.properties", "rate=2");
      Fixtures.assertOK(publish(server));
      // common is shared by the whole application, so a change there must redeploy all of bank.
      assertTrue(console(server), prints(server, "<Redeployed> bank\n", 1));
    } finally {
      stop(server);
      Fixtures.delete(bank, billing, ledger, common);
    }
  }

  @Test
  public void copiesChangedPagesIntoADeployedWebModule() throws Exception {
    final IProject news = Fixtures.web("news", Fixtures.runtime10());
    write(news, "WebContent/index.jsp", "news 1");
    write(news, "WebContent/notes.txt", "notes 1");
    // Copy mode, with no publish after the edits that follow.
    final IServer server = started("hot", false, news);
    try {
      Fixtures.assertOK(publish(server));
      write(news, "WebContent/index.jsp", "news 2");
      write(news, "WebContent/notes.txt", "notes 2");
      // The changed JSP must reach the deployed module within the wait, without a publish.
      assertTrue(Fixtures.waitFor(10000, () -> "news 2".equals(get(server, "/news/index.jsp"))));
      // The changed text file must not reach it, so only pages are copied on change.
      assertEquals("notes 1", get(server, "/news/notes.txt"));
    } finally {
      stop(server);
      Fixtures.delete(news);
    }
  }

  @Test
  public void dropsModulesTheServerCanNoLongerRun() throws Exception {
    final IProject old = Fixtures.web("legacy", Fixtures.runtime10());
    // This server is never started, so cleanup uses delete instead of stop.
    final IServer server = LaunchTest.server("facets", old);
    try {
      // Moving the web facet back to 9.2 makes the module one the server cannot run; the server
      // has to drop it without being asked to publish.
      ProjectFacetsManager.create(old).modify(Collections.singleton(new IFacetedProject.Action(
        IFacetedProject.Action.Type.VERSION_CHANGE, Fixtures.facet("wls.web", "9.2"), null)), null);
      assertTrue(Fixtures.waitFor(10000, () -> server.getModules().length == 0));
    } finally {
      server.delete();
      Fixtures.delete(old);
    }
  }

  @Test
  public void deploysTheOtherModulesWhenOneIsRefused() throws Exception {
    final IProject empty = Fixtures.project("emptyejb", Fixtures.runtime10(), "jst.java", "5.0", "jst.ejb", "2.1");
    final IProject page = Fixtures.web("page", Fixtures.runtime10());
    // With src/META-INF gone, the EJB has no application folder and the server refuses it.
    empty.getFolder("src/META-INF").delete(true, null);
    write(page, "WebContent/index.html", "page 1");
    final IServer server = started("refusing", false, empty, page);
    try {
      final IStatus refused = publish(server);
      // The refusal appears in the status tree, yet the web module in the same publish is still
      // deployed.
      assertTrue(ServerTest.message(refused), ServerTest.message(refused).contains("No application folder"));
      assertEquals("page 1", get(server, "/page/index.html"));

      // Giving the EJB back its descriptor lets the next publish deploy it.
      write(empty, "src/META-INF/ejb-jar.xml", "<ejb-jar/>");
      Fixtures.assertOK(publish(server));
      assertTrue(deployed(server).contains("emptyejb"));
    } finally {
      stop(server);
      Fixtures.delete(empty, page);
    }
  }

  @Test
  public void reportsWhatCannotBePublished() throws Exception {
    final IProject site = Fixtures.web("site", Fixtures.runtime10());
    final IServer server = LaunchTest.server("failing", null);
    try {
      final ServerWorkingCopy wc = (ServerWorkingCopy) server.createWorkingCopy();
      wc.setAttribute(IWeblogicServer.RUN_WEB_MODULE_FROM_WORKSPACE, false);
      modify(wc, new IProject[] { site }, true);
      wc.save(true, null);
      // The server is not running here, so the publish fails to log in and reports ERROR.
      final IStatus stopped = publish(server);
      assertEquals(IStatus.ERROR, stopped.getSeverity());
      assertTrue(ServerTest.message(stopped), ServerTest.message(stopped).contains("could not log in"));

      // The parent of the site folder is the temp folder named after the domain.
      final File domain = folder(server, "site").getParentFile();
      // Sorting paths in reverse order puts children before their parents, so each folder is empty
      // when it is deleted; for example, /t/d/site comes before /t/d.
      java.nio.file.Files.walk(domain.toPath()).map(java.nio.file.Path::toFile).sorted(Collections.reverseOrder())
        .forEach(File::delete);
      // A plain file now sits where the domain folder belongs, so the copy step of the next
      // publish fails.
      Fixtures.write(domain, "not a folder");
      server.synchronousStart("run", null);
      final IStatus blocked = publish(server);
      assertTrue(ServerTest.message(blocked), ServerTest.message(blocked).contains("Error while publishing Copy modules"));
      // The failed copy must leave site undeployed.
      assertFalse(deployed(server).contains("site"));

      domain.delete();
      Fixtures.assertOK(publish(server));
      assertTrue(deployed(server).contains("site"));

      // Removing the domain's config.xml has to make publishing fail with a configuration-read
      // error.
      new File(LaunchTest.domain(server), "config/config.xml").delete();
      final IStatus unread = publish(server);
      assertTrue(ServerTest.message(unread), ServerTest.message(unread).contains("Unable to read the domain's configuration."));
    } finally {
      stop(server);
      Fixtures.delete(site);
    }
  }
}
