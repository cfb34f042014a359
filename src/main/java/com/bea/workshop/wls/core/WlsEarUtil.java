package com.bea.workshop.wls.core;

import com.bea.workshop.common.util.wtp.WtpProjectUtil;
import com.bea.workshop.wls.core.facets.WlsEarFacet;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.common.componentcore.resources.IVirtualFolder;
import org.eclipse.wst.common.componentcore.resources.IVirtualReference;

@SuppressWarnings("nls")
public final class WlsEarUtil {

    public static final void addAppLibrariesContainer(IProject project, IProject ear) throws CoreException {
        // The container entry for the EAR is appended unless an entry with the same path is
        // already present.
        addToClasspath(project, AppLibrariesContainer.convert(ear));
    }

    public static void removeAppLibrariesContainer(IProject project, IProject ear) throws CoreException {
        final IJavaProject jproj = JavaCore.create(project);

        int index = -1;

        final IClasspathEntry[] cp = jproj.getRawClasspath();
        for (int i = 0; i < cp.length; i++) {
            final IClasspathEntry cpe = cp[i];

            // Only the first container entry whose converted EAR is the same object as ear is
            // removed. With no match, the classpath is left untouched.
            if (AppLibrariesContainer.check(cp[i]) == true) {
                if (AppLibrariesContainer.convert(cpe) == ear) {
                    index = i;
                    break;
                }
            }
        }

        if (index != -1) {
            final IClasspathEntry[] ncp = new IClasspathEntry[cp.length - 1];

            // The entries before and after index are copied around the removed one. For example,
            // with 5 entries and index 2, entries 0–1 are kept, then entries 3–4 go to positions
            // 2–3 (4 - 2 = 2 entries).
            System.arraycopy(cp, 0, ncp, 0, index);
            System.arraycopy(cp, index + 1, ncp, index, ncp.length - index);

            jproj.setRawClasspath(ncp, null);
        }

    }

    /**
     * Finds all ear projects in the workspace.
     */
    public static final List<IProject> findEarProjects() {
        final List<IProject> result = new ArrayList<IProject>();

        final IWorkspace ws = ResourcesPlugin.getWorkspace();

        for (final IProject proj : ws.getRoot().getProjects()) {
            if (WtpProjectUtil.isEarProject(proj) == true) {
                result.add(proj);
            }
        }

        return (result);
    }

    public static final List<IProject> findReferencingEarProjects(IProject project) {
        final List<IProject> referencing = new ArrayList<IProject>();

        for (final IProject ear : findEarProjects()) {
            final IVirtualComponent earvc = ComponentCore.createComponent(ear);
            // Projects are compared by identity. An EAR is added once for every reference to the
            // project, so the same EAR can appear more than once.
            for (final IVirtualReference ref : earvc.getReferences()) {
                if ((ref.getReferencedComponent() != null) &&
                        ref.getReferencedComponent().getProject() == project) {
                    referencing.add(ear);
                }
            }
        }

        return (referencing);
    }

    public static boolean isReferencedByEarProject(IProject project) {
        return (findReferencingEarProjects(project).isEmpty() == false);
    }

    /**
     * Determine whether the project is referenced only by WebLogic EARs.
     * @param project project to check
     * @param allowSeveral <code>true</code> if we're ok with this module
     *            referenced by more than one WebLogic EAR
     * @return if true then the project is referenced, else false
     * @see #findReferencingEarProjects(IProject)
     */
    public static final boolean isReferencedByWlsEar(IProject project,
            boolean allowSeveral) {
        return isReferencedByWlsEar(findReferencingEarProjects(project), allowSeveral);
    }

    /**
     * Determine whether all of the given referencing EAR projects are
     * WebLogic EARs.
     * @param referencing the EAR projects referencing the one in
     *            question
     * @param allowSeveral <code>true</code> if we're ok with this module
     *            referenced by more than one WebLogic EAR
     * @return true if there is at least one referencing EAR, not more than one
     *         unless allowed, and all of them are WebLogic EARs
     */
    public static final boolean isReferencedByWlsEar(
            List<IProject> referencing, boolean allowSeveral) {
        // False when no EAR references the project, or when several do and allowSeveral is false.
        // Otherwise, every referencing EAR must have the WebLogic EAR facet.
        if (referencing.size() != 0 &&
                !(referencing.size() > 1 && !allowSeveral)) {
            for (final IProject pj : referencing) {
                if (!WlsEarFacet.isInstalled(pj)) {
                    return (false);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Locate and return the ear's content folder. NOTE: This is what the EAR
     * actually thinks it copies in as content (rather than, e.g., the character
     * of files in ear/EarContent/META-INF or ear/META-INF/...).
     * @param earProject
     * @return the folder where the EAR is configured to bring in content
     */
    public static IFolder getEarContentFromEarProject(IProject earProject)
    {

        IContainer earcontent = null;

        final IVirtualComponent vcomp = ComponentCore.createComponent(earProject);

        if (vcomp != null)
        {
            final IVirtualFolder vfolder = vcomp.getRootFolder();

            if (vfolder != null)
            {
                earcontent = vfolder.getUnderlyingFolder();
            }
        }

        // Null when there is no component, no root folder, or the underlying container is not an
        // IFolder.
        return ( (earcontent instanceof IFolder) ? (IFolder)earcontent : null );
    }

    /**
     * Returns the content folder of the first parent EAR that this project is
     * referenced by. NOTE: This is what the EAR
     * actually thinks it copies in as content (rather than, e.g., the character
     * of files in ear/EarContent/META-INF or ear/META-INF/...).
     * @param childProject
     * @return the folder where the EAR is configured to bring in content
     */
    public static IFolder getFirstEarContentForModule(IProject childProject)
    {

        IContainer earcontent = null;

        if (isReferencedByEarProject(childProject))
        {
            IVirtualComponent vcomp = null;
            // The first EAR in workspace project order is used when several reference the module.
            List<IProject> al = findReferencingEarProjects(childProject);
            if (al != null && al.size() > 0)
                vcomp = ComponentCore.createComponent(al.get(0));

            if (vcomp != null)
            {
                final IVirtualFolder vfolder = vcomp.getRootFolder();

                if (vfolder != null)
                {
                    earcontent = vfolder.getUnderlyingFolder();
                }
            }
        }

        return ( (earcontent instanceof IFolder) ? (IFolder)earcontent : null );
    }

    /**
     * Adds a classpath entry to the given project's raw classpath.
     * @param proj project to add to classpath
     * @param cpe new classpath entry
     */
    private static void addToClasspath(IProject proj, IClasspathEntry cpe)
            throws CoreException {
        addToClasspath(JavaCore.create(proj), cpe);
    }

    /**
     * Adds a classpath entry to the given project's raw classpath.
     * @param jproj project to add to classpath
     * @param cpe new classpath entry
     */
    private static void addToClasspath(IJavaProject jproj, IClasspathEntry cpe)
            throws CoreException {
        final IClasspathEntry[] current = jproj.getRawClasspath();

        for (final IClasspathEntry entry : current) {
            // An entry whose path is already on the classpath makes this a no-op; otherwise the
            // new entry goes last.
            if (entry.getPath().equals(cpe.getPath())) {
                return;
            }
        }

        final IClasspathEntry[] updated = new IClasspathEntry[current.length + 1];

        System.arraycopy(current, 0, updated, 0, current.length);
        updated[current.length] = cpe;

        jproj.setRawClasspath(updated, null);
    }

}
