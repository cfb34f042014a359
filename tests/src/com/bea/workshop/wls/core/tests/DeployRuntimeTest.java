package com.bea.workshop.wls.core.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bea.workshop.common.wtp.core.RuntimeBridgeUtil;
import com.bea.workshop.wls.core.WebLogicServerUtil;
import com.bea.workshop.wls.core.server.EJBProperty;
import com.bea.workshop.wls.core.server.IEJBHelper;
import com.bea.workshop.wls.core.server.IJ2EEDeploymentHelper;
import com.bea.workshop.wls.core.server.IJspCompiler;
import com.bea.workshop.wls.core.server.IWlsDeployRuntime;
import com.bea.workshop.wls.core.server.internal.ErrorCode;
import com.bea.workshop.wls.core.server.internal.WeblogicServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.junit.Test;

/** The WebLogic side of the tools, loaded on the runtime's class loader, against a running stand-in server. */
public class DeployRuntimeTest {

  /**
   * Shared by all three tests. The adapter comes from the runtime's bridge, not from the runtime
   * itself, and the cast assumes that what it returns implements IWlsDeployRuntime.
   */
  static IWlsDeployRuntime deployRuntime(final IRuntime runtime) {
    return (IWlsDeployRuntime) RuntimeBridgeUtil.bridge(runtime).getAdapter(IWlsDeployRuntime.class);
  }

  @Test
  public void checksTheRemoteServer() throws Exception {
    final IRuntime runtime = Fixtures.runtime10();
    final File domain = ServerTest.domain(runtime, "remote", "weblogic", "welcome1");
    final IServerWorkingCopy wc = WebLogicServerUtil.createWebLogicServer(runtime, new Path(domain.getPath()));
    final WeblogicServer server = (WeblogicServer) wc.loadAdapter(WeblogicServer.class, null);
    final IJ2EEDeploymentHelper helper = deployRuntime(runtime).getJ2EEDeploymentHelper();
    helper.initialize(server);
    // The check runs before startServer, so nothing is listening yet and the connection error is
    // the expected result.
    assertEquals(ErrorCode.ERR_CONN_UNKNOWN, helper.validateRemote(server).getCode());
    final Process p = Fixtures.startServer(domain, null);
    try {
      assertTrue(helper.validateRemote(server).isOK());
      // A freshly created domain has nothing deployed, so no modules are listed.
      assertEquals(0, helper.getModules(null).length);

      final File boot = new File(domain, "servers/AdminServer/security/boot.properties");
      // The running server read its credentials once, at start, so changing boot.properties now
      // makes the helper send the wrong password. This shows the helper reads the file on each
      // validation.
      Fixtures.write(boot, "username=weblogic\npassword=wrong\n");
      assertEquals(ErrorCode.ERR_CONN_AUTH, helper.validateRemote(server).getCode());
      // Restored so that the later checks get past authentication and reach the name comparisons.
      Fixtures.write(boot, "username=weblogic\npassword=welcome1\n");
      final File config = new File(domain, "config/config.xml");
      final String xml = Fixtures.read(config);
      // The server process keeps reporting the domain name it started with, "remote", so the
      // edited file no longer matches it.
      Fixtures.write(config, xml.replace("<name>remote</name>", "<name>other</name>"));
      assertEquals(ErrorCode.ERR_CONN_DOMAIN_MISMATCHED, helper.validateRemote(server).getCode());
      // This writes from the original xml, so the domain name is back to "remote" and only the
      // admin server name differs. The folder is renamed too, so that boot.properties stays under
      // the server that config.xml now names.
      Fixtures.write(config, xml.replace("AdminServer", "ManagedServer"));
      new File(domain, "servers/AdminServer").renameTo(new File(domain, "servers/ManagedServer"));
      assertEquals(ErrorCode.ERR_CONN_SERVER_MISMATCHED, helper.validateRemote(server).getCode());
    } finally {
      Fixtures.stopServer(p);
    }
  }

  @Test
  public void listsTheEjbsOfAJar() throws Exception {
    final File jar = new File(Fixtures.tempDir("ejb"), "orders.jar");
    final ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar));
    // One session bean with a remote home and interface, and one entity bean with only a local
    // interface.
    zip.putNextEntry(new ZipEntry("META-INF/ejb-jar.xml"));
    zip.write(("<ejb-jar xmlns=\"http://java.sun.com/xml/ns/j2ee\"><enterprise-beans>"
      + "<session><ejb-name>Orders</ejb-name><home>shop.OrdersHome</home><remote>shop.Orders</remote>"
      + "<ejb-class>shop.OrdersBean</ejb-class></session>"
      + "<entity><ejb-name>Item</ejb-name><local>shop.ItemLocal</local></entity>"
      + "</enterprise-beans></ejb-jar>").getBytes("UTF-8"));
    // Only Orders gets a JNDI name, so its remote JNDI name can be checked against "ejb/Orders".
    zip.putNextEntry(new ZipEntry("META-INF/weblogic-ejb-jar.xml"));
    zip.write(("<weblogic-ejb-jar><weblogic-enterprise-bean><ejb-name>Orders</ejb-name>"
      + "<jndi-name>ejb/Orders</jndi-name></weblogic-enterprise-bean></weblogic-ejb-jar>").getBytes("UTF-8"));
    zip.close();
    final IEJBHelper helper = deployRuntime(Fixtures.runtime10()).getEJBHelper();
    final List<EJBProperty> ejbs = helper.getEJBList(jar, new IEJBHelper.Library[0]);
    // The beans are expected in the order ejb-jar.xml declares them: Orders first, then Item.
    assertEquals(2, ejbs.size());
    assertEquals("Orders", ejbs.get(0).ejbName);
    assertEquals("shop.OrdersHome", ejbs.get(0).remoteHomeName);
    assertEquals("ejb/Orders", ejbs.get(0).jndiNameRemote);
    assertTrue(ejbs.get(0).sessionBean && ejbs.get(1).entityBean);
    assertEquals("shop.ItemLocal", ejbs.get(1).localClassName);
  }

  @Test
  public void compilesTheJspPagesOfAWebProject() throws Exception {
    final IProject web = Fixtures.web("jspweb", Fixtures.runtime10());
    try {
      final File root = web.getFolder("WebContent").getLocation().toFile();
      Fixtures.write(new File(root, "index.jsp"), "<html><% int i = 0; %></html>");
      final IJspCompiler compiler = deployRuntime(Fixtures.runtime10()).getJspCompiler();
      // A result of 0 means every page compiled; the message reports each page by name.
      assertEquals(0, compiler.compile(web, root, null));
      assertTrue(compiler.getCompilerOutputMessage().contains("index.jsp: ok"));
      // The scriptlet lacks its closing "%>".
      Fixtures.write(new File(root, "broken.jsp"), "<html><% int i = 0; </html>");
      // index.jsp is still in the folder, so the result covers the whole folder: one bad page is
      // enough to return 1.
      assertEquals(1, compiler.compile(web, root, null));
      assertTrue(compiler.getCompilerOutputMessage().contains("broken.jsp: unterminated scriptlet"));
      assertNotNull(web.getAdapter(IWlsDeployRuntime.class));
    } finally {
      Fixtures.delete(web);
    }
    // A runtime of the plain server core type, not WebLogic, built on an empty temporary folder.
    final IRuntime generic = Fixtures.createRuntime("org.eclipse.jst.server.core.runtimeType", Fixtures.tempDir("jre"),
      "generic");
    final IProject plain = Fixtures.project("genericjava", generic);
    try {
      // Projects on a runtime that is not WebLogic must not get the WebLogic tools.
      assertNull("no WebLogic tools on another runtime", plain.getAdapter(IWlsDeployRuntime.class));
    } finally {
      Fixtures.delete(plain);
      generic.delete();
    }
  }
}
