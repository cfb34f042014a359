/*
 * Reports, as an error, that a project references a library it may use only as part of an EAR, and
 * carries that report to and from an Eclipse marker. The main constructor derives the id and the
 * localized message from the library name. getAttributes stores the reference under the shared
 * library-ref key, and the marker constructor reads it back from that same key.
 */
package com.bea.workshop.wls.core.j2eelib.internal.validation.problems;

import com.bea.workshop.wls.core.j2eelib.LibraryModuleRef;

import java.util.Collections;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.osgi.util.NLS;

/**
 * Problem reported for a library reference that requires the project to be
 * part of an EAR.
 */
@SuppressWarnings("nls")
public final class MustBePartOfEarToUseLibProblem extends AbstractProblem {

    private static final class Resources extends NLS {
        public static String message;

        static {
            initializeMessages(MustBePartOfEarToUseLibProblem.class.getName(), Resources.class);
        }
    }

    private static final String PROBLEM_TYPE = "MustBePartOfEarToUseLibProblem";
    private final String id;
    private final String message;
    private final LibraryModuleRef libref;

    public MustBePartOfEarToUseLibProblem(IProject project, LibraryModuleRef libref) {
        super(project);

        this.libref = libref;

        // Example: library "mylib" gives the id "MustBePartOfEarToUseLibProblem/mylib", so two
        // problems for the same library name in one project share an id even when their versions
        // differ.
        final StringBuilder buf = new StringBuilder();
        buf.append(PROBLEM_TYPE);
        buf.append('/');
        buf.append(this.libref.getName());
        this.id = buf.toString();
        this.message = NLS.bind(Resources.message, this.libref.getName());
    }

    /**
     * Throws IllegalStateException if the marker has no library-ref attribute; the project comes
     * from the resource the marker is attached to.
     */
    public MustBePartOfEarToUseLibProblem(IMarker marker) {
        this(marker.getResource().getProject(), getLibraryModuleRefFromMarker(marker));
    }

    /**
     * Returns null unless the stored type matches exactly, so that ProblemFactory can try its next
     * candidate.
     */
    public static IProblem convertMarker(IMarker marker) {
        final String problemType = marker.getAttribute(PROBLEM_TYPE_ATTRIBUTE, null);
        if (problemType != null && problemType.equals(PROBLEM_TYPE)) {
            return new MustBePartOfEarToUseLibProblem(marker);
        }

        return null;
    }

    @Override
    public String getProblemType() {
        return PROBLEM_TYPE;
    }

    @Override
    public String getProblemId() {
        return this.id;
    }

    @Override
    public int getSeverity() {
        return IMarker.SEVERITY_ERROR;
    }

    @Override
    public String getMessage() {
        return this.message;
    }

    @Override
    public Map<String, Object> getAttributes() {
        // The parent class turns the reference into a slash-separated string before it is stored
        // on the marker.
        return Collections.<String, Object> singletonMap(ATTR_LIBREF, this.libref);
    }

    public LibraryModuleRef getLibraryModuleRef() {
        return this.libref;
    }
}
