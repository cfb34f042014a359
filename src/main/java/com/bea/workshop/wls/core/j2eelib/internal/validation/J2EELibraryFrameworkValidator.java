/*
 * Incremental builder that checks a project's shared library module references and keeps problem
 * markers on the project in step with the result. build scans the resource delta for known
 * classpath and descriptor file names. If one changed, it validates the project and, for an EAR,
 * every project that EAR references. validate resolves each classpath and descriptor reference
 * through the registry and applies the type and descriptor-matching rules. It passes the problems
 * found to updateProblems, which reconciles them with existing markers by problem id.
 * handleRegistryChangedEvent reruns only the resolution check across the workspace.
 */
package com.bea.workshop.wls.core.j2eelib.internal.validation;

import com.bea.workshop.common.util.ObjectReference;
import com.bea.workshop.common.util.wtp.WtpProjectUtil;
import com.bea.workshop.wls.core.internal.WlsCorePlugin;
import com.bea.workshop.wls.core.j2eelib.AmbiguousReferenceException;
import com.bea.workshop.wls.core.j2eelib.LibraryModule;
import com.bea.workshop.wls.core.j2eelib.LibraryModuleRef;
import com.bea.workshop.wls.core.j2eelib.LibraryModulesSvc;
import com.bea.workshop.wls.core.j2eelib.UnresolvableReferenceException;
import com.bea.workshop.wls.core.j2eelib.internal.validation.problems.ClasspathAndDescriptorRefsDoNotMatchProblem;
import com.bea.workshop.wls.core.j2eelib.internal.validation.problems.IProblem;
import com.bea.workshop.wls.core.j2eelib.internal.validation.problems.MustBePartOfEarToUseLibProblem;
import com.bea.workshop.wls.core.j2eelib.internal.validation.problems.MustBePartOfWebAppToUseLibProblem;
import com.bea.workshop.wls.core.j2eelib.internal.validation.problems.NonWebLibRefInWebDescriptorProblem;
import com.bea.workshop.wls.core.j2eelib.internal.validation.problems.RefOnClasspathButNotInDescriptorProblem;
import com.bea.workshop.wls.core.j2eelib.internal.validation.problems.UnableToResolveLibraryProblem;
import com.bea.workshop.wls.core.j2eelib.internal.validation.problems.WebLibRefInNonWebProjectProblem;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;

public final class J2EELibraryFrameworkValidator

    extends IncrementalProjectBuilder
    
{
    
    /**
     * Names are matched as simple file names only, so a changed file with one of these names in
     * any folder of the project triggers validation.
     */
    private static final Set<String> TRIGGER_FILES = new HashSet<>();
    
    static
    {
        TRIGGER_FILES.add( ".classpath" );
        TRIGGER_FILES.add( "weblogic.xml" );
        TRIGGER_FILES.add( "weblogic-application.xml" );
        TRIGGER_FILES.add( ".component" );
        TRIGGER_FILES.add( "org.eclipse.wst.common.component" );
    }
    
    @SuppressWarnings({"unchecked"})
    @Override
    protected IProject[] build( final int kind,
                                final Map args,
                                final IProgressMonitor monitor )
        throws CoreException
    {
        // The monitor may be null, so every use of it is guarded.
        if(monitor != null) monitor.beginTask( Resources.taskDescription, 1 );
        
        try
        {
            boolean shouldValidate = false;
            
            // getDelta returns null when the platform has no recorded delta for this project, for
            // example on a full build; validation then always runs.
            final IResourceDelta delta = getDelta( getProject() );
            
            if( delta == null )
            {
                shouldValidate = true;
            }
            else
            {
                // A local class cannot assign to a local variable of the enclosing method, so the
                // visitor reports its finding through this mutable holder.
                final ObjectReference<Boolean> visitorResult
                    = new ObjectReference<>( Boolean.FALSE );

                final class Visitor implements IResourceDeltaVisitor
                {
                    @Override
                    public boolean visit( final IResourceDelta delta )
                    {
                        // Once a trigger file has been seen, returning false stops descent into
                        // further children, so the rest of the delta is skipped.
                        if( visitorResult.getTarget() == Boolean.TRUE )
                        {
                            return false;
                        }
                        else
                        {
                            final IResource resource
                                = delta.getResource();
                            
                            // Files have no children, so false is returned for them either way;
                            // folders and projects return true so their children are visited.
                            if( resource.getType() == IResource.FILE )
                            {
                                if( TRIGGER_FILES.contains( resource.getName() ) )
                                {
                                    visitorResult.setTarget( Boolean.TRUE );
                                }
                                
                                return false;
                            }
                            else
                            {
                                return true;
                            }
                        }
                    }
                }
                
                delta.accept( new Visitor() );
                
                shouldValidate = visitorResult.getTarget();
            }

            if( shouldValidate == true )
            {
                final IProject project = getProject();
                    
                validate( project );
                    
                // Module classpath references to non-web libraries are checked against the
                // descriptors of the EARs that reference the module, so a change in an EAR can
                // change the result for each project it references.
                if( WtpProjectUtil.isEarProject( project ) == true )
                {
                    for( final IProject refProject
                        : WtpProjectUtil.findProjectsReferencedByEar( project ) )
                    {
                        validate( refProject );
                    }
                }
            }
            
            // The empty array asks the platform for no deltas of other projects on the next build.
            return new IProject[ 0 ];
        }
        finally
        {
            if(monitor != null) monitor.done();
        }
    }
    
    /**
     * Projects that are not faceted are left alone, including any markers already on them. Both
     * reference lists are read before any check so that the classpath pass can compare against the
     * descriptor references. Passing null problem types to updateProblems reconciles every marker
     * of this validator on the project.
     */
    private static void validate( final IProject project )
        throws CoreException
    {        
        final IFacetedProject fproj = ProjectFacetsManager.create( project );
        
        if( fproj == null )
        {
            return;
        }
        
        final Set<IProblem> problems = new HashSet<>();
        final List<LibraryModuleRef> cpRefs = LibraryModulesSvc.getClasspathReferences( project );
        final List<LibraryModuleRef> descRefs = LibraryModulesSvc.getDescriptorReferences( project );
        
        for( final LibraryModuleRef libref : cpRefs )
        {            
            final IProblem problem
                = validateLibraryRefOnClasspath( project, libref, descRefs );
            
            if( problem != null ) { problems.add( problem ); }
        }
        
        for( final LibraryModuleRef libref : descRefs )
        {
            final IProblem problem
                = validateLibraryRefInDescriptor( project, libref );
            
            if( problem != null ) { problems.add( problem ); }
        }
        
        updateProblems( project, null, problems );
    }
    
    /**
     * Returns at most one problem per classpath reference, from the first rule that fails:
     * resolution first, then the library-type rules, then descriptor matching. Example: a WAR
     * library on the classpath of a dynamic web project whose descriptor has no ref of that name
     * yields RefOnClasspathButNotInDescriptorProblem. A non-WAR library in a module that no EAR
     * references yields MustBePartOfEarToUseLibProblem.
     */
    private static IProblem validateLibraryRefOnClasspath( final IProject project,
                                                           final LibraryModuleRef libref,
                                                           final List<LibraryModuleRef> descRefs )
        throws CoreException
    {
        /*
         * See if the ref can be resolved.
         */
        
        final ObjectReference<LibraryModule> resolvedLibRef = new ObjectReference<>();
        
        final IProblem resolveProblem
            = validateResolvable( project, libref, true, resolvedLibRef );
        
        if( resolveProblem != null ) { return resolveProblem; }
        
        /*
         * If it resolved, compare it to the same ref in the descriptor, if present.
         */
        
        final LibraryModule lib = resolvedLibRef.getTarget();
        
        // an ambiguous reference leaves nothing to compare
        if( lib == null ) { return null; }
        
        // Web libraries are accepted only in a dynamic web project, or in a utility project that
        // some dynamic web project references.
        if( lib.getType() == LibraryModule.Type.WAR )
        {
            if( WtpProjectUtil.isDynamicWebProject( project ) == false )
            {
                if( WtpProjectUtil.isUtilityProject( project ) )
                {
                    // a utility project may use a web library only if some web app references it
                    boolean referencedByWebApp = false;
                    
                    // Scans every dynamic web project in the workspace; the first one whose
                    // referenced projects include this project ends the search.
                    for( final IProject webpj : WtpProjectUtil.findDynamicWebProjects() )
                    {
                        if( WtpProjectUtil.findProjectsReferencedByWebApp( webpj, false, true ).contains( project ) )
                        {
                            referencedByWebApp = true;
                            break;
                        }
                    }
                    
                    if( referencedByWebApp == false )
                    {
                        return new MustBePartOfWebAppToUseLibProblem( project, libref );
                    }
                    else
                    {
                        // An accepted utility project returns here, without the descriptor
                        // comparison that dynamic web projects get below.
                        return null;
                    }
                }
                else
                    return new WebLibRefInNonWebProjectProblem( project, libref );
            }
            
            // See if that library ref is present in the descriptor.
            
            final LibraryModuleRef refInDescriptor
                = findByName( descRefs, libref.getName() );
            
            // The descriptor ref is found by name first. A ref with the same name that
            // libref.equals still rejects is reported as a mismatch rather than as missing.
            if( refInDescriptor == null )
            {
                return new RefOnClasspathButNotInDescriptorProblem
                    ( project, libref, project );
            }
            else if( libref.equals( refInDescriptor ) == false )
            {
                return new ClasspathAndDescriptorRefsDoNotMatchProblem
                    ( project, libref, refInDescriptor, project );
            }
        }
        else
        {
            /*
             * If we are an EAR, we can stop here.
             */
            
            if( WtpProjectUtil.isEarProject( project ) == false )
            {
                final Set<IProject> referencingEarProjects
                    = WtpProjectUtil.findReferencingEarProjects( project );
                
                if( referencingEarProjects.isEmpty() == true )
                {
                    /*
                     * The project is not contained by any EAR.
                     */
                    
                    return new MustBePartOfEarToUseLibProblem( project, libref );
                }
                else
                {
                    /*
                     * Every referencing EAR must have a ref in its
                     * descriptor that matches the ref on the classpath of this
                     * project.  If that is not the case, there's a problem.
                     */
                    
                    for( final IProject earProject : referencingEarProjects )
                    {
                        // The first EAR that lacks a matching descriptor ref decides the problem
                        // and ends the check. With several faulty EARs, the set's iteration order
                        // decides which one is named.
                        final List<LibraryModuleRef> earDescRefs
                            = LibraryModulesSvc.getDescriptorReferences( earProject );
                        
                        final LibraryModuleRef refInDescriptor
                            = findByName( earDescRefs, libref.getName() );
                        
                        if( refInDescriptor == null )
                        {
                            return new RefOnClasspathButNotInDescriptorProblem
                                ( project, libref, earProject );
                        }
                        else if( libref.equals( refInDescriptor ) == false )
                        {
                            return new ClasspathAndDescriptorRefsDoNotMatchProblem
                                ( project, libref, refInDescriptor, earProject );
                        }
                    }
                }
            }
        }

        // Reached when no rule failed, which includes every resolved non-web reference on an EAR's
        // own classpath.
        return null;
    }
    
    /**
     * Descriptor references must resolve, and in a dynamic web project the resolved library must
     * also be a WAR. In any other project any resolved type passes, and an ambiguous reference
     * leaves the holder empty and passes as well.
     */
    private static IProblem validateLibraryRefInDescriptor( final IProject project,
                                                            final LibraryModuleRef libref )
        throws CoreException
    {
        final ObjectReference<LibraryModule> resolvedLibRef = new ObjectReference<>();
        
        final IProblem resolveProblem
            = validateResolvable( project, libref, false, resolvedLibRef );
        
        if( resolveProblem != null ) { return resolveProblem; }
        else
        {
            final LibraryModule lib = resolvedLibRef.getTarget();
            
            if( lib == null ) { return null; }
            
            if( ( WtpProjectUtil.isDynamicWebProject( project ) == true ) &&
                ( lib.getType() != LibraryModule.Type.WAR ) )
            {
                return new NonWebLibRefInWebDescriptorProblem( project, libref );
            }
            else
            {
                return null;
            }
        }
    }
    
    /**
     * Checks resolution without returning the resolved library; used by
     * handleRegistryChangedEvent, where only unresolved references matter.
     */
    private static IProblem validateResolvable( final IProject project,
                                                final LibraryModuleRef libref,
                                                final boolean isClasspathRef )
    {
        return validateResolvable( project, libref, isClasspathRef, null );
    }
    
    /**
     * Returns a problem only when the registry cannot resolve the reference, passing
     * isClasspathRef on to the problem's constructor. The holder is filled only on a unique
     * resolution, so callers read null both when no holder was given and when the reference was
     * ambiguous.
     */
    private static IProblem validateResolvable( final IProject project,
                                                final LibraryModuleRef libref,
                                                final boolean isClasspathRef,
                                                final ObjectReference<LibraryModule> resolved )
    {
        LibraryModule lib;
        
        try
        {
            lib
                = LibraryModulesSvc.getRegistry().resolve( libref );
        }
        catch (final UnresolvableReferenceException urex)
        {
            return new UnableToResolveLibraryProblem( project, libref, isClasspathRef );
        }
        catch (final AmbiguousReferenceException arex)
        {
            // ambiguous references are not reported by this validator
            return null;
        }
        
        if( resolved != null ) { resolved.setTarget( lib ); }
        
        return null;
    }
    
    /**
     * Linear search that returns the first reference whose name equals the given name exactly, or
     * null when none matches or the collection is empty.
     */
    private static LibraryModuleRef findByName( final Collection<LibraryModuleRef> references,
                                                final String name )
    {
        for( final LibraryModuleRef libref : references )
        {
            if( libref.getName().equals( name ) )
            {
                return libref;
            }
        }
        
        return null;
    }
    
    /**
     * Reconciles the project's existing validator markers with the new problem set by problem id.
     * Only markers whose problem-type attribute is in problemTypes are considered, or all of them
     * when problemTypes is null. Example: given markers for ids A and B and new problems B and C,
     * A's marker is deleted, B's is kept and not placed again, and only C gets a new marker.
     */
    private static void updateProblems( final IProject project,
                                        final Set<String> problemTypes,
                                        final Set<IProblem> problems )
        throws CoreException
    {
        // Problems with equal ids collapse into one entry, the last one seen.
        final Map<String, IProblem> probs = new HashMap<>();
        
        for( final IProblem problem : problems )
        {
            probs.put( problem.getProblemId(), problem );
        }
        
        // false excludes marker subtypes, and DEPTH_ZERO limits the search to markers on the
        // project resource itself.
        for( final IMarker existingMarker
            : project.findMarkers
                ( "com.bea.workshop.wls.core.j2eelib.validation.marker", false, IResource.DEPTH_ZERO ) )
        {
            final String problemType
                = existingMarker.getAttribute( "problem-type", null );
            
            final String problemId
                = existingMarker.getAttribute( "problem-id", null );
            
            // A marker missing either attribute cannot be matched to a problem, so it is removed.
            if( ( problemType == null ) ||
                ( problemId == null ) )
            {
                existingMarker.delete();
            }
            
            if( ( problemTypes == null ) ||
                ( problemTypes.contains( problemType ) ==  true ) )
            {
                // Removing the match from the map keeps this marker and also stops the same
                // problem from being placed a second time below.
                final IProblem problem = probs.remove( problemId );
                
                if( problem == null )
                {
                    existingMarker.delete();
                }
            }
        }
        
        // Each problem left in the map had no existing marker, so it places a new one.
        for( final IProblem problem : probs.values() )
        {
            problem.placeMarker();
        }
    }
    
    /**
     * Runs after the library registry changes, when references may stop resolving or start
     * resolving. Only resolution is rechecked, and updateProblems is limited to the problem types
     * UnableToResolveLibraryProblem reports, so markers of other problem types are left as they
     * are.
     */
    public static void handleRegistryChangedEvent()
    {
        try
        {
            final IProject[] projects
                = ResourcesPlugin.getWorkspace().getRoot().getProjects();

            for( final IProject project : projects )
            {
                // Closed or missing projects are skipped; unlike validate, no faceted-project
                // check is made here.
                if( project.isAccessible() == true )
                {
                    final Set<IProblem> problems = new HashSet<>();
                    
                    for( final LibraryModuleRef libref : LibraryModulesSvc.getClasspathReferences( project ) )
                    {
                        final IProblem problem = validateResolvable( project, libref, true );
                        
                        if( problem != null ) { problems.add( problem ); }
                    }
                    
                    for( final LibraryModuleRef libref : LibraryModulesSvc.getDescriptorReferences( project ) )
                    {
                        final IProblem problem = validateResolvable( project, libref, false );
                        
                        if( problem != null ) { problems.add( problem ); }
                    }
                    
                    updateProblems( project, UnableToResolveLibraryProblem.getProblemTypes(), problems );
                }
            }
        }
        catch( final CoreException e )
        {
            // A CoreException on one project ends the whole pass, so projects after it are not
            // rechecked until the next registry change or build.
            WlsCorePlugin.logException(e);
        }
    }
    
    /**
     * Holds localized strings: NLS loads the message bundle named after the validator class and
     * assigns taskDescription from the key of the same name.
     */
    private static final class Resources
    
        extends NLS
        
    {
        public static String taskDescription;
        
        static
        {
            initializeMessages( J2EELibraryFrameworkValidator.class.getName(),
                                Resources.class );
        }
    }

}
