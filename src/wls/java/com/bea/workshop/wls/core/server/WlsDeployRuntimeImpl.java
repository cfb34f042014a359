/*
 * Hands out three helpers, each built new on every getter call, so their state is never shared
 * between callers. DeploymentHelper drives the deploy, redeploy and undeploy operations of the
 * server MBean over one cached JMX connector: initialize must come first, since connection() reads
 * the server's info; deployStart opens the connector and deployFinish closes it. EJBHelper parses
 * ejb-jar.xml and weblogic-ejb-jar.xml from a jar or an exploded folder and joins JNDI names to
 * beans by ejb-name. JspCompiler runs a separate JVM and keeps its combined output for
 * getCompilerOutputMessage.
 */
package com.bea.workshop.wls.core.server;

import com.bea.workshop.common.wtp.core.RuntimeBridgeUtil;
import com.bea.workshop.wls.core.WlsRuntimeUtil;
import com.bea.workshop.wls.core.server.internal.ErrorCode;
import com.bea.workshop.wls.core.server.internal.WeblogicServer;
import com.bea.workshop.wls.core.server.internal.util.ModuleUtil;
import com.bea.workshop.wls.core.server.model.IWeblogicDeployableModule;
import com.bea.workshop.wls.core.server.model.IWeblogicModule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.eclipse.wst.server.core.internal.Server;
import org.eclipse.wst.server.core.model.ServerBehaviourDelegate;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The WebLogic side of the tools, loaded on the class loader of a WebLogic runtime (from
 * wls-core-wls10.jar or wls-core-wls9.jar): deploys through the server's JMX management, reached
 * with the t3 protocol of the runtime's weblogic.jar, reads the domain's boot.properties, lists the
 * EJBs of a jar and runs the runtime's JSP compiler (weblogic.jspc).
 */
@SuppressWarnings("restriction")
public class WlsDeployRuntimeImpl implements IWlsDeployRuntime
{
	/** The server's management MBean. */
	private static final String SERVER_MBEAN = "com.bea:Name=Server,Type=Management";
	/**
	 * Signatures for MBeanServerConnection.invoke, one class name per argument, in order; each
	 * must match the argument array built next to it in deploy, redeploy and undeploy.
	 */
	private static final String[] NAME_AND_PATH = { String.class.getName(), String.class.getName() };
	private static final String[] NAME = { String.class.getName() };
	/**
	 * String[].class.getName() gives the JVM array name, which is the form a JMX signature uses
	 * for an array parameter.
	 */
	private static final String[] NAME_AND_MODULES = { String.class.getName(), String[].class.getName() };

	public IJ2EEDeploymentHelper getJ2EEDeploymentHelper()
	{
		return new DeploymentHelper();
	}

	public IEJBHelper getEJBHelper()
	{
		return new EJBHelper();
	}

	public IJspCompiler getJspCompiler()
	{
		return new JspCompiler();
	}

	/** Opens a management connection to the server at host:port. */
	static JMXConnector connect(String host, int port, CredentialInfo cred) throws IOException
	{
		// The credentials go as a two-element String[] of username and password; a null cred
		// throws NullPointerException here, before any connection is tried.
		Map<String, Object> env = new HashMap<String, Object>();
		env.put(JMXConnector.CREDENTIALS, new String[] { cred.getUsername(), cred.getPassword() });
		env.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, "weblogic.management.remote");
		// The provider package is searched on this class's loader, so the t3 provider is found in
		// the runtime's jar rather than on the IDE's class path.
		env.put(JMXConnectorFactory.PROTOCOL_PROVIDER_CLASS_LOADER, WlsDeployRuntimeImpl.class.getClassLoader());
		return JMXConnectorFactory.connect(new JMXServiceURL("t3", host, port), env);
	}

	private static final class DeploymentHelper implements IJ2EEDeploymentHelper
	{
		/**
		 * The WeblogicServer given by initialize; connection() dereferences it, so every operation
		 * needs initialize first.
		 */
		private WeblogicServer server;
		/**
		 * Opened lazily by connection() and reused by every later operation until deployFinish
		 * closes it.
		 */
		private JMXConnector connector;

		public void initialize(WeblogicServer server)
		{
			this.server = server;
		}

		public void deployStart(IProgressMonitor monitor) throws CoreException
		{
			connection();
		}

		public void deployFinish(IProgressMonitor monitor)
		{
			if (connector != null)
			{
				try
				{
					connector.close();
				}
				catch (IOException e)
				{
					// the connection is dropped anyway
				}
				// Reset so that a later connection() opens a new connector instead of reusing the
				// closed one.
				connector = null;
			}
		}

		/**
		 * Deploys the server's auto-generated EAR of web modules, or undeploys it when the list has
		 * no web module.
		 */
		public void deployAutoGenerateEarApplication(Server server, List<IWeblogicModule> list,
				IProgressMonitor monitor) throws CoreException
		{
			String name = "_workshop_auto_generated_ear_";
			boolean hasWeb = false;
			for (IWeblogicModule module : list)
			{
				// Modules of kind REMOVED don't count: a list holding only a removed web module
				// and an EJB leaves hasWeb false and undeploys the EAR.
				if (module.getKind() != ServerBehaviourDelegate.REMOVED && ModuleUtil.isWebModule(module.getModule()))
					hasWeb = true;
			}
			if (!hasWeb)
			{
				// undeploy returns false without a remote call when the name isn't deployed, so
				// this is harmless when there is no EAR.
				undeploy(name, monitor);
				return;
			}
			// The parameter server hides the field, so this.server is needed to reach the
			// WeblogicServer; the path is the temp folder, then the domain name, then the EAR
			// name.
			IPath path = server.getTempDirectory().append(this.server.getServerInfo().getDomainName()).append(name);
			deploy(name, path.toOSString());
		}

		public void deploy(IWeblogicModule module, IProgressMonitor monitor) throws CoreException
		{
			// The module must be an IWeblogicDeployableModule; any other kind throws
			// ClassCastException.
			deploy(module.getDeployName(), ((IWeblogicDeployableModule)module).getDeploymentPath().toOSString());
		}

		/** Deploys the folder under the name, or redeploys it when the name is deployed already. */
		private void deploy(String name, String path) throws CoreException
		{
			// The path is sent only on a first deploy; a redeploy sends just the name and an empty
			// module array.
			if (isDeployed(name))
				invoke("redeploy", new Object[] { name, new String[0] }, NAME_AND_MODULES);
			else
				invoke("deploy", new Object[] { name, path }, NAME_AND_PATH);
		}

		/** A module of an application is redeployed on its own, within its application. */
		public void redeploy(IWeblogicModule module, IProgressMonitor monitor) throws CoreException
		{
			// A module with a parent is redeployed by the parent's deploy name with only its own
			// name in the module array; a top-level module goes through deploy, which itself picks
			// deploy or redeploy.
			if (module.getParent() != null)
				invoke("redeploy", new Object[] { module.getParent().getDeployName(),
						new String[] { module.getDeployName() } }, NAME_AND_MODULES);
			else
				deploy(module, monitor);
		}

		public boolean undeploy(String key, IProgressMonitor monitor) throws CoreException
		{
			// False means nothing was deployed under the key and no operation ran; a failed
			// undeploy throws instead of returning.
			if (!isDeployed(key))
				return false;
			invoke("undeploy", new Object[] { key }, NAME);
			return true;
		}

		public boolean undeploy(IWeblogicModule module, IProgressMonitor monitor) throws CoreException
		{
			return undeploy(module.getDeployName(), monitor);
		}

		public String[] getModules(IProgressMonitor monitor) throws CoreException
		{
			try
			{
				// The cast assumes the Applications attribute is a String[]; any failure,
				// including a failed login in connection(), is wrapped in a CoreException.
				return (String[])connection().getAttribute(new ObjectName(SERVER_MBEAN), "Applications");
			}
			catch (Exception e)
			{
				throw new CoreException(CorePlugin.createErrorStatus(e.getMessage(), e));
			}
		}

		public String getAvailableModuleNames(IProgressMonitor monitor) throws CoreException
		{
			StringBuilder names = new StringBuilder();
			// The names are joined with commas, such as {"a", "b"} giving "a,b"; no applications
			// give "".
			for (String name : getModules(monitor))
				names.append(names.length() == 0 ? "" : ",").append(name);
			return names.toString();
		}

		/**
		 * Logs in with the server's credentials and checks that the domain and server answering on
		 * its port are the configured ones; the status code says what failed (ErrorCode).
		 */
		public IStatus validateRemote(WeblogicServer server)
		{
			// Uses the server passed in and its own connector, never the cached field, and closes
			// it in finally, so it works without initialize and leaves an open deploy session
			// alone.
			ServerInfo info = server.getServerInfo();
			CredentialInfo cred = server.getCredentialInfo();
			if (info == null)
				return CorePlugin.createErrorStatus(CorePlugin.getString("errorServerConfigProbe"), null,
						ErrorCode.ERR_CONN_UNKNOWN);
			if (cred == null)
				return CorePlugin.createErrorStatus(CorePlugin.getString("errorServerCredentialMissing"), null,
						ErrorCode.ERR_CONN_AUTH);
			JMXConnector c = null;
			try
			{
				c = connect(info.getHostName(), info.getPortNumber(), cred);
				MBeanServerConnection mbs = c.getMBeanServerConnection();
				ObjectName name = new ObjectName(SERVER_MBEAN);
				String domain = (String)mbs.getAttribute(name, "DomainName");
				String serverName = (String)mbs.getAttribute(name, "Name");
				// The domain is checked before the server name, so when both differ only the
				// domain mismatch is reported; a null attribute throws here and ends as
				// ERR_CONN_UNKNOWN.
				if (!domain.equals(info.getDomainName()))
					return CorePlugin.createErrorStatus(CorePlugin.getString("errorServerDomainMismatched",
							info.getPortNumber(), domain), null, ErrorCode.ERR_CONN_DOMAIN_MISMATCHED);
				if (!serverName.equals(info.getServerName()))
					return CorePlugin.createErrorStatus(CorePlugin.getString("errorServerNameMismatched",
							info.getPortNumber(), serverName), null, ErrorCode.ERR_CONN_SERVER_MISMATCHED);
				return CorePlugin.STATUS_OK;
			}
			catch (MalformedURLException e)
			{
				return CorePlugin.createErrorStatus(e.getMessage(), e, ErrorCode.ERR_CONN_DRIVER);
			}
			catch (SecurityException e)
			{
				return CorePlugin.createErrorStatus(e.getMessage(), e, ErrorCode.ERR_CONN_AUTH);
			}
			catch (Exception e)
			{
				// String.valueOf turns a null message into the text "null" instead of passing null
				// on.
				return CorePlugin.createErrorStatus(String.valueOf(e.getMessage()), e, ErrorCode.ERR_CONN_UNKNOWN);
			}
			finally
			{
				if (c != null)
				{
					try
					{
						c.close();
					}
					catch (IOException e)
					{
						// closed anyway
					}
				}
			}
		}

		public String getAdminUsername(String domainPath, String serverName) throws CoreException
		{
			// Null when boot.properties has no such key; a missing or unreadable file throws
			// instead.
			return bootProperties(domainPath, serverName).getProperty("username");
		}

		public String getAdminPassword(String domainPath, String serverName) throws CoreException
		{
			return bootProperties(domainPath, serverName).getProperty("password");
		}

		private static Properties bootProperties(String domainPath, String serverName) throws CoreException
		{
			// For domainPath "/d" and server "AdminServer" this reads
			// /d/servers/AdminServer/security/boot.properties.
			File file = new File(domainPath, "servers/" + serverName + "/security/boot.properties");
			Properties props = new Properties();
			try
			{
				InputStream in = new FileInputStream(file);
				try
				{
					props.load(in);
				}
				finally
				{
					// Closed in finally so a failing load doesn't leave the file open.
					in.close();
				}
			}
			catch (IOException e)
			{
				throw new CoreException(CorePlugin.createErrorStatus(
						CorePlugin.getString("errorServerCredentialMissing"), e));
			}
			return props;
		}

		private boolean isDeployed(String name) throws CoreException
		{
			// Each check fetches the full application list from the server, so every deploy,
			// redeploy or undeploy costs one extra remote read.
			return Arrays.asList(getModules(null)).contains(name);
		}

		private void invoke(String operation, Object[] args, String[] signature) throws CoreException
		{
			try
			{
				connection().invoke(new ObjectName(SERVER_MBEAN), operation, args, signature);
			}
			catch (Exception e)
			{
				// The message names the operation, its first argument (the application name) and
				// the cause.
				throw new CoreException(CorePlugin.createErrorStatus(CorePlugin.getString("errorServerDeployOperation",
						operation, args[0], e.getMessage()), e));
			}
		}

		/** The connection opened by deployStart, or a new one. */
		private MBeanServerConnection connection() throws CoreException
		{
			// Outside the try, so a field server left null by a missing initialize throws
			// NullPointerException unwrapped.
			ServerInfo info = server.getServerInfo();
			if (info == null)
				throw new CoreException(CorePlugin.createErrorStatus(CorePlugin.getString("errorServerConfigProbe")));
			try
			{
				if (connector == null)
					connector = connect(info.getHostName(), info.getPortNumber(), server.getCredentialInfo());
				return connector.getMBeanServerConnection();
			}
			catch (Exception e)
			{
				throw new CoreException(CorePlugin.createErrorStatus(CorePlugin.getString("errorServerLogin",
						info.getHostName(), info.getPortNumber(), e.getMessage()), e));
			}
		}
	}

	private static final class EJBHelper implements IEJBHelper
	{
		/**
		 * The session and entity beans that META-INF/ejb-jar.xml of the jar declares, and those of
		 * the library archives, with the JNDI names of META-INF/weblogic-ejb-jar.xml.
		 */
		public List<EJBProperty> getEJBList(File jarFile, Library[] libs)
		{
			// The jar is read first, then each library in array order; within each archive all
			// session beans come before all entity beans.
			List<EJBProperty> list = new ArrayList<EJBProperty>();
			readEJBs(jarFile, list);
			if (libs != null)
			{
				for (Library lib : libs)
					readEJBs(new File(lib.libraryPath), list);
			}
			return list;
		}

		private static void readEJBs(File jar, List<EJBProperty> list)
		{
			try
			{
				Element ejbJar = descriptor(jar, "META-INF/ejb-jar.xml");
				// An archive without ejb-jar.xml adds nothing, even when it has a
				// weblogic-ejb-jar.xml.
				if (ejbJar == null)
					return;
				Map<String, String> jndi = new HashMap<String, String>();
				Element wlsEjbJar = descriptor(jar, "META-INF/weblogic-ejb-jar.xml");
				if (wlsEjbJar != null)
				{
					// The "*" namespace matches the element in any namespace, so descriptors with
					// or without one are read alike.
					NodeList beans = wlsEjbJar.getElementsByTagNameNS("*", "weblogic-enterprise-bean");
					for (int i = 0; i < beans.getLength(); i++)
						jndi.put(text(beans.item(i), "ejb-name"), text(beans.item(i), "jndi-name"));
				}
				for (String kind : new String[] { "session", "entity" })
				{
					// getElementsByTagNameNS searches all descendants, so any session or entity
					// element in the document is taken; other bean kinds are not listed.
					NodeList beans = ejbJar.getElementsByTagNameNS("*", kind);
					for (int i = 0; i < beans.getLength(); i++)
					{
						Node bean = beans.item(i);
						String name = text(bean, "ejb-name");
						// home, remote and local are null when the bean has no such child, and the
						// JNDI name is null when weblogic-ejb-jar.xml doesn't name the bean.
						list.add(new EJBProperty(name, text(bean, "home"), text(bean, "remote"), text(bean, "local"),
								jndi.get(name), jar.getAbsolutePath(), kind.equals("session"), kind.equals("entity")));
					}
				}
			}
			catch (Exception e)
			{
				// Any failure, such as a bad archive or malformed XML, is logged and the rest of
				// this archive is skipped; beans it already added stay in the list.
				CorePlugin.getLevelLog().log(CorePlugin.createErrorStatus(e.getMessage(), e));
			}
		}

		/** The root of a descriptor in a jar or an exploded folder; null without one. */
		private static Element descriptor(File jar, String path) throws Exception
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Needed because text() compares getLocalName, which gives null for elements parsed
			// without namespace support, so no child would ever match.
			factory.setNamespaceAware(true);
			if (jar.isDirectory())
			{
				File f = new File(jar, path);
				return f.isFile() ? factory.newDocumentBuilder().parse(f).getDocumentElement() : null;
			}
			// The stream is parsed into a full document before the zip is closed in finally, so
			// the returned element stays usable.
			ZipFile zip = new ZipFile(jar);
			try
			{
				ZipEntry entry = zip.getEntry(path);
				return entry == null ? null
						: factory.newDocumentBuilder().parse(zip.getInputStream(entry)).getDocumentElement();
			}
			finally
			{
				zip.close();
			}
		}

		private static String text(Node parent, String name)
		{
			// Only direct children are searched; the first match is returned trimmed, or null when
			// there is none.
			for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			{
				if (n instanceof Element && name.equals(n.getLocalName()))
					return n.getTextContent().trim();
			}
			return null;
		}
	}

	private static final class JspCompiler implements IJspCompiler
	{
		/**
		 * Empty until compile runs; each compile overwrites it.
		 */
		private String output = "";

		/**
		 * Runs weblogic.jspc of the project's WebLogic runtime on the web root with the runtime's
		 * JRE; returns its exit code, or -1 when it can't be run.
		 */
		public int compile(IProject project, File webroot, IProgressMonitor monitor)
		{
			try
			{
				org.eclipse.wst.common.project.facet.core.runtime.IRuntime runtime =
						ProjectFacetsManager.create(project).getPrimaryRuntime();
				File wlhome = WlsRuntimeUtil.getWlsRuntimePath(runtime);
				// Any exception on the way, such as a null adapter dereferenced below, ends in the
				// catch with -1.
				IWeblogicServerRuntime wsr = (IWeblogicServerRuntime)RuntimeBridgeUtil.bridge(runtime).loadAdapter(
						IWeblogicServerRuntime.class, null);
				IPath vm = wsr.getInstallationDefaultVMPath();
				// Without a default VM for the runtime, the JVM running the IDE is used.
				File javaHome = vm != null ? vm.toFile() : new File(System.getProperty("java.home"));
				// Runs <javaHome>/bin/java -cp <wlhome>/server/lib/weblogic.jar weblogic.jspc
				// -webapp <webroot>; stderr is merged into stdout, so reading one stream can't
				// stall on a full error pipe.
				Process p = new ProcessBuilder(new File(javaHome, "bin/java").getPath(), "-cp",
						new File(wlhome, "server/lib/weblogic.jar").getPath(), "weblogic.jspc", "-webapp",
						webroot.getAbsolutePath()).redirectErrorStream(true).start();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				InputStream in = p.getInputStream();
				byte[] buffer = new byte[4096];
				// All output is drained before waitFor, so the child can't block on a full pipe;
				// the loop ends when read returns -1 at end of stream.
				for (int n = in.read(buffer); n > 0; n = in.read(buffer))
					out.write(buffer, 0, n);
				// Decoded with the platform's default charset.
				output = out.toString();
				// The exit code of weblogic.jspc; an interrupted wait throws and is reported as
				// -1.
				return p.waitFor();
			}
			catch (Exception e)
			{
				// The exception's text becomes the output, so the caller can see why -1 was
				// returned.
				output = String.valueOf(e);
				return -1;
			}
		}

		public String getCompilerOutputMessage()
		{
			return output;
		}
	}
}
