/*
 * Checks the upgrade support against real workspaces and projects. It covers how domain folders
 * are classified for upgrade, and how UpgradeFramework.upgrade rewrites project metadata
 * hand-edited back to an older format. It also covers how the workspace seeded by TestRunner and
 * runtimes with old-style names are rebuilt, and how the runtime migration data model moves
 * related projects. Helpers read and rewrite project files and find runtimes and servers by name.
 * Each test deletes what it creates in finally, because all tests share one booted workspace.
 */
package com.bea.workshop.wls.core.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bea.workshop.common.upgrade.UpgradeFramework;
import com.bea.workshop.common.wtp.java.core.libprov.LibrariesInstallRecord;
import com.bea.workshop.wls.core.WebLogicServerInstall;
import com.bea.workshop.wls.core.WebLogicServerUtil;
import com.bea.workshop.wls.core.j2eelib.LibraryModuleRef;
import com.bea.workshop.wls.core.j2eelib.LibraryModulesSvc;
import com.bea.workshop.wls.core.j2eelib.Version;
import com.bea.workshop.wls.core.server.IWeblogicServerRuntime;
import com.bea.workshop.wls.core.j2eelib.J2EELibraryToolsFramework;
import com.bea.workshop.wls.core.migration.FacetMigrator;
import com.bea.workshop.wls.core.migration.IRuntimeMigrationDataModelProperties;
import com.bea.workshop.wls.core.migration.RuntimeMigrationDataModelProvider;
import com.bea.workshop.wls.core.upgrade.DomainUpgradeConditionsExtensionPoint;
import com.bea.workshop.wls.core.upgrade.IDomainUpgradeCondition;

import java.io.File;
import java.util.Arrays;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.wst.common.frameworks.datamodel.DataModelFactory;
import org.eclipse.wst.common.frameworks.datamodel.IDataModel;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.ServerCore;
import org.eclipse.wst.server.core.ServerUtil;
import org.junit.Test;

/** Workspace and project upgrade, domain upgrade conditions, runtime migration. */
@SuppressWarnings("restriction")
public class UpgradeTest {

  /**
   * Writes the config file at the given path inside a fresh temp folder. Newer domains keep it at
   * config/config.xml, older ones at config.xml in the root.
   */
  static File domain(final String configXml, final String text) throws Exception {
    final File dir = Fixtures.tempDir("olddomain");
    Fixtures.write(new File(dir, configXml), text);
    return dir;
  }

  @Test
  public void domainsOfAnOlderReleaseNeedAnUpgrade() throws Exception {
    final WebLogicServerInstall wls10 = new WebLogicServerInstall(Fixtures.wlHome10());
    assertEquals(IDomainUpgradeCondition.Result.UPGRADE_REQUIRED, DomainUpgradeConditionsExtensionPoint.checkConditions(
      wls10, domain("config/config.xml", "<domain><name>d</name><domain-version>9.2.0.0</domain-version></domain>")));
    assertEquals(IDomainUpgradeCondition.Result.NO_UPGRADE_NEEDED, DomainUpgradeConditionsExtensionPoint.checkConditions(
      wls10, domain("config/config.xml", "<domain><name>d</name><domain-version>10.0.0.0</domain-version></domain>")));
    assertEquals(IDomainUpgradeCondition.Result.UPGRADE_REQUIRED, DomainUpgradeConditionsExtensionPoint.checkConditions(
      new WebLogicServerInstall(Fixtures.wlHome92()), domain("config.xml",
        "<Domain Name=\"d\" ConfigurationVersion=\"8.1.4.0\"/>")));
    assertEquals(IDomainUpgradeCondition.Result.NO_UPGRADE_NEEDED, DomainUpgradeConditionsExtensionPoint.checkConditions(
      wls10, Fixtures.tempDir("nodomain")));
  }

  static String text(final IProject project, final String path) throws Exception {
    return Fixtures.read(project.getFile(path).getLocation().toFile());
  }

  /** Replaces text in a file of the project, as an older release would have written it. */
  static void edit(final IProject project, final String path, final String from, final String to) throws Exception {
    final File f = project.getFile(path).getLocation().toFile();
    final String text = Fixtures.read(f);
    assertTrue(path + " holds " + from + ": " + text, text.contains(from));
    Fixtures.write(f, text.replace(from, to));
  }

  @Test
  public void upgradesAProjectThatCarriesOldMetadata() throws Exception {
    final IProject old = Fixtures.web("oldweb", Fixtures.runtime10());
    // fresh is a control project. Its metadata is captured before the upgrade and compared
    // afterwards, to show that current-format projects are left alone.
    final IProject fresh = Fixtures.web("freshweb", Fixtures.runtime10());
    final String runtimeName = Fixtures.runtime10().getName();
    try {
      LibraryTest.logging(old, org.eclipse.wst.common.project.facet.core.IFacetedProject.Action.Type.INSTALL,
        "j2ee-library-provider-wls.logging-web");
      old.refreshLocal(IProject.DEPTH_INFINITE, null);
      // Removing the library install record makes the upgrade rebuild it; the assertion on the
      // logging provider id checks that it does.
      old.getFile(".settings/com.bea.workshop.common.wtp.java.core.libprov.xml").delete(true, null);
      final String facets = ".settings/org.eclipse.wst.common.project.facet.core.xml";
      // Writes 9.2.0 as the facet version; the upgrade is expected to map it to 9.2.
      edit(old, facets, "facet=\"wls.web\" version=\"10.0\"", "facet=\"wls.web\" version=\"9.2.0\"");
      edit(old, facets, "name=\"" + runtimeName + "\"", "name=\"BEA WebLogic v10.0\"");
      edit(old, ".classpath", "com.bea.workshop.wls.j2eelib/wls-commonslogging-bridge-war/exact/1.0",
        "com.bea.wlw.libmodule/wls-commonslogging-bridge-war/allow-newer/1.0/1.0");
      // Swaps the current system library container for two old-id containers. The upgrade must map
      // them back to the syslib container and to AppLibrariesContainer with the same "oldear"
      // suffix.
      edit(old, ".classpath", "<classpathentry kind=\"con\" path=\"com.bea.workshop.wls.syslib\"/>",
        "<classpathentry kind=\"con\" path=\"org.eclipse.jst.server.core.container/com.bea.wlw.server.runtimeTarget/"
          + "old\"/><classpathentry kind=\"con\" path=\"com.bea.wlw.ear.core.AppLibrariesContainer/oldear\"/>");
      edit(old, "WebContent/WEB-INF/weblogic.xml", "<exact-match>true</exact-match>",
        "<implementation-version>1.0</implementation-version>");
      // Writes a classpath helper key under the old container id; afterwards the key must name the
      // syslib container.
      Fixtures.write(old.getFile(".settings/org.eclipse.jst.common.project.facet.core.prefs").getLocation().toFile(),
        "eclipse.preferences.version=1\nclasspath.helper/org.eclipse.jst.server.core.container\\:\\:com.bea.wlw.server"
          + ".runtimeTarget\\:\\:old/owners=jst.web\\:2.4\n");
      Fixtures.write(old.getFile(".settings/com.bea.wlw.libmodules.core.prefs").getLocation().toFile(), "x=1\n");
      final IProjectDescription description = old.getDescription();
      // Empties the build spec so that the assertion on the validation builder proves the upgrade
      // adds it back.
      description.setBuildSpec(new ICommand[0]);
      old.setDescription(description, null);
      old.refreshLocal(IProject.DEPTH_INFINITE, null);
      // An XML validator problem marker, which the upgrade is expected to remove, as checked by
      // xml.exists() being false.
      final IMarker xml = old.createMarker("org.eclipse.wst.validation.problemmarker");
      xml.setAttribute("owner", "org.eclipse.wst.xml.ui.internal.validation.Validator");
      final String freshClasspath = text(fresh, ".classpath");
      final String freshFacets = text(fresh, facets);

      Fixtures.assertOK(UpgradeFramework.upgrade(null));

      assertTrue(text(old, facets).contains("facet=\"wls.web\" version=\"9.2\""));
      assertTrue(text(old, facets).contains("name=\"" + runtimeName + "\""));
      final String classpath = text(old, ".classpath");
      assertTrue(classpath, classpath.contains("com.bea.workshop.wls.j2eelib/wls-commonslogging-bridge-war/exact/1.0\""));
      assertTrue(classpath, classpath.contains("\"com.bea.workshop.wls.syslib\""));
      assertTrue(classpath, classpath.contains("\"com.bea.workshop.wls.core.AppLibrariesContainer/oldear\""));
      final String weblogicXml = text(old, "WebContent/WEB-INF/weblogic.xml");
      assertFalse(weblogicXml, weblogicXml.contains("implementation-version"));
      assertTrue(weblogicXml, weblogicXml.contains("exact-match>true<"));
      assertTrue(text(old, ".settings/org.eclipse.jst.common.project.facet.core.prefs").contains(
        "classpath.helper/com.bea.workshop.wls.syslib/owners"));
      assertFalse(old.getFile(".settings/com.bea.wlw.libmodules.core.prefs").exists());
      assertTrue(J2EELibraryToolsFramework.isValidationBuilderInstalled(old));
      assertFalse(xml.exists());
      assertEquals("j2ee-library-provider-wls.logging-web", new LibrariesInstallRecord(old).getEntry(
        Fixtures.facet("wls.logging", "1.0").getProjectFacet()).getLibrariesProviderId());

      // Restoring the old runtime name after one upgrade and running again must leave it
      // unchanged, which shows that a project is upgraded only once.
      edit(old, facets, "name=\"" + runtimeName + "\"", "name=\"BEA WebLogic v10.0\"");
      Fixtures.assertOK(UpgradeFramework.upgrade(null));
      assertTrue("renamed once only", text(old, facets).contains("name=\"BEA WebLogic v10.0\""));
      assertEquals(freshClasspath, text(fresh, ".classpath"));
      assertEquals(freshFacets, text(fresh, facets));
    } finally {
      Fixtures.delete(old, fresh);
    }
  }

  static IRuntime runtimeNamed(final String name) {
    for (IRuntime r : ServerCore.getRuntimes()) {
      if (r.getName().equals(name)) {
        return r;
      }
    }
    return null;
  }

  static IServer serverNamed(final String name) {
    for (IServer s : ServerCore.getServers()) {
      // Skips servers whose type is null, so a server still recorded under a type that no longer
      // exists is not found.
      if (s.getName().equals(name) && s.getServerType() != null) {
        return s;
      }
    }
    return null;
  }

  @Test
  public void upgradesTheWorkspace() throws Exception {
    // TestRunner seeded this server and runtime before boot; the first argument bounds how long
    // the condition is awaited.
    assertTrue("the host's start upgrades what TestRunner left as a 9.2-era release", Fixtures.waitFor(30000,
      () -> serverNamed("Old server") != null));
    final IRuntime recreated = runtimeNamed("Workshop 9.2");
    assertEquals("com.bea.weblogic92", recreated.getRuntimeType().getId());
    assertTrue(recreated.getLocation().toString(), recreated.getLocation().toString().endsWith("/old/weblogic92"));
    final IServer server = serverNamed("Old server");
    assertEquals("com.bea.wlw.server92", server.getServerType().getId());
    assertEquals(recreated, server.getRuntime());
    // The default passed is true, so false shows that the seeded START_SERVER_IN_CONSOLE value was
    // carried over.
    assertFalse(((org.eclipse.wst.server.core.internal.Server) server).getAttribute("START_SERVER_IN_CONSOLE", true));
    assertEquals(new File(recreated.getLocation().toFile(), "samples/domains/workshop"),
      ServerTest.weblogic(server).getDomainPath().toFile());

    // Builds a 9.2 runtime under an old-style name on a copy of the install, with
    // platform.properties pointing JAVA_HOME at an empty folder. Its JRE is named after the
    // runtime plus " JRE".
    final File home = RuntimeTest.copyOfInstall(Fixtures.wlHome92());
    final File jdk = Fixtures.tempDir("jdk");
    Fixtures.write(new File(home, "common/lib/platform.properties"), "JAVA_HOME=" + jdk + "\n");
    final IRuntime oldNamed = Fixtures.createRuntime("com.bea.weblogic92", home, "BEA WebLogic v9.2");
    assertEquals("BEA WebLogic v9.2 JRE", ((IWeblogicServerRuntime) oldNamed.loadAdapter(IWeblogicServerRuntime.class,
      null)).getVMInstall().getName());
    final IServer onOldNamed = WebLogicServerUtil.createWebLogicServer(oldNamed,
      new Path(ServerTest.domain(oldNamed, "renamed", "weblogic", "weblogic").getPath())).save(true, null);
    // A 10.0 runtime that already holds the old-style 10.0 name; the assertion after the upgrade
    // expects it to keep that name.
    final IRuntime kept = Fixtures.createRuntime("com.bea.weblogic100", Fixtures.wlHome10(), "BEA WebLogic v10.0");
    final File oldRegistry = new File(ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile(),
      ".metadata/.plugins/com.bea.wlw.libmodules.core");
    final File legacy = LibraryTest.archive(Fixtures.tempDir("legacy"), "legacy.jar", "legacy", "3.0", "3.0");
    // A library known only to the old registry folder. After the upgrade it must resolve to the
    // same jar, and the old folder must go away.
    Fixtures.write(new File(oldRegistry, "libmodules.xml"), "<registry><library location=\"" + legacy
      + "\" name=\"legacy\" spec-version=\"3.0\" impl-version=\"3.0\"/></registry>");
    final String newName = IWeblogicServerRuntime.RUNTIME_TYPE_9_2.getName();
    try {
      Fixtures.assertOK(UpgradeFramework.upgrade(null));

      // The old-named runtime is gone. The server now points at a runtime with the 9.2 type's
      // name, so it was renamed and not dropped.
      assertEquals(null, runtimeNamed("BEA WebLogic v9.2"));
      assertEquals(runtimeNamed(newName), ServerCore.findServer(onOldNamed.getId()).getRuntime());
      final IVMInstall jre = ((IWeblogicServerRuntime) runtimeNamed(newName).loadAdapter(IWeblogicServerRuntime.class,
        null)).getVMInstall();
      assertEquals(newName + " JRE", jre.getName());
      // Disposing the renamed JRE keeps it out of later tests.
      jre.getVMInstallType().disposeVMInstall(jre.getId());
      assertEquals("the new name is taken", kept, runtimeNamed("BEA WebLogic v10.0"));

      assertEquals(legacy, LibraryModulesSvc.resolve(new LibraryModuleRef("legacy", new Version("3.0"), null, false))
        .getLocation());
      assertTrue(Fixtures.waitFor(10000, () -> !oldRegistry.exists()));
    } finally {
      // Servers and runtimes are looked up again by id or name, because the upgrade replaced the
      // objects created above.
      ServerCore.findServer(onOldNamed.getId()).delete();
      for (String name : new String[] { newName, "BEA WebLogic v9.2", "BEA WebLogic v10.0" }) {
        if (runtimeNamed(name) != null) {
          runtimeNamed(name).delete();
        }
      }
    }
  }

  static String state(final IProject project) throws Exception {
    final IFacetedProject fproj = ProjectFacetsManager.create(project);
    final IProjectFacetVersion web = fproj.getInstalledVersion(ProjectFacetsManager.getProjectFacet("wls.web"));
    // Yields the primary runtime name, plus " wls.web <version>" when that facet is installed,
    // e.g. "R wls.web 10.0".
    return fproj.getPrimaryRuntime().getName() + (web == null ? "" : " wls.web " + web.getVersionString());
  }

  @Test
  public void migratesRelatedProjectsToAnotherRuntime() throws Exception {
    final IRuntime runtime92 = Fixtures.createRuntime("com.bea.weblogic92", Fixtures.wlHome92(), "migrate92");
    final IProject web = Fixtures.web("migweb", runtime92);
    final IProject util = Fixtures.utility("migutil", runtime92);
    final IProject ear = Fixtures.ear("migear", runtime92, web, util);
    final IRuntime runtime10 = Fixtures.runtime10();
    final IServer server = LaunchTest.server("migrated", null);
    try {
      final java.util.Set<IProject> related = new FacetMigrator().getRelatedProjects(web);
      // web's related set also holds util and ear, since both are tied to it through the ear.
      assertEquals(new java.util.HashSet<IProject>(java.util.Arrays.asList(web, util, ear)), related);

      // A jst.ejb 2.1 project on runtime10. After the migration operation runs with runtime92
      // selected, it must still be on runtime10; the operation's status is not checked.
      final IProject stray = Fixtures.project("migstray", runtime10, "jst.java", "5.0", "jst.ejb", "2.1");
      final IDataModel refused = DataModelFactory.createDataModel(new RuntimeMigrationDataModelProvider());
      refused.setProperty(IRuntimeMigrationDataModelProperties.PROJECTS, java.util.Collections.singleton(stray));
      refused.setProperty(IRuntimeMigrationDataModelProperties.SELECTED_RUNTIME, runtime92);
      refused.getDefaultOperation().execute(null, null);
      assertEquals(runtime10.getName(), state(stray));
      Fixtures.delete(stray);

      final IDataModel dm = DataModelFactory.createDataModel(new RuntimeMigrationDataModelProvider());
      dm.setProperty(IRuntimeMigrationDataModelProperties.PROJECTS, related);
      // Selects a server instead of a runtime. The projects move to that server's runtime,
      // runtime10 is expected, and wls.web goes to 10.0.
      dm.setProperty(IRuntimeMigrationDataModelProperties.SELECTED_SERVER, server);
      Fixtures.assertOK(dm.getDefaultOperation().execute(null, null));
      assertEquals(runtime10.getName() + " wls.web 10.0", state(web));
      assertEquals(runtime10.getName(), state(util));
      // The server must hold exactly one module, the ear's, so the migration adds the ear to the
      // chosen server.
      assertEquals(Arrays.asList(ServerUtil.getModule(ear)), Arrays.asList(server.getModules()));
    } finally {
      server.delete();
      Fixtures.delete(ear, web, util);
      runtime92.delete();
    }
  }
}
