package com.bea.workshop.wls.core.server;

/**
 * Immutable value holder; the constructor stores its arguments without checking them.
 */
public class ServerInfo
{
  /**
   * The value to use when a port is disabled
   */
  public static final int PORT_DISABLED = -1;

  private final String serverName;
  private final String domainName;
  private final String hostName;
  /**
   * Either port may be PORT_DISABLED (-1) rather than a real port number.
   */
  private final int portNumber;
  private final int httpsPort;
  /**
   * Returned by getConfigVersion; set from the constructor's version argument.
   */
  private final String confVersion;

  /**
   * @param serverName
   * @param domainName
   * @param hostName
   * @param portNumber
   * @param httpsPort
   * @param version
   */
  public ServerInfo(
    final String serverName,
    final String domainName,
    final String hostName,
    final int portNumber,
    final int httpsPort,
    final String version )
  {
    this.serverName = serverName;
    this.domainName = domainName;
    this.hostName = hostName;
    this.portNumber = portNumber;
    this.httpsPort = httpsPort;
    this.confVersion = version;
  }

  /**
   * Get the name of the WebLogic domain
   */
  public String getDomainName()
  {
    return this.domainName;
  }

  /**
   * Get the name of the WebLogic host
   */
  public String getHostName()
  {
    return this.hostName;
  }

  /**
   * Get the WebLogic server port
   */
  public int getPortNumber()
  {
    return this.portNumber;
  }

  /**
   * Get the WebLogic server https port
   */
  public int getHttpsPort()
  {
    return this.httpsPort;
  }

  /**
   * Get the name of the WebLogic server
   */
  public String getServerName()
  {
    return this.serverName;
  }

  /**
   * Get the configuration version of the WebLogic server
   */
  public String getConfigVersion()
  {
    return this.confVersion;
  }

}
