/*
 * Plugin activator that exposes itself as a static singleton, lazily creates the shared runtime
 * classpath factory, builds error statuses and logs under the plugin id. Its StartupHandler runs
 * the WebLogic setup on a background thread, so the startup call returns at once.
 */
package com.bea.workshop.wls.core.internal;

import com.bea.workshop.common.util.IOperation;
import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.common.wtp.core.ServerUtil;
import com.bea.workshop.wls.core.WlsRuntimeSpy;
import com.bea.workshop.wls.core.WlsRuntimeUtil;
import com.bea.workshop.wls.core.j2eelib.internal.SharedLibraryRegistryListener;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.wst.server.core.internal.IStartup;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The main plugin class to be used in the desktop.
 */
public final class WlsCorePlugin extends Plugin
{

   public static final String PLUGIN_ID = "com.bea.workshop.wls.core";

   private WlsRuntimeClasspathFactory classpathFactory;

   private static WlsCorePlugin instance = null;

   public WlsCorePlugin()
   {
      // Set on construction so getInstance works from any class once the platform has created the
      // plugin; before that it returns null.
      instance = this;
      this.classpathFactory = null;
   }

   public static final Bundle getPluginBundle()
   {
      return Platform.getBundle(WlsCorePlugin.PLUGIN_ID);
   }

   public static WlsCorePlugin getInstance()
   {
      return instance;
   }

   /**
    * Synchronized lazy creation, so all callers share one factory even when they ask concurrently.
    */
   public synchronized WlsRuntimeClasspathFactory getClassLoaderFactory()
   {
      if (this.classpathFactory == null)
         this.classpathFactory = new WlsRuntimeClasspathFactory();
      return this.classpathFactory;
   }

   public static IStatus createErrorStatus(String msg)
   {
      return createErrorStatus(msg, null);
   }

   /**
    * Uses the exception's own message; if that is null, the three-argument form replaces it.
    */
   public static IStatus createErrorStatus(Exception e)
   {
      return createErrorStatus(e.getMessage(), e);
   }

   public static IStatus createErrorStatus(String msg, Exception e)
   {
      // A null message is replaced before the Status is built; the exception may be null.
      String message = msg;
      if (message == null)
         message = "";
      return new Status(IStatus.ERROR, PLUGIN_ID, 0, message, e);
   }
   
   public static void logException(Exception e)
   {
      LoggingService.logException(PLUGIN_ID, e);
   }

   public static void logError(String msg)
   {
      LoggingService.logError(PLUGIN_ID, msg);
   }

   @Override
   public void start(BundleContext context) throws Exception
   {
      super.start(context);
   }
   
   public static final class StartupHandler implements IStartup
   {
      public void startup()
      {
         // Setup runs off the caller's thread, and the spy and the listeners are set up before the
         // default runtime is created.
         Thread thread = new Thread() {
            @Override
            public void run() {
               WlsRuntimeSpy.initialize();
               FacetedProjectListener.register();
               SharedLibraryRegistryListener.register();
                  
               IOperation operation = new IOperation()
               {
                  public void execute(IProgressMonitor monitor)
                  {
                     WlsRuntimeUtil.createDefaultWlsRuntime();
                  }
               };
                  
               try {
                  // The default runtime is created through modifyServerCoreMetadata; a
                  // CoreException is rethrown unchecked, which ends this background thread rather
                  // than reaching the caller of startup.
                  ServerUtil.modifyServerCoreMetadata(operation);
               }
               catch (CoreException e) {
                  throw new RuntimeException(e);
               }
           }
         };
         thread.start();

      }
   }

}
