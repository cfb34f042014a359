/*
 * Runs after components are referenced from an EAR project and copies their library module
 * references into the EAR. It reads the EAR's descriptor references, then each target project's
 * classpath references, resolves each reference, and adds the ones that are not WAR libraries and
 * whose name is not already in the EAR. Failures are logged or skipped, and the operation always
 * returns OK_STATUS.
 */
package com.bea.workshop.wls.core.j2eelib.internal;

import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.wls.core.j2eelib.AmbiguousReferenceException;
import com.bea.workshop.wls.core.j2eelib.LibraryModule;
import com.bea.workshop.wls.core.j2eelib.LibraryModuleRef;
import com.bea.workshop.wls.core.j2eelib.LibraryModuleRegistry;
import com.bea.workshop.wls.core.j2eelib.LibraryModulesSvc;
import com.bea.workshop.wls.core.j2eelib.UnresolvableReferenceException;

import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.common.frameworks.datamodel.AbstractDataModelOperation;

/**
 * A data model operation that adds the library module references used by the
 * target components to the ear project that references these components.
 * Libraries of type WAR are not added.
 */
public final class AddToEarPostOp extends AbstractDataModelOperation
{

  /**
   * The operation offers no redo and no undo.
   */
  public boolean canRedo()
  {
    return false;
  }

  public boolean canUndo()
  {
    return false;
  }
  
  public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
  {
    IProject ear = getSourceComponent().getProject();
    List<LibraryModuleRef> earRefs;
    
    try
    {
      earRefs = LibraryModulesSvc.getDescriptorReferences(ear);
    }
    catch (CoreException e)
    {
      LoggingService.logException("com.bea.workshop.wls.core", e);
      // Reports OK even when the EAR's references cannot be read, and then no references are
      // added.
      return Status.OK_STATUS; // fail silently and return
    }
    
    for (IVirtualComponent vc : getTargetComponents())
    {
      // Null components in the target list are skipped.
      if (vc == null)
        continue;
      
      IProject proj = vc.getProject();
      List<LibraryModuleRef> refs;
      
      try
      {
        refs = LibraryModulesSvc.getClasspathReferences(proj);
      }
      catch (CoreException e)
      {
        LoggingService.logException("com.bea.workshop.wls.core", e);
        continue; // fail silently and continue
      }
      
      LibraryModuleRegistry registry = LibraryModulesSvc.getRegistry();
      
      for (LibraryModuleRef ref : refs)
      {
        LibraryModule libmod;
        
        try
        {
          // Unresolvable and ambiguous references are skipped without logging and are never added
          // to the EAR.
          libmod = registry.resolve(ref);
        }
        catch (UnresolvableReferenceException e)
        {
          continue;
        }
        catch (AmbiguousReferenceException e)
        {
          continue;
        }
        
        // now let us proceed to register the reference
        if (libmod.getType() != LibraryModule.Type.WAR)
        {
          // Matching is by name only. For example, if the EAR already has foo 1.0, a target's
          // reference to foo 2.0 is not added.
          if (!contains(earRefs, ref))
          {
            try
            {
              LibraryModulesSvc.addLibraryModuleRef(ear, ref);
            }
            catch (CoreException e)
            {
              LoggingService.logException("com.bea.workshop.wls.core", e);
            }
          }
        }
      }
    }
    
    return Status.OK_STATUS;
  }
  
  private IVirtualComponent getSourceComponent()
  {
    final String prop = "ICreateReferenceComponentsDataModelProperties.SOURCE_COMPONENT";
    // Reads the source component from the data model under a literal property key.
    return (IVirtualComponent) this.model.getProperty(prop);
  }
  
  @SuppressWarnings("unchecked") // legacy data model code
  private List<IVirtualComponent> getTargetComponents()
  {
    // The same data model is expected to hold a list of target components under this key; the cast
    // is unchecked.
    final String prop = "ICreateReferenceComponentsDataModelProperties.TARGET_COMPONENT";
    return (List<IVirtualComponent>) this.model.getProperty(prop);
  }
  
  /**
   * Compares names only, ignoring versions and the exact/allow-newer setting.
   */
  private static boolean contains(final List<LibraryModuleRef> refs, final LibraryModuleRef ref)
  {
    for ( final LibraryModuleRef r : refs )
    {
      if ( r.getName().equals( ref.getName() ) )
      {
        return true;
      }
    }
    
    return false;
  }
}
