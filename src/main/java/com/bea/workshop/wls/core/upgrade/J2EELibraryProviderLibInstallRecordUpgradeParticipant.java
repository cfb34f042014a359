package com.bea.workshop.wls.core.upgrade;

import com.bea.workshop.common.upgrade.IProjectUpgradeParticipant;
import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.common.wtp.java.core.libprov.LibrariesInstallRecord;
import com.bea.workshop.wls.core.j2eelib.LibraryModulesSvc;

import java.util.Collections;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.IProjectFacet;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;

/**
 * Upgrade participant that will record an entry in the {@link LibrariesInstallRecord} project-specific
 * settings file to indicate which library provider installed the library of a facet.
 * <p>
 * Subclasses provide some necessary parameters (the facet, facet versions, J2EE library names, library
 * provider ids) via protected setter methods and the superclass performs the actual checking of project
 * state in its implementations of {@link IProjectUpgradeParticipant} methods. 
 * <p>
 * An upgrade is needed when the project has one of the configured facet versions installed and
 * the library install record has no entry for the facet yet. If any of the configured J2EE
 * libraries is on the project's classpath, the J2EE library provider id is recorded; otherwise
 * the alternative provider id is recorded.
 */
public abstract class J2EELibraryProviderLibInstallRecordUpgradeParticipant
implements IProjectUpgradeParticipant {

	/**
	 *  The facet and versions to be fixed must not only be installed in the project but the project's
	 *  library install record must not have an associated install.  This library install record matching
	 *  will cause upgrades to be performed only once by the participant.
	 */
	private IProjectFacet facet;
	private Set<IProjectFacetVersion> versions;

	/**
	 * J2EE library names of interest.  They are checked for presence in the classpath.
	 */
	private Set<String> j2eeLibraries;
	
	/**
	 * The primary and alternate library provider ids; the primary one is used when one of the
	 * J2EE libraries is on the classpath, the alternate one otherwise. If the chosen id is
	 * <code>null</code>, no entry is recorded.
	 */
	private String j2eeLibraryProviderId;
	private String altProviderId;
	
	/**
	 * facet, versions and j2eeLibraries are dereferenced without null checks, so a subclass must
	 * set them before check or execute runs.
	 */
	protected final void setProjectFacet(IProjectFacet facet) {
		this.facet = facet;
	}

	protected final void setProjectFacetVersions(Set<IProjectFacetVersion> versions) {
		this.versions = versions;
	}
	
	protected final void setJ2EELibraries(Set<String> j2eeLibraries) {
		this.j2eeLibraries = j2eeLibraries;
	}
	
	protected final void setJ2EELibraryProviderId(String j2eeLibraryProviderId) {
		this.j2eeLibraryProviderId = j2eeLibraryProviderId;
	}
	
	protected final void setAlternativeProviderId(String altProviderId) {
		this.altProviderId = altProviderId;
	}
	
	/**
	 * @see IProjectUpgradeParticipant#check(IProject)
	 */
	public boolean check(IProject project) 
	throws CoreException
	{
		// ProjectFacetsManager returns null for a project that is not faceted; such a project
		// never needs this upgrade.
		IFacetedProject fproj = ProjectFacetsManager.create(project);
		if (fproj != null) {
			IProjectFacetVersion installedVersion = fproj.getInstalledVersion(this.facet);
			// installed version must be listed among the versions 
			if (installedVersion != null && versions.contains(installedVersion)) {
				try {
					// If the record cannot be read, the error is logged and the project is treated
					// as not needing the upgrade, instead of failing.
					LibrariesInstallRecord record = new LibrariesInstallRecord(project);
					// return true if no entry for the facet exists
					return record.getEntry(this.facet) == null;
				} 
				catch (CoreException e) {
					LoggingService.logException("com.bea.workshop.wls.core", e);
				}
			}
		}
		return false;
	}

	/**
	 * @see IProjectUpgradeParticipant#prepare(IProject)
	 */
	public Set<IProjectUpgradeParticipant.Action> prepare(IProject project) 
	throws CoreException {
		// check is run again here, so an action is reported only when execute would write the
		// record.
		if (check(project)) {
			// This must remain the file that LibrariesInstallRecord saves to, because it is the
			// file the framework is told execute() will touch.
			IFile f = project.getFile(".settings/com.bea.workshop.common.wtp.java.core.libprov.xml"); //$NON-NLS-1$
			IProjectUpgradeParticipant.Action action = new IProjectUpgradeParticipant.Action(f.exists()
					? IProjectUpgradeParticipant.Action.Type.EDIT
					: IProjectUpgradeParticipant.Action.Type.CREATE, f);
			return Collections.singleton(action);
		}
		
		// no action
		return Collections.emptySet();
	}

	/**
	 * @see IProjectUpgradeParticipant#execute(IProject, IProgressMonitor)
	 */
	public void execute(IProject project, IProgressMonitor monitor) 
	throws CoreException {
		// There are two units of work: one after the provider is chosen and one after the record
		// is saved.
		monitor.beginTask("", 2); //$NON-NLS-1$
		try {
			// determine if any of the J2EE libraries is on the project's classpath
			boolean isOnClasspath = false;
			// The loop stops at the first library found. An empty set always leads to the
			// alternative provider id.
			for( String j2eeLibraryName : this.j2eeLibraries ) {
				if( LibraryModulesSvc.isOnClasspath(project, j2eeLibraryName ) ) {
					isOnClasspath = true;
					break;
				}
			}
			
			// use the J2EE library provider if a library is on the classpath;
			// otherwise use the alternative provider id
			String providerId = isOnClasspath ? this.j2eeLibraryProviderId : this.altProviderId;
			// Nothing is written here, so check keeps returning true for this project on later
			// runs. The finally block still ends the monitor.
			if( providerId == null )
				return;
				
			monitor.worked(1);

			// record the provider for the facet in the library install record
			LibrariesInstallRecord record = new LibrariesInstallRecord(project);
			// The entry is keyed by facet id. Once it is saved, check returns false, so the
			// upgrade is done only once per project.
			LibrariesInstallRecord.Entry entry = new LibrariesInstallRecord.Entry( this.facet.getId(), providerId );
			
			record.addEntry( entry );
			record.save();
			monitor.worked(1);
		} finally {
			monitor.done();
		}
	}
}
