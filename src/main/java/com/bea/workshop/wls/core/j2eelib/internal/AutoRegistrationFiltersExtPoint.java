/*
 * Gathers the auto-registration filters that plugins contribute through an extension point,
 * selected for one runtime. The contributions are parsed once, on the first call, and cached under
 * the class lock. Each call then evaluates every definition's optional enablement expression
 * against that runtime and instantiates the enabled filter classes anew.
 */
package com.bea.workshop.wls.core.j2eelib.internal;

import com.bea.workshop.common.util.PluginUtil;
import com.bea.workshop.wls.core.internal.WlsCorePlugin;
import com.bea.workshop.wls.core.j2eelib.IAutoRegistrationFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.expressions.EvaluationResult;
import org.eclipse.core.expressions.Expression;
import org.eclipse.core.expressions.ExpressionConverter;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.wst.common.project.facet.core.runtime.IRuntime;

public final class AutoRegistrationFiltersExtPoint
{
  public static final String EXTENSION_POINT_ID = "j2eeLibraryAutoRegistrationFilters";
  
  private static final String EL_ENABLEMENT = "enablement";
  private static final String EL_FILTER = "filter";
  private static final String ATTR_CLASS = "class";
  private static final String EXPR_VAR_RUNTIME = "runtime";
  
  /**
   * Null until the first getFilters call, then holds every valid contribution for the life of the
   * class.
   */
  private static Collection<FilterDef> extensions = null;
  
  public static Collection<IAutoRegistrationFilter> getFilters(IRuntime runtime)
  {
    synchronized (AutoRegistrationFiltersExtPoint.class)
    {
      // Lazy one-time read; the lock keeps concurrent first calls from parsing twice.
      if (extensions == null)
        extensions = readExtensions();
    }
    
    // The runtime is both the default variable and the variable named "runtime", so enablement
    // expressions can reach it either way.
    EvaluationContext evalContext = new EvaluationContext(null, runtime);
    evalContext.addVariable(EXPR_VAR_RUNTIME, runtime);
    // Allows plugins that contribute property testers to be activated during evaluation.
    evalContext.setAllowPluginActivation(true);
    
    List<IAutoRegistrationFilter> filters = new ArrayList<IAutoRegistrationFilter>();
    
    for (FilterDef def : extensions)
    {
      boolean isEnabled;
      
      if (def.enablementExpression != null)
      {
        // Only EvaluationResult.TRUE enables a filter; FALSE, NOT_LOADED and evaluation errors
        // leave it disabled.
        isEnabled = false;
  
        try
        {
          EvaluationResult evalResult = def.enablementExpression.evaluate(evalContext);
          isEnabled = (evalResult == EvaluationResult.TRUE);
        }
        catch (CoreException e)
        {
          WlsCorePlugin.logException(e);
        }
      }
      else
      {
        // A filter without an enablement element applies to every runtime.
        isEnabled = true;
      }

      if (isEnabled)
      {
        // A new filter instance is created on every call; a null result from instantiation is
        // skipped.
        IAutoRegistrationFilter filter = PluginUtil.instantiate(
          def.pluginId, def.className, IAutoRegistrationFilter.class);
        
        if (filter != null)
          filters.add(filter);
      }
    }
    
    return filters;
  }
  
  @SuppressWarnings("unchecked") // failed generics type contract
  private static Collection<FilterDef> readExtensions()
  {
    List<FilterDef> extensions = new ArrayList<FilterDef>();
    
    for (IConfigurationElement element : PluginUtil.getTopLevelElements(
      PluginUtil.findExtensions("com.bea.workshop.wls.core", EXTENSION_POINT_ID)))
    {
      // The contributing plugin's id is kept so that the filter class is loaded from that plugin.
      String pluginId = element.getContributor().getName();
      
      // Top-level elements not named filter are ignored.
      if (element.getName().equals(EL_FILTER))
      {
        try
        {
          String className = PluginUtil.findRequiredAttribute(element, ATTR_CLASS);
          IConfigurationElement elEnablement = PluginUtil.findOptionalElement(element, EL_ENABLEMENT);
          final Expression expr;
          
          try
          {
            expr = elEnablement == null ? null : ExpressionConverter.getDefault().perform(elEnablement);
          }
          catch (CoreException e)
          {
            WlsCorePlugin.logException(e);
            // A malformed enablement expression drops the whole filter rather than enabling it
            // unconditionally.
            throw new PluginUtil.InvalidExtensionException();
          }
          
          extensions.add(new FilterDef(pluginId, className, expr));
        }
        catch (PluginUtil.InvalidExtensionException e)
        {
          // ignore invalid extensions
        }
      }
    }
    
    return extensions;
  }
  
  /**
   * One parsed contribution; a null expression means always enabled.
   */
  private static final class FilterDef
  {
    public FilterDef(String pluginId, String className, Expression enablementExpression)
    {
      this.pluginId = pluginId;
      this.className = className;
      this.enablementExpression = enablementExpression;
    }
    
    public final String pluginId;
    public final String className;
    public final Expression enablementExpression;
  }
}
