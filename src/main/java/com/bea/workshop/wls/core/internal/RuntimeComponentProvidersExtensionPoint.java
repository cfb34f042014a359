/*
 * Gathers runtime components contributed through the runtimeComponentProviders extension point and
 * exposes them to the server tooling. readExtensions records the contributing plugin and class
 * name of each runtime-component-provider element as a ProviderDef. getProviders instantiates
 * those classes on its first call and caches them in an unmodifiable list. Funnel asks every
 * cached provider for the components of a given runtime. Invalid entries, classes that cannot be
 * created and providers that throw are each skipped, so the rest still contribute.
 */
package com.bea.workshop.wls.core.internal;

import com.bea.workshop.common.util.PluginUtil;
import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.wls.core.IRuntimeComponentProvider;
import com.bea.workshop.wls.core.WlsRuntimeComponentType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.jst.server.core.internal.RuntimeComponentProviderDelegate;
import org.eclipse.wst.common.project.facet.core.runtime.IRuntimeComponent;
import org.eclipse.wst.common.project.facet.core.runtime.IRuntimeComponentVersion;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IRuntimeType;

/**
 * Utility class for extracting contribution from the runtimeComponentProviders extension
 * point.
 *
 */
public final class RuntimeComponentProvidersExtensionPoint {

	public static final String EXTENSION_POINT_ID = "runtimeComponentProviders";

	private static final String EL_RUNTIME_COMPONENT_PROVIDER = "runtime-component-provider";

	private static final String ATTR_CLASS = "class";

	/**
	 * Filled lazily by getProviders; null means not yet loaded, and it is only accessed under the
	 * class lock of that synchronized method.
	 */
	private static List<IRuntimeComponentProvider> providers = null;

	/**
	 * Returns all the runtime component providers. The returned list is unmodifiable.
	 */
	public static synchronized List<IRuntimeComponentProvider> getProviders() {
		if (providers == null) {
			final List<IRuntimeComponentProvider> list = new ArrayList<IRuntimeComponentProvider>();
			for (final Iterator<ProviderDef> it = readExtensions().iterator(); it.hasNext();) {
				final ProviderDef pdef = it.next();
				// A provider that PluginUtil cannot create comes back null and is left out of the
				// list.
				final IRuntimeComponentProvider provider = PluginUtil.instantiate(
					pdef.pluginId, pdef.className, IRuntimeComponentProvider.class );

				if (provider != null) {
					list.add( provider );
				}
			}

			// This is the only assignment, so the extensions are read on the first call alone and
			// the same list is returned afterwards.
			providers = Collections.unmodifiableList( list );
		}

		return providers;
	}

	private static List<ProviderDef> readExtensions() {
		final List<ProviderDef> providers = new ArrayList<ProviderDef>();
		for (final IConfigurationElement element : PluginUtil.getTopLevelElements( PluginUtil
				.findExtensions( "com.bea.workshop.wls.core", EXTENSION_POINT_ID ) )) {
			final String pluginId = element.getContributor().getName();

			// Elements with any other name under the extension are ignored.
			if (element.getName().equals( EL_RUNTIME_COMPONENT_PROVIDER )) {
				try {
					// A missing class attribute throws InvalidExtensionException, which skips only
					// this element.
					final String className = PluginUtil.findRequiredAttribute( element, ATTR_CLASS );

					providers.add( new ProviderDef( pluginId, className ) );
				}
				catch (final PluginUtil.InvalidExtensionException e) {
					// try to read in other extensions
				}
			}
		}

		return providers;
	}

	private static final class ProviderDef {

		public final String pluginId;

		public final String className;

		public ProviderDef(final String pluginId, final String className) {
			this.pluginId = pluginId;
			this.className = className;
		}

	}

	/**
	 * Funnels the IRuntimeComponentProvider extension points into a
	 * RuntimeComponentProviderDelegate.
	 */
	public static final class Funnel extends RuntimeComponentProviderDelegate {

		public List<IRuntimeComponent> getRuntimeComponents(final IRuntime runtime) {
			// The runtime's location is passed to providers as a File. Its runtime type is
			// converted into the WebLogic runtime component version.
			final File wlhome = runtime.getLocation().toFile();
			final IRuntimeType wlsRuntimeType = runtime.getRuntimeType();
			final IRuntimeComponentVersion wlsVersion = WlsRuntimeComponentType.convert( wlsRuntimeType );

			final List<IRuntimeComponent> components = new ArrayList<IRuntimeComponent>();
			for (final Iterator<IRuntimeComponentProvider> it = getProviders().iterator(); it.hasNext();) {
				final IRuntimeComponentProvider provider = it.next();
				// An exception from one provider is logged so the remaining providers still run,
				// and a null result adds nothing.
				try {
					final List<IRuntimeComponent> res = provider.getRuntimeComponents( wlhome, wlsVersion );
					if (res != null) {
						components.addAll( res );
					}
				}
				catch (final Exception e) {
					LoggingService.logException( "com.bea.workshop.wls.core", e );
				}
			}

			// An empty list is returned when no provider contributes any components.
			return components;
		}
	}
}
