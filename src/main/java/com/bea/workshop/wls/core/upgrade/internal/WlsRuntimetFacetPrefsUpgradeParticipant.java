/*
 * Finds project-scoped preference nodes under the facet core plugin's "classpath.helper" node
 * whose names start with either of two runtime target container paths, and moves their entries to
 * a system library node. check reports whether any such child exists, and prepare declares the
 * plugin's .prefs file as edited. execute copies the first matching child's keys into
 * "com.bea.workshop.wls.syslib", removes that child and flushes. Both check and execute reach the
 * node through getClasspathHelperPrefsNode and wrap any exception in an ERROR CoreException.
 */
package com.bea.workshop.wls.core.upgrade.internal;

import com.bea.workshop.common.upgrade.AbstractProjectUpgradeParticipant;
import com.bea.workshop.common.upgrade.IProjectUpgradeParticipant;

import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.service.prefs.Preferences;

public final class WlsRuntimetFacetPrefsUpgradeParticipant extends AbstractProjectUpgradeParticipant {
    private static final String PROJECT_FACET_CORE_PLUGIN_ID =
        "org.eclipse.jst.common.project.facet.core";

    private static final String BASE_PATH =
        "org.eclipse.jst.server.core.container::";

    private static final String ENTRY_PATH_FROM_9_2 =
        BASE_PATH + "com.bea.wlw.server.runtimeTarget";

    private static final String ENTRY_PATH_FROM_10_0 =
        BASE_PATH + "com.bea.weblogic.runtimeTarget";

    /**
     * Returns true on the first matching child name; a node with no children yields false.
     */
    public boolean check(IProject project) throws CoreException {
        try {
            Preferences prefs = getClasspathHelperPrefsNode(project);

            String[] names = prefs.childrenNames();
            for (String name : names) {
                if (checkNodeName(name)) {
                    return true;
                }
            }

            return false;
        }
        catch (Exception e) {
            throw new CoreException(new Status(IStatus.ERROR, "com.bea.workshop.wls.core", 0, e.getLocalizedMessage(), e));
        }
    }

    /**
     * This is a prefix test, so a name such as BASE_PATH + "com.bea.weblogic.runtimeTarget/x" also
     * matches.
     */
    private static boolean checkNodeName(String name) {
        if ((!name.startsWith(ENTRY_PATH_FROM_9_2)) &&
            (!name.startsWith(ENTRY_PATH_FROM_10_0))) {
            return false;
        }

        return true;
    }

    @Override
    protected void prepare(IProject project,
                           Set<IProjectUpgradeParticipant.Action> actions) {
        // ProjectScope stores this plugin's node in .settings/<qualifier>.prefs, so this is the
        // file execute rewrites.
        IFile f =
        project.getFile(".settings/" + PROJECT_FACET_CORE_PLUGIN_ID + ".prefs");
        actions.add(new IProjectUpgradeParticipant.Action(IProjectUpgradeParticipant.Action.Type.EDIT,
                                                          f));
    }

    public void execute(IProject project, IProgressMonitor monitor) throws CoreException {

        try {
            Preferences prefs = getClasspathHelperPrefsNode(project);

            String[] names = prefs.childrenNames();

            // Move the first old runtime target node's entries to the system library node
            for (String name : names) {
                if (checkNodeName(name)) {
                    Preferences oldNode = prefs.node(name);

                    // node() creates the child if it is absent; put overwrites only the keys
                    // copied, and other keys already there are kept.
                    Preferences newNode = prefs.node("com.bea.workshop.wls.syslib");

                    for (String key : oldNode.keys()) {
                        String value = oldNode.get(key, null);
                        if (value != null) {
                            newNode.put(key, value);
                        }
                    }

                    // The single flush persists both the copied keys and the removal, and break
                    // leaves any later matching children in place.
                    oldNode.removeNode();
                    prefs.flush();
                    break;
                }
                
            }
        }
        catch (Exception e) {
            throw new CoreException(new Status(IStatus.ERROR, "com.bea.workshop.wls.core", 0, e.getLocalizedMessage(), e));
        }

    }
    
    /**
     * node() creates missing nodes rather than failing, so a project without these preferences
     * simply shows no children.
     */
    private static Preferences getClasspathHelperPrefsNode( IProject localProject) {
        ProjectScope scope = new ProjectScope(localProject);
        IEclipsePreferences pluginRoot = scope.getNode(PROJECT_FACET_CORE_PLUGIN_ID);
        return pluginRoot.node("classpath.helper");
    }
    
}
