/*
 * Bumps outdated wls.* facet versions in a project's facet metadata to the versions given in a
 * fixed table. check reports whether any installed facet matches an (id, old version) entry, and
 * prepare declares the facet metadata file as edited. execute rewrites each matching facet's
 * version and saves the metadata once if anything changed. When a wls.web or wls.utility facet was
 * upgraded, it also turns off the WSDL delegating validator. All lookups go through
 * findUpgradeTask over the shared UPGRADE_TASKS table.
 */
package com.bea.workshop.wls.core.upgrade.internal;

import com.bea.workshop.common.upgrade.AbstractProjectUpgradeParticipant;
import com.bea.workshop.common.upgrade.IProjectUpgradeParticipant;
import com.bea.workshop.common.util.CollectionsUtil;
import com.bea.workshop.common.util.wtp.FacetedProjectMetadata;
import com.bea.workshop.common.util.wtp.ValidatorUtil;

import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Upgrade participant for wls.* facets.
 * Sets outdated facet versions to the correct value.
 * - wls.ear, wls.web, wls.utility 9.2.0 -> 9.2
 * - wls.logging 9.2.0 -> 1.0, 10.0 -> 1.0
 */
 public final class WlsFacetsUpgradeParticipant
    extends AbstractProjectUpgradeParticipant
{
  private static final String VERSION_9_2_0 = "9.2.0";
  private static final String VERSION_9_2 = "9.2";
  private static final String VERSION_10_0 = "10.0";
  private static final String VERSION_1_0 = "1.0";

  /**
   * Each entry maps one facet id and exact old version string to its new version. wls.logging has
   * two entries because both 9.2.0 and 10.0 become 1.0. Matching is exact on strings, so an
   * already upgraded wls.web at "9.2" matches nothing and is left alone.
   */
  private static final Set<UpgradeTask> UPGRADE_TASKS = CollectionsUtil.set( new UpgradeTask[] {
    new UpgradeTask( "wls.ear", VERSION_9_2_0, VERSION_9_2 ),
    new UpgradeTask( "wls.web", VERSION_9_2_0, VERSION_9_2 ),
    new UpgradeTask( "wls.utility", VERSION_9_2_0, VERSION_9_2 ),
    new UpgradeTask( "wls.logging", VERSION_9_2_0, VERSION_1_0 ),
    new UpgradeTask( "wls.logging", VERSION_10_0, VERSION_1_0 ) } );

  public boolean check( final IProject project )
    throws CoreException
  {
    // A project without facet metadata has nothing this participant can upgrade.
    if ( !FacetedProjectMetadata.isFacetedProject( project ) )
    {
      return false;
    }

    final FacetedProjectMetadata md = new FacetedProjectMetadata( project );

    for ( final FacetedProjectMetadata.InstalledFacet ifacet : md.getInstalledFacets() )
    {
      // Returns true at the first installed facet with a table entry, for example wls.web at
      // 9.2.0.
      if ( findUpgradeTask( ifacet.getFacetId(), ifacet.getVersion() ) != null )
      {
        return true;
      }
    }

    return false;
  }

  protected void prepare( final IProject project,
                          final Set<IProjectUpgradeParticipant.Action> actions )
  {
    // This is the metadata file that execute rewrites through md.save.
    IFile f = project.getFile( ".settings/org.eclipse.wst.common.project.facet.core.xml" );
    actions.add( new IProjectUpgradeParticipant.Action( IProjectUpgradeParticipant.Action.Type.EDIT, f ) );
  }

  public void execute( final IProject project,
                       final IProgressMonitor monitor )
    throws CoreException
  {
    // Uses the same guard as check, so a non-faceted project is left untouched.
    if ( !FacetedProjectMetadata.isFacetedProject( project ) )
    {
      return;
    }

    final FacetedProjectMetadata md = new FacetedProjectMetadata( project );
    boolean modified = false;
    boolean disableWSDLValidator = false;

    for ( final FacetedProjectMetadata.InstalledFacet ifacet : md.getInstalledFacets() )
    {
      final String id = ifacet.getFacetId();
      final UpgradeTask task = findUpgradeTask( id, ifacet.getVersion() );

      if ( task != null )
      {
        // The new version lives only in the in-memory metadata until md.save below.
        ifacet.setVersion( task.newVersion );
        modified = true;

        // disable the WSDL validator
        if ( id.equals( "wls.web" ) || id.equals( "wls.utility" ) )
        {
          // Set only for wls.web or wls.utility facets that actually matched a task, so upgrading
          // only wls.ear or wls.logging leaves validation as it was.
          disableWSDLValidator = true;
        }
      }
    }

    // Saving only on change leaves the file untouched when no facet matched.
    if ( modified )
    {
      md.save( project );
    }

    if ( disableWSDLValidator )
    {
      ValidatorUtil.disableValidation(
        project,
        new String[] { "org.eclipse.wst.wsdl.validation.internal.eclipse.WSDLDelegatingValidator" } );
    }
  }

  /**
   * A linear scan that returns null when nothing matches. A null id or version also yields null,
   * because the table's strings are the receivers of equals.
   */
  private static UpgradeTask findUpgradeTask( final String facetId,
                                              final String version )
  {
    for ( final UpgradeTask task : UPGRADE_TASKS )
    {
      if ( task.facetId.equals( facetId ) && task.oldVersion.equals( version ) )
      {
        return task;
      }
    }

    return null;
  }

  /**
   * An immutable triple of facet id, the exact version to replace, and its replacement.
   */
  private static final class UpgradeTask
  {
    public final String facetId;
    public final String oldVersion;
    public final String newVersion;

    public UpgradeTask( final String facetId,
                        final String oldVersion,
                        final String newVersion )
    {
      this.facetId = facetId;
      this.oldVersion = oldVersion;
      this.newVersion = newVersion;
    }
  }


}
