/*
 * Launches the installation's domain upgrade script in its own terminal window. initialize must
 * run before apply: it stores the runtime whose location execute uses to build the script path.
 * apply wraps execute in progress reporting and turns runtime failures into CoreException. The
 * working directory is the domain path when one is set, and the script's bin directory otherwise.
 */
package com.bea.workshop.wls.core.server.internal;

import com.bea.workshop.wls.core.server.CorePlugin;
import com.bea.workshop.wls.core.server.IWeblogicDomainUpgrade;
import com.bea.workshop.wls.core.server.IWeblogicServerRuntime;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.wst.server.core.IRuntime;

/**
 * Domain Wizard configurator for upgrading existing domains
 * uses the BEA installation helper scripts to apply available upgrades
 * 
 */
@SuppressWarnings("restriction")
public class UpgradeDomainConfigurator
    implements IWeblogicDomainUpgrade
{
	/**
	 * Read from the system properties, falling back to "/" when the property is absent.
	 */
	private static final String SEPARATOR =
        System.getProperties().getProperty( "file.separator", "/" );
    
    /**
     * Relative to the runtime location, so on Unix this is "common/bin".
     */
    private static final String BIN_PATH = "common" + SEPARATOR + "bin";
    private static final String BIN_COMMAND = "upgrade";

    private IRuntime runtime;
    private IWeblogicServerRuntime weblogic;
    
    /**
     * Left empty until setDomainPath is called, which makes execute run the script from the bin
     * directory.
     */
    private IPath domainPath = Path.EMPTY;

    public UpgradeDomainConfigurator() {
    	super();
    }
    
	public void setDomainPath(IPath domainPath) {
		this.domainPath = domainPath;
	}
	
	public IPath getDomainPath() {
		return domainPath;
	}
	
	// ensure this gets called by who ever uses this configurator;
	// otherwise, future apply will fail
	public void initialize( IRuntime runtime, IProgressMonitor monitor ) {
		// execute reads this runtime's location, so calling apply without initialize fails with a
		// CoreException wrapping a NullPointerException.
		this.runtime = runtime;
        this.weblogic = (IWeblogicServerRuntime) runtime.loadAdapter( IWeblogicServerRuntime.class, monitor );
	}

	public void apply( IProgressMonitor monitor ) throws CoreException {
		try {
	        monitor.beginTask( CorePlugin.getString( "msgWizardUpgradeDomain" ), 100 );
	
	        monitor.beginTask( "Upgrading a new domain... ", 100 );
	        monitor.subTask( CorePlugin.getString( "msgWizardExecScript" ) );
	
	        // Only starts the process and does not wait for it, so the progress reported covers
	        // the launch, not the upgrade itself.
	        execute( monitor );
	        monitor.worked( 85 );
	
	        monitor.done();
		} catch(RuntimeException re) {
			re.printStackTrace();
			// Unchecked failures are logged and rethrown as CoreException, the only exception type
			// apply declares.
			throw new CoreException(CorePlugin.createErrorStatus("Exception!", re));
		} finally {
			// In finally so the monitor is closed on failure as well as on success.
			monitor.done();
		}
	}
	
	private void execute( IProgressMonitor monitor ) throws CoreException {
        String[] cmd = null;
        
        String wlHome = runtime.getLocation().toOSString();
        String termName  = CorePlugin.getString( "msgTerminalUpgradeDomain" );
        String ext = CorePlugin.getScriptExtension();
        String dir = wlHome + SEPARATOR + BIN_PATH;
        // For example, a location of /opt/wl with extension sh gives
        // /opt/wl/common/bin/upgrade.sh.
        String command = dir + SEPARATOR +BIN_COMMAND + "." + ext;
        
        if( CorePlugin.IS_WINDOWS ) {
            // The outer cmd runs START, whose first quoted argument is the window title; /MIN
            // /WAIT opens a minimized window, and the inner cmd runs the quoted script so paths
            // with spaces stay whole.
            cmd = new String[] {
                    "cmd.exe", "/C", "START", "\"" + termName + "\"", "/MIN", "/WAIT", "cmd.exe",
                    "/C", "\"" + command + "\"" };
        } else if( CorePlugin.IS_UNIX ) {
            // Opens an xterm titled with termName that runs the script through sh.
            cmd = new String[] { "xterm", "-T", termName, "-e", "sh", command };
        } else {
            // Any other OS fails here, before any process is started.
            String msg = CorePlugin.getString( "errorWizardUnsupportedOS", Platform.getOS() );
            throw new CoreException( CorePlugin.createErrorStatus( msg ) );
        }

        try {
        	File execDir;
        	if(domainPath.isEmpty()) {
        		execDir = new File(wlHome + SEPARATOR + BIN_PATH);
        	} else {
        		execDir = domainPath.toFile();
        	}
            // A null environment makes the child inherit this process's environment.
            Runtime.getRuntime().exec( cmd, null, execDir );
        } catch( IOException ioe ) {
            throw new CoreException( CorePlugin.createErrorStatus( "Exception!", ioe ) );
        }
	}
	
}
