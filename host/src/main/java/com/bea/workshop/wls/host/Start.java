package com.bea.workshop.wls.host;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Boots the host with Equinox's arguments (-configuration, -data, -console, ...), then does what
 * the IDE's server tooling does when the workbench comes up: it asks the server core for its
 * runtimes, which starts the server core and runs its startup handlers.
 * The J2EE schemas that WTP validates deployment descriptors against come in a plug-in that Maven
 * Central does not serve (org.eclipse.jst.standard.schemas), and they can't be fetched offline, so
 * the host reads descriptors without schema validation; otherwise no application.xml loads.
 */
public final class Start {

  public static void main(final String[] args) throws Exception {
    boot(args);
  }

  /** Boots the host and starts the server core; returns the system bundle's context. */
  public static BundleContext boot(final String[] args) throws Exception {
    final BundleContext context = EclipseStarter.startup(args, null);
    final Class<?> renderers = bundle(context, "org.eclipse.wst.common.emf")
      .loadClass("org.eclipse.wst.common.internal.emf.resource.RendererFactory");
    final Object factory = renderers.getMethod("getDefaultRendererFactory").invoke(null);
    renderers.getMethod("setValidating", boolean.class).invoke(factory, false);
    bundle(context, "org.eclipse.wst.server.core").loadClass("org.eclipse.wst.server.core.ServerCore")
      .getMethod("getRuntimes").invoke(null);
    return context;
  }

  public static Bundle bundle(final BundleContext context, final String id) {
    for (Bundle b : context.getBundles()) {
      if (id.equals(b.getSymbolicName())) {
        return b;
      }
    }
    throw new IllegalStateException("Bundle " + id + " is not installed");
  }
}
