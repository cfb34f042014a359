/*
 * Reports, as an error, that a library reference on a project's classpath is missing from the
 * descriptor project's deployment descriptor, and moves that report to and from an Eclipse marker.
 * The constructor decides the Web or EAR variant from the descriptor project and derives the id
 * and message from it. The library reference and the descriptor project are stored as marker
 * attributes, and the marker constructor recovers both and runs the main constructor again.
 */
package com.bea.workshop.wls.core.j2eelib.internal.validation.problems;

import com.bea.workshop.common.util.wtp.WtpProjectUtil;
import com.bea.workshop.wls.core.j2eelib.LibraryModuleRef;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.osgi.util.NLS;

/**
 * A library reference is specified on the classpath but the reference is not
 * in the deployment descriptor of the descriptor project. The problem type
 * depends on whether the descriptor project is a Web or an EAR project.
 */
@SuppressWarnings("nls")
public final class RefOnClasspathButNotInDescriptorProblem extends AbstractProblem {

	/**
	 * The NLS initializer fills both message fields from the properties file named after the outer
	 * class.
	 */
	private static final class Resources extends NLS {
		public static String messageForWebLevel;
		public static String messageForEarLevel;

		static {
			initializeMessages(RefOnClasspathButNotInDescriptorProblem.class.getName(), Resources.class);
		}
	}

    /**
     * The problem occurs in an EAR project. 
     */
    private static final String PROBLEM_TYPE_EAR = "RefOnClasspathButNotOnDescriptorProblem_Ear";
    /**
     * The problem occurs in a Web project. 
     */
    private static final String PROBLEM_TYPE_WEB = "RefOnClasspathButNotOnDescriptorProblem_Web";

    /**
     * The library reference uses the inherited library-ref key, so only the descriptor project
     * needs its own key.
     */
    private static final String ATTR_DESCRIPTOR_PROJECT = "descriptor-project";
    private final String id;
    private final String message;
    private final LibraryModuleRef libref;
    private final IProject descProject;
    private final boolean isWebProject;

    public RefOnClasspathButNotInDescriptorProblem(final IProject project, final LibraryModuleRef libref, final IProject descProject) {
        super(project);

        this.libref = libref;
        this.descProject = descProject;
        // This is assigned before the id is built because getProblemType depends on it; assigned
        // later, the id would always carry the EAR type.
        this.isWebProject = WtpProjectUtil.isDynamicWebProject(this.descProject);

        // Example: library "mylib" with EAR descriptor project "ear1" gives
        // "RefOnClasspathButNotOnDescriptorProblem_Ear/mylib/ear1".
        final StringBuilder buf = new StringBuilder();
        buf.append(getProblemType());
        buf.append('/');
        buf.append(this.libref.getName());
        buf.append('/');
        buf.append(this.descProject.getName());
        this.id = buf.toString();

        // The Web text takes the library name only; the EAR text also takes the descriptor project
        // name as {1}.
        if (this.isWebProject) {
        	this.message = NLS.bind(Resources.messageForWebLevel, this.libref.getName());
        } else {
        	this.message = NLS.bind(Resources.messageForEarLevel, this.libref.getName(), this.descProject.getName());
        } 
    }

    /**
     * Both attributes must be present or IllegalStateException is thrown; the variant is not
     * restored from the stored type but computed again from the decoded descriptor project.
     */
    public RefOnClasspathButNotInDescriptorProblem(final IMarker marker) {
        this(marker.getResource().getProject(), getLibraryModuleRefFromMarker(marker),
                getProjectFromMarker(marker, ATTR_DESCRIPTOR_PROJECT));
    }

    /**
     * Either variant's type rebuilds this class; any other type, or none, returns null.
     */
    public static IProblem convertMarker(IMarker marker) {
        final String problemType = marker.getAttribute(PROBLEM_TYPE_ATTRIBUTE, null);
        if (problemType != null
                && (problemType.equals(PROBLEM_TYPE_EAR) || problemType.equals(PROBLEM_TYPE_WEB))) {
            return new RefOnClasspathButNotInDescriptorProblem(marker);
        } else {
            return null;
        }
    }

    @Override
    public String getProblemType() {
        return (this.isWebProject ? PROBLEM_TYPE_WEB : PROBLEM_TYPE_EAR);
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

    /**
     * The keys here must match those read in the marker constructor, and both values must be types
     * that the parent class can encode.
     */
    @Override
    public Map<String, Object> getAttributes() {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.put(ATTR_LIBREF, this.libref);
        attrs.put(ATTR_DESCRIPTOR_PROJECT, this.descProject);
        return attrs;
    }

    public LibraryModuleRef getLibraryModuleRef() {
        return this.libref;
    }

    public IProject getDescriptorProject() {
        return this.descProject;
    }
}
