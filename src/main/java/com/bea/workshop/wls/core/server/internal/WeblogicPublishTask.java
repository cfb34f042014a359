package com.bea.workshop.wls.core.server.internal;

import com.bea.workshop.common.util.fileio.virtualfs.ConflictingPathsException;
import com.bea.workshop.common.util.fileio.virtualfs.VirtualFileSystem;
import com.bea.workshop.common.util.jdt.JavaProjectUtil;
import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.wls.core.internal.WlsCorePlugin;
import com.bea.workshop.wls.core.server.CorePlugin;
import com.bea.workshop.wls.core.server.IWeblogicServer;
import com.bea.workshop.wls.core.server.ServerInfo;
import com.bea.workshop.wls.core.server.VirtualEarManager;
import com.bea.workshop.wls.core.server.internal.util.FacetUtil;
import com.bea.workshop.wls.core.server.internal.util.FileUtil;
import com.bea.workshop.wls.core.server.internal.util.ServerLaunchUtils;
import com.bea.workshop.wls.core.server.model.IWeblogicModule;
import com.bea.workshop.wls.core.server.model.WeblogicPublishOperation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jst.j2ee.componentcore.J2EEModuleVirtualArchiveComponent;
import org.eclipse.jst.j2ee.componentcore.util.EARArtifactEdit;
import org.eclipse.jst.j2ee.internal.project.J2EEProjectUtilities;
import org.eclipse.jst.server.core.PublishUtil;
import org.eclipse.swt.widgets.Display;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.eclipse.wst.common.componentcore.UnresolveableURIException;
import org.eclipse.wst.common.componentcore.internal.ComponentResource;
import org.eclipse.wst.common.componentcore.internal.ReferencedComponent;
import org.eclipse.wst.common.componentcore.internal.StructureEdit;
import org.eclipse.wst.common.componentcore.internal.WorkbenchComponent;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.common.componentcore.resources.IVirtualFolder;
import org.eclipse.wst.common.componentcore.resources.IVirtualReference;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.internal.DeletedModule;
import org.eclipse.wst.server.core.internal.Server;
import org.eclipse.wst.server.core.model.IModuleResource;
import org.eclipse.wst.server.core.model.PublishOperation;
import org.eclipse.wst.server.core.model.PublishTaskDelegate;
import org.eclipse.wst.server.core.model.ServerBehaviourDelegate;
import org.eclipse.wst.server.core.util.ProjectModule;

public class WeblogicPublishTask extends PublishTaskDelegate
{

	public final static String FILENAME_BEABUILD = ".beabuild.txt";
	public final static String GENERATED_WEB_ROOT = "build/weboutput";
	public static final String FILENAME_META_INF = "META-INF"; //$NON-NLS-1$
	public static final String FILENAME_APP_INF = "APP-INF"; //$NON-NLS-1$
	public static final String FILENAME_WEB_INF = "WEB-INF"; //$NON-NLS-1$

	/**
	 * Absolute runtime paths compared against ComponentResource runtime paths, which start with a
	 * slash; callers call makeRelative before handing paths to the VirtualFileSystem.
	 */
	private static final IPath PATH_WEB_INF = new Path("/" + FILENAME_WEB_INF); //$NON-NLS-1$
	private static final IPath PATH_META_INF = new Path("/" + FILENAME_META_INF); //$NON-NLS-1$
	private static final IPath PATH_APP_INF = new Path("/" + FILENAME_APP_INF); //$NON-NLS-1$
	private static final IPath PATH_APP_INF_CLASSES = PATH_APP_INF
			.append("classes");
	private static final IPath PATH_APP_INF_LIB = PATH_APP_INF.append("lib");
	private static final IPath PATH_WEB_INF_LIB = PATH_WEB_INF.append("lib");

	/**
	 * The root runtime path "/", which patchDependentEntries uses to find the root content mapping
	 * in a link list.
	 */
	private static final IPath PATH_EMPTY = new Path("/");

	/**
	 * Shared zero-length result returned by getTasks when there is nothing to publish.
	 */
	private static final PublishOperation[] EMPTY_OP_TASK = {};

	public static final CorePlugin.LevelLog LOG = CorePlugin.getLevelLog();

	public static final String WORKSHOP_AUTO_GENERATED_EAR = "_workshop_auto_generated_ear_";

	/**
	 * Text of weblogic-application.xml, read once from the class path by createMetaFile and reused
	 * by later publishes; being static, it is shared by every task instance in this class loader.
	 */
	private static String weblogicApplicationXml = null;

	/**
	 * Returns no operations when the server does not adapt to IWeblogicServer or when the resource
	 * list is null or empty; otherwise it builds fresh preparation, generation and copy operations
	 * bound to this server.
	 */
	public PublishOperation[] getTasks(IServer server, List resources)
	{
		IWeblogicServer ws = (IWeblogicServer) server.loadAdapter(IWeblogicServer.class, null);
		if (ws == null)
		{
			// not a valid Workshop server, do nothing
			return EMPTY_OP_TASK;
		}

		if (resources == null || resources.isEmpty())
			return EMPTY_OP_TASK;

		// Array order matches getOrder (0, 10, 15); publish operations run by ascending order, so
		// generation sees the folders preparation set up, and copy comes last.
		return new PublishOperation[] {
				new PreparationOperation(server),
				new GenerationOperation(server),
				new CopyPublishOperation(server) };
	}

	/**
	 * Copies module content into real deployment folders for web, EJB and connector root modules;
	 * it runs last with order 15.
	 */
	class CopyPublishOperation extends WeblogicPublishOperation
	{

		public CopyPublishOperation(IServer server)
		{
			super(CorePlugin.getString("msgPublishCopyTaskTitle"),
					CorePlugin.getString("msgPublishCopyTaskDesc"), server);
		}

		@Override
		public void processRootModule(IWeblogicModule mod,
				IProgressMonitor monitor) throws CoreException
		{
			// Skip processing this operation for the deleted project
			if (mod.getKind() == ServerBehaviourDelegate.REMOVED
					|| (mod.getModule() instanceof DeletedModule))
			{
				return;
			}

			// no need to do that for auto genrated appliation as context root
			// of web modeule need to remain the same.
			WeblogicServerBehaviour weblogicServer = (WeblogicServerBehaviour)_server.loadAdapter(
					WeblogicServerBehaviour.class, monitor);
			if (weblogicServer.deployWebModuleInSplitSrcEAR
					&& FacetUtil.hasWebFacet(mod.getModule()))
			{
				// no need to do that;
				return;
			}

			if (FacetUtil.hasWebFacet(mod.getModule())
					|| FacetUtil.hasEjbFacet(mod.getModule())
					|| FacetUtil.hasConnectorFacet(mod.getModule()))
				publishProject(mod, monitor);
		}

		/**
		 * Wipes the module's deployment folder and rebuilds it: members are copied as they are
		 * unless the project has a folder mapping. Then each child whose module path is exactly
		 * [this module, child] is zipped into WEB-INF/lib when the parent is a web module, and
		 * finally the module is flagged for redeploy.
		 */
		private void publishProject(IWeblogicModule mod,
				IProgressMonitor monitor) throws CoreException
		{

			IModule module = mod.getModule();
			IPath deployPath = getDeploymentPath(module);

			File deployFolder = deployPath.toFile();
			// Deleting first means files removed from the project do not linger from an earlier
			// publish.
			PublishUtil.deleteDirectory(deployFolder, monitor);

			ProjectModule pm = (ProjectModule) module.loadAdapter(
					ProjectModule.class, monitor);
			IModuleResource[] mr = pm.members();

			if (!hasFolderMapping(module.getProject()))
			{
				PublishUtil.copy(mr, deployPath);
			}
			else
			{
				copyModuleWithFolderMapping(module, deployFolder);
			}

			for (IWeblogicModule child : mod.getChildModules())
			{
				IModule[] modulePath = child.getModulePath();
				// A null path and any length other than 2 are skipped, so only direct children
				// qualify; e.g. a path [ear, web, util] of length 3 is passed over.
				if (modulePath == null || modulePath.length == 0
						|| modulePath.length != 2)
					continue;

				IModule parent = modulePath[0];
				// Children are matched to this module by name, so a child listed under another
				// parent is ignored.
				if (!parent.getName().equals(module.getName()))
					continue;

				if (FacetUtil.hasWebFacet(parent))
				{
					IPath libPath = deployPath.append(FILENAME_WEB_INF).append(
							"lib");
					publishJar(modulePath, libPath, monitor);
				}
			}

			mod.setRedeploy(true);
		}

		/**
		 * Copies each mapped source folder into deployFolder/<runtime path>. Mapping keys are
		 * file-system locations, so each is turned back into workspace containers, and all
		 * containers found at that location are copied. A failed copy is printed and the loop goes
		 * on with the next container; a single-root mapping copies nothing here.
		 */
		private void copyModuleWithFolderMapping(IModule module,
				File deployFolder)
		{
			IProject project = module.getProject();
			Map<String, String> folderMap = ServerLaunchUtils.getFolderMapping(project);
			if (!ServerLaunchUtils.isSingleRootMapping(folderMap))
			{
				Set<String> keys = folderMap.keySet();
				Iterator<String> itSourcePath = keys.iterator();

				while (itSourcePath.hasNext())
				{
					String sourcePath = itSourcePath.next();
					String rtPath = folderMap.get(sourcePath);

					IWorkspace workspace = ResourcesPlugin.getWorkspace();
					IWorkspaceRoot root = workspace.getRoot();
					IContainer[] sourceFolders = root.findContainersForLocation(new Path(
							sourcePath));

					// e.g. a mapping to /WEB-INF/lib lands in <deployFolder>/WEB-INF/lib; mkdirs
					// creates any missing parent folders.
					File targetFolder = new File(deployFolder, rtPath);

					if (!targetFolder.exists())
					{
						targetFolder.mkdirs();
					}

					for (int j = 0; j < sourceFolders.length; j++)
					{
						try
						{
							System.out.println();
							FileUtil.copy(sourceFolders[j], targetFolder);
						}
						catch (CoreException e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		}

		/**
		 * modulePath[1] is the child module; its members are zipped to <libPath>/<child name>.jar,
		 * e.g. child util1 becomes WEB-INF/lib/util1.jar. The lib folder is created first so the
		 * zip has a parent folder.
		 */
		private void publishJar(IModule[] modulePath, IPath libPath,
				IProgressMonitor monitor) throws CoreException
		{

			IModule module = modulePath[1];
			File deployFolder = libPath.toFile();
			IPath jarPath = libPath.append(module.getName() + ".jar");

			if (!deployFolder.exists())
				deployFolder.mkdirs();

			ProjectModule pm = (ProjectModule) module.loadAdapter(
					ProjectModule.class, monitor);
			IModuleResource[] mr = pm.members();
			PublishUtil.createZipFile(mr, jarPath);
		}

		/**
		 * Runs after PreparationOperation (0) and GenerationOperation (10).
		 */
		public int getOrder()
		{
			return 15;
		}
	}

	private class GenerationOperation extends WeblogicPublishOperation
	{
		public GenerationOperation(IServer server)
		{
			super(CorePlugin.getString("msgPublishArtifactTaskTitle"),
					CorePlugin.getString("msgPublishArtifactTaskDesc"), server);
		}

		/**
		 * Sits between preparation (0) and copy (15), so the folders preparation recreated exist
		 * when links are written.
		 */
		public int getOrder()
		{
			return 10;
		}

		@Override
		public void processRootModule(IWeblogicModule mod,
				IProgressMonitor monitor) throws CoreException
		{
			// Skip processing this operation for the deleted project
			if (mod.getKind() == ServerBehaviourDelegate.REMOVED)
			{
				return;
			}

			IModule module = mod.getModule();
			if (module instanceof DeletedModule)
			{
				return;
			}

			WeblogicServerBehaviour weblogicServer = (WeblogicServerBehaviour)_server.loadAdapter(
					WeblogicServerBehaviour.class, monitor);
			// web modules are linked into the auto-generated EAR instead of
			// using their own split source folder
			if (weblogicServer.deployWebModuleInSplitSrcEAR
					&& FacetUtil.hasWebFacet(module))
			{
				// check for the missing problem in classpath for web module
				String strFileList = ServerLaunchUtils.checkProjectBuildPath(module.getProject(),
						true);

				Preferences prefs = WlsCorePlugin.getInstance().getPluginPreferences();
				boolean skipWarning = prefs.getBoolean("DONT_SHOW_LIB_PATH_WARNING");
				if (strFileList.length() > 0 && !skipWarning)
				{
					// If project is configured with folder mapping, we assumes
					// user knows it is fine and does not a lib folder
					if (!hasFolderMapping(module.getProject()))
					{
						final String message1 = module.getProject().getName()
								+ ":\n\n"
								+ CorePlugin.getResourceString("msgWarnProjectBuildPath1");
						final String message2 = CorePlugin.getResourceString("msgWarnProjectBuildPath2");
						// A one-element array lets the anonymous Runnable hand the dialog result
						// back, since it cannot assign a local variable of this method.
						final boolean[] results = new boolean[1];
						// syncExec runs the dialog on the UI thread and blocks this publish thread
						// until it closes, so results[0] is set before it is read.
						Display.getDefault().syncExec(new Runnable()
						{
							public void run()
							{
								// hack so we can use checkbox in dialog
								LibPathWarningDialog dialog = new LibPathWarningDialog(
										Display.getDefault().getActiveShell(),
										"Workshop", null, message1 + message2,
										MessageDialog.QUESTION, new String[] {
												IDialogConstants.OK_LABEL,
												IDialogConstants.CANCEL_LABEL },
										0);
								// Button 0 is OK, so true means the user chose to publish anyway.
								results[0] = dialog.open() == 0;
								// Ticking the dialog's checkbox sets the preference read above, so
								// later publishes skip the dialog.
								if (dialog.dontShowWarning)
								{
									Preferences prefs = WlsCorePlugin.getInstance().getPluginPreferences();
									prefs.setValue(
											"DONT_SHOW_LIB_PATH_WARNING",
											true);
								}
							}
						});

						// Cancel aborts this module: the file list is logged and thrown as a
						// CoreException, and the module is never linked into the generated EAR.
						if (!results[0])
						{
							CorePlugin.getLevelLog().logInfo(
									message1 + strFileList);
							throw new CoreException(
									CorePlugin.createErrorStatus(message1
											+ strFileList));
						}
					}
				}

				addWebModuleToAutoGeneratedEarApplication(module, monitor);
				return;
			}

			// Only EAR modules get a descriptor of their own; other kinds of module are not linked
			// here.
			if (!FacetUtil.hasEarFacet(module))
			{
				return;
			}

			IPath deployPath = getDeploymentPath(module);
			File file = deployPath.toFile();

			try
			{
				// The descriptor belongs to the EAR's deployment folder that PreparationOperation
				// just reset; links accumulate in vfs and are written back once at the end.
				VirtualFileSystem vfs = VirtualEarManager.readDescriptor(file);

				// EAR-level mappings go in first, then each child module's links, then loose
				// archives in the EAR content root, then lib references; any
				// ConflictingPathsException from vfs.link is reported with the split-source error
				// message.
				generateApplicationEntries(module, vfs, monitor);

				for (IModule child : _server.getChildModules(
						new IModule[] { module }, monitor))
				{
					// Each child gets its own list so patchDependentEntries reorders one module's
					// links at a time; when the child project is the EAR project itself its links
					// get an empty base.
					List<Entry> links = new ArrayList<Entry>();
					generateDependentEntries(module, child.getProject(), links,
							monitor);
					patchDependentEntries(links, monitor);

					for (Entry entry : links)
					{
						// The link target is base plus destination, e.g. base web1.war and
						// destination /WEB-INF/classes give web1.war/WEB-INF/classes.
						vfs.link(entry.source.toString(), entry.base.append(
								entry.destin).toString());
					}

					IFacetedProject facetProject = ProjectFacetsManager.create(child.getProject());
					if (facetProject.hasProjectFacet(FacetUtil.FACET_JST_WEB))
					{
						// Ensures <child project>/build/weboutput/WEB-INF exists, since
						// build/weboutput is linked as a root of the web archive by
						// generateChildModuleEntries.
						String filePath = child.getProject().getLocation().toPortableString()
								+ "/" + GENERATED_WEB_ROOT + "/" + FILENAME_WEB_INF;
						File dir =  new File(filePath);
						if (!dir.exists())
						{
							dir.mkdirs();
						}
					}
				}

				addEarContentArchiveEntries(module, vfs, monitor);

				// Lib-type archive references of the EAR are linked from their disk file to
				// APP-INF/lib/<archive name>; other reference types are not handled here.
				IVirtualComponent comp = ComponentCore.createComponent(module.getProject());
				IVirtualReference[] refs = comp.getReferences();
				for (IVirtualReference ref : refs)
				{
					String name = ref.getArchiveName();
					IVirtualComponent vcomp = ref.getReferencedComponent();
					if (vcomp instanceof J2EEModuleVirtualArchiveComponent)
					{
						J2EEModuleVirtualArchiveComponent arch = (J2EEModuleVirtualArchiveComponent) vcomp;
						if (arch.getArchiveType().equals("lib"))
						{
							File libFile = arch.getUnderlyingDiskFile();
							// e.g. an archive named common.jar ends up at APP-INF/lib/common.jar.
							IPath rtPath = new Path(name);
							// Lib projects should be placed to APP-INF/lib
							IPath base = new Path("APP-INF/lib/");

							Entry entry = new Entry(new Path(
									libFile.getAbsolutePath()), base, rtPath);

							vfs.link(entry.source.toString(), entry.base.append(
									entry.destin).toString());
						}
					}
				}

				VirtualEarManager.writeDescriptor(file, vfs);

			}
			catch (ConflictingPathsException cpe)
			{
				String msg = CorePlugin.getString("errorPublishTaskSplitSourceException");
				throw new CoreException(CorePlugin.createErrorStatus(msg, cpe));
			}
			catch (IOException ioe)
			{
				String msg = CorePlugin.getString("errorPublishTaskSplitSourceException");
				throw new CoreException(CorePlugin.createErrorStatus(msg, ioe));
			}

		}

		/**
		 * Resolves <server temp dir>/<domain name>/_workshop_auto_generated_ear_, the same folder
		 * addWebModuleToAutoGeneratedEarApplication and prepareAutoGeneratedEARSplitSourceFolder
		 * build inline.
		 */
		private File getAutoGeneratedEarAppRootFolder(IProgressMonitor monitor)
		{
			Server server = (Server)_server;
			IPath path = server.getTempDirectory();

			WeblogicServerBehaviour weblogicServer = (WeblogicServerBehaviour)server.loadAdapter(
					WeblogicServerBehaviour.class, monitor);

			ServerInfo serverInfo = weblogicServer.getServerInfo();

			IPath dirPath = path.append(serverInfo.getDomainName()).append(
					WORKSHOP_AUTO_GENERATED_EAR);
			return dirPath.toFile();
		}

		private void addWebModuleToAutoGeneratedEarApplication(IModule module,
				IProgressMonitor monitor) throws CoreException
		{

			if (_server instanceof Server)
			{
				Server server = (Server)_server;
				IPath path = server.getTempDirectory();

				WeblogicServerBehaviour weblogicServer = (WeblogicServerBehaviour)server.loadAdapter(
						WeblogicServerBehaviour.class, monitor);

				ServerInfo serverInfo = weblogicServer.getServerInfo();

				IPath dirPath = path.append(serverInfo.getDomainName()).append(
						WORKSHOP_AUTO_GENERATED_EAR);
				File earRoot = dirPath.toFile();

				try
				{
					VirtualFileSystem vfs = VirtualEarManager.readDescriptor(earRoot);
					List<Entry> links = new ArrayList<Entry>();
					// For module web1 the base is web1.war, so a mapping to /WEB-INF/classes
					// becomes web1.war/WEB-INF/classes.
					generateChildModuleEntries(module.getProject(), links,
							monitor, earRoot, new Path(
									module.getName() + ".war"));
					patchDependentEntries(links, monitor);

					for (Entry entry : links)
					{
						vfs.link(entry.source.toString(), entry.base.append(
								entry.destin).toString());
					}

					// Linked after the project's own mappings for the same archive, so the
					// generated web output is the last root link.
					vfs.link(module.getProject().getLocation().toPortableString()
							+ File.separator + GENERATED_WEB_ROOT,
							new Path(module.getName() + ".war").toString());

					VirtualEarManager.writeDescriptor(earRoot, vfs);
				}
				catch (ConflictingPathsException cpe)
				{
					String msg = CorePlugin.getString("errorPublishTaskSplitSourceException");
					throw new CoreException(
							CorePlugin.createErrorStatus(msg, cpe));
				}
				catch (IOException ioe)
				{
					String msg = CorePlugin.getString("errorPublishTaskSplitSourceException");
					throw new CoreException(
							CorePlugin.createErrorStatus(msg, ioe));
				}
			}

		}

		/**
		 * Links .jar and .war files under the EAR's root content mapping, skipping its META-INF
		 * folder, which prepareSplitSourceFolder copies. Mappings to any runtime path other than
		 * the root are ignored here because generateApplicationEntries links those folders whole.
		 * The StructureEdit is released in finally even when linking fails.
		 */
		private void addEarContentArchiveEntries(IModule mod,
				VirtualFileSystem vfs, IProgressMonitor monitor)
				throws ConflictingPathsException, CoreException
		{
			StructureEdit earStruct = StructureEdit.getStructureEditForRead(mod.getProject());
			try
			{
				EList resources = earStruct.getComponent().getResources();
				Iterator itorRes = resources.iterator();
				while (itorRes.hasNext())
				{
					ComponentResource res = (ComponentResource) itorRes.next();

					IPath rtPath = res.getRuntimePath();
					if (!rtPath.isRoot())
						continue;

					// ?: not sure if the IPath from source always start with
					// slash
					// Preliminary test is fine. If they are absolute, re-factor
					// the whole module.
					IPath srcPath = res.getSourcePath().makeRelative();

					IResource src = mod.getProject().getFolder(srcPath);
					IFolder srcFolder = (IFolder) src.getAdapter(IFolder.class);

					// Each top-level child goes to resolveArchive with its runtime path; e.g. a
					// folder lib under the root becomes /lib.
					for (IResource child : srcFolder.members())
					{
						if (child.getName().equals(FILENAME_META_INF))
							continue;

						resolveArchive(child, rtPath.append(child.getName()),
								vfs, monitor);
					}
				}
			}
			finally
			{
				earStruct.dispose();
			}
		}

		/**
		 * Walks folders recursively and links only .jar and .war files, from their file-system
		 * location to the runtime path made relative; e.g. <EarContent>/lib/a.jar is linked to
		 * lib/a.jar. Other files are ignored, and a CoreException from listing members is
		 * rewrapped with the archive error message.
		 */
		private void resolveArchive(IResource src, IPath rtPath,
				VirtualFileSystem vfs, IProgressMonitor monitor)
				throws ConflictingPathsException, CoreException
		{

			try
			{
				if (src.getType() == IResource.FOLDER)
				{
					IFolder srcFolder = (IFolder) src.getAdapter(IFolder.class);
					for (IResource child : srcFolder.members())
						resolveArchive(child, rtPath.append(child.getName()),
								vfs, monitor);
				}
				else if (src.getType() == IResource.FILE
						&& (src.getName().endsWith(".jar") || src.getName().endsWith(
								".war")))
				{
					vfs.link(src.getLocation().toString(), rtPath.makeRelative().toString());
				}
			}
			catch (CoreException ce)
			{
				String msg = CorePlugin.getString("errorPublishTaskArchive");
				throw new CoreException(CorePlugin.createErrorStatus(msg, ce));
			}

		}

		/** App-Inf **/
		// TODO: support out-of-order sequence of child link. e.g. /APP-INF/lib
		// and / may show up before /APP-INF/classes
		private void generateApplicationEntries(IModule mod,
				VirtualFileSystem vfs, IProgressMonitor monitor)
				throws CoreException
		{
			// Links each EAR-level mapping except /META-INF. The root mapping goes to
			// generateSpecialApplicationEntries, and every other mapping links <project
			// location>/<source> to its runtime path made relative. e.g. source
			// /EarContent/APP-INF/lib with runtime /APP-INF/lib is linked to APP-INF/lib.
			StructureEdit earStruct = StructureEdit.getStructureEditForRead(mod.getProject());
			// With no component model there is nothing to link; the StructureEdit is disposed here
			// because this return comes before the try that would release it.
			if (earStruct.getComponent() == null)
			{
				// skip empty app
				earStruct.dispose();
				return;
			}
			try
			{
				EList resources = earStruct.getComponent().getResources();
				Iterator itorRes = resources.iterator();
				while (itorRes.hasNext())
				{
					ComponentResource res = (ComponentResource) itorRes.next();

					IPath rtPath = res.getRuntimePath();
					// META-INF is left out because prepareSplitSourceFolder copies it into the
					// deployment folder.
					if (rtPath.equals(PATH_META_INF))
						continue;

					if (rtPath.isRoot())
					{
						generateSpecialApplicationEntries(mod, res, vfs, monitor);
						continue;
					}

					// ?: not sure if the IPath from source always start with
					// slash
					// Preliminary test is fine. If they are absolute, re-factor
					// the whole module.
					IPath srcPath = res.getSourcePath().makeRelative();
					IPath projPath = mod.getProject().getLocation();

					vfs.link(projPath.append(srcPath).toString(), rtPath.makeRelative().toString());
				}
			}
			catch (ConflictingPathsException cpe)
			{
				String msg = CorePlugin.getString("errorPublishTaskSplitSourceException");
				throw new CoreException(CorePlugin.createErrorStatus(msg, cpe));
			}
			catch (RuntimeException re)
			{
				// Runtime failures are logged and not rethrown, so publishing continues with
				// whatever links were added before the failure.
				String msg = CorePlugin.getString("errorPublishProcessModule");
				// This will only log the error.
				LOG.log(CorePlugin.createErrorStatus(msg, re));
			}
			finally
			{
				earStruct.dispose();
			}

		}

		/** main source folder **/
		private void generateSpecialApplicationEntries(IModule mod,
				ComponentResource rootRes, VirtualFileSystem vfs, IProgressMonitor monitor)
				throws CoreException
		{

			// Only APP-INF/classes under the root source folder is linked, to APP-INF/classes; the
			// first values read for rtPath and srcPath are replaced before use. e.g. root source
			// /EarContent gives <project location>/EarContent/APP-INF/classes.
			try
			{
				IPath rtPath = rootRes.getRuntimePath();

				IPath srcPath = rootRes.getSourcePath();
				IPath projPath = mod.getProject().getLocation();

				srcPath = rootRes.getSourcePath().append(PATH_APP_INF_CLASSES);
				rtPath = PATH_APP_INF_CLASSES;

				vfs.link(projPath.append(srcPath).toString(), rtPath.makeRelative().toString());
			}
			catch (ConflictingPathsException cpe)
			{
				String msg = CorePlugin.getString("errorPublishTaskSplitSourceException");
				throw new CoreException(CorePlugin.createErrorStatus(msg, cpe));
			}
		}

		/**
		 * Chooses the base under which a child's links go: empty when the child is the EAR project
		 * itself, otherwise the module URI the EAR records for it, e.g. web1.war. The
		 * EARArtifactEdit is released before the child is scanned, and the EAR's deployment folder
		 * is passed on for files that must be copied there.
		 */
		private void generateDependentEntries(IModule module,
				IProject childProject, List<Entry> links,
				IProgressMonitor monitor) throws CoreException
		{
			IProject rootProject = module.getProject();
			EARArtifactEdit appEdit = EARArtifactEdit.getEARArtifactEditForRead(rootProject);
			IVirtualComponent c = ComponentCore.createComponent(childProject);

			IPath base = null;
			try
			{
				if (childProject.equals(rootProject))
				{
					base = new Path("");
				}
				else
				{
					String uri = appEdit.getModuleURI(c);
					base = new Path(uri);
				}
			}
			finally
			{
				appEdit.dispose();
			}


			IPath dirPath = getDeploymentPath(module);
			File earRoot = dirPath.toFile();

			generateChildModuleEntries(childProject, links, monitor, earRoot,
					base);

		}

		/**
		 * Collects Entry links for one child project under base. Java source folders are swapped
		 * for their output folders, and projects with FACET_JST_UTE are rebased under
		 * APP-INF/lib/. Web projects also get their WEB-INF/lib references and folder mappings,
		 * and entries already in links are not added twice. Runtime errors are only logged, and
		 * the StructureEdit is released in finally.
		 */
		private void generateChildModuleEntries(IProject childProject,
				List<Entry> links, IProgressMonitor monitor, File earRoot,
				IPath base) throws CoreException
		{
			Map<IPath, IPath> javaBuildPath;
			if (JavaProjectUtil.isJavaProject(childProject))
			{
				// Maps each Java source folder to its output folder, both project-relative, so
				// mappings of source code link the compiled classes instead.
				javaBuildPath = getJavaSourcePath(childProject);
			}
			else
			{
				javaBuildPath = new HashMap<IPath, IPath>();
			}

			StructureEdit childStruct = StructureEdit.getStructureEditForRead(childProject);

			// Check the empty child project
			if (childStruct.getComponent() == null)
			{
				childStruct.dispose();
				return;
			}

			try
			{
				IFacetedProject facetProject = ProjectFacetsManager.create(childProject);
				if (facetProject.hasProjectFacet(FacetUtil.FACET_JST_UTE))
				{
					// e.g. base util1.jar becomes APP-INF/lib/util1.jar.
					base = new Path("APP-INF/lib/").append(base);
				}

				EList res = childStruct.getComponent().getResources();
				Iterator itorRes = res.iterator();
				while (itorRes.hasNext())
				{
					ComponentResource childComp = (ComponentResource) itorRes.next();
					IPath srcPath = childComp.getSourcePath().makeRelative();
					IPath rtPath = childComp.getRuntimePath();

					// e.g. source src with output build/classes: a mapping src -> /WEB-INF/classes
					// becomes <project location>/build/classes -> /WEB-INF/classes.
					if (javaBuildPath.containsKey(srcPath))
						srcPath = javaBuildPath.get(srcPath);

					IPath path = childProject.getLocation().append(srcPath);
					Entry entry = new Entry(path, base, rtPath);

					// Equality covers source, base and destination, so only an exact repeat is
					// dropped.
					if (links.contains(entry))
						continue;

					// Needed for WEB-INF/class applications
					if (rtPath.toString().equals("/WEB-INF/classes")
							&& srcPath.toString().endsWith("/WEB-INF/classes"))
						continue;

					links.add(entry);

					// Each root mapping is followed by a second root link from build/weboutput
					// with the same base, so generated web content also appears at the archive
					// root.
					IPath weboutputPath = childProject.getLocation().append("build").append(
							"weboutput");
					if (rtPath.toString().equals("/"))
					{
						Entry entry2 = new Entry(weboutputPath, base, rtPath);
						if (!links.contains(entry2))
							links.add(entry2);
					}
				}

				if (facetProject.hasProjectFacet(FacetUtil.FACET_JST_WEB))
				{
					// Only references deployed to /WEB-INF/lib are considered: a handle whose path
					// ends in .jar is copied as an external archive, and anything else is resolved
					// to a workspace project whose output folders are linked into WEB-INF/classes.
					res = childStruct.getComponent().getReferencedComponents();
					for (ReferencedComponent childComp : (EList<ReferencedComponent>) res)
					{
						try
						{
							IPath compDeployPath = childComp.getRuntimePath();
							if (!compDeployPath.equals(PATH_WEB_INF_LIB))
								continue;

							URI dependentUri = childComp.getHandle();
							String path = dependentUri.path();
							if (path.endsWith(".jar"))
							{
								// External archives are copied into the
								// split source folder
								copyExternalLibEntries(earRoot, childProject,
										compDeployPath, dependentUri, links,
										monitor);
								continue;
							}

							// Handle the case that an ejb client project is
							// referred by web module's build path.
							WorkbenchComponent ute = childStruct.findComponentByURI(childComp.getHandle());
							IProject uteProj = StructureEdit.getContainingProject(ute);
							generateWebUtilityEntries(childProject,
									compDeployPath, uteProj, links, monitor);
						}
						catch (UnresolveableURIException e)
						{
							// An unresolvable reference is logged and skipped, so the remaining
							// references are still processed.
							String msg = CorePlugin.getString(
									"errorPublishProcessModule", childComp,
									childComp.getHandle());
							LOG.log(CorePlugin.createErrorStatus(msg));
							continue;
						}
					}

					if (hasFolderMapping(childProject))
					{
						generateFolderMappingEntries(childProject, links,
								monitor, earRoot, base);
					}
				}

			}
			catch (RuntimeException re)
			{
				String msg = CorePlugin.getString("errorPublishProcessModule");
				// This will only log the error.
				LOG.log(CorePlugin.createErrorStatus(msg, re));
			}
			finally
			{
				childStruct.dispose();
			}
		}

		/**
		 * Handles a web project's folder mapping when it is not a single-root mapping. A runtime
		 * path containing WEB-INF and a slash is copied into <earRoot>/<base>/<runtime path> and
		 * linked from that copy, and a mapping to exactly / is linked straight from its source.
		 * Any other mapping shows an information dialog and is skipped. e.g. /data/libs =
		 * /WEB-INF/lib with base web1.war copies into <earRoot>/web1.war/WEB-INF/lib.
		 */
		private void generateFolderMappingEntries(IProject project,
				List<Entry> links, IProgressMonitor monitor, File earRoot,
				IPath base) throws CoreException
		{
			Map<String, String> folderMap = ServerLaunchUtils.getFolderMapping(project);
			if (!ServerLaunchUtils.isSingleRootMapping(folderMap))
			{
				Set<String> keys = folderMap.keySet();
				Iterator<String> itSourcePath = keys.iterator();

				while (itSourcePath.hasNext())
				{
					String sourcePath = itSourcePath.next();
					String rtPath = folderMap.get(sourcePath);
					if (rtPath.indexOf(FILENAME_WEB_INF) >= 0)
					{
						// A runtime path such as WEB-INF with no slash at all is skipped.
						int n = rtPath.lastIndexOf("/");
						if (n < 0)
							continue;

						IWorkspace workspace = ResourcesPlugin.getWorkspace();
						IWorkspaceRoot root = workspace.getRoot();
						IContainer[] sourceFolders = root.findContainersForLocation(new Path(
								sourcePath));

						// File keeps a leading slash in rtPath inside the parent, so /WEB-INF/lib
						// stays under earRoot/base.
						File targetFolder = new File(new File(earRoot, base.toString()),
								rtPath);

						if (!targetFolder.exists())
						{
							targetFolder.mkdirs();
						}

						// All containers at that location are copied; a failed copy is printed and
						// the next container is tried.
						for (int j = 0; j < sourceFolders.length; j++)
						{
							try
							{
								System.out.println();
								FileUtil.copy(sourceFolders[j], targetFolder);
							}
							catch (CoreException e)
							{
								e.printStackTrace();
							}
						}

						// The link points at the copy rather than the original source, so later
						// source edits appear only after the next publish copies again.
						Entry entry = new Entry(new Path(
								targetFolder.getAbsolutePath()), base, new Path(
								rtPath));

						if (links.contains(entry))
							continue;

						links.add(entry);
					}
					else
					{
						if (!rtPath.equals("/"))
						{
							// JEE folder mapping can make content folder to be
							// a directory other than WEB-INF.
							// However, Workshop cannot use per-web-archive
							// deployment to support this. unless using EAR
							// packaging
							final String message = "Weblogic split source deployment does not support mapping local content folder to arbitrary URL:\n"
									+ sourcePath
									+ " = "
									+ rtPath
									+ "\n\nPlease make sure the target URL points to web application root. e.g.:\n"
									+ sourcePath + " = / \n";
							// The dialog runs on the UI thread and blocks until dismissed; the
							// mapping is then skipped and the loop continues.
							Display.getDefault().syncExec(new Runnable()
							{
								public void run()
								{
									MessageDialog.openInformation(
											Display.getDefault().getActiveShell(),
											"Workshop Studio", message);
								}
							});

							continue;
						}

						// A root mapping links the source location directly, e.g. /data/site = /
						// gives an entry with destination /.
						Entry entry = new Entry(new Path(sourcePath), base,
								new Path(rtPath));

						if (links.contains(entry))
							continue;

						links.add(entry);
					}
				}
			}
		}

		/**
		 * Handles a WEB-INF/lib reference to an external .jar. The link target is <project
		 * name><ext>/<mapRoot>/<last URI segment> with an empty destination. The source is built
		 * from the URI segments from index 2 onward, each followed by a slash, e.g. segments [s0,
		 * s1, x, y, a.jar] give x/y/a.jar/. The jar is copied to that target under earRoot only
		 * when the target is missing, and an IOException is printed and ignored.
		 */
		private void copyExternalLibEntries(File earRoot, IProject proj,
				IPath mapRoot, URI dependentUri, List<Entry> links,
				IProgressMonitor monitor)
		{
			String ext = getResourceExtension(proj);
			IPath base = new Path(proj.getName() + ext);

			int segmentCount = dependentUri.segmentCount();
			IPath mapPath = base.append(mapRoot).append(
					dependentUri.segment(segmentCount - 1));
			StringBuffer buf = new StringBuffer();
			for (int i = 2; i < segmentCount; i++)
			{
				buf.append(dependentUri.segment(i));
				buf.append("/");
			}

			IPath path = new Path(buf.toString());

			Entry entry = new Entry(path, mapPath, Path.EMPTY);
			links.add(entry);

			File targetPath = new File(earRoot, mapPath.toOSString());
			if (!targetPath.exists())
			{
				try
				{
					if (!targetPath.getParentFile().exists())
						targetPath.getParentFile().mkdirs();

					com.bea.workshop.common.util.fileio.FileUtil.copy(
							new File(path.toOSString()), targetPath);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		/**
		 * Links every Java output folder of the referenced project to <project
		 * name><ext>/WEB-INF/classes with an empty destination, e.g. util1's build/classes goes to
		 * web1.war/WEB-INF/classes; several output folders can therefore share one target.
		 */
		private void generateWebUtilityEntries(IProject proj, IPath mapRoot,
				IProject uteProj, List<Entry> links, IProgressMonitor monitor)
				throws CoreException
		{
			String ext = getResourceExtension(proj);
			IPath base = new Path(proj.getName() + ext);
			IPath mapPath = base.append(PATH_WEB_INF).append("classes");

			Map<IPath, IPath> childJavaPath = getJavaSourcePath(uteProj);

			for (IPath binPath : childJavaPath.values())
			{
				IPath path = uteProj.getLocation().append(binPath);
				Entry entry = new Entry(path, mapPath, Path.EMPTY);
				links.add(entry);
			}

		}

		/**
		 * Maps each source classpath entry to its output folder, both with the project segment
		 * removed and made relative; entries without their own output use the project default.
		 * e.g. /web1/src with default output /web1/build/classes maps src to build/classes. Other
		 * entry kinds are ignored, and a null Java project yields an empty, read-only map.
		 */
		private Map<IPath, IPath> getJavaSourcePath(IProject childProject)
				throws CoreException
		{
			IJavaProject javaProj = JavaCore.create(childProject);
			if (javaProj == null)
				return Collections.emptyMap();

			IClasspathEntry[] entries = javaProj.getRawClasspath();
			Map<IPath, IPath> map = new HashMap<IPath, IPath>(entries.length);
			for (int i = 0; i < entries.length; i++)
			{
				if (entries[i].getEntryKind() == IClasspathEntry.CPE_SOURCE)
				{
					IPath moduleSrc = entries[i].getPath().removeFirstSegments(
							1);
					IPath moduleOut = entries[i].getOutputLocation();
					if (moduleOut == null)
						moduleOut = javaProj.getOutputLocation();

					// Dropping the first segment removes the project name, so the value can be
					// appended to the project location.
					moduleOut = moduleOut.removeFirstSegments(1);
					map.put(moduleSrc.makeRelative(), moduleOut.makeRelative());
				}
			}

			return map;
		}

		/**
		 * Reorders and trims one child's links before they are written. The first pass walks
		 * backwards and moves each entry whose destination is /WEB-INF in front of the nearest
		 * earlier entry whose destination is "/". It stops at the entry whose destination is "/".
		 * The second pass turns each /WEB-INF entry into its parent pair. For example, source
		 * <proj>/WebContent/WEB-INF with destination /WEB-INF becomes <proj>/WebContent with
		 * destination "/". The list size never changes, so the captured end stays valid.
		 */
		private void patchDependentEntries(List<Entry> links,
				IProgressMonitor monitor)
		{
			// Ensure '/' is at end, meanwhile keeping '/APP-INF|WEB-INF' at
			// front of '/'
			for (int i = links.size() - 1; i >= 0; i--)
			{
				// e.g. [A -> /, B -> /WEB-INF]: at i = 1 B is found, A at j = 0 has destination /,
				// so B moves to index 0, giving [B, A].
				Entry entry = links.get(i);
				if (entry.destin.equals(PATH_WEB_INF))
				{
					for (int j = i - 1; j >= 0; j--)
					{
						Entry findRoot = links.get(j);
						if (findRoot.destin.equals(PATH_EMPTY))
						{
							// remove(Object) goes by Entry.equals; add(j, ...) then reinserts at
							// the root entry's index, pushing the root entry and everything after
							// it one place later.
							links.remove(entry);
							links.add(j, entry);
							break;
						}
					}
				}
				else if (entry.destin.equals(PATH_EMPTY))
					// There can be only one root resource.
					break;
			}

			// Remove duplicate '/APP-INF|WEB-INF' from source
			int end = links.size();
			// This pass stops at the first entry whose destination equals Path.EMPTY, the empty
			// path that copyExternalLibEntries and generateWebUtilityEntries give their entries;
			// entries with destination / do not stop it.
			for (int i = 0; i < end; i++)
			{
				Entry entry = links.get(i);
				if (entry.destin.equals(PATH_WEB_INF))
				{
					IPath newSource = entry.source.removeLastSegments(1);
					IPath newDestin = entry.destin.removeLastSegments(1);

					links.set(i, new Entry(newSource, entry.base, newDestin));
				}
				else if (entry.destin.equals(Path.EMPTY))
					// There can be only one root resource.
					break;
			}
		}
	}

	private class PreparationOperation extends WeblogicPublishOperation
	{
		public PreparationOperation(IServer server)
		{
			super(CorePlugin.getString("msgPublishPrepareTaskTitle"),
					CorePlugin.getString("msgPublishPrepareTaskDesc"), server);
		}

		public int getOrder()
		{
			return 0;
		}

		public void execute(IProgressMonitor monitor, IAdaptable shell)
				throws CoreException
		{
			WeblogicServerBehaviour weblogicServer = (WeblogicServerBehaviour)_server.loadAdapter(
					WeblogicServerBehaviour.class, monitor);

			if (weblogicServer.deployWebModuleInSplitSrcEAR)
			{
				// prepare autoGenerated folder for the ear
				prepareAutoGeneratedEARSplitSourceFolder(monitor);
			}

			super.execute(monitor, shell);
		}

		/**
		 * Ensures <temp dir>/<domain>/_workshop_auto_generated_ear_ and its META-INF exist,
		 * rewrites application.xml and weblogic-application.xml on every call, and deletes the old
		 * .beabuild.txt. A failed delete is only logged as a warning here. Nothing is done when
		 * the server is not a Server instance.
		 */
		private void prepareAutoGeneratedEARSplitSourceFolder(
				IProgressMonitor monitor) throws CoreException
		{

			if (_server instanceof Server)
			{
				Server server = (Server)_server;
				IPath path = server.getTempDirectory();

				WeblogicServerBehaviour weblogicServer = (WeblogicServerBehaviour)server.loadAdapter(
						WeblogicServerBehaviour.class, monitor);
				ServerInfo serverInfo = weblogicServer.getServerInfo();

				// make sure the deployment path for the generated ear exists
				IPath dirPath = path.append(serverInfo.getDomainName()).append(
						WORKSHOP_AUTO_GENERATED_EAR);
				File dir = dirPath.toFile();

				if (!dir.exists() || !dir.isDirectory())
					FileUtil.recreate(dir);

				// Recreate the META-INF folder
				IPath metaPath = dirPath.append(FILENAME_META_INF);
				File metaFile = metaPath.toFile();

				if (!metaFile.exists() || !metaFile.isDirectory())
				{
					FileUtil.recreate(metaFile);
				}

				// Create meta-inf app.xml file
				createMetaFile(metaFile);

				IPath ssPath = dirPath.append(FILENAME_BEABUILD);
				File ssFile = ssPath.toFile();
				if (ssFile.exists() && !ssFile.delete())
				{
					String msg = CorePlugin.getString("errorPublishTaskCleanSplitSource",
							ssPath.toOSString());
					CorePlugin.getLevelLog().log(CorePlugin.createWarnStatus(msg));
				}
			}
		}

		// This creates a application.xml manifest for the auto-generated ear
		// file
		private void createMetaFile(File metaFolder) throws CoreException
		{
			// Writes META-INF/application.xml listing each web module on the server as <name>.war
			// with its server context root, in server module order, plus weblogic-application.xml
			// from the cached text; e.g. web1 with root shop yields web-uri web1.war and
			// context-root shop.
			File applicationXml = new File(metaFolder, "application.xml");

			String applicationXmlTemplate = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
					+ "<application id=\"Application_ID\" version=\"1.4\" xmlns=\"http://java.sun.com/xml/ns/j2ee\""
					+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
					+ " xsi:schemaLocation=\"http://java.sun.com/xml/ns/j2ee http://java.sun.com/xml/ns/j2ee/application_1_4.xsd\">\n"
					+ "\t<display-name>"
					+ WORKSHOP_AUTO_GENERATED_EAR
					+ "\t</display-name>\n" + "\t%s\n" + "</application>";

			String webModuleTemplate = "<module>\n"
					+ "\t<web>\n"
					+ "\t\t<web-uri>%s</web-uri>\n"
					+ "\t\t<context-root>%s</context-root>\n"
					+ "\t</web>\n"
					+ "</module>\n";

			// Loaded once per class load; if the resource is missing the cache becomes an empty
			// string and an empty weblogic-application.xml is written.
			if (weblogicApplicationXml == null)
			{
				try
				{
					InputStream is = this.getClass().getClassLoader().getResourceAsStream(
							"com/bea/workshop/wls/core/server/internal/weblogic-application.xml");
					StringBuilder sb = new StringBuilder();
					if (is != null)
					{
						BufferedReader br = new BufferedReader(
								new InputStreamReader(is));
						String line;
						line = br.readLine();
						while (line != null)
						{
							sb.append(line);
							sb.append("\n");
							line = br.readLine();
						}
						br.close();
					}

					weblogicApplicationXml = sb.toString();

				}
				catch (IOException io)
				{
					io.printStackTrace();
				}
			}

			IModule[] modules = _server.getModules();

			StringBuffer buf = new StringBuffer();
			// Maps each claimed context root to the first module that took it; a later module with
			// the same root is left out of application.xml with only a warning logged, e.g. web1
			// and web2 both on root shop keep web1 only.
			HashMap contextRootList = new HashMap();

			for (int i = 0; i < modules.length; i++)
			{
				IModule module = modules[i];
				IProject project = module.getProject();

				if (FacetUtil.hasWebFacet(module))
				{
					// for auto generated ear, the context root for
					// web module and the content url will be
					// the same
					String contextRoot = J2EEProjectUtilities.getServerContextRoot(project);

					// check context root matching
					if (contextRootList.get(contextRoot) == null)
					{
						contextRootList.put(contextRoot, module.getName());
						// The String[] passes as the varargs Object[], filling the two %s slots
						// with the web-uri and the context root.
						buf.append(String.format(webModuleTemplate,
								new String[] { module.getName() + ".war",
										contextRoot }));
					}
					else
					{
						String existingModule = (String) contextRootList.get(contextRoot);
						String message = "Context root of web module "
								+ module.getName()
								+ " is conflicting with "
								+ existingModule + "\n";
						message += module.getName()
								+ " will not be published. ";
						message += "Please fix the conflict and republish.";
						LoggingService.logWarning(
								"com.bea.workshop.wls.core", message);
					}
				}
			}

			try
			{
				// The collected module elements fill the single %s; with no web modules the
				// application element holds only its display name.
				String strXml = String.format(applicationXmlTemplate,
						new String[] { buf.toString() });

				FileOutputStream fos = new FileOutputStream(applicationXml);
				Writer out = new OutputStreamWriter(fos, "UTF8");

				out.write(strXml);
				out.close();

				// write weblogic-application.xml file

				File fileWeblogicApplicationXml = new File(metaFolder,
						"weblogic-application.xml");
				// Both files are written as UTF-8; an IOException from either write is rethrown as
				// a CoreException.
				fos = new FileOutputStream(fileWeblogicApplicationXml);
				out = new OutputStreamWriter(fos, "UTF8");

				out.write(weblogicApplicationXml);
				out.close();
			}
			catch (IOException e)
			{
				throw new CoreException(CorePlugin.createErrorStatus(CorePlugin.getString("errorPublishProcessModule"), e));
			}
		}

		/**
		 * Only EAR root modules that are neither removed nor deleted get their split-source folder
		 * reset; a null mod is skipped.
		 */
		@Override
		public void processRootModule(IWeblogicModule mod,
				IProgressMonitor monitor) throws CoreException
		{
			// Skip processing this operation for the deleted project
			if (mod == null || mod.getKind() == ServerBehaviourDelegate.REMOVED)
			{
				return;
			}

			IModule module = mod.getModule();
			if (module instanceof DeletedModule)
			{
				return;
			}

			if (!FacetUtil.hasEarFacet(module))
			{
				return;
			}

			// Clear the old split source folder for exploded ear module
			prepareSplitSourceFolder(mod, monitor);
		}

		/**
		 * Makes sure the EAR deployment folder and its META-INF exist and deletes the old
		 * .beabuild.txt, failing the publish if it cannot be deleted. META-INF content is copied
		 * from the project only when the folder was just created or the module has changes, so an
		 * unchanged module keeps its earlier copy.
		 */
		private void prepareSplitSourceFolder(IWeblogicModule mod,
				IProgressMonitor monitor) throws CoreException
		{
			IModule module = mod.getModule();
			IPath dirPath = getDeploymentPath(module);
			File dir = dirPath.toFile();
			boolean newMetaDir = false;

			// make sure the deployment path exists
			if (!dir.exists() || !dir.isDirectory())
			{
				// A fresh folder has no META-INF yet, so the copy below is forced.
				FileUtil.recreate(dir);
				// Copy the META-INF folder
				newMetaDir = true;
			}
			else
			{
				IPath metaPath = dirPath.append(FILENAME_META_INF);
				File metaFile = metaPath.toFile();

				if (!metaFile.exists() || !metaFile.isDirectory())
				{
					FileUtil.recreate(metaFile);
					newMetaDir = true;
				}

				IPath ssPath = dirPath.append(FILENAME_BEABUILD);
				File ssFile = ssPath.toFile();
				if (ssFile.exists() && !ssFile.delete())
				{
					String msg = CorePlugin.getString(
							"errorPublishTaskCleanSplitSource",
							ssPath.toOSString());
					throw new CoreException(
							CorePlugin.createErrorStatus(msg));
				}
			}

			if (newMetaDir || hasModuleChanges(mod))
			{
				IProject proj = module.getProject();
				IVirtualComponent comp = ComponentCore.createComponent(proj);
				IVirtualFolder compFolder = comp.getRootFolder();
				IVirtualFolder metaFolder = compFolder.getFolder(FILENAME_META_INF);

				// The component's META-INF can be backed by several workspace folders; all of them
				// go to smartCopy with the deployment folder as target.
				IContainer[] origin = metaFolder.getUnderlyingFolders();
				FileUtil.smartCopy(origin, dirPath, monitor);
			}
		}
	}
	
	/**
	 * True when the project's folder mapping is anything other than a single-root mapping; it
	 * gates every folder-mapping path in this class.
	 */
	private boolean hasFolderMapping(IProject project)
	{
		Map<String, String> folderMap = ServerLaunchUtils.getFolderMapping(project);
		return !ServerLaunchUtils.isSingleRootMapping(folderMap);		
	}

	/**
	 * Suffix for a project's archive name inside an EAR: .war for web and .rar for RAR projects.
	 * EJB projects, any other project, a null project, or a facet lookup that throws (its status
	 * is logged) all give .jar. A project with both web and EJB facets gets .war, since web is
	 * tested first.
	 */
	public static final String getResourceExtension(IProject module)
	{
		if (module == null)
			return ".jar";

		try
		{
			IFacetedProject facetProject = ProjectFacetsManager.create(module);
			if (facetProject.hasProjectFacet(FacetUtil.FACET_JST_WEB)) 
				return ".war";
			else if (facetProject.hasProjectFacet(FacetUtil.FACET_JST_EJB))
				return ".jar";
			else if (facetProject.hasProjectFacet(FacetUtil.FACET_JST_RAR))
				return ".rar";
			else
				return ".jar";
		}
		catch (CoreException ce)
		{
			CorePlugin.getLevelLog().log(ce.getStatus());
			return ".jar";
		}
	}

	/**
	 * One link: the file-system source, the base folder inside the archive, and the destination
	 * under that base; the descriptor target is base.append(destin). Fields are final, so
	 * patchDependentEntries replaces entries with new instances instead of editing them.
	 */
	private static final class Entry
	{
		private final IPath source;
		private final IPath base;
		private final IPath destin;

		public Entry(IPath source, IPath base, IPath destin)
		{
			this.source = source;
			this.base = base;
			this.destin = destin;
		}

		/**
		 * Field-by-field equality in which two nulls match and a null never matches a non-null;
		 * List.contains and List.remove in the link-building code rely on it.
		 */
		public boolean equals(Object object)
		{
			if (!(object instanceof Entry))
				return false;

			Entry that = (Entry) object;
			if (this.source != that.source)
			{
				if (this.source == null || that.source == null)
					return false;

				if (!this.source.equals(that.source))
					return false;
			}

			if (this.base != that.base)
			{
				if (this.base == null || that.base == null)
					return false;

				if (!this.base.equals(that.base))
					return false;
			}

			if (this.destin != that.destin)
			{
				if (this.destin == null || that.destin == null)
					return false;

				if (!this.destin.equals(that.destin))
					return false;
			}

			return true;
		}

		/**
		 * Hashes only source, which stays consistent with equals because equal entries always have
		 * equal sources; a null source hashes to 0.
		 */
		public int hashCode()
		{
			return source == null ? 0 : source.hashCode();
		}
	}
}
