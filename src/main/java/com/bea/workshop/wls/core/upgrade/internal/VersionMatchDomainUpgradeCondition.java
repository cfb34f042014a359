/*
 * Decides whether a server domain must be upgraded by comparing major version numbers. check reads
 * the domain version from the "domain-version" element of config/config.xml. If that file is
 * absent, it reads the ConfigurationVersion attribute on the root of a config.xml directly in the
 * domain directory. It reports UPGRADE_REQUIRED only when the server install's major version is
 * higher, and a domain with neither file needs no upgrade.
 */
package com.bea.workshop.wls.core.upgrade.internal;

import com.bea.workshop.common.util.DomUtil;
import com.bea.workshop.wls.core.WebLogicServerInstall;
import com.bea.workshop.wls.core.upgrade.IDomainUpgradeCondition;

import java.io.File;

public final class VersionMatchDomainUpgradeCondition implements IDomainUpgradeCondition {
    private static final String CONFIG_XML_PATH = "config/config.xml";
    private static final String CONFIG_XML_PATH_IN_8_1 = "config.xml";

    private static final String EL_DOMAIN_VERSION = "domain-version";
    private static final String ATTR_CONFIGURATION_VERSION = "ConfigurationVersion";
    
    public Result check( 
        final WebLogicServerInstall serverInstall, 
        final File domainLocation ) 
    {
        File configXmlFile = new File( domainLocation, CONFIG_XML_PATH );
        
        String domainVersion = null;
        
        if( configXmlFile.exists() )
        {
            domainVersion = 
                DomUtil.text( DomUtil.element( DomUtil.root( configXmlFile ),
                EL_DOMAIN_VERSION ) );
        }
        else
        {
            // In this layout, config.xml sits directly in the domain directory and holds the
            // version as a root attribute rather than a child element.
            configXmlFile = new File( domainLocation, CONFIG_XML_PATH_IN_8_1 );
            
            if (!configXmlFile.exists()) {
                return IDomainUpgradeCondition.Result.NO_UPGRADE_NEEDED;
            }
            
            domainVersion = DomUtil.root( configXmlFile ).getAttribute( ATTR_CONFIGURATION_VERSION );
        }
        
        if( canUpgrade( serverInstall.getVersion().getVersionString(), domainVersion ) )
        {
            return IDomainUpgradeCondition.Result.UPGRADE_REQUIRED;
        }
        
        return IDomainUpgradeCondition.Result.NO_UPGRADE_NEEDED;
    }
    
    private boolean canUpgrade(
        String runtimeVersion,
        String domainVersion )
    {
        int dotIndex = runtimeVersion.indexOf( '.' );
        
        if( dotIndex > 0 )
        {
            runtimeVersion = runtimeVersion.substring( 0, dotIndex );
        }
        
        dotIndex = domainVersion.indexOf( '.' );
        
        if( dotIndex > 0 )
        {
            domainVersion = domainVersion.substring( 0, dotIndex );
        }
        
        try
        {
            int runtimeMajor = Integer.parseInt( runtimeVersion );
            int domainMajor = Integer.parseInt( domainVersion );
            return runtimeMajor > domainMajor;
        }
        catch( NumberFormatException e )
        {
            return false;
        }
    }
}
