package com.bea.workshop.wls.core.j2eelib.internal.validation.problems;

import com.bea.workshop.common.util.SingleValueReference;
import com.bea.workshop.wls.core.j2eelib.LibraryModuleRef;
import com.bea.workshop.wls.core.j2eelib.Version;

import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

/**
 * Base class for J2EE library validation problems that are stored as workspace markers.
 * placeMarker writes the problem's state as marker attributes, and each subclass's IMarker
 * constructor reads it back. Every attribute written must therefore be one that
 * convertFromMarkerAttrValue can decode.
 */
public abstract class AbstractProblem implements IProblem {

    /**
     * The type of marker for J2EE library validation 
     */
    public static final String MARKER_ID = "com.bea.workshop.wls.core.j2eelib.validation.marker"; //$NON-NLS-1$

    /**
     * Marker attribute holding the type of J2EE library validation problem.
     */
    public static final String PROBLEM_TYPE_ATTRIBUTE = "problem-type"; //$NON-NLS-1$
    public static final String PROBLEM_ID_ATTRIBUTE = "problem-id"; //$NON-NLS-1$

    protected static final String ATTR_LIBREF = "library-ref"; //$NON-NLS-1$

    /**
     * Tag that starts every encoded object value. A String attribute that begins with one of the
     * full type prefixes below is decoded as that object, not returned as text.
     */
    private static final String SPECIAL_OBJECT_MARKER = "!!%%"; //$NON-NLS-1$
    /**
     * Null is stored as "null" and every non-null value gets a leading "!". A value whose text is
     * "null" is stored as "!null", so it never reads back as a Java null.
     */
    private static final String NULL = "null"; //$NON-NLS-1$
    private static final String NON_NULL_STRING_PREFIX = "!"; //$NON-NLS-1$
    private static final String TYPE_LIBRARY_MODULE_REF = SPECIAL_OBJECT_MARKER + LibraryModuleRef.class.getName();
    private static final String TYPE_PROJECT = SPECIAL_OBJECT_MARKER + IProject.class.getName();

    protected IProject project;

    public AbstractProblem(IProject project) {
        this.project = project;
    }

    @Override
    public IProject getProject() {
        return this.project;
    }

    /**
     * Unique identifier for the type of problem which this marker represents.
     * This is used to recreate the appropriate IProblem from the data in the
     * marker.
     */
    public abstract String getProblemType();

    @Override
    public abstract String getProblemId();

    public abstract int getSeverity();

    public abstract String getMessage();

    /**
     * Return a map of attribute values to be set in the marker. Values can be
     * {@link String}, {@link Integer}, {@link Boolean}, {@link IProject} or
     * {@link LibraryModuleRef}.
     */
    public abstract Map<String, Object> getAttributes();

    /**
     * Place a marker attached to {@link #getProject()} and of type {@code MARKER_ID}
     * with attributes representing the values provided by the IProblem
     * interface.
     */
    @Override
    public void placeMarker() throws CoreException {
        // Eclipse throws CoreException here if the project does not exist or is closed, and no
        // attributes are set.
        IMarker marker = this.project.createMarker(MARKER_ID);

        marker.setAttribute(IMarker.SEVERITY, getSeverity());
        marker.setAttribute(IMarker.MESSAGE, getMessage());

        // This value must match a subclass's convertMarker type check, or ProblemFactory cannot
        // recreate the problem from the marker.
        marker.setAttribute(PROBLEM_TYPE_ATTRIBUTE, getProblemType());
        marker.setAttribute(PROBLEM_ID_ATTRIBUTE, getProblemId());

        // Subclass attributes are set last, so a key equal to one of the four standard keys above
        // would overwrite it.
        for (Map.Entry<String, Object> entry : getAttributes().entrySet()) {
            marker.setAttribute(entry.getKey(), convertToMarkerAttrValue(entry.getValue()));
        }
    }

    /**
     * String, Integer and Boolean pass through unchanged. IProject and LibraryModuleRef become
     * tagged strings. Any other type throws RuntimeException carrying its class name.
     */
    private static Object convertToMarkerAttrValue(Object obj) {
        if ((obj instanceof String) || (obj instanceof Integer) || (obj instanceof Boolean)) {
            return obj;
        }

        if (obj instanceof IProject) {
            final StringBuilder buf = new StringBuilder();
            buf.append(SPECIAL_OBJECT_MARKER);
            buf.append(IProject.class.getName());
            buf.append('/');
            // Only the project name is kept. A project named "web1" is stored as
            // "!!%%org.eclipse.core.resources.IProject/web1" and found again by name.
            buf.append(((IProject) obj).getName());
            return buf.toString();
        }

        if (obj instanceof LibraryModuleRef) {
            final LibraryModuleRef libref = (LibraryModuleRef) obj;
            final StringBuilder buf = new StringBuilder();
            buf.append(TYPE_LIBRARY_MODULE_REF);
            buf.append('/');
            buf.append(convertLibraryModuleRefToString(libref));
            return buf.toString();
        }

        throw new RuntimeException(obj.getClass().getName());
    }

    /**
     * Writes four slash-separated fields. For name "abc", a spec version printing as "1.2", no
     * implementation version and allowNewer true, the result is "!abc/!1.2/null/true".
     */
    protected static String convertLibraryModuleRefToString(LibraryModuleRef libref) {
        final StringBuilder buf = new StringBuilder();
        buf.append(convertNullableValueToString(libref.getName()));
        buf.append('/');
        buf.append(convertNullableValueToString(libref.getSpecificationVersion()));
        buf.append('/');
        buf.append(convertNullableValueToString(libref.getImplementationVersion()));
        buf.append('/');
        buf.append(Boolean.toString(libref.getAllowNewerVersions()));
        return buf.toString();
    }

    private static String convertNullableValueToString(Object obj) {
        if (obj == null) {
            return NULL;
        }

        return (NON_NULL_STRING_PREFIX + obj.toString());
    }

    /**
     * Convert the data object stored in the marker back to a live object (e.g.
     * to get back to a LibraryModuleRef object from a string in the marker)
     */
    protected static Object convertFromMarkerAttrValue(Object obj) {
        // All Strings, tagged or plain, go past this check. Any other non-String value fails the
        // cast below.
        if ((obj instanceof Integer) || (obj instanceof Boolean)) {
            return obj;
        }

        final String text = (String) obj;
        final int len = text.length();

        if (text.startsWith(TYPE_LIBRARY_MODULE_REF)) {
            // after the type prefix and a slash, the marker value for a
            // LibraryModuleRef has four segments separated by a forward slash:
            //   <libref-name>/<spec-ver>/<impl-ver>/<allow-newer>
            //   e.g. "!abc/!1.2/!2.1/true"

            final SingleValueReference<Integer> pos = new SingleValueReference<Integer>();
            // position to the first character after "<marker>/"
            pos.set(TYPE_LIBRARY_MODULE_REF.length() + 1);

            // length must at least be longer than the prefix
            if (pos.get() >= len) {
                // The string holds the prefix but no fields after it.
                return text; // invalid string, return the original
            }

            final String libName = readNullableValue(text, pos);
            final Version specVersion = Version.create(readNullableValue(text, pos));
            final Version implVersion = Version.create(readNullableValue(text, pos));

            // Only text starting with "true" at this position gives true. Anything else, including
            // a missing fourth field, gives false.
            final boolean allowNewerVersions = text.startsWith(Boolean.TRUE.toString(), pos.get());
            return new LibraryModuleRef(libName, specVersion, implVersion, allowNewerVersions);

        } else if (text.startsWith(TYPE_PROJECT)) {
            // the string is like: !!%%org.eclipse.core.resources.IProject/<project-name>

            // strip off the marker first
            final int startOfName = TYPE_PROJECT.length() + 1;
            final String projectName = text.substring(startOfName);

            final IWorkspaceRoot wsroot = ResourcesPlugin.getWorkspace().getRoot();
            // getProject returns a handle whether or not the project exists, so the result may
            // name a deleted project.
            return wsroot.getProject(projectName);
        }

        return text;
    }

    /**
     * Reads one string from {@code text}. The string is delimited either by a
     * forward slash or by the end of the text. Updates the given position
     * reference to point to the next characters in the string.
     */
    private static String readNullableValue(String text, SingleValueReference<Integer> pos) {
        // A field ends at the next '/', so encoded field values are expected not to contain one.
        int endOfValue = text.indexOf('/', pos.get());
        if (endOfValue == -1) {
            endOfValue = text.length();
        }

        final String rawValue = text.substring(pos.get(), endOfValue);
        final String finalValue;

        // the literal "null" stands for a Java null; other values carry a prefix
        if (rawValue.equals(NULL)) {
            finalValue = null;
        } else {
            // Drops the leading "!" added by convertNullableValueToString.
            finalValue = rawValue.substring(NON_NULL_STRING_PREFIX.length());
        }

        // update the position to skip the parsed value plus the next delimiter
        pos.set(endOfValue + 1);

        return finalValue;
    }

    /**
     * Returns the problem type from the given marker.
     * 
     * @throws IllegalStateException
     *             if the specified marker does not identify a J2EE Library
     *             Validation problem
     */
    protected static String getProblemTypeFromMarker(IMarker marker) {
        // A marker without this attribute is not one this package placed.
        String problemType = marker.getAttribute(PROBLEM_TYPE_ATTRIBUTE, null);
        if (problemType == null) {
            throw new IllegalStateException();
        }
        return problemType;
    }

    /**
     * Returns the {@link LibraryModuleRef} identified by the
     * {@code "library-ref"} attribute in the given marker.
     * 
     * @throws IllegalStateException
     *             if the specified marker does not identify a J2EE Library
     *             Validation problem
     */
    protected static LibraryModuleRef getLibraryModuleRefFromMarker(IMarker marker) {
        return getLibraryModuleRefFromMarker(marker, ATTR_LIBREF);
    }

    /**
     * Returns the {@link LibraryModuleRef} identified by the given attribute.
     * 
     * @throws IllegalStateException
     *             if the specified marker does not identify a J2EE Library
     *             Validation problem
     */
    protected static LibraryModuleRef getLibraryModuleRefFromMarker(IMarker marker, String attribute) {
        String libRefAsString = marker.getAttribute(attribute, null);
        if (libRefAsString == null) {
            throw new IllegalStateException();
        }
        // Returns whatever the decoder produces for the stored string.
        return (LibraryModuleRef) convertFromMarkerAttrValue(libRefAsString);
    }

    /**
     * Returns the {@link IProject} identified by the given attribute.
     * 
     * @throws IllegalStateException
     *             if the specified marker does not identify a J2EE Library
     *             Validation problem
     */
    protected static IProject getProjectFromMarker(IMarker marker, String attribute) {
        String projectAsString = marker.getAttribute(attribute, null);
        if (projectAsString == null) {
            throw new IllegalStateException();
        }
        return (IProject) convertFromMarkerAttrValue(projectAsString);
    }

}
