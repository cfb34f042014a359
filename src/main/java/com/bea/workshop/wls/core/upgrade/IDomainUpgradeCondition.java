package com.bea.workshop.wls.core.upgrade;

import com.bea.workshop.wls.core.WebLogicServerInstall;

import java.io.File;

/**
 * Interface for classes that can check the upgrade condition of a domain
 */
public interface IDomainUpgradeCondition {

	public enum Result {
		/**
		 * merge relies on the ranks being 1 to 3 in increasing strength.
		 */
		NO_UPGRADE_NEEDED(1),UPGRADE_AVAILABLE(2),UPGRADE_REQUIRED(3);
		
		private int rank;
		Result(int rank) {
			this.rank = rank;
		}

		/**
		 * Merges two {@link Result} by reporting a stronger result.
		 * @param result The {@link Result} to merge with this one.
		 * @return The resulting {@link Result}.
		 */
		public Result merge(Result result) {
			// The higher rank wins, so merge order does not matter. For example, AVAILABLE(2)
			// merged with REQUIRED(3) gives max 3, which is REQUIRED.
			int maxRank = Math.max(rank, result.rank);
			if( maxRank == 1 ) {
				return NO_UPGRADE_NEEDED;
			} else if( maxRank == 2 ) {
				return UPGRADE_AVAILABLE;
			} 
			return UPGRADE_REQUIRED;
		}
	}
	
	/**
	 * Checks if an upgrade condition is met. 
	 * @param wlsInstall The WLS install for which upgrades are to be checked.
	 * @param domainLocation The location of the domain to check.
	 * @return a {@link Result} with the outcome of the check. 
	 */
	public Result check(WebLogicServerInstall wlsInstall, File domainLocation);
}
