/*
 * Exercises the WebLogic project facets and what installing them produces. That covers descriptor
 * files, the AppLibrariesContainer and system-library classpath containers, the per-project
 * runtime class loader, and runtime components added by contributors. Each test builds projects
 * through Fixtures, changes facets, descriptors, EAR membership or the targeted runtime, and then
 * checks the visible result. Results produced by listeners or jobs are polled with
 * Fixtures.waitFor instead of being read once. Projects and extra runtimes are deleted in finally
 * blocks so that later tests start from a clean workspace. The small helpers read the context
 * root, list classpath container paths, and apply single facet actions.
 */
package com.bea.workshop.wls.core.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bea.workshop.common.wtp.core.RuntimeBridgeUtil;
import com.bea.workshop.wls.core.IRuntimeComponentProvider;
import com.bea.workshop.wls.core.WlsRuntimeClassLoader;
import com.bea.workshop.wls.core.descriptors.ApplicationParamElement;
import com.bea.workshop.wls.core.descriptors.DescriptorFactory;
import com.bea.workshop.wls.core.descriptors.EjbElement;
import com.bea.workshop.wls.core.descriptors.IWebLogicAppDescriptor;
import com.bea.workshop.wls.core.descriptors.JspDescriptorElement;
import com.bea.workshop.wls.core.descriptors.LibCtxRootOverrideElement;
import com.bea.workshop.wls.core.descriptors.ListenerElement;
import com.bea.workshop.wls.core.descriptors.SecRoleAssignmentElement;
import com.bea.workshop.wls.core.descriptors.SecurityElement;
import com.bea.workshop.wls.core.descriptors.ShutdownElement;
import com.bea.workshop.wls.core.descriptors.StartupElement;
import com.bea.workshop.wls.core.descriptors.IWebLogicWebDescriptor;
import com.bea.workshop.wls.core.j2eelib.J2EELibraryToolsFramework;
import com.bea.workshop.wls.core.j2eelib.LibraryModuleRef;
import com.bea.workshop.wls.core.j2eelib.Version;
import com.bea.workshop.wls.core.server.IWeblogicServerRuntimeWorkingCopy;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.apt.core.util.AptConfig;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jst.j2ee.application.internal.operations.RemoveComponentFromEnterpriseApplicationDataModelProvider;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.eclipse.wst.common.componentcore.datamodel.properties.ICreateReferenceComponentsDataModelProperties;
import org.eclipse.wst.common.frameworks.datamodel.DataModelFactory;
import org.eclipse.wst.common.frameworks.datamodel.IDataModel;
import org.eclipse.wst.common.frameworks.datamodel.IDataModelProvider;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.eclipse.wst.common.project.facet.core.runtime.IRuntimeComponent;
import org.eclipse.wst.common.project.facet.core.runtime.IRuntimeComponentVersion;
import org.eclipse.wst.common.project.facet.core.runtime.RuntimeManager;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IRuntimeWorkingCopy;
import org.eclipse.wst.server.core.ServerCore;
import org.junit.Test;

/** The WebLogic facets, descriptors, classpath containers and the runtime class loader. */
@SuppressWarnings("restriction")
public class FacetTest {

  /**
   * Opens the web descriptor for reading and always disposes it in finally, even when
   * getContextRoot throws.
   */
  static String contextRoot(final IProject web) throws Exception {
    final IWebLogicWebDescriptor desc = DescriptorFactory.getWebDescriptorForRead(web);
    try {
      return desc.getContextRoot();
    } finally {
      desc.dispose();
    }
  }

  /** The container paths of the project's raw classpath whose first segment is the id. */
  static List<String> containers(final IProject project, final String id) throws Exception {
    final List<String> paths = new ArrayList<String>();
    for (IClasspathEntry e : JavaCore.create(project).getRawClasspath()) {
      // Only the first path segment is compared, so a container path such as
      // "com.bea.workshop.wls.core.AppLibrariesContainer/fear" matches the bare id. The whole
      // path, including the EAR name, is what gets returned.
      if (e.getEntryKind() == IClasspathEntry.CPE_CONTAINER && e.getPath().segment(0).equals(id)) {
        paths.add(e.getPath().toString());
      }
    }
    return paths;
  }

  /**
   * Keeps only the last segment of each entry path, in entry order. A jar plus a classes folder
   * gives "[money.jar, classes]".
   */
  static String names(final IClasspathEntry[] entries) {
    final List<String> names = new ArrayList<String>();
    for (IClasspathEntry e : entries) {
      names.add(e.getPath().lastSegment());
    }
    return names.toString();
  }

  static void modify(final IProject project, final IFacetedProject.Action.Type type, final String facet,
    final String version) throws Exception {
    // A single action is applied, with no facet configuration and no monitor. The version string
    // must name a version of the facet, or facet() has nothing to return.
    ProjectFacetsManager.create(project).modify(Collections.singleton(new IFacetedProject.Action(type,
      Fixtures.facet(facet, version), null)), null);
  }

  @Test
  public void installsTheWebLogicFacets() throws Exception {
    final IRuntime runtime = Fixtures.runtime10();
    final IProject web = Fixtures.web("fweb", runtime);
    final IProject util = Fixtures.utility("futil", runtime);
    final IProject ear = Fixtures.project("fear", runtime, "jst.ear", "1.4");
    // The utility joins the EAR before the EAR gets its WebLogic facet, so the install must also
    // reach modules that are already members.
    Fixtures.addToEar(ear, util);
    try {
      modify(ear, IFacetedProject.Action.Type.INSTALL, "wls.ear", "10.0");
      assertTrue(ear.getFolder("EarContent/APP-INF/lib").exists() && ear.getFolder("EarContent/APP-INF/classes").exists());
      final String app = Fixtures.read(ear.getFile("EarContent/META-INF/weblogic-application.xml").getLocation().toFile());
      assertTrue(app, app.contains("http://www.bea.com/ns/weblogic/weblogic-application"));
      // Installing the EAR facet must give the member utility a container whose second segment is
      // the EAR's name.
      assertEquals("[com.bea.workshop.wls.core.AppLibrariesContainer/fear]",
        containers(util, "com.bea.workshop.wls.core.AppLibrariesContainer").toString());
      // All three projects, not only the one whose facet changed, must carry the library
      // validation builder.
      for (IProject p : new IProject[] { web, util, ear }) {
        assertTrue(p.getName(), J2EELibraryToolsFramework.isValidationBuilderInstalled(p));
      }
      // With no context root set, the web descriptor reports the project name.
      assertEquals("fweb", contextRoot(web));

      // The web facet moves from 10.0 down to 9.2, and the installed version read back must match.
      modify(web, IFacetedProject.Action.Type.VERSION_CHANGE, "wls.web", "9.2");
      assertEquals("9.2", ProjectFacetsManager.create(web).getInstalledVersion(
        ProjectFacetsManager.getProjectFacet("wls.web")).getVersionString());
      modify(util, IFacetedProject.Action.Type.UNINSTALL, "wls.utility", "10.0");
      assertFalse(ProjectFacetsManager.create(util).hasProjectFacet(ProjectFacetsManager.getProjectFacet("wls.utility")));

      // Creating a web project on a 9.2 runtime must write weblogic.xml with the 9.0 namespace
      // instead of the one that 10.0 uses.
      final IRuntime runtime92 = Fixtures.createRuntime("com.bea.weblogic92", Fixtures.wlHome92(), "facets92");
      try {
        final IProject old = Fixtures.web("fweb92", runtime92);
        final String xml = Fixtures.read(old.getFile("WebContent/WEB-INF/weblogic.xml").getLocation().toFile());
        assertTrue(xml, xml.contains("http://www.bea.com/ns/weblogic/90"));
        Fixtures.delete(old);
      } finally {
        runtime92.delete();
      }
    } finally {
      Fixtures.delete(ear, web, util);
    }
  }

  @Test
  public void aptFacetLinksTheGeneratedSources() throws Exception {
    final IProject web = Fixtures.web("aptweb", Fixtures.runtime10());
    final IProject util = Fixtures.utility("aptutil", Fixtures.runtime10());
    try {
      modify(web, IFacetedProject.Action.Type.INSTALL, "wls.apt", "1.0");
      modify(util, IFacetedProject.Action.Type.INSTALL, "wls.apt", "1.0");
      // The APT facet must switch annotation processing on and point its generated-source folder
      // at .apt_src.
      assertTrue(AptConfig.isEnabled(JavaCore.create(web)));
      assertEquals(".apt_src", AptConfig.getGenSrcDir(JavaCore.create(web)));
      // For the web project, WEB-INF/classes must map to exactly two underlying folders. For the
      // utility project, the component root must map to more than one.
      assertEquals(1, ComponentCore.createComponent(web).getRootFolder().getFolder("WEB-INF/classes")
        .getUnderlyingFolders().length - 1);
      assertTrue(ComponentCore.createComponent(util).getRootFolder().getUnderlyingFolders().length > 1);
    } finally {
      Fixtures.delete(web, util);
    }
  }

  @Test
  public void newContextRootGoesIntoWeblogicXml() throws Exception {
    final IProject web = Fixtures.web("ctxweb", Fixtures.runtime10());
    try {
      // The provider is loaded by name from the org.eclipse.wst.web bundle and set through string
      // property keys, the same way the web properties page does. This lets the test drive that
      // operation without importing its class.
      final IDataModel dm = DataModelFactory.createDataModel((IDataModelProvider) Platform.getBundle("org.eclipse.wst.web")
        .loadClass("org.eclipse.wst.web.internal.operation.WebProjectPropertiesUpdateDataModelProvider").newInstance());
      dm.setProperty("IWebProjectPropertiesUpdateDataModelProperties.PROJECT", web);
      dm.setProperty("IWebProjectPropertiesUpdateDataModelProperties.CONTEXT_ROOT", "shopfront");
      // Setting the context root through this operation must end up in weblogic.xml, which is what
      // contextRoot reads.
      Fixtures.assertOK(dm.getDefaultOperation().execute(null, null));
      assertEquals("shopfront", contextRoot(web));
    } finally {
      Fixtures.delete(web);
    }
  }

  @Test
  public void appLibrariesContainerFollowsTheEar() throws Exception {
    final IRuntime runtime = Fixtures.runtime10();
    final IProject util = Fixtures.utility("applibutil", runtime);
    final IProject web = Fixtures.web("applibweb", runtime);
    IProject ear = Fixtures.ear("applibear", runtime, util, web);
    try {
      final String id = "com.bea.workshop.wls.core.AppLibrariesContainer";
      assertEquals("[" + id + "/applibear]", containers(util, id).toString());
      // The jar is written through java.io, so refreshLocal is needed before the workspace, and
      // with it the container, can see the file.
      Fixtures.write(ear.getFile("EarContent/APP-INF/lib/money.jar").getLocation().toFile(), "jar");
      ear.refreshLocal(IProject.DEPTH_INFINITE, null);
      // The container updates asynchronously. The condition re-reads the utility's container each
      // time until it lists the new jar and then the APP-INF classes folder.
      assertTrue(Fixtures.waitFor(10000, () -> names(JavaCore.getClasspathContainer(new Path(
        containers(util, id).get(0)), JavaCore.create(util)).getClasspathEntries()).equals("[money.jar, classes]")));

      final IDataModel remove = DataModelFactory.createDataModel(
        new RemoveComponentFromEnterpriseApplicationDataModelProvider());
      remove.setProperty(ICreateReferenceComponentsDataModelProperties.SOURCE_COMPONENT, ComponentCore.createComponent(ear));
      remove.setProperty(ICreateReferenceComponentsDataModelProperties.TARGET_COMPONENT_LIST,
        Collections.singletonList(ComponentCore.createComponent(web)));
      Fixtures.assertOK(remove.getDefaultOperation().execute(null, null));
      // Once the web module is removed from the EAR, it must no longer carry the container.
      assertEquals(0, containers(web, id).size());

      final org.eclipse.core.resources.IProjectDescription description = ear.getDescription();
      description.setName("bank");
      // Renaming the EAR is done by moving it with a changed description.
      ear.move(description, true, null);
      // After the move, the old handle names a project that no longer exists. The handle is
      // replaced so that the checks and the finally block act on the renamed project.
      ear = ear.getWorkspace().getRoot().getProject("bank");
      // Waiting for auto-build jobs first keeps the poll below from racing the rename's builds.
      Job.getJobManager().join(org.eclipse.core.resources.ResourcesPlugin.FAMILY_AUTO_BUILD, null);
      // The utility's container path must follow the EAR's new name.
      assertTrue(Fixtures.waitFor(15000, () -> containers(util, id).toString().equals("[" + id + "/bank]")));
    } finally {
      Fixtures.delete(ear, util, web);
    }
  }

  /** Adds a component "tests.extras" to WebLogic runtimes whose home has an extras folder; contributed by fragment.xml. */
  public static final class ExtrasProvider implements IRuntimeComponentProvider {
    public List<IRuntimeComponent> getRuntimeComponents(final File home, final IRuntimeComponentVersion version) {
      // When the home has no extras folder, the method returns null and so contributes nothing.
      if (!new File(home, "extras").isDirectory()) {
        return null;
      }
      // The component's location property holds the path of the extras folder.
      final java.util.Map<String, String> properties = Collections.singletonMap("location", new File(home, "extras").getPath());
      return Collections.singletonList(RuntimeManager.createRuntimeComponent(
        RuntimeManager.getRuntimeComponentType("tests.extras").getVersion("1.0"), properties));
    }
  }

  @Test
  public void systemLibrariesContainerHoldsTheRuntimeJars() throws Exception {
    final IRuntime runtime92 = Fixtures.createRuntime("com.bea.weblogic92", Fixtures.wlHome92(), "syslib92");
    // The project targets the 10.0 runtime but gets only the Java and utility facets, with no
    // WebLogic facet.
    final IProject util = Fixtures.project("sysutil", Fixtures.runtime10(), "jst.java", "5.0", "jst.utility", "1.0");
    try {
      final IJavaProject jproj = JavaCore.create(util);
      final Path path = new Path("com.bea.workshop.wls.syslib");
      // Passing the full id as the filter returns the container path itself. The expected list
      // therefore holds just that one-segment path.
      assertEquals("[" + path + "]", containers(util, path.toString()).toString());
      // Without a settings file, the container lists weblogic.jar and then api.jar.
      assertEquals("[weblogic.jar, api.jar]", names(JavaCore.getClasspathContainer(path, jproj).getClasspathEntries()));

      // A system-libraries file in the project settings names only weblogic.jar, with a source zip
      // and a javadoc URL. After the refresh, the container must shrink to that one entry.
      Fixtures.write(util.getFile(".settings/com.bea.workshop.wls.core.systemlibs.xml").getLocation().toFile(),
        "<system-libraries><library path=\"server/lib/weblogic.jar\" source=\"/src/weblogic-src.zip\" "
          + "javadoc=\"file:/doc/api/\"/></system-libraries>");
      util.refreshLocal(IProject.DEPTH_INFINITE, null);
      assertTrue(Fixtures.waitFor(10000, () -> JavaCore.getClasspathContainer(path, jproj).getClasspathEntries().length == 1));
      final IClasspathEntry weblogic = JavaCore.getClasspathContainer(path, jproj).getClasspathEntries()[0];
      assertEquals("/src/weblogic-src.zip", weblogic.getSourceAttachmentPath().toString());
      // The javadoc location is carried as the first extra attribute of the entry.
      assertEquals("file:/doc/api/", weblogic.getExtraAttributes()[0].getValue());

      final IFacetedProject fproj = ProjectFacetsManager.create(util);
      // Targeting the 9.2 runtime must, after some delay, make the first container entry point
      // into the 9.2 home.
      fproj.setTargetedRuntimes(Collections.singleton(RuntimeBridgeUtil.bridge(runtime92)), null);
      fproj.setPrimaryRuntime(RuntimeBridgeUtil.bridge(runtime92), null);
      assertTrue(Fixtures.waitFor(10000, () -> JavaCore.getClasspathContainer(path, jproj).getClasspathEntries()[0]
        .getPath().toString().startsWith(Fixtures.wlHome92().getPath())));
    } finally {
      Fixtures.delete(util);
      runtime92.delete();
    }
  }

  @Test
  public void runtimeClassLoaderLoadsFromTheRuntimeJarsAndFollowsItsChanges() throws Exception {
    final IRuntime runtime = Fixtures.createRuntime("com.bea.weblogic100", Fixtures.wlHome10(), "loader10");
    final IProject util = Fixtures.utility("loaderutil", runtime);
    try {
      final WlsRuntimeClassLoader loader = (WlsRuntimeClassLoader) Platform.getAdapterManager().getAdapter(util,
        WlsRuntimeClassLoader.class);
      // The loaded class reports this loader as its own. That shows weblogic.jspc is found in the
      // runtime jars rather than through a parent loader.
      assertEquals(loader, loader.loadClass("weblogic.jspc").getClassLoader());
      assertEquals("weblogic.jar", new Path(loader.getURLs()[0].getPath()).lastSegment());

      final IRuntimeWorkingCopy wc = runtime.createWorkingCopy();
      ((IWeblogicServerRuntimeWorkingCopy) wc.loadAdapter(IWeblogicServerRuntimeWorkingCopy.class, null))
        .setPatchProfile("default");
      // Saving a patch profile on the runtime must make the adapter manager hand out a different
      // loader for the project.
      wc.save(true, null);
      assertTrue(Fixtures.waitFor(10000, () -> Platform.getAdapterManager().getAdapter(util,
        WlsRuntimeClassLoader.class) != loader));
      // Only a weak reference to the new loader is kept, so the test itself does not keep it alive
      // after the runtime is removed.
      final WeakReference<?> patched = new WeakReference<Object>(Platform.getAdapterManager().getAdapter(util,
        WlsRuntimeClassLoader.class));
      // With the default patch profile, the first URL of the new loader is weblogic_patch.jar.
      assertEquals("weblogic_patch.jar", new Path(((WlsRuntimeClassLoader) patched.get()).getURLs()[0].getPath())
        .lastSegment());

      runtime.delete();
      // The garbage collector is asked to run on each poll. The weak reference clears only once
      // nothing else holds the loader, so a loader still cached after the runtime's removal makes
      // this wait time out.
      assertTrue("the removed runtime's loader is no longer cached", Fixtures.waitFor(10000, () -> {
        System.gc();
        return patched.get() == null;
      }));
    } finally {
      Fixtures.delete(util);
      // If the test stopped before deleting the runtime, it is still registered and is removed
      // here. Otherwise it is already gone and is left alone.
      if (ServerCore.findRuntime(runtime.getId()) != null) {
        runtime.delete();
      }
    }
  }

  @Test
  public void runtimeComponentsOfContributorsAndTheLocationCheck() throws Exception {
    // A copy is used because this test adds an extras folder and deletes weblogic.jar, and neither
    // change may touch the shared home.
    final File home = RuntimeTest.copyOfInstall(Fixtures.wlHome10());
    new File(home, "extras").mkdirs();
    final IRuntime runtime = Fixtures.createRuntime("com.bea.weblogic100", home, "extras10");
    final IProject util = Fixtures.utility("extrasutil", runtime);
    try {
      final List<String> components = new ArrayList<String>();
      for (Object c : RuntimeBridgeUtil.bridge(runtime).getRuntimeComponents()) {
        components.add(((IRuntimeComponent) c).getRuntimeComponentType().getId());
      }
      // The runtime's components must include both the one that ExtrasProvider adds and the
      // WebLogic component itself.
      assertTrue(components.toString(), components.contains("tests.extras") && components.contains("com.bea.weblogic"));

      // With weblogic.jar removed, a full run of the facet builder must put exactly one
      // invalid-location marker on the project, naming this runtime.
      new File(home, "server/lib/weblogic.jar").delete();
      util.build(IncrementalProjectBuilder.FULL_BUILD, "org.eclipse.wst.common.project.facet.core.builder", null, null);
      // The second and third arguments look only at the project itself: subtypes are not included,
      // and the depth is zero.
      final IMarker[] markers = util.findMarkers("com.bea.workshop.wls.core.invalidRuntimeLocation", false, 0);
      assertEquals(1, markers.length);
      assertEquals("extras10", markers[0].getAttribute("runtime"));
    } finally {
      Fixtures.delete(util);
      runtime.delete();
    }
  }

  @Test
  public void descriptorsKeepWhatIsWrittenToThem() throws Exception {
    final IProject web = Fixtures.web("ddweb", Fixtures.runtime10());
    final IProject ear = Fixtures.ear("ddear", Fixtures.runtime10());
    try {
      final IWebLogicWebDescriptor w = DescriptorFactory.getWebDescriptorForWrite(web);
      w.setContextRoot("store");
      w.addOrUpdateSecurityRoleAssignment(new SecRoleAssignmentElement("admin", "alice"));
      final JspDescriptorElement jsp = new JspDescriptorElement();
      jsp.setKeepGenerated(true);
      jsp.setPackagePrefix("pages");
      w.setJspDescriptor(jsp);
      w.addLibraryRef(new LibraryModuleRef("forms", new Version("1.0"), null, false));
      // Nothing reaches the file until saveIfNecessary. The descriptor is then read back from the
      // file on disk through a separate external descriptor, not through the writable copy.
      w.saveIfNecessary(null);
      w.dispose();
      final IWebLogicWebDescriptor read = DescriptorFactory.getExternalWebDescriptor(
        web.getFile("WebContent/WEB-INF/weblogic.xml").getLocation().toFile());
      assertEquals("store", read.getContextRoot());
      assertEquals("[alice]", read.getSecurityRoleAssignments().get(0).getPrincipalNames().toString());
      assertTrue(read.getJspDescriptor().isKeepGenerated());
      assertEquals("pages", read.getJspDescriptor().getPackagePrefix());
      assertEquals("forms", read.getLibraryRefs().get(0).getName());
      read.dispose();

      final IWebLogicAppDescriptor a = DescriptorFactory.getAppDescriptorForWrite(ear);
      final EjbElement ejb = new EjbElement();
      ejb.setStartMdbs(true);
      ejb.setEntityCache(Collections.singletonList(new EjbElement.EntityCache("orders")));
      a.setEjb(ejb);
      final SecurityElement security = new SecurityElement();
      security.setRealmName("corp");
      a.setSecurity(security);
      final ApplicationParamElement param = new ApplicationParamElement();
      param.setParamName("webapp.encoding.default");
      param.setParamValue("UTF-8");
      a.addOrUpdateApplicationParam(param);
      final ListenerElement listener = new ListenerElement();
      listener.setListenerClass("shop.Listener");
      a.addOrUpdateListener(listener);
      final StartupElement startup = new StartupElement();
      startup.setStartupClass("shop.Boot");
      a.addOrUpdateStartup(startup);
      final ShutdownElement shutdown = new ShutdownElement();
      shutdown.setShutdownClass("shop.Halt");
      a.addOrUpdateShutdown(shutdown);
      a.addLibraryContextRootOverride(new LibCtxRootOverrideElement("forms", "shopforms"));
      a.saveIfNecessary(null);
      a.dispose();
      // The app descriptor is opened afresh for reading, so every value below must have come
      // through the save.
      final IWebLogicAppDescriptor app = DescriptorFactory.getAppDescriptorForRead(ear);
      assertTrue(app.getEjb().isStartMdbs());
      assertEquals("orders", app.getEjb().getEntityCache().get(0).getName());
      assertEquals("corp", app.getSecurity().getRealmName());
      assertEquals("UTF-8", app.getApplicationParams().get(0).getParamValue());
      assertEquals("shop.Listener", app.getListeners().get(0).getListenerClass());
      assertEquals("shop.Boot", app.getStartups().get(0).getStartupClass());
      assertEquals("shop.Halt", app.getShutdowns().get(0).getShutdownClass());
      assertEquals("shopforms", app.getLibraryContextRootOverride().get(0).getOverrideValue());
      app.dispose();
    } finally {
      Fixtures.delete(ear, web);
    }
  }
}
