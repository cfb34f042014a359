/*
 * Gives access to this plug-in's workspace-scoped preference node and reads one boolean setting
 * from it.
 */
package com.bea.workshop.wls.core;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.Preferences;

/**
 * Preferences for the WLS tooling
 */
public final class WlsToolingPreferences {
	public static final String ADD_DEPENDENCIES_DEFAULT = "add.dependencies.default";

	public static Preferences getWorkshopWorkspacePrefs() {
		return new InstanceScope().getNode("com.bea.workshop.wls.core");
	}

	public static boolean getDefaultDependencyCreationPref() {
		// Falls back to true when the key has never been stored.
		return getWorkshopWorkspacePrefs().getBoolean(ADD_DEPENDENCIES_DEFAULT,true);	
	}
}
