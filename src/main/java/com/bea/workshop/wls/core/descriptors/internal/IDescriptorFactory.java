/*
 * Contract for the descriptor factory that InternalDescriptorFactory loads and forwards to. It
 * returns WebLogic web or application descriptors for a project, opened for reading or for
 * writing, an application descriptor at a given path, or a web descriptor for a given File.
 */
package com.bea.workshop.wls.core.descriptors.internal;

import com.bea.workshop.wls.core.descriptors.IWebLogicAppDescriptor;
import com.bea.workshop.wls.core.descriptors.IWebLogicWebDescriptor;

import java.io.File;

import org.eclipse.core.resources.IProject;

public interface IDescriptorFactory {

    public IWebLogicWebDescriptor getWebDescriptorForWrite(IProject project);

    public IWebLogicWebDescriptor getWebDescriptorForRead(IProject project);

    public IWebLogicWebDescriptor getExternalWebDescriptor(File file);

    public IWebLogicAppDescriptor getAppDescriptorForWrite(IProject project);

    public IWebLogicAppDescriptor getAppDescriptorForRead(IProject project);

    public IWebLogicAppDescriptor getAppDescriptorForRead(IProject project, String path);

    public IWebLogicAppDescriptor getAppDescriptorForWrite(IProject project, String path);

}
