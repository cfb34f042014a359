/*
 * Creates a new WebLogic domain by writing a silent-mode script for the configuration tool into
 * the domain directory, then running that tool in a separate terminal and waiting until it exits.
 * initialize binds the server runtime, its WebLogic adapter and default credentials, and proposes
 * a free domain directory; setDomainPath and setCredential may then replace those choices. apply
 * first runs validate, which chains the inherited checks, the location and name checks and a host
 * lookup. Only if validation succeeds does it call execute, which generates the script and invokes
 * the tool. execute reads the runtime, adapter, path and credentials from fields, so initialize
 * must be called before apply.
 */
package com.bea.workshop.wls.core.server.internal;

import com.bea.workshop.common.util.system.ExecHelper;
import com.bea.workshop.common.util.system.RuntimeResponse;
import com.bea.workshop.wls.core.server.CorePlugin;
import com.bea.workshop.wls.core.server.IWeblogicDomainConfigurator;
import com.bea.workshop.wls.core.server.IWeblogicServerRuntime;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.wst.server.core.IRuntime;

/**
 * This domain creator class generates a silent configuration script in the
 * domain directory and executes it with the WebLogic configuration tool.
 */
@SuppressWarnings({"SpellCheckingInspection", "unchecked"})
public class SilentScriptDomainConfigurator extends DomainConfigurator
      implements IWeblogicDomainConfigurator
{

   // Base template read first; joined with the inherited TEMPLATE_PATH under the WebLogic home, it
   // forms the path in the script's first read command.
   private static final String TEMPLATE_JAR = "wls.jar";
   // Directory under the WebLogic home that holds the two extension templates added after the base
   // domain is written; it is built with the inherited SEPARATOR so it matches the host's path
   // syntax.
   private static final String TEMPLATE_EX_PATH = "common"+SEPARATOR+"templates"+SEPARATOR+"applications";
   private static final String TEMPLATE_EX_JAR = "weblogic-beehive.jar";
   private static final String TEMPLATE_WLS_CONV = "wls_conv.jar";

   // The log name is appended to the domain root with an underscore, so the log lands beside the
   // domain directory rather than inside it; for example, /d/mydomain gives
   // /d/mydomain_create_domain.log.
   private static final String LOG_FILENAME = "create_domain.log";
   // Script files are named SCRIPT_FILENAME_<n>.SCRIPT_EXT, using the lowest free n from 0 to 999,
   // for example wlw_create_domain_0.sls.
   private static final String SCRIPT_FILENAME = "wlw_create_domain";
   private static final String SCRIPT_EXT = "sls";

   // Starts empty, which validateLocation reports as an info status asking for a path, so apply
   // refuses to run until a path is guessed or set.
   private IPath domainPath = Path.EMPTY;
   private String username;
   // Password written into the generated script and passed to invoke; set by initialize and
   // replaced by setCredential.
   private String ticket;

   // Must run before validate or apply: guessNewPath and execute read the runtime set here, and
   // execute reads the adapter loaded here.
   public void initialize(IRuntime runtime, IProgressMonitor monitor)
   {
      assert(runtime != null);

      // Default credentials, used unless setCredential is called afterwards.
      username = "weblogic";
      ticket = "weblogic";

      this.runtime = runtime;
      weblogic = (IWeblogicServerRuntime) runtime.loadAdapter(
            IWeblogicServerRuntime.class, monitor);
      // The guessed path has already passed validateLocation, or it is empty if no candidate was
      // free.
      domainPath = guessNewPath();
   }

   // Proposes <parent of runtime location>/user_projects/domains/mydomain, or else mydomainN for
   // the first N in 0..199 whose location validates; for example, with the runtime at /opt/bea/wl
   // and mydomain taken, it tries /opt/bea/user_projects/domains/mydomain0 next.
   private IPath guessNewPath()
   {
      // guess at a new domain path next to the WebLogic installation

      IPath path = runtime.getLocation();
      if(path != null && !path.isEmpty())
      {
         path = path.removeLastSegments(1);
         path = path.append("user_projects");
         path = path.append("domains");
      }
      else
      {
         // Without a runtime location, the base directory is read from a system property instead.
         path = new Path(System.getProperty("value.win.newdomain.base.0"));
      }
      if(validateLocation(path.append("mydomain")).isOK())
      {
         return path.append("mydomain");
      }

      // if we got this far then the prefered name is taken; append a numeric suffix

      for(int suf = 0; suf < 200; suf++)
      {
         IPath domainPath = path.append("mydomain" + suf);
         if(validateLocation(domainPath).isOK())
         {
            return domainPath;
         }
      }

      // After 200 taken suffixes, validate rejects this empty path through validateLocation's
      // empty-path status.
      return Path.EMPTY;   // returns an invalid path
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

   // Replaces the defaults set by initialize without any checks; both values are written verbatim
   // inside double quotes in the script.
   public void setCredential(String username, String password)
   {
	   this.username = username;
	   this.ticket = password;
   }

   // Stops at the first non-OK status, in this order: inherited checks, location, domain name,
   // then a non-loopback local host name. The info status for an empty path also counts as not OK,
   // so apply will not proceed.
   public IStatus validate()
   {
      IStatus status = super.validate();
      if (!status.isOK())
         return status;

      status = validateLocation(domainPath);
      if(!status.isOK())
         return status;
      status = validateDomainName(domainPath);
      if(!status.isOK())
         return status;
      String host = ServerConfiguration.getNonLoopbackLocalHost();
      if (host == null || host.trim().length() == 0)
      {
         String msg = CorePlugin.getString("errorServerConfigHostname");
         return CorePlugin.createErrorStatus(msg);
      }
      return CorePlugin.STATUS_OK;
   }

   // Accepts a path that does not exist but whose existing ancestors are all directories, or an
   // existing empty directory; an existing file or a non-empty directory is an error.
   protected static IStatus validateLocation(IPath domainPath)
   {
      if(domainPath.isEmpty())
      {
         String msg = CorePlugin.getString("msgWizardDomainCreationSelectPath");
         return CorePlugin.createInfoStatus(msg);
      }
      if (domainPath.toFile().exists())
      {
         File file = domainPath.toFile();
         if(!file.isDirectory())
         {
            String msg = CorePlugin.getString("errorPathNotDir", domainPath.toOSString());
            return CorePlugin.createErrorStatus(msg);
         }
         // list() returns null on an I/O error, and this check treats that case as empty.
         if(file.list() != null && file.list().length != 0)
         {
            String msg = CorePlugin.getString("errorDirNotEmpty", domainPath.toOSString());
            return CorePlugin.createErrorStatus(msg);
         }
      }
      else
      {
         // check that no existing parent is a plain file
         IPath parentPath = domainPath.removeLastSegments(1);
         // Walks up one segment at a time until no segments remain, so every existing ancestor
         // must be a directory; for /a/f/dom where /a/f is a file, the check fails at /a/f.
         while(parentPath.segmentCount() > 0)
         {
            if(parentPath.toFile().exists() && !parentPath.toFile().isDirectory())
            {
               String msg = CorePlugin.getString("errorInvalidPath");
               return CorePlugin.createErrorStatus(msg);
            }
            parentPath = parentPath.removeLastSegments(1);
         }
      }
      return CorePlugin.STATUS_OK;
   }

   // Rejects an empty path, an empty last segment or a space in the last segment; on Windows, a
   // space in any segment is rejected as well.
   protected static IStatus validateDomainName(IPath domainPath)
   {
      if(domainPath.isEmpty())
      {
         String msg = CorePlugin.getString("errorPathEmptyDir", domainPath.toOSString());
         return CorePlugin.createErrorStatus(msg);
      }
      String domainName = domainPath.lastSegment();
      if(domainName.length() == 0)
      {
         String msg = CorePlugin.getString("errorPathEmptyDir", domainPath.toOSString());
         return CorePlugin.createErrorStatus(msg);
      }
      if(domainName.indexOf(' ') >= 0)
      {
         String msg = CorePlugin.getString("errorPathWithSpace", domainPath.toOSString());
         return CorePlugin.createErrorStatus(msg);
      }
      // On Windows every segment, not only the domain name, must be free of spaces.
      if (CorePlugin.IS_WINDOWS)
      {
         int len = domainPath.segmentCount();
         for (int i=0; i < len; i++)
         {
            String seg = domainPath.segment(i);
            if (seg.indexOf(' ') >= 0)
            {
               String msg = CorePlugin.getString("errorPathWithSpace", domainPath.toOSString());
               return CorePlugin.createErrorStatus(msg);
            }
         }
      }
      return CorePlugin.STATUS_OK;
   }

   // validate runs again here, so a path or host changed after an earlier check is rechecked;
   // monitor.done runs in finally whether validation throws or execute fails.
   public void apply(IProgressMonitor monitor) throws CoreException
   {
      // apply the changes to the file system
      try
      {
         IStatus status = validate();
         if(!status.isOK())
            throw new CoreException(status);
         execute(monitor);
      }
      finally
      {
         monitor.done();
      }
   }

   // Takes the VM path from the adapter, the WebLogic home from the runtime and the domain root
   // from the field, then generates the script inside the domain root and runs the tool; the
   // reported progress adds up to 90 of the 100 units.
   private void execute(IProgressMonitor monitor) throws CoreException
   {
      // the following code generates a script and executes it

      IPath javaPath = weblogic.getInstallationDefaultVMPath();
      String javaHome = javaPath.toString();
      IPath wlPath = runtime.getLocation();
      String wlHome = wlPath.toString();
      String domainRoot = domainPath.toString();
      File script = null;
      File domain = null;

      // an existing domain directory must be empty
      domain = new File(domainRoot);
      // Repeats the emptiness check just before writing, because the directory could have gained
      // files after validate ran.
      if(domain.exists())
      {
         String[] list = domain.list();
         if(list != null && list.length != 0)
         {
            String msg = CorePlugin.getString("errorPathEmptyDir", domainRoot);
            throw new CoreException(CorePlugin.createErrorStatus(msg));
         }
      }
      String hostname = ServerConfiguration.getNonLoopbackLocalHost();

      monitor.beginTask(CorePlugin.getString("msgWizardCreateDomain"), 100);
      monitor.subTask(CorePlugin.getString("msgWizardGenScript"));
      // The domain root is passed both as the directory that holds the script and as the domain
      // target, so the script file is created inside the directory the domain is written to.
      script = generateScriptFile(javaHome, domainRoot, wlHome, domainRoot,
            hostname, username, ticket);
      monitor.worked(20);
      monitor.subTask(CorePlugin.getString("msgWizardExecScript"));
      monitor.worked(5);
      // Blocks until the external tool has finished.
      invoke(monitor, script.getAbsolutePath(), domainRoot, wlHome, ticket);
      monitor.worked(65);
      monitor.done();
   }

   /**
    * Invoke the generated script. This code is OS dependent. Append arguments to
    * the cmds array for the generator (config.bat). For unix an xterm is created.
    */
   private static void invoke(
         IProgressMonitor monitor,
         String script,
         String domainRoot,
         String wlHome,
         String password
      ) throws CoreException
   {
      String[] cmd = null;
      String termName = CorePlugin.getString("msgTerminalCreateDomain");
      // The tool is named by the platform script extension and is resolved relative to execDir,
      // the inherited BIN_PATH under the WebLogic home.
      String command = "config."+CorePlugin.getScriptExtension();
      if (CorePlugin.IS_WINDOWS)
      {
         // On Windows, START /MIN /WAIT opens a minimized console with a title and waits for it,
         // so the started process ends only when the tool does; the title and the command are
         // quoted for cmd.
         cmd = new String[] {
            "cmd.exe", "/C", "START", "\"" + termName + "\"",
            "/MIN", "/WAIT",
            "cmd.exe", "/C", "\"" + command + "\"",
            "-mode=silent",
            "-silent_script=" + script,
            "-log=" + domainRoot + "_" + LOG_FILENAME
         };
      }
      else if (CorePlugin.IS_UNIX)
      {
         // On Unix, the tool runs through sh inside an xterm titled with termName.
         cmd = new String[] {
            "xterm", "-T", termName, "-e",
            "sh", command,
            "-mode=silent",
            "-silent_script=" + script,
            "-log=" + domainRoot + "_" + LOG_FILENAME
         };
      }
      else
      {
         // Any other OS is rejected before a process starts; the script already generated remains
         // in the domain directory.
         String msg = CorePlugin.getString("errorWizardUnsupportedOS");
         throw new CoreException(CorePlugin.createErrorStatus(msg));
      }

      try
      {
         File execDir = new File(wlHome + SEPARATOR + BIN_PATH);
         Thread.yield();

         // Starts the command asynchronously, with the WebLogic bin directory as its working
         // directory.
         RuntimeResponse res = ExecHelper.async(cmd, execDir, "Domain configurator");

         // wait until the configuration tool has finished
         boolean interrupted = false;
         // isDone is checked before the first join, so a process that has already finished skips
         // the wait.
         for(boolean done = res.isDone(); !done;)
         {
            // An interrupt is remembered and join is retried, so this method only returns once the
            // tool has finished, with the thread's interrupt flag set again.
            try
            {
               res.join();
               done = res.isDone();
            }
            catch(InterruptedException ie)
            {
               interrupted = true;
            }
         }
         if(interrupted)
            Thread.currentThread().interrupt();
      }
      catch(IOException ioe)
      {
         // An IOException, for example from starting the process, becomes a CoreException that
         // carries its message and cause.
         throw new CoreException(CorePlugin.createErrorStatus(ioe.getMessage(), ioe));
      }
   }

   // Writes the silent script: read the base template, set the user's password, dev start mode and
   // JavaHome, write the domain and close the template; then read the domain back, add the two
   // extension templates and update it.
   private static void config(File script, String javaHome, String wlHome,
                       String domainRoot, String hostname, String username, String password) throws CoreException
   {
      PrintStream ps = null;
      try
      {
         ps = new PrintStream(new FileOutputStream(script));

         // %4$s is SEPARATOR, so with home /opt/wl this reads /opt/wl/<TEMPLATE_PATH>/wls.jar.
         ps.printf("read template from \"%1$s%4$s%2$s%4$s%3$s\";\n",
               wlHome, TEMPLATE_PATH, TEMPLATE_JAR, SEPARATOR
         );
         ps.printf("set OverwriteDomain \"true\";\n");
         ps.printf("find User \"%1$s\" as u1;\n",
        		 username 
         );
         ps.printf("set u1.password \"%1$s\";\n",
        		 password
         );
         ps.print("set ServerStartMode \"dev\";\n");
         ps.printf("set JavaHome \"%1$s\";\n", javaHome );
         ps.printf("find Server \"AdminServer\" as s1;\n");

         // The base domain is written and the template closed first, then that written domain is
         // read back so the extension templates are added on top of it.
         ps.printf("write domain to \"%1$s\";\n", domainRoot);
         ps.printf("close template;\n");

         ps.printf("read domain from \"%1$s\";\n", domainRoot);
         // The two templates are added in order, wls_conv.jar before weblogic-beehive.jar; for
         // example, /opt/wl/common/templates/applications/wls_conv.jar.
         ps.printf("add template \"%1$s%4$s%2$s%4$s%3$s\";\n", wlHome, TEMPLATE_EX_PATH, TEMPLATE_WLS_CONV, SEPARATOR);
         ps.printf("add template \"%1$s%4$s%2$s%4$s%3$s\";\n", wlHome, TEMPLATE_EX_PATH, TEMPLATE_EX_JAR, SEPARATOR);
         ps.printf("update domain;\n");
         ps.printf("close domain;\n");

         ps.flush();
      }
      catch(FileNotFoundException fnfe)
      {
         // A failure to open the script file for writing becomes the file-creation error naming
         // that file.
         String msg = CorePlugin.getString("errorFileCreation", script.toString());
         throw new CoreException(CorePlugin.createErrorStatus(msg));
      }
      finally
      {
         if(ps != null)
            ps.close();
      }

   }

   // Creates dirPath if needed, then claims the first free name wlw_create_domain_<i>.sls for i
   // from 0 to 999 through createNewFile and fills it through config.
   private static File generateScriptFile(String javaHome, String dirPath, String wlHome,
                       String domainRoot, String hostname, String username, String password)
         throws CoreException
   {
      // create the destination directory
      File dir = new File(dirPath);
      if(!dir.exists() && !dir.mkdirs())
      {
         String msg = CorePlugin.getString("errorPathCreation", dirPath);
         throw new CoreException(CorePlugin.createErrorStatus(msg));
      }

      // create the config sls file
      try
      {
         File file = null;

         for(int i = 0; i < 1000; i++)
         {
            String filePath = SCRIPT_FILENAME + "_" + i + "." + SCRIPT_EXT;

            file = new File(dir, filePath);
            if(!file.exists())
            {
               // createNewFile returns false if the file appeared after the exists() check; the
               // loop then moves on to the next index.
               if(file.createNewFile())
               {
                  // create template file configuration
                  config(file, javaHome, wlHome, domainRoot, hostname, username, password);
                  return file;
               }
            }
         }

         // All 1000 names are taken; the message uses _x in place of an index.
         String msg = CorePlugin.getString("errorFileCreation", SCRIPT_FILENAME + "_x." + SCRIPT_EXT);
         throw new CoreException(CorePlugin.createErrorStatus(msg));
      }
      catch(IOException ioe)
      {
         throw new CoreException(CorePlugin.createErrorStatus(ioe.getMessage(), ioe));
      }
   }

}
