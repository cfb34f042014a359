package com.bea.workshop.wls.core;

import com.bea.workshop.wls.core.server.CorePlugin;
import com.bea.workshop.wls.core.server.IWeblogicServer;
import com.bea.workshop.wls.core.server.IWeblogicServerRuntime;
import com.bea.workshop.wls.core.server.IWeblogicServerWorkingCopy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IRuntimeType;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerType;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.core.ServerCore;

/**
 * WebLogic Server specific utility functions.
 */
@SuppressWarnings("nls")
public final class WebLogicServerUtil {

    /** Child directories of WL_HOME. */
    private static final String BIN_DIRECTORY = "bin";

    /** Set domain environment startup script/filename root. */
    private static final String SET_DOMAIN_ENV_SCRIPT = "setDomainEnv.";

    /** WL_HOME setting prefix (linux). */
    private static final String LINUX_WL_HOME_SETTING = "WL_HOME=";

    /** WL_HOME setting prefix (windows). */
    private static final String WINDOWS_WL_HOME_SETTING = "set WL_HOME=";

    /** Token to be substituted with the actual WL_HOME. */
    private static final String TOKEN_RUNTIME_LOCATION = "%WL_HOME%";

    /** The default domain name to use when creating a new Workshop domain. */
    private static final String DEFAULT_WORKSHOP_DOMAIN_NAME = "workshop"; //$NON-NLS-1$

    /** The default domain name used by the standard domain configuration tools. */
    private static final String DEFAULT_WEBLOGIC_DOMAIN_NAME = "wl_server"; //$NON-NLS-1$

    /** Hidden directory in domain home for holding template info. */
    private static final String INIT_INFO_DIRECTORY = "init-info";
    
    /** XML file that describes a domain created from a template. */
    private static final String DOMAIN_INFO_XML_FILE = "domain-info.xml";

    /** Start of stanza within {@link #DOMAIN_INFO_XML_FILE}. */
    private static final String DOMAIN_TEMPLATE_INFO_START_TAG = "<domain-template-info>";

    /** End of stanza within {@link #DOMAIN_INFO_XML_FILE}. */
    private static final String DOMAIN_TEMPLATE_INFO_END_TAG = "</domain-template-info>";

    /** A match expression for finding the workshop extension data in  {@link #DOMAIN_INFO_XML_FILE}. */
    private static final String WORKSHOP_EXTENSION_MATCH = ".*name=\"Workshop for WebLogic.*Extension\".*";

    /** A match expression for finding the version in the workshop extension block of  {@link #DOMAIN_INFO_XML_FILE}. */
    private static final String WORKSHOP_VERSION_MATCH = "version=\"[\\d]*\\.[\\d]*\\.[\\d]*\\.[\\d]*\"";

    /** Key for fetching the location of the windows domain home template from the plugin properties. */
    private static final String DOMAIN_PATH_WINDOWS = "value.win.domain";

    /** Key for fetching the location of the *nix domain home template from the plugin properties. */
    private static final String DOMAIN_PATH_LINUX = "value.unix.domain";

    /**
     * Determine if the given runtime is a WebLogic runtime.
     * @param runtime runtime
     * @return <code>true</code> if it is a WebLogic runtime, <code>false</code> otherwise
     */
    public static boolean isWebLogicRuntime(IRuntime runtime) {
        // Only the 9.2 and 10.0 runtime types count, compared by identity; any other WebLogic
        // runtime type yields false.
        IRuntimeType rt = runtime.getRuntimeType();
        if (rt != null && (rt == IWeblogicServerRuntime.RUNTIME_TYPE_9_2 ||
            rt == IWeblogicServerRuntime.RUNTIME_TYPE_10_0)) {
            return true;
        }
        return false;
    }

    /**
     * Determine if the given runtime is a WebLogic runtime.
     * @param runtime runtime
     * @return <code>true</code> if it is a WebLogic runtime, <code>false</code> otherwise
     */
    public static boolean isWebLogicRuntime(org.eclipse.wst.common.project.facet.core.runtime.IRuntime runtime) {
        // This overload is for facet runtimes and decides through WlsRuntimeUtil rather than by
        // runtime type.
        return (WlsRuntimeUtil.getWlsRuntimeComponent(runtime) !=null);
    }

    /**
     * Get all defined WebLogic runtimes.
     * @return all WebLogic runtimes
     */
    public static Set<IRuntime> getWebLogicRuntimes() {
        // The set is created lazily. With no match, the result is the immutable empty set;
        // otherwise it is a new HashSet the caller may modify.
        Set<IRuntime> runtimes = null;
        for (IRuntime runtime : ServerCore.getRuntimes()) {
            if (isWebLogicRuntime(runtime)) {
                if (runtimes == null) {
                    runtimes = new HashSet<IRuntime>();
                }
                runtimes.add(runtime);
            }
        }

        if (runtimes == null) {
            runtimes = Collections.emptySet();
        }

        return runtimes;
    }

    /**
     * Determine if the given server is a WebLogic server.
     * @param server server
     * @return <code>true</code> if it is a WebLogic server, <code>false</code>
     *         otherwise
     */
    public static boolean isWebLogicServer(IServer server) {
        // A server without a runtime is never a WebLogic server.
        IRuntime runtime = server.getRuntime();
        if (runtime != null) {
            // A server is a WebLogic server if its runtime is a known
            // WebLogic runtime type.
            if (isWebLogicRuntime(runtime)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return all WebLogic servers.
     * @return a Set<IServer> of Weblogic Servers
     */
    public static Set<IServer> getWebLogicServers() {
        Set<IServer> servers = null;

        // Membership is decided by WlsRuntimeUtil.isWlsRuntime, not by isWebLogicRuntime as in
        // isWebLogicServer. As in getWebLogicRuntimes, an empty result is immutable.
        for (IServer server : ServerCore.getServers()) {
            IRuntime runtime = server.getRuntime();
            if(runtime != null && WlsRuntimeUtil.isWlsRuntime(runtime)) {
                if (servers == null) {
                    servers = new HashSet<IServer>();
                }

                servers.add(server);
            }
        }

        if (servers == null) {
            servers = Collections.emptySet();
        }

        return servers;
    }

    /**
     * Create a new WebLogic server working copy of type
     * {@link com.bea.workshop.wls.core.server.IWeblogicServerWorkingCopy}.
     * @param runtime runtime
     * @param domainHome domain home
     * @param serverName server name
     * @return the new server working copy or null if the
     *         {@link IRuntime.getRuntimeType()} is not a WebLogic runtime
     */
    public static IServerWorkingCopy createWebLogicServer(IRuntime runtime,
            IPath domainHome, String serverName) throws CoreException {
        // Returns null when no server type is registered for the runtime's type.
        IServerType serverType = getServerType(runtime.getRuntimeType());
        if (serverType == null) {
            return null;
        }

        // No id, file or progress monitor is supplied. The working copy is returned unsaved, so
        // saving it is left to the caller.
        IServerWorkingCopy serverWC = serverType.createServer(null, null,
                runtime, null);

        // Configure the WebLogic-specific info
        IWeblogicServer wlServerWC = (IWeblogicServer) serverWC
                .loadAdapter(IWeblogicServer.class, null);
        if (!wlServerWC.getDomainPath().equals(domainHome)) {
            if (!(wlServerWC instanceof IWeblogicServerWorkingCopy)) {
                // The domain path can only be changed through the working-copy adapter, so any
                // other adapter yields null.
                return null;
            }
            // Set it in the working copy
            ((IWeblogicServerWorkingCopy) wlServerWC).setDomainPath(domainHome);
        }
        serverWC.setName(serverName);

        return serverWC;
    }

    /**
     * Create a new WebLogic server working copy of type
     * {@link com.bea.workshop.wls.core.server.IWeblogicServerWorkingCopy}.
     * @param runtime runtime
     * @param domainHome domain home
     * @return the new server working copy or null if the
     *         {@link IRuntime.getRuntimeType()} is not a WebLogic runtime
     */
    public static IServerWorkingCopy createWebLogicServer(IRuntime runtime,
            IPath domainHome) throws CoreException {
        // The name is derived once the server type is known, and must be unique at the time of
        // this call.
        if (getServerType(runtime.getRuntimeType()) == null) {
            return null;
        }
        String serverName = generateServerName(runtime.getRuntimeType(),
                domainHome);
        return createWebLogicServer(runtime, domainHome, serverName);
    }

    /**
     * Get the server type for the given runtime type.
     * @param runtimeType runtime type
     * @return the first server type found matching the given runtime type or
     *         null if no server type matches
     */
    public static IServerType getServerType(IRuntimeType runtimeType) {
        // The assert only runs with assertions enabled. The first registered type with an equal
        // runtime type wins.
        assert runtimeType != null : "runtimeType parameter to getServerType must not be null";
        for (IServerType serverType : ServerCore.getServerTypes()) {
            /*
             * Server types may have no runtime type; only compare those
             * that have one with the one requested.
             */
            if (serverType.getRuntimeType() != null &&
                serverType.getRuntimeType().equals(runtimeType)) {
                return serverType;
            }
        }
        return null;
    }

    /**
     * Generate a unique server name based on the given runtime type and domain
     * home.
     * @param runtimeType runtime type
     * @param domainHome domain home
     * @return new server name
     */
    private static String generateServerName(IRuntimeType runtimeType,
            IPath domainHome) {
        // For example, a server type named "X" and a domain home ending in "workshop" give "X
        // [workshop]", then "X [workshop] 2", "X [workshop] 3" while taken.
        String serverNamePrefix = getServerType(runtimeType).getName() + " ["
                + domainHome.lastSegment() + "]";
        String serverName = serverNamePrefix;
        int i = 2;
        while (isNameInUse(serverName)) {
            serverName = serverNamePrefix + " " + i;
            i++;
        }
        return serverName;
    }

    /**
     * Determine if the given name is already in use as a server or runtime
     * name.
     * @param name name
     * @return true if the name is already in use
     */
    private static boolean isNameInUse(String name) {
        // A null name counts as taken. Comparisons ignore case and cover both runtime and server
        // names.
        if (name == null) {
            return true;
        }

        // Check if we have a runtime with that name.
        for (IRuntime runtime : ServerCore.getRuntimes()) {
            if (runtime.getName().equalsIgnoreCase(name)) {
                return true;
            }
        }

        // Check if we have a server with that name.
        for (IServer server : ServerCore.getServers()) {
            if (server.getName().equalsIgnoreCase(name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Get the weblogic home for a domain from its script.
     * @param domainPath the domain in question.
     * @return the wls home
     * @throws IOException if the fie cannot be read or parsed
     * @throws FileNotFoundException if the file doesn't exist
     */
    public static IPath getWeblogicHomeFromDomainEnvScript(IPath domainPath)
            throws FileNotFoundException, IOException {
        // For example, a domain at /d reads /d/bin/setDomainEnv plus the platform script
        // extension. FileReader throws FileNotFoundException if it is absent.
        IPath scriptPath = domainPath.append(BIN_DIRECTORY).append(
                SET_DOMAIN_ENV_SCRIPT + CorePlugin.getScriptExtension());
        File script = scriptPath.toFile();

        BufferedReader reader = new BufferedReader(new FileReader(script));
        try {
            // Windows scripts use "set WL_HOME=" and others "WL_HOME=". A line must start with the
            // prefix exactly, so an indented assignment is not found.
            String prefix = WINDOWS_WL_HOME_SETTING;
            if (!CorePlugin.IS_WINDOWS)
                prefix = LINUX_WL_HOME_SETTING;

            String cur = reader.readLine();
            while (cur != null) {
                if (!cur.startsWith(prefix)) {
                    cur = reader.readLine();
                    continue;
                }

                // Only the first matching line is used. A line holding just the prefix yields null
                // rather than an empty path.
                if (cur.length() <= prefix.length())
                    return null;

                String runtimePath = cur.substring(prefix.length()).trim();
                // Only non-Windows values have surrounding double quotes removed. For example,
                // WL_HOME="/opt/wls" gives /opt/wls.
                if (!CorePlugin.IS_WINDOWS && runtimePath.startsWith("\"")
                    && runtimePath.endsWith("\"")) {
                    runtimePath = runtimePath.substring(1, runtimePath.length() - 1);
                }

                return new Path(runtimePath);
            }

            // The script has no WL_HOME assignment.
            return null;
        } finally {
            reader.close();
        }
    }

    /**
     * Determine if the given IProject is a WebLogic project.
     * @param project referenced project
     * @return if true, this is a valid weblogic project, otherwise it is not.
     */
    public static boolean isTargetedToWeblogicRuntime(IProject project) {
        boolean ret = false;

        // A null project, a project that is not faceted, or a CoreException all give false.
        if (project != null) {
            try {
                IFacetedProject fproj =
                    ProjectFacetsManager.create(project);
                if ((fproj != null) &&
                        (WlsRuntimeUtil.getWlsRuntimeComponent(fproj) != null)) {
                    ret = true;
                }
            } catch (CoreException e) {
                // nothing to do here
            }
        }

        return ret;
    }

    /**
     * Return list of domain locations, prioritized by version, of all
     * domains in the sampledomains directory relative to the given runtime.
     * @return list of domain locations
     */
    public static List<File> getDefaultDomainHomes(IRuntime runtime) {
        // Add known workshop domains (unsorted)
        IPath defaultSampleDomainPath = substituteRuntimeLocation(
            guessDomainPath(), runtime);
        // Passing a null runtime leaves the %WL_HOME% token unsubstituted.
        List<File> domainHomes = getWorkshopDomainHomes(defaultSampleDomainPath);

        // Sort so that the one with the highest version comes first.
        return prioritizeDomainHomes(domainHomes);
    }

    /**
     * Get the directories that sit next to the given sample domain path as
     * candidate workshop domain homes.
     * @return list of candidate workshop domain directories
     */
    public static List<File> getWorkshopDomainHomes(IPath sampleDomainPath) {
        // Add all known workshop domain directories
        List<File> domainHomes = new ArrayList<File>();
        // Paths of fewer than three segments are ignored, so the directory listed is at least two
        // segments deep.
        if (sampleDomainPath.segmentCount() > 2) {
            File sampleDomainRoot =
                sampleDomainPath.removeLastSegments(1).toFile();
            if (sampleDomainRoot.exists() && sampleDomainRoot.isDirectory()) {
                // Add all folders under the parent directory to potential
                // domain homes.
                File[] folders = sampleDomainRoot.listFiles();
                // Every subdirectory becomes a candidate, including the sample domain itself.
                // Directories without a readable Workshop extension version are dropped later by
                // prioritizeDomainHomes.
                for (File folder : folders) {
                    if (folder.isDirectory())
                        domainHomes.add(folder);
                }
            }
        }
        return domainHomes;
    }

    /**
     * Return the default domain path. Depending on the version of WebLogic this
     * path may or may not be valid.
     * @return Default domain path
     */
    public static IPath guessDomainPath() {
        // The %WL_HOME% token becomes the first segment, so substituteRuntimeLocation can replace
        // it with a runtime location.
        IPath rootPath = new Path (TOKEN_RUNTIME_LOCATION);
        String key;

        if (CorePlugin.IS_WINDOWS) {
            key = DOMAIN_PATH_WINDOWS;
        }
        else {
            key = DOMAIN_PATH_LINUX;
        }

        String domain = CorePlugin.getString(key);

        return rootPath.append(domain);
    }

    /**
     * If TOKEN_RUNTIME_LOCATION is the first segment of the raw path,
     * substitute it with the location of the given runtime.
     * @param rawPath
     * @param runtime optional WebLogic runtime to use for resolving WL_HOME
     * @return substituted path, the raw path if no substitution occurred, or
     *         an empty path if the raw path is null or empty
     */
    public static IPath substituteRuntimeLocation(IPath rawPath,
            IRuntime runtime) {
        // A root path has no segments but is returned unchanged; null or any other segment-less
        // path gives Path.EMPTY.
        if (rawPath == null || (!rawPath.isRoot() && rawPath.segmentCount() <= 0)) {
            return Path.EMPTY;
        }

        // Only a leading token is replaced. For example, %WL_HOME%/a/b with runtime location /r
        // gives /r/a/b. Without a runtime, the raw path is returned.
        if (rawPath.segmentCount() > 0
            && rawPath.segment(0).equals(TOKEN_RUNTIME_LOCATION)
            && runtime != null) {
            IPath runtimeLoc = runtime.getLocation();
            IPath domainLoc = rawPath.removeFirstSegments(1);
            return runtimeLoc.append(domainLoc);
        }
        return rawPath;
    }

    /**
     * Given a list of potential domains to be used in creating a new WebLogic
     * Server instance, return them in descending ordering based upon their
     * respective domain template version.
     * @param domainHomes domain homes
     */
    public static List<File> prioritizeDomainHomes(List<File> domainHomes) {
        // The result may be shorter than the input: a domain home whose version cannot be read is
        // left out entirely.
        List<ExtensionVersion> versions = new ArrayList<ExtensionVersion>(
                domainHomes.size());
        for (File domainHome : domainHomes) {
            ExtensionVersion version = getVersion(domainHome);
            if (version != null) {
                versions.add(version);
            }
        }

        // Highest version first; equal versions are ordered by domain home path, descending.
        Collections.sort(versions, new DescendingExtensionVersionComparator());

        List<File> sorted = new ArrayList<File>(domainHomes.size());
        for (ExtensionVersion version : versions) {
            sorted.add(version.getDomainHome());
        }

        return sorted;
    }

    /**
     * Get the version of the Workshop Extension from the given domain home.
     * @param domainHome domain home to inspect
     * @return the version of the workshop extension or null if the version
     *         cannot be read or parsed or we do not have an extension at all.
     */
    private static ExtensionVersion getVersion(File domainHome) {
        String path = domainHome.getAbsolutePath() + File.separator
                + INIT_INFO_DIRECTORY + File.separator + DOMAIN_INFO_XML_FILE;
        BufferedReader versionInfo = null;
        StringBuffer buffer = null;
        try {
            // Only the first domain-template-info stanza that names the Workshop extension and
            // carries a version is used. Any other stanza is skipped and scanning continues after
            // its end tag.
            versionInfo = new BufferedReader(new FileReader(path));
            // Find the workshop stanza.
            String line = versionInfo.readLine();
            while (line != null) {
                int beginLoc = line.indexOf(DOMAIN_TEMPLATE_INFO_START_TAG);
                if (beginLoc != -1) {
                    buffer = new StringBuffer(DOMAIN_TEMPLATE_INFO_START_TAG);
                    // The stanza may span several lines. They are joined without line separators,
                    // so the ".*" in WORKSHOP_EXTENSION_MATCH, which does not cross line
                    // terminators, can still match the whole stanza.
                    line = line.substring(beginLoc
                            + DOMAIN_TEMPLATE_INFO_START_TAG.length());
                    // When the end tag is on the start tag's line, the loop does not run and the
                    // single slice is appended below.
                    int endLoc = line.indexOf(DOMAIN_TEMPLATE_INFO_END_TAG);
                    for (; line != null && endLoc == -1; line = versionInfo
                            .readLine(), endLoc = (line == null) ? -1 : line
                            .indexOf(DOMAIN_TEMPLATE_INFO_END_TAG)) {
                        buffer.append(line);
                    }

                    // Append the final line
                    if (endLoc != -1) {
                        buffer.append(line.substring(0, endLoc
                                + DOMAIN_TEMPLATE_INFO_END_TAG.length()));
                        // The rest of the line after the end tag is scanned next, since another
                        // stanza may begin on it.
                        line = line.substring(endLoc
                                + DOMAIN_TEMPLATE_INFO_END_TAG.length());
                    }

                    // Search through stanza block looking for version
                    String domainTemplateInfo = buffer.toString();
                    if (domainTemplateInfo.matches(WORKSHOP_EXTENSION_MATCH)) {
                        Pattern p = Pattern.compile(WORKSHOP_VERSION_MATCH);
                        Matcher m = p.matcher(domainTemplateInfo);
                        if (m.find()) {
                            String version = m.group();
                            return parseVersion(version, domainHome);
                        }
                    }
                } else {
                    line = versionInfo.readLine();
                }
            }
        } catch (FileNotFoundException e) {
            // No version information available; fall through and return null.
        } catch (IOException e) {
            // Unreadable version information; fall through and return null.
        } finally {
            if (versionInfo != null) {
                try {
                    versionInfo.close();
                } catch (IOException ex) {
                    // ignored
                }
            }
        }

        return null;
    }

    /**
     * Parse the version string and return an ExtensionVersion instance.
     * @param versionData version data
     * @param domainHome
     */
    private final static ExtensionVersion parseVersion(String versionData,
            File domainHome) {
        // We expect one line similar to: version="7.0.0.0" or
        // version="10.0.0.0".
        if ((versionData == null) || versionData.trim().equals("")) {
            return null;
        }

        String[] versionPieces = versionData.split("\"");
        if (versionPieces.length != 2) {
            return null;
        }

        String[] digits = versionPieces[1].split("\\.");
        // Exactly four dot-separated numbers are required. Empty parts, as in version="...", leave
        // fewer pieces, and null is returned.
        if (digits.length != 4) {
            return null;
        }

        try {
            // The pattern allows only digits, but an empty part would make parseInt throw and
            // yield null.
            int major = Integer.parseInt(digits[0]);
            int minor = Integer.parseInt(digits[1]);
            int revision = Integer.parseInt(digits[2]);
            int build = Integer.parseInt(digits[3]);

            return new ExtensionVersion(major, minor, revision, build,
                    domainHome);
        } catch (NumberFormatException nfe) {
            // Unlikely but if we encounter this we return null.
        }

        return null;
    }

    /*
     * This class is basically a struct. It is used in prioritizing Workshop
     * domains based on the version of the workshop extension from which they
     * were generated, in conjunction with DescendingExtensionVersionComparator.
     */
    private final static class ExtensionVersion {
        private int _major = 0;
        private int _minor = 0;
        private int _revision = 0;
        private int _build = 0;
        private File _domainHome = null;

        /** Constructor.
         * @param major
         * @param minor
         * @param revision
         * @param build
         * @param domainHome
         */
        public ExtensionVersion(int major, int minor, int revision, int build,
                File domainHome) {
            // The assert only runs with assertions enabled. prioritizeDomainHomes relies on a
            // non-null domain home, both for the tie-break and for the result list.
            assert (domainHome != null) : "The domainHome parameter to ExtensionVersion ctor cannot be null!";

            _major = major;
            _minor = minor;
            _revision = revision;
            _build = build;
            _domainHome = domainHome;
        }

        /** Return major version value.
         * @return major version number
         */
        public int getMajor() {
            return _major;
        }

        /** Return minor version value.
         * @return minr version number
         */
        public int getMinor() {
            return _minor;
        }

        /** Return revision value.
         * @return revision number
         */
        public int getRevision() {
            return _revision;
        }

        /** Return build number.
         * @return build number
         */
        public int getBuild() {
            return _build;
        }

        /**
         * Return know domain home.
         * @return File target domain
         */
        public File getDomainHome() {
            return _domainHome;
        }

        /**
         * Dump out useful information on this instance.
         * @return debug data
         */
        public String toString() {
            StringBuilder buffer = new StringBuilder();
            buffer.append(this.getClass().getName());
            buffer.append("[");
            buffer.append("major=");
            buffer.append(_major);
            buffer.append(", ");
            buffer.append("minor=");
            buffer.append(_minor);
            buffer.append(", ");
            buffer.append("revision=");
            buffer.append(_revision);
            buffer.append(", ");
            buffer.append("build=");
            buffer.append(_build);
            buffer.append(", ");
            buffer.append("domainHome=");
            buffer.append(_domainHome.getPath());
            buffer.append("]");

            return buffer.toString();
        }
    }

    /*
     * Orders extension versions in descending order: highest version first,
     * with the domain home as the final tie breaker.
     */
    private final static class DescendingExtensionVersionComparator implements
            Comparator<ExtensionVersion> {
        /* @see java.util.Comparator#compare(java.lang.Object, java.lang.Object) */
        public int compare(ExtensionVersion o1, ExtensionVersion o2) {
            int majorDiff = o2._major - o1._major;
            if (majorDiff != 0) {
                return majorDiff;
            }

            int minorDiff = o2._minor - o1._minor;
            if (minorDiff != 0) {
                return minorDiff;
            }

            int revisionDiff = o2._revision - o1._revision;
            if (revisionDiff != 0) {
                return revisionDiff;
            }

            int buildDiff = o2._build - o1._build;
            if (buildDiff != 0) {
                return buildDiff;
            }

            // The final tie-break gives a total order, so two domains with the same version still
            // have a stable position.
            return o2._domainHome.compareTo(o1._domainHome);
        }
    }
}
