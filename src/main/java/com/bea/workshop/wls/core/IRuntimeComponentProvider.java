package com.bea.workshop.wls.core;

import java.io.File;
import java.util.List;

import org.eclipse.wst.common.project.facet.core.runtime.IRuntimeComponent;
import org.eclipse.wst.common.project.facet.core.runtime.IRuntimeComponentVersion;

/**
 * Interface implemented by classes that can return runtime component definitions
 * for a domain directory.
 * 
 */

public interface IRuntimeComponentProvider 
{
    /**
     * Returns the runtime components available in the given domain directory for the given
     * component version.
     */
    public List<IRuntimeComponent> getRuntimeComponents(File domainDir, 
                                  IRuntimeComponentVersion version);
}
