/*
 * Tests how WebLogic domains are created and upgraded through the objects that a server runtime
 * adapts to. Each test gets the IWeblogicServerRuntime adapter through runtime(), asks it for a
 * configurator or an upgrade, sets a domain path, and calls apply with a null monitor. It then
 * checks the files written under that path. The silent tools are checked as soon as apply returns.
 * The interactive wizards are checked by polling for the log files they leave. The upgrade test
 * also parses an 8.1 config.xml directly through ServerConfiguration, and it checks that a second
 * upgrade of the same folder is refused.
 */
package com.bea.workshop.wls.core.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bea.workshop.wls.core.server.IExternalProcess;
import com.bea.workshop.wls.core.server.IWeblogicDomainConfigurator;
import com.bea.workshop.wls.core.server.IWeblogicDomainUpgrade;
import com.bea.workshop.wls.core.server.IWeblogicServerRuntime;
import com.bea.workshop.wls.core.server.ServerInfo;
import com.bea.workshop.wls.core.server.internal.ServerConfiguration;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.wst.server.core.IRuntime;
import org.junit.Test;

/** Creating a domain with the configurators of a runtime, and upgrading an 8.1 domain. */
public class DomainTest {


  /**
   * Callers cast the result straight away, so the runtime must be of a type that adapts to
   * IWeblogicServerRuntime.
   */
  static IWeblogicServerRuntime runtime(final IRuntime runtime) {
    return (IWeblogicServerRuntime) runtime.loadAdapter(IWeblogicServerRuntime.class, null);
  }

  /** A domain made by the runtime's silent configurator, as the IDE makes one. */
  static File createDomain(final IRuntime runtime, final File dir, final String user, final String password)
    throws CoreException {
    // The same steps the IDE takes are followed in order: set the path, set the credential,
    // validate, then apply. The validation message is used as the assertion text, so a refused
    // path or credential shows why.
    final IWeblogicDomainConfigurator configurator = runtime(runtime).createSilentScriptDomainConfigurator(
      new NullProgressMonitor());
    configurator.setDomainPath(new Path(dir.getAbsolutePath()));
    configurator.setCredential(user, password);
    // validate is called twice here: once for the failure message and once for the status it
    // checks.
    assertTrue(configurator.validate().getMessage(), configurator.validate().isOK());
    configurator.apply(new NullProgressMonitor());
    return dir;
  }

  @Test
  public void silentConfiguratorCreatesTheDomain() throws Exception {
    final IRuntime runtime = Fixtures.runtime10();
    // The domain folder's last segment is shop, and the asserts below expect that same name in the
    // generated config.xml.
    final File dir = createDomain(runtime, new File(Fixtures.tempDir("domains"), "shop"), "admin", "s3cret!");
    assertTrue(new File(dir, "wlw_create_domain_0.sls").isFile());
    assertTrue(Fixtures.read(new File(dir, "config/config.xml")).contains("<name>shop</name>"));
    // boot.properties must hold exactly these two lines, in this order, with a newline after each,
    // under the default AdminServer folder.
    assertEquals("username=admin\npassword=s3cret!\n",
      Fixtures.read(new File(dir, "servers/AdminServer/security/boot.properties")));
    // The generated environment script must point WL_HOME at the quoted home of the runtime that
    // made the domain.
    assertTrue(Fixtures.read(new File(dir, "bin/setDomainEnv.sh")).contains("WL_HOME=\"" + Fixtures.wlHome10() + "\""));
    assertTrue(new File(dir, "startWebLogic.sh").isFile());
  }

  @Test
  public void silentConfiguratorRefusesAFolderInUseOrWithASpace() throws Exception {
    final IWeblogicDomainConfigurator configurator = runtime(Fixtures.runtime10())
      .createSilentScriptDomainConfigurator(new NullProgressMonitor());
    final File used = Fixtures.tempDir("used");
    Fixtures.write(new File(used, "file.txt"), "x");
    configurator.setDomainPath(new Path(used.getPath()));
    // A folder that already holds a file must fail validation with an "is not empty" message.
    assertTrue(configurator.validate().getMessage().contains("is not empty"));
    // The second path puts a space in the last segment, and validation must then report "must not
    // contain spaces".
    configurator.setDomainPath(new Path(Fixtures.tempDir("d").getPath() + "/my domain"));
    assertTrue(configurator.validate().getMessage().contains("must not contain spaces"));
    // apply on a path that does not validate must throw CoreException rather than create the
    // folder.
    try {
      configurator.apply(new NullProgressMonitor());
      fail();
    } catch (CoreException e) {
      assertFalse(new File(Fixtures.tempDir("d").getPath() + "/my domain").exists());
    }
  }

  @Test
  public void interactiveConfiguratorsStartTheWizards() throws Exception {
    // The runtime is built on a copy of the install, so the wizard log written under common/bin
    // lands in the copy and not in the shared home.
    final File home = RuntimeTest.copyOfInstall(Fixtures.wlHome10());
    final IRuntime runtime = Fixtures.createRuntime("com.bea.weblogic100", home, "wizard-test");
    try {
      final IExternalProcess wizard = runtime(runtime).createDomainConfigurator(new NullProgressMonitor());
      wizard.apply(new NullProgressMonitor());
      // apply on the wizard is not checked for its result. Instead, waitFor polls every 200 ms for
      // up to 20 seconds until config-wizard.log exists.
      assertTrue(Fixtures.waitFor(20000, () -> new File(home, "common/bin/config-wizard.log").isFile()));
      final File domain = Fixtures.tempDir("upgrading");
      final IWeblogicDomainUpgrade upgrade = runtime(runtime).createDomainUpgrade(new NullProgressMonitor());
      upgrade.setDomainPath(new Path(domain.getPath()));
      upgrade.apply(new NullProgressMonitor());
      // The upgrade wizard is expected to leave upgrade-wizard.log inside the chosen domain folder
      // rather than under the home.
      assertTrue(Fixtures.waitFor(20000, () -> new File(domain, "upgrade-wizard.log").isFile()));
    } finally {
      // The runtime is deleted in finally, so the extra runtime does not stay registered for later
      // tests even when an assertion fails.
      runtime.delete();
    }
  }

  @Test
  public void silentUpgradeTurnsAn81DomainIntoTheNewLayout() throws Exception {
    final File domain = Fixtures.tempDir("old81");
    Fixtures.write(new File(domain, "config.xml"), "<?xml version=\"1.0\"?>\n<Domain Name=\"legacy\" "
      + "ConfigurationVersion=\"8.1.6.0\">\n  <Server Name=\"myserver\" ListenAddress=\"127.0.0.1\" ListenPort=\"7011\">\n"
      + "    <SSL Enabled=\"true\" ListenPort=\"7012\"/>\n  </Server>\n</Domain>\n");
    Fixtures.write(new File(domain, "boot.properties"), "username=admin81\npassword=secret81\n");
    final IWeblogicDomainUpgrade upgrade = runtime(Fixtures.runtime10()).createSilentDomainUpgrade(
      new NullProgressMonitor());
    upgrade.setDomainPath(new Path(domain.getPath()));
    upgrade.apply(new NullProgressMonitor());
    // The first response file that the silent upgrade writes must name myserver as the admin
    // server and 8.1 as the source version.
    final String responses = Fixtures.read(new File(domain, "response0.xml"));
    assertTrue(responses.contains("<admin-server-name>myserver</admin-server-name>"));
    assertTrue(responses.contains("<weblogic-version>8.1</weblogic-version>"));
    final String config = Fixtures.read(new File(domain, "config/config.xml"));
    // Every value from the old attributes must reappear as an element in the new
    // config/config.xml. The config text is the assertion message, so a mismatch prints it.
    assertTrue(config, config.contains("<name>legacy</name>") && config.contains("<listen-port>7011</listen-port>")
      && config.contains("<listen-address>127.0.0.1</listen-address>") && config.contains("<enabled>true</enabled>")
      && config.contains("<listen-port>7012</listen-port>"));
    // The old top-level boot.properties must move unchanged into the security folder of the admin
    // server named in the old config.
    assertEquals("username=admin81\npassword=secret81\n", Fixtures.read(new File(domain,
      "servers/myserver/security/boot.properties")));
    // The expected JAVA_HOME is the jdk folder beside the 10.0 home.
    assertTrue(Fixtures.read(new File(domain, "bin/setDomainEnv.sh")).contains("JAVA_HOME=\""
      + new File(Fixtures.wlHome10().getParentFile(), "jdk") + "\""));
    // After the upgrade, a numbered backup archive must exist and the old top-level config.xml
    // must be gone.
    assertTrue(new File(domain, "weblogic-domain-backup-0.zip").isFile());
    assertFalse(new File(domain, "config.xml").exists());

    final File pair = Fixtures.tempDir("pair81");
    Fixtures.write(new File(pair, "config.xml"), "<Domain Name=\"pair\"><Server Name=\"a\" ListenPort=\"7011\">"
      + "<SSL Enabled=\"true\" ListenPort=\"7012\"/></Server><Server Name=\"b\" ListenPort=\"7021\"/></Domain>");
    // ServerConfiguration reads the 8.1 layout directly. With servers a (7011, SSL 7012) and b
    // (7021, no SSL), the info returned is that of b, the last server. Its https port is -1
    // because b has no SSL element, which gives "b:7021 https -1".
    final ServerInfo last = new ServerConfiguration(new Path(pair.getPath())).getServerInfo();
    assertEquals("b:7021 https -1", last.getServerName() + ":" + last.getPortNumber() + " https " + last.getHttpsPort());
    // The same upgrade object still points at the folder upgraded above. Its config.xml is now in
    // the new layout, so applying again must fail on the configuration version.
    try {
      upgrade.apply(new NullProgressMonitor());
      fail("a domain of the new layout is no 8.1 domain");
    } catch (CoreException e) {
      assertTrue(e.getStatus().getMessage().contains("configuration version is not supported"));
    }
  }
}
