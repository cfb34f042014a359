// Stand-in for WebLogic Server (not available): the client side of its t3 management protocol.
package weblogic.management.remote.t3;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;

/**
 * Connects JMX clients to the stand-in server at service:jmx:t3://host:port/...: it asks the
 * server at /standin/jmx for the address of its JMX connector and connects there, with the
 * credentials of the environment.
 */
public final class ClientProvider implements JMXConnectorProvider {

  public JMXConnector newJMXConnector(final JMXServiceURL url, final Map<String, ?> environment) throws IOException {
    if (!"t3".equals(url.getProtocol())) {
      throw new MalformedURLException("Not a t3 address: " + url);
    }
    // Unlike WebLogic's provider, which speaks t3 to the server itself, this fetches another JMX
    // address over plain HTTP and connects there.
    final InputStream in = new URL("http", url.getHost(), url.getPort(), "/standin/jmx").openStream();
    final String address;
    try {
      address = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
    } finally {
      in.close();
    }
    return JMXConnectorFactory.newJMXConnector(new JMXServiceURL(address), environment);
  }
}
