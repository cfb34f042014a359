package com.bea.workshop.wls.core.server.internal;

import com.bea.workshop.common.wtp.core.RuntimeBridgeUtil;
import com.bea.workshop.wls.core.server.CorePlugin;
import com.bea.workshop.wls.core.server.CredentialInfo;
import com.bea.workshop.wls.core.server.IJ2EEDeploymentHelper;
import com.bea.workshop.wls.core.server.IWlsDeployRuntime;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IRuntimeWorkingCopy;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.model.ServerDelegate;

/** This helper class is used to help decide credentials to the remote WLS server */
public class CredentialHelper {

    /** absolute path to the domain */
    private final IPath domainPath;
    private final IPath weblogicPath;
    private final String serverName;
    private final IServer server;
    
    /**
     * Stays null when there is no server or no deployment helper could be loaded. parse() then
     * throws, so construction fails.
     */
    IJ2EEDeploymentHelper helper = null;

    private boolean existBootProps;

    /** save a copy of last modified date of the boot property file, so that we don't need to parse
     * unless necessary - for example, after the file is re-generated due to credential error. */
    private long lastModifiedDate;

    private CredentialInfo cred;

    /**
     * initialize the helper
     */
    private void initDomainInfoHelper() {
        if ( server == null )
        	return;
        
        helper = this.createPublisher();
    }

    /**
     * Return an Publisher for this server.
     */
    private IJ2EEDeploymentHelper createPublisher() {
    	IJ2EEDeploymentHelper h = null;
        try {
            final IRuntime runtime = server.getRuntime();
            
            // The runtime may be in "save-as" state where we have a working copy for a non-existent 
            // runtime. In that case, saving the working copy would cause it to bridge. 
            org.eclipse.wst.common.project.facet.core.runtime.IRuntime facetRuntime = RuntimeBridgeUtil.bridge(runtime);
            // bridge returns null while the runtime exists only as an unsaved working copy. Saving
            // it lets the second bridge call below succeed.
            if (facetRuntime == null) {
                IRunnableWithProgress op = new IRunnableWithProgress() {
                    public void run(IProgressMonitor monitor)
                    {
                        monitor.setTaskName("Saving Weblogic runtime information");
                        try {
                            if (!(runtime instanceof IRuntimeWorkingCopy)) {
                                // already saved by the user
                                return;
                            }
                            IRuntimeWorkingCopy rwc = (IRuntimeWorkingCopy) runtime;
                            rwc.save(true, new NullProgressMonitor());
                        } catch (CoreException e) {
                            // swallow, problems dealt with by user
                        }
                        monitor.done();
                    }
                };

                // syncExec runs the dialog on the UI thread and blocks this caller until the save
                // finishes. The dialog forks its runnable and cannot be cancelled.
                Display.getDefault().syncExec(new Runnable() {
                    public void run() {
                        IWorkbench wb = PlatformUI.getWorkbench();
                        IWorkbenchWindow win = wb.getActiveWorkbenchWindow();
                        Shell shell = (win != null) ? win.getShell() : null;
                        try {
                            new ProgressMonitorDialog(shell).run(true, false, op);
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            
            // bridge the IRuntime down to the correct container type to access the proper
            // InstrumentationRuntimeDelegate using the Facets adapter.
            IWlsDeployRuntime wlsDeployRuntime = (IWlsDeployRuntime) RuntimeBridgeUtil.bridge(runtime).getAdapter(IWlsDeployRuntime.class);
            // Any null lookup result ends with null, which leaves detection disabled.
            if (wlsDeployRuntime == null) {
                CorePlugin.getLevelLog().logDebug(CorePlugin.createInfoStatus("Cannot load DeploymentManager for " + runtime.toString()));
                return null;
            }
            h = wlsDeployRuntime.getJ2EEDeploymentHelper();
            if ( h == null ) {
                CorePlugin.getLevelLog().logDebug(CorePlugin.createInfoStatus("Cannot load DeploymentManager for " + runtime.toString()));
                return null;
            }
            
            // TODO: this should move to the helper over time
            WeblogicServer wlsServer = (WeblogicServer)server.loadAdapter(ServerDelegate.class,new NullProgressMonitor());
            h.initialize(wlsServer);
        } catch (Throwable e) {
            e.printStackTrace();
            // A helper that failed to initialize is not used.
            h = null;
        }
        
        return h;
    }
    
    
    /**
     * Creates a credential helper to manage credentials of the given server in the given domain
     * @param server
     * @param weblogicPath
     * @param domainPath root path of the domain
     * @param serverName
     * @throws CoreException
     */
    public CredentialHelper(IServer server, IPath weblogicPath, IPath domainPath, String serverName) throws CoreException {
    	this.server = server;
        this.weblogicPath = weblogicPath;
        this.domainPath = domainPath;
        this.serverName = serverName;
        this.initDomainInfoHelper();
        // Throws when no helper was created, so a constructed CredentialHelper always has a
        // non-null helper.
        this.parse(); // parse should throw exception
    }

    public boolean isBootPropsFileExist() {
        return this.existBootProps;
    }

    /** @return true if the detection is enabled for this type of server */
    public boolean isDetectionEnabled() {
        return helper != null;
    }

    public CredentialHelper refresh(IPath domain, String sname) throws CoreException {
        // These calls force a NullPointerException on null arguments before any comparison.
        domain.hashCode();
        sname.hashCode();
        // With the same domain and server, the file timestamp decides whether this instance is
        // reused. Any other pair always gets a fresh helper.
        if ( this.domainPath.equals(domain) && this.serverName.equals(sname) ) {
            return refresh();
        }
        else {
            // switching to another domain, need to recreate the credential helper.
            return new CredentialHelper(this.server,this.weblogicPath,domain,sname);
        }
    }

    /** Returns this helper if the boot property file is unchanged, otherwise a newly parsed helper */
    public CredentialHelper refresh() throws CoreException {
        // Must name the same file as parse():
        // <domain>/servers/<serverName>/security/boot.properties.
        IPath securityDir = this.domainPath.append("servers").append(this.serverName)
                .append("security");
        File bootPropFile = new File(securityDir.toFile(), "boot.properties");
        
        // Reuse only when the file exists and its timestamp equals the recorded one. A missing
        // file always rebuilds, and a rebuild reruns createPublisher, which may show the save
        // dialog.
        if ( bootPropFile.exists() && lastModifiedDate == bootPropFile.lastModified() ) {
            return this;
        }
        return new CredentialHelper(this.server,this.weblogicPath,domainPath,serverName);
    }
    
    public CredentialInfo getCredential() {
        return this.cred;
    }

    /** Reads the credential info of the server if its boot property file exists */
    private void parse() throws CoreException {
        if (!isDetectionEnabled()) {
            String msg = CorePlugin.getString("errorCredentialDetectCodeNotFound"); //$NON-NLS-1$
            throw new CoreException(CorePlugin.createErrorStatus(msg));
        }

        IPath securityDir = this.domainPath.append("servers").append(this.serverName)
                .append("security");
        File bootPropFile = new File(securityDir.toFile(), "boot.properties");
        if (bootPropFile.exists()) {
            existBootProps = true;
            lastModifiedDate = bootPropFile.lastModified();
        }

        // Without the file, cred stays null and getCredential() returns null.
        if (existBootProps) {
            // The helper reads the values itself from the domain path and server name, not from
            // the File checked above.
            String username = this.helper.getAdminUsername(this.domainPath.toString(),
                    this.serverName);
            String password = this.helper.getAdminPassword(this.domainPath.toString(),
                    this.serverName);
            cred = new CredentialInfo(username, password);
        }
    }

    public IPath getDomainPath() {
        return this.domainPath;
    }
    
}
