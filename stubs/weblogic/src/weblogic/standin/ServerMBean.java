// Stand-in for WebLogic Server (not available): the management interface of the stand-in server.
package weblogic.standin;

/** What the stand-in server offers through JMX, as the MBean com.bea:Name=Server,Type=StandIn. */
public interface ServerMBean {

  String getName();

  String getDomainName();

  String[] getApplications();

  void deploy(String name, String path) throws Exception;

  /** Redeploys the application, or only the named modules of it. */
  void redeploy(String name, String[] modules) throws Exception;

  void undeploy(String name) throws Exception;

  void shutdown();
}
