/*
 * Exercises the shared library support from registration to validation. archive builds jar files
 * whose manifest carries an extension name plus specification and implementation versions; the
 * registry reads these to identify a library. ref builds references, and names, containers and
 * descriptorRefs turn classpath and descriptor state into strings that are compared against
 * literal lists. Tests register archives directly or through a new runtime, attach references to
 * web, utility and EAR projects, check that classpath containers and descriptors stay in step,
 * install logging libraries through providers, and read validation markers after a build. Each
 * test uses library names of its own.
 */
package com.bea.workshop.wls.core.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bea.workshop.common.usagetrack.stub.UsageTracker;
import com.bea.workshop.common.wtp.java.core.libprov.LibrariesFacetConfig;
import com.bea.workshop.common.wtp.java.core.libprov.LibrariesProviderFramework;
import com.bea.workshop.wls.core.descriptors.DescriptorFactory;
import com.bea.workshop.wls.core.descriptors.IWebLogicDescriptor;
import com.bea.workshop.wls.core.internal.WlsCorePlugin;
import com.bea.workshop.wls.core.j2eelib.IAutoRegistrationFilter;
import com.bea.workshop.wls.core.j2eelib.J2EELibraryProviderInstallOperationConfig;
import com.bea.workshop.wls.core.j2eelib.J2EELibraryToolsFramework;
import com.bea.workshop.wls.core.j2eelib.LibraryModule;
import com.bea.workshop.wls.core.j2eelib.LibraryModuleRef;
import com.bea.workshop.wls.core.j2eelib.LibraryModuleRegistry;
import com.bea.workshop.wls.core.j2eelib.LibraryModulesSvc;
import com.bea.workshop.wls.core.j2eelib.Version;
import com.bea.workshop.wls.core.j2eelib.internal.validation.problems.ProblemFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.eclipse.wst.server.core.IRuntime;
import org.junit.Test;

/** Shared J2EE libraries: the registry, references from projects, containers, validation, providers. */
public class LibraryTest {

  /** Rejects auto-registered libraries whose name starts with "skip-"; contributed by fragment.xml. */
  public static final class SkipFilter implements IAutoRegistrationFilter {
    /**
     * Returning false keeps a module out of the registry. registersTheLibrariesOfANewRuntime
     * relies on this to leave skip-me.jar unregistered.
     */
    public boolean check(final IRuntime rt, final LibraryModule mod) {
      return !mod.getName().startsWith("skip-");
    }
  }

  /** A library archive with the manifest's extension name and versions, holding the entries. */
  static File archive(final File dir, final String file, final String name, final String spec, final String impl,
    final String... entries) throws Exception {
    // The manifest's main attributes are what identify the library: name, specification version
    // and implementation version.
    final Manifest mf = new Manifest();
    mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    mf.getMainAttributes().put(Attributes.Name.EXTENSION_NAME, name);
    mf.getMainAttributes().put(Attributes.Name.SPECIFICATION_VERSION, spec);
    mf.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, impl);
    // The archive is written into dir under the given file name, replacing any file already there.
    final File f = new File(dir, file);
    final JarOutputStream jar = new JarOutputStream(new FileOutputStream(f), mf);
    for (String e : entries) {
      // Each entry holds its own name in UTF-8, so entries are small, non-empty files whose paths
      // are what the tests care about.
      jar.putNextEntry(new ZipEntry(e));
      jar.write(e.getBytes("UTF-8"));
    }
    // Closing the stream writes the zip central directory; without it the archive could not be
    // read back.
    jar.close();
    return f;
  }

  static LibraryModuleRef ref(final String name, final String spec, final boolean allowNewer) {
    // A null spec gives a reference with no version. With allowNewer true that resolves to the
    // newest registered version, as registersArchivesAndResolvesReferences shows.
    return new LibraryModuleRef(name, spec == null ? null : new Version(spec), null, allowNewer);
  }

  static List<String> names(final List<LibraryModuleRef> refs) {
    final List<String> names = new ArrayList<String>();
    for (LibraryModuleRef r : refs) {
      // Renders each reference as name/specification, for example forms/1.0, so lists compare as
      // strings.
      names.add(r.getName() + "/" + r.getSpecificationVersion());
    }
    return names;
  }

  /** The container paths of the project's classpath that name libraries. */
  static List<String> containers(final IProject project) throws Exception {
    // Delegates to FacetTest.containers with the library container id, which yields paths such as
    // com.bea.workshop.wls.j2eelib/forms/exact/1.0.
    return FacetTest.containers(project, "com.bea.workshop.wls.j2eelib");
  }

  static List<String> descriptorRefs(final IWebLogicDescriptor desc) throws CoreException {
    try {
      // The descriptor is disposed even when reading its references throws.
      return names(desc.getLibraryRefs());
    } finally {
      desc.dispose();
    }
  }

  @Test
  public void registersArchivesAndResolvesReferences() throws Exception {
    final File dir = Fixtures.tempDir("libs");
    final LibraryModule v10 = LibraryModulesSvc.registerLibraryModule(archive(dir, "acme-1.jar", "acme", "1.0", "1.0"));
    final LibraryModule v11 = LibraryModulesSvc.registerLibraryModule(archive(dir, "acme-2.jar", "acme", "1.1", "2.0"));
    // Registering a file that is already registered returns the same module rather than a
    // duplicate.
    assertSame(v10, LibraryModulesSvc.registerLibraryModule(new File(dir, "acme-1.jar")));
    assertEquals(LibraryModule.Type.JAR, v10.getType());
    // An exact reference to acme 1.0 gives v10. Allowing newer versions gives v11, the highest at
    // 1.1. Giving no version with newer allowed also gives v11.
    assertSame(v10, LibraryModulesSvc.resolve(ref("acme", "1.0", false)));
    assertSame(v11, LibraryModulesSvc.resolve(ref("acme", "1.0", true)));
    assertSame(v11, LibraryModulesSvc.resolve(ref("acme", null, true)));
    try {
      // Only 1.0 and 1.1 exist, so a request for 1.2 or newer fails, with a message naming the
      // library.
      LibraryModulesSvc.resolve(ref("acme", "1.2", true));
      fail("resolved a version that is not registered");
    } catch (CoreException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("acme"));
    }
    // Both beta archives have specification 1.0 and differ only in the implementation versions
    // nightly and weekly. These cannot be ordered, so resolution must refuse to choose.
    LibraryModulesSvc.registerLibraryModule(archive(dir, "beta-a.jar", "beta", "1.0", "nightly"));
    LibraryModulesSvc.registerLibraryModule(archive(dir, "beta-b.jar", "beta", "1.0", "weekly"));
    try {
      LibraryModulesSvc.resolve(ref("beta", "1.0", true));
      fail("picked one of two libraries whose versions do not compare");
    } catch (CoreException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("beta"));
    }

    // The registry persists to libraries/registry.xml in the plug-in state location. A registry
    // built afresh from that file must resolve acme 1.1 to the same archive.
    final File saved = WlsCorePlugin.getInstance().getStateLocation().append("libraries/registry.xml").toFile();
    final LibraryModuleRegistry reread = new LibraryModuleRegistry(saved);
    assertEquals(v11.getLocation(), reread.resolve(ref("acme", "1.1", false)).getLocation());
  }

  @Test
  public void registersTheLibrariesOfANewRuntime() throws Exception {
    // Works on a copy of the install, so archives can be added to its common/deployable-libraries
    // directory.
    final File home = RuntimeTest.copyOfInstall(Fixtures.wlHome92());
    final File libs = new File(home, "common/deployable-libraries");
    archive(libs, "reports.war", "reports", "2.0", "2.0.1", "WEB-INF/lib/reports.jar");
    archive(libs, "skip-me.jar", "skip-me", "1.0", "1.0");
    final IRuntime runtime = Fixtures.createRuntime("com.bea.weblogic92", home, "copied92");
    try {
      // The new runtime's libraries are not registered at once, so the test waits up to 10000 ms
      // for reports 2.0 to resolve.
      assertTrue(Fixtures.waitFor(10000, () -> exists(ref("reports", "2.0", false))));
      // reports.war, which holds a WEB-INF/lib jar, registers as a WAR library.
      assertEquals(LibraryModule.Type.WAR, LibraryModulesSvc.resolve(ref("reports", "2.0", false)).getType());
      // skip-me is rejected by SkipFilter during the runtime's registration.
      assertFalse(exists(ref("skip-me", "1.0", false)));
    } finally {
      runtime.delete();
    }
  }

  /**
   * Resolution failures come as a CoreException, so exists maps every failure to false.
   */
  static boolean exists(final LibraryModuleRef ref) {
    try {
      LibraryModulesSvc.resolve(ref);
      return true;
    } catch (CoreException e) {
      return false;
    }
  }

  @Test
  public void referencesLibrariesFromProjects() throws Exception {
    final File dir = Fixtures.tempDir("refs");
    final IRuntime runtime = Fixtures.runtime10();
    final IProject web = Fixtures.web("libweb", runtime);
    final IProject util = Fixtures.utility("libutil", runtime);
    final IProject ear = Fixtures.ear("libear", runtime, util);
    try {
      final File forms = archive(dir, "forms.war", "forms", "1.0", "1.0", "WEB-INF/lib/forms.jar", "forms/index.jsp");
      // The archive is handed over with the reference, so forms resolves even though it was not
      // registered before.
      LibraryModulesSvc.addLibraryModuleRef(web, ref("forms", "1.0", false), forms);
      LibraryModulesSvc.addLibraryModuleRef(util, ref("tools", "1.0", false),
        archive(dir, "tools.jar", "tools", "1.0", "1.0", "tools/T.class"));
      LibraryModulesSvc.addLibraryModuleRef(ear, ref("audit", "3.0", true),
        archive(dir, "audit.jar", "audit", "3.0", "3.0"));

      // A web project's reference shows up both as a container path, in the form name/exact/spec,
      // and in the web descriptor.
      assertEquals("[com.bea.workshop.wls.j2eelib/forms/exact/1.0]", containers(web).toString());
      assertEquals("[forms/1.0]", descriptorRefs(DescriptorFactory.getWebDescriptorForRead(web)).toString());
      // A utility project gets the container but no descriptor of its own.
      assertEquals("[com.bea.workshop.wls.j2eelib/tools/exact/1.0]", containers(util).toString());
      // The utility's tools reference and the EAR's own audit reference both land in the EAR's
      // application descriptor, in that order.
      assertEquals("[tools/1.0, audit/3.0]", descriptorRefs(DescriptorFactory.getAppDescriptorForRead(ear)).toString());

      archive(dir, "forms2.war", "forms", "2.0", "2.0", "WEB-INF/lib/forms.jar");
      LibraryModulesSvc.registerLibraryModule(new File(dir, "forms2.war"));
      // Updating forms to 2.0 with newer versions allowed changes the classpath reference, its
      // allowNewer flag and the descriptor together.
      LibraryModulesSvc.updateLibraryModuleRef(web, "forms", ref("forms", "2.0", true));
      assertEquals("[forms/2.0]", names(LibraryModulesSvc.getClasspathReferences(web)).toString());
      assertTrue(LibraryModulesSvc.getClasspathReferences(web).get(0).getAllowNewerVersions());
      assertEquals("[forms/2.0]", descriptorRefs(DescriptorFactory.getWebDescriptorForRead(web)).toString());

      // Removing tools empties the utility's containers and drops tools from the EAR descriptor,
      // which leaves audit.
      LibraryModulesSvc.removeLibraryModuleRef(util, "tools");
      assertEquals(0, containers(util).size());
      assertEquals("[audit/3.0]", descriptorRefs(DescriptorFactory.getAppDescriptorForRead(ear)).toString());

      // Expanding copies the library's contents into WebContent, so forms/index.jsp becomes
      // WebContent/forms/index.jsp. removeLibEntries deletes those copies again.
      LibraryModulesSvc.expandLibraryModule(web, ref("forms", "1.0", false));
      assertTrue(web.getFile("WebContent/forms/index.jsp").exists());
      assertTrue(LibraryModulesSvc.containsLibEntries(web, ref("forms", "1.0", false)));
      LibraryModulesSvc.removeLibEntries(web, ref("forms", "1.0", false));
      assertFalse(web.getFile("WebContent/forms/index.jsp").exists());
      try {
        // forms is a war library, so adding it to a utility project throws
        // IllegalArgumentException.
        LibraryModulesSvc.addLibraryModuleRef(util, ref("forms", "1.0", false));
        fail("a web library on a project without the WebLogic web facet");
      } catch (IllegalArgumentException e) {
        // refused
      }
    } finally {
      Fixtures.delete(ear, web, util);
    }
  }

  @Test
  public void containerResolvesToTheLibraryJarsWithTheirAttachments() throws Exception {
    final File dir = Fixtures.tempDir("cp");
    final IProject web = Fixtures.web("cpweb", Fixtures.runtime10());
    try {
      LibraryModulesSvc.addLibraryModuleRef(web, ref("charts", "1.0", false), archive(dir, "charts.war", "charts",
        "1.0", "1.0", "WEB-INF/classes/charts/Chart.class", "WEB-INF/lib/plot.jar"));
      final IJavaProject jproj = JavaCore.create(web);
      // The first container path of the project is the charts container just added.
      final IPath path = new Path(containers(web).get(0));
      IClasspathContainer container = JavaCore.getClasspathContainer(path, jproj);
      assertTrue(container.getDescription(), container.getDescription().contains("charts"));
      final List<String> jars = new ArrayList<String>();
      for (IClasspathEntry e : container.getClasspathEntries()) {
        assertTrue(e.getPath().toFile().isFile());
        jars.add(e.getPath().lastSegment());
      }
      // The war's WEB-INF/classes comes back as classes.jar, and each WEB-INF/lib jar comes back
      // as itself. Both are real files on disk, in that order.
      assertEquals("[classes.jar, plot.jar]", jars.toString());

      final File sources = archive(dir, "plot-src.zip", "plot", "1.0", "1.0", "plot/Plot.java");
      final IClasspathEntry plot = container.getClasspathEntries()[1];
      // Only the second entry, plot.jar, gets a source attachment; the first entry is passed on
      // unchanged.
      final IClasspathEntry[] edited = { container.getClasspathEntries()[0],
        JavaCore.newLibraryEntry(plot.getPath(), new Path(sources.getPath()), null) };
      final IClasspathContainer suggestion = container;
      // requestClasspathContainerUpdate is the route by which edits to a container are saved. Here
      // the initializer must record the attachment against the library module.
      JavaCore.getClasspathContainerInitializer(path.segment(0)).requestClasspathContainerUpdate(path, jproj,
        new IClasspathContainer() {
          public IClasspathEntry[] getClasspathEntries() {
            return edited;
          }

          public String getDescription() {
            return suggestion.getDescription();
          }

          public int getKind() {
            return suggestion.getKind();
          }

          public IPath getPath() {
            return path;
          }
        });
      // The attachment is kept on the module under the entry's path inside the library,
      // WEB-INF/lib/plot.jar.
      assertEquals(sources, LibraryModulesSvc.resolve(ref("charts", "1.0", false)).getSourceLocation("WEB-INF/lib/plot.jar"));
      // The container that is read back may lag behind, so the check waits up to 10000 ms for the
      // attachment path to appear on plot.jar.
      assertTrue(Fixtures.waitFor(10000, () -> sources.getPath().equals(String.valueOf(
        JavaCore.getClasspathContainer(path, jproj).getClasspathEntries()[1].getSourceAttachmentPath()))));

      // gauges is an unpacked directory library whose only class file is a dangling symbolic link,
      // so its classes folder cannot be archived.
      final File gauges = new File(dir, "gauges");
      new File(gauges, "WEB-INF/classes").mkdirs();
      java.nio.file.Files.createSymbolicLink(new File(gauges, "WEB-INF/classes/Gauge.class").toPath(),
        new File(dir, "gone").toPath());
      LibraryModulesSvc.addLibraryModuleRef(web, ref("gauges", "1.0", false), gauges);
      // The second container path of the project belongs to gauges, the reference added after
      // charts.
      final IClasspathEntry[] unzipped = JavaCore.getClasspathContainer(new Path(containers(web).get(1)), jproj)
        .getClasspathEntries();
      assertEquals("the class folder stays when it can't be archived", new File(gauges, "WEB-INF/classes"),
        unzipped[0].getPath().toFile());
    } finally {
      Fixtures.delete(web);
    }
  }

  @Test
  public void installsTheLoggingLibrariesThroughTheProviders() throws Exception {
    final IRuntime runtime = Fixtures.runtime10();
    final IProject shared = Fixtures.web("logshared", runtime);
    final IProject copied = Fixtures.web("logcopied", runtime);
    final IProject inEar = Fixtures.web("logear", runtime);
    final IProject ear = Fixtures.ear("logapp", runtime, inEar);
    try {
      // The web provider adds a shared reference: the classpath and the web descriptor both get
      // the -war bridge library.
      logging(shared, IFacetedProject.Action.Type.INSTALL, "j2ee-library-provider-wls.logging-web");
      assertEquals("[wls-commonslogging-bridge-war/1.0]", names(LibraryModulesSvc.getClasspathReferences(shared)).toString());
      assertEquals("[wls-commonslogging-bridge-war/1.0]",
        descriptorRefs(DescriptorFactory.getWebDescriptorForRead(shared)).toString());
      // The expanded provider copies the bridge jar into WEB-INF/lib and adds no container.
      logging(copied, IFacetedProject.Action.Type.INSTALL, "expanded-j2ee-library-provider-wls.logging-web");
      assertTrue(copied.getFile("WebContent/WEB-INF/lib/wls-commonslogging-bridge.jar").exists());
      assertEquals(0, containers(copied).size());
      // For a web module inside an EAR, the same provider references the jar variant, and the
      // reference goes to the EAR descriptor. The properties file then lands in the EAR's
      // APP-INF/classes, while the standalone project has it in WEB-INF/classes.
      logging(inEar, IFacetedProject.Action.Type.INSTALL, "j2ee-library-provider-wls.logging-web");
      assertEquals("[wls-commonslogging-bridge/1.0]", names(LibraryModulesSvc.getClasspathReferences(inEar)).toString());
      assertEquals("[wls-commonslogging-bridge/1.0]", descriptorRefs(DescriptorFactory.getAppDescriptorForRead(ear)).toString());
      assertTrue(ear.getFile("EarContent/APP-INF/classes/commons-logging.properties").exists());
      assertTrue(shared.getFile("WebContent/WEB-INF/classes/commons-logging.properties").exists());

      // The reporters write counts under the usage-tracking node for this plug-in. The default -1
      // makes a missing key fail the check, since the expected counts are 2 and 1.
      UsageTracker.runStaticReporters();
      final org.osgi.service.prefs.Preferences usage = new InstanceScope().getNode("com.bea.workshop.common.usagetrack")
        .node("com.bea.workshop.wls.core");
      assertEquals(2, usage.getLong("j2eeLibraryProviderUsage.numProjectsUsingFully", -1));
      assertEquals(1, usage.getLong("j2eeLibraryProviderUsage.numProjectsNotUsing", -1));

      // Uninstalling with no provider removes both the container and the descriptor reference.
      logging(shared, IFacetedProject.Action.Type.UNINSTALL, null);
      assertEquals(0, containers(shared).size());
      assertEquals("[]", descriptorRefs(DescriptorFactory.getWebDescriptorForRead(shared)).toString());
      logging(copied, IFacetedProject.Action.Type.UNINSTALL, null);
      assertFalse(copied.getFile("WebContent/WEB-INF/lib/wls-commonslogging-bridge.jar").exists());
      final LibraryModuleRef jar = new LibraryModuleRef("wls-commonslogging-bridge", new Version("1.0"), null, false);
      // A copy of the library jar placed by hand in WEB-INF/lib is still recognised as the
      // library's entry and removed by removeLibEntries.
      java.nio.file.Files.copy(LibraryModulesSvc.resolve(jar).getLocation().toPath(), copied.getFile(
        "WebContent/WEB-INF/lib/wls-commonslogging-bridge.jar").getLocation().toFile().toPath());
      copied.refreshLocal(IProject.DEPTH_INFINITE, null);
      LibraryModulesSvc.removeLibEntries(copied, jar);
      assertFalse(copied.getFile("WebContent/WEB-INF/lib/wls-commonslogging-bridge.jar").exists());

      final J2EELibraryProviderInstallOperationConfig op = new J2EELibraryProviderInstallOperationConfig();
      op.setParams(java.util.Collections.<String, String>emptyMap());
      // validate reports a missing library.name parameter first, and then a name that is not
      // registered.
      assertEquals("No shared library name is set.", op.validate().getMessage());
      op.setParams(java.util.Collections.singletonMap("library.name", "nowhere"));
      assertEquals("The shared library nowhere is not registered.", op.validate().getMessage());
    } finally {
      Fixtures.delete(ear, shared, copied, inEar);
    }
  }

  /** Installs or uninstalls the logging facet, with the provider for an install. */
  static void logging(final IProject project, final IFacetedProject.Action.Type type, final String provider)
    throws Exception {
    // Builds the facet action with a LibrariesFacetConfig and applies it through the faceted
    // project.
    final IFacetedProject fproj = ProjectFacetsManager.create(project);
    final LibrariesFacetConfig config = new LibrariesFacetConfig();
    // For an uninstall the provider is null, and the config carries none.
    if (provider != null) {
      config.setLibrariesProvider(LibrariesProviderFramework.getProvider(provider));
    }
    fproj.modify(java.util.Collections.singleton(new IFacetedProject.Action(type, Fixtures.facet("wls.logging", "1.0"),
      config)), null);
  }

  @Test
  public void anEarTakesTheLibrariesOfItsNewModules() throws Exception {
    final File dir = Fixtures.tempDir("ear");
    final IRuntime runtime = Fixtures.runtime10();
    final IProject util = Fixtures.utility("postutil", runtime);
    final IProject web = Fixtures.web("postweb", runtime);
    final IProject ear = Fixtures.ear("postear", runtime);
    try {
      LibraryModulesSvc.addLibraryModuleRef(util, ref("mail", "1.0", false), archive(dir, "mail.jar", "mail", "1.0", "1.0"));
      LibraryModulesSvc.addLibraryModuleRef(web, ref("skins", "1.0", false), archive(dir, "skins.war", "skins", "1.0", "1.0"));
      // The modules join the EAR after their references exist. Only the utility's jar library,
      // mail, is pulled into the EAR descriptor; skins, the web module's war library, is not.
      Fixtures.addToEar(ear, util, web);
      assertEquals("[mail/1.0]", descriptorRefs(DescriptorFactory.getAppDescriptorForRead(ear)).toString());
    } finally {
      Fixtures.delete(ear, web, util);
    }
  }

  /** Adds the library's container to the project's classpath, as the build path page does. */
  static void onClasspath(final IProject project, final String name, final String spec) throws Exception {
    final IJavaProject jproj = JavaCore.create(project);
    final List<IClasspathEntry> entries = new ArrayList<IClasspathEntry>(java.util.Arrays.asList(jproj.getRawClasspath()));
    // The path has the form container id/name/exact/spec, the same form that containers returns.
    entries.add(JavaCore.newContainerEntry(new Path("com.bea.workshop.wls.j2eelib/" + name + "/exact/" + spec)));
    jproj.setRawClasspath(entries.toArray(new IClasspathEntry[entries.size()]), null);
  }

  static void inDescriptor(final IProject web, final String name, final String spec) throws Exception {
    // A descriptor opened for writing; it is disposed in finally even when adding or saving
    // throws.
    final IWebLogicDescriptor desc = DescriptorFactory.getWebDescriptorForWrite(web);
    try {
      // The reference is exact: it does not allow newer versions.
      desc.addLibraryRef(ref(name, spec, false));
      desc.saveIfNecessary(null);
    } finally {
      desc.dispose();
    }
  }

  /**
   * Collects the problem-type attribute of each validation marker directly on the project, keeping
   * duplicates and not building first.
   */
  static List<Object> markerTypes(final IProject project) throws CoreException {
    final List<Object> types = new ArrayList<Object>();
    for (IMarker m : project.findMarkers("com.bea.workshop.wls.core.j2eelib.validation.marker", false, 0)) {
      types.add(m.getAttribute("problem-type"));
    }
    return types;
  }

  /** Validates the project and gives its library problems by type, with their severities. */
  static java.util.Map<String, Integer> problems(final IProject project) throws Exception {
    // A full build of the validation builder alone refreshes the markers before they are read.
    project.build(IncrementalProjectBuilder.FULL_BUILD, J2EELibraryToolsFramework.VALIDATION_BUILDER_ID, null, null);
    // A TreeMap sorts by problem type, so toString gives a fixed order. A repeated type keeps the
    // severity of the last marker read.
    final java.util.Map<String, Integer> problems = new java.util.TreeMap<String, Integer>();
    for (IMarker m : project.findMarkers("com.bea.workshop.wls.core.j2eelib.validation.marker", false, 0)) {
      // Severity 2 is IMarker.SEVERITY_ERROR and 1 is SEVERITY_WARNING, which is how the expected
      // maps read.
      problems.put((String) m.getAttribute("problem-type"), (Integer) m.getAttribute(IMarker.SEVERITY));
    }
    return problems;
  }

  @Test
  public void validatorMarksEachLibraryProblem() throws Exception {
    final File dir = Fixtures.tempDir("valid");
    LibraryModulesSvc.registerLibraryModule(archive(dir, "vforms.war", "vforms", "1.0", "1.0"));
    LibraryModulesSvc.registerLibraryModule(archive(dir, "vcharts.war", "vcharts", "1.0", "1.0"));
    LibraryModulesSvc.registerLibraryModule(archive(dir, "vtools.jar", "vtools", "1.0", "1.0"));
    final IRuntime runtime = Fixtures.runtime10();
    final IProject web = Fixtures.web("vweb", runtime);
    final IProject loose = Fixtures.utility("vloose", runtime);
    final IProject member = Fixtures.utility("vmember", runtime);
    final IProject ejb = Fixtures.project("vejb", runtime, "jst.java", "5.0", "jst.ejb", "2.1");
    final IProject ear = Fixtures.ear("vear", runtime, member);
    try {
      // On the web project, vghost is unregistered, vforms is on the classpath only, and vcharts
      // is 1.0 on the classpath but 2.0 in the descriptor. vphantom is an unregistered descriptor
      // reference, and vtools is a jar library in a web descriptor.
      onClasspath(web, "vghost", "1.0");
      onClasspath(web, "vforms", "1.0");
      onClasspath(web, "vcharts", "1.0");
      inDescriptor(web, "vcharts", "2.0");
      inDescriptor(web, "vphantom", "1.0");
      inDescriptor(web, "vtools", "1.0");
      // loose belongs to no EAR, while member belongs to vear but its EAR descriptor lacks vtools.
      onClasspath(loose, "vtools", "1.0");
      onClasspath(member, "vtools", "1.0");
      onClasspath(ejb, "vforms", "1.0");
      // The validation builder is installed on the EJB project explicitly before problems builds
      // it.
      J2EELibraryToolsFramework.installValidationBuilder(ejb);
      // The vcharts version mismatch is the only warning; the unresolved, missing and misplaced
      // references are errors.
      assertEquals("{ClasspathAndDescriptorRefsDoNotMatchProblem_Web=1, NonWebLibRefInWebDescriptorProblem=2, "
        + "RefOnClasspathButNotOnDescriptorProblem_Web=2, UnableToResolveLibraryProblem_Classpath=2, "
        + "UnableToResolveLibraryProblem_Descriptor=2}", problems(web).toString());
      assertEquals("{MustBePartOfEarToUseLibProblem=2}", problems(loose).toString());
      assertEquals("{RefOnClasspathButNotOnDescriptorProblem_Ear=2}", problems(member).toString());
      assertEquals("{WebLibRefInNonWebProjectProblem=2}", problems(ejb).toString());
      // vforms is a war library, so on a utility project it adds a web-app problem alongside the
      // EAR one.
      onClasspath(loose, "vforms", "1.0");
      assertEquals("{MustBePartOfEarToUseLibProblem=2, MustBePartOfWebAppToUseLibProblem=2}", problems(loose).toString());

      final IMarker marker = web.findMarkers("com.bea.workshop.wls.core.j2eelib.validation.marker", false, 0)[0];
      // convertMarker must rebuild a problem carrying the marker's own problem-id.
      assertEquals(marker.getAttribute("problem-id"), ProblemFactory.convertMarker(marker).getProblemId());

      inDescriptor(web, "vforms", "1.0");
      // Adding vforms to the descriptor clears the classpath-only problem after a rebuild.
      assertFalse(problems(web).containsKey("RefOnClasspathButNotOnDescriptorProblem_Web"));
      LibraryModulesSvc.registerLibraryModule(archive(dir, "vghost.jar", "vghost", "1.0", "1.0"));
      // Registering vghost clears its unresolved-classpath marker without an explicit build, so
      // the test waits for it.
      assertTrue(Fixtures.waitFor(10000, () -> !markerTypes(web).contains("UnableToResolveLibraryProblem_Classpath")));
      // vghost now resolves but is on the classpath and not in the descriptor, which is why four
      // markers remain.
      assertEquals(4, markerTypes(web).size());
    } finally {
      Fixtures.delete(ear, web, loose, member, ejb);
    }
  }
}
