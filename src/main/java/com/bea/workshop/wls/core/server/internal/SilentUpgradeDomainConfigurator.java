/*
 * Upgrades an existing WebLogic domain. It fills a bundled response template with details of that
 * domain, writes the result as a response file inside the domain, and runs the upgrade tool
 * silently in a terminal, waiting until it exits. initialize binds the runtime and its adapter and
 * clears the domain path, so setDomainPath must be called before apply. apply first builds the
 * response file through configResponseFile, then passes it to execute, which launches the tool
 * from the domain directory. Runtime exceptions from either step are turned into a CoreException.
 */
package com.bea.workshop.wls.core.server.internal;

import com.bea.workshop.common.util.system.ExecHelper;
import com.bea.workshop.common.util.system.RuntimeResponse;
import com.bea.workshop.wls.core.server.CorePlugin;
import com.bea.workshop.wls.core.server.IWeblogicDomainUpgrade;
import com.bea.workshop.wls.core.server.IWeblogicServerRuntime;
import com.bea.workshop.wls.core.server.ServerInfo;
import com.bea.workshop.wls.core.server.internal.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.wst.server.core.IRuntime;

/**
 * This domain upgrader class generates a response file in the domain directory
 * and runs the WebLogic upgrade tool in silent mode with it.
 */
@SuppressWarnings({"SpellCheckingInspection", "unused"})
public class SilentUpgradeDomainConfigurator implements IWeblogicDomainUpgrade
{
   // Falls back to "/" if the file.separator property is absent.
   private static final String SEPARATOR = System.getProperties().getProperty("file.separator", "/");
   // The upgrade script lives at <home>/common/bin/upgrade.<ext>, where ext is the platform script
   // extension.
   private static final String BIN_PATH = "common"+SEPARATOR+"bin";
   private static final String BIN_COMMAND = "upgrade";
   // Unlike the create flow, this log is written inside the domain directory.
   private static final String LOG_FILENAME = "upgrade_domain.log";
   private static final String RESPONSE_FILENAME = "response";
   private static final String RESPONSE_EXT = "xml";
   // Class-path resource containing the __NAME__ placeholders that configResponseFile fills in.
   private static final String FILENAME_RESPONSES_XML = "com/bea/workshop/wls/server/core/internal/responses.xml";


   private IRuntime runtime;
   private IWeblogicServerRuntime weblogic;
   // Empty until setDomainPath is called; it supplies the server configuration, the location of
   // the backup and response files, and the tool's working directory.
   private IPath domainPath = Path.EMPTY;

   public void initialize(IRuntime runtime, IProgressMonitor monitor)
   {
      assert(runtime != null);

      this.runtime = runtime;
      this.weblogic = (IWeblogicServerRuntime) runtime.loadAdapter(
            IWeblogicServerRuntime.class, monitor);
      // Clears any earlier path, so each initialize needs a fresh setDomainPath.
      domainPath = Path.EMPTY;
   }

   public void setDomainPath(IPath domainPath)
   {
      assert(domainPath != null);

      this.domainPath = domainPath;
   }

   public IPath getDomainPath()
   {
      return domainPath;
   }

   // Progress is 20 units for the response file and 85 for running the tool, on a task of 100;
   // done is called again in finally so the monitor is closed when an exception escapes.
   public void apply(IProgressMonitor monitor) throws CoreException
   {
      // apply the changes to the file system
      try
      {
         monitor.beginTask(CorePlugin.getString("msgWizardUpgradeDomain"), 100);
         monitor.subTask(CorePlugin.getString("msgWizardGenScript"));
         File response = configResponseFile(monitor);
         monitor.worked(20);
         monitor.subTask(CorePlugin.getString("msgWizardExecScript"));
         execute(monitor, response);
         monitor.worked(85);
         monitor.done();
      }
      catch(RuntimeException re)
      {
         // Only unchecked exceptions are wrapped; CoreExceptions from configResponseFile or
         // execute pass through unchanged.
         re.printStackTrace();
         throw new CoreException(CorePlugin.createErrorStatus("Exception!", re));
      }
      finally
      {
         monitor.done();
      }
   }

   // Builds the upgrade command with silent mode, domain type, the response path and a log inside
   // the domain. Unlike the create flow, the tool is given by its full path and the working
   // directory is the domain itself.
   private void execute(IProgressMonitor monitor, File response) throws CoreException
   {
      String[] cmd = null;
      String domainRoot = domainPath.toOSString();
      String responsePath = response.getAbsolutePath();
      String logPath = domainRoot + SEPARATOR + LOG_FILENAME;

      String wlHome = runtime.getLocation().toOSString();
      String termName = CorePlugin.getString("msgTerminalUpgradeDomain");
      String ext = CorePlugin.getScriptExtension();
      String command = wlHome + SEPARATOR + BIN_PATH + SEPARATOR + BIN_COMMAND + "." + ext;

      // @WEBLOGIC_HOME@/common/bin/upgrade.cmd -mode=silent -type=domain -responses=@FILE_PATH@/response.xml \
      // -log=@FILE_PATH@/upgrade_domain.log
      if (CorePlugin.IS_WINDOWS)
      {
         cmd = new String[] {
            "cmd.exe", "/C", "START", "\"" + termName + "\"",
            "/MIN", "/WAIT",
            "cmd.exe", "/C", "\"" + command + "\"",
            "-mode=silent",
            "-type=domain",
            "-responses="+responsePath,
            "-log="+logPath
         };
      }
      else if (CorePlugin.IS_UNIX)
      {
         cmd = new String[] {
            "xterm", "-T", termName, "-e",
            "sh", command,
            "-mode=silent",
            "-type=domain",
            "-responses="+responsePath,
            "-log="+logPath
         };
      }
      else
      {
         // Any OS other than Windows or Unix fails here, with Platform.getOS() included in the
         // message.
         String msg = CorePlugin.getString("errorWizardUnsupportedOS", Platform.getOS());
         throw new CoreException(CorePlugin.createErrorStatus(msg));
      }

      try
      {
         File execDir = new File(domainRoot);
         Thread.yield();

         RuntimeResponse res = ExecHelper.async(cmd, execDir, "Domain upgrade configurator");

         // wait until the upgrade tool has finished
         for(boolean done = res.isDone(); !done;)
         {
            try
            {
               // Loops until isDone reports true; an interrupt only causes the join to be
               // repeated.
               res.join();
               done = res.isDone();
            }
            catch(InterruptedException ie)
            {}
         }
      }
      catch(IOException ioe)
      {
         throw new CoreException(CorePlugin.createErrorStatus("Exception!", ioe));
      }
   }

   // Returns the first non-existent dir/name<i>.ext for i from 0 to 999 without creating it, for
   // example response0.xml and then response1.xml; used for both the backup zip name and the
   // response file.
   private static File getUniqueFile(File dir, String name, String ext) throws CoreException
   {
      File file = null;

      for(int i = 0; i < 1000; i++)
      {
         String filePath = name + i + "." + ext;

         file = new File(dir, filePath);
         if(!file.exists())
         {
            return file;
         }
      }

      String msg = CorePlugin.getString("errorFileCreation", name + "x." + ext);
      throw new CoreException(CorePlugin.createErrorStatus(msg));
   }

   // Reads the whole stream with the platform default charset in chunks of 1024 chars; read
   // returns -1 at the end, which stops the loop.
   private static StringBuffer read(InputStream is) throws IOException
   {
      Reader reader = new BufferedReader(new InputStreamReader(is));
      StringBuffer buffer = new StringBuffer();
      char[] buf = new char[1024];
      int count;

      while((count = reader.read(buf)) > 0)
      {
         buffer.append(buf, 0, count);
      }

      return buffer;
   }

   // Replaces only the first occurrence of token; for example, a__X__b with token __X__ and value
   // v becomes avb.
   private static void replace(StringBuffer buffer, String token, String value)
   {
      int start = buffer.indexOf(token);
      int end = token.length() + start;
      buffer.replace(start, end, value);
   }

   private File configResponseFile(IProgressMonitor monitor) throws CoreException
   {
      InputStream is = null;
      PrintStream ps = null;

      try
      {
         // The domain's existing configuration supplies the admin server name; if isDiablo reports
         // true, the upgrade is refused.
         ServerConfiguration config = new ServerConfiguration(domainPath); 
         if (config.isDiablo())
         {
            String msg = CorePlugin.getString("errorServerConfigUnknownVersion");
            throw new CoreException(CorePlugin.createErrorStatus(msg));
         }
         ServerInfo info = config.getServerInfo();
         // Only the name of this free file is used; it goes into the template, with the domain
         // path as the backup directory.
         File backup = getUniqueFile(domainPath.toFile(), "weblogic-domain-backup-", "zip");

         // load the response template from the class path
         ClassLoader cl = SilentUpgradeDomainConfigurator.class.getClassLoader();
         is = cl.getResourceAsStream(FILENAME_RESPONSES_XML);
         StringBuffer buffer = read(is);

         // Each token is replaced once: the source version is fixed, the admin server name comes
         // from the current configuration, and both the domain and backup directories are the
         // domain path.
         replace(buffer, "__WEBLOGIC_VERSION__", "8.1");
         replace(buffer, "__ADMIN_SERVER_NAME__", info.getServerName());
         replace(buffer, "__DOMAIN_DIR__", domainPath.toOSString());
         replace(buffer, "__BACKUP_DIR__", domainPath.toOSString());
         // This token has three leading underscores, so it must match the template text exactly.
         replace(buffer, "___BACKUP_FILE_NAME__", backup.getName());

         // write the customized responses to a new response file in the domain
         File responseFile = getUniqueFile(domainPath.toFile(), RESPONSE_FILENAME, RESPONSE_EXT);
         // The response file is named after the backup name is chosen, so both names are free in
         // the domain; the stream is closed in finally, which flushes it before execute hands the
         // file to the tool.
         ps = new PrintStream(new FileOutputStream(responseFile));
         ps.print(buffer.toString());
         return responseFile;
      }
      catch(IOException fnfe)
      {
         // Any IOException, including a failure reading the template, reports a file-creation
         // error naming the domain path.
         String msg = CorePlugin.getString("errorFileCreation", domainPath.toOSString());
         throw new CoreException(CorePlugin.createErrorStatus(msg));
      }
      finally
      {
         // Closes both streams on every path out of the method.
         FileUtil.close(is);
         FileUtil.close(ps);
      }
   }

}
