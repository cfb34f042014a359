package com.bea.workshop.wls.core.server.internal;

import com.bea.workshop.common.wtp.core.RuntimeBridgeUtil;
import com.bea.workshop.wls.core.WebLogicServerUtil;
import com.bea.workshop.wls.core.descriptors.DescriptorFactory;
import com.bea.workshop.wls.core.descriptors.IWebLogicWebDescriptor;
import com.bea.workshop.wls.core.internal.WlsCorePlugin;
import com.bea.workshop.wls.core.server.CorePlugin;
import com.bea.workshop.wls.core.server.CredentialInfo;
import com.bea.workshop.wls.core.server.IServerModuleHelper;
import com.bea.workshop.wls.core.server.IValidatable;
import com.bea.workshop.wls.core.server.IWeblogicServer;
import com.bea.workshop.wls.core.server.IWeblogicServerWorkingCopy;
import com.bea.workshop.wls.core.server.ServerInfo;
import com.bea.workshop.wls.core.server.internal.util.FacetUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jst.j2ee.application.Module;
import org.eclipse.jst.j2ee.application.WebModule;
import org.eclipse.jst.j2ee.componentcore.util.EARArtifactEdit;
import org.eclipse.jst.j2ee.internal.project.J2EEProjectUtilities;
import org.eclipse.jst.server.core.IEnterpriseApplication;
import org.eclipse.jst.server.core.IWebModule;
import org.eclipse.jst.server.core.internal.J2EEUtil;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.common.componentcore.resources.IVirtualFile;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.eclipse.wst.common.project.facet.core.runtime.IRuntime;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerType;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.core.ServerCore;
import org.eclipse.wst.server.core.ServerPort;
import org.eclipse.wst.server.core.ServerUtil;
import org.eclipse.wst.server.core.internal.IMonitoredServerPort;
import org.eclipse.wst.server.core.internal.IServerMonitorManager;
import org.eclipse.wst.server.core.internal.ServerMonitorManager;
import org.eclipse.wst.server.core.model.IURLProvider;
import org.eclipse.wst.server.core.model.ModuleDelegate;
import org.eclipse.wst.server.core.model.ServerDelegate;
import org.eclipse.wst.server.core.util.ProjectModule;

/**
 * A server delegate represents the bulk of the default server behaviors
 * Server behavior delegates can be considered an extension of the IServer 
 * interface (the API calls actually go through the IServer itself). These 
 * delegates are normally added to a server instance as an additional 
 * IServerAttributes (IServer casted) adapter.
 * 
 *
 */
public class WeblogicServer extends ServerDelegate implements IWeblogicServer, IWeblogicServerWorkingCopy, IValidatable, IURLProvider
{
    private static String SERVER_MODULE_HELPER_EXT_POINT = "com.bea.workshop.wls.core.serverModuleHelper";  
    private static ArrayList<IServerModuleHelper> serverModuleHelpers = null;
    
    private static final class Resources extends NLS
    {
        public static String facetNotSupported;
        
        public static String cannotBridgeRuntime;
        public static String upgradeWls81DomainDesc;
        
        static
        {
            initializeMessages(WeblogicServer.class.getName(), Resources.class);
        }
    }

    private static final String ATTR_WEBLOGIC_DOMAIN_PATH = "weblogic_domain_path";
    private static final String ATTR_WEBLOGIC_USE_CONFIG_XML = "weblogic_use_config_xml";

    private static final String ATTR_WEBLOGIC_USE_BOOTPROP = "weblogic_use_bootprop";
    private static final String ATTR_WEBLOGIC_REMOTE_SERVER = "weblogic_remote_server";
    private static final String ATTR_WEBLOGIC_USERNAME = "weblogic_username";
    private static final String ATTR_WEBLOGIC_PASSWORD = "weblogic_password";
    
    /** Server property that holds the runtime id. */
    private static final String SERVER_ATTR_RUNTIME_ID = "runtime-id"; 
  
    private static final boolean DEFAULT_USE_BOOTPROP_FLAG = true;
    private static final boolean DEFAULT_USE_CONFIG_XML_FLAG = true;
    private static final String DEFAULT_USERNAME = "weblogic";
    private static final String DEFAULT_PASSWORD = "weblogic";
    
    private static final String PORT_CONTENT_TYPE_HTML = "text/html";

    /** Mask XORed over the stored password. */
    private static final char[] MASK_PASSWORD = { 0x13, 0x07, 0x1b, 0x05, 0x11 };
    private static final IModule[] EMPTY_MODULES = new IModule[0];
    private static final ServerPort[] EMPTY_PORTS = new ServerPort[0];
   
    /** 
     * Cache of the config file representation.
     */
    private transient ServerConfiguration config; 
    /** 
     * Cache of the credential representation.
     */
    private transient CredentialHelper cred; 
   
  
    /**
     * ServerDelegate constructor comment.
     */
    public WeblogicServer() 
    {
        super();
    }

    /**
     * Initializes the delegate, which is called after setServer and setServerType 
     * have been called.  
     * <p>
     * The initialize method is called after setting
     * the server and server type in the delegate, and the delegate should use the
     * getServer() method to get the server it is associated with and
     * getServerType() to get the server type of the server.
     * @see #setServer(IServer)
     * @see #setServerType(IServerType)
     */
    public void initialize() 
    {
        IServer server = getServer();
        
        if( !server.isWorkingCopy() )
            return;

        // If we're editing we get to know when the runtime is updated, then
        // update properly.
        IServerWorkingCopy wc = (IServerWorkingCopy)server;
        wc.addPropertyChangeListener( new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) 
            {
                String propKey = evt.getPropertyName();
                if( !SERVER_ATTR_RUNTIME_ID.equals(propKey) )
                    return;
                    
                // server runtime handle has changed, update ourselves properly:
                updateRuntime();
            }
        } );
    }
    
    public void dispose()
    {
        super.dispose();
    }
    
    /**
     * Initialize the WebLogic Server delegate with the default settings.
     *
     * @param monitor  an optional progress monitor
     */
    public void setDefaults(IProgressMonitor monitor) 
    {
        setBootPropUsed(DEFAULT_USE_BOOTPROP_FLAG);
        setConfigFileUsed(DEFAULT_USE_CONFIG_XML_FLAG);
        setUsername(DEFAULT_USERNAME);
        setPassword(DEFAULT_PASSWORD);
        setDomainPath(WebLogicServerUtil.guessDomainPath());
    }

    public void saveConfiguration(IProgressMonitor monitor) throws org.eclipse.core.runtime.CoreException
    {
        super.saveConfiguration(monitor);
    }

    private void updateRuntime() {
    }
    
    /**
     * Guesses a valid domain path in the user projects directory next to the
     * given WebLogic home, or in the default new domain base if no home is given.
     * 
     * @return the first valid domain path found, or an empty path
     */
    private IPath guessUserProjectPath(IPath wlHome) {
        IPath userProjPath = wlHome;
        
        if (userProjPath == null || userProjPath.isEmpty()){
            userProjPath =  new Path(System.getProperty("value.win.newdomain.base.0"));
        }else{
            userProjPath = userProjPath.removeLastSegments(1);
            userProjPath = userProjPath.append("user_projects");
            userProjPath = userProjPath.append("domains");
        }
        
        for (int suf = 1000; suf >= 0; --suf) {
            IPath domainPath = userProjPath.append("mydomain" + suf);
            if (validateDomainPath(domainPath).isOK()) {
                return domainPath;
            }
        }
        
        if (validateDomainPath(userProjPath.append("mydomain")).isOK()) {
            return userProjPath.append("mydomain");
        }else{
            return Path.EMPTY;
        }
      }
    
    
    /**
     * Returns the ports required by this server.
     * 
     * @return an array of ports
     */
    public ServerPort[] getServerPorts() 
    {
        ServerInfo info = getServerInfo();
        if (info == null)
            return EMPTY_PORTS;
        return new ServerPort[]
            { new ServerPort("http", "http", info.getPortNumber(),
                "http", new String[] { PORT_CONTENT_TYPE_HTML },
                false) };
    }
    
    /**
     * Return true if the modules (add and/or remove) can be added to or
     * removed from this server. Return a severity of IStatus.ERROR if the
     * add or remove is not possible or should not take place, Return a
     * severity of IStatus.WARNING if the server is unimpeded but there is
     * an associated message to be displayed (e.g. a remote WTE needing to
     * be restarted), and return a severity of IStatus.OK if the modules can
     * be added or removed, and no message or prompt is needed.
     *
     * @param add some number of modules
     * @param remove some number of modules
     * @return an OK status if the operation is valid
     */
    public IStatus canModifyModules(IModule[] add, IModule[] remove) 
    {
        if(add == null || add.length == 0)
            return Status.OK_STATUS;
        
        for(IModule module : add)
        {
            IStatus st = canSupportModule(module);
            if(st.getSeverity() == IStatus.ERROR)
                return st;
        }        
        return Status.OK_STATUS;
    }
    
    /**
     * Return true if the module can be supported by this server.
     * 
     * @param module a module
     * @return an OK status if the operation is valid
     */
    public IStatus canSupportModule(IModule module)
    {
        IProject proj = module.getProject();

        if (proj == null)
        {
            return WlsCorePlugin.createErrorStatus("module type not supported");
        }
        else if (proj != null)
        {
            IFacetedProject fproj;

            try
            {
                fproj = ProjectFacetsManager.create(module.getProject());
                if (fproj != null)
                {
                    IRuntime runtime = RuntimeBridgeUtil.bridge(getServer().getRuntime());
                    if (runtime == null)
                    {
                        return WlsCorePlugin.createErrorStatus(Resources.cannotBridgeRuntime);
                    }
                    
                    for (Iterator itr = fproj.getProjectFacets().iterator(); itr.hasNext();)
                    {
                        IProjectFacetVersion fv = (IProjectFacetVersion)itr.next();                        
                        if (!runtime.supports(fv))
                        {
                            String msg = Resources.bind(Resources.facetNotSupported, fv
                                    .toString());
                            return WlsCorePlugin.createErrorStatus(msg);
                        }
                    }
                }
            }
            catch (CoreException e)
            {
                return e.getStatus();
            }
        }

        // test sub modules
        for (IModule m : getChildModules(new IModule[] { module }))
        {
            IStatus st = canSupportModule(m);
            if (st.getSeverity() == IStatus.ERROR)
                return st;
        }
        
        // test helper
        try
        {
            ServerConfiguration config = getServerConfiguration();

            if (config != null)
            {
                File domainPath = config.getDomainPath().toFile();
                ArrayList<IServerModuleHelper> helpers = getServerModuleHelper();
                for (Iterator iterator = helpers.iterator(); iterator.hasNext();)
                {
                    IServerModuleHelper helper = (IServerModuleHelper)(iterator.next());
                    IStatus status = helper.canSupportModule(getServer(), domainPath, module);
                    if (status != Status.OK_STATUS)
                    {
                        return status;
                    }
                }
            }
        }
        catch (CoreException e)
        {
        }

        return Status.OK_STATUS;
    }
    
    /**
     * Modifies the configured modules. Nothing is done here.
     * @param add some number of modules
     * @param remove some number of modules
     * @param monitor a progress monitor
     * @throws CoreException if the operation fails
     */
    public void modifyModules(IModule[] add, IModule[] remove, IProgressMonitor monitor) throws CoreException
    {
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.wst.server.core.model.IURLProvider#getModuleRootURL(org.eclipse.wst.server.core.IModule)
     */
    public URL getModuleRootURL(IModule module) 
    {
        try 
        {
            ServerInfo info = getServerInfo();
            if (info == null)
                return null;

            String path = getModuleRootPath(module);
            int port = getMonitorPort(info.getPortNumber());
            String hostName = getServer().getHost();

            return new URL("http", hostName, port, path.toString());
        }
        catch (MalformedURLException mue) 
        {
            return null;
        }
    }


    public String getModuleRootPath(IModule module, IModule parent) 
    {
        return "/" + getAppWebContextRoot(parent, module); //$NON-NLS-1$
    }
    
    public String getModuleRootPath(IModule module) 
    {
        if (module == null || module.getProject() == null)
            return "/"; 
        
        if (FacetUtil.hasWebFacet(module)) 
        {
            IModule[] root = getRootModulesOnThisServer(module);
            if (root == null || root.length < 1)
            {
                return "/" + J2EEProjectUtilities.getServerContextRoot(module.getProject()); //$NON-NLS-1$
            }
                
            String context = null;
            if (FacetUtil.hasEarFacet(root[0]))
            {          
                context = getAppWebContextRoot(root[0], module);
                if (context != null && context.length() > 0)
                    context = encode(context);
            }
            else 
            {
                if (FacetUtil.hasWebFacet(root[0]) && FacetUtil.hasWebLogicWebFacet(root[0]))
                {
                    context = getWeblogicContextRoot(module);
                    if (context != null && context.length() > 0)
                        context = encode(context);
                }
            }
            
            if (context != null)
                return "/" + context;
        }
    
        return "/" + J2EEProjectUtilities.getServerContextRoot(module.getProject()); //$NON-NLS-1$
    }

    /**
     * Removes backslashes from the given context root.
     * 
     * @param context
     */
    private static String encode(String context)
    {
        if (context.indexOf("\\") < 0)
            return context;
        StringBuffer buffer = new StringBuffer(context);
        int i = buffer.indexOf("\\");
        while (i >= 0)
        {
            buffer.replace(i, i+1, "");
            i = buffer.indexOf("\\", i);
        }
        return buffer.toString();
    }
    
    /**
     * Reads the context root from the WebLogic web descriptor of the module.
     * 
     * @param module
     * @return the context root, or null if it cannot be determined
     */
    private String getWeblogicContextRoot(IModule module)
    {
        IWebLogicWebDescriptor descriptor = DescriptorFactory.getWebDescriptorForRead(module
                .getProject());
        
        try
        {
            if (descriptor == null)
            {
                String msg = CorePlugin.getString("errorWebContentRootMapping", module.getName());
                CorePlugin.getLevelLog().log(CorePlugin.createErrorStatus(msg));
                return null;
            }
            
            String contextRoot = descriptor.getContextRoot();
            if (contextRoot != null)
            {
                return contextRoot;
            }
            else
            {
                String msg = CorePlugin.getString("errorWebContentRootMapping", module.getName());
                CorePlugin.getLevelLog().log(CorePlugin.createErrorStatus(msg));
                return null;
            }
        }
        catch (CoreException ce)
        {
            String msg = CorePlugin.getString("errorWebContentRootMapping", module.getName());
            CorePlugin.getLevelLog().log(CorePlugin.createMultiStatus(msg, ce.getStatus()));
            return null;
        }
        finally
        {
            if (descriptor != null)
            {
                descriptor.dispose();
            }
        }
    }
    

    /**
     * Reads the context root of the web module from the application.xml of the EAR.
     * 
     * @param root
     * @param module
     * @return the context root, or null if it cannot be determined
     */
    private String getAppWebContextRoot(IModule root, IModule module)
    {
        EARArtifactEdit appEdit = EARArtifactEdit.getEARArtifactEditForRead(root.getProject());
        try
        {
            IVirtualComponent c = ComponentCore.createComponent(module.getProject());
            String uri = appEdit.getModuleURI(c);

            IProject earProject = appEdit.getProject();
            IVirtualFile appXmlFile = ComponentCore.createFile(earProject, new Path("META-INF/application.xml"));            

            if (!appXmlFile.exists())
            {
                final String msg2 = CorePlugin.getString("errorApplicationXMLNotExist");
                final String msg = CorePlugin.getString("errorApplicationXML", module.getName());
                
                CorePlugin.getLevelLog().log(CorePlugin.createErrorStatus(msg));
                
                final IStatus status = CorePlugin.createErrorStatus(msg2);
                Display.getDefault().syncExec(new Runnable()
                {
                    public void run()
                    {
                        ErrorDialog.openError(Display.getDefault().getActiveShell(), "", msg,
                                status);
                    }
                });

                return null;
            }

            Module mod = appEdit.getApplication().getFirstModule(uri);
            
            if (mod == null)
            {
                String msg = CorePlugin.getString("errorAppWebContentRootMapping", module.getName());
                CorePlugin.getLevelLog().log(CorePlugin.createErrorStatus(msg));
                return null;
            }

            if (!(mod instanceof WebModule))
            {
                String msg = CorePlugin.getString("errorAppWebContentRootMapping", module.getName());
                CorePlugin.getLevelLog().log(CorePlugin.createErrorStatus(msg));
                return null;
            }
            
            String context = ((WebModule)mod).getContextRoot();
            if (context != null)
                return context;
            return "";
        }
        catch (Exception e)
        {
            String msg = CorePlugin.getString("errorAppWebContentRootMapping", module.getName());
            CorePlugin.getLevelLog().log(CorePlugin.createErrorStatus(msg));
            return null;
        }
        finally
        {
            appEdit.dispose();
        }
    }

    /**
     * Returns the monitor port mapped to the configured port, or the
     * configured port itself if it is not monitored.
     * 
     * @param configedPort
     * @return
     */
    private int getMonitorPort(int configedPort)
    {
        IServerMonitorManager manager = ServerMonitorManager.getInstance();
        
        for (IMonitoredServerPort port : manager.getMonitoredPorts(getServer()))
        {
            if (port.getServerPort().getPort() == configedPort)
                return port.getMonitorPort();
        }
        return configedPort;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.wst.server.core.model.ServerDelegate#getChildModules(org.eclipse.wst.server.core.IModule[])
     */
    public IModule[] getChildModules(IModule[] modulePath) 
    {
        IModule module = modulePath[modulePath.length - 1];
        IProject project = module.getProject();
        
        if (project == null || !project.exists() || !project.isOpen())
            return EMPTY_MODULES;
        
        try 
        {
            IFacetedProject facet = ProjectFacetsManager.create(module.getProject());
            if (facet.hasProjectFacet(FacetUtil.FACET_JST_EAR)) 
            {
                IEnterpriseApplication ea = (IEnterpriseApplication) module.loadAdapter(
                    IEnterpriseApplication.class, null);
                if (ea != null)
                    return ea.getModules();
            }
            else if (facet.hasProjectFacet(FacetUtil.FACET_JST_WEB)) 
            {
                IWebModule web = (IWebModule) module.loadAdapter(IWebModule.class, null);
                if (web != null)
                    return web.getModules();
            }

            ProjectModule m = (ProjectModule) module.loadAdapter(ModuleDelegate.class, new NullProgressMonitor());
            return m.getChildModules();
        } 
        catch (RuntimeException re)
        {
            CorePlugin.getLevelLog().log(CorePlugin.createErrorStatus("Error in getChildModules()", re));
            return EMPTY_MODULES;
        }
        catch (CoreException re)
        {
            CorePlugin.getLevelLog().log(CorePlugin.createErrorStatus("Error in getChildModules()", re));
            return EMPTY_MODULES;
        }
    }
    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.wst.server.core.model.ServerDelegate#getRootModules(org.eclipse.wst.server.core.IModule)
     */
    public IModule[] getRootModules(IModule module) 
    {
        try 
        {
            IModule[] parent = doGetParentModules(module);
            if( parent.length > 0 )
                return parent;
            
            IFacetedProject facetProject = ProjectFacetsManager.create(module.getProject());
            if (facetProject.hasProjectFacet(FacetUtil.FACET_JST_EAR)) 
                return new IModule[] { module };
            
            IModule[] ear = J2EEUtil.getEnterpriseApplications(module, null);
            if (ear != null && ear.length > 0)
                return ear;
            
            IModule[] ret = getRootModulesFromExtensions(module);
            if( ret != null )
            {
                return ret;
            }
            
            return new IModule[] { module };
        } 
        catch(CoreException ce) 
        {
            return null;
        }
    }
    
    private IModule[] doGetParentModules(IModule module)
    {
        IModule[] ears = ServerUtil.getModules("");

        ArrayList list = new ArrayList();
        for (int i = 0; i < ears.length; i++)
        {
            IEnterpriseApplication ear = (IEnterpriseApplication) ears[i]
                    .loadAdapter(IEnterpriseApplication.class, null);
            IModule[] childs = ear.getModules();
            for (int j = 0; j < childs.length; j++)
            {
                if (childs[j].equals(module))
                    list.add(ears[i]);
            }
        }
        return (IModule[]) list.toArray(new IModule[list.size()]);
    }

    public IModule[] getRootModulesOnThisServer(IModule module) 
    {
        try 
        {
            IFacetedProject facetProject = ProjectFacetsManager.create(module.getProject());
            if (facetProject.hasProjectFacet(FacetUtil.FACET_JST_EAR)) 
                return new IModule[] { module };
            
            IModule[] ear = J2EEUtil.getEnterpriseApplications(module, null);
            if (ear != null && ear.length > 0)
            {
                ArrayList<IModule> ret = new ArrayList<IModule>();
                IModule[] allModules = getServer().getModules();
                
                for (int i = 0; i < ear.length; i++)
                    for (int j = 0; j < allModules.length; j++)
                    {
                        if (allModules[j] == ear[i])
                            ret.add(ear[i]);
                    }
                
                return ret.toArray(new IModule[ret.size()]);
            }
            
            return new IModule[] { module };
        } 
        catch(CoreException ce) 
        {
            return null;
        }
    }
    
    public IPath getDomainPath() 
    {
        String domain = getAttribute(ATTR_WEBLOGIC_DOMAIN_PATH, (String)null);
        // An unset path gives Path.EMPTY.
        Path domainPath = domain == null ? null : new Path(domain);
        return WebLogicServerUtil.substituteRuntimeLocation(domainPath, getServer().getRuntime());
    }

    public void setDomainPath(IPath path)
    {
        String domain = (path == null) ? null : path.toOSString();
        setAttribute(ATTR_WEBLOGIC_DOMAIN_PATH, domain);   
    }
    
    public IPath getRawDomainPath()
    {
        String domain = getAttribute(ATTR_WEBLOGIC_DOMAIN_PATH, (String)null);
        if( domain == null || domain.length() == 0 )
            return Path.EMPTY;
        else
            return new Path(domain);
    }
    
    /** True if the boot prop file should be used to lookup and store credentials. */
    public boolean isBootPropUsed()
    {
        return getAttribute(ATTR_WEBLOGIC_USE_BOOTPROP, DEFAULT_USE_BOOTPROP_FLAG);
    }
    
    public void setBootPropUsed(boolean use)
    {
        setAttribute(ATTR_WEBLOGIC_USE_BOOTPROP, use);
    }
    
    /** True if the config file should be used to lookup server information (host, port, name). */
    public boolean isConfigFileUsed()
    {
        String useConfig = getAttribute(ATTR_WEBLOGIC_USE_CONFIG_XML, "true");
        return useConfig.equals(Boolean.TRUE.toString());
    }
    
    public void setConfigFileUsed(boolean use)
    {
        setAttribute(ATTR_WEBLOGIC_USE_CONFIG_XML, use);
    }
    
    private String getUsername() 
    {
        return getAttribute(ATTR_WEBLOGIC_USERNAME, DEFAULT_USERNAME);
    }

    private void setUsername(String name) 
    {
        // eliminate default values from serialized state
        switch (name.compareTo(DEFAULT_USERNAME))
        {
        case 0:
            setAttribute(ATTR_WEBLOGIC_USERNAME, (String) null);
            break;

        default:
            setAttribute(ATTR_WEBLOGIC_USERNAME, name);
            break;
        }
    }

    private String getPassword() 
    {
        String pass = getAttribute(ATTR_WEBLOGIC_PASSWORD, (String)null);
        if(pass == null)
            return DEFAULT_PASSWORD;
        else
            return encrypt(pass);
    }
   
    private void setPassword(String pass)
    {
        // eliminate default values from serialized state
        switch (pass.compareTo(DEFAULT_PASSWORD))
        {
        case 0:
            setAttribute(ATTR_WEBLOGIC_PASSWORD, (String) null);
            break;

        default:
            setAttribute(ATTR_WEBLOGIC_PASSWORD, encrypt(pass));
            break;
        }
    }
    
    private String encrypt(String word)
    {
        char[] chars = word.toCharArray();
        
        for(int i = 0, j = 0; i < chars.length; i++, j ++)
        {
            if(j == MASK_PASSWORD.length)
                j = 0;
                
            chars[i] = (char)(chars[i] ^ MASK_PASSWORD[j]);
        }
        
        return new String(chars);
    }
    
    private ServerInfo getBareServerInfo()
    {
        throw new RuntimeException("Not implemented!");
    }
    
    private void setBareServerInfo(ServerInfo info)
    {
        throw new RuntimeException("Not implemented!");
    }
    
    public IPath getWeblogicHome()
    {
        org.eclipse.wst.server.core.IRuntime runtime = getServer().getRuntime();
        if(runtime == null)
            return null;
        
        return runtime.getLocation(); 
    }

    /** 
     * The server information is tied to the config file and may be stored to
     * the server configuration.  This value is used to establish a connection
     * to the server.  If the config file is unavailable this returns null.
     */
    public ServerInfo getServerInfo() 
    {
        if(!isConfigFileUsed())
            return getBareServerInfo();
    
        IPath domainPath = getDomainPath();

        if (domainPath.isEmpty())
            return null;

        try
        {
            ServerConfiguration serverConfig = getServerConfiguration();
            return serverConfig.getServerInfo();            
        }
        catch(CoreException ce)
        {
            return null;
        }
    }
    
    /** 
     * Get cached ServerConfiguration representation of the bean.
     * If the domainPath points to a different location (other
     * than cached path) the file will be loaded from the new domainPath. 
     */
    private ServerConfiguration getServerConfiguration() throws CoreException
    {
        ServerConfiguration result = config;
        
        IPath domainPath = getDomainPath();
        IStatus status = validateDomainPath(domainPath);
        if (!status.isOK()) 
        {
            throw new CoreException(status);
        } 
        
        if(result == null)
        {
            result = new ServerConfiguration(domainPath);
            
            // update cache
            config = result;
        } 
        else
        {
            // check for external changes
            result = result.refresh(domainPath);

            // update cache
            config = result;
        }
        return result;
    }
    
    public void setServerInfo(ServerInfo info)
    {   
        setBareServerInfo(info);
    }
    
  
    public CredentialInfo getCredentialInfo()
    {
        if(!isBootPropUsed())
            return new CredentialInfo(getUsername(), getPassword());
        
        ServerInfo info = getServerInfo();
        if(info == null)
            return null;
        
        try
        {
            CredentialHelper helper = getBootProperties(getDomainPath(), info.getServerName());
            if(!helper.isBootPropsFileExist())
                return null;
            return helper.getCredential();
        }
        catch(CoreException ce)
        {
            return null; 
        }
    }
         
    /** 
     * Get cached BootProp representation of the bean.  If the 
     * domainPath points to a different location (other than cached path)
     * the file will be loaded from the new domainPath. 
     * 
     * @throws CoreException
     */
    private CredentialHelper getBootProperties(IPath domainPath, String serverName) throws CoreException
    {
        CredentialHelper result  = cred;
        if(result == null)
        {
            result = new CredentialHelper(getServer(), getWeblogicHome(), domainPath, serverName);
            // update cache
            cred = result;
        }
        else
        {
            result = result.refresh(domainPath, serverName);
            // update cache
            cred = result;
        }
        
        return result;
    }

    public IStatus validate()
    {
        WeblogicServer.ValidationContext context = new WeblogicServer.ValidationContext();
        return validate(context);
    }
    
    public void initDomainList() {
        WeblogicServer.ValidationContext context = new WeblogicServer.ValidationContext();
        IPath defaultSampleDomainPath = getDomainPath();
        List<File> workshopDomainHomes = WebLogicServerUtil.getWorkshopDomainHomes(defaultSampleDomainPath);
        for (File folder : workshopDomainHomes) {
            context.domainPath = new Path(folder.getAbsolutePath());            
            this.validate(context);
        }
    }
    
    public IStatus validateCreatable()
    {
        WeblogicServer.ValidationContext context = new WeblogicServer.ValidationContext();
        IStatus status = validate(context);
        if (!status.isOK())
            return status;
        return validateCreatable(context);
    }
  
    class ValidationContext
    {
        IPath domainPath;
        ServerInfo info;
        CredentialInfo cred;
        boolean useConfig;
        boolean useBootProp;

        ValidationContext()
        {
            IPath domainPath = getDomainPath();
            this.domainPath = domainPath;
            useConfig = isConfigFileUsed();
            useBootProp = isBootPropUsed();
        }        
    }
    
    
    /**
     * Validate the server information.
     * 
     * The following validation checks are performed here:
     * -Validate the runtime
     * -Validate the specified domain location
     * -Validate the server configuration (server name and listen port)
     * -Validate the boot properties
     */
    private IStatus validate(WeblogicServer.ValidationContext context)
    {
        IStatus status = CorePlugin.STATUS_OK;
        
        org.eclipse.wst.server.core.IRuntime runtime = getServer().getRuntime();
        
        //There cannot be a null runtime when one is required by the server
        //type. However, unit tests and other tools can stop us by settings it 
        //to null
        if(runtime == null)
            status = CorePlugin.createErrorStatus(CorePlugin.getString("errorServerNoRuntime"));
        
        if (status.isOK())
        {
            status = runtime.validate(null);
            if(status.getSeverity() ==  IStatus.ERROR)
                return status;   
            
            status = validateDomain(context);        
            if (status.isOK())
            {
                status = validateServerConfiguration(context);
            }
            if (status.isOK())
            {
                status = validateCredential(context);
            }
            
            if(status.isOK())
                return CorePlugin.STATUS_OK;
        }
        String msg = CorePlugin.getString("errorServerInvalid");
        return CorePlugin.createMultiStatus(msg, status);
    }
    
    /**
     * Validates the server is ready for creation. 
     */
    private IStatus validateCreatable(WeblogicServer.ValidationContext context)
    {       
        IStatus status = Paths.validateNonEmptyDirectory(context.domainPath);
        
        if (!status.isOK())
            return status;
        
        status = validateRuntimeMatch(context);
        
        if(!status.isOK())
            return status;
   
        
        /*
            Validate that domain path has not been used before for this type
            of server
        */
        IServerType[] types = ServerCore.getServerTypes();
        for (int i = 0; i < types.length; i++)
        {
            IServerType type = types[i];
            if (!type.getId().startsWith(""))
                continue;
            
            IServer[] servers = ServerCore.getServers();
            for (IServer cmpServer : servers)
            {
                if (cmpServer.getServerType() == null || !cmpServer.getServerType().equals(type))
                    continue;

                if (getServer() == cmpServer || getServer().getId().equals(cmpServer.getId()))
                    continue;

                IWeblogicServer cmpWeblogic = (IWeblogicServer) cmpServer.loadAdapter(
                        IWeblogicServer.class, null);

                if (cmpWeblogic == null)
                    continue;

                IPath cmpPath = cmpWeblogic.getDomainPath();
                if (cmpPath == null || cmpPath.isEmpty())
                    continue;

                if (context.domainPath.equals(cmpPath))
                {
                    // domains are the same and type is the same
                    String msg = CorePlugin.getString("errorServerConfigPreviouslyDefined",
                            context.domainPath, cmpServer.getName());
                    return CorePlugin.createErrorStatus(msg);
                }
                else
                {
                    String domainName = context.domainPath.lastSegment();
                    String cmpDomainName = cmpWeblogic.getDomainPath().lastSegment();
                    
                    if(domainName.equals(cmpDomainName))
                    {
                        // same domain name as another server
                        CorePlugin.getString("errorServerConfigDomainNameConflict", context.domainPath, cmpServer.getName());
                    }
                }
            }
        }
        
        return CorePlugin.STATUS_OK;
    }

    /**
     * Validates the path for the server being used matches the domain path.
     */
    private IStatus validateRuntimeMatch(WeblogicServer.ValidationContext context)
    {
        assert(context.info != null);

        org.eclipse.wst.server.core.IRuntime runtime = getServer().getRuntime();
        //There cannot be a null runtime when one is required by the server
        //type. However, unit tests and other tools can stop us by settings it 
        //to null
        if(runtime == null)
            return CorePlugin.createErrorStatus(CorePlugin.getString("errorServerNoRuntime"));
        
        IPath path = runtime.getLocation();

        try
        {
            IPath cmpPath = getWeblogicHomeFromDomainEnvScript(context.domainPath);
            File pathFile = path.toFile();
            File cmpPathFile = cmpPath.toFile();
            
            if(!pathFile.equals(cmpPathFile))
            {
                String msg = CorePlugin.getString("errorServerConfigRuntimeMismatched",runtime.getName());
                return CorePlugin.createErrorStatus(msg);
            }
            
            return CorePlugin.STATUS_OK;
        }
        catch(CoreException ce)
        {
            String msg = CorePlugin.getString("errorServerConfigProbe");
            return CorePlugin.createMultiStatus(msg, ce.getStatus());    
        }     
    }
        
    private static IPath getWeblogicHomeFromDomainEnvScript(IPath domainPath) throws CoreException
    {
        IPath scriptPath = domainPath.append("bin");
        Paths.validateShellScript(scriptPath, "setDomainEnv");
        scriptPath = domainPath.append("bin").append("setDomainEnv." + CorePlugin.getScriptExtension());
        
        try
        {            
            IPath weblogicHome = WebLogicServerUtil.getWeblogicHomeFromDomainEnvScript(domainPath);
            if(weblogicHome == null)
            {
                String msg = CorePlugin.getString("errorServerWLHomeNotSetInScript", scriptPath);
                throw new CoreException(CorePlugin.createErrorStatus(msg));
            }      
            
            return weblogicHome;
        }
        catch(FileNotFoundException fnfe)
        {
            String msg = CorePlugin.getString("errorServerWLHomeScriptNotFound", scriptPath);
            throw new CoreException(CorePlugin.createErrorStatus(msg, fnfe));
        }
        catch(IOException ioe)
        {
            String msg = CorePlugin.getString("errorServerWLHomeGeneral", scriptPath);
            throw new CoreException(CorePlugin.createErrorStatus(msg, ioe));
        }
    }
        
    private static IStatus validateDomain(WeblogicServer.ValidationContext context) 
    {
        if(context.useConfig || context.useBootProp)
            return validateDomainPath(context.domainPath);
        else 
            return CorePlugin.STATUS_OK;
    }

    /** 
     * If the domain path is required this is used to validate the location.
     * 
     */
    private static IStatus validateDomainPath(IPath root)
    {
        IStatus status = CorePlugin.STATUS_OK;
        
        status = Paths.validateNonEmptyDirectory(root);
        if (!status.isOK())
            return status;
        
        // A config.xml at the domain root marks a WLS 8.1 domain that needs
        // an upgrade; otherwise the domain is added if it looks okay.
        status = Paths.validateRequiredFile(root, "config.xml");
        if(status.isOK())
        {
            String msg = Resources.upgradeWls81DomainDesc;
            return CorePlugin.createMultiStatus(msg, Status.CANCEL_STATUS);
        }
        
        status = Paths.validateRequiredFile(root, "config/config.xml");
        if (!status.isOK())
        {
            String msg = CorePlugin.getString("errorDomainPath", root.toOSString());
            return CorePlugin.createMultiStatus(msg, status);        
        }
        else
        {
            CorePlugin.addKnownDomain(root.toOSString());
        }
        return CorePlugin.STATUS_OK;
    }
    
    /** Refresh cached repersentation of the config file.  The caller
     *  should catch this error an notify the user which file caused the error.
     *  This step only validates the config file representation for the server
     *  so it may be 'saved'.
     */
    private IStatus validateServerConfiguration(WeblogicServer.ValidationContext context)
    {
        // collect server information
        if (!isConfigFileUsed())
        {
            context.info = getBareServerInfo();
        }
        else if (context.domainPath.equals(getDomainPath()))
        {
            try
            {
                 ServerConfiguration serverConfig = getServerConfiguration();
                 context.info = serverConfig.getServerInfo();
            }
            catch(CoreException ce)
            {
               String msg = CorePlugin.getString("errorServerConfigProbe");
               return CorePlugin.createMultiStatus(msg, ce.getStatus());    
            }                
        }
        else
        {
            try
            {
                 ServerConfiguration serverConfig = new ServerConfiguration(context.domainPath);
                 context.info = serverConfig.getServerInfo();
            }
            catch(CoreException ce)
            {
               String msg = CorePlugin.getString("errorServerConfigProbe");
               return CorePlugin.createMultiStatus(msg, ce.getStatus());    
            }                
        }
                
        if(context.info == null)
            return CorePlugin.createErrorStatus(CorePlugin.getString("errorServerConfigProbe"));
        if(context.info.getServerName() == null)
            return CorePlugin.createErrorStatus(CorePlugin.getString("errorServerConfigMissingName"));
        if(context.info.getPortNumber() <= 0)
            return CorePlugin.createErrorStatus(CorePlugin.getString("errorServerConfigMissingPort"));
        
        return CorePlugin.STATUS_OK;
    }

    
 public IStatus validateCredential(WeblogicServer.ValidationContext context)
    {
        assert(context.info != null);
        if(!context.useBootProp)
            return CorePlugin.STATUS_OK;

        String serverName = context.info.getServerName();   
        String bootPropPath  = "servers/" + 
            serverName + "/security/boot.properties";
    
        IStatus status = Paths.validateRequiredFile(context.domainPath, bootPropPath);
        if (status.isOK())
        {
            try
            {
                //Load the credential if possible so errors can be detected now and not at start time
                if(context.domainPath.equals(getDomainPath()))
                {
                     getBootProperties(context.domainPath,  context.info.getServerName());
                }
                else
                {
                    cred = new CredentialHelper(getServer(), getWeblogicHome(), context.domainPath,  context.info.getServerName());
                }
            }
            catch(CoreException ce)
            {
               String msg = CorePlugin.getString("errorServerCredentialProbe");
               return CorePlugin.createMultiStatus(msg, ce.getStatus());   
            }
                        
            return CorePlugin.STATUS_OK;
        }
        else
        {
            String msg = CorePlugin.getString("errorServerCredentialMissing");
            return CorePlugin.createMultiStatus(msg, status);
        }
    }
    
    
    private IModule[] getRootModulesFromExtensions(IModule module) {
        ArrayList<IServerModuleHelper> helpers = getServerModuleHelper();
        for( Iterator<IServerModuleHelper> iter = helpers.iterator(); iter.hasNext(); )
        {
            IServerModuleHelper helper = iter.next();
            IModule[] ret = helper.getRootModules( module );
            if( ret != null )
                return ret;
        }
        return null;
    }
    
    private static synchronized ArrayList<IServerModuleHelper> getServerModuleHelper() {
        if( serverModuleHelpers == null )
        {
            serverModuleHelpers = new ArrayList<IServerModuleHelper>();
    
            IExtensionRegistry registry = Platform.getExtensionRegistry();
            IExtensionPoint extPoint = registry.getExtensionPoint( SERVER_MODULE_HELPER_EXT_POINT );
            IConfigurationElement[] configs = extPoint.getConfigurationElements();
            
            for( IConfigurationElement cfgElem : configs )
            {
                try {
                    Object obj = cfgElem.createExecutableExtension("class");
                    if( obj instanceof IServerModuleHelper )
                    {
                        serverModuleHelpers.add( (IServerModuleHelper) obj );
                    }
                } catch (CoreException e) {
                    // skip helpers that cannot be created
                }
            }
        }
        
        return serverModuleHelpers;
    }


}
