package com.bea.workshop.wls.core.server.internal;

import com.bea.workshop.wls.core.server.CorePlugin;

import java.io.File;
import java.util.Properties;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;

public class Paths {

	/**
	 * Path status codes 4001 and 4002, kept apart from the connection codes in ErrorCode.
	 */
	public static final int STATUS_CODE_PATH_ERROR = 4001;
    public static final int STATUS_CODE_WRONG_VERSION = 4002;
	
    private static final int DISPLAY_STRINGS_SIZE = 55;

    private Paths() {
		// do nothing
	}

	/**
	 * Validates a Weblogic root directory.
	 * 
	 * @return
	 */
	public static IStatus validateDirectory(IPath root) {
		if ( root == null || root.isEmpty() ) {
			return CorePlugin.createErrorStatus(getString("errorDirNotSet")); //$NON-NLS-1$
		}
		File file = root.toFile();
		String display = root.toOSString();
		if (!file.exists()) {
			// Do not set the exception, because it is not needed and we dont'
			// want a stack trace dumped to the output trace
			return CorePlugin.createErrorStatus(getString("errorDirNotExist", display), null, //$NON-NLS-1$
					Paths.STATUS_CODE_PATH_ERROR);
		} else if (!file.isDirectory()) {
			return CorePlugin.createErrorStatus(getString("errorPathNotDir", display), null, //$NON-NLS-1$
					Paths.STATUS_CODE_PATH_ERROR);
		}

		return CorePlugin.STATUS_OK;
	}

	/**
	 * Verify that the base/relative path from the specified property exists.
     */
    public static IStatus verifyExists(IPath base, Properties prop, String key) {
        int i = 0;
        String s;
        // Reads key.0, key.1 and so on, stopping at the first missing or empty value. With key.0
        // and key.1 set and key.2 absent, only two files are checked. The status of the first
        // missing file is returned.
        while ((s = prop.getProperty(key + "." + i++)) != null && s.length() > 0) {
            IStatus status = validateRequiredFile(base,s);
            if ( !status.isOK() )
                return status;
        }
        return CorePlugin.STATUS_OK;
    }

    /**
     * Validate a shell script file in the specified path directory name file base
     * (file name w/o extension).
     */
	public static IStatus validateShellScript(IPath base, String command) {
        // The platform's script extension is appended, and the file is resolved relative to base.
        String script = command + "." + CorePlugin.getScriptExtension(); //$NON-NLS-1$
        return validateRequiredFile(base,script);
	}

	/**
	 * Validates a non-empty Weblogic directory.
	 */
	public static IStatus validateNonEmptyDirectory(IPath root) {
		IStatus status = validateDirectory(root);
		if (!status.isOK()) {
			return status;
		}

		File file = root.toFile();
		String display = getDisplayString(root);
		// list() also returns null on an I/O error, which is reported as an empty directory.
		if (file.list() == null || file.list().length == 0) {
			// Directory is empty
			return CorePlugin.createErrorStatus(getString("errorPathEmptyDir", //$NON-NLS-1$
					display), null, Paths.STATUS_CODE_PATH_ERROR);
		}

		return CorePlugin.STATUS_OK;
	}

    /**
     * Validates that the specified path, relative to the base directory, exists.
     */
    public static IStatus validateRequiredFile(IPath base, String path) {
        File file = new File(base.toFile(), path);
        if ( !file.exists() ) {
            String msg = CorePlugin.getString("errorRequiredFile",path); //$NON-NLS-1$
            return CorePlugin.createErrorStatus(msg);
        }
        return CorePlugin.STATUS_OK;
    }

    /**
     * Returns a String for the specified directory path which shows the beginning
     * and subsequent leaf of the path.
     */
    public static String getDisplayString(IPath path) {
        String display = path.toOSString();
        if (display.length() > DISPLAY_STRINGS_SIZE) {
            // Example for a 90-character path: it keeps characters 0 to 10, drops everything up to
            // index 60 (90 / 3 * 2), and keeps the last 30 characters around the "..." marker.
            int cutOffset = 11;
            int cutEnd = display.length() / 3 * 2;
            String omitted = "... " + System.getProperty("file.separator") + System.getProperty("file.separator") + "...";
            display = display.substring(0,cutOffset) + omitted + display.substring(cutEnd);
        }
        return display;
    }

    private static String getString(String key, Object ... args) {
        return CorePlugin.getString(key, args);
    }

}
