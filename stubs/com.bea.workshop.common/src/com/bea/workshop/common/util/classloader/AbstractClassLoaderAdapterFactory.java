// Stand-in for the plug-in com.bea.workshop.common (not available): members that com.bea.workshop.wls.core calls.
package com.bea.workshop.common.util.classloader;

import com.bea.workshop.common.util.internal.CommonUtilPlugin;
import com.bea.workshop.common.util.logging.LoggingService;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * Adapts objects to implementations loaded from a class path of their own, on a parent class loader
 * that the subclass chooses. The implementation sees the adapter type through the loader of that
 * type. Adapters are cached by the subclass's key.
 */
public abstract class AbstractClassLoaderAdapterFactory implements IAdapterFactory {

  private final Map<Key, Object> cache = new HashMap<Key, Object>();

  protected abstract Key getCacheKey(Object adaptable, Class adapterType);

  protected abstract URL[] getClasspathURLsForAdapter(Object adaptable);

  protected abstract ClassLoader getClassLoaderFor(Object adaptable);

  protected abstract String getImplementationType(String interfaceTypeName);

  public Object getAdapter(final Object adaptable, final Class adapterType) {
    final String impl = getImplementationType(adapterType.getName());
    if (impl == null) {
      return null;
    }
    final Key key = getCacheKey(adaptable, adapterType);
    synchronized (this.cache) {
      Object adapter = this.cache.get(key);
      if (adapter != null) {
        return adapter;
      }
      final ClassLoader parent = getClassLoaderFor(adaptable);
      if (parent == null) {
        return null;
      }
      final ClassLoader loader = new AdapterClassLoader(getClasspathURLsForAdapter(adaptable), parent, 
        adapterType.getClassLoader());
      try {
        adapter = loader.loadClass(impl).newInstance();
      }
      catch (Exception e) {
        LoggingService.logException(CommonUtilPlugin.PLUGIN_ID, e);
        return null;
      }
      catch (LinkageError e) {
        LoggingService.logException(CommonUtilPlugin.PLUGIN_ID, e);
        return null;
      }
      this.cache.put(key, adapter);
      return adapter;
    }
  }

  public Class[] getAdapterList() {
    return new Class[0];
  }

  /** A file: URL of the entry in the bundle, or null when there is none. */
  protected URL getURLForBundlePath(final String bundleId, final String bundleRelativePath) {
    final Bundle bundle = Platform.getBundle(bundleId);
    final URL entry = bundle == null ? null : bundle.getEntry(bundleRelativePath);
    if (entry == null) {
      return null;
    }
    try {
      return FileLocator.toFileURL(entry);
    }
    catch (IOException e) {
      LoggingService.logException(CommonUtilPlugin.PLUGIN_ID, e);
      return null;
    }
  }

  /** Parent first, then its own URLs, then the loader of the adapter type. */
  private static final class AdapterClassLoader extends URLClassLoader {

    private final ClassLoader apiLoader;

    AdapterClassLoader(final URL[] urls, final ClassLoader parent, final ClassLoader apiLoader) {
      super(urls, parent);
      this.apiLoader = apiLoader;
    }

    protected Class<?> findClass(final String name) throws ClassNotFoundException {
      try {
        return super.findClass(name);
      }
      catch (ClassNotFoundException e) {
        if (this.apiLoader == null) {
          throw e;
        }
        return this.apiLoader.loadClass(name);
      }
    }
  }

  public static class Key {

    private final AbstractClassLoaderAdapterFactory owner;
    private final Class adapterType;
    private final boolean flag;
    private final Object[] parts;

    public Key(final AbstractClassLoaderAdapterFactory owner, final Class adapterType, final boolean flag, 
               final Object[] parts) {
      this.owner = owner;
      this.adapterType = adapterType;
      this.flag = flag;
      this.parts = parts;
    }

    public boolean equals(final Object obj) {
      if (!(obj instanceof Key)) {
        return false;
      }
      final Key other = (Key) obj;
      return this.owner == other.owner && this.adapterType == other.adapterType && this.flag == other.flag 
        && Arrays.equals(this.parts, other.parts);
    }

    public int hashCode() {
      return System.identityHashCode(this.owner) ^ this.adapterType.hashCode() ^ Arrays.hashCode(this.parts) 
        ^ (this.flag ? 1 : 0);
    }
  }
}
