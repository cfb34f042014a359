/*
 * Rewrites references to library modules using an old-to-new mapping that subclasses fill through
 * addMapping, which must happen before check, prepare or execute run. The references live in three
 * places: container entries on the Java raw classpath, the WebLogic application descriptor of an
 * EAR project, and the WebLogic web descriptor of a web project. check consults the project
 * upgrade log and then the three check methods, prepare turns the same three checks into file edit
 * actions, and execute runs the matching upgrade methods in the same classpath, EAR, web order.
 */
package com.bea.workshop.wls.core.upgrade;

import com.bea.workshop.common.upgrade.IProjectUpgradeLog;
import com.bea.workshop.common.upgrade.IProjectUpgradeParticipant;
import com.bea.workshop.common.upgrade.UpgradeFramework;
import com.bea.workshop.common.util.jdt.JavaProjectUtil;
import com.bea.workshop.wls.core.descriptors.DescriptorFactory;
import com.bea.workshop.wls.core.descriptors.IWebLogicAppDescriptor;
import com.bea.workshop.wls.core.descriptors.IWebLogicDescriptor;
import com.bea.workshop.wls.core.descriptors.IWebLogicWebDescriptor;
import com.bea.workshop.wls.core.facets.WlsEarFacet;
import com.bea.workshop.wls.core.facets.WlsWebFacet;
import com.bea.workshop.wls.core.j2eelib.LibraryModuleContainer;
import com.bea.workshop.wls.core.j2eelib.LibraryModuleRef;
import com.bea.workshop.wls.core.j2eelib.Version;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

/**
 * Upgrade the references to moved module libraries.
 */
public abstract class J2EELibraryRefUpgradeParticipant implements IProjectUpgradeParticipant {

	/**
	 * Keys are the old references. Lookups match through the key's equals and hashCode, so a
	 * reference read from the classpath or a descriptor is rewritten only when it equals a
	 * registered old reference.
	 */
	private final Map<LibraryModuleRef,LibraryModuleRef> mappings = new HashMap<LibraryModuleRef,LibraryModuleRef>();
	
	/**
	 * Creates an instance.
	 */
	public J2EELibraryRefUpgradeParticipant() {
	}

	/**
	 * Add a mapping.
	 */
	protected void addMapping(LibraryModuleRef oldRef, LibraryModuleRef newRef) {
		// Registering the same old reference twice keeps only the later target.
		mappings.put(oldRef,newRef);
	}
	
	/**
	 * @see IProjectUpgradeParticipant#check(IProject)
	 */
	public final boolean check(IProject project) 
	throws CoreException
	{
		// The log is searched under the concrete subclass name, so each subclass is tracked
		// separately.
		IProjectUpgradeLog upgradeLog = UpgradeFramework.getProjectUpgradeLog(project);
		// Once this participant has a log entry, the project is never offered this upgrade again,
		// whatever references it still holds.
		if (upgradeLog.findLastLogEntry(getClass().getName()) != null)
			return false;
		
		// Evaluation stops at the first target that has a mapped reference.
		return checkClasspath(project) ||
		       checkEarDescriptor(project) ||
		       checkWebDescriptor(project);
	}

	/**
	 * @see IProjectUpgradeParticipant#prepare(IProject)
	 */
	public final Set<Action> prepare(IProject project) 
	throws CoreException
	{
		// Each of the three targets adds at most one edit action for its own file.
		Set<Action> actions = new HashSet<Action>();

		// These actions must agree with the methods in execute().
		if (checkClasspath(project)) {
			// The classpath upgrade is written through setRawClasspath, which changes this file.
			IFile f = project.getFile(".classpath"); //$NON-NLS-1$
			actions.add(new Action(Action.Type.EDIT, f));
		}
		if (checkEarDescriptor(project)) {
			// This runs only when checkEarDescriptor returned true, which requires that a non-null
			// descriptor was obtained.
			IWebLogicAppDescriptor descriptor = DescriptorFactory.getAppDescriptorForRead(project);
			try {
				IFile f = descriptor.getWorkspaceFile();
				actions.add(new Action(Action.Type.EDIT, f));
			} finally {
				descriptor.dispose();
			}
		}
		if (checkWebDescriptor(project)) {
			IWebLogicWebDescriptor descriptor = DescriptorFactory.getWebDescriptorForRead(project);
			try {
				IFile f = descriptor.getWorkspaceFile();
				actions.add(new Action(Action.Type.EDIT, f));
			} finally {
				descriptor.dispose();
			}
		}
		
		return actions;
	}

	/**
	 * @see IProjectUpgradeParticipant#execute(IProject, IProgressMonitor)
	 */
	public final void execute(IProject project, IProgressMonitor monitor) 
	throws CoreException
	{
		// One unit of work per target. Each upgrade method returns without change when the project
		// lacks the Java nature, the facet or a mapped reference, so progress still advances.
		monitor.beginTask("", 3);
		try {
			upgradeClasspath(project);
			monitor.worked(1);
			upgradeEarDescriptor(project);
			monitor.worked(1);
			upgradeWebDescriptor(project);
			monitor.worked(1);
		} finally {
			monitor.done();
		}
	}

	//
	// Java
	//

	/**
	 * Checks the java project's classpath. 
	 * @return <code>true</code> if the java project needs an upgrade on account of library references.
	 */
	private final boolean checkClasspath(IProject project) 
	throws CoreException
	{
		if (JavaProjectUtil.isJavaProject(project)) {
			IJavaProject jproj = JavaCore.create(project);
			// The raw classpath is read so that library module containers appear as unresolved
			// container entries that can be matched and replaced.
			IClasspathEntry[] oldcp = jproj.getRawClasspath();
			for (int i = 0; i < oldcp.length; i++) {
				IClasspathEntry entry = oldcp[i];
				if (LibraryModuleContainer.check(entry)) {
					LibraryModuleRef ref = LibraryModuleContainer.convert(entry);
					if (mappings.containsKey(ref)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Set up a new classpath
	 */
	private final void upgradeClasspath(IProject project) 
	throws CoreException
	{
		if (JavaProjectUtil.isJavaProject(project)) {
			IJavaProject jproj = JavaCore.create(project);
			IClasspathEntry[] oldcp = jproj.getRawClasspath();
			// newcp stays null until the first mapped entry is found, so a project with no mapped
			// entries keeps its classpath untouched. For example, with four entries where only
			// index 2 is mapped, all four are copied and only index 2 is replaced, which keeps
			// entry order.
			IClasspathEntry[] newcp = null;
			for (int i = 0; i < oldcp.length; i++) {
				IClasspathEntry entry = oldcp[i];
				if (LibraryModuleContainer.check(entry)) {
					LibraryModuleRef oldRef = LibraryModuleContainer.convert(entry);
					LibraryModuleRef newRef = mappings.get(oldRef);
					if (newRef != null) {
						IPath newPath = LibraryModuleContainer.convert(newRef);
						IClasspathEntry newEntry = JavaCore.newContainerEntry(newPath);
						if (newcp == null) {
							newcp = new IClasspathEntry[oldcp.length];
							System.arraycopy(oldcp,0,newcp,0,oldcp.length);
						}
						newcp[i] = newEntry;
					}
				}
			}
			if (newcp != null) {
				// The new classpath is set without a progress monitor.
				jproj.setRawClasspath(newcp, null);
			}
		}
	}

	//
	// EAR
	//

	/**
	 * Checks the WebLogic application descriptor for library references.
	 * @return <code>true</code> if the EAR project needs an upgrade on account of library references.
	 */
	private final boolean checkEarDescriptor(IProject project) throws CoreException {
		if (WlsEarFacet.isInstalled(project)) {
			IWebLogicAppDescriptor descriptor = DescriptorFactory.getAppDescriptorForRead(project);
			// Without a descriptor there are no references to check.
			if (descriptor == null)
				return false;
			
			try {
				// The read descriptor is disposed in the finally block even if reading the
				// references throws.
				return checkDescriptor(descriptor.getLibraryRefs());
			} finally {
				descriptor.dispose();
			}
		}
		return false;
	}
	
	//
	// WEB
	//

	/**
	 * Checks the weblogic.xml for library references.
	 * @return <code>true</code> if the WEB project needs an upgrade on account of library references.
	 */
	private final boolean checkWebDescriptor(IProject project) throws CoreException {
		if (WlsWebFacet.isInstalled(project)) {
			IWebLogicWebDescriptor descriptor = DescriptorFactory.getWebDescriptorForRead(project);
			if (descriptor == null)
				return false;

			try {
				return checkDescriptor(descriptor.getLibraryRefs());
			} finally {
				descriptor.dispose();
			}
		}
		return false;
	}
	
	/**
	 * Checks library references for matches.
	 * @return <code>true</code> if there is a match.
	 */
	private final boolean checkDescriptor(List<LibraryModuleRef> refs) {
		// Returns true on the first mapped reference. An empty list yields false.
		for (LibraryModuleRef ref : refs) {
			if (mappings.containsKey(ref))
				return true;
		}
		return false;
	}

	//
	// Generic descriptor manipulation used for either WEB or EAR
	//

	/**
	 * Adjust EAR library references.
	 */
	private final void upgradeEarDescriptor(IProject project) throws CoreException {
		if (WlsEarFacet.isInstalled(project)) {
			// The descriptor is opened for write here, unlike the read-only descriptors used by
			// the checks.
			IWebLogicAppDescriptor descriptor = DescriptorFactory.getAppDescriptorForWrite(project);
			if (descriptor == null)
				return;
			
			try {
				upgradeDescriptor(descriptor,descriptor.getLibraryRefs());
				// Edits are saved through saveIfNecessary before the descriptor is disposed.
				// Disposal runs even if saving throws.
				descriptor.saveIfNecessary(null);
			} finally {
				descriptor.dispose();
			}
		}
	}
	
	/**
	 * Adjust WEB library references.
	 */
	private final void upgradeWebDescriptor(IProject project) throws CoreException {
		if (WlsWebFacet.isInstalled(project)) {
			IWebLogicWebDescriptor descriptor = DescriptorFactory.getWebDescriptorForWrite(project);
			if (descriptor == null)
				return;

			try {
				upgradeDescriptor(descriptor,descriptor.getLibraryRefs());
				descriptor.saveIfNecessary(null);
			} finally {
				descriptor.dispose();
			}
		}
	}
	
	/**
	 * Edit the descriptor.
	 */
	private final void upgradeDescriptor(IWebLogicDescriptor descriptor, List<LibraryModuleRef> refs) 
	throws CoreException
	{
		for (LibraryModuleRef oldRef : refs) {
			LibraryModuleRef newRef = mappings.get(oldRef);
			if (newRef != null) {
				// The old reference is located by its name and replaced with the whole new
				// reference. References without a mapping are left as they are.
				descriptor.updateLibraryRef(oldRef.getName(), newRef);
			}
		}
	}

	//
	// Utility methods
	//
	private static final String toString(Version version) {
		if (version == null)
			return null;
		
		return version.toString();
	}
}
