/*
 * Relays server core runtime lifecycle events for WebLogic 9.2 and 10.0 runtimes to registered
 * listeners, with each EventType constant holding its own listener set. initialize registers a
 * single server core listener; later calls do nothing. Listeners come from addListener or from the
 * "wlsRuntimeLifecycleListener" extension point, which is read on the first lifecycle event. Each
 * event is delivered on a new thread over a snapshot of the set, so a listener added during
 * delivery first sees the next event.
 */
package com.bea.workshop.wls.core;

import com.bea.workshop.common.util.PluginUtil;
import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.wls.core.server.IWeblogicServerRuntime;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.osgi.util.NLS;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IRuntimeLifecycleListener;
import org.eclipse.wst.server.core.IRuntimeType;
import org.eclipse.wst.server.core.ServerCore;

public final class WlsRuntimeSpy
{
  public static enum EventType
  {
    ADDED, 
    CHANGED, 
    REMOVED;
    
    /**
     * One set per constant, so a listener registered for ADDED and REMOVED sits in both;
     * registering the same listener twice for one type keeps one entry.
     */
    private Set<WlsRuntimeSpy.IListener> listeners = new HashSet();
    
    private void addListener(WlsRuntimeSpy.IListener listener) {
      synchronized (this.listeners) {
        this.listeners.add(listener);
      }
    }
    
    private void removeListener(WlsRuntimeSpy.IListener listener) {
      synchronized (this.listeners) {
        this.listeners.remove(listener);
      }
    }
    
    private void notifyListeners(final IRuntime runtime) {
      // The snapshot is taken under the lock so adds and removes can run during delivery without
      // touching the array being iterated.
      final WlsRuntimeSpy.IListener[] copy;
      synchronized (this.listeners) {
        copy = 
          this.listeners.toArray(new WlsRuntimeSpy.IListener[this.listeners.size()]);
      }
      final EventType eventType = this;
      // Listeners are notified asynchronously on a separate thread
      Thread notificationThread = new Thread()
      {
        public void run() {
          for (WlsRuntimeSpy.IListener listener : copy) {
            // A throwing listener is logged and the remaining listeners still get the event.
            try {
              listener.handleEvent(runtime, eventType);
            } catch (Throwable e) {
              LoggingService.logException("com.bea.workshop.wls.core", e);
            }
          }
        }
      };
      notificationThread.start();
    }
  }
  
  private static boolean initialized = false;
  
  /**
   * The flag is read and set under the class lock, so concurrent callers register only one server
   * core listener.
   */
  public static synchronized void initialize() { if (initialized) return;
    initialized = true;
    
    ServerCore.addRuntimeLifecycleListener(
      new IRuntimeLifecycleListener()
      {
        public void runtimeAdded(IRuntime runtime) {
          handle(runtime, WlsRuntimeSpy.EventType.ADDED);
        }
        
        public void runtimeChanged(IRuntime runtime) {
          handle(runtime, WlsRuntimeSpy.EventType.CHANGED);
        }
        
        public void runtimeRemoved(IRuntime runtime) {
          handle(runtime, WlsRuntimeSpy.EventType.REMOVED);
        }
        
        // Extensions are loaded before the type check so they are registered ahead of the first
        // delivery; events for runtimes of other types are dropped.
        private void handle(IRuntime runtime, WlsRuntimeSpy.EventType handler) {
          WlsRuntimeSpy.loadExtensions();
          IRuntimeType type = runtime.getRuntimeType();
          if ((type == IWeblogicServerRuntime.RUNTIME_TYPE_9_2) || 
            (type == IWeblogicServerRuntime.RUNTIME_TYPE_10_0))
            handler.notifyListeners(runtime);
        }
      });
  }
  
  /**
   * Called with no types, this registers nothing.
   */
  public static synchronized void addListener(IListener listener, EventType... types)
  {
    for (EventType type : types)
      type.addListener(listener);
  }
  
  public static synchronized void removeListener(IListener listener, EventType... types) {
    for (EventType type : types)
      type.removeListener(listener);
  }
  
  public static abstract interface IListener
  {
    public abstract void handleEvent(IRuntime runtime, WlsRuntimeSpy.EventType eventType);
  }
  
  private static final String EXTENSION_POINT_ID = "wlsRuntimeLifecycleListener";
  private static final String EL_LISTENER = "listener";
  private static final String ATTR_CLASS = "class";
  private static final String ATTR_TYPES = "eventTypes";
  private static boolean extensionsLoaded = false;
  
  /**
   * An element needs "class", naming an IListener in the contributing plug-in, and "eventTypes", a
   * comma-separated, case-insensitive list: "added, Removed" registers for ADDED and REMOVED. An
   * unknown name logs an error and skips only that name; an element whose listener cannot be
   * instantiated is skipped.
   */
  private static synchronized void loadExtensions()
  {
    if (extensionsLoaded)
      return;
    // The flag is set before reading, so an exception part way through is not retried on later
    // events.
    extensionsLoaded = true;
    
    for (IConfigurationElement element : PluginUtil.getTopLevelElements(
      PluginUtil.findExtensions("com.bea.workshop.wls.core", EXTENSION_POINT_ID))) {
      String pluginId = element.getContributor().getName();
      if (element.getName().equals(EL_LISTENER))
      {
        try {
          String clname = PluginUtil.findRequiredAttribute(element, ATTR_CLASS);
          IListener listener = PluginUtil.instantiate(pluginId, clname, 
            IListener.class);
          if (listener == null) {
            throw new PluginUtil.InvalidExtensionException();
          }
          String eventTypes = PluginUtil.findRequiredAttribute(element, ATTR_TYPES);
          for (String segment : eventTypes.split(",")) {
            segment = segment.trim();
            try {
              String uppercased = segment.toUpperCase();
              EventType.valueOf(uppercased).addListener(listener);
            }
            catch (IllegalArgumentException e) {
              String msg = Resources.bind(Resources.invalidEventType, segment, 
                pluginId);
              LoggingService.logError("com.bea.workshop.wls.core", msg);
            }
          }
        } catch (PluginUtil.InvalidExtensionException e) {
        }
      }
    }
  }
  
  /**
   * invalidEventType is bound with the bad segment and the contributing plug-in id; messages load
   * from a bundle named after WlsRuntimeSpy.
   */
  public static final class Resources extends NLS
  {
    public static String invalidEventType;
    
    static {
      initializeMessages(WlsRuntimeSpy.class.getName(), Resources.class);
    }
  }
}
