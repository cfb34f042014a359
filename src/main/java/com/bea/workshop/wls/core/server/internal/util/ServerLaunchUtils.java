/*
 * Static helpers that a WebLogic server launch uses to find web projects among a server's modules,
 * build the URL to open from an EAR's web context root, and list build path locations that fall
 * outside the web root's WEB-INF. They also drive workbench UI: a browser, a console, info dialogs
 * and the error log view. UI work is posted to the SWT display thread with asyncExec or syncExec,
 * so callers may run on any thread. Two pieces of static state are shared: a web folder mapping
 * helper, looked up lazily from an extension point and cached with a flag, and a map from server
 * id to module that setModuleToLaunch writes and getModuleToLaunch reads.
 */
package com.bea.workshop.wls.core.server.internal.util;

import com.bea.workshop.wls.core.WebLogicServerUtil;
import com.bea.workshop.wls.core.server.CorePlugin;
import com.bea.workshop.wls.core.server.internal.IWebFolderMappingHelper;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jst.j2ee.internal.project.J2EEProjectUtilities;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.progress.IWorkbenchSiteProgressService;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.common.componentcore.resources.IVirtualReference;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.ServerCore;
import org.eclipse.wst.server.core.internal.UpdateServerJob;

public class ServerLaunchUtils {
	
	public static final String ID_WORKSHOP_STUDIO_CONSOLE = "BEA Workshop Console";
	
	public static final String ATTR_VM_CONNECTOR_ID = "ATTR_VM_CONNECTOR_ID";
	/**
	 * Launch configuration attribute holding the URL that openInBrowser opens; a configuration
	 * without it yields an empty string.
	 */
	public static final String DEFAULT_URL="DEFAULT_URL";
	public static final String ATTR_ATTACH_DEBUG = "attachDebug";
	public static final String ID_WIDE_SOCKET_ATTACH_VM_CONNECTOR = "wideSocketAttachConnector";
	public static final String LAUNCH_BROWSER_AFTER_START = "LAUNCH_BROWSER_AFTER_START";


	/**
	 * Returns right after posting the work, so the browser opens later on the display thread; a
	 * null configuration does nothing.
	 */
	public static void openInBrowser(ILaunchConfiguration configuration) {
		if (configuration == null)return;
		try
		{
			
			// Read before posting and kept final so the anonymous Runnable can capture it.
			final String openURL = configuration.getAttribute(ServerLaunchUtils.DEFAULT_URL, ""); 

			Display.getDefault().asyncExec
			(
					new Runnable(){
						public void run() {
							// Any failure here, such as a malformed URL or missing browser
							// support, is caught and ignored, so the caller gets no signal.
							try {
								IWorkbenchBrowserSupport browserSupport =PlatformUI.getWorkbench().getBrowserSupport();
								IWebBrowser browser = browserSupport.createBrowser(IWorkbenchBrowserSupport.LOCATION_BAR | IWorkbenchBrowserSupport.NAVIGATION_BAR, null, null, null);
								browser.openURL(new URL(openURL));
							} catch (Exception ex) {
								
							}
						}

					}
			);
		}
		catch(Exception e)
		{
			
		}
	}

	/**
	 * Linear search by name, returning the first console with that name cast to MessageConsole. A
	 * console with that name of another type makes the cast throw ClassCastException. When none
	 * matches, a new console is created and registered, so later calls with the same name return
	 * that same instance.
	 */
	public static  MessageConsole findConsole(String name) {


		ConsolePlugin plugin = ConsolePlugin.getDefault();
		IConsoleManager conMan = plugin.getConsoleManager();
		IConsole[] existing = conMan.getConsoles();
		for (int i = 0; i < existing.length; i++)
			if (name.equals(existing[i].getName()))
				return (MessageConsole) existing[i];
		//no console found, so create a new one
		MessageConsole myConsole = new MessageConsole(name, null);
		IConsole[] cs = new IConsole[1];
		cs[0]= myConsole;
		conMan.addConsoles(cs);
		return myConsole;
	}



	/**
	 * Only modules that are the internal Module implementation are considered; others are skipped
	 * silently. A module with the web facet contributes its own project. Any other module
	 * contributes those of its direct children that have the web facet, one level deep. The same
	 * project can appear twice if several modules lead to it.
	 */
	public static List<IProject> findAllWebProject(IServer server) {

		ArrayList<IProject> list = new ArrayList<IProject>();

		IModule[] modules = server.getModules();
		for (int i=0; i< modules.length; i++)
		{
			if (modules[i] instanceof org.eclipse.wst.server.core.internal.Module){
				org.eclipse.wst.server.core.internal.Module module = (org.eclipse.wst.server.core.internal.Module)modules[i];

				if (FacetUtil.hasWebFacet(module)) {
					list.add(module.getProject());
				}
				else {
					FacetUtil.hasEarFacet(module);
					IModule[] childModules = module.getChildModules(new NullProgressMonitor());
					for (IModule m : childModules)
					{
						if (FacetUtil.hasWebFacet(m)) {
							list.add(m.getProject());

						}
					}
				}

			}
		}

		return list;
	}

	/**
	 * Walks modules in server order: a web project is returned at once, and an EAR is searched for
	 * its first referenced web project. An EAR without one falls through to the next module.
	 * Returns null when no module yields a web project.
	 */
	public static IProject getFirstWebModuleInServer(IServer server) {
		IModule[] modules = server.getModules();
		if (modules != null && modules.length > 0) {
			for(int i = 0; i < modules.length; i++) {
				IProject project = modules[i].getProject();
				if (project != null) {
					String projectType = J2EEProjectUtilities.getJ2EEProjectType(project);
					if ("jst.web".equals(projectType)) {
						return project;
					}
					if ("jst.ear".equals(projectType)) {
						IProject webProj = getFirstWebProjectInEar(project);
						if (webProj != null) {
							return webProj;
						}
					}
					
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the first referenced component whose project type is web, in the EAR's reference
	 * order, or null.
	 */
	private static IProject getFirstWebProjectInEar(IProject project) {
		IVirtualComponent earComp = ComponentCore.createComponent(project);
		IVirtualReference[] refs = earComp.getReferences();
		for(int i = 0; i < refs.length; i++) {
			IVirtualComponent c = refs[i].getReferencedComponent();
			IProject p = c.getProject();
			String projectType = J2EEProjectUtilities.getJ2EEProjectType(p);
			if ("jst.web".equals(projectType)) {
				return p;
			}
		}
		return null;
	}
	
	/**
	 * Appends the context root of the EAR's first web reference, adding a leading slash when
	 * absent. Example: baseURL "B" with context root "app" or "/app" gives "B/app". With no web
	 * reference, baseURL is returned unchanged.
	 */
	public static String findOpenURLFromEAProject(String baseURL, IProject earProject) {
		String ctxRoot = null;
		IVirtualComponent earComp = ComponentCore.createComponent(earProject);
		IVirtualReference[] refs = earComp.getReferences();
		for(int i = 0; i < refs.length; i++) {
			IVirtualComponent c = refs[i].getReferencedComponent();
			IProject p = c.getProject();
			String projectType = J2EEProjectUtilities.getJ2EEProjectType(p);
			if ("jst.web".equals(projectType)) {
				ctxRoot = J2EEProjectUtilities.getServerContextRoot(p);
				break;
			}
		}
		
		if (ctxRoot != null) {
			return baseURL + (ctxRoot.startsWith("/") ? ctxRoot : "/" + ctxRoot);
		} else {
			return baseURL;
		}
	}

	/**
	 * Appends a URL for each regular file directly in the folder whose name ends with ".jar",
	 * matched case-sensitively and without recursion. A missing folder or a null listing (not a
	 * directory, or an I/O error) leaves the list unchanged.
	 */
	public static void addJarFilesFromFolder (File folder,  List<URL> list) {

		if (!folder.exists()) {
			return;
		}
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		for(int i=0; i<files.length;i++)	{
			if (files[i].isFile() && files[i].getName().endsWith(".jar")) {
				try {
					list.add(files[i].toURL());
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public static void cleanUpWebXml(File file) {
		
	}

	/**
	 * With no helper registered this returns a new empty map. Otherwise the helper's own map is
	 * returned as is.
	 */
	public static Map<String, String> getFolderMapping(IProject project) {
		HashMap<String, String> ret = new HashMap<String, String>();
		IWebFolderMappingHelper helper = getWebFolderMappingHelper();
		if (helper == null) {
			return ret;
		}
		
		return helper.getFolderMapping(project);
	}

	/**
	 * True for zero or one entries.
	 */
	public static boolean isSingleRootMapping(Map<String, String> map) {
		return map.size() == 1 || map.size() == 0;
	}
	
	/**
	 * Cleared once the lookup fails, so the extension registry is not queried again for the rest
	 * of the class's lifetime.
	 */
	private static boolean hasWebFolderMappingHelper = true;
	private static IWebFolderMappingHelper webFolderMappingHelper = null;
	private static String WEB_FOLDER_MAPPING_HELPER_EXT_POINT = "com.bea.workshop.wls.core.webFolderMappingHelper";
	
	/**
	 * Only the first configuration element of the extension point is used, and its "class"
	 * attribute is instantiated. No elements, an object of the wrong type, or a CoreException
	 * clears the flag, and this and every later call return null. A successful result is cached
	 * and returned without another lookup.
	 */
	private static IWebFolderMappingHelper getWebFolderMappingHelper() {
		if (!hasWebFolderMappingHelper) {
			return null;
		}
		if (webFolderMappingHelper == null) {
			IExtensionRegistry registry = Platform.getExtensionRegistry();
			IExtensionPoint extPoint = registry.getExtensionPoint(WEB_FOLDER_MAPPING_HELPER_EXT_POINT);
			IConfigurationElement[] configs = extPoint.getConfigurationElements();
			if (configs.length == 0) {
				hasWebFolderMappingHelper = false;
			} else {
				try {
					Object obj = configs[0].createExecutableExtension("class");
					if (obj instanceof IWebFolderMappingHelper) {
						webFolderMappingHelper = (IWebFolderMappingHelper)obj;
					} else {
						hasWebFolderMappingHelper = false;
					}
				} catch (CoreException e) {
					hasWebFolderMappingHelper = false;
					e.printStackTrace();
				}
			}
		}
		return webFolderMappingHelper;
	}
	
	/**
	 * Container path fragments matched by substring in checkProjectBuildPath; entries of matching
	 * containers are left out of its report.
	 */
	public static final String J2EE_CP = "com.bea.wstudio.j2ee.container";
	public static final String OBSOLETE_J2EE_CP = "J2ee.runtime.m7";
	
	/**
	 * Returns the file URL of the first source folder whose runtime path is exactly "/WEB-INF", in
	 * the map's iteration order. Example: an entry "/ws/P/WebContent/WEB-INF" mapped to "/WEB-INF"
	 * gives the URL of that folder. Returns null when no entry matches.
	 */
	public static URL resolveUri(Map<String, String> folderMap, String webUrl) {
		
	    Set<String> keys = folderMap.keySet();
	    Iterator<String> itSourcePath = keys.iterator();
	    while (itSourcePath.hasNext()) {
	    		String sourcePath = itSourcePath.next();
	    		String rtPath = folderMap.get(sourcePath);
	    		if (rtPath.equals("/WEB-INF")) {
	    			try {
						return new File(sourcePath).toURL();
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
	    		}
	    		
	    }
		return null;
	}
	/**
	 * Source output folders are checked as well.
	 */
	public static String checkProjectBuildPath (IProject p) {
		return checkProjectBuildPath(p, false);
	}
	/**
	 * Returns the build path locations that are not under the web root's WEB-INF/classes or
	 * WEB-INF/lib, one per line, or an empty string when none are found. The first pass collects
	 * the entries of known server, JRE and workshop containers so they can be excluded. The second
	 * pass walks the resolved classpath and reports the remaining entries.
	 */
	public static String checkProjectBuildPath (IProject p, boolean ignoreSrcOutput) {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IJavaProject proj = JavaCore.create(p);
		IVirtualComponent c = ComponentCore.createComponent(p);
		// Workspace-relative full path of the component's root folder, e.g.
		// "/WebApplication1/WebContent".
		IPath webRoot = c.getRootFolder().getUnderlyingResource().getFullPath();
		StringBuffer cpOutsideWEBINF = new StringBuffer();
		try{
			/*
			 * Make a hash table to store all container paths that point to J2EE container
			 */
			Hashtable excludedCpList = new Hashtable();
			IClasspathEntry[] cpEntries = proj.getRawClasspath();
			for (int i =0; i< cpEntries.length; i++) {
				IClasspathEntry cp = cpEntries[i];
				if (cp.getEntryKind() == IClasspathEntry.CPE_CONTAINER) {
		            IPath containerPath = cp.getPath();
					String containerName = containerPath.toString();
					// A match anywhere in the container path counts.
					if ( containerName.indexOf("org.eclipse.jst.j2ee.internal.web.container") >= 0
						|| containerName.indexOf("org.eclipse.jst.server.core.container") >= 0
						|| containerName.indexOf("org.eclipse.jdt.launching.JRE_CONTAINER") >= 0
			            || containerName.indexOf("com.bea.workshop") >= 0
			            || containerName.indexOf("com.bea.wlp") >= 0
			            || containerName.indexOf(J2EE_CP) >= 0
			            || containerName.indexOf(OBSOLETE_J2EE_CP) >= 0) {

						// An unresolved container gives null and excludes nothing.
						IClasspathContainer cpc = JavaCore.getClasspathContainer(containerPath, proj);
			            if (cpc != null) {
							IClasspathEntry[] es = cpc.getClasspathEntries();
							for (int j = 0; j < es.length; j++) {
			                    excludedCpList.put(es[j].getPath().toString(),"");
			                }
						}
					} else {
		                // Entries of other containers are not excluded, so the second pass checks
		                // them like any library.
		                System.out.println(containerName);
		            }
				}
			}

			/*
			 * Check if the source build paths point to a folder in WEB_INF
			 */
			IClasspathEntry[] allCpEntries = proj.getResolvedClasspath(true);
			for(int i = 0; i < allCpEntries.length; i++){
				IClasspathEntry cpe = allCpEntries[i];
				if (cpe.getEntryKind() == IClasspathEntry.CPE_SOURCE) {
					IPath outputPath = cpe.getOutputLocation();
					if (outputPath==null) {
						outputPath = proj.getOutputLocation();
					}

					// With webRoot "/WebApplication1/WebContent", "/WebApplication1/build" is
					// reported, while ".../WebContent/WEB-INF/classes" is not.
					String path = outputPath.toString(); //   /WebApplication1/build
					if (!ignoreSrcOutput) {
						if (!isPathInWEBINF(path, webRoot.toString())) {
							
							// add the prompt only if it's not already in the output list
							if (cpOutsideWEBINF.indexOf(path) < 0) {
								cpOutsideWEBINF.append(path + "\n");
							}
						};
					}
				} else {
					if (cpe.getEntryKind() == IClasspathEntry.CPE_VARIABLE) {
						cpe = JavaCore.getResolvedClasspathEntry(cpe);
					} else if (cpe.getEntryKind() == IClasspathEntry.CPE_PROJECT) {

        				// The project is looked up by the last segment of the entry path.
        				IProject refProject = workspace.getRoot().getProject(cpe.getPath().lastSegment());
        				// A project that this component already references is skipped, including
        				// the path check below.
        				IVirtualReference ref = c.getReference(refProject.getName());
				        if (ref != null) {
                            // skip projects already referenced by the component
                            continue;
						}

        				IJavaProject refProj = JavaCore.create(refProject);
                        try {
                            // Every runtime classpath entry of the referenced project is appended
                            // with no WEB-INF or duplicate check; a failure is printed and the
                            // loop goes on.
                            String[] clsPath = JavaRuntime.computeDefaultRuntimeClassPath(refProj);
                            for(int j = 0; j < clsPath.length; j++) {
                                cpOutsideWEBINF.append(clsPath[j] + "\n");
                            }
                        } catch (CoreException ex) {
                            ex.printStackTrace();
                        }

					}

					// Project entries reach this check too, with their own path such as
					// "/OtherProj".
					String cpath = cpe.getPath().toString();
					if (excludedCpList.get(cpath) == null){
						if (!isPathInWEBINF(cpath, webRoot.toString())) {
							cpOutsideWEBINF.append(cpe.getPath() + "\n");
						}
					}
				}
			}
		}
		catch (JavaModelException jm) {
			
		}

        return cpOutsideWEBINF.toString();
	}

    /*
     * Check if a path is in the WEB-INF folder
     */
    private static boolean isPathInWEBINF(String strPath, String webRoot) {
        // Substring test: "/P/WebContent/WEB-INF/lib/a.jar" with webRoot "/P/WebContent" is
        // inside; a path containing only "/WEB-INF/src" is not.
        if (strPath.indexOf(webRoot + "/WEB-INF/classes") < 0 &&
        		strPath.indexOf(webRoot + "/WEB-INF/lib") < 0) {
            return false;
        }
        return true;
    }

	/**
	 * Uses the same search as getFirstWebModuleInServer, EAR contents included.
	 */
	public static boolean hasWebModule(IServer server) {
		IProject webProject = getFirstWebModuleInServer(server);
		return webProject != null;
	}

	/**
	 * Blocks the caller until the user closes the dialog, since syncExec waits for the display
	 * thread. No connect map, or a CoreException while reading it, shows nothing.
	 */
	public static void confirmRemoteServerRunning(ILaunchConfiguration config) {
		try {
			Map connectMap = config.getAttribute(IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP, (Map) null);
			if (connectMap != null) {
				// Concatenating with an empty string turns a missing key into the text "null"
				// rather than failing.
				final String hostName = "" + connectMap.get("hostname");
				final String portNum = "" + connectMap.get("port");
				Display.getDefault().syncExec(new Runnable() {
			        public void run() {
						String title = CorePlugin.getResourceString("workshopDilaogTitle");
						String msg = 
								"Starting debugger attaching to remote server " + hostName + "\n" +
								"Please make sure the server is running and listening\n" +
								"for transport dt_socket at address: " + portNum;
						 MessageDialog.openInformation(Display.getDefault().getActiveShell(), title, msg);
			        }
				});
			}
		} catch (CoreException e) {
				
		}
	}

	
	/**
	 * Looks up both the title and the message as resource keys, then blocks until the dialog is
	 * closed.
	 */
	private void openDialog(final String messageId) {
		Display.getDefault().syncExec(new Runnable() {
	        public void run() {
				String title = CorePlugin.getResourceString("workshopDilaogTitle");
	            String message = CorePlugin.getResourceString(messageId);
                MessageDialog.openInformation(Display.getDefault().getActiveShell(), title, message);
	        }
		});
	}

	private void cleanUpWebXml() {

	}
	
	/**
	 * Holds one module per server id; a later call replaces the earlier one, and this class never
	 * removes entries.
	 */
	private static Map<String, IModule> serverModuleMap = new HashMap<String, IModule>();
	
	public static void setModuleToLaunch (IServer server, IModule module) {
		serverModuleMap.put(server.getId(), module);
	}
	
	public static IModule getModuleToLaunch (IServer server) {
		
		// Returns null both when nothing was set and when null was stored.
		return serverModuleMap.get(server.getId());
	}
	
	/**
	 * Schedules one UpdateServerJob for each server that WebLogicServerUtil identifies; the jobs
	 * run in the background, so this returns before any state is refreshed.
	 */
	public static void updateWlsServerState() {
		IServer[] servers = ServerCore.getServers();
		for (int i = 0; i <  servers.length; i ++)
		{
			IServer server = servers[i];
			if (WebLogicServerUtil.isWebLogicServer(server))
			{
				UpdateServerJob job = new UpdateServerJob(server);
				job.schedule();
			}
		}
		
	}

	public static final String ERROR_LOG_VIEW_ID = "org.eclipse.pde.runtime.LogView";
	
	/**
	 * Runs later on the display thread. An open view is raised when bringToFront is true,
	 * otherwise its tab is only flagged as changed. A closed view is opened with showView.
	 * Failures, such as having no active window, are printed.
	 */
	public static void showLogView(final boolean bringToFront) {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				try {
					IWorkbench workbench = PlatformUI.getWorkbench();
					IWorkbenchWindow workbenchWindow = workbench.getActiveWorkbenchWindow();
					IWorkbenchPage page = workbenchWindow.getActivePage();
					IViewPart view = page.findView(ERROR_LOG_VIEW_ID);
					if (view != null) {
						if (bringToFront) {
							page.bringToTop(view); 
						} else {
							IWorkbenchSiteProgressService wsps =
								    (IWorkbenchSiteProgressService)view.getSite()
								       .getAdapter(IWorkbenchSiteProgressService.class);
								wsps.warnOfContentChange();  
						}
					} else {
						page.showView(ERROR_LOG_VIEW_ID);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
