/*
 * Represents an error-severity validation problem for a web library reference found in a project
 * that is not a web project. Instances are built from a project and reference, or rebuilt from a
 * marker through convertMarker, which accepts only markers whose "problem-type" attribute equals
 * the single type string. The id is the type, a slash and the library name, and the message is
 * localized with that name.
 */
package com.bea.workshop.wls.core.j2eelib.internal.validation.problems;

import com.bea.workshop.wls.core.j2eelib.LibraryModuleRef;

import java.util.Collections;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.osgi.util.NLS;

/**
 * A validation problem for a web &lt;library-ref> being specified in a non-web project.
 */
public final class WebLibRefInNonWebProjectProblem extends AbstractProblem {

    private static final String PROBLEM_TYPE = "WebLibRefInNonWebProjectProblem";

    private final String id;
    private final String message;
    private final LibraryModuleRef libref;

    public WebLibRefInNonWebProjectProblem(IProject project, LibraryModuleRef libref) {
        super(project);

        this.libref = libref;

        StringBuilder buf = new StringBuilder();
        buf.append(PROBLEM_TYPE);
        buf.append('/');
        // The id uses only the library name, so two references sharing a name produce the same id.
        buf.append(this.libref.getName());
        this.id = buf.toString();

        this.message = Resources.bind(Resources.message, this.libref.getName());
    }

    public WebLibRefInNonWebProjectProblem(IMarker marker) {
        this(marker.getResource().getProject(), getLibraryModuleRefFromMarker(marker));
    }

    public static IProblem convertMarker(IMarker marker) {
        String id = marker.getAttribute("problem-type", null);
        // A missing attribute reads as null and yields null, as does any other type string.
        if ((id != null) && id.equals(PROBLEM_TYPE)) {
            return new WebLibRefInNonWebProjectProblem(marker);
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
        return Collections.<String, Object>singletonMap("library-ref", this.libref);
    }

    public LibraryModuleRef getLibraryModuleRef() {
        return this.libref;
    }

    private static final class Resources extends NLS {
        public static String message;

        static {
            // Fills the public static message field from the message bundle named after the outer
            // class.
            NLS.initializeMessages(WebLibRefInNonWebProjectProblem.class.getName(), Resources.class);
        }
    }
}
