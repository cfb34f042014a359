/*
 * Checks how the runtime types com.bea.weblogic100 and com.bea.weblogic92 default, validate,
 * locate and register installs, their JRE and their patch profiles. Tests that change install
 * files work on copies from copyOfInstall, so the shared homes from Fixtures stay intact. Each
 * test deletes the runtimes it saves. The one test that rewrites the weblogic.home system property
 * restores it in finally, because default runtime creation reads it.
 */
package com.bea.workshop.wls.core.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bea.workshop.common.wtp.core.RuntimeBridgeUtil;
import com.bea.workshop.wls.core.WlsRuntimeUtil;
import com.bea.workshop.wls.core.server.IWeblogicServerRuntime;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IRuntimeWorkingCopy;
import org.eclipse.wst.server.core.ServerCore;
import org.eclipse.wst.server.core.internal.IRuntimeLocator;
import org.eclipse.wst.server.core.internal.ServerPlugin;
import org.junit.Test;

/** WebLogic runtimes: definition and validation, the default runtime, the locator, JRE and patches. */
@SuppressWarnings("restriction")
public class RuntimeTest {


  @Test
  public void definesAndValidatesRuntimesOfBothVersions() throws Exception {
    // With no id given, the new runtime takes its default location, which must be the 10.0 home
    // from Fixtures.
    final IRuntimeWorkingCopy wc = ServerCore.findRuntimeType("com.bea.weblogic100").createRuntime(null, null);
    assertEquals(Fixtures.wlHome10(), wc.getLocation().toFile());
    assertTrue(wc.getName().startsWith("BEA WebLogic Server v10.0"));
    assertTrue(wc.validate(null).isOK());

    final IRuntimeWorkingCopy wc92 = ServerCore.findRuntimeType("com.bea.weblogic92").createRuntime(null, null);
    assertNull("weblogic.home holds 10.0, so it is no default for 9.2", wc92.getLocation());
    wc92.setLocation(new Path(Fixtures.wlHome10().getPath()));
    // The validation messages are checked in turn: a home of the wrong version, a folder that is
    // no home, and then a valid 9.2 home.
    assertTrue(wc92.validate(null).getMessage().contains("holds WebLogic Server 10.0, not 9.2"));
    wc92.setLocation(new Path(Fixtures.tempDir("nohome").getPath()));
    assertTrue(wc92.validate(null).getMessage().contains("is not a WebLogic Server home"));
    wc92.setLocation(new Path(Fixtures.wlHome92().getPath()));
    assertTrue(wc92.validate(null).isOK());
    final IRuntime saved = wc92.save(true, null);
    try {
      // The saved runtime must also be bridged and carry a server runtime component.
      assertNotNull(RuntimeBridgeUtil.bridge(saved));
      assertNotNull(WlsRuntimeUtil.getWlsRuntimeComponent(RuntimeBridgeUtil.bridge(saved)));
    } finally {
      saved.delete();
    }
  }

  @Test
  public void validationChecksRequiredFilesAndJre() throws Exception {
    // Works on a copy because config.sh is deleted and JAVA_HOME rewritten below.
    final File home = copyOfInstall(Fixtures.wlHome10());
    final IRuntimeWorkingCopy wc = ServerCore.findRuntimeType("com.bea.weblogic100").createRuntime(null, null);
    wc.setLocation(new Path(home.getPath()));
    assertTrue(wc.validate(null).isOK());
    new File(home, "common/bin/config.sh").delete();
    assertFalse(wc.validate(null).isOK());
    // An empty config.sh is enough to remove the first failure, so the error asserted next comes
    // from JAVA_HOME alone.
    Fixtures.write(new File(home, "common/bin/config.sh"), "");
    Fixtures.write(new File(home, ".product.properties"), "JAVA_HOME=" + new File(home, "nojdk") + "\n");
    final IStatus status = wc.validate(null);
    assertEquals(IStatus.ERROR, status.getSeverity());
    // The JRE problem is the first child of the returned status, not its top-level message.
    assertTrue(status.getChildren()[0].getMessage().contains("JRE folder does not exist"));
  }

  @Test
  public void createsTheDefaultRuntimeAtStartupAndWarnsOfAnInvalidHome() throws Exception {
    final IRuntime runtime = Fixtures.runtime10();
    assertEquals("com.bea.weblogic100", runtime.getRuntimeType().getId());
    assertNotNull(RuntimeBridgeUtil.bridge(runtime));

    // Keeps the property so that finally can restore it for later tests.
    final String home = System.getProperty("weblogic.home");
    final Fixtures.Log log = new Fixtures.Log();
    try {
      System.setProperty("weblogic.home", Fixtures.tempDir("bogus").getPath());
      // An invalid home logs a warning instead of failing.
      WlsRuntimeUtil.createDefaultWlsRuntime();
      assertTrue(log.messages(IStatus.WARNING).contains("does not name a WebLogic Server 9.2 or 10.0 home"));
      // A runtime of the generic type with no location is saved so that default creation must pass
      // over it rather than stop at it.
      final IRuntime bare = ServerCore.findRuntimeType("org.eclipse.jst.server.core.runtimeType").createRuntime(null, null)
        .save(true, null);
      final File other = copyOfInstall(new File(home));
      System.setProperty("weblogic.home", other.getPath());
      WlsRuntimeUtil.createDefaultWlsRuntime();
      bare.delete();
      assertNotNull("a runtime without a location is passed over", Fixtures.runtimeAt(other));
      // Deleted so the runtime does not leak into other tests.
      Fixtures.runtimeAt(other).delete();
    } finally {
      System.setProperty("weblogic.home", home);
      log.close();
    }
  }

  @Test
  public void locatorFindsTheInstallsBelowAFolder() throws Exception {
    final File bea = Fixtures.tempDir("bea");
    final File home10 = copyOfInstall(Fixtures.wlHome10());
    final File home92 = copyOfInstall(Fixtures.wlHome92());
    // The installs sit at different depths, bea/wlserver_10.0 and bea/products/weblogic92, so the
    // locator must search below the first level and report both versions.
    Files.move(home10.toPath(), new File(bea, "wlserver_10.0").toPath());
    new File(bea, "products").mkdirs();
    Files.move(home92.toPath(), new File(bea, "products/weblogic92").toPath());
    final List<IRuntimeWorkingCopy> found = new ArrayList<IRuntimeWorkingCopy>();
    // Every locator that supports the 10.0 type is asked; the listener gathers what each one
    // finds.
    for (IRuntimeLocator locator : ServerPlugin.getRuntimeLocators()) {
      if (locator.supportsType("com.bea.weblogic100")) {
        locator.searchForRuntimes(new Path(bea.getPath()), new IRuntimeLocator.IRuntimeSearchListener() {
          public void runtimeFound(final IRuntimeWorkingCopy runtime) {
            found.add(runtime);
          }
        }, new NullProgressMonitor());
      }
    }
    assertEquals(2, found.size());
    for (IRuntimeWorkingCopy r : found) {
      r.getOriginal().delete();
    }
  }

  @Test
  public void registersTheInstallsJreAndFindsPatchProfiles() throws Exception {
    final File home = copyOfInstall(Fixtures.wlHome10());
    // A symbolic link next to the copy gives the JRE a path of its own, which the registered VM
    // must report as its install location.
    final File jdk = new File(home.getParentFile(), home.getName() + "-jdk");
    Files.createSymbolicLink(jdk.toPath(), new File(Fixtures.wlHome10().getParentFile(), "jdk").toPath());
    Fixtures.write(new File(home, ".product.properties"), "JAVA_HOME=" + jdk + "\n");
    // A patch folder beside the home yields the profile name fixes; api.jar is copied only to have
    // a jar at the patch location.
    final File patch = new File(home.getParentFile(), "patch_wls1001/profiles/fixes/sys_manifest_classpath");
    patch.mkdirs();
    Files.copy(new File(Fixtures.wlHome10(), "server/lib/api.jar").toPath(), new File(patch, "weblogic_patch.jar").toPath());
    final IRuntime runtime = Fixtures.createRuntime("com.bea.weblogic100", home, "jre-test");
    try {
      final IWeblogicServerRuntime wsr = (IWeblogicServerRuntime) runtime.loadAdapter(IWeblogicServerRuntime.class, null);
      final IVMInstall vm = wsr.getVMInstall();
      // The VM is named after the runtime name with " JRE" appended, and it is not the workspace
      // default.
      assertEquals("jre-test JRE", vm.getName());
      assertEquals(jdk, vm.getInstallLocation());
      assertTrue("JDT takes the install's JRE", vm.getVMInstallType().validateInstallLocation(jdk).isOK());
      assertTrue(JavaRuntime.getDefaultVMInstall() != vm);

      assertEquals("[fixes]", wsr.getPossiblePatchProfiles().toString());
      // With no profile chosen, there is no jar path; after fixes is set and saved, the path
      // resolves to the jar inside that profile.
      assertNull(wsr.getPatchProfileJarPath());
      final IRuntimeWorkingCopy wc = runtime.createWorkingCopy();
      ((com.bea.workshop.wls.core.server.IWeblogicServerRuntimeWorkingCopy) wc.loadAdapter(
        com.bea.workshop.wls.core.server.IWeblogicServerRuntimeWorkingCopy.class, null)).setPatchProfile("fixes");
      final IRuntime patched = wc.save(true, null);
      assertEquals(new File(patch, "weblogic_patch.jar"), ((IWeblogicServerRuntime) patched.loadAdapter(
        IWeblogicServerRuntime.class, null)).getPatchProfileJarPath().toFile());
      // Disposing the VM keeps this registered JRE from outliving the test.
      vm.getVMInstallType().disposeVMInstall(vm.getId());
    } finally {
      runtime.delete();
    }
  }

  /** A copy of a stand-in install in a folder of its own, so that its files can be changed. */
  static File copyOfInstall(final File home) throws Exception {
    // The copy keeps the install's folder name inside a new temp folder.
    final File copy = new File(Fixtures.tempDir("wls"), home.getName());
    copy(home, copy);
    return copy;
  }

  private static void copy(final File from, final File to) throws Exception {
    if (from.isDirectory()) {
      to.mkdirs();
      for (File f : from.listFiles()) {
        // Entries named samples are skipped at every depth.
        if (!f.getName().equals("samples")) {
          copy(f, new File(to, f.getName()));
        }
      }
    } else {
      // Files.copy throws if the target already exists, so copying relies on a new temp folder.
      Files.copy(from.toPath(), to.toPath());
    }
  }
}
