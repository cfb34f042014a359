/*
 * Mutable holder of one EJB's names, interface classes, JNDI name, source jar and bean-kind flags,
 * filled from the remote-side constructor arguments.
 */
package com.bea.workshop.wls.core.server;

/**
 * Contains the EJB properties of an EJB such as the home and remote interface classes
 */
public class EJBProperty {
	public String ejbName;
	public String localHomeName;
	public String remoteHomeName;
	public String jarFile;
	public String jndiNameLocal;
	public String jndiNameRemote;
	/**
	 * Starts as true and the constructor never changes it.
	 */
	public boolean remote = true;
	public boolean sessionBean = false;
	public boolean entityBean = false;
	public String remoteClassName;
	public String localClassName;

	/**
	 * remoteHome is stored in remoteHomeName; localHomeName and jndiNameLocal are not set here, so
	 * they stay null until assigned directly.
	 */
	public EJBProperty(final String ejbName,
	                   final String remoteHome,
	                   final String remoteClassName,
	                   final String localClassName,
	                   final String jndiNameRemote,
	                   final String jarFile,
	                   final boolean isSessionBean,
	                   final boolean isEntityBean) {
		this.ejbName = ejbName;
		this.remoteHomeName = remoteHome;
		this.remoteClassName = remoteClassName;
		this.localClassName = localClassName;
		this.jndiNameRemote = jndiNameRemote;
		this.jarFile = jarFile;
		this.sessionBean = isSessionBean;
		this.entityBean = isEntityBean;
	}


}
