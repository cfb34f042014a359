// Stand-in for the plug-in com.bea.workshop.common (not available): members that com.bea.workshop.wls.core calls.
package com.bea.workshop.common.wtp.java.core.libprov;

/** The configuration of a provider's install or uninstall operation. */
public interface IOperationConfig {
}
