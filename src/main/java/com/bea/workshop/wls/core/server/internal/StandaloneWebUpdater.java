package com.bea.workshop.wls.core.server.internal;

import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.wls.core.server.internal.util.ModuleUtil;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jst.server.core.PublishUtil;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.model.IModuleFile;
import org.eclipse.wst.server.core.model.IModuleFolder;
import org.eclipse.wst.server.core.model.IModuleResource;
import org.eclipse.wst.server.core.model.IModuleResourceDelta;

/**
 * A helper class to update standalone web app packages.
 * The function exposed is one of processModuleChange().
 *
 */
@SuppressWarnings("SpellCheckingInspection")
public final class StandaloneWebUpdater
{
  private final WeblogicServerBehaviour _serverBehaviour;

  public StandaloneWebUpdater(WeblogicServerBehaviour serverBehaviour)
  {
    _serverBehaviour = serverBehaviour;
  }

  private WeblogicServer getWeblogicServer(IServer server)
  {
    return (WeblogicServer)server.loadAdapter(WeblogicServer.class,null);
  }

  /**
   * Process the modules that have changed.  If the module is a web-app
   * then we create a WeblogicStandaloneWARModule and process it directly
   * (in place).
   *
   * @param modules The modules that have changed.
   */
  public void processModuleChange(IModule[] modules)
  {
    WeblogicServer _weblogicServer = getWeblogicServer(_serverBehaviour.getServer());

    // we only care about web app packages
    if ( (modules.length == 1) && (ModuleUtil.isWebModule(modules[0])) )
    {
      String deployName = _weblogicServer.getModuleRootPath(modules[0]).substring(0);
      IPath deployRoot = _serverBehaviour.getDeploymentPath(modules[0]);
      WeblogicStandaloneWARModule webModule =
        new WeblogicStandaloneWARModule(deployRoot, modules[0], deployName);

      // Unfiltered deltas are used. A null or empty result means nothing changed, so nothing is
      // copied.
      IModuleResourceDelta[] deltas = _serverBehaviour.getUnfilteredResourceDelta(modules);

      if ((deltas == null) || (deltas.length == 0))
      {
        return;   // no web pages changed
      }
      // The result, whether only pattern-matching files changed, is not used by this caller.
      processResourceDeltas(webModule, deltas);
    }
  }

  // copies added or changed files that match the auto-deploy patterns
  private boolean processResourceDeltas(WeblogicStandaloneWARModule webModule, IModuleResourceDelta[] deltas)
  {
    // returns true if every added or changed file matched the patterns and nothing was removed, else false
    if (deltas == null)
      return true;

    // Stays true only while every visited file change is an add or change matching the auto-deploy
    // patterns.
    boolean onlyStaticChanges = true;
    for (IModuleResourceDelta delta : deltas)
    {
      IModuleResource resource = delta.getModuleResource();

      if (resource instanceof IModuleFolder)
      {
        if (!processResourceDeltas(webModule, delta.getAffectedChildren()))
        {
          onlyStaticChanges = false;
        }
      }
      else if (resource instanceof IModuleFile)
      {
        final int kind = delta.getKind();
        if (kind == IModuleResourceDelta.ADDED || kind == IModuleResourceDelta.CHANGED)
        {
          String[] autoDeployPatterns = _serverBehaviour.getAutoDeployPatterns();
          // no patterns configured
          if (autoDeployPatterns.length == 0)
          {
            // Returns at the first added or changed file, so later deltas in this array and its
            // folders are not visited.
            return true;
          }
          else
          {
            boolean allow = WeblogicServerBehaviour.matchesPattern(resource.getName(), autoDeployPatterns);
            if (allow)
            {
              try
              {
                // Copies the single file into the deployed module. A copy failure is only logged
                // and does not clear the result.
                PublishUtil.copy(new IModuleResource[]{resource},
                  webModule.getDeploymentPath());
              }
              catch (CoreException ce)
              {
                LoggingService.logException("com.bea.workshop.wls.core", ce); 
              }
            }
            else
            {
              onlyStaticChanges = false;
            }
          }
        }
        else if (kind == IModuleResourceDelta.REMOVED)
        {
          // Removed files are not deleted from the deployment; they only make the result false.
          onlyStaticChanges = false;
        }
      }
      else
      {
        // A resource that is neither a file nor a folder also counts as a non-static change.
        onlyStaticChanges = false;
      }
    }
    return onlyStaticChanges;
  }
}
