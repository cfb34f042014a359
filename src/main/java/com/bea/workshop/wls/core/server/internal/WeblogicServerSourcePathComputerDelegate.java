/*
 * Builds the debugger's source lookup for a server launch. It gathers the modules on the launch's
 * server, children included, and adds a JSP source container for each one that is an existing
 * virtual component. Each Java project's runtime classpath is merged with the launch's own source
 * lookup path in a set, so duplicate entries collapse. The merged entries are then resolved into
 * Java source containers and appended after the JSP ones.
 */
package com.bea.workshop.wls.core.server.internal;

import com.bea.workshop.wls.core.server.CorePlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.ISourcePathComputerDelegate;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.launching.IRuntimeClasspathEntry;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.ServerUtil;

public class WeblogicServerSourcePathComputerDelegate
	implements ISourcePathComputerDelegate
{
	public ISourceContainer[] computeSourceContainers(
		ILaunchConfiguration configuration, IProgressMonitor monitor )
		throws CoreException {
		final List<ISourceContainer> result = new ArrayList<ISourceContainer>( );
		// A HashSet drops entries repeated across projects and the launch configuration, and its
		// iteration order is not defined.
		final Collection<IRuntimeClasspathEntry> classpaths =
			new HashSet<IRuntimeClasspathEntry>( );
		Collections.addAll(
			classpaths, JavaRuntime.computeUnresolvedSourceLookupPath(
				configuration ));

		for( IModule module : getAllServerModules( configuration, monitor )) {
			IProject project = module.getProject( );
			IVirtualComponent component = ComponentCore.createComponent(
						project );

			if( component != null && component.exists( )) {
				result.add( new WeblogicJspSourceContainer( component ));
			}

			// Only projects with the Java nature add classpath entries, and a CoreException from
			// hasNature propagates to the caller.
			if(project != null  && project.hasNature( "org.eclipse.jdt.core.javanature" )) {
				final IJavaProject javaProject =
					(IJavaProject)project.getNature( "org.eclipse.jdt.core.javanature" );
				Collections.addAll(
					classpaths, JavaRuntime.computeUnresolvedRuntimeClasspath(
						javaProject ));
			}
		}

		// A resolution failure is logged, and the JSP containers gathered so far are still
		// returned.
		try {
			IRuntimeClasspathEntry[] entries =
				new IRuntimeClasspathEntry[ classpaths.size( )];
			classpaths.toArray( entries );

			final IRuntimeClasspathEntry[] resolved =
				JavaRuntime.resolveSourceLookupPath( entries, configuration );
			final ISourceContainer[] source =
				JavaRuntime.getSourceContainers( resolved );

			Collections.addAll( result, source );
		}
		catch( CoreException ce ) {
			CorePlugin.getLevelLog( ).log( ce.getStatus( ));
		}

		return result.toArray( new ISourceContainer[ result.size( )]);
	}

	@SuppressWarnings({"unchecked"})
	private static Set<IModule> getAllServerModules(
		ILaunchConfiguration configuration, IProgressMonitor monitor )
		throws CoreException {
		final Set<IModule> modules = new HashSet<IModule>( );
		// A launch configuration not tied to a server yields an empty, immutable set.
		final IServer server = ServerUtil.getServer( configuration );

		if( server == null ) {
			return Collections.EMPTY_SET;
		}

		addAllModulesTo( modules, server, server.getModules( ), monitor );

		return modules;
	}

	private static void addAllModulesTo(
		Collection<IModule> result, IServer server, IModule[] modules,
		IProgressMonitor monitor ) {
		// Depth-first: each module is added, then its direct children are fetched through a
		// one-element module path and visited recursively, and the set absorbs modules reached
		// more than once.
		for( IModule module : modules ) {
			result.add( module );
			addAllModulesTo(
				result, server,
						server.getChildModules( new IModule[ ] { module }, monitor ),
				monitor );
		}
	}
}
