package com.bea.workshop.wls.core.server.internal;

/** An interface that should be implemented if you want to get notified with server state changes */
public interface IServerStateListener {
	/**
	 * called each time when a server state is changed.  
	 * implementer can query for server state and react to state changes
	 */
	public void serverStateChanged();

}
