package com.bea.workshop.wls.core.server;

import com.bea.workshop.wls.core.internal.WlsCorePlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;

/**
 * Static helpers shared by the core plugin: logging, status creation, resource strings, and the
 * lists of known domains and WebLogic homes.
 */
public class CorePlugin {

	/**
	 * Unknown status code
	 */
	public static final int STATUS_CODE_UNKNOWN = 0;
	/**
	 * Ok status code
	 */
	public static final int STATUS_CODE_OK = 1000;
	/**
	 * Info status code
	 */
	public static final int STATUS_CODE_INFO = 2000;
	/**
	 * Warning status code
	 */
	public static final int STATUS_CODE_WARN = 3000;
	/**
	 * Error status code
	 */
	public static final int STATUS_CODE_ERROR = 4000;

	/**
	 * Default start script name
	 */
	public static final String DEFAULT_START_SCRIPT = "startWebLogic";

	/**
	 * Ok status
	 */
	public static final IStatus STATUS_OK = new Status(IStatus.OK, "com.bea.workshop.wls.core", STATUS_CODE_OK, "", null);

	/**
	 * Boolean flag indicating whether the current platform is Windows
	 */
	public static final boolean IS_WINDOWS = "win32".equals(Platform.getOS());

	/**
	 * Boolean flag indicating whether the current platform is Unix
	 */
	public static final boolean IS_UNIX = "linux".equals(Platform.getOS()) || "macosx".equals(Platform.getOS())
	                                      || "solaris".equals(Platform.getOS()) || "aix".equals(Platform.getOS())
	                                      || "hpux".equals(Platform.getOS());

	private static final String RESOURCES = "com.bea.workshop.wls.core.server.CoreResources";
	private static final String[] EMPTY_STRINGS = new String[0];
	/**
	 * Valid shell script extensions on Windows platform
	 */
	public static final String[] SHELLSCRIPT_WINDOWS_EXT = new String[] { "cmd", "bat" };
	/**
	 * Valid shell script extensions on Unix platform
	 */
	public static final String[] SHELLSCRIPT_UNIX_EXT = new String[] { "sh" };
	private static transient List<String> knownDomains = new ArrayList<String>();
	private static transient List<String> knownWLHome = new ArrayList<String>();
	/**
	 * IS_WINDOWS is declared above, so it is already set when this initializer runs; moving this
	 * field above IS_WINDOWS would make it read false and always pick "sh".
	 */
	private static String filterExtension = initScriptExtensions();

	private static ResourceBundle resourceBundle;

	static {
		// A missing bundle leaves resourceBundle null; getResourceBundle then retries the lookup
		// on each call.
		ResourceBundle rb = null;
		try {
			rb = ResourceBundle.getBundle(RESOURCES);
		}
		catch (MissingResourceException x) {
			rb = null;
		}
		resourceBundle = rb;
	}

	/**
	 * Static function to get the plugin log
	 * 
	 * @return
	 */
	public static ILog getLog() {
		return Platform.getLog(WlsCorePlugin.getPluginBundle());
	}

	/**
	 * Log wrapper that filters messages by log level
	 */
	public static class LevelLog implements ILog {
		/**
		 * Log level for debug
		 */
		public static final int LOG_LEVEL_DEBUG = 0;
		/**
		 * Log level for info
		 */
		public static final int LOG_LEVEL_INFO = 1;
		/**
		 * Log level for warning
		 */
		public static final int LOG_LEVEL_WARNING = 2;
		/**
		 * Log level for error
		 */
		public static final int LOG_LEVEL_ERROR = 3;

		/**
		 * Starts at LOG_LEVEL_DEBUG and nothing in this class changes it, so every LevelLog logs
		 * both debug and info messages.
		 */
		private int level = 0;

		private ILog log;

		/**
		 * @param log
		 */
		LevelLog(final ILog log) {
			this.log = log;
		}

		/**
		 * @see org.eclipse.core.runtime.ILog#addLogListener(org.eclipse.core.runtime.ILogListener)
		 */
		public void addLogListener(final ILogListener listener) {
			log.addLogListener(listener);
		}

		/**
		 * @see org.eclipse.core.runtime.ILog#getBundle()
		 */
		public Bundle getBundle() {
			return log.getBundle();
		}

		/**
		 * @see org.eclipse.core.runtime.ILog#log(org.eclipse.core.runtime.IStatus)
		 */
		public void log(final IStatus status) {
			log.log(status);
		}

		/**
		 * Log the specified status if debug is enabled
		 * 
		 * @param status
		 */
		public void logDebug(final IStatus status) {
			if (isDebugEnabled()) {
				log.log(status);
			}
		}

		/**
		 * Log the specified status if info is enabled
		 * 
		 * @param status
		 */
		public void logInfo(final IStatus status) {
			if (isInfoEnabled()) {
				log.log(status);
			}
		}

		/**
		 * Log the specified message if debug is enabled
		 * 
		 * @param msg
		 */
		public void logDebug(final String msg) {
			if (isDebugEnabled()) {
				// Debug messages are logged with INFO severity, because there is no separate debug
				// status.
				log.log(createInfoStatus(msg));
			}
		}

		/**
		 * Log the specified message if info is enabled
		 * 
		 * @param msg
		 */
		public void logInfo(final String msg) {
			if (isInfoEnabled()) {
				log.log(createInfoStatus(msg));
			}
		}

		/**
		 * @see org.eclipse.core.runtime.ILog#removeLogListener(org.eclipse.core.runtime.ILogListener)
		 */
		public void removeLogListener(final ILogListener listener) {
			log.removeLogListener(listener);
		}

		/**
		 * Return true if the debug log level is enabled
		 * 
		 * @return
		 */
		public boolean isDebugEnabled() {
			// Only the lowest level enables debug; info is enabled at the debug or info level.
			return level == LOG_LEVEL_DEBUG;
		}

		/**
		 * Return true if the info log level is enabled
		 * 
		 * @return
		 */
		public boolean isInfoEnabled() {
			return isDebugEnabled() || level == LOG_LEVEL_INFO;
		}
	}

	private static LevelLog log;

	/**
	 * Return the {@code LevelLog}
	 * 
	 * @return
	 */
	public static LevelLog getLevelLog() {
		// Created on first use, then reused for every later call.
		if (log == null) {
			log = new LevelLog(getLog());
		}
		return log;
	}

	/**
	 * Log the specified exception
	 * 
	 * @param e
	 */
	public static void log(final Exception e) {
		// Appending "" turns a null message into the text "null", so the status always has a
		// message.
		String msg = e.getMessage() + "";
		log(new Status(IStatus.ERROR, "com.bea.workshop.wls.core", STATUS_CODE_UNKNOWN, msg, e));
	}

	/**
	 * Log the specified status
	 * 
	 * @param status
	 */
	public static void log(final IStatus status) {
		getLog().log(status);
	}

	/**
	 * On a miss this returns the key itself, unlike getString, which wraps it in percent signs.
	 */
	public static String getResourceString(final String key) {
		ResourceBundle bundle = getResourceBundle();
		try {
			return (bundle != null) ? bundle.getString(key) : key;
		}
		catch (MissingResourceException e) {
			return key;
		}
	}

	/**
	 * On a miss this returns the key wrapped in percent signs, e.g. "%foo%". With no args the raw
	 * text is returned unformatted, so literal percent signs in it are not parsed as format
	 * specifiers.
	 */
	public static String getString(final String key, final Object... args) {
		ResourceBundle bundle = getResourceBundle();
		try {
			if (bundle == null) {
				return "%" + key + "%";
			}
			if (args == null || args.length == 0) {
				return bundle.getString(key);
			}
			return String.format(bundle.getString(key), args);
		}
		catch (MissingResourceException e) {
			return "%" + key + "%";
		}
	}

	/**
	 * Create a multi status
	 * 
	 * @param msg
	 * @param status
	 * @return
	 */
	public static MultiStatus createMultiStatus(final String msg, final IStatus... status) {
		return createMultiStatus(msg, null, STATUS_CODE_UNKNOWN, status);
	}

	/**
	 * Create a multi status
	 * 
	 * @param msg
	 * @param t
	 * @param code
	 * @param status
	 * @return
	 */
	public static MultiStatus createMultiStatus(final String msg, final Throwable t, final int code, IStatus... status) {
		// A null varargs array becomes an empty array, so the MultiStatus is created with no
		// children.
		if (status == null) {
			status = new IStatus[0];
		}
		return new MultiStatus("com.bea.workshop.wls.core", code, status, msg, t);
	}

	/**
	 * Create an error status
	 * 
	 * @param msg
	 * @param e
	 * @return
	 */
	public static IStatus createErrorStatus(final String msg, final Throwable e) {
		return createErrorStatus(msg, e, CorePlugin.STATUS_CODE_ERROR);
	}

	/**
	 * Create an error status
	 * 
	 * @param msg
	 * @param e
	 * @param code
	 * @return
	 */
	public static IStatus createErrorStatus(final String msg, final Throwable e, final int code) {
		// msg + "" makes a null message read "null" instead of passing null to Status.
		return new Status(IStatus.ERROR, "com.bea.workshop.wls.core", code, msg + "", e);
	}

	/**
	 * Create an error status
	 * 
	 * @param msg
	 * @return
	 */
	public static IStatus createErrorStatus(final String msg) {
		return createErrorStatus(msg, null, CorePlugin.STATUS_CODE_ERROR);
	}

	/**
	 * Create a warn status
	 * 
	 * @param msg
	 * @return
	 */
	public static IStatus createWarnStatus(final String msg) {
		return createWarnStatus(msg, null, CorePlugin.STATUS_CODE_WARN);
	}

	/**
	 * Create a warn status
	 * 
	 * @param msg
	 * @param e
	 * @return
	 */
	public static IStatus createWarnStatus(final String msg, final Throwable e) {
		return createWarnStatus(msg, e, CorePlugin.STATUS_CODE_WARN);
	}

	/**
	 * Create a warn status
	 * 
	 * @param msg
	 * @param e
	 * @param code
	 * @return
	 */
	public static IStatus createWarnStatus(final String msg, final Throwable e, final int code) {
		return new Status(IStatus.WARNING, "com.bea.workshop.wls.core", code, msg + "", e);
	}

	/**
	 * Create an info status
	 * 
	 * @param msg
	 * @return
	 */
	public static IStatus createInfoStatus(final String msg) {
		return createInfoStatus(msg, CorePlugin.STATUS_CODE_INFO);
	}

	/**
	 * Create an info status
	 * 
	 * @param msg
	 * @param code
	 * @return
	 */
	public static IStatus createInfoStatus(final String msg, final int code) {
		return new Status(IStatus.INFO, "com.bea.workshop.wls.core", code, msg + "", null);
	}

	/**
	 * Create an OK status
	 * 
	 * @param msg
	 * @return
	 */
	public static IStatus createOkStatus(final String msg) {
		return createOkStatus(msg, CorePlugin.STATUS_CODE_OK);
	}

	/**
	 * Create an OK status
	 * 
	 * @param msg
	 * @param code
	 * @return
	 */
	public static IStatus createOkStatus(final String msg, final int code) {
		// A null or empty message returns the shared STATUS_OK, and the code argument is then
		// ignored.
		if (msg == null || msg.length() == 0) {
			return STATUS_OK;
		}
		return new Status(IStatus.OK, "com.bea.workshop.wls.core", code, msg + "", null);
	}

	/**
	 * Get the resource bundle
	 * 
	 * @return
	 */
	public static ResourceBundle getResourceBundle() {
		// Retries the lookup on every call while the bundle is still missing.
		if (resourceBundle == null) {
			ResourceBundle rb = null;
			try {
				rb = ResourceBundle.getBundle(RESOURCES);
			}
			catch (MissingResourceException x) {
				rb = null;
			}
			resourceBundle = rb;
		}
		return resourceBundle;
	}

	/**
	 * Add a known domain to the list
	 * 
	 * @param domain
	 * @return true if not a duplicate
	 */
	public static boolean addKnownDomain(final String domain) {
		// Duplicates are detected with equals; the list keeps entries in insertion order.
		if (knownDomains.contains(domain)) {
			return false;
		}
		knownDomains.add(domain);
		return true;
	}

	/**
	 * Remove a known domain from the list
	 * 
	 * @param domain
	 * @return true if the domain was in the list
	 */
	public static boolean removeKnownDomain(final String domain) {
		return knownDomains.remove(domain);
	}

	/**
	 * Get all known domains
	 * 
	 * @return
	 */
	public static String[] getKnownDomains() {
		// An empty list gives the shared empty array; otherwise the caller gets a new array.
		if (knownDomains.size() == 0) {
			return EMPTY_STRINGS;
		}
		return knownDomains.toArray(new String[knownDomains.size()]);
	}

	/**
	 * Add a known WL Home to the list
	 * 
	 * @param wlHome
	 * @return true if not a duplicate
	 */
	public static boolean addKnownWLHome(final String wlHome) {
		if (knownWLHome.contains(wlHome)) {
			return false;
		}
		knownWLHome.add(wlHome);
		return true;
	}

	/**
	 * Remove a known WL Home from the list
	 * 
	 * @param wlHome
	 * @return
	 */
	public static boolean removeKnownWLHome(final String wlHome) {
		return knownWLHome.remove(wlHome);
	}

	/**
	 * Get all known WL Homes
	 * 
	 * @return
	 */
	public static String[] getKnownWLHomes() {
		if (knownWLHome.size() == 0) {
			return EMPTY_STRINGS;
		}
		return knownWLHome.toArray(new String[knownWLHome.size()]);
	}

	/**
	 * Every non-Windows OS gets "sh", including any OS not covered by IS_UNIX.
	 */
	private static String initScriptExtensions() {
		if (IS_WINDOWS) {
			filterExtension = "cmd";
			return "cmd";
		}
		else {
			filterExtension = "sh";
			return "sh";
		}
	}

	/**
	 * Get the platform specific script extension
	 * 
	 * @return
	 */
	public static String getScriptExtension() {
		return filterExtension;
	}

	/**
	 * Dialog setting to not show the lib path warning
	 */
	public static final String DONT_SHOW_LIB_PATH_WARNING = "DONT_SHOW_LIB_PATH_WARNING";
}
