package com.bea.workshop.wls.core.migration;

import com.bea.workshop.common.util.ProgressMonitorUtil;
import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.common.wtp.core.RuntimeBridgeUtil;
import com.bea.workshop.common.wtp.core.ServerUtil;
import com.bea.workshop.common.wtp.core.fproj.ModifyFacetedProjectOperationConfig;
import com.bea.workshop.common.wtp.java.core.libprov.ILibrariesProvider;
import com.bea.workshop.common.wtp.java.core.libprov.LibrariesFacetConfig;
import com.bea.workshop.common.wtp.java.core.libprov.LibrariesFacetVersionChangeConfig;
import com.bea.workshop.wls.core.j2eelib.J2EELibraryProvider;
import com.bea.workshop.wls.core.migration.internal.FacetMigrationAction;
import com.bea.workshop.wls.core.migration.internal.FacetMigrationActionExtensionReader;
import com.bea.workshop.wls.core.migration.internal.ProjectReferenceUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdapterManager;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.eclipse.wst.common.project.facet.core.IActionConfig;
import org.eclipse.wst.common.project.facet.core.IActionDefinition;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;

/**
 *
 * Class in charge of migrating projects after changing the targeted runtime
 *
 * @exclude
 */
public final class FacetMigrator {

    /**
     * One reader per migrator; it supplies the facet actions to run for each project and runtime.
     */
    private FacetMigrationActionExtensionReader _extensionReader = new FacetMigrationActionExtensionReader();


    /**
     * Get related project for a given project. This recursive method is in charge
     * of retrieving modules directly and transitively referenced by the given project
     * @param projectToMigrate Reference project
     * @return Set of projects directly and transitively reference by the given project
     */
    public Set<IProject> getRelatedProjects(IProject projectToMigrate) {
        return ProjectReferenceUtil.getRelatedProjects(projectToMigrate);
    }

    /**
     * Perform a migration on a set of projects
     * @param projects Set of projects to migrate
     * @param wlsServer The WebLogic Server instance to migrate to
     * @param monitor Progress monitor
     * @return Migration status
     * @throws CoreException
     */
    @SuppressWarnings("deprecation")
    public IStatus migrateProjects(Set<IProject> projects,
                                   IServer wlsServer,
                                   IProgressMonitor monitor) throws CoreException{

        // Total ticks are the runtime work plus one for the server step plus one per project. With
        // 3 projects: 3 * (4 + 1) = 15, so 15 + 1 + 3 = 19.
        int migrateRuntimeWork = calculateWorkLoad(projects);
        ProgressMonitorUtil.beginTask(monitor, FacetMigrator.Resources.migrateRutimeTaskName,
                                      (migrateRuntimeWork + SET_SERVER_TICKS + projects.size()));
        try {
            //migrate the runtimes
            IRuntime wlsRuntime = wlsServer.getRuntime();
            // Projects are retargeted before the server is touched. Cancel or error returns here
            // with the server unchanged. Warnings fall through and are returned at the end.
            IStatus status = migrateProjects(projects, wlsRuntime, ProgressMonitorUtil.submon(monitor, migrateRuntimeWork));

            if (status.getSeverity() == IStatus.CANCEL || status.getSeverity() == IStatus.ERROR) {
                return status;
            }

            //find out if we have any top level modules that we need to add to the WLS server
            Set<IModule> rootMods = new HashSet<IModule>();

            for (IProject project : projects) {
                //make sure that the project is not the same as the server project
                if (ServerUtil.isAssociatedWithServer(wlsServer, project)) {
                    continue;
                }

                IModule[] modules = org.eclipse.wst.server.core.ServerUtil.getModules(project);
                if (modules == null || modules.length <= 0) {
                    continue;
                }

                //save off the root modules
                for (IModule module : modules) {
                    // A module nested in a parent module is deployed through its parent; only
                    // modules without parents are added themselves.
                    IModule[] parents = wlsServer.getRootModules(module, monitor);

                    //if there is a root module, then add it - otherwise add the actual module
                    if ( parents != null && parents.length > 0) {
                        rootMods.addAll(Arrays.asList(parents));
                    }else {
                        rootMods.add(module);
                    }
                }
            }

            //remove any modules already deployed on the server
            Iterator<IModule> moduleIter = rootMods.iterator();
            IModule[] deployedMods = wlsServer.getModules();
            if (deployedMods != null && deployedMods.length > 0) {
                //loop through the deployed modules and make sure we don't add them again
                while (moduleIter.hasNext()) {
                    IModule mod = moduleIter.next();
                    for (IModule deployedMod : deployedMods) {
                        if (mod.equals(deployedMod)) {
                            moduleIter.remove();
                            break;
                        }
                    }
                }
            }

            //deploy the projects
            if (rootMods != null && rootMods.size() != 0) {
                IServerWorkingCopy wc = wlsServer.createWorkingCopy();
                wc.modifyModules(rootMods.toArray(new IModule[rootMods.size()]), null, monitor);
                wc.save(false, monitor);
            }
            ProgressMonitorUtil.worked(monitor, SET_SERVER_TICKS);
            // Returns the runtime migration status, which may still carry warnings.
            return status;
        } finally {
            ProgressMonitorUtil.done(monitor);
        }
    }

    /**
     * Perform a migration on a set of projects
     * @param projects Set of projects to migrate
     * @param wlsRuntime The runtime to migrate to
     * @param monitor Progress monitor
     * @return Migration status
     * @throws CoreException
     */
    public IStatus migrateProjects(Set<IProject> projects, IRuntime wlsRuntime, IProgressMonitor monitor) throws CoreException {
        // Runs as one workspace operation locked on the workspace root. AVOID_UPDATE holds back
        // resource change events until it ends. A CoreException from the run propagates, and no
        // status is returned.
        MigrationRunnable migration = new MigrationRunnable(projects, wlsRuntime);
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        workspace.run(migration, workspace.getRoot(), IWorkspace.AVOID_UPDATE, monitor);
        return migration.getStatus();
    }

    private IStatus migrateProjectsInternal(Set<IProject> projects, IRuntime wlsRuntime, IProgressMonitor monitor) throws CoreException {
        int totalWork = calculateWorkLoad(projects);
        ProgressMonitorUtil.beginTask(monitor, FacetMigrator.Resources.migrateRutimeTaskName, totalWork);
        try {
            MultiStatus status = new MultiStatus("com.bea.workshop.wls.core", 0, "", null);

            Map<IFacetedProject, Set<IFacetedProject.Action>> facetedProjectActionMap = new HashMap<IFacetedProject, Set<IFacetedProject.Action>>();
            // Thrown inside the try, so the monitor is still marked done.
            if (wlsRuntime == null) {
                throw new IllegalArgumentException(FacetMigrator.Resources.invalidRuntime);
            }

            //first convert the the WTP runtime to the WTP Project Facet runtime
            org.eclipse.wst.common.project.facet.core.runtime.IRuntime newRuntime = RuntimeBridgeUtil.bridge(wlsRuntime);

            //build up a list of facet actions for each project
            for (IProject project : projects) {
                //retrieve a faceted project representation
                IFacetedProject facetedProject = null;
                // A project that fails to become a faceted project has its error merged, which
                // aborts the whole migration below. Either way it is skipped with one tick.
                try {
                    facetedProject = ProjectFacetsManager.create(project);
                } catch (CoreException ce) {
                    status.merge(ce.getStatus());
                    LoggingService.logException("com.bea.workshop.wls.core", ce);
                }
                if (facetedProject == null) {
                    ProgressMonitorUtil.worked(monitor, 1);
                    continue;
                }

                Set<IFacetedProject.Action> actionSet = new HashSet<IFacetedProject.Action>();
                // Added before any action is found, so a project with no actions is still
                // retargeted in the second pass.
                facetedProjectActionMap.put(facetedProject, actionSet);

                //ask the extension reader to retrieve all the facet actions
                List<FacetMigrationAction> actions = _extensionReader.getActionsFor(project, wlsRuntime);
                // Actions that fail to prepare are left out; their errors are already in the
                // status.
                for (FacetMigrationAction facetMigrationAction : actions) {
                    //add to the actions to perform on the faceted project
                    for (FacetMigrationAction.ActionType facetAction : facetMigrationAction.getFacetActions()) {
                        IFacetedProject.Action action = prepareAction(facetedProject, facetAction, status);
                        if (action != null) {
                            actionSet.add(action);
                        }
                    }

                }

                //Need to perform validation on the action sets before executing them
                //Need to calculate what the facet set would be after modifications
                Set<IProjectFacetVersion> newFacets = new HashSet<IProjectFacetVersion>();
                newFacets.addAll(facetedProject.getProjectFacets());

                //need to simulate the facet actions
                applyFacetActions(newFacets, actionSet);

                //create a parent config with the new values
                ModifyFacetedProjectOperationConfig parentConfig = createModifyFacetedProjectOperationConfig(facetedProject, actionSet, newFacets, newRuntime);

                //perform validation on all the actions
                for (IFacetedProject.Action action : actionSet) {
                    validateActionConfig(facetedProject, action.getConfig(), parentConfig, status);
                }

                //validate actions in context
                if (actionSet.size() > 0) {
                    IStatus checkStatus = ProjectFacetsManager.check(facetedProject.getProjectFacets(), actionSet);
                    status.merge(checkStatus);
                }

                ProgressMonitorUtil.worked(monitor, REMOVE_RUNTIME_TICKS);
            }

            // Every project is validated before any is changed. An error or cancel from any
            // project leaves all of them untouched.
            if (status.getSeverity() == IStatus.ERROR || status.getSeverity() == IStatus.CANCEL) {
                LoggingService.logWarning("com.bea.workshop.wls.core", Resources.abortedMigration);
                return status;
            }

            //OK, now we can perform actions
            Set<IFacetedProject> facetedProjectKeyset = facetedProjectActionMap.keySet();

            //make sure to update the monitor for projects that are skipped
            int skippedTicks = (projects.size() - facetedProjectKeyset.size()) * TOTAL_MODIFICATION_TICKS;
            ProgressMonitorUtil.worked(monitor, skippedTicks);

            //only iterate over the faceted projects
            for (IFacetedProject actionableFacetedProject : facetedProjectKeyset) {
                String projectName = actionableFacetedProject.getProject().getName();
                LoggingService.logInfo("com.bea.workshop.wls.core", Resources.bind(Resources.beginMigration, projectName));

                //clear runtimes - needs to be a separate action
                LoggingService.logInfo("com.bea.workshop.wls.core", Resources.clearingRuntimes);
                // Runtimes are cleared before the facet actions, and the new runtime is set only
                // after them. If modify throws, this project is left with no targeted runtime, and
                // projects after it in the loop are not migrated.
                actionableFacetedProject.setTargetedRuntimes(new HashSet<org.eclipse.wst.common.project.facet.core.runtime.IRuntime>(), ProgressMonitorUtil.submon(monitor, REMOVE_RUNTIME_TICKS));

                Set<IFacetedProject.Action> actions = facetedProjectActionMap.get(actionableFacetedProject);
                // Facet changes are skipped when there are no actions, but the runtime is still
                // replaced.
                if (actions != null && actions.size() > 0) {
                    LoggingService.logInfo("com.bea.workshop.wls.core", Resources.performFacetActions);
                    actionableFacetedProject.modify(actions, ProgressMonitorUtil.submon(monitor, APPLY_FACETS_TICKS));
                }

                Set<org.eclipse.wst.common.project.facet.core.runtime.IRuntime> runtimes = new HashSet<org.eclipse.wst.common.project.facet.core.runtime.IRuntime>();
                runtimes.add(newRuntime);

                LoggingService.logInfo("com.bea.workshop.wls.core", Resources.settingRuntime);
                actionableFacetedProject.setTargetedRuntimes(runtimes, ProgressMonitorUtil.submon(monitor, SET_RUNTIME_TICKS));
                LoggingService.logInfo("com.bea.workshop.wls.core", Resources.bind(Resources.finishedMigration, projectName));
            }

            return status;
        } finally {
            ProgressMonitorUtil.done(monitor);
        }
    }

    /**
     * A helper method used to prepare actions for execution
     * @param facetedProject
     * @param facetAction
     * @param status MultiStatus object to store warnings
     * @return IFacetedProject action
     */
    private IFacetedProject.Action prepareAction(IFacetedProject facetedProject,
                                                 FacetMigrationAction.ActionType facetAction, MultiStatus status) {
        IProjectFacetVersion facetVersion = null;
        String projectName = facetedProject.getProject().getName();
        try {
            // Uninstall acts on whatever version is installed. Install and version change use the
            // version named by the action.
            if (facetAction.getActionType() != IFacetedProject.Action.Type.UNINSTALL) {
                facetVersion = facetAction.getFacetVersion();
            } else {
                facetVersion = facetedProject.getInstalledVersion(facetAction.getFacet());
                // Uninstalling a facet that is not installed is an error, so no action is returned
                // for it.
                if (facetVersion == null) {
                    String msg = Resources.bind(Resources.facetRemoveFailed,
                                                facetedProject.getProject().getName(), facetAction.getFacet().getLabel());
                    status.add(new Status(IStatus.ERROR, "com.bea.workshop.wls.core", 0, msg, null));
                    LoggingService.logError("com.bea.workshop.wls.core", msg);
                    return null;
                }
            }
        } catch (IllegalArgumentException iae) {
            status.add(new Status(IStatus.ERROR, "com.bea.workshop.wls.core", 0, iae.getMessage(), iae));
            LoggingService.logException("com.bea.workshop.wls.core", iae);
            return null;
        }
        LoggingService.logInfo("com.bea.workshop.wls.core",
                               Resources.bind(Resources.preparingAction, new String[] {facetAction.getActionType().name(), facetVersion.toString(), projectName}));
        // The config may be null if creation failed. The action is still built, and the
        // CoreException status already in the status aborts the migration.
        Object actionObject = createActionConfig(facetedProject, facetVersion, facetAction, status);
        return new IFacetedProject.Action(facetAction.getActionType(), facetVersion, actionObject);
    }

    /**
     * A helper method used to create an action specific config
     * @param facetedProject
     * @param facetVersion
     * @param facetAction
     * @param status MultiStatus object to store warnings
     * @return Action specific config object or null
     */
    private Object createActionConfig(IFacetedProject facetedProject, IProjectFacetVersion facetVersion,
                                      FacetMigrationAction.ActionType facetAction, MultiStatus status) {
        try {
            // The action definition depends on the project's current facets. The config object is
            // created with the project name.
            IActionDefinition actionDef =
                facetVersion.getActionDefinition(facetedProject.getProjectFacets(), facetAction.getActionType());
            return actionDef.createConfigObject(facetVersion, facetedProject.getProject().getName());
        } catch (CoreException ce) {
            status.merge(ce.getStatus());
            LoggingService.logException("com.bea.workshop.wls.core", ce);
            return null;
        }
    }


    /**
     * A helper method used to update action specific configuration objects before validation
     * @param facetedProject
     * @param actionObject
     * @param parentConfig A config object with the appropriate values for validation
     * @param status MultiStatus object to store warnings
     */
    private void validateActionConfig(IFacetedProject facetedProject,
                                      Object actionObject, ModifyFacetedProjectOperationConfig parentConfig, MultiStatus status) {
        IActionConfig actionConfig = null;
        if (actionObject != null) {
            //try to get the config object as an IActionConfig
            if (actionObject instanceof IActionConfig) {
                actionConfig = (IActionConfig) actionObject;
            } else {
                IAdapterManager mgr = Platform.getAdapterManager();
                actionConfig = (IActionConfig) mgr.loadAdapter(actionObject, IActionConfig.class.getName());
            }
        }
        if (actionConfig != null) { // then we need to set the provider.
                if (actionConfig instanceof LibrariesFacetConfig) {
                    LibrariesFacetConfig lfConfig = (LibrariesFacetConfig) actionConfig;
                    // The parent config exposes the simulated facets and the new runtime to this
                    // config's validation.
                    lfConfig.setParent(parentConfig);
                    if (lfConfig instanceof LibrariesFacetVersionChangeConfig) {
                        LibrariesFacetVersionChangeConfig lfvcConfig = (LibrariesFacetVersionChangeConfig) lfConfig;
                        List<ILibrariesProvider> providers = lfvcConfig.getLibrariesProviders();
                        int numProviders = providers.size();
                        // With several providers, the old provider decides which one is picked. If
                        // there is no old provider or nothing matches, the provider is left as it
                        // was.
                        if (numProviders == 1) {
                            lfvcConfig.setLibrariesProvider(providers.get(0));
                        } else if (numProviders > 1) {
                            // Check current library provider before changing to see if it's a library module or not.
                            ILibrariesProvider oldLP = lfvcConfig.getOldLibrariesProvider();
                            if (oldLP != null) {
                                // Determine whether the old library provider is a library module
                                boolean useLibModules = true;
                                oldLP = getRootProvider(oldLP);
                                if (oldLP != J2EELibraryProvider.INSTANCE) {
                                    useLibModules = false;
                                }
                                // Choose the provider which is a library module provider or not
                                for (ILibrariesProvider provider : providers) {

                                    // Get base-most provider in chain
                                    ILibrariesProvider baseProvider = getRootProvider(provider);
                                    // Match up with the old provider's use of library modules
                                    boolean baseProviderIsLibraryModules = (baseProvider == J2EELibraryProvider.INSTANCE);
                                    if (baseProviderIsLibraryModules == useLibModules) {
                                        lfvcConfig.setLibrariesProvider(provider);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // Validation runs for every adaptable config, whether or not it is a libraries
                // config.
                status.merge(actionConfig.validate());
        }
    }


    /**
     * Follows base providers until one has no base, and returns that last one.
     */
    private ILibrariesProvider getRootProvider(ILibrariesProvider provider) {
        for (; provider.getBaseProvider() != null; provider = provider.getBaseProvider())
            ;
        return provider;
    }

    private ModifyFacetedProjectOperationConfig createModifyFacetedProjectOperationConfig(IFacetedProject project,
                                                                                          Set<IFacetedProject.Action> actions,
                                                                                          Set<IProjectFacetVersion> facets,
                                                                                          org.eclipse.wst.common.project.facet.core.runtime.IRuntime newRuntime) {
        ModifyFacetedProjectOperationConfig config = new ModifyFacetedProjectOperationConfig();
        config.setProject(project.getProject());
        config.setProjectFacets(facets);
        config.setActions(actions);
        config.setTargetedRuntimes(Collections.singleton(newRuntime));
        return config;
    }

    /**
     * Changes the given facet set in place to predict the result of the actions.
     */
    private void applyFacetActions(Set<IProjectFacetVersion> facets, Set<IFacetedProject.Action> actions) {

        for (IFacetedProject.Action action : actions) {

            IFacetedProject.Action.Type type = action.getType();
            IProjectFacetVersion fv = action.getProjectFacetVersion();

            if (type == IFacetedProject.Action.Type.INSTALL) {
                facets.add(fv);
            } else if (type == IFacetedProject.Action.Type.UNINSTALL) {
                facets.remove(fv);
            } else if (type == IFacetedProject.Action.Type.VERSION_CHANGE) {
                // A version change drops the first installed version of the same facet (compared
                // by identity), then adds the new version.
                Iterator<IProjectFacetVersion> itr = facets.iterator();

                while (itr.hasNext()) {
                    IProjectFacetVersion x = itr.next();

                    if (x.getProjectFacet() == fv.getProjectFacet()) {
                        itr.remove();
                        break;
                    }
                }

                facets.add(fv);
            }
        }
    }

    /**
     * Each project costs the modification ticks plus the first-pass tick. For 2 projects: 2 * (4 +
     * 1) = 10.
     */
    private int calculateWorkLoad(Set<IProject> projects) {
        return projects.size() * (TOTAL_MODIFICATION_TICKS + REMOVE_RUNTIME_TICKS);
    }

    private static final int SET_RUNTIME_TICKS = 1;
    private static final int APPLY_FACETS_TICKS = 2;
    private static final int VALIDATE_TICKS = 1;
    private static final int SET_SERVER_TICKS = 1;
    /**
     * 2 + 1 + 1 = 4 ticks per project for the second pass.
     */
    private static final int TOTAL_MODIFICATION_TICKS = APPLY_FACETS_TICKS + SET_RUNTIME_TICKS + VALIDATE_TICKS;
    private static final int REMOVE_RUNTIME_TICKS = 1;

    /**
     * Wraps the internal migration so it runs inside workspace.run. The status stays null until
     * run() finishes.
     */
    class MigrationRunnable implements IWorkspaceRunnable {
        private IStatus status = null;
        private Set<IProject> projects = null;
        private IRuntime wlsRuntime = null;

        public IStatus getStatus() {
            return this.status;
        }

        MigrationRunnable(Set<IProject> projects, IRuntime wlsRuntime) {
            this.projects = projects;
            this.wlsRuntime = wlsRuntime;
        }

        public void run(IProgressMonitor monitor) throws CoreException {
            status = migrateProjectsInternal(this.projects, this.wlsRuntime, monitor);
        }

    }

    public static final class Resources extends NLS {
        public static String facetRemoveFailed;
        //Log Messages
        public static String invalidRuntime;
        public static String noFacetedProject;
        public static String beginMigration;
        public static String clearingRuntimes;
        public static String performFacetActions;
        public static String settingRuntime;
        public static String finishedMigration;
        public static String abortedMigration;
        public static String preparingAction;
        public static String actionConfigvalidationWarn;
        public static String actionConfigvalidationError;

        //UI Status Messages
        public static String migrateRutimeTaskName;

        static {
            // Fills these fields from the bundle named after FacetMigrator; field names must match
            // its keys.
            NLS.initializeMessages(FacetMigrator.class.getName(), Resources.class);
        }
    }

}
