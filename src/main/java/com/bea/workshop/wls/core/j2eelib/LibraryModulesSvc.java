package com.bea.workshop.wls.core.j2eelib;

import com.bea.workshop.common.util.ValidateEditUtil;
import com.bea.workshop.common.util.fileio.FileUtil;
import com.bea.workshop.common.util.fileio.ManifestUtil;
import com.bea.workshop.common.util.jdt.JavaProjectUtil;
import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.common.util.wtp.WtpProjectUtil;
import com.bea.workshop.wls.core.WlsEarUtil;
import com.bea.workshop.wls.core.descriptors.DescriptorFactory;
import com.bea.workshop.wls.core.descriptors.IWebLogicAppDescriptor;
import com.bea.workshop.wls.core.descriptors.IWebLogicWebDescriptor;
import com.bea.workshop.wls.core.descriptors.internal.InternalDescriptorFactory;
import com.bea.workshop.wls.core.facets.WlsEarFacet;
import com.bea.workshop.wls.core.facets.WlsWebFacet;
import com.bea.workshop.wls.core.internal.WlsCorePlugin;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.eclipse.core.internal.resources.ResourceException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.osgi.util.NLS;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.common.componentcore.resources.IVirtualFile;
import org.eclipse.wst.common.componentcore.resources.IVirtualFolder;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.osgi.service.prefs.BackingStoreException;

/**
 * A convenience class that provides access to the {@link LibraryModuleRegistry}
 * and a number of helper methods that encapsulate common operations on the
 * registry, Eclipse classpath, and WebLogic deployment descriptors.
 */
public final class LibraryModulesSvc
{
    //  inner classes ------------------------------------------------------------------------------

    /**
     * Internal string constants.
     */
    private static final class Resources
        extends NLS
    {

        public static String paramCannotBeNull;

        static
        {
            initializeMessages( LibraryModulesSvc.class.getName(), Resources.class );
        }
    }

    //  static fields ------------------------------------------------------------------------------

    private static final String WS_METADATA_LOCATION = ".metadata/.plugins/com.bea.workshop.wls.core/libraries"; //$NON-NLS-1$
    /**
     * The leading slash does no harm: File(File, String) resolves the child under wsmdloc.
     */
    private static final String REGISTRY_FILE_NAME   = "/registry.xml"; //$NON-NLS-1$

    // excludes manifest files under META-INF and descriptors under WEB-INF
    private static final FileFilter EXPANSION_FILTER = new FileFilter()
    {
        // Rejects source.mf, javadoc.mf and manifest.mf directly under a META-INF folder, and
        // web.xml and weblogic.xml directly under WEB-INF. Names compare case-insensitively and
        // only the immediate parent is checked. Used when copying, removing and comparing exploded
        // WAR contents, so the project's own files of these names are never overwritten, deleted
        // or required.
        public boolean accept( File f )
        {
            String fname = f.getName().toLowerCase();

            if ( fname.equals( "source.mf" ) ||
                 fname.equals( "javadoc.mf" ) ||
                 fname.equals( "manifest.mf" ) ) {

                String parent = f.getParentFile().getName().toLowerCase();

                if ( parent.equals( "meta-inf" ) ) {
                    return false;
                }
            }

            if ( fname.equals( "web.xml" ) || fname.equals( "weblogic.xml" ) ) {
                String parent = f.getParentFile().getName().toLowerCase();

                if ( parent.equals( "web-inf" ) ) {
                    return false;
                }
            }

            return true;
        }
    };

    private static LibraryModuleRegistry registry;
    private static final File wsmdloc;

    //  static initializer -------------------------------------------------------------------------

    static
    {
        // Computed once at class loading, so the workspace must be available before first use;
        // wsmdloc never changes afterwards.
        IWorkspace ws = ResourcesPlugin.getWorkspace();
        File wsdir = ws.getRoot().getLocation().toFile();
        wsmdloc = new File( wsdir, WS_METADATA_LOCATION );
        registry = null;
    }

    //  static methods -----------------------------------------------------------------------------

    /**
     * Returns the workspace instance of the {@link LibraryModuleRegistry}, creating it on first use.
     * 
     * @return The workspace instance of the {@link LibraryModuleRegistry}.
     */
    public static synchronized LibraryModuleRegistry getRegistry()
    {
        // Created lazily under the class lock; every read of registry goes through this
        // synchronized method.
        if ( registry == null )
        {
            File catfile = new File( wsmdloc, REGISTRY_FILE_NAME );
            registry = new LibraryModuleRegistry( catfile );
        }

        return registry;
    }

    /**
     * Register all files ending with the extension .ear, .war, or .jar (by invoking
     * {@link #registerLibraryModule(File)} for each of them).
     * 
     * @param dir
     *        Location from which to look for library modules. Must not be <code>null</code>.
     */
    public static void registerLibraryModules( File dir )
    {
        registerLibraryModules( dir, null );
    }
    
    /**
     * A failure on one file is logged and the remaining files are still registered; a filter
     * rejection is silent. listFiles returns null when dir is not a directory or cannot be read,
     * and then nothing happens.
     */
    public static void registerLibraryModules( File dir, IFilter filter)
    {
        if ( dir == null )
        {
            String msg = NLS.bind( Resources.paramCannotBeNull, "dir" ); //$NON-NLS-1$
            throw new IllegalArgumentException( msg );
        }

        FileFilter extFilter = FileUtil.getExtensionFilter( new String[] { "ear", //$NON-NLS-1$
            "war", "jar" } ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        File[] contents = dir.listFiles( extFilter );

        if ( contents != null )
        {
            for ( File f : contents )
            {
                try
                {
                    registerLibraryModule( f, filter );
                }
                catch ( CoreException e )
                {
                    LoggingService.logException( "com.bea.workshop.wls.core", e ); //$NON-NLS-1$
                }
            }
        }
    }

    /**
     * Register a library module from the specific file location. The name and versions are read from
     * the manifest; if no extension name is found, the file name without its extension is used.
     * If the registry already resolves a reference with that name and those versions, the existing
     * {@link LibraryModule} is returned and the file is not added. Otherwise, a new library module
     * is created and added to the {@link LibraryModuleRegistry}.
     * 
     * @param location
     *        The location from which this {@link LibraryModule} reference should be built.
     * @return The registered {@link LibraryModule} instance.
     * @throws CoreException
     *         If the file cannot be read, or the reference is ambiguous.
     */
    public static LibraryModule registerLibraryModule( File location )
        throws CoreException
    {
        return registerLibraryModule( location, null );
    }
    
    private static LibraryModule registerLibraryModule( File location, IFilter filter )
        throws CoreException 
    {
        if ( location == null ) {
            String msg = NLS.bind( Resources.paramCannotBeNull, "location" ); //$NON-NLS-1$
            throw new IllegalArgumentException( msg );
        }

        Map<String, String> manifest;

        try {
            manifest = ManifestUtil.readManifest( location );
        }
        catch ( java.io.IOException e ) {
            throw new CoreException( WlsCorePlugin.createErrorStatus( e ) );
        }

        // A missing Extension-Name falls back to the file name without its extension. A missing
        // version attribute leaves that version null in the ref.
        String name = manifest.get( "Extension-Name" ); //$NON-NLS-1$
        
        if ( name == null ) {
            name = FileUtil.getNameWithoutExtension( location );
        }

        String s = manifest.get( "Specification-Version" ); //$NON-NLS-1$
        Version specVersion = s == null ? null : new Version( s );

        s = manifest.get( "Implementation-Version" ); //$NON-NLS-1$
        Version implVersion = s == null ? null : new Version( s );

        LibraryModuleRef ref = new LibraryModuleRef( name, specVersion, implVersion, false );
        
        return registerLibraryModule( ref, location, filter );
    }

    public static LibraryModule registerLibraryModule( LibraryModuleRef ref, File location )
        throws CoreException
    {
        return registerLibraryModule(ref, location, null);
    }

    private static synchronized LibraryModule registerLibraryModule( LibraryModuleRef ref, File location, IFilter filter )
        throws CoreException {
        if ( ref == null ) {
            String msg = NLS.bind( Resources.paramCannotBeNull, "ref" ); //$NON-NLS-1$
            throw new IllegalArgumentException( msg );
        }

        if ( location == null ) {
            String msg = NLS.bind( Resources.paramCannotBeNull, "location" ); //$NON-NLS-1$
            throw new IllegalArgumentException( msg );
        }

        LibraryModuleRegistry reg = getRegistry();
        LibraryModule libmod;

        try {
            // An already resolvable reference wins: the existing module is returned and location
            // is ignored. Only an unresolvable reference creates a module from location, and an
            // ambiguous one becomes a CoreException.
            libmod = reg.resolve( ref );
        }
        catch ( UnresolvableReferenceException e ) {
            // The workspace metadata directory that holds registry.xml is also handed to the new
            // module as its temp directory.
            File tempdir = getTempDir();
            try {
                libmod = new LibraryModule( location, ref.getName(), ref.getSpecificationVersion(),
                    ref.getImplementationVersion(), null, null, tempdir );
            }
            catch ( java.io.IOException ioe ) {
                throw new CoreException( WlsCorePlugin.createErrorStatus( ioe ) );
            }
            try {
                // A filter that rejects the module makes this method return null, and nothing is
                // added to the registry. An exception thrown by the filter is logged, and the
                // module is then added as if accepted.
                if ( filter != null && !filter.check( libmod ) ) {
                    return null;
                }
            }
            catch ( Exception ex ) {
                WlsCorePlugin.logException( ex );
            }
            
            reg.add( libmod );
        }
        catch ( AmbiguousReferenceException e ) {
            throw new CoreException( WlsCorePlugin.createErrorStatus( e ) );
        }

        return libmod;
    }

    /**
     * Adds a {@link LibraryModuleRef} to a project. 
     * If the project is a WebLogic EAR project, the {@link LibraryModuleRef} will be added to the
     * weblogic-application.xml file in the EAR. 
     * Otherwise, if the library module is a WAR, the project must be a WebLogic WAR; the
     * {@link LibraryModuleRef} will be added to the weblogic.xml file in the WAR and the classpath
     * for the WAR project.
     * Otherwise, /all/ referencing WebLogic EAR projects in the workspace are found;
     * the {@link LibraryModuleRef} will be added to all of those EARs' weblogic-application.xml
     * files and the {@link LibraryModuleRef} will be added to the Java classpath for the project.
     * 
     * @param project the project to add a dependency on the library module
     * @param libmodref
     *        The required {@link LibraryModuleRef} for the {@link LibraryModule} that should be added to the project
     *        and possibly relevant deployment descriptors. Must not be <code>null</code>.
     * @param libmodtype
     *        The type of the library module, or <code>null</code> to look it up in the registry.
     * @param overrides
     *        The list of library names that should be overridden by this library. Can be empty.
     * @throws CoreException
     *         If any deployment descriptor cannot be opened, parsed or saved.
     */
    public static void addLibraryModuleRef( IProject project, LibraryModuleRef libmodref, LibraryModule.Type libmodtype, 
    		String... overrides)
        throws CoreException
    {
        if ( project == null ) {
        	String msg = "The project parameter cannot be null!";
            throw new IllegalArgumentException(msg);
        }
        
        if ( libmodref == null )
        {
        	String msg = "The libmodref parameter cannot be null!";
            throw new IllegalArgumentException(msg);
        }

        // Duplicate override names collapse into one set entry.
        Set<String> overridesSet = new HashSet<String>();
        for ( String libmodname : overrides )
            overridesSet.add( libmodname );

        LibraryModule.Type type;
        // With no type given, the ref must already resolve in the registry, otherwise a
        // CoreException is thrown. The overload taking a File registers the location first so this
        // lookup can succeed.
        if (libmodtype == null) {
        	try
        	{
        		type = getRegistry().resolve( libmodref ).getType();
        	}
        	catch ( AmbiguousReferenceException e )
        	{
        		throw new CoreException( WlsCorePlugin.createErrorStatus( e ) );
        	}
        	catch ( UnresolvableReferenceException e )
        	{
        		throw new CoreException( WlsCorePlugin.createErrorStatus( e ) );
        	}        	
        }
        else {
        	type = libmodtype;
        }
        
        // An EAR facet wins over the module type: only the EAR descriptor is updated and the
        // classpath is left alone.
        if ( WlsEarFacet.isInstalled( project ) )
        {
            addToDescriptor( project, libmodref, overridesSet );
        }
        else if ( type == LibraryModule.Type.WAR )
        {
            // A WAR library on a non-EAR project needs the WebLogic web facet; otherwise an
            // IllegalArgumentException without a message is thrown.
            if ( ! WlsWebFacet.isInstalled( project ) ) {
            	throw new IllegalArgumentException();
            }
            
            addToClasspath( project, libmodref, overridesSet );
            addToDescriptor( project, libmodref, overridesSet );
        }
        else
        {
            // add to the classpath, then to all referencing EAR projects
            addToClasspath( project, libmodref, overridesSet );

            // Here the project's own descriptor is not updated. Only the descriptors of
            // referencing EARs that carry the WebLogic EAR facet are.
            for ( IProject ear : WlsEarUtil.findReferencingEarProjects( project ) ) {

                if ( WlsEarFacet.isInstalled( ear ) ) {
                    addToDescriptor( ear, libmodref, overridesSet );
                }
            }
        }
    }
    
    public static void addLibraryModuleRef( IProject project, LibraryModuleRef libmodref, String... overrides)
            throws CoreException {
    	addLibraryModuleRef(project, libmodref, (LibraryModule.Type)null, overrides );
    }

    
    public static void addLibraryModuleRef( IProject project, LibraryModuleRef libmodref, File libmodloc, String... overrides)
            throws CoreException {
    	registerLibraryModule( libmodref, libmodloc );
    	addLibraryModuleRef(project, libmodref, (LibraryModule.Type)null, overrides );    	
    }

    public static void addToDescriptor( IProject project, LibraryModuleRef ref, String... overrides )
        throws CoreException
    {
        Set<String> overridesSet = new HashSet<String>();
        for ( String libmodname : overrides )
            overridesSet.add( libmodname );

        addToDescriptor( project, ref, overridesSet );
    }

    private static void addToDescriptor( IProject pj, LibraryModuleRef ref, Set<String> overrides )
            throws CoreException
    {
        // The EAR facet is checked first, so a project with both facets only gets
        // weblogic-application.xml changed. A null descriptor leaves everything unchanged without
        // error.
        if ( WlsEarFacet.isInstalled( pj ) )
        {
            IWebLogicAppDescriptor desc = DescriptorFactory.getAppDescriptorForWrite( pj );

            if ( desc == null ) {
                return;
            }

            try
            {
                // Removing by name first keeps at most one reference per library name in the
                // descriptor, whatever its versions. The new ref replaces any older one.
                desc.removeLibraryRef( ref.getName() );
                desc.addLibraryRef( ref, overrides );
                desc.saveIfNecessary( null );
            }
            finally
            {
                // Disposed in finally so the write handle is released even when add or save
                // throws.
                desc.dispose();
            }
        }
        else if ( WlsWebFacet.isInstalled( pj ) )
        {
            IWebLogicWebDescriptor desc = DescriptorFactory.getWebDescriptorForWrite( pj );

            if ( desc == null ) {
                return;
            }

            try
            {
                desc.removeLibraryRef( ref.getName() );
                desc.addLibraryRef( ref, overrides );
                desc.saveIfNecessary( null );
            }
            finally
            {
                desc.dispose();
            }
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    private static void addToClasspath( IProject project, LibraryModuleRef libmodref, Set<String> overrides  )
        throws CoreException
    {
        // removes the entry for a library if it already exists in the
        // classpath. (end-result the same as update)
        removeFromClasspath( project, libmodref.getName() );

        IJavaProject jproj = JavaCore.create( project );
        IClasspathEntry[] old = jproj.getRawClasspath();
        IClasspathEntry[] cp = new IClasspathEntry[ old.length + 1 ];

        IPath path = LibraryModuleContainer.convert( libmodref );
        IClasspathEntry cpe = JavaCore.newContainerEntry( path );
        
        // find the first entry which is shadowed by our new library and add
        // the entry before that.
        
        if ( !overrides.isEmpty() ) 
        {        	
	        // Inserts before the first library module container whose name is in overrides, so the
	        // new library precedes it on the classpath. Example: old = [A, B, C] with B named in
	        // overrides gives pos 1 and cp = [A, new, B, C]. With no match the entry is appended:
	        // [A, B, C, new].
	        int pos = -1;
	        
	        for ( int i = 0; i < old.length; i++ )
	        {
	            IClasspathEntry x = old[ i ];
	
	            if ( LibraryModuleContainer.check( x ) )
	            {
	                String name = LibraryModuleContainer.convert( x ).getName();
	
	                if ( overrides.contains( name ) ) {
	                    pos = i;
	                    break;
	                }
	            }
	        }
	
	        if ( pos == -1 )
	        {
	            System.arraycopy( old, 0, cp, 0, old.length );
	            cp[ old.length ] = cpe;
	        }
	        else
	        {
	            System.arraycopy( old, 0, cp, 0, pos );
	            cp[ pos ] = cpe;
	            // Shifts the remaining old.length - pos entries one slot right. In the example, B
	            // and C move from slots 1..2 to 2..3.
	            System.arraycopy( old, pos, cp, pos + 1, old.length - pos );
	        }
        }
        else 
        {
        	System.arraycopy( old, 0, cp, 0, old.length );
        	cp[ old.length ] = cpe;
        }

        jproj.setRawClasspath( cp, null );
    }

    /**
     * Removes a library reference from a project; see {@link #removeLibraryModuleRef(IProject, String)}.
     * 
     * @param project
     *        The project for which the library reference should be removed. Must not be <code>null</code>.
     * @param libref
     *        A {@link LibraryModuleRef} the name of which corresponds to the library that should be
     *        removed. Must not be <code>null</code>.
     */
    public static void removeLibraryModuleRef( IProject project, LibraryModuleRef libref )
        throws CoreException
    {
        removeLibraryModuleRef( project, libref.getName() );
    }

    /**
     * Removes a library reference from a project. If the project is a Java project, the library is
     * removed from its Java classpath; if the classpath is not editable, nothing is changed at all.
     * The reference is then removed from the project's weblogic.xml and/or weblogic-application.xml,
     * unless the descriptor is not editable.
     * If the project is not an EAR project, every referencing EAR whose weblogic-application.xml
     * references the library is checked, and the reference is removed from that EAR when none of
     * its modules still has the library on its Java classpath.
     * 
     * @param project
     *        The project for which the library reference should be removed. Must not be <code>null</code>.
     * @param libraryName
     *        The name of the library that should be removed. Must not be <code>null</code>.
     */
    public static void removeLibraryModuleRef( IProject project, String libraryName ) throws CoreException
    {
        if ( project == null )
        {
            String msg = NLS.bind( Resources.paramCannotBeNull, "project" ); //$NON-NLS-1$
            throw new IllegalArgumentException( msg );
        }
        
        if ( libraryName == null )
        {
            String msg = NLS.bind( Resources.paramCannotBeNull, "libraryName" ); //$NON-NLS-1$
            throw new IllegalArgumentException( msg );
        }

        if ( JavaProjectUtil.isJavaProject( project ) ) {

            IFile file = project.getFile( ".classpath" ); //$NON-NLS-1$

            // If .classpath cannot be made editable, the whole removal is abandoned, including
            // descriptors and referencing EARs.
            if ( ! ValidateEditUtil.validateEdit( new IFile[] { file } ).isOK() ) {
                return;
            }

            removeFromClasspath( project, libraryName );
        }

        removeFromDescriptor( project, libraryName );

        // This runs after the project's own classpath entry was removed above. When each EAR's
        // modules are scanned, this project therefore no longer counts as still using the library.
        if ( !WtpProjectUtil.isEarProject( project ) )
        {
            // take care of ears
            // if earProj has no other symbolic references to the library
            // then remove it all together.
            for ( IProject earProject : WtpProjectUtil.findReferencingEarProjects( project ) )
            {
                // don't do any work that does not require a change to an EAR
                if ( !isReferencedInDescriptor( earProject, libraryName ) )
                {
                    continue;
                }

                boolean referenced = false; 

                for ( IProject moduleProject : WtpProjectUtil.findProjectsReferencedByEar( earProject ) )
                {

                    if ( isOnClasspath( moduleProject, libraryName ) )
                    {
                        referenced = true;
                        break;
                    }
                }

                if ( !referenced )
                {
                    // Removes the reference from the EAR only when no module the EAR references
                    // still has the library on its Java classpath.
                    removeLibraryModuleRef( earProject, libraryName );
                }
            }
        }
    }

    public static void removeFromDescriptor( IProject project, String libraryName )
        throws CoreException
    {
        // Both descriptors are handled in turn, so a project with both facets loses the reference
        // from weblogic.xml and from weblogic-application.xml. A descriptor that cannot be opened
        // for write raises a CoreException, whereas addToDescriptor silently does nothing.
        if ( WlsWebFacet.isInstalled( project ) )
        {
            IWebLogicWebDescriptor descriptor = DescriptorFactory.getWebDescriptorForWrite( project );

            if ( descriptor == null )
            {
                throw new CoreException( new Status( IStatus.ERROR, "com.bea.workshop.wls.core", 0, //$NON-NLS-1$
                    "Unable to get artifact edit on project", null ) ); //$NON-NLS-1$
            }

            try
            {
                if ( ! ValidateEditUtil.validateEdit( new IFile[] { descriptor.getWorkspaceFile() } ).isOK() ) {
                    // Returning here also skips the EAR step below. A project with both facets
                    // then keeps its weblogic-application.xml reference whenever weblogic.xml
                    // cannot be made editable.
                    return;
                }

                descriptor.removeLibraryRef( libraryName );
                descriptor.saveIfNecessary( null );
            }
            finally
            {
                descriptor.dispose();
            }
        }

        if ( WlsEarFacet.isInstalled( project ) )
        {
            IWebLogicAppDescriptor descriptor = DescriptorFactory.getAppDescriptorForWrite( project );

            if ( descriptor == null )
            {
                throw new CoreException( new Status( IStatus.ERROR, "com.bea.workshop.wls.core", 0, //$NON-NLS-1$
                    "Unable to get artifact edit on project", null ) ); //$NON-NLS-1$
            }

            try
            {
                if ( ! ValidateEditUtil.validateEdit( new IFile[] { descriptor.getWorkspaceFile() } ).isOK() ) {
                    return;
                }

                descriptor.removeLibraryRef( libraryName );
                descriptor.saveIfNecessary( null );
            }
            finally
            {
                descriptor.dispose();
            }

            return;
        }
    }

    public static void removeFromClasspath( IProject project, String libraryName )
        throws CoreException
    {
        IJavaProject jproj = JavaCore.create( project );
        IClasspathEntry[] oldcp = jproj.getRawClasspath();
        int x = -1;

        for ( int i = 0; i < oldcp.length; i++ )
        {
            IClasspathEntry cpe = oldcp[ i ];
            if ( LibraryModuleContainer.check( cpe ) )
            {
                if ( LibraryModuleContainer.convert( cpe ).getName().equals( libraryName ) )
                {
                    x = i;
                    break;
                }
            }
        }

        if ( x != -1 )
        {
            // Example: oldcp of length 4 with the match at x = 1 gives newcp of length 3. Entry 0
            // is copied, then oldcp[2..3] go to newcp[1..2], which is newcp.length - x = 2
            // entries. If nothing matches, the classpath is not set at all.
            IClasspathEntry[] newcp = new IClasspathEntry[ oldcp.length - 1 ];
            System.arraycopy( oldcp, 0, newcp, 0, x );
            System.arraycopy( oldcp, x + 1, newcp, x, newcp.length - x );
            jproj.setRawClasspath( newcp, null );
        }
    }

    public static void updateLibraryModuleRef( IProject project, String currentExtensionName, LibraryModuleRef newRef )
        throws CoreException
    {
        // Classpath first, then descriptor. A CoreException from the classpath step leaves the
        // descriptor unchanged.
        updateInClasspath( project, currentExtensionName, newRef );
        updateInDescriptor( project, currentExtensionName, newRef );
    }

    public static void updateInClasspath( IProject project, String currentExtensionName, LibraryModuleRef newRef )
        throws CoreException
    {
        // Only projects with the Java nature are touched. The classpath is set without the
        // validateEdit check used in removeLibraryModuleRef.
        if ( project.hasNature( JavaCore.NATURE_ID ) )
        {
            IJavaProject jproj = JavaCore.create( project );
            IClasspathEntry[] projectCPEntries = jproj.getRawClasspath();

            int cpIndex = 0;
            for ( ; cpIndex < projectCPEntries.length; cpIndex++ )
            {
                IClasspathEntry cpe = projectCPEntries[ cpIndex ];

                if ( cpe.getEntryKind() == IClasspathEntry.CPE_CONTAINER )
                {
                    if ( cpe.getPath().segmentCount() < 2 )
                    {
                        // container path has no library name segment
                        continue;
                    }

                    // Any container entry whose second path segment equals the current name is
                    // rewritten, not only library module containers, and only the first such
                    // entry. The first segment is kept.
                    if ( cpe.getPath().segments()[ 1 ].equals( currentExtensionName ) )
                    {
                        String spec = "";
                        if ( newRef.getSpecificationVersion() != null )
                        {
                            spec = newRef.getSpecificationVersion().toString();
                        }
                        String impl = "";
                        if ( newRef.getImplementationVersion() != null )
                        {
                            impl = newRef.getImplementationVersion().toString();
                        }

                        String matchType = "allow-newer";
                        if ( !newRef.getAllowNewerVersions() )
                        {
                            matchType = "exact";
                        }
                        String sep = "/";
                        // Example: name mylib, allow-newer false, a specification version printing
                        // as 1.0 and no implementation version give the string "<first
                        // segment>/mylib/exact/1.0/". Missing versions become empty strings.
                        IPath newPath = new Path( cpe.getPath().segments()[ 0 ] + sep + newRef.getName() + sep
                            + matchType + sep + spec + sep + impl );
                        // Access rules, extra attributes and the exported flag of the old entry
                        // are carried over; only the path changes.
                        IClasspathEntry newEntry = JavaCore.newContainerEntry( newPath, cpe.getAccessRules(),
                            cpe.getExtraAttributes(), cpe.isExported() );

                        projectCPEntries[ cpIndex ] = newEntry;
                        jproj.setRawClasspath( projectCPEntries, null );

                        return;
                    }

                }
            }
        }
    }

    public static void updateInDescriptor( IProject project, String currentExtensionName, LibraryModuleRef newRef )
        throws CoreException
    {
        // The web descriptor takes precedence and the method returns after it. A project with both
        // facets only has weblogic.xml updated, unlike removeFromDescriptor, which handles both.
        if ( WlsWebFacet.isInstalled( project ) )
        {
            IWebLogicWebDescriptor descriptor = DescriptorFactory.getWebDescriptorForWrite( project );

            if ( descriptor == null )
            {
                throw new CoreException( new Status( IStatus.ERROR, "com.bea.workshop.wls.core", 0, //$NON-NLS-1$
                    "Unable to get artifact edit on project", null ) ); //$NON-NLS-1$
            }

            try
            {
                if ( ! ValidateEditUtil.validateEdit( new IFile[] { descriptor.getWorkspaceFile() } ).isOK() ) {
                    return;
                }

                descriptor.updateLibraryRef( currentExtensionName, newRef );
                descriptor.saveIfNecessary( null );
            }
            finally
            {
                descriptor.dispose();
            }

            return;
        }

        if ( WlsEarFacet.isInstalled( project ) )
        {
            IWebLogicAppDescriptor descriptor = DescriptorFactory.getAppDescriptorForWrite( project );

            if ( descriptor == null )
            {
                throw new CoreException( new Status( IStatus.ERROR, "com.bea.workshop.wls.core", 0, //$NON-NLS-1$
                    "Unable to get artifact edit on project", null ) ); //$NON-NLS-1$
            }

            try
            {
                if ( ! ValidateEditUtil.validateEdit( new IFile[] { descriptor.getWorkspaceFile() } ).isOK() ) {
                    return;
                }

                descriptor.updateLibraryRef( currentExtensionName, newRef );
                descriptor.saveIfNecessary( null );
            }
            finally
            {
                descriptor.dispose();
            }

            return;
        }
    }

    public static void expandLibraryModule( IProject project, LibraryModuleRef libmodref, File libmodloc )
        throws CoreException, IOException
    {
        // adds a new lib module ref if not already resolvable
        registerLibraryModule( libmodref, libmodloc );
        expandLibraryModule( project, libmodref );
    }

    public static void expandLibraryModule( IProject project, LibraryModuleRef libmodref )
        throws CoreException, IOException
    {
        LibraryModule libmod = resolve( libmodref );
        IVirtualComponent vcomp = ComponentCore.createComponent( project );

        // A WAR library is exploded and copied over the component root through EXPANSION_FILTER,
        // leaving the project's own descriptors and manifests in place.
        if (libmod.getType() == LibraryModule.Type.WAR) {        	
        	File exploded = libmod.explode();
        	IVirtualFolder vfolder = vcomp.getRootFolder();
        	File webcontent = vfolder.getUnderlyingFolder().getLocation().toFile();
        	FileUtil.copy( exploded, webcontent, EXPANSION_FILTER );
        }
        else {

            IVirtualFolder vfolder = vcomp.getRootFolder().getFolder( "WEB-INF/lib" ); //$NON-NLS-1$
            File webinflib = vfolder.getUnderlyingFolder().getLocation().toFile();

            // Other types copy only classpath entries that are plain files, flattened by file name
            // into WEB-INF/lib. Directory entries are skipped, and two jars with the same name
            // overwrite each other.
            for (ClasspathEntry cpe : libmod.getClasspathEntries()) {
            	File f = cpe.getLocation();
            	
            	if (f.isFile()) {
                	File target = new File(webinflib, f.getName());
                	FileUtil.copy( f, target );
            	}
            }            
        }

        // The files were written with java.io, so the workspace must be refreshed to see them.
        project.refreshLocal( IFolder.DEPTH_INFINITE, null );
    }

    public static List<LibraryModuleRef> getClasspathReferences( IProject pj )
            throws CoreException
    {
        List<LibraryModuleRef> list = new ArrayList<LibraryModuleRef>();

        // Non-Java projects yield an empty, mutable list.
        if ( !JavaProjectUtil.isJavaProject( pj ) ) {
            return list;
        }

        IJavaProject jpj = JavaCore.create( pj );

        for ( IClasspathEntry cpe : jpj.getRawClasspath() )
        {
            if ( LibraryModuleContainer.check( cpe ) )
            {
                list.add( LibraryModuleContainer.convert( cpe.getPath() ) );
            }
        }

        return list;
    }

    public static boolean isOnClasspath( IProject pj, String libraryName )
        throws CoreException
    {
        if ( JavaProjectUtil.isJavaProject( pj ) )
        {
            IJavaProject jpj = JavaCore.create( pj );

            for ( IClasspathEntry cpe : jpj.getRawClasspath() )
            {
                if ( LibraryModuleContainer.check( cpe ) )
                {
                    LibraryModuleRef ref = LibraryModuleContainer.convert( cpe.getPath() );

                    // Matches by name only; versions are ignored.
                    if ( ref.getName().equals( libraryName ) ) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public static List<LibraryModuleRef> getDescriptorReferences( IProject pj )
        throws CoreException
    {
        IFacetedProject fproj = ProjectFacetsManager.create( pj );

        if ( fproj != null )
        {
            if ( fproj.hasProjectFacet( WlsEarFacet.FACET ) ) {
                IWebLogicAppDescriptor desc = InternalDescriptorFactory.getInstance().getAppDescriptorForRead( pj,
                    fproj.getInstalledVersion( WlsEarFacet.FACET ) );

                if ( desc != null ) {

                    try {
                        // getLibraryRefs() is evaluated before the finally block disposes the
                        // descriptor. The EAR facet is checked first, and the installed facet
                        // version selects which descriptor is read.
                        return desc.getLibraryRefs();
                    }
                    finally {
                        desc.dispose();
                    }
                }
            }
            else if ( fproj.hasProjectFacet( WlsWebFacet.FACET ) ) {
                IWebLogicWebDescriptor desc = InternalDescriptorFactory.getInstance().getWebDescriptorForRead( pj,
                    fproj.getInstalledVersion( WlsWebFacet.FACET ) );

                if ( desc != null ) {

                    try {
                        return desc.getLibraryRefs();
                    }
                    finally {
                        desc.dispose();
                    }
                }
            }
        }

        // Collections.emptyList() is immutable, unlike the empty list from getClasspathReferences.
        return Collections.emptyList();
    }

    public static boolean isReferencedInDescriptor( IProject pj, String libraryName )
        throws CoreException
    {
        if ( WlsEarFacet.isInstalled( pj ) ) {
            IWebLogicAppDescriptor desc = DescriptorFactory.getAppDescriptorForRead( pj );

            if ( desc != null ) {

                try {
                    for ( LibraryModuleRef ref: desc.getLibraryRefs() )
                    {
                        // Matches by name only; versions are ignored. A project with both facets
                        // is checked only in its EAR descriptor.
                        if ( ref.getName().equals( libraryName ) )
                            return true;
                    }
                }
                finally {
                    desc.dispose();
                }
            }
        }
        else if ( WlsWebFacet.isInstalled( pj ) ) {
            IWebLogicWebDescriptor desc = DescriptorFactory.getWebDescriptorForRead( pj );

            if ( desc != null ) {

                try {
                    for ( LibraryModuleRef ref: desc.getLibraryRefs() )
                    {
                        if ( ref.getName().equals( libraryName ) )
                            return true;
                    }
                }
                finally {
                    desc.dispose();
                }
            }
        }

        return false;
    }

    public static LibraryModule resolve( LibraryModuleRef ref )
        throws CoreException
    {
        try
        {
            return getRegistry().resolve( ref );
        }
        catch ( UnresolvableReferenceException e )
        {
            throw new CoreException( WlsCorePlugin.createErrorStatus( e ) );
        }
        catch ( AmbiguousReferenceException e )
        {
            throw new CoreException( WlsCorePlugin.createErrorStatus( e ) );
        }
    }

    /**
     * Gets the user preference for use of library modules. If true (the default),
     * then the user may choose to use library modules or to use conventional classpath entries.
     * The user preference is made on a per-project basis.
     * 
     * @param project the project for which to check for user preference.
     * @return true if the user should be offered the choice to use library modules, and false otherwise.
     */
    public static boolean getUsagePreference( IProject project )
    {
        IEclipsePreferences prefs = getProjectPreferences( project );
        // Defaults to true when the project has no stored value.
        return prefs.getBoolean( "use.library.modules", true ); //$NON-NLS-1$
    }

    /**
     * Sets the user's preference for use of library modules. If set to true,
     * then the user preference is to use library modules, rather than to use conventional
     * JAR files. If set to false, then the user preference is to use conventional JAR files.
     * 
     * @param project the project for which to store the user preference.
     * @param useLibraryModules if true, then library modules are preferable; if false, then copying JAR files is preferable.
     */
    public static void setUsagePreference( IProject project, boolean useLibraryModules )
    {
        IEclipsePreferences prefs = getProjectPreferences( project );
        prefs.putBoolean( "use.library.modules", useLibraryModules ); //$NON-NLS-1$
        try
        {
            // A failed flush is only logged; the value stays set in the in-memory preference node.
            prefs.flush();
        }
        catch ( BackingStoreException e )
        {
            LoggingService.logException( "com.bea.workshop.wls.core", e ); //$NON-NLS-1$
        }
    }

    private static IEclipsePreferences getProjectPreferences( IProject project )
    {
        ProjectScope pjprefs = new ProjectScope( project );
        // Project scope, so the setting is kept per project rather than for the whole workspace.
        return pjprefs.getNode( "com.bea.workshop.wls.core" ); //$NON-NLS-1$
    }

    /**
     * The same directory that holds the registry file, shared by every caller.
     */
    public static File getTempDir()
    {
        return wsmdloc;
    }

    public static boolean containsJarVersion( IProject project, String jarPath, String extensionName,
        String specVersion, String implementationVersion )
        throws CoreException
    {
        IVirtualComponent vcomp = ComponentCore.createComponent( project );
        IVirtualFile vFile = vcomp.getRootFolder().getFile( jarPath );
        IFile underlyingFile = vFile.getUnderlyingFile();
        File netui_core_jar = underlyingFile.getLocation().toFile();

        // A missing file at jarPath gives false rather than an error.
        if ( netui_core_jar.exists() )
        {
            try
            {
                // Versions are compared through their toString() form. A null specVersion or
                // implementationVersion argument skips that check; the extension name must always
                // match exactly.
                LibraryModuleRef jarVersionInfo = LibraryModule.getLibVersion( netui_core_jar );
                if ( !jarVersionInfo.getName().equals( extensionName ) )
                {
                    // Extension name does not match
                    return false;
                }
                if ( specVersion != null
                    && !jarVersionInfo.getSpecificationVersion().toString().equals( specVersion ) )
                {
                    // spec version does not match
                    return false;
                }
                if ( implementationVersion != null
                    && !jarVersionInfo.getImplementationVersion().toString().equals( implementationVersion ) )
                {
                    // Impl version does not match
                    return false;
                }
                return true;
            }
            catch ( ZipException e )
            {
                throw new CoreException( WlsCorePlugin.createErrorStatus( "detecting jar version", e ) ); //$NON-NLS-1$
            }
            catch ( IOException e )
            {
                throw new CoreException( WlsCorePlugin.createErrorStatus( "detecting jar version", e ) ); //$NON-NLS-1$
            }
        }
        return false;
    }

    public static boolean containsLibraryRef( IProject project, LibraryModuleRef targetRef, boolean matchVersion )
        throws CoreException
    {
        // Descriptor references are checked before classpath references, and a match in either is
        // enough. With matchVersion, a null target version matches any version, but the
        // allow-newer flags must be equal.
        List<LibraryModuleRef> refs = getDescriptorReferences( project );

        for ( LibraryModuleRef curLib : refs )
        {
            if ( curLib.getName().equals( targetRef.getName() ) )
            {
                if ( !matchVersion )
                    return true;
                if ( ( targetRef.getSpecificationVersion() == null || targetRef.getSpecificationVersion().equals(
                    curLib.getSpecificationVersion() ) )
                    && ( targetRef.getImplementationVersion() == null || targetRef.getImplementationVersion().equals(
                        curLib.getImplementationVersion() ) )
                    && targetRef.getAllowNewerVersions() == curLib.getAllowNewerVersions() )
                    return true;
            }
        }

        refs = getClasspathReferences( project );
        for ( LibraryModuleRef curLib : refs )
        {
            if ( curLib.getName().equals( targetRef.getName() ) )
            {
                if ( !matchVersion )
                    return true;
                if ( ( targetRef.getSpecificationVersion() == null || targetRef.getSpecificationVersion().equals(
                    curLib.getSpecificationVersion() ) )
                    && ( targetRef.getImplementationVersion() == null || targetRef.getImplementationVersion().equals(
                        curLib.getImplementationVersion() ) )
                    && targetRef.getAllowNewerVersions() == curLib.getAllowNewerVersions() )
                    return true;
            }
        }

        return false;
    }
    
    /**
     * Removes all bucket entries found in a specific library module.
     * The bucket entries will be removed for a WAR project that
     * contains the exploded contents of a library module, or will be removed
     * from WEB-INF/lib of a project that contains the JAR files found in the
     * library module's classpath.
     * 
     * @param project The project from which the bucket entries should be removed. Must not be null.
     * @param libmodref A reference to the library module to be removed. Must not be null.
     * @throws CoreException if the library module cannot be resolved or its entries cannot be removed
     */
    public static void removeLibEntries(IProject project, 
    		LibraryModuleRef libmodref) 
    		throws CoreException {
    	
        LibraryModule libmod = resolve( libmodref );
        IVirtualComponent vcomp = ComponentCore.createComponent( project );
        
        try {
	        if (libmod.getType() == LibraryModule.Type.WAR) {    	
	        	File exploded = libmod.explode();
	        	IVirtualFolder vfolder = vcomp.getRootFolder();
	        	
	        	removeFrom( exploded, vfolder, EXPANSION_FILTER );        	
	        }
	        else {
	
	            IVirtualFolder vfolder = vcomp.getRootFolder().getFolder( "WEB-INF/lib" ); //$NON-NLS-1$
	
	            for (ClasspathEntry cpe : libmod.getClasspathEntries()) {
	            	File f = cpe.getLocation();
	            	
	            	if (f.isFile()) {
	            		IVirtualFile target = vfolder.getFile( f.getName() );
	            		target.getUnderlyingFile().delete( IResource.REPLACE, null );
	            	}
	            }
	        }
        } catch(IOException ioe) {
       		throw new CoreException( WlsCorePlugin.createErrorStatus( ioe ) );        	
        }
        
        project.refreshLocal( IFolder.DEPTH_INFINITE, null );
    }    
    
    private static List<String> getLibEntries(LibraryModuleRef libmodref) 
    		throws CoreException {

    	List<String> rval = new ArrayList<String>();
    	
        LibraryModule libmod = resolve( libmodref );

        try {
	        if (libmod.getType() == LibraryModule.Type.WAR) {    	
	            ZipFile zip = new ZipFile( libmod.getLocation() );           
	            for ( Enumeration<? extends ZipEntry> entryEnum = zip.entries(); entryEnum
	                    .hasMoreElements(); )
	            {
	                ZipEntry curEntry = entryEnum.nextElement();
	
	                rval.add(curEntry.getName());
	            }
	        	
	        }
	        else {
	
	            for (ClasspathEntry cpe : libmod.getClasspathEntries()) {
	            	File f = cpe.getLocation();
	            	
	            	if (f.isFile()) {
	            		rval.add("WEB-INF/lib/" + f.getName());
	            	}
	            }
	        }
        } catch(IOException ioe) {
       		throw new CoreException( WlsCorePlugin.createErrorStatus( ioe ) );        	
        }        
        
        return rval;
    }
	
    /**
     * Returns true if the project contains the bucket entries found in the specified
     * library module. The check is for a WAR project should contain all entries from
     * the exploded contents of a library module, or will contain all files from WEB-INF/lib
     * of a project that contains all the JAR files found in the
     * specified library module's classpath.
     * 
     * @param project The project in which to check for the bucket entries. Must not be null.
     * @param libmodref A reference to the library module to be found. Must not be null.
     * @return true if all bucket entries from the specified library modules are found in the specified project.
     * @throws CoreException if the project has no component, the library module cannot be resolved,
     *         or its entries cannot be read.
     */    
    public static boolean containsLibEntries(IProject project,
    		LibraryModuleRef libmodref) 
    		throws CoreException {

        LibraryModule libmod = resolve( libmodref );
        IVirtualComponent vcomp = ComponentCore.createComponent( project );
        
        if ( vcomp == null ) {
            throw new CoreException( new Status( IStatus.ERROR, "com.bea.workshop.wls.core", 0, //$NON-NLS-1$
                "Failure in check for project containing lib entry", null ) ); //$NON-NLS-1$
        }
        
        try {
	        // Uses the same filter as expansion, so the excluded descriptors need not be present.
	        // For other types only existence by file name is checked, not content; a module with
	        // no file classpath entries counts as contained.
	        if (libmod.getType() == LibraryModule.Type.WAR) {        	
	        	File exploded = libmod.explode();
	        	IVirtualFolder vfolder = vcomp.getRootFolder();
	        	File webcontent = vfolder.getUnderlyingFolder().getLocation().toFile();
	        	
	        	return FileUtil.containsTree( exploded, webcontent, EXPANSION_FILTER );
	        }
	        else {
	
	            IVirtualFolder vfolder = vcomp.getRootFolder().getFolder( "WEB-INF/lib" ); //$NON-NLS-1$
	            File webinflib = vfolder.getUnderlyingFolder().getLocation().toFile();
	
	            for (ClasspathEntry cpe : libmod.getClasspathEntries()) {
	            	File f = cpe.getLocation();
	            	
	            	if (f.isFile()) {
	                	File target = new File(webinflib, f.getName());
	                	
	                	if (!target.exists())
	                		return false;
	            	}
	            }
	            
	            return true;
	        }
        } catch(IOException ioe) {
       		throw new CoreException( WlsCorePlugin.createErrorStatus( ioe ) );        	
        }        
    }   
    
	/**
	 * Remove files from the source directory hierarchy from the target directory hierarchy. Files in the
	 * source directory that do not exist in the target directory hierarchy are ignored.
	 * 
	 * @param sourceDir
	 *            Directory hierarchy containing the files to be deleted.
	 * @param targetDir
	 *            Directory hierarchy from which the files should be removed
	 * @param filter
	 *            can be a java.io.FileFilter that will <em>not</em> select files that should not be removed. The
	 *            filter will be invoked on all traversed directories, not only files.
	 * @throws CoreException
	 *             if the target file cannot be deleted.
	 */
    private static void removeFrom( File sourceDir,
    		IVirtualFolder targetDir,
    		FileFilter filter )
    	throws IOException, CoreException
    {
        // The filter is applied to each directory and to each file. An accepted directory is
        // always recursed into and never deleted. Only target files that exist are removed, each
        // with the locked-file retry.
        if ( filter == null || filter.accept( sourceDir ) )
        {
            for ( File fileInSource : sourceDir.listFiles() ) {
            	
            	if ( fileInSource.isDirectory() ) {
            		IVirtualFolder tFolder = targetDir.getFolder(fileInSource.getName());
            		removeFrom(fileInSource, tFolder, filter);
            	}
            	else if ( ( filter == null || filter.accept( fileInSource ) ) ) {
            		IVirtualFile tvFile = targetDir.getFile(fileInSource.getName());
            		IFile tFile = tvFile.getUnderlyingFile();
            		
            		if (tFile.exists()) {
	                    pollingDeleteFile( tFile, null );
                	}
            	}
            }      
        }
    }
 	   
    private static final long MAX_WAIT_DELETE_TIME = 2000L;
    
    // retries the delete while the resource is locked, up to MAX_WAIT_DELETE_TIME
    private static void pollingDeleteFile(IFile file,IProgressMonitor monitor)
    	throws CoreException{
        long sleptTime = 0L;
        
        // Retries only on ResourceException, every 200 ms, while less than MAX_WAIT_DELETE_TIME
        // has been slept. With 2000 ms that is at most 10 delete attempts, made after 0, 200, …
        // 1800 ms. Any other CoreException from delete propagates at once.
        while (sleptTime < MAX_WAIT_DELETE_TIME) {
            try {
                file.delete(true, monitor);
                return;
            } 
            catch (ResourceException ce) {
                try {
                    Thread.sleep(200L);
                    sleptTime+=200L;
                } 
                catch (InterruptedException x) {
                    // An interrupt during the wait ends the retries with a CoreException wrapping
                    // the InterruptedException.
                    IStatus status = new Status(IStatus.ERROR, "com.bea.workshop.wls.core", IStatus.ERROR, x.getLocalizedMessage(), x); //$NON-NLS-1$
                    throw new CoreException(status);
                }   
            }
        }
        
        // Reached only when every attempt failed with ResourceException.
        String msg = "JDT has not released write lock in "+
        		MAX_WAIT_DELETE_TIME + " milliseconds";
        
        IStatus status = new Status(IStatus.ERROR, "com.bea.workshop.wls.core", IStatus.ERROR, msg, new Exception(msg)); //$NON-NLS-1$
        throw new CoreException(status);
    }

}
