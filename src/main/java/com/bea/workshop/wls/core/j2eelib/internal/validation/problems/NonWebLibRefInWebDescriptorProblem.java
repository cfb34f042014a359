/*
 * Reports, as an error, that a web application's descriptor references a library that is not a web
 * library, and carries the report to and from an Eclipse marker. The main constructor builds the
 * id and the localized message from the library name. getAttributes supplies the reference for
 * placeMarker to encode, and the marker constructor decodes it from the same library-ref key and
 * passes it back through the main constructor.
 */
package com.bea.workshop.wls.core.j2eelib.internal.validation.problems;

import com.bea.workshop.wls.core.j2eelib.LibraryModuleRef;

import java.util.Collections;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.osgi.util.NLS;

/**
 * A web application contains a reference to a non-web library.
 */
@SuppressWarnings("nls")
public final class NonWebLibRefInWebDescriptorProblem extends AbstractProblem {

    private static final class Resources extends NLS {
        public static String message;

        static {
            initializeMessages(NonWebLibRefInWebDescriptorProblem.class.getName(), Resources.class);
        }
    }

    private static final String PROBLEM_TYPE = "NonWebLibRefInWebDescriptorProblem";
    private final String id;
    private final String message;
    private final LibraryModuleRef libref;

    public NonWebLibRefInWebDescriptorProblem(final IProject project, final LibraryModuleRef libref) {
        super(project);

        this.libref = libref;

        // Example: library "corelib" yields "NonWebLibRefInWebDescriptorProblem/corelib"; the id
        // depends only on the type and the library name.
        final StringBuilder buf = new StringBuilder();
        buf.append(PROBLEM_TYPE);
        buf.append('/');
        buf.append(this.libref.getName());
        this.id = buf.toString();
        // The library name fills the {0} placeholder of the message loaded by Resources.
        this.message = NLS.bind(Resources.message, this.libref.getName());
    }

    /**
     * Throws IllegalStateException when the marker lacks library-ref; the project is taken from
     * the marker's own resource.
     */
    public NonWebLibRefInWebDescriptorProblem(final IMarker marker) {
        this(marker.getResource().getProject(), getLibraryModuleRefFromMarker(marker));
    }

    /**
     * Only an exact match on this class's type builds a problem; any other marker gives null.
     */
    public static IProblem convertMarker(final IMarker marker) {
        final String problemType = marker.getAttribute(PROBLEM_TYPE_ATTRIBUTE, null);
        if (problemType != null && problemType.equals(PROBLEM_TYPE)) {
            return new NonWebLibRefInWebDescriptorProblem(marker);
        } else {
            return null;
        }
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
        // This single entry is what lets the marker constructor recover the reference later.
        return Collections.<String, Object> singletonMap(ATTR_LIBREF, this.libref);
    }

    public LibraryModuleRef getLibraryModuleRef() {
        return this.libref;
    }
}
