// Stand-in for the plug-in com.bea.workshop.common (not available): members that com.bea.workshop.wls.core calls.
package com.bea.workshop.common.util;

import com.bea.workshop.common.util.internal.CommonUtilPlugin;
import com.bea.workshop.common.util.logging.LoggingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/** Extension registry helpers. */
public final class PluginUtil {

  private PluginUtil() {
  }

  /** The extensions of the point pluginId.extPointSimpleId; empty when the point is unknown. */
  public static Collection<IExtension> findExtensions(final String pluginId, final String extPointSimpleId) {
    final IExtensionPoint point = Platform.getExtensionRegistry().getExtensionPoint(pluginId, extPointSimpleId);
    if (point == null) {
      return Collections.emptyList();
    }
    return Arrays.asList(point.getExtensions());
  }

  public static Collection<IConfigurationElement> getTopLevelElements(final Collection<IExtension> extensions) {
    final Collection<IConfigurationElement> elements = new ArrayList<IConfigurationElement>();
    for (IExtension extension : extensions) {
      elements.addAll(Arrays.asList(extension.getConfigurationElements()));
    }
    return elements;
  }

  /** The value of the attribute; a missing or empty one is logged and thrown. */
  public static String findRequiredAttribute(final IConfigurationElement element, final String attribute)
    throws InvalidExtensionException {
    final String value = element.getAttribute(attribute);
    if (value == null || value.trim().length() == 0) {
      LoggingService.logError(CommonUtilPlugin.PLUGIN_ID, "Missing attribute \"" + attribute + "\" in element \"" 
        + element.getName() + "\" contributed by " + element.getContributor().getName());
      throw new InvalidExtensionException();
    }
    return value;
  }

  /** The single child with that name, or null; more than one is logged and thrown. */
  public static IConfigurationElement findOptionalElement(final IConfigurationElement element, final String childName)
    throws InvalidExtensionException {
    final IConfigurationElement[] children = element.getChildren(childName);
    if (children.length > 1) {
      LoggingService.logError(CommonUtilPlugin.PLUGIN_ID, "More than one element \"" + childName + "\" in element \"" 
        + element.getName() + "\" contributed by " + element.getContributor().getName());
      throw new InvalidExtensionException();
    }
    return children.length == 0 ? null : children[0];
  }

  public static void reportMissingElement(final IConfigurationElement element, final String expectedName) {
    LoggingService.logError(CommonUtilPlugin.PLUGIN_ID, "Expected element \"" + expectedName + "\" instead of \"" 
      + element.getName() + "\" contributed by " + element.getContributor().getName());
  }

  public static void reportInvalildElement(final IExtension extension, final IConfigurationElement element) {
    LoggingService.logError(CommonUtilPlugin.PLUGIN_ID, "Unexpected element \"" + element.getName() 
      + "\" in extension of " + extension.getExtensionPointUniqueIdentifier() + " contributed by " 
      + extension.getContributor().getName());
  }

  /** Creates an instance of the class from the bundle, of the given type; null (logged) on failure. */
  public static <T> T instantiate(final String pluginId, final String className, final Class<T> type) {
    final Object object = instantiate(pluginId, className);
    if (object != null && !type.isInstance(object)) {
      LoggingService.logError(CommonUtilPlugin.PLUGIN_ID, className + " from " + pluginId + " is not a " + type.getName());
      return null;
    }
    return type.cast(object);
  }

  /** Creates an instance of the class from the bundle; null (logged) on failure. */
  public static Object instantiate(final String pluginId, final String className) {
    try {
      final Bundle bundle = Platform.getBundle(pluginId);
      if (bundle == null) {
        LoggingService.logError(CommonUtilPlugin.PLUGIN_ID, "Bundle " + pluginId + " not found for " + className);
        return null;
      }
      return bundle.loadClass(className).newInstance();
    }
    catch (Exception e) {
      LoggingService.logException(CommonUtilPlugin.PLUGIN_ID, e);
      return null;
    }
    catch (LinkageError e) {
      LoggingService.logException(CommonUtilPlugin.PLUGIN_ID, e);
      return null;
    }
  }

  public static final class InvalidExtensionException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidExtensionException() {
    }
  }

  public static final class ClassInfo {

    public final String pluginId;
    public final String className;

    public ClassInfo(final String pluginId, final String className) {
      this.pluginId = pluginId;
      this.className = className;
    }
  }
}
