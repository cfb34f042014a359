/*
 * Holds an administrator's user name and password as an immutable pair.
 */
package com.bea.workshop.wls.core.server;

/**
 * The user name and password of a server's administrator.
 */
public class CredentialInfo
{
	private final String username;
	private final String password;

	public CredentialInfo(String username, String password)
	{
		this.username = username;
		this.password = password;
	}

	public String getUsername()
	{
		return username;
	}

	public String getPassword()
	{
		return password;
	}
}
