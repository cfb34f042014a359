/*
 * Hands out WebLogic web and application descriptors by forwarding each request to an
 * IDescriptorFactory that is instantiated by class name from the plugin named by
 * WLS_DESCRIPTOR_DIABLO_PLUGIN_ID. Callers get the shared object from getInstance, then call a
 * read, write or external-file method. Each such method first asks one of the getDescriptorFactory
 * overloads for the factory, then passes it the project, path or file. The project, facet version
 * or descriptor version passed in only selects which overload runs, and every overload names the
 * same plugin and class.
 */
package com.bea.workshop.wls.core.descriptors.internal;

import com.bea.workshop.common.util.PluginUtil;
import com.bea.workshop.wls.core.descriptors.DescriptorFactory;
import com.bea.workshop.wls.core.descriptors.IWebLogicAppDescriptor;
import com.bea.workshop.wls.core.descriptors.IWebLogicWebDescriptor;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;

/**
 * Internal class for getting an instance of a descriptor
 */
public class InternalDescriptorFactory {

    private static final String WLS_DESCRIPTOR_DIABLO_PLUGIN_ID = "com.bea.workshop.wls.descriptors.diablo";
    /**
     * Lazily created by getInstance and kept for the life of the class loader; the constructor is
     * private, so this is the only instance.
     */
    private static InternalDescriptorFactory anInstance;

    private InternalDescriptorFactory() {
    }
    
    /**
     * Synchronized so that two threads calling this at the same time cannot each see null and
     * create separate instances.
     */
    public static synchronized InternalDescriptorFactory getInstance() {
        if (anInstance == null) {
            anInstance = new InternalDescriptorFactory();
        }
        
        return anInstance;
    }

    public IWebLogicWebDescriptor getWebDescriptorForWrite(IProject project) {
        IDescriptorFactory factory = getDescriptorFactory(project);
        return factory.getWebDescriptorForWrite(project);
    }
    
    /**
     * The facet version only selects the lookup overload; the loaded factory still receives just
     * the project, so the result comes from that factory's project-based method.
     */
    public IWebLogicWebDescriptor getWebDescriptorForWrite(IProject project, IProjectFacetVersion version) {
        IDescriptorFactory factory = getDescriptorFactory(version);
        return factory.getWebDescriptorForWrite(project);
    }

    public IWebLogicWebDescriptor getWebDescriptorForRead(IProject project) {
        IDescriptorFactory factory = getDescriptorFactory(project);
        return factory.getWebDescriptorForRead(project);
    }
    
    public IWebLogicWebDescriptor getWebDescriptorForRead(IProject project, IProjectFacetVersion version) {
        IDescriptorFactory factory = getDescriptorFactory(version);
        return factory.getWebDescriptorForRead(project);
    }
    
    public IWebLogicWebDescriptor getExternalWebDescriptor(File file) {
        // A null file returns null before any factory is loaded, so callers must handle a null
        // descriptor.
        if (file == null) {
            return null;
        }
        
        // The version is worked out from the file by getVersion, and it only selects the lookup
        // overload before the file is forwarded.
        DescriptorFactory.Version version = getVersion(file);
        if (version == null) {
            return null;
        }
        
        IDescriptorFactory factory = getDescriptorFactory(version);
        
        return factory.getExternalWebDescriptor(file);
    }
    
    public IWebLogicWebDescriptor getExternalWebDescriptor(File file, DescriptorFactory.Version version) {
        IDescriptorFactory factory = getDescriptorFactory(version);
        return factory.getExternalWebDescriptor(file);
    }

    public IWebLogicAppDescriptor getAppDescriptorForWrite(IProject project) {
        IDescriptorFactory factory = getDescriptorFactory(project);
        return factory.getAppDescriptorForWrite(project);
    }
    
    public IWebLogicAppDescriptor getAppDescriptorForWrite(IProject project, IProjectFacetVersion version) {
        IDescriptorFactory factory = getDescriptorFactory(version);
        return factory.getAppDescriptorForWrite(project);
    }
    
    public IWebLogicAppDescriptor getAppDescriptorForRead(IProject project) {
        IDescriptorFactory factory = getDescriptorFactory(project);
        return factory.getAppDescriptorForRead(project);
    }
    
    /**
     * Unlike the facet-version overloads, this one forwards repPath to the factory along with the
     * project.
     */
    public IWebLogicAppDescriptor getAppDescriptorForRead(IProject project, String repPath) {
        IDescriptorFactory factory = getDescriptorFactory(project);
        return factory.getAppDescriptorForRead(project, repPath);
    }
    
    public IWebLogicAppDescriptor getAppDescriptorForWrite(IProject project, String repPath) {
        IDescriptorFactory factory = getDescriptorFactory(project);
        return factory.getAppDescriptorForWrite(project, repPath);
    }

    public IWebLogicAppDescriptor getAppDescriptorForRead(IProject project, IProjectFacetVersion version) {
        IDescriptorFactory factory = getDescriptorFactory(version);
        return factory.getAppDescriptorForRead(project);
    }
    
    /**
     * Each lookup calls PluginUtil.instantiate with the plugin ID and class name. Nothing is
     * cached here, so every descriptor request performs its own instantiation.
     */
    private IDescriptorFactory getDescriptorFactory(IProject project) {
        return (IDescriptorFactory) PluginUtil.instantiate(
                WLS_DESCRIPTOR_DIABLO_PLUGIN_ID, "com.bea.workshop.wls.descriptors.diablo.DescriptorFactory");
    }
    
    private IDescriptorFactory getDescriptorFactory(IProjectFacetVersion version) {
        return (IDescriptorFactory) PluginUtil.instantiate(
                WLS_DESCRIPTOR_DIABLO_PLUGIN_ID, "com.bea.workshop.wls.descriptors.diablo.DescriptorFactory");
    }
    
    private IDescriptorFactory getDescriptorFactory(DescriptorFactory.Version version) {
        return (IDescriptorFactory) PluginUtil.instantiate(
                WLS_DESCRIPTOR_DIABLO_PLUGIN_ID, "com.bea.workshop.wls.descriptors.diablo.DescriptorFactory");
    }
    
    /**
     * Returns VERSION_9_2 whatever the file contains; the file is not opened.
     */
    private DescriptorFactory.Version getVersion(File file) {
        return DescriptorFactory.Version.VERSION_9_2;
    }
}
