// Stand-in for the plug-in com.bea.workshop.common (not available): members that com.bea.workshop.wls.core calls.
package com.bea.workshop.common.wtp.java.core.libprov;

import com.bea.workshop.common.util.PluginUtil;
import com.bea.workshop.common.util.internal.CommonUtilPlugin;
import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.common.wtp.core.fproj.ModifyFacetedProjectOperationConfig;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;

/** The libraries providers contributed to the extension point librariesProviders. */
public final class LibrariesProviderFramework {

  private static Map<String, LibrariesProvider> providers;

  private LibrariesProviderFramework() {
  }

  /** The provider with that id, or null when none is defined. */
  public static ILibrariesProvider getProvider(final String id) {
    return providers().get(id);
  }

  public static boolean isProviderDefined(final String id) {
    return providers().containsKey(id);
  }

  /** The providers that serve the facet version in that context, in declaration order. */
  public static Set<ILibrariesProvider> getProviders(final IProjectFacetVersion fv, 
                                                    final ModifyFacetedProjectOperationConfig context) {
    final Set<ILibrariesProvider> result = new LinkedHashSet<ILibrariesProvider>();
    for (LibrariesProvider provider : providers().values()) {
      if (provider.isEnabledFor(fv, context)) {
        result.add(provider);
      }
    }
    return result;
  }

  private static synchronized Map<String, LibrariesProvider> providers() {
    if (providers == null) {
      final Map<String, LibrariesProvider> map = new LinkedHashMap<String, LibrariesProvider>();
      final Map<LibrariesProvider, String> bases = new LinkedHashMap<LibrariesProvider, String>();
      for (IConfigurationElement element : PluginUtil.getTopLevelElements(
        PluginUtil.findExtensions(CommonUtilPlugin.PLUGIN_ID, "librariesProviders"))) {
        try {
          final LibrariesProvider provider = new LibrariesProvider(element);
          map.put(PluginUtil.findRequiredAttribute(element, "id"), provider);
          if (element.getAttribute("extends") != null) {
            bases.put(provider, element.getAttribute("extends"));
          }
        }
        catch (PluginUtil.InvalidExtensionException e) {
          // logged
        }
      }
      for (Map.Entry<LibrariesProvider, String> e : bases.entrySet()) {
        final LibrariesProvider base = map.get(e.getValue());
        if (base == null) {
          LoggingService.logError(CommonUtilPlugin.PLUGIN_ID, "Libraries provider " + e.getKey().getId() 
            + " extends unknown provider " + e.getValue());
          map.remove(e.getKey().getId());
        }
        else {
          e.getKey().setBaseProvider(base);
        }
      }
      providers = map;
    }
    return providers;
  }
}
