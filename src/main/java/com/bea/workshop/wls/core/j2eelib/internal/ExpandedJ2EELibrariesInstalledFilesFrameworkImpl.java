/*
 * Reads the expandedJ2EELibraryInstalledFiles extension point once, when constructed, and maps
 * each library provider id to the list of required file paths that its contributions declare. Each
 * path is joined from a child element's path and name attributes.
 */
package com.bea.workshop.wls.core.j2eelib.internal;

import com.bea.workshop.common.util.PluginUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * Helper to read the extension point configuration elements to
 * set up the map of required files associated to a given
 * library provider id.
 */
public class ExpandedJ2EELibrariesInstalledFilesFrameworkImpl
{

  private static final String EXTENSION_POINT_ID = "expandedJ2EELibraryInstalledFiles";
  private static final String EL_INSTALLED_FILES = "installedFiles";
  private static final String EL_REQUIRED_FILE = "requiredFile";
  private static final String ATTR_PROVIDER_ID = "providerId";
  private static final String ATTR_NAME = "name";
  private static final String ATTR_PATH = "path";

  private static final String SEPARATOR ="/";
  
  /**
   * Filled only by readExtensions during construction.
   */
  private HashMap<String, ArrayList<String>> providerInstalledFilesMap;

  public ExpandedJ2EELibrariesInstalledFilesFrameworkImpl()
  {
    providerInstalledFilesMap = new HashMap<String, ArrayList<String>>();

    readExtensions();
  }

  public List<String> getInstalledFiles(String providerId)
  {
    // Returns null for an unknown provider id. Otherwise it returns the stored list itself, so
    // changes a caller makes to it reach the map.
    return providerInstalledFilesMap.get(providerId);
  }

  private void readExtensions()
  {
    final IExtensionRegistry registry = Platform.getExtensionRegistry();
    final IExtensionPoint point = registry.getExtensionPoint("com.bea.workshop.wls.core", EXTENSION_POINT_ID);

    // A missing extension point makes the constructor throw IllegalStateException.
    if (point == null)
      throw new IllegalStateException();

    final List<IConfigurationElement> cfgels = new ArrayList<IConfigurationElement>();

    for (IExtension extension : point.getExtensions())
    {
      for (IConfigurationElement element : extension.getConfigurationElements())
      {
        cfgels.add(element);
      }
    }

    for (IConfigurationElement element : cfgels)
    {
      if (!element.getName().equals(EL_INSTALLED_FILES))
      {
        PluginUtil.reportMissingElement(element, EL_INSTALLED_FILES);
      }
      
      // Any exception while reading this element, including one from a child, drops the whole
      // provider entry.
      try
      {
        String providerId = PluginUtil.findRequiredAttribute(element, ATTR_PROVIDER_ID);
        ArrayList<String> installedFiles = new ArrayList<String>();
        IConfigurationElement[] children = element.getChildren();
        for(IConfigurationElement child:children)
        {
          if (!child.getName().equals(EL_REQUIRED_FILE))
          {
            PluginUtil.reportMissingElement(child, EL_REQUIRED_FILE);
          }
          String name = PluginUtil.findRequiredAttribute(child, ATTR_NAME);
          String path = PluginUtil.findRequiredAttribute(child, ATTR_PATH);
          // Example: path "lib" and name "a.jar" give "lib/a.jar"; path "lib/" gives the same
          // result, with no doubled separator.
          StringBuffer buf = new StringBuffer(path);
          if(!path.endsWith(SEPARATOR))
          {
            buf.append(SEPARATOR);
          }
          buf.append(name);
          installedFiles.add(buf.toString());
        }
        // When two contributions use the same provider id, the later one read replaces the earlier
        // list.
        providerInstalledFilesMap.put(providerId, installedFiles);
      }
      catch (Exception e)
      {
        // ignore invalid extensions
      }
    }
  }


}
