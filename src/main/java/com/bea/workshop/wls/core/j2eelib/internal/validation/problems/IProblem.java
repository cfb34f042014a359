package com.bea.workshop.wls.core.j2eelib.internal.validation.problems;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public interface IProblem {

    /**
     * Internal identifier for the primary object about which the problem is
     * reported.
     */
    String getProblemId();

    /**
     * The project the problem belongs to. AbstractProblem attaches its marker to this project.
     */
    IProject getProject();

    /**
     * Place a marker for this problem in Eclipse's model.
     * @throws CoreException 
     */
    void placeMarker() throws CoreException;
    
}
