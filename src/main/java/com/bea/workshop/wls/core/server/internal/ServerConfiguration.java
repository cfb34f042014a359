/*
 * Reads a WebLogic domain's configuration file and turns it into a ServerInfo plus flags the
 * tooling can poll. The constructor calls parse(), which prefers config/config.xml (parsed by
 * parseDiabloConfig) and falls back to a root-level config.xml (parsed by parseEightOneConfig);
 * with neither present it throws. It then checks the server's listen address against a snapshot of
 * this machine's network interfaces to decide whether the server is remote, and stores all results
 * at once through setAll. Callers keep the instance and call refresh(), which compares file
 * timestamps and layout and returns either this or a freshly parsed replacement, so callers must
 * always use the returned object.
 */
package com.bea.workshop.wls.core.server.internal;

import com.bea.workshop.wls.core.server.CorePlugin;
import com.bea.workshop.wls.core.server.ServerInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ServerConfiguration
{
   /**
    * Snapshot of this machine's network interfaces, taken once when the class is initialized;
    * interfaces added later are not seen by isLocalHost, isLoopback or getNonLoopbackLocalHost.
    */
   private static final NetworkInterface[] NET_INTERFACES = prepareNetInterfaceList();
   
   private final IPath domainPath;
   private ServerInfo info;
   private boolean serverRemote;
   /**
    * Modification time of whichever config file the last parse read; refresh compares it with the
    * file's current timestamp to decide whether to reparse.
    */
   private long lastModified;
   /**
    * True when the data came from config/config.xml and false when it came from the root-level
    * config.xml; refresh uses it to notice that the layout on disk has switched.
    */
   private boolean diabloVersion;
   
   public ServerConfiguration(IPath domain) throws CoreException
   {
      // fails fast on a null domain path
      domain.hashCode();
      this.domainPath = domain;
      // Parsing happens inside the constructor, so a constructed instance always holds parsed
      // data; any failure surfaces as a CoreException and no instance is produced.
      parse();
   }

   public ServerInfo getServerInfo()
   {
      return info;
   }
   
   public boolean isServerRemote()
   {
      return serverRemote;
   }
   
   public long getLastModified()
   {
      return this.lastModified;
   }
   
   public IPath getDomainPath()
   {
      return this.domainPath;
   }
   
   public boolean isDiablo()
   {
      return diabloVersion;
   }
   
   /**
    * Writes all four parse results in one call under the instance lock, so they are assigned
    * together rather than one by one from parse().
    */
   private synchronized void setAll(ServerInfo info, boolean serverRemote, boolean diablo, long lastModified)
   {
      this.info = info;
      this.lastModified = lastModified;
      this.serverRemote = serverRemote;
      this.diabloVersion = diablo;
   }
   /**
    * Refreshes this configuration if the passed domain path
    * equals the stored one, otherwise parses a new configuration
    * for the passed domain.
    */
   public ServerConfiguration refresh(IPath domain) throws CoreException
   {
      // Same null check as in the constructor: a null path throws before the comparison.
      domain.hashCode();
      if (this.domainPath.equals(domain))
      {
         return refresh();
      }
      else
      {
         return new ServerConfiguration(domain);
      }
   }
   
   
   /**
    * Will reload and parse config.xml in case it has been
    * sufficiently changed or just return the stored info,
    * if config has not changed at all. You always have to
    * ask for new info and assignment to avoid race conditions
    * inside this class.
    * <br>
    * Comparison is trivial: timestamp changed, config changed.
    * @return Fresh <code>ServerConfiguration</code> if reparsing of
    * <code>config.xml</code> was determined to be needed, otherwise
    * <code>this</code>.
    */
   public ServerConfiguration refresh() throws CoreException
   {
      final File file = new File(domainPath.toFile(), "config/config.xml");
      final File oldFile = new File(domainPath.toFile(), "config.xml");
      final ServerConfiguration result;
      // The config/config.xml layout is checked first and wins whenever it exists. Example: if the
      // last parse read root-level config.xml (diablo false) and config/config.xml has since
      // appeared, isDiablo() is false and a new configuration is built.
      if (file.exists())
      {
         if (isDiablo() && lastModified == file.lastModified()) 
         {
            // no need to reparse
            result = this;
         }
         else
         {
            // need new parse
            result = new ServerConfiguration(domainPath);
         }
      }
      else if (oldFile.exists())
      {
         // The reverse case: the previous data came from config/config.xml, which is now gone, so
         // the root-level file must be read even when its timestamp happens to match.
         if (isDiablo() || lastModified != oldFile.lastModified()) 
         {
            // need new parse
            result = new ServerConfiguration(domainPath);
         }
         else
         {
            // no need to reparse
            result = this;
         }
      }
      else
      {
         // Neither file exists; the new constructor's parse() throws the structure error, so this
         // path ends in a CoreException rather than returning stale data.
         result = new ServerConfiguration(domainPath);
      }
    
      return result;
   }
   
   /**
    * Parses the domain's config.xml and stores the data.
    */
   @SuppressWarnings({"null"})
   protected void parse() throws CoreException
   {
      // The try only catches RuntimeException, so the IllegalArgumentException the parse helpers
      // throw for a missing server name is rewrapped here as a CoreException; CoreExceptions from
      // the helpers or the missing-file branch pass through unchanged.
      try
      {
         final File file = new File(domainPath.toFile(), "config/config.xml");
         final File oldFile = new File(domainPath.toFile(), "config.xml");
         long lastModified = -1;
         ServerInfo serverInfo = null;
         boolean diablo = false;
         
         if (file.exists())
         {
            lastModified = file.lastModified();
            serverInfo = parseDiabloConfig(file);
            diablo= true;
         }
         else if (oldFile.exists())
         {
            lastModified = oldFile.lastModified();
            serverInfo = parseEightOneConfig(oldFile);
            diablo = false;
         }
         else
         {
            final String msg = CorePlugin.getString("errorServerConfigStructure");
            throw new CoreException(CorePlugin.createErrorStatus(msg));
         }
         
         // serverInfo is non-null here because both branches that reach this line assign it and
         // the third throws; a listen address that matches none of the local interface addresses
         // marks the server as remote.
         final boolean serverRemote= !isLocalHost(serverInfo.getHostName());
         setAll(serverInfo, serverRemote, diablo, lastModified);
      }
      catch (final RuntimeException re)
      {
         final String msg = CorePlugin.getString("errorServerConfigRuntimeException");
         throw new CoreException(CorePlugin.createErrorStatus(msg, re));
      }
   }
   
   /**
    * Parse diablo domain configs.
    */
   @SuppressWarnings({"null"})
   protected ServerInfo parseDiabloConfig(File configFile) throws CoreException
   {
      // Defaults survive when the file has no matching element or when a port does not parse as an
      // integer.
      int portNumber = 7001;  // a default value.
      int httpsPortNumber = 7002; // a default value.
      boolean sslEnabled = false;    // Default, un-secured mode.
      String domainName = null;
      String serverName = null; // the name of the default server 
      String hostName = "localhost";  // finding the listen address of default admin server
      String confVersion = null;
      
      // Only direct children of the document root are examined; both the "con:"-prefixed and
      // unprefixed spellings of each element name are accepted in the checks below.
      Element root = parse(configFile);
      NodeList dnodes = root.getChildNodes();
      
      // Collect the admin server name before the server name
      String adminServerName = null;
      // First pass finds the admin server name before any server element is read, so the order of
      // elements in the file does not matter; if the name appears more than once, the last one
      // wins.
      for (int i = 0; i < dnodes.getLength(); i++) {
    	  Node dnode = dnodes.item(i);
    	  if (dnode.getNodeType() != Node.ELEMENT_NODE)
              continue;
    	  final String dname = dnode.getNodeName();
          if (dname != null) {
              if (dname.equals("con:admin-server-name") || dname.equals("admin-server-name")) {
            	  adminServerName = dnode.getTextContent();
              }
          }
      }
      // Without an admin server name no server can be chosen; this IllegalArgumentException
      // becomes a CoreException in parse().
      if(adminServerName == null) {
          // couldn't find name of default admin server
    	  final String msg = CorePlugin.getString("errorServerConfigMissingName");
          throw new IllegalArgumentException(msg);
      }
            
      // Second pass reads domain name, configuration version and the settings of the server whose
      // name equals the admin server name.
      for (int i = 0; i < dnodes.getLength(); i++)
      {
    	  Node dnode =  dnodes.item(i);
          if (dnode.getNodeType() != Node.ELEMENT_NODE)
              continue;
    	  final String dname = dnode.getNodeName();
          if (dname == null) {
        	  continue;
          }
          if (dname.equals("con:name") || dname.equals("name")) {
        	  domainName = dnode.getTextContent();
          }
          else if (dname.equals("con:configuration-version") || dname.equals("configuration-version")) {
        	  confVersion = dnode.getTextContent();
          }
          else if (dname.equals("con:server") || dname.equals("server")) {
        	  NodeList snodes = dnode.getChildNodes();
        	  for(int j =0 ; j < snodes.getLength(); j++){
        		  Node snode =  snodes.item(j);
                  if (snode.getNodeType() != Node.ELEMENT_NODE) 
                      continue;
        		  final String sname = snode.getNodeName();
                  if (sname.equals("con:name") || sname.equals("name")) {
                	  // Get the server name
                	  String val = snode.getTextContent();
                	  // A server whose name differs from the admin server name is logged at info
                	  // level and the break skips the rest of that server's children.
                	  if(!val.equals(adminServerName)) {
                		 // Only care about default admin server
                		 IStatus status = CorePlugin.createWarnStatus(
                				"Multiple servers found in domain configuration " 
                				+ configFile.getAbsolutePath() + ". Workshop only supports deploy to admin server " + adminServerName);
                		 CorePlugin.getLevelLog().logInfo(status);
                		 break;
                	  }
                	  serverName = snode.getTextContent();
                  }
                  else if (sname.equals("con:listen-address") || sname.equals("listen-address")) {
                	  // An empty listen address falls back to "localhost", which is also the value
                	  // kept when no listen-address element is present.
                	  hostName = snode.getTextContent();
                      if (hostName == null || hostName.length() == 0)
                          hostName = "localhost";
                  }
                  else if (sname.equals("con:listen-port") || sname.equals("listen-port")) {
                	  String port = snode.getTextContent();
                      // An empty port keeps the default; a non-numeric value such as "abc" throws
                      // NumberFormatException, which is swallowed, so 7001 stays.
                      if(port.length() !=0)
                      {
                	      try{
                            portNumber = Integer.parseInt(port);
                          }catch(NumberFormatException e){}
                      }
                  }
                  else if (sname.equals("con:ssl") || sname.equals("ssl")) {
                	  // The HTTPS port and enabled flag sit one level deeper, inside the ssl
                	  // element of the server.
                	  NodeList schildnodes =  snode.getChildNodes();
                	  for(int k = 0; k< schildnodes.getLength(); k++) {
                		  Node schildnode = schildnodes.item(k);
                          if (schildnode.getNodeType() != Node.ELEMENT_NODE)
                              continue;
                		  String schildname = schildnode.getNodeName();
                          if (schildname.equals("con:listen-port") || schildname.equals("listen-port")) {
                        	  final String httpsPort = schildnode.getTextContent();
                              if(httpsPort.length() !=0)
                              {
                                  try
                                  {
                                      httpsPortNumber = Integer.parseInt(httpsPort);
                                  } 
                                  catch(NumberFormatException e){}
                              }
                          }
                          else if (schildname.equals("con:enabled") || schildname.equals("enabled")) {
                        	  String sslFlag = schildnode.getTextContent();
                              // Only the exact strings "true" and "TRUE" enable SSL; "True" or "
                              // true" leave it disabled.
                              if (sslFlag != null && ("true".equals(sslFlag) || "TRUE".equals(sslFlag)))
                              {
                                  sslEnabled = true;
                              }
                          }
                	  }
                  }
        	  }
          } 
      }
      // serverName stays null when no server element carries a name equal to the admin server
      // name.
      if (serverName == null)
      {
    	  final String msg = CorePlugin.getString("errorServerConfigMissingName");
    	  throw new IllegalArgumentException(msg);
      }
      // The HTTPS port is only passed on when SSL is enabled. Example: ssl enabled "true" with
      // listen-port 7443 yields 7443; with enabled absent, the value is -1 even if a port was
      // given.
      return new ServerInfo(serverName, domainName, hostName, portNumber, sslEnabled ? httpsPortNumber : -1, confVersion);
   }
   
   /**
    * Extract required domain and server name
    */
   @SuppressWarnings({"null"})
   protected ServerInfo parseEightOneConfig(final File configFile) throws CoreException
   {

	  int portNumber = 7001;  // a default value.
      int httpsPortNumber = 7002; // a default value.
      boolean sslEnabled = false;    // Default, un-secured mode.
      String domainName = null;
      String serverName = null;
      String hostName = null;
      
	   InputStream in = null;
       // Non-validating parser with external entity handling turned off, matching the setup used
       // in parse(File).
       DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
       factory.setValidating(false);
       disableExternalEntities(factory);

       try
       {
		   final DocumentBuilder docBuilder = factory.newDocumentBuilder();
	       in = new BufferedInputStream(new FileInputStream(configFile));
	
	       // The stream is opened inside the try so the finally block can close it however parsing
	       // ends.
	       Node rootNode = docBuilder.parse(in).getDocumentElement();
	       
	       // find domain name
	       NamedNodeMap attr = rootNode.getAttributes();
	       // The domain name is the root element's Name attribute; if it is missing, getNamedItem
	       // returns null, the next line throws NullPointerException, and the catch below reports
	       // it as an invalid or inaccessible configuration.
	       final Node domainNameNode = attr.getNamedItem("Name");
	       domainName = domainNameNode.getNodeValue();
	       
	      // find server name, listen port...
	      NodeList nodes = rootNode.getChildNodes();
	      for (int i = 0; i < nodes.getLength(); i++) 
	      {
	         Node node = nodes.item(i);
	         if (node.getNodeType() != Node.ELEMENT_NODE)
	         {
	             continue;
	         }
	         
	         Element el = (Element) node;
	         String elName = el.getNodeName();
	         // Each Server child overwrites the server name and host; unlike the other format, no
	         // admin-server filtering happens here.
	         if (elName.equals("Server"))
	         {	        	 
	            // getAttribute returns an empty string for a missing attribute, so a Server
	            // element without Name sets serverName to "" rather than leaving it null.
	            serverName = el.getAttribute("Name");
	            
	            // As in the other format, an absent or empty ListenAddress becomes "localhost".
	            hostName = el.getAttribute("ListenAddress");
                if (hostName.length() == 0)
                   hostName = "localhost";

	            final String portStr = el.getAttribute("ListenPort");
	            
	            // Reset for each Server element, so with several Server elements the last one's
	            // port, address and SSL settings win.
	            portNumber = 7001;
	            httpsPortNumber = 7002;
	            sslEnabled = false;
	            if (portStr.length() != 0)
	            {
	                try
	                {
	                    portNumber = Integer.parseInt(portStr);
	                } 
	                catch (NumberFormatException nfe)
	                {
	                }
	            }
	            
	            // See if SSL enabled.
	            NodeList cnodes = el.getChildNodes();
	            for (int j = 0; j < cnodes.getLength(); j++)
	            {
	               Node cnode = cnodes.item(j);
	               if (cnode.getNodeType() != Node.ELEMENT_NODE)
	               {
	                 continue;
	               }
	               
	               Element childElement = (Element) cnode; 
	               // Only a direct SSL child of the Server element supplies the HTTPS port and the
	               // Enabled flag; the flag check accepts "true" or "TRUE" exactly.
	               if (childElement.getNodeName().equals("SSL"))
	               {
	                  final String httpsPort = childElement.getAttribute("ListenPort");
	                  if (httpsPort.length() != 0)
	                  {
	                      try
	                      {
	                          httpsPortNumber = Integer.parseInt(httpsPort);
	                      } catch (NumberFormatException nfe)
	                      {
	                      }
	                  }
	                  
	                  String sslFlag = childElement.getAttribute("Enabled");
	                  if (sslFlag != null && ("true".equals(sslFlag) || "TRUE".equals(sslFlag)))
	                  {
	                      sslEnabled = true;
	                  }
	               }
	            }
	         }       
	      } 
       }
       catch (Exception ex)
       {
          // Every failure inside the try, including parser setup, I/O, malformed XML and runtime
          // exceptions, is reported with the same invalid-or-inaccessible message and the cause
          // attached.
          final String msg = CorePlugin.getString("errorServerConfigInvalidOrInaccessible");
          throw new CoreException(CorePlugin.createErrorStatus(msg, ex));
       }
       finally
       {
          try
          {
             if (in != null)
             {
                in.close();
             }
          } 
          catch (IOException e)
          {
          }
       }
       
       // Reached with a null name only when the file has no Server element at all.
       if (serverName == null)
       {
          final String msg = CorePlugin.getString("errorServerConfigMissingName");
          throw new IllegalArgumentException(msg);
       }
       
       // The configuration version is passed as null because this format is not read for it.
       final ServerInfo result = new ServerInfo(serverName, domainName, hostName, portNumber, 
                                                 sslEnabled ? httpsPortNumber : -1, null);
       
       return result;
   }
   
   /**
    * Initialize list of usable network interfaces.
    * <p>
    * Failures while enumerating the interfaces are printed and ignored.
    */
   private static NetworkInterface[] prepareNetInterfaceList()
   {
      // Stays null if enumeration throws, so the loop below adds nothing and the array is empty.
      Enumeration interfaces = null;
      try
      {
         interfaces = NetworkInterface.getNetworkInterfaces();
      } 
      catch (final Exception e)
      {
         e.printStackTrace();
      }
      
      final List<NetworkInterface> nets = new ArrayList<NetworkInterface>();
      while (interfaces != null && interfaces.hasMoreElements())
      {
         final NetworkInterface networkInterface = (NetworkInterface) interfaces.nextElement();
         nets.add(networkInterface);
      }
      // An empty array makes isLocalHost and isLoopback return false and getNonLoopbackLocalHost
      // return null for every input.
      return nets.toArray(new NetworkInterface[nets.size()]);
   }

   public static boolean isLocalHost(String hostname)
   {
      for (int i = 0; i < NET_INTERFACES.length; i++)
      {
         final Enumeration addresses = NET_INTERFACES[i].getInetAddresses();
         while (addresses.hasMoreElements())
         {
            final InetAddress address = (InetAddress) addresses.nextElement();
            // getHostName may perform a reverse name lookup, so this check can be slower than the
            // IP comparison before it.
            if (address.getHostAddress().equals(hostname))
            {
               return true;
            }
            if (address.getHostName().equals(hostname))
            {
               return true;
            }
         }
      }
      return false;
   }
   
   /**
    * Same matching rules as isLocalHost, but non-loopback addresses are skipped.
    */
   static boolean isLoopback(String hostname)
   {
      for (int i = 0; i < NET_INTERFACES.length; i++)
      {
         final Enumeration addresses = NET_INTERFACES[i].getInetAddresses();
         while (addresses.hasMoreElements())
         {
            final InetAddress address = (InetAddress) addresses.nextElement();
            if (!address.isLoopbackAddress())
            {
               continue;
            }
            if (address.getHostAddress().equals(hostname))
            {
               return true;
            }
            if (address.getHostName().equals(hostname))
            {
               return true;
            }
         }
      }
      return false;
      
   }
   
   /**
    * Returns the host name of the first non-loopback address in interface enumeration order, or
    * null if every address is loopback.
    */
   static String getNonLoopbackLocalHost()
   {
      for (int i = 0; i < NET_INTERFACES.length; i++)
      {
         final Enumeration addresses = NET_INTERFACES[i].getInetAddresses();
         while (addresses.hasMoreElements())
         {
            final InetAddress address = (InetAddress) addresses.nextElement();
            if (!address.isLoopbackAddress())
            {
               return address.getHostName();
            }
         }
      }
      return null;
   }
   
   /**
    * Precondition: the path must name an existing, readable regular file; a directory or missing
    * path ends at the errorPathInvalid exception below, and an unreadable file gets its own
    * message.
    */
   public static final Element parse(final File f) throws CoreException
   {
      if (f.exists() && f.isFile())
      {
         if (!f.canRead())
         {
            final String msg = CorePlugin.getString("errorServerConfigInaccessible", f.getPath());
            throw new CoreException(CorePlugin.createErrorStatus(msg));
         }
         
         InputStream in = null;
         try
         {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setValidating(false);
            disableExternalEntities(factory);
            final DocumentBuilder builder = factory.newDocumentBuilder();
            in = new BufferedInputStream(new FileInputStream(f));
            // Returns the document's root element; each checked parser failure type is mapped to
            // its own CoreException message below, and errors while closing the stream are
            // ignored.
            final Document document = builder.parse(in);
            return document.getDocumentElement();
         }
         catch (final ParserConfigurationException pce)
         {
            final String msg = CorePlugin.getString("errorServerConfigParserSetup");
            throw new CoreException(CorePlugin.createErrorStatus(msg, pce));
         }
         catch (final SAXException saxe)
         {
            final String msg = CorePlugin.getString("errorServerConfigElement");
            throw new CoreException(CorePlugin.createErrorStatus(msg, saxe));
         }
         catch (final IOException ioe)
         {
            final String msg = CorePlugin.getString("errorServerConfigInvalidOrInaccessible");
            throw new CoreException(CorePlugin.createErrorStatus(msg, ioe));
         }
         finally
         {
            if (in != null)
            {
               try
               {
                  in.close();
               }
               catch (IOException ioe)
               {
               }
            }
         }
      }      
      final String msg = CorePlugin.getString("errorPathInvalid", f.getPath());
      throw new CoreException(CorePlugin.createErrorStatus(msg));
   }

   /**
    * Keeps the parser from resolving external entities and DTDs.
    */
   private static void disableExternalEntities(final DocumentBuilderFactory factory)
   {
      // The three setFeature calls share one try, so if the parser rejects one, the later ones are
      // not attempted; setExpandEntityReferences below runs in every case.
      try
      {
         factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      }
      catch (final ParserConfigurationException e)
      {
         // the parser does not support these features
      }
      factory.setExpandEntityReferences(false);
   }
}
