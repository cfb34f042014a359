/*
 * Starts Equinox and prepares the running platform the way a workbench would, returning the system
 * bundle's context so callers can reach bundles through bundle. boot turns off descriptor schema
 * validation, registers a listener that calls save when the resources bundle stops, and only then
 * triggers the server core through ServerCore.getRuntimes. All calls into the platform go through
 * classes loaded from the named bundles and invoked by reflection.
 */
package com.bea.workshop.wls.host;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.SynchronousBundleListener;

/**
 * Boots the host with Equinox's arguments (-configuration, -data, -console, ...), then does what
 * the IDE's server tooling does when the workbench comes up: it asks the server core for its
 * runtimes, which starts the server core and runs its startup handlers.
 * The J2EE schemas that WTP validates deployment descriptors against come in a plug-in that Maven
 * Central does not serve (org.eclipse.jst.standard.schemas), and they can't be fetched offline, so
 * the host reads descriptors without schema validation; otherwise no application.xml loads.
 * As the IDE does on exit, the host saves the workspace when it shuts down.
 */
public final class Start {

  public static void main(final String[] args) throws Exception {
    boot(args);
  }

  /** Boots the host and starts the server core; returns the system bundle's context. */
  public static BundleContext boot(final String[] args) throws Exception {
    // No Runnable is passed; startup returns the system bundle's context once the configured
    // bundles are installed and started.
    final BundleContext context = EclipseStarter.startup(args, null);
    // The class is loaded through the bundle and its methods are invoked reflectively, so the
    // validation switch acts on the instance the running platform uses.
    final Class<?> renderers = bundle(context, "org.eclipse.wst.common.emf")
      .loadClass("org.eclipse.wst.common.internal.emf.resource.RendererFactory");
    final Object factory = renderers.getMethod("getDefaultRendererFactory").invoke(null);
    renderers.getMethod("setValidating", boolean.class).invoke(factory, false);
    final Bundle resources = bundle(context, "org.eclipse.core.resources");
    // A synchronous listener is called while the bundle is still stopping, so save runs before the
    // resources plug-in has shut down.
    context.addBundleListener(new SynchronousBundleListener() {
      public void bundleChanged(final BundleEvent event) {
        if (event.getBundle() == resources && event.getType() == BundleEvent.STOPPING) {
          save(resources);
        }
      }
    });
    // The returned runtimes are discarded; the call is made only so that the server core starts
    // and runs its startup handlers.
    bundle(context, "org.eclipse.wst.server.core").loadClass("org.eclipse.wst.server.core.ServerCore")
      .getMethod("getRuntimes").invoke(null);
    return context;
  }

  /** Saves the workspace, before the resources plug-in stops. */
  static void save(final Bundle resources) {
    try {
      final Object workspace = resources.loadClass("org.eclipse.core.resources.ResourcesPlugin")
        .getMethod("getWorkspace").invoke(null);
      workspace.getClass().getMethod("save", boolean.class,
        resources.loadClass("org.eclipse.core.runtime.IProgressMonitor")).invoke(workspace, true, null);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns the first installed bundle whose symbolic name matches, in whatever order getBundles
   * gives, and throws IllegalStateException when none does.
   */
  public static Bundle bundle(final BundleContext context, final String id) {
    for (Bundle b : context.getBundles()) {
      if (id.equals(b.getSymbolicName())) {
        return b;
      }
    }
    throw new IllegalStateException("Bundle " + id + " is not installed");
  }
}
