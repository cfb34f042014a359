/*
 * Adapts a facet runtime component to a class loader by delegating to the plugin's shared
 * classpath factory.
 */
package com.bea.workshop.wls.core.internal;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.wst.common.project.facet.core.runtime.IRuntimeComponent;

public final class WlsClassloaderAdapterFactory implements IAdapterFactory
{

   public Object getAdapter(Object adaptableObject, Class adapterType)
   {
      // These checks run only when assertions are enabled; without them, an object that is not an
      // IRuntimeComponent fails at the cast below.
      assert adapterType != null;
      assert ClassLoader.class.isAssignableFrom(adapterType);
      assert adaptableObject instanceof IRuntimeComponent;
      WlsRuntimeClasspathFactory factory = WlsCorePlugin.getInstance().getClassLoaderFactory();
      return factory.getClassLoaderForRuntime((IRuntimeComponent)adaptableObject);
   }

   public Class[] getAdapterList()
   {
      throw new UnsupportedOperationException("WlsClassloaderAdapterFactory.getAdapterList is unsupported");
   }
}
