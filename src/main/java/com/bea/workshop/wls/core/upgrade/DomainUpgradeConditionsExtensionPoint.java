package com.bea.workshop.wls.core.upgrade;

import com.bea.workshop.common.util.PluginUtil;
import com.bea.workshop.wls.core.WebLogicServerInstall;
import com.bea.workshop.wls.core.internal.WlsCorePlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Provides access to the contributions to the
 * {@value #EXTENSION_POINT_ID} extension point.
 */
public final class DomainUpgradeConditionsExtensionPoint {

	/**
	 * Extension point id
	 */
	public static final String EXTENSION_POINT_ID = "domainUpgradeConditions";

	/**
	 * Element name for condition extensions
	 */
	private static final String EL_CONDITION = "condition";

	/**
	 * Attribute name for the class of condition
	 */
	private static final String ATTR_CLASS = "class";

	/**
	 * Instantiated conditions.
	 */
	private static List<IDomainUpgradeCondition> conditions = null;

	/**
	 * Returns the list of {@link IDomainUpgradeCondition} contributed to the
	 * extension point. The conditions are instantiated on first access.
	 * @return List of conditions.
	 */
	public static synchronized List<IDomainUpgradeCondition> getConditions() {
		// The list is built once and cached for the life of the class, so contributions that
		// appear later are not picked up. The method is synchronized so that concurrent first
		// calls do not build the list twice.
		if( conditions == null ) {
			List<IDomainUpgradeCondition> list = new ArrayList<IDomainUpgradeCondition>();
			for( PluginUtil.ClassInfo clinfo : readExtensions() ) {
				IDomainUpgradeCondition condition = 
					PluginUtil.instantiate(clinfo.pluginId, clinfo.className, IDomainUpgradeCondition.class);
				// A null from instantiate drops only that contribution; the other conditions are
				// still loaded.
				if( condition != null ) {
					list.add( condition );
				}
			}
			// The cached list is shared by every caller, so it is handed out read-only.
			conditions = Collections.unmodifiableList(list);
		}
		return conditions;
	}
	
	/**
	 * Checks all the registered {@link IDomainUpgradeCondition}s and returns an overall result. 
	 * @param wlsInstall The WLS install for which upgrades are to be checked.
	 * @param domainLocation The location of the domain to check.
	 * @return a {@link IDomainUpgradeCondition.Result} indicating the outcome. 
	 */
	public static IDomainUpgradeCondition.Result checkConditions(WebLogicServerInstall wlsInstall, File domainLocation) {
		// Starts from the weakest result, so with no conditions, or all of them failing, the
		// answer is NO_UPGRADE_NEEDED.
		IDomainUpgradeCondition.Result result = IDomainUpgradeCondition.Result.NO_UPGRADE_NEEDED;
		for( IDomainUpgradeCondition condition : getConditions() ) {
			// A condition that throws is logged and contributes nothing, so it can never raise the
			// overall result.
			try {
				result = result.merge( condition.check(wlsInstall, domainLocation) );
			} catch( Exception e ) {
				WlsCorePlugin.logException(e);
			}
		}
		return result;
	}

	private static List<PluginUtil.ClassInfo> readExtensions() {
		List<PluginUtil.ClassInfo> extensions = new ArrayList<PluginUtil.ClassInfo>();
		for( IConfigurationElement element : PluginUtil.getTopLevelElements(
				PluginUtil.findExtensions("com.bea.workshop.wls.core", EXTENSION_POINT_ID )) ) {
			// The contributor's name is kept so that the class is loaded from the plug-in that
			// declared it.
			String pluginId = element.getContributor().getName();
			if( element.getName().equals(EL_CONDITION) ) {
				try {
					// An element without a class attribute is skipped silently, and the other
					// contributions are still read.
					String className = PluginUtil.findRequiredAttribute(element, ATTR_CLASS);
					extensions.add( new PluginUtil.ClassInfo(pluginId,className) );
				} catch( PluginUtil.InvalidExtensionException e ) {
					// ignore invalid contributions
				}
			}
		}
		return extensions;
	}
}
