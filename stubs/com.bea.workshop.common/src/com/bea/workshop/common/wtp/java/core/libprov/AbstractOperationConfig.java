// Stand-in for the plug-in com.bea.workshop.common (not available): members that com.bea.workshop.wls.core calls.
package com.bea.workshop.common.wtp.java.core.libprov;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IStatus;

/**
 * Base of the operation configs. The framework creates one for a provider, hands it the provider's
 * parameters, then its parent facet config, and disposes it when done.
 */
public abstract class AbstractOperationConfig implements IOperationConfig {

  /** Told of changes to a config's properties. */
  public interface IListener {
    void propertyChanged(String property, Object oldValue, Object newValue);
  }

  private final List<IListener> listeners = new CopyOnWriteArrayList<IListener>();
  private LibrariesFacetConfig parent;
  private ILibrariesProvider provider;

  public AbstractOperationConfig() {
  }

  public abstract void setParams(Map<String, String> params);

  public abstract Object getProperty(String property);

  public abstract void setProperty(String property, Object value);

  public abstract IStatus validate();

  public void setParent(final LibrariesFacetConfig parent) {
    this.parent = parent;
  }

  public LibrariesFacetConfig getParent() {
    return this.parent;
  }

  public ILibrariesProvider getLibrariesProvider() {
    return this.provider;
  }

  void setLibrariesProvider(final ILibrariesProvider provider) {
    this.provider = provider;
  }

  public void dispose() {
  }

  public void addListener(final IListener listener) {
    this.listeners.add(listener);
  }

  public void removeListener(final IListener listener) {
    this.listeners.remove(listener);
  }

  protected void notifyListeners(final String property, final Object oldValue, final Object newValue) {
    for (IListener listener : this.listeners) {
      listener.propertyChanged(property, oldValue, newValue);
    }
  }

  protected String createPropertyIsReadOnlyMessage(final String property) {
    return "Property " + property + " is read-only.";
  }
}
