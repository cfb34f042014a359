// Stand-in for the plug-in com.bea.workshop.common (not available): members that com.bea.workshop.wls.core calls.
package com.bea.workshop.common.util.wtp;

import com.bea.workshop.common.util.internal.CommonUtilPlugin;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.wst.validation.internal.ConfigurationManager;
import org.eclipse.wst.validation.internal.ProjectConfiguration;
import org.eclipse.wst.validation.internal.ValidatorMetaData;

public final class ValidatorUtil {

  private ValidatorUtil() {
  }

  /** Gives the project its own validation settings, with the named validators turned off. */
  public static void disableValidation(final IProject project, final String[] validatorClassNames) 
    throws CoreException {
    try {
      final ProjectConfiguration config = ConfigurationManager.getManager().getProjectConfiguration(project);
      final List<String> names = Arrays.asList(validatorClassNames);
      config.setDoesProjectOverride(true);
      config.setEnabledManualValidators(without(config.getManualEnabledValidators(), names));
      config.setEnabledBuildValidators(without(config.getBuildEnabledValidators(), names));
      config.store();
    }
    catch (InvocationTargetException e) {
      throw new CoreException(new Status(IStatus.ERROR, CommonUtilPlugin.PLUGIN_ID, 0, String.valueOf(
        e.getTargetException()), e.getTargetException()));
    }
  }

  private static ValidatorMetaData[] without(final ValidatorMetaData[] validators, final List<String> names) {
    final List<ValidatorMetaData> kept = new ArrayList<ValidatorMetaData>();
    for (ValidatorMetaData validator : validators) {
      if (!names.contains(validator.getValidatorUniqueName())) {
        kept.add(validator);
      }
    }
    return kept.toArray(new ValidatorMetaData[kept.size()]);
  }
}
