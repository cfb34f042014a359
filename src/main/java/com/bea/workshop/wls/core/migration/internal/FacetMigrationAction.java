/*
 * Holds one migration contributed through an extension: an ordered list of facet install,
 * uninstall or version-change steps, an optional enablement expression and the contributing plugin
 * id. The extension reader builds instances through the package-private constructor and setters.
 * Callers then ask isEnabledFor whether a project qualifies before applying the steps from
 * getFacetActions.
 */
package com.bea.workshop.wls.core.migration.internal;

import com.bea.workshop.common.util.logging.LoggingService;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.expressions.EvaluationResult;
import org.eclipse.core.expressions.Expression;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.IProjectFacet;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;

public final class FacetMigrationAction {
  /**
   * One step of a migration. The facet version is null when the extension gave no version
   * attribute.
   */
  public static final class ActionType {
    private final IProjectFacet facet;
    private final IProjectFacetVersion facetVersion;
    private final IFacetedProject.Action.Type actionType;
    
    ActionType(IProjectFacet facet, IProjectFacetVersion facetVersion, IFacetedProject.Action.Type actionType) {
      this.facet = facet;
      this.facetVersion = facetVersion;
      this.actionType = actionType;
    }
    
    public IFacetedProject.Action.Type getActionType() {
      return actionType;
    }
    
    public IProjectFacet getFacet() {
      return facet;
    }
    
    public IProjectFacetVersion getFacetVersion() {
      return facetVersion;
    }
  }
  
  /**
   * Keeps steps in the order they were added. The getter returns this list itself, so changes a
   * caller makes to it alter this action.
   */
  private List<ActionType> facetActions = new ArrayList<ActionType>();
  private Expression enablementCondition = null;
  private String pluginId = null;
  private static final String EXPR_VAR_PROJECT_FACETS = "projectFacets"; //$NON-NLS-1$
  
  FacetMigrationAction() {
  }
  
  /**
   * Determines if the action should be included for the given project.
   * <P>
   * The action's enablement condition is evaluated with the given
   * {@link IProject} as the context and an additional variable {@link #EXPR_VAR_PROJECT_FACETS}
   * which refers to the list of facets in the {@link IFacetedProject} of the given
   * {@link IProject}.
   * </P>
   *
   * @param project IProject instance.
   * @return boolean value.
   */
  public boolean isEnabledFor(IProject project) {
    // With no enablement element, the action applies to every project, even one that is not
    // faceted.
    if(enablementCondition == null) {
      return true;
    }

    // The project is the default variable, so expression elements that name no variable test the
    // project itself.
    EvaluationContext evalContext = new EvaluationContext(null, project);

    try {
      IFacetedProject facetedProject = ProjectFacetsManager.create(project);
      // A project that cannot be treated as faceted is excluded without evaluating the expression.
      if(facetedProject == null) {
        return false;
      }

      evalContext.addVariable(EXPR_VAR_PROJECT_FACETS, facetedProject.getProjectFacets());
      // Lets property testers declared by plugins that are not yet active be loaded during
      // evaluation.
      evalContext.setAllowPluginActivation(true);
      EvaluationResult evalResult = enablementCondition.evaluate(evalContext);
      // Only TRUE enables the action; FALSE and NOT_LOADED both exclude it.
      return evalResult == EvaluationResult.TRUE;
    } catch(CoreException e) {
      // Any CoreException from the facet lookup or from evaluation is logged, and the action is
      // treated as not enabled.
      LoggingService.logException("com.bea.workshop.wls.core", e); //$NON-NLS-1$
      return false;
    }
  }
  
  public List<ActionType> getFacetActions() {
    return facetActions;
  }
  
  public void addFacetAction(ActionType facetAction) {
    facetActions.add(facetAction);
  }
  
  public Expression getEnablementCondition() {
    return enablementCondition;
  }
  void setEnablementCondition(Expression enablementCondition) {
    this.enablementCondition = enablementCondition;
  }
  
  public String getPluginId() {
    return pluginId;
  }
  public void setPluginId(String pluginId) {
    this.pluginId = pluginId;
  }
}
