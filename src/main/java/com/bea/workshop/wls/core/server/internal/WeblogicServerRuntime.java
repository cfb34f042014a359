/*
 * Models an installed WebLogic home as an Eclipse server runtime and stores the chosen JRE and
 * patch profile as runtime attributes. validate runs its checks in stages: base validation,
 * detected version against expected version, required directories and files listed in a bundled
 * properties resource, and then the JRE path. The JRE comes from the stored container-style entry,
 * or, when none is set, from JAVA_HOME in the installation's platform properties file.
 * getVMInstall registers that location as a JDT VM install when no existing install matches it.
 * Factory methods hand this runtime to domain configurator and upgrade objects, and patch-profile
 * queries delegate to WeblogicRuntimePatchStrategy.
 */
package com.bea.workshop.wls.core.server.internal;

import com.bea.workshop.common.wtp.core.ServerUtil;
import com.bea.workshop.wls.core.WlsRuntimeComponentType;
import com.bea.workshop.wls.core.server.CorePlugin;
import com.bea.workshop.wls.core.server.IExternalProcess;
import com.bea.workshop.wls.core.server.IValidatable;
import com.bea.workshop.wls.core.server.IWeblogicDomainConfigurator;
import com.bea.workshop.wls.core.server.IWeblogicDomainUpgrade;
import com.bea.workshop.wls.core.server.IWeblogicServerRuntime;
import com.bea.workshop.wls.core.server.IWeblogicServerRuntimeWorkingCopy;
import com.bea.workshop.wls.core.server.internal.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMInstallType;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.VMStandin;
import org.eclipse.osgi.util.NLS;
import org.eclipse.wst.common.project.facet.core.runtime.IRuntimeComponentVersion;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IRuntimeType;
import org.eclipse.wst.server.core.IRuntimeWorkingCopy;
import org.eclipse.wst.server.core.model.RuntimeDelegate;

/**
 * A representation of a WebLogic installation, created to serve as a server runtime.
 */
public class WeblogicServerRuntime extends RuntimeDelegate
	implements IWeblogicServerRuntimeWorkingCopy, IValidatable
{
	protected static final String WL_RUNTIME_VM_TYPE    = "wl-vm-install-type-id";
	protected static final String WL_RUNTIME_VM_ID      = "wl-vm-install-id";
	protected static final String WL_RUNTIME_VM_ENTRY   = "wl-vm-classpath";
	private static final String JAR_PROPERTIES          = "com/bea/workshop/wls/core/server/internal/runtime-jars.properties";
	private static final String PLATFORM_PROPERTIES_9_2 = "common/lib/platform.properties";
	private static final String PLATFORM_PROPERTIES_10_0 = ".product.properties";
	private static final String PLATFORM_VM_LOCATION    = "JAVA_HOME";
	private static final String WORKSPACE_DEFAULT_JRE   = "org.eclipse.jdt.launching.JRE_CONTAINER";

	/**
	 * Loaded once during class initialization, so an exception while loading fails class loading
	 * rather than a single call, and getWeblogicJARPaths hands out this same instance.
	 */
	private static final Properties JAR_PATHS_PROP = initializeJarPathsProperties();
	private static final String WL_PATCH_PROFILE = "wl-patch-profile";
	
	// validation
	
	@Override
	public IStatus validate( ) {
		// Each later stage runs only while the status from the earlier stages is still OK.
		IStatus status = super.validate( );

		if( status.isOK( )) {
			IRuntime runtime = getRuntime();
			File wlhome = runtime.getLocation().toFile();

			// get expected and actual wl home version
			IRuntimeComponentVersion rcvExpected = WlsRuntimeComponentType.convert( runtime.getRuntimeType( ));
			// detectVersion returns null when the directory is not recognized, and the check below
			// compares the two versions by identity, not by equals.
			IRuntimeComponentVersion rcvActual = WlsRuntimeComponentType.detectVersion(wlhome);

			if (rcvActual == null) {
				String msg = Resources.bind(Resources.invalidWebLogicHome, wlhome.getAbsolutePath());
				return CorePlugin.createErrorStatus(msg);
			} else if( rcvActual != rcvExpected ) {
				String msg = Resources.bind( Resources.wrongWebLogicVersion, wlhome.getAbsolutePath( ), rcvExpected.getVersionString( ), rcvActual.getVersionString( ));
				return CorePlugin.createErrorStatus(msg);
			}			
		}
		
		if( status.isOK( )) {
			IPath root = getRuntime( ).getLocation( );
			status = validateWeblogicRuntime( root );

			if( status.isOK( )) {
				IPath vmPath = getVMLocation( );
				status = validateVMPath( vmPath );

				if( status.isOK( )) {
					return CorePlugin.STATUS_OK;
				}
			}

			// the runtime is invalid, forget its WebLogic home
			CorePlugin.removeKnownWLHome( root.toOSString( ));
		}

		// Reached whenever some stage failed, including super.validate, and the failing status
		// becomes the child of an errorRuntimeInvalid multi-status.
		final String msg = CorePlugin.getString( "errorRuntimeInvalid" );

		return CorePlugin.createMultiStatus( msg, status );
	}

	/**
	 * On either failure the home is removed from CorePlugin's known WebLogic homes. A file failure
	 * is wrapped in a multi-status that names the location, and a directory failure is returned
	 * unwrapped.
	 */
	private static IStatus validateWeblogicRuntime( IPath root ) {
		IStatus status = Paths.validateDirectory( root );

		if( !status.isOK( )) {
			// the runtime is invalid, forget its WebLogic home
			CorePlugin.removeKnownWLHome( root.toOSString( ));
			return status;
		}

		status = validateRequiredFiles( root );

		if( !status.isOK( )) {
			CorePlugin.removeKnownWLHome( root.toOSString( ));
			String msg = CorePlugin.getString( "errorRuntimeInvalidLocation",
											   root.toOSString( ));
			IStatus result = CorePlugin.createMultiStatus( msg, status );
			
			return result;
		}
		
		return CorePlugin.STATUS_OK;
	}

	/**
	 * Checks keys of JAR_PATHS_PROP in a fixed order: common directories, platform directories,
	 * platform files, then common files. It returns the first non-OK status, so later groups are
	 * not examined.
	 */
	private static IStatus validateRequiredFiles( IPath path ) {
		IStatus status = Paths.verifyExists( path, JAR_PATHS_PROP, "required.dir" );

		if( !status.isOK( )) {
			return status;
		}

		// CorePlugin.IS_WINDOWS picks the win or the unix key, and the other platform's entries
		// are never checked.
		if( CorePlugin.IS_WINDOWS ) {
			status = Paths.verifyExists( path, JAR_PATHS_PROP, "required.win.dir" );
		} else {
			status = Paths.verifyExists( path, JAR_PATHS_PROP, "required.unix.dir" );
		}

		if( !status.isOK( )) {
			return status;
		}

		if( CorePlugin.IS_WINDOWS ) {
			status = Paths.verifyExists( path, JAR_PATHS_PROP, "required.win.file" );
		} else {
			status = Paths.verifyExists( path, JAR_PATHS_PROP, "required.unix.file" );
		}

		if( !status.isOK( )) {
			return status;
		}

		status = Paths.verifyExists( path, JAR_PATHS_PROP, "required.file" );

		if( !status.isOK( )) {
			return status;
		}

		return CorePlugin.STATUS_OK;
	}

	/**
	 * A null or empty path gives the not-found message and a path missing on disk gives the
	 * invalid-path message; only existence is checked, not that the directory holds a JRE.
	 */
	private static IStatus validateVMPath( IPath path ) {
		if( path == null || path.isEmpty( )) {
			final String msg = CorePlugin.getString( "msgRuntimeJRENotFound" );

			return CorePlugin.createErrorStatus( msg );
		}

		File vm = path.toFile( );

		if( !vm.exists( )) {
			String msg = CorePlugin.getString( "msgRuntimeJREInvalidPath" );

			return CorePlugin.createErrorStatus( msg );
		}

		return CorePlugin.STATUS_OK;
	}

	/**
	 * Reads the bundled resource through this class's class loader. An IOException becomes a
	 * RuntimeException carrying the localized message, and the stream is closed in every case.
	 */
	private static Properties initializeJarPathsProperties(  ) {
		InputStream stream = null;
		try{
			stream = WeblogicServerRuntime.class.getClassLoader().
						getResourceAsStream( JAR_PROPERTIES );
			Properties prop = new Properties();
			prop.load(stream);
			return prop;
		}
		catch( IOException ioe ) {
			final String msg = CorePlugin.getString(
								"errorRuntimeLoadJarProperties", JAR_PROPERTIES );

			throw new RuntimeException( msg );
		}
		finally {
			FileUtil.close( stream );
		}
	}

	// when definition is first created, set auto generated name
	public void setDefaults(IProgressMonitor monitor) {
		IRuntimeWorkingCopy rwc = getRuntimeWorkingCopy();
		
		// set default name
		rwc.setName(ServerUtil.createDefaultRuntimeName(rwc.getRuntimeType()));

		// using value stored in system property if available
		String wlHome = System.getProperties().getProperty("weblogic.home");

		// The location is set only when weblogic.home is non-empty and the version detected there
		// is the same object the runtime type maps to, so a home of another version leaves the
		// location unset.
		if (wlHome != null && wlHome.length() != 0) {
			IRuntimeComponentVersion expectedVersion = WlsRuntimeComponentType
					.convert(rwc.getRuntimeType());
			IRuntimeComponentVersion foundVersion = WlsRuntimeComponentType
					.detectVersion(new File(wlHome));
			
			if (foundVersion != null && foundVersion == expectedVersion) {
				rwc.setLocation(new Path(wlHome));
			}
		}
	}

	/**
	 * Return the weblogic jars and their location in WL_HOME The returned properties
	 * consist of key value pairs where jarName is the key, e.g. "weblogic.jar" and the
	 * path is the value. The path is constructed in this format:
	 * <WL_HOME>/<relative path>, e.g. "c:/wlshome/server/lib".
	 */
	public static Properties getWeblogicJARPaths() {
		// The shared static instance is returned, not a copy, so a caller's changes are seen by
		// every later caller and by validateRequiredFiles.
		return JAR_PATHS_PROP;
	}

	public IPath getVMEntry() {
		// The entry is kept as an OS-style string under the WL_RUNTIME_VM_TYPE attribute key, and
		// null means no JRE entry was stored.
		final String path = getAttribute( WL_RUNTIME_VM_TYPE, ( String )null );

		if( path != null ) {
			return new Path( path );
		}

		return null;
	}

	/**
	 * Null clears the attribute, which makes getVMLocation fall back to the installation default.
	 */
	public void setVMEntry( IPath entry ) {
		if( entry != null ) {
			setAttribute( WL_RUNTIME_VM_TYPE, entry.toOSString( ));
		} else {
			setAttribute( WL_RUNTIME_VM_TYPE, ( String )null );
		}
	}
	
	public void setPatchProfile(String profile) {
		setAttribute( WL_PATCH_PROFILE, profile);
	}

	public String getPatchProfile() {
		return getAttribute(WL_PATCH_PROFILE, (String) null);
	}

	/**
	 * Returns the value of the vm install for this runtime version.  If there
	 * is no value set, will go to the installation basic path for the server
	 * and try the common/lib/platform.properties file (for WLS9.2) or the
	 * .product.properties (for WLS10) to find the appropriate jre setting.
	 */
	public IPath getVMLocation( ) {
		// Examples: no entry gives JAVA_HOME from the platform properties; the single segment
		// JRE_CONTAINER gives the workspace default JRE's location; JRE_CONTAINER/type/id goes
		// through findJRE; any entry whose first segment is not JRE_CONTAINER yields null, which
		// validateVMPath reports as JRE not found.
		final IPath entry = getVMEntry( );

		if( entry == null || entry.segmentCount( ) < 1 ) {
			return getInstallationDefaultVMPath( );
		}
		else {
			if( entry.segment( 0 ).equals( WORKSPACE_DEFAULT_JRE )) {
				if( entry.segmentCount( ) == 1 ) {
					return new Path( JavaRuntime.getDefaultVMInstall( ).
										getInstallLocation( ).getAbsolutePath( ));
				}
				else {
					// When findJRE finds no install, or the install has no location, null passes
					// through as the result.
					final IVMInstall vm = findJRE( entry );
					final File loc = vm != null ? vm.getInstallLocation( ) : null;
					final IPath path = loc != null ?
									   new Path( loc.getAbsolutePath( )) : null;
					return path;
				}
			}
			else {
				return null;
			}
		}
	}

	/**
	 * True when the runtime's JRE entry names the workspace default JRE; without an entry the
	 * installation's own JRE is used.
	 */
	public boolean isUsingDefaultJRE( ) {
		final IPath entry = getVMEntry( );
		return entry != null && entry.segmentCount( ) == 1 && entry.segment( 0 ).equals( WORKSPACE_DEFAULT_JRE );
	}

	/**
	 * Optimized method for finding JRE installation path
	 * @param containerPath Path to a specific JRE start with JRE_CONTAINER,
	 *                      i.e. /org.eclipse.jdt.launching.JRE_CONTAINER or
	 *                      /org.eclipse.jdt.launching.JRE_CONTAINER/org.eclipse.jdt.internal.debug.ui.launcher.StandardVMType/WebLogic
	 * @return The found JRE, if not found return null
	 */
	protected static IVMInstall findJRE( IPath containerPath ) {
		if( containerPath != null && !containerPath.isEmpty( )) {
			if( containerPath.segmentCount( ) == 1 ) {
				// default JRE
				return JavaRuntime.getDefaultVMInstall( );
			}
			else if( containerPath.segmentCount( ) == 2 ) {
				// default type for a JRE
				final IVMInstallType vmInstallType =
					JavaRuntime.getVMInstallType( containerPath.segment( 1 ));
				// With two segments the first install listed for that type is chosen, so the
				// result follows the order of getVMInstalls.
				final IVMInstall[] vms = vmInstallType.getVMInstalls( );

				if( vms.length > 0 ) {
					return vms[ 0 ];
				}
				else {
					return null;
				}
			}
			else {
				final IVMInstallType vmInstallType =
					JavaRuntime.getVMInstallType( containerPath.segment( 1 ));
				// With three or more segments the third one is used as the install id, and any
				// further segments are ignored.
				return vmInstallType.findVMInstall( containerPath.segment( 2 ));
			}
		}
		else {
			return null;
		}
	}

	/**
	 * Checks the platform properties file of the installation
	 * (common/lib/platform.properties for WLS9.2, .product.properties for WLS10)
	 * to see if there is a specific jre directory specified for this
	 * installation.  If there is then we should use that as the jre.
	 * 
	 * @return The jre path or the possible jre path
	 */
	public IPath getInstallationDefaultVMPath( ) {
		// Closed in finally, and it stays null when the file is absent and nothing was opened.
		FileInputStream fis = null;

		try {
			final IRuntime r = getRuntime( );
			final IRuntimeType rtype = r.getRuntimeType( );
			final IPath location = r.getLocation( );

			// A missing or nonexistent location yields null before the runtime type is checked.
			if( location == null || !location.toFile( ).exists( )) {
				return null;
			}

			final String propFileName;
			
			if( rtype == IWeblogicServerRuntime.RUNTIME_TYPE_9_2 ) {
				propFileName = PLATFORM_PROPERTIES_9_2;
			}
			else if( rtype == IWeblogicServerRuntime.RUNTIME_TYPE_10_0 ) {
				propFileName = PLATFORM_PROPERTIES_10_0;
			}
			else {
				// Runtime types other than 9.2 and 10.0 throw an unchecked exception, which the
				// IOException handler below does not catch.
				throw new RuntimeException( );
			}

			final Properties prop = new Properties( );
			final IPath filePath = location.append( propFileName );
			final File file = filePath.toFile( );

			if( file.exists( )) {
				fis = new FileInputStream( file );
				prop.load( fis );

				final String msg =
					CorePlugin.getString( "msgRuntimeVMPathNotFound" );
				// When JAVA_HOME is absent from the file, the text of msgRuntimeVMPathNotFound
				// becomes the returned path.
				return new Path( prop.getProperty( PLATFORM_VM_LOCATION, msg ));
			}
		}
		catch( IOException ioe ) {
			// ignore
		}
		finally {
			FileUtil.close( fis );
		}

		// Reached when the properties file does not exist or reading it failed.
		return null;
	}
	
	/**
	 * Each factory builds a new object and initializes it with this runtime and the caller's
	 * monitor before returning it; nothing is cached.
	 */
	public IWeblogicDomainConfigurator createSilentScriptDomainConfigurator(
			IProgressMonitor monitor ) {
		SilentScriptDomainConfigurator configurator = new SilentScriptDomainConfigurator( );
		configurator.initialize( getRuntime( ), monitor );

		return configurator;
	}

	public IExternalProcess createDomainConfigurator( IProgressMonitor monitor ) {
		DomainConfigurator configurator = new DomainConfigurator( );
		configurator.initialize( getRuntime( ), monitor );

		return configurator;
	}

	public IWeblogicDomainUpgrade createSilentDomainUpgrade(
			IProgressMonitor monitor ) {
		SilentUpgradeDomainConfigurator configurator = new SilentUpgradeDomainConfigurator( );
		configurator.initialize( getRuntime( ), monitor );

		return configurator;
	}

	public IWeblogicDomainUpgrade createDomainUpgrade( IProgressMonitor monitor ) {
		UpgradeDomainConfigurator configurator = new UpgradeDomainConfigurator( );
		configurator.initialize( getRuntime( ), monitor );

		return configurator;
	}
	
	/**
	 * Searches only installs of the default VM's install type and compares absolute install
	 * directories as paths; the first match wins.
	 */
	private IVMInstall getJREByInstallPath(IPath filePath) {
		IVMInstallType type = JavaRuntime.getDefaultVMInstall().getVMInstallType();
		IVMInstall[] installs = type.getVMInstalls();
		for (IVMInstall vm : installs) {
			if (new Path(vm.getInstallLocation().getAbsolutePath()).equals(filePath)) {
				return vm;
			}
		}

		return null;
	}
	
	/**
	 * Disposes the install with this id within the default VM's install type.
	 */
	private void deleteJREById(String id) {
		IVMInstallType type = JavaRuntime.getDefaultVMInstall().getVMInstallType();
		type.disposeVMInstall(id);
	}
	
	/**
	 * With a stored entry the lookup goes straight to findJRE. Without one, the installation's
	 * JAVA_HOME is reused if an existing install already points there, and otherwise a new install
	 * is registered for it.
	 */
	public IVMInstall getVMInstall() {
		IPath path = this.getVMEntry();

		if (path == null || path.isEmpty()) {
			IPath filePath = this.getInstallationDefaultVMPath();
			if (filePath == null) {
				return null;
			}
			
			IVMInstall vm = getJREByInstallPath(filePath);
			if (vm != null) {
				return vm;
			}
			
			try {
				IVMInstallType type = JavaRuntime.getDefaultVMInstall().getVMInstallType();
				// The id comes from the runtime id, so runtime id myRuntime gives install id
				// "myRuntime JRE". Disposing that id first lets a changed JAVA_HOME replace the
				// old registration instead of adding a second one.
				String vmId = this.getRuntime().getId() + " JRE";
				deleteJREById(vmId);
				
				File vmLocation = new File(filePath.toOSString());
				// This check comes after the dispose, so an old install for this id is removed
				// even when the new location is missing.
				if (!vmLocation.exists()) {
					return null;
				}

				VMStandin vmWorkingCopy = new VMStandin(type, vmId);
				vmWorkingCopy.setName(vmId);
				vmWorkingCopy.setInstallLocation(vmLocation);

				// convertToRealVM registers the standin with its install type and
				// saveVMConfiguration persists the JDT VM list; a CoreException from either is
				// logged and yields null.
				vm = vmWorkingCopy.convertToRealVM();
				JavaRuntime.saveVMConfiguration();
				
				return vm;
			} catch (CoreException ce) {
				final String msg = CorePlugin.getString("errorRuntimeJVMSave");
				IStatus multi = CorePlugin.createMultiStatus(msg, ce.getStatus());
				CorePlugin.getLevelLog().log(multi);

				return null;
			}
		}
		else {
			return findJRE(path);
		}
	}

	public List<String> getPossiblePatchProfiles() {
		return WeblogicRuntimePatchStrategy.getPossiblePatchProfiles(getRuntime());
	}

	public IPath getPatchProfileJarPath() {
		// Uses the stored patch profile, which is null when none was set.
		return WeblogicRuntimePatchStrategy.getPatchProfileJarPath(getRuntime(), getPatchProfile());
	}

	/**
	 * The message fields are filled, when this class initializes, from the bundle named after
	 * WeblogicServerRuntime's class name.
	 */
	private static final class Resources extends NLS {
		public static String invalidWebLogicHome;
		public static String wrongWebLogicVersion;
		
		// initialize resources
		static {
			initializeMessages( WeblogicServerRuntime.class.getName( ), Resources.class);
		}

		/**
		 * The string varargs reach NLS.bind as its argument array and replace {0}, {1} and so on
		 * in order.
		 */
		public static final String bind( String msg, String ... args ) {
			return NLS.bind( msg, args );
		}
	}	
}
