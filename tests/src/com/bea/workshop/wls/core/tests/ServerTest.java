/*
 * Covers creating servers on domains through WebLogicServerUtil.createWebLogicServer, rejecting
 * folders that cannot serve, reading server and credential info, and answering for modules.
 * domain() creates a new domain and moves its listen port to a free one, so servers from different
 * tests do not collide. message() flattens a status tree into one string and is also used by
 * PublishTest.
 */
package com.bea.workshop.wls.core.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bea.workshop.wls.core.WebLogicServerUtil;
import com.bea.workshop.wls.core.server.CredentialInfo;
import com.bea.workshop.wls.core.server.IWeblogicServer;
import com.bea.workshop.wls.core.server.IWeblogicServerWorkingCopy;
import com.bea.workshop.wls.core.server.ServerInfo;
import com.bea.workshop.wls.core.server.internal.WeblogicServer;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerAttributes;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.core.ServerCore;
import org.eclipse.wst.server.core.ServerUtil;
import org.eclipse.wst.server.core.internal.ServerWorkingCopy;
import org.junit.Test;

/** Servers on a domain: definition, validation, server info and credentials, modules. */
@SuppressWarnings("restriction")
public class ServerTest {

  static IWeblogicServer weblogic(final IServerAttributes server) {
    return (IWeblogicServer) server.loadAdapter(IWeblogicServer.class, null);
  }

  /** A new domain of the runtime, with its listen port changed to a free one. */
  static File domain(final IRuntime runtime, final String name, final String user, final String password)
    throws Exception {
    final File dir = DomainTest.createDomain(runtime, new File(Fixtures.tempDir("domains"), name), user, password);
    final File config = new File(dir, "config/config.xml");
    // Only the literal <listen-port>7001< is replaced; a config without it is written back
    // unchanged, keeping its old port.
    Fixtures.write(config, Fixtures.read(config).replace("<listen-port>7001<", "<listen-port>" + Fixtures.freePort() + "<"));
    return dir;
  }

  @Test
  public void definesAServerOnADomain() throws Exception {
    final IRuntime runtime = Fixtures.runtime10();
    final File domain = domain(runtime, "sales", "operator", "pass-1");
    final IServerWorkingCopy wc = WebLogicServerUtil.createWebLogicServer(runtime, new Path(domain.getPath()));
    assertTrue(wc.getName().contains("[sales]"));
    // A runtime of the generic type has no matching server type, so no working copy is created.
    assertNull("no server type serves the runtime", WebLogicServerUtil.createWebLogicServer(ServerCore.findRuntimeType(
      "org.eclipse.jst.server.core.runtimeType").createRuntime(null, null), new Path(domain.getPath())));
    final IWeblogicServer wls = weblogic(wc);
    assertEquals(domain, wls.getDomainPath().toFile());
    // By default a new server reads both boot.properties and the domain's config file.
    assertTrue(wls.isBootPropUsed() && wls.isConfigFileUsed());
    assertTrue(wls.validate().isOK());
    assertTrue(((WeblogicServer) wls).validateCreatable().isOK());
    final ServerInfo info = wls.getServerInfo();
    assertEquals("sales", info.getDomainName());
    assertEquals("AdminServer", info.getServerName());
    assertEquals("localhost", info.getHostName());
    // The first server port must be the free port written into config.xml.
    assertEquals(info.getPortNumber(), wc.getServerPorts(null)[0].getPort());
    final CredentialInfo cred = wls.getCredentialInfo();
    assertEquals("operator", cred.getUsername());
    // The credentials come from the domain and match the user and password it was created with.
    assertEquals("pass-1", cred.getPassword());
    final IServer server = wc.save(true, null);
    try {
      final IServerWorkingCopy other = WebLogicServerUtil.createWebLogicServer(runtime, new Path(domain.getPath()));
      // Once one saved server owns the domain, creating another on the same folder is refused.
      assertTrue(((WeblogicServer) weblogic(other)).validateCreatable().getMessage().contains("is already used by the server"));
    } finally {
      server.delete();
    }
  }

  @Test
  public void refusesFoldersThatAreNoUsableDomain() throws Exception {
    final IRuntime runtime = Fixtures.runtime10();
    final File domain = domain(runtime, "checks", "weblogic", "weblogic");
    final IServerWorkingCopy wc = WebLogicServerUtil.createWebLogicServer(runtime, new Path(domain.getPath()));
    final IWeblogicServerWorkingCopy wls = (IWeblogicServerWorkingCopy) weblogic(wc);

    wls.setDomainPath(new Path(Fixtures.tempDir("empty").getPath()));
    // An empty folder is refused.
    assertTrue(message(wls.validate()).contains("is empty"));
    final File old = Fixtures.tempDir("old");
    Fixtures.write(new File(old, "config.xml"), "<Domain Name=\"old\" ConfigurationVersion=\"8.1.0.0\"/>");
    wls.setDomainPath(new Path(old.getPath()));
    // An 8.1 domain is reported with CANCEL severity two levels down the status tree.
    assertEquals(IStatus.CANCEL, wls.validate().getChildren()[0].getChildren()[0].getSeverity());
    assertTrue(message(wls.validate()).contains("8.1 domain"));
    final File noConfig = Fixtures.tempDir("noconfig");
    Fixtures.write(new File(noConfig, "readme.txt"), "");
    wls.setDomainPath(new Path(noConfig.getPath()));
    // A folder without a config file is not a domain.
    assertTrue(message(wls.validate()).contains("is not a WebLogic domain"));

    wls.setDomainPath(new Path(domain.getPath()));
    final File boot = new File(domain, "servers/AdminServer/security/boot.properties");
    final String credentials = Fixtures.read(boot);
    boot.delete();
    // Without boot.properties the domain is refused; writing the old contents back makes it valid
    // again.
    assertTrue(message(wls.validate()).contains("boot.properties is missing"));
    Fixtures.write(boot, credentials);
    assertTrue(wls.validate().isOK());

    final File env = new File(domain, "bin/setDomainEnv.sh");
    // Pointing the domain's environment script at the 9.2 home must make validateCreatable report
    // a domain of another home.
    Fixtures.write(env, Fixtures.read(env).replace(Fixtures.wlHome10().getPath(), Fixtures.wlHome92().getPath()));
    assertTrue(message(((WeblogicServer) wls).validateCreatable()).contains("created for another WebLogic Server home"));
  }

  @Test
  public void usesTheStoredCredentialsWithoutBootProperties() throws Exception {
    final IRuntime runtime = Fixtures.runtime10();
    final File domain = domain(runtime, "stored", "weblogic", "weblogic");
    final IServerWorkingCopy wc = WebLogicServerUtil.createWebLogicServer(runtime, new Path(domain.getPath()));
    final IWeblogicServerWorkingCopy wls = (IWeblogicServerWorkingCopy) weblogic(wc);
    // With boot properties off, credentials come from server attributes; until those are set, the
    // password is still weblogic.
    wls.setBootPropUsed(false);
    assertEquals("weblogic", wls.getCredentialInfo().getPassword());
    ((ServerWorkingCopy) wc).setAttribute("weblogic_username", "deployer");
    ((ServerWorkingCopy) wc).setAttribute("weblogic_password", "0pen-Sesame");
    final String password = wls.getCredentialInfo().getPassword();
    assertEquals("deployer", wls.getCredentialInfo().getUsername());
    // Reading the password back gives a masked form rather than the plain text.
    assertFalse("the stored password is masked", password.equals("0pen-Sesame"));
    ((ServerWorkingCopy) wc).setAttribute("weblogic_password", password);
    // Storing the masked form as the attribute yields the plain password again, so the attribute
    // is expected to hold the masked value.
    assertEquals("0pen-Sesame", wls.getCredentialInfo().getPassword());
  }

  @Test
  public void answersForItsModules() throws Exception {
    final IRuntime runtime = Fixtures.runtime10();
    final IProject web = Fixtures.web("modweb", runtime);
    final IProject util = Fixtures.utility("modutil", runtime);
    final IProject ear = Fixtures.ear("modear", runtime, web, util);
    try {
      final IServerWorkingCopy wc = WebLogicServerUtil.createWebLogicServer(runtime,
        new Path(domain(runtime, "mods", "weblogic", "weblogic").getPath()));
      final IModule webModule = ServerUtil.getModule(web);
      final IModule earModule = ServerUtil.getModule(ear);
      // The ear can be added, is the root of its web module, and has two children, the web and
      // utility modules.
      assertTrue(wc.canModifyModules(new IModule[] { earModule }, null, null).isOK());
      assertEquals(earModule, wc.getRootModules(webModule, null)[0]);
      assertEquals(2, wc.getChildModules(new IModule[] { earModule }, null).length);
      final int port = weblogic(wc).getServerInfo().getPortNumber();
      final org.eclipse.wst.server.core.model.IURLProvider urls = (org.eclipse.wst.server.core.model.IURLProvider)
        wc.loadAdapter(org.eclipse.wst.server.core.model.IURLProvider.class, null);
      // A module's root URL is localhost with the domain's port and the module's context root.
      assertEquals("http://localhost:" + port + "/modweb", urls.getModuleRootURL(webModule).toString());
      // The domain path is kept so it can be restored after the empty and null cases below.
      final IPath domain = weblogic(wc).getDomainPath();
      ((IWeblogicServerWorkingCopy) weblogic(wc)).setDomainPath(Path.EMPTY);
      assertNull("no URL without a domain", urls.getModuleRootURL(webModule));
      ((IWeblogicServerWorkingCopy) weblogic(wc)).setDomainPath(null);
      // Setting null is read back as an empty path rather than null.
      assertTrue(weblogic(wc).getDomainPath().isEmpty());
      ((IWeblogicServerWorkingCopy) weblogic(wc)).setDomainPath(domain);

      final IRuntime runtime92 = Fixtures.createRuntime("com.bea.weblogic92", Fixtures.wlHome92(), "runtime92");
      try {
        final IServerWorkingCopy wc92 = WebLogicServerUtil.createWebLogicServer(runtime92,
          new Path(domain(runtime92, "old", "weblogic", "weblogic").getPath()));
        // A 9.2 server refuses a web module built for the 10.0 runtime.
        assertTrue(wc92.canModifyModules(new IModule[] { webModule }, null, null).getMessage()
          .contains("does not support"));
      } finally {
        runtime92.delete();
      }
    } finally {
      Fixtures.delete(ear, web, util);
    }
  }

  static String message(final IStatus status) {
    // Builds the message depth-first, joining with " / "; for example, a status "Publish failed"
    // with one child "No application folder" gives "Publish failed / No application folder".
    final StringBuilder sb = new StringBuilder(status.getMessage());
    for (IStatus child : status.getChildren()) {
      sb.append(" / ").append(message(child));
    }
    return sb.toString();
  }
}
