/*
 * Reports, as a warning, that the library reference a project gets from its classpath differs from
 * the one in another project's deployment descriptor, and carries that report to and from an
 * Eclipse marker. The main constructor picks the Web or EAR variant from the descriptor project
 * and then derives the id and the localized message. placeMarker in the parent class writes these
 * along with the three values from getAttributes. The marker constructor reads those three keys
 * back and passes them through the main constructor again.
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
 * A problem in which the LibraryModuleRef given by the classpath is different than 
 * the one specified in the descriptor of a project higher in the j2ee hierarchy. 
 */
@SuppressWarnings("nls")
public final class ClasspathAndDescriptorRefsDoNotMatchProblem extends AbstractProblem {

    /**
     * Eclipse NLS loads the properties file named after the outer class and fills each public
     * static field whose name matches a key.
     */
    private static final class Resources extends NLS {
        public static String messageForWebLevel;
        public static String messageForEarLevel;

        static {
            initializeMessages(ClasspathAndDescriptorRefsDoNotMatchProblem.class.getName(), Resources.class);
        }
    }

    /**
     * The problem occurs in an EAR project. 
     */
    private static final String PROBLEM_TYPE_EAR = "ClasspathAndDescriptorRefsDoNotMatchProblem_Ear";
    /**
     * The problem occurs in a Web project. 
     */
    private static final String PROBLEM_TYPE_WEB = "ClasspathAndDescriptorRefsDoNotMatchProblem_Web";
    
    /**
     * The marker constructor reads these same keys that getAttributes writes; if a key is renamed
     * on one side only, rebuilding throws IllegalStateException.
     */
    private static final String ATTR_LIBREF_CP = "library-ref-cp";
    private static final String ATTR_LIBREF_DESC = "library-ref-desc";
    private static final String ATTR_DESCRIPTOR_PROJECT = "descriptor-project";
    private final String id;
    private final String message;
    private final LibraryModuleRef librefFromCp;
    private final LibraryModuleRef librefFromDesc;
    private final IProject descProject;
    private final boolean isWebProject;

    public ClasspathAndDescriptorRefsDoNotMatchProblem(final IProject project, final LibraryModuleRef librefFromCp,
            final LibraryModuleRef librefFromDesc, final IProject descProject) {
        super(project);

        this.librefFromCp = librefFromCp;
        this.librefFromDesc = librefFromDesc;
        this.descProject = descProject;

        // This must be set before the id is built, because getProblemType reads this flag; read
        // any earlier, it would still be false and always give the EAR type.
        this.isWebProject = WtpProjectUtil.isDynamicWebProject(this.descProject);

        // Example: library "mylib" with Web descriptor project "web1" gives
        // "ClasspathAndDescriptorRefsDoNotMatchProblem_Web/mylib/web1"; the descriptor's reference
        // and its versions are not part of the id.
        final StringBuilder buf = new StringBuilder();
        buf.append(getProblemType());
        buf.append('/');
        buf.append(this.librefFromCp.getName());
        buf.append('/');
        buf.append(this.descProject.getName());
        this.id = buf.toString();

        // The Web message binds only the library name as {0}, while the EAR message also binds the
        // descriptor project name as {1}.
        if (this.isWebProject) {
            this.message = NLS.bind(Resources.messageForWebLevel, this.librefFromCp.getName());
        } else {
            this.message = NLS.bind(Resources.messageForEarLevel, this.librefFromCp.getName(),
                    this.descProject.getName());
        }
    }

    /**
     * The Web or EAR variant is computed again from the descriptor project rather than read from
     * the stored type attribute.
     */
    public ClasspathAndDescriptorRefsDoNotMatchProblem(final IMarker marker) {
        this(marker.getResource().getProject(), getLibraryModuleRefFromMarker(marker, ATTR_LIBREF_CP),
                getLibraryModuleRefFromMarker(marker, ATTR_LIBREF_DESC), getProjectFromMarker(marker,
                        ATTR_DESCRIPTOR_PROJECT));
    }

    /**
     * Returns null for any other type, or a missing one, so that ProblemFactory moves on to the
     * next problem class.
     */
    public static IProblem convertMarker(final IMarker marker) {
        final String problemType = marker.getAttribute(PROBLEM_TYPE_ATTRIBUTE, null);
        if (problemType != null
                && (problemType.equals(PROBLEM_TYPE_EAR) || problemType.equals(PROBLEM_TYPE_WEB))) {
            return new ClasspathAndDescriptorRefsDoNotMatchProblem(marker);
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
        return IMarker.SEVERITY_WARNING;
    }

    @Override
    public String getMessage() {
        return this.message;
    }

    /**
     * Both values are types that the parent class encodes as strings; a value of any other type
     * would make placeMarker throw.
     */
    @Override
    public Map<String, Object> getAttributes() {
        Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.put(ATTR_LIBREF_CP, this.librefFromCp);
        attrs.put(ATTR_LIBREF_DESC, this.librefFromDesc);
        attrs.put(ATTR_DESCRIPTOR_PROJECT, this.descProject);
        return attrs;
    }

    public LibraryModuleRef getLibraryModuleRefFromClasspath() {
        return this.librefFromCp;
    }
    
    public LibraryModuleRef getLibraryModuleRefFromDescriptor() {
        return this.librefFromDesc;
    }
    
    public IProject getDescriptorProject() {
        return this.descProject;
    }
}
