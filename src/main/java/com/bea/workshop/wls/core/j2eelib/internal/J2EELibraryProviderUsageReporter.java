/*
 * Computes workspace-wide usage counts for the J2EE library provider and stores them through
 * UsageTracker. report walks every faceted project and its libraries install record. For each
 * project it counts how many recorded facet choices went to a provider rooted at
 * J2EELibraryProvider.INSTANCE and how many went elsewhere. It then classifies the project as
 * fully, partially or not using the provider. getAvailableProviders describes the project's
 * current runtimes and facets as a configuration context, so that only choices where more than one
 * provider was offered are counted.
 */
package com.bea.workshop.wls.core.j2eelib.internal;

import com.bea.workshop.common.usagetrack.stub.IStaticReporter;
import com.bea.workshop.common.usagetrack.stub.UsageTracker;
import com.bea.workshop.common.wtp.core.fproj.ModifyFacetedProjectOperationConfig;
import com.bea.workshop.common.wtp.java.core.libprov.ILibrariesProvider;
import com.bea.workshop.common.wtp.java.core.libprov.LibrariesInstallRecord;
import com.bea.workshop.common.wtp.java.core.libprov.LibrariesProviderFramework;
import com.bea.workshop.wls.core.internal.WlsCorePlugin;
import com.bea.workshop.wls.core.j2eelib.J2EELibraryProvider;

import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.IProjectFacet;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;

/**
 * <p>
 * Static reporter for J2EE Library Provider usage.
 * </p>
 */
public final class J2EELibraryProviderUsageReporter implements IStaticReporter
{
    /**
     * Keys stored under the wls core plug-in id: one count each for projects where every counted
     * entry, only some entries, or no entry uses the provider.
     */
    private static final String KEY_NUM_PROJECTS_USING_FULLY = "j2eeLibraryProviderUsage.numProjectsUsingFully";
    private static final String KEY_NUM_PROJECTS_USING_PARTIALLY = "j2eeLibraryProviderUsage.numProjectsUsingPartially";
    private static final String KEY_NUM_PROJECTS_NOT_USING = "j2eeLibraryProviderUsage.numProjectsNotUsing";

    public void report()
    {
        try
        {
            int numProjectsUsingFully = 0;
            int numProjectsUsingPartially = 0;
            int numProjectsNotUsing = 0;
            IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
            // A CoreException anywhere in this loop jumps straight to the log, so none of the
            // three counts is stored for that run.
            for (IProject proj : root.getProjects())
            {
                IFacetedProject fproj = ProjectFacetsManager.create(proj);
                if (fproj != null)
                {
                    LibrariesInstallRecord libInstallRecord = new LibrariesInstallRecord(proj);
                    int numUsing = 0;
                    int numNotUsing = 0;
                    for (LibrariesInstallRecord.Entry entry : libInstallRecord.getEntries())
                    {
                        IProjectFacet f = entry.getProjectFacet();
                        IProjectFacetVersion fv = fproj.getInstalledVersion(f);
                        if (fv == null)
                            // The recorded facet is no longer installed.
                            continue;
                        String libProvId = entry.getLibrariesProviderId();
                        if (!LibrariesProviderFramework.isProviderDefined(libProvId))
                            // The recorded provider is not defined.
                            continue;
                        ILibrariesProvider libProv = LibrariesProviderFramework.getProvider(libProvId);
                        Set<ILibrariesProvider> providers = getAvailableProviders(fproj, fv);
                        // Entries with only one available provider are ignored because no choice
                        // was made there; they count toward neither total.
                        if (providers.size() > 1)
                        {
                            ILibrariesProvider rootLibProv = libProv.getRootProvider();
                            // The check compares identity with the singleton, so a derived
                            // provider counts as using it when its root provider is that instance.
                            if (rootLibProv == J2EELibraryProvider.INSTANCE)
                                numUsing++;
                            else
                                numNotUsing++;
                        }
                    }

                    // Projects with no counted entry are left out of all three totals. Example:
                    // numUsing 2 with numNotUsing 1 gives partially; numUsing 0 with numNotUsing 3
                    // gives not using; numUsing 2 with numNotUsing 0 gives fully.
                    if (numUsing + numNotUsing > 0)
                    {
                        if (numUsing > 0)
                        {
                            if (numNotUsing == 0)
                                numProjectsUsingFully++;
                            else
                                numProjectsUsingPartially++;
                        }
                        else
                            numProjectsNotUsing++;
                    }
                }
            }

            UsageTracker.setLongValue("com.bea.workshop.wls.core", KEY_NUM_PROJECTS_USING_FULLY,
                                      numProjectsUsingFully);
            UsageTracker.setLongValue("com.bea.workshop.wls.core", KEY_NUM_PROJECTS_USING_PARTIALLY,
                                      numProjectsUsingPartially);
            UsageTracker.setLongValue("com.bea.workshop.wls.core", KEY_NUM_PROJECTS_NOT_USING,
                                      numProjectsNotUsing);
        }
        catch (CoreException e)
        {
            WlsCorePlugin.logException(e);
        }
    }

    /**
     * Asks the framework which providers apply to facet version fv, judged against a context that
     * holds the project's currently targeted runtimes and installed facets.
     */
    private static Set<ILibrariesProvider> getAvailableProviders(IFacetedProject fproj,
                                                                 IProjectFacetVersion fv)
    {
        ModifyFacetedProjectOperationConfig context
            = new ModifyFacetedProjectOperationConfig();
        context.setTargetedRuntimes( fproj.getTargetedRuntimes() );
        context.setProjectFacets( fproj.getProjectFacets() );
        return LibrariesProviderFramework.getProviders(fv, context);
    }
}
