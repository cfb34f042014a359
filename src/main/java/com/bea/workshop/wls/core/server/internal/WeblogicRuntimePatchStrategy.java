package com.bea.workshop.wls.core.server.internal;

import com.bea.workshop.common.wtp.core.RuntimeBridgeUtil;
import com.bea.workshop.wls.core.server.IWeblogicServerRuntime;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.wst.common.project.facet.core.runtime.IRuntimeComponent;
import org.eclipse.wst.common.project.facet.core.runtime.RuntimeManager;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IRuntimeType;

/**
 * Enum of strategies for acquiring install-specific patch information,
 * such as the patch/profiles directory and the path to the patch jar
 * of a profile.
 * 
 * 
 */
@SuppressWarnings( "restriction" )
public enum WeblogicRuntimePatchStrategy
{
    /**
     * Each constant pairs a runtime type with the prefix of its patch directories.
     */
    VERSION_10_0
    {
        @Override
        protected String getPatchDirectoryPrefix()
        {
            return "patch_wls100";
        }
        
        @Override
        protected IRuntimeType getRuntimeType()
        {
            return IWeblogicServerRuntime.RUNTIME_TYPE_10_0;
        }
    },
    VERSION_9_2
    {
        @Override
        protected String getPatchDirectoryPrefix()
        {
            return "patch_weblogic92";
        }
        
        @Override
        protected IRuntimeType getRuntimeType()
        {
            return IWeblogicServerRuntime.RUNTIME_TYPE_9_2;
        }
    };
    
    /**
     * Directory names are this prefix, optionally followed by one digit.
     */
    protected abstract String getPatchDirectoryPrefix();
    
    protected abstract IRuntimeType getRuntimeType();
    
    /**
     * Return the directory the contains the available profiles for
     * the given WebLogic home, looked up in its parent directory.
     * 
     * @param wlhome The WebLogic installation's home path.
     * @return The path to the profiles directory, or 
     *          <code>null</code> if not found
     */
    protected IPath getProfilesDirectoryPath(IPath wlhome)
    {
        // Searches the parent of wlhome for prefix9 down to prefix0, then the bare prefix. The
        // first readable profiles directory wins. For example, patch_wls1009/profiles beats
        // patch_wls1003/profiles, and patch_wls100/profiles is tried last.
        if (wlhome == null) return null;
        String prefix = getPatchDirectoryPrefix();
        IPath beaHome = getReadableDirectoryPath(wlhome, "..");
        IPath path = null;
        for (int i=9; i>=0; --i) {
            path = getReadableDirectoryPath(beaHome, prefix + i, "profiles");
            if (path != null)
            {
                return path;
            }
        }
        return getReadableDirectoryPath(beaHome, prefix, "profiles");
    }
    
    /**
     * Returns the location of the weblogic_patch.jar
     * file for the given WebLogic home and profile.
     * 
     * @param wlhome The WebLogic installation's home path.
     * @param profile The name of the profile.
     * @return Path to the located jar, or <code>null</code> if not found.
     */
    public IPath getPatchProfileJarPath(IPath wlhome, String profile)
    {
        // A null profile, a missing profiles directory or a missing sys_manifest_classpath all
        // give null, because a null root passes through getReadableDirectoryPath as null.
        if (profile == null) return null;
        IPath manifestClasspath = getReadableDirectoryPath(
                getProfilesDirectoryPath(wlhome),
                profile,
                "sys_manifest_classpath");
        if (manifestClasspath == null) return null;
        IPath jarPath = manifestClasspath.append("weblogic_patch.jar");
        File jar = jarPath.toFile();
        // The jar must be a readable regular file, not a directory.
        return (jar.canRead() && jar.isFile()) ? jarPath : null;
    }
    
    public List<String> getPossiblePatchProfiles(IPath wlhome)
    {
        IPath profilesPath = getProfilesDirectoryPath(wlhome);
        if (profilesPath == null) return Collections.emptyList();
        List<String> profiles = new ArrayList<String>();
        // listFiles gives no guaranteed order, so the returned profile names are unsorted.
        for (File possible : profilesPath.toFile().listFiles(new DirectoryFilter())) {
            profiles.add(possible.getName());
        }
        return profiles;
    }
    
    /**
     * Appends dirs in order and returns the path only if it is a readable directory; a null root
     * gives null.
     */
    protected IPath getReadableDirectoryPath(IPath root, String... dirs)
    {
        if (root == null) return null;
        IPath current = root;
        for (String dir : dirs) {
            current = current.append(dir);
        }
        return (new DirectoryFilter()).accept(current.toFile()) ? current : null;
    }
    
    private final class DirectoryFilter implements FileFilter
    {
        public boolean accept(File pathname)
        {
            // Relative paths are resolved against the process working directory.
            File dir = pathname.getAbsoluteFile();
            return dir.canRead() && dir.isDirectory();
        }
    }
    
    /**
     * Returns the {@link WeblogicRuntimePatchStrategy} corresponding to
     * the runtime type of the give {@link IRuntime}.
     * 
     * @param runtime Given runtime.
     * @return The corresponding strategy for this runtime. Returns
     *          {@link #VERSION_10_0} if no appropriate strategy is found.
     */
    public static WeblogicRuntimePatchStrategy getStrategy(IRuntime runtime)
    {
        IRuntimeType type = runtime.getRuntimeType();
        for (WeblogicRuntimePatchStrategy strat : values()) {
            // Runtime types are compared by identity. Any unmatched type, including a newer
            // version, falls back to VERSION_10_0.
            if (type == strat.getRuntimeType()) return strat;
        }
        return VERSION_10_0;
    }
    
    public static List<String> getPossiblePatchProfiles(IRuntime runtime)
    {
        return getStrategy(runtime).getPossiblePatchProfiles(runtime.getLocation());
    }
    
    public static IPath getPatchProfileJarPath(IRuntime runtime, String profile)
    {
        return getStrategy(runtime).getPatchProfileJarPath(runtime.getLocation(), profile);
    }
    
    public static IPath getPatchProfileJarPath(IRuntimeComponent component)
    {
        // A missing name property becomes the string "null", which is then looked up as a runtime
        // name.
        String name = String.valueOf(component.getProperty("name"));
        IWeblogicServerRuntime wlRuntime = (IWeblogicServerRuntime) ((org.eclipse.wst.server.core.internal.Runtime) RuntimeBridgeUtil.bridge(RuntimeManager.getRuntime(name))).loadAdapter(IWeblogicServerRuntime.class, null);
        return wlRuntime.getPatchProfileJarPath();
    }
}
