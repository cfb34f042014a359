/*
 * Loads migration definitions from the runtimeFacetMigration extension point once, at
 * construction, and indexes them by WLS runtime component version. Each migration element is
 * validated: runtime version, facet ids, optional facet versions, action types and enablement
 * expression. The first failure logs an error and drops that whole migration, while valid ones are
 * kept. getActionsFor then maps a server runtime to its component version and filters the
 * registered migrations by each one's enablement condition for the given project.
 */
package com.bea.workshop.wls.core.migration.internal;

import com.bea.workshop.common.util.PluginUtil;
import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.wls.core.WlsRuntimeComponentType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.expressions.Expression;
import org.eclipse.core.expressions.ExpressionConverter;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.osgi.util.NLS;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.IProjectFacet;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.eclipse.wst.common.project.facet.core.runtime.IRuntimeComponentVersion;
import org.eclipse.wst.server.core.IRuntime;

public final class FacetMigrationActionExtensionReader {
  private static final String EXTENSION_POINT_ID = "runtimeFacetMigration"; //$NON-NLS-1$

  // Elements
  private static final String EL_INSTALL_ACTION = "install"; //$NON-NLS-1$
  private static final String EL_UNINSTALL_ACTION = "uninstall"; //$NON-NLS-1$
  private static final String EL_VERSION_CHANGE_ACTION = "version-change"; //$NON-NLS-1$
  private static final String EL_MIGRATION = "migration"; //$NON-NLS-1$
  private static final String EL_ENABLEMENT = "enablement"; //$NON-NLS-1$
  
  // Attributes
  private static final String ATTR_WLS_RUNTIME_VERSION = "wls-version"; //$NON-NLS-1$
  private static final String ATTR_FACET_ID = "facet"; //$NON-NLS-1$
  private static final String ATTR_FACET_VERSION = "version"; //$NON-NLS-1$

  /**
   * Keyed by the component version from the wls-version attribute; several migrations may share a
   * key and are kept in the order they were read.
   */
  private final Map<IRuntimeComponentVersion, List<FacetMigrationAction>> runtimeActionMap = new HashMap<IRuntimeComponentVersion, List<FacetMigrationAction>>();
  
  public FacetMigrationActionExtensionReader() {
    // The map is filled only here, so an instance reflects the extensions present when it was
    // created.
    readExtensions();
  }

  private void readExtensions() {
    final Collection<IExtension> extensions = PluginUtil.findExtensions("com.bea.workshop.wls.core", EXTENSION_POINT_ID); //$NON-NLS-1$
    final Collection<IConfigurationElement> cfgels = PluginUtil.getTopLevelElements(extensions);
    
    for(IConfigurationElement element : cfgels) {
      // Only top-level migration elements are read; any other element name is skipped without a
      // message.
      if(!element.getName().equals(EL_MIGRATION)) {
        continue;
      }
      
      try {
        final FacetMigrationAction action = new FacetMigrationAction();
        final String wlsVersionString = PluginUtil.findRequiredAttribute(element,ATTR_WLS_RUNTIME_VERSION);
        IRuntimeComponentVersion wlsVersion = null;
        
        // The contributor name is set first so every error message below can name the plugin at
        // fault.
        action.setPluginId(element.getContributor().getName());
        
        // A version unknown to WlsRuntimeComponentType is logged and rejects the migration by
        // throwing.
        if(!WlsRuntimeComponentType.INSTANCE.hasVersion(wlsVersionString)) {
          final String msg = Resources.bind(Resources.invalidWlsVersion, wlsVersionString, action.getPluginId());
          LoggingService.logError("com.bea.workshop.wls.core", msg); //$NON-NLS-1$
          throw new PluginUtil.InvalidExtensionException();
        }
        wlsVersion = WlsRuntimeComponentType.INSTANCE.getVersion(wlsVersionString);
        
        // Children are handled in declaration order. A second enablement element replaces the
        // first, and children with other names are ignored.
        for(IConfigurationElement child : element.getChildren()) {
          final String childName = child.getName();
                    
          if(childName.equals(EL_ENABLEMENT)) {
            Expression expr;
            try {
              expr = ExpressionConverter.getDefault().perform(child);
            } catch(CoreException e) {
              LoggingService.logException("com.bea.workshop.wls.core", e); //$NON-NLS-1$
              // A malformed enablement expression rejects the whole migration, not just the
              // condition.
              throw new PluginUtil.InvalidExtensionException();
            }
            
            action.setEnablementCondition(expr);
          } else if(childName.equals(EL_INSTALL_ACTION)
              || childName.equals(EL_UNINSTALL_ACTION)
              || childName.equals(EL_VERSION_CHANGE_ACTION)) {
            IProjectFacet facet = null;
            final String facetString = PluginUtil.findRequiredAttribute(child,ATTR_FACET_ID);
            if(!ProjectFacetsManager.isProjectFacetDefined(facetString)) {
              final String msg = Resources.bind(Resources.invalidFacetId, facetString, action.getPluginId());
              LoggingService.logError("com.bea.workshop.wls.core", msg); //$NON-NLS-1$
              throw new PluginUtil.InvalidExtensionException();
            }
            facet = ProjectFacetsManager.getProjectFacet(facetString);
            
            IProjectFacetVersion facetVersion = null;
            final String facetVersionString = child.getAttribute(ATTR_FACET_VERSION);
            // The version attribute is optional; without it the step is stored with a null facet
            // version.
            if(facetVersionString != null){
              if(!facet.hasVersion(facetVersionString)) {
                final String msg = Resources.bind(Resources.invalidFacetVersion, facetVersionString, action.getPluginId());
                LoggingService.logError("com.bea.workshop.wls.core", msg); //$NON-NLS-1$
                throw new PluginUtil.InvalidExtensionException();
              }
              facetVersion = facet.getVersion(facetVersionString);
            }
    
            IFacetedProject.Action.Type actionType;
            try {
              // The child's element name is converted with Type.valueOf. An
              // IllegalArgumentException from it is logged and rejects the migration.
              actionType = IFacetedProject.Action.Type.valueOf(childName);
            } catch(IllegalArgumentException e) {
              final String msg = Resources.bind(Resources.invalidActionType, childName, action.getPluginId());
              LoggingService.logError("com.bea.workshop.wls.core", msg); //$NON-NLS-1$
              throw new PluginUtil.InvalidExtensionException();
            }
                        
            action.addFacetAction(new FacetMigrationAction.ActionType(facet, facetVersion, actionType));
          }
        }

        // The migration is registered only after all its children are parsed, so one rejected
        // partway through never enters the map.
        List<FacetMigrationAction> actionList =  runtimeActionMap.get(wlsVersion);
        if(actionList == null){
          actionList = new ArrayList<FacetMigrationAction>();
          runtimeActionMap.put(wlsVersion, actionList);
        }
        actionList.add(action);
      } catch(PluginUtil.InvalidExtensionException e) {
        // Ignore, just don't register this action
      }
    }
  }
    
  /**
   * Gets all FacetMigrationActions for the given project. This will only return actions that are applicable
   * to the project based on their enablement criteria. 
   * 
   * @param proj IProject instance.
   * @param runtime the runtime whose registered actions are considered.
   * @return List of FacetMigrationAction objects. Will not be null.
   */
  public List<FacetMigrationAction> getActionsFor(IProject proj, IRuntime runtime) {
    // The runtime's type is converted to a component version to match the map keys. With no entry
    // the method returns a new empty list, never null.
    List<FacetMigrationAction> actions = runtimeActionMap.get(WlsRuntimeComponentType.convert(runtime.getRuntimeType()));
    if(actions == null) {
      return new ArrayList<FacetMigrationAction>();
    }
    // Sized for the case where every registered action passes. Order follows registration.
    List<FacetMigrationAction> enabledActions = new ArrayList<FacetMigrationAction>(actions.size());
    
    for(FacetMigrationAction action : actions) {
      if(action.isEnabledFor(proj)) {
        enabledActions.add(action);
      }
    }
    
    return enabledActions;
  }
  
  /**
   * NLS fills these static fields with messages from a bundle named after the reader class. Each
   * message is bound with the offending value and the contributing plugin id.
   */
  private static final class Resources extends NLS {
    public static String invalidActionType;
    public static String invalidFacetId;
    public static String invalidFacetVersion;
    public static String invalidWlsVersion;
    
    static {
      initializeMessages(FacetMigrationActionExtensionReader.class.getName(), Resources.class);
    }
  }
}
