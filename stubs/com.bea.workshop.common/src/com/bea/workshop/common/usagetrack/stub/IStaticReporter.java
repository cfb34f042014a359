// Stand-in for the plug-in com.bea.workshop.common (not available): members that com.bea.workshop.wls.core calls.
package com.bea.workshop.common.usagetrack.stub;

/** Reports usage figures that can be read off the workspace at any time. */
public interface IStaticReporter {

  void report();
}
