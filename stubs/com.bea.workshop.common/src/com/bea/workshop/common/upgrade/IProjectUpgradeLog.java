// Stand-in for the plug-in com.bea.workshop.common (not available): members that com.bea.workshop.wls.core calls.
package com.bea.workshop.common.upgrade;

/** The upgrades that ran on a project. */
public interface IProjectUpgradeLog {

  /** The last run of the participant on the project, or null if it never ran. */
  Entry findLastLogEntry(String participantClassName);

  interface Entry {

    String getParticipantClassName();

    long getTimestamp();
  }
}
