package com.bea.workshop.wls.host;

import java.io.File;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Boots the host with Equinox's arguments (-configuration, -data, -console, ...); gives JDT the
 * running JDK as its installed JRE when it has none (JDT 3.3 does not recognize a Java 17 install
 * by itself), as a user would in the IDE's preferences; then does what the IDE's server tooling does
 * when the workbench comes up: it asks the server core for its runtimes, which starts the server
 * core and runs its startup handlers.
 */
public final class Start {

  public static void main(final String[] args) throws Exception {
    boot(args);
  }

  /** Boots the host and starts the server core; returns the system bundle's context. */
  public static BundleContext boot(final String[] args) throws Exception {
    final BundleContext context = EclipseStarter.startup(args, null);
    final Bundle jdt = bundle(context, "org.eclipse.jdt.launching");
    final Class<?> javaRuntime = jdt.loadClass("org.eclipse.jdt.launching.JavaRuntime");
    if (javaRuntime.getMethod("getDefaultVMInstall").invoke(null) == null) {
      final Class<?> type = jdt.loadClass("org.eclipse.jdt.launching.IVMInstallType");
      final Class<?> standin = jdt.loadClass("org.eclipse.jdt.launching.VMStandin");
      final Object vm = standin.getConstructor(type, String.class).newInstance(javaRuntime.getMethod(
        "getVMInstallType", String.class).invoke(null, "org.eclipse.jdt.internal.debug.ui.launcher.StandardVMType"),
        "host.jre");
      standin.getMethod("setName", String.class).invoke(vm, "Host JDK");
      standin.getMethod("setInstallLocation", File.class).invoke(vm, new File(System.getProperty("java.home")));
      final Object real = standin.getMethod("convertToRealVM").invoke(vm);
      javaRuntime.getMethod("setDefaultVMInstall", jdt.loadClass("org.eclipse.jdt.launching.IVMInstall"),
        jdt.loadClass("org.eclipse.core.runtime.IProgressMonitor")).invoke(null, real, null);
    }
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
