/*
 * Represents an error-severity validation problem for a library reference that could not be
 * resolved, in a classpath variant and a descriptor variant. Instances come either from a project,
 * a reference and a boolean flag, or from an existing marker through convertMarker. Both public
 * constructors pass a variant string to the private constructor, which derives the problem id and
 * localized message from it. The reference is exposed through getAttributes under the
 * "library-ref" key.
 */
package com.bea.workshop.wls.core.j2eelib.internal.validation.problems;

import com.bea.workshop.wls.core.j2eelib.LibraryModuleRef;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.osgi.util.NLS;

/**
 * A validation problem for a library that could not be found.
 */
public final class UnableToResolveLibraryProblem extends AbstractProblem {

    /**
     * Variant string for the classpath case; it picks the classpath message and prefixes the id.
     */
    private static final String PROBLEM_TYPE_CLASSPATH = "UnableToResolveLibraryProblem_Classpath";

    private static final String PROBLEM_TYPE_DESCRIPTOR = "UnableToResolveLibraryProblem_Descriptor";

    /**
     * Read-only set of both variant strings returned by getProblemTypes, so callers cannot add or
     * remove types.
     */
    private static final Set<String> PROBLEM_TYPES;
    static {
        Set<String> problemTypes = new HashSet<String>();
        problemTypes.add(PROBLEM_TYPE_CLASSPATH);
        problemTypes.add(PROBLEM_TYPE_DESCRIPTOR);
        PROBLEM_TYPES = Collections.unmodifiableSet(problemTypes);
    }

    private final String problemType;
    private final String problemId;

    private final String message;
    private final LibraryModuleRef libref;

    private UnableToResolveLibraryProblem(IProject project, LibraryModuleRef libref, String problemType) {
        super(project);
        this.problemType = problemType;

        StringBuilder buf = new StringBuilder();
        // Must run after problemType is assigned above, otherwise the id would begin with "null";
        // e.g. the classpath variant yields "UnableToResolveLibraryProblem_Classpath/" followed by
        // the converted reference string.
        buf.append(getProblemType());
        buf.append('/');
        buf.append(convertLibraryModuleRefToString(libref));
        this.problemId = buf.toString();

        // Any type other than the classpath string takes the descriptor message.
        if (this.problemType.equals(PROBLEM_TYPE_CLASSPATH)) {
            this.message = Resources.bind(Resources.messageForClasspath, libref.getName());
        } else {
            this.message = Resources.bind(Resources.messageForDescriptor, libref.getName());
        }

        this.libref = libref;
    }

    public UnableToResolveLibraryProblem(IProject project, LibraryModuleRef libref, boolean isClasspathProblem) {
        this(project, libref, isClasspathProblem ? PROBLEM_TYPE_CLASSPATH : PROBLEM_TYPE_DESCRIPTOR);
    }

    public UnableToResolveLibraryProblem(IMarker marker) {
        this(marker.getResource().getProject(), getLibraryModuleRefFromMarker(marker), getProblemTypeFromMarker(marker));
    }

    public static IProblem convertMarker(IMarker marker) {
        // A marker without the attribute reads as null and is rejected below, as is any string not
        // naming one of the two variants.
        String problemType = marker.getAttribute("problem-type", null);
        if ((problemType != null) &&
            (problemType.equals(PROBLEM_TYPE_CLASSPATH) ||
             problemType.equals(PROBLEM_TYPE_DESCRIPTOR))) {
            return new UnableToResolveLibraryProblem(marker);
        }

        return null;
    }

    public static Set<String> getProblemTypes() {
        return PROBLEM_TYPES;
    }

    @Override
    public String getProblemType() {
        return this.problemType;
    }

    @Override
    public String getProblemId() {
        return this.problemId;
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
        return Collections.<String, Object>singletonMap("library-ref", this.libref);
    }

    public LibraryModuleRef getLibraryModuleRef() {
        return this.libref;
    }

    /**
     * True only for the classpath variant; the descriptor variant returns false.
     */
    public boolean isClasspathProblem() {
        return this.problemType.equals(PROBLEM_TYPE_CLASSPATH);
    }

    private static final class Resources extends NLS {
        public static String messageForClasspath;
        public static String messageForDescriptor;

        static {
            // Fills the public static message fields from the message bundle named after the outer
            // class.
            NLS.initializeMessages(UnableToResolveLibraryProblem.class.getName(), Resources.class);
        }
    }
}
