package com.bea.workshop.wls.core.j2eelib.internal.validation.problems;

import org.eclipse.core.resources.IMarker;

/**
 * Recreates IProblem objects from markers placed by AbstractProblem.placeMarker. Each problem
 * class must be listed below for its markers to be recognized.
 */
public final class ProblemFactory {

    /**
     * The given {@link IMarker} must be a J2EE Library Validation marker (with the
     * {@link AbstractProblem#PROBLEM_TYPE_ATTRIBUTE PROBLEM_TYPE_ATTRIBUTE} string attribute).
     * Returns <code>null</code> if the problem type is not known.
     */
    public static IProblem convertMarker(final IMarker marker) {
        // see first if it's a problem we know about
        IProblem problem;

        // Each convertMarker returns null unless the problem type matches. The type strings are
        // all distinct, so at most one class matches. A matching marker that lacks its attributes
        // throws IllegalStateException.
        problem = UnableToResolveLibraryProblem.convertMarker(marker);
        if (problem != null) {
            return problem;
        }

        problem = RefOnClasspathButNotInDescriptorProblem.convertMarker(marker);
        if (problem != null) {
            return problem;
        }

        problem = WebLibRefInNonWebProjectProblem.convertMarker(marker);
        if (problem != null) {
            return problem;
        }

        problem = NonWebLibRefInWebDescriptorProblem.convertMarker(marker);
        if (problem != null) {
            return problem;
        }

        problem = MustBePartOfEarToUseLibProblem.convertMarker(marker);
        if (problem != null) {
            return problem;
        }

        problem = MustBePartOfWebAppToUseLibProblem.convertMarker(marker);
        if (problem != null) {
            return problem;
        }

        problem = ClasspathAndDescriptorRefsDoNotMatchProblem.convertMarker(marker);
        if (problem != null) {
            return problem;
        }

        return null;
    }

}
