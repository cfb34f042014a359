package com.bea.workshop.wls.core.descriptors;

import com.bea.workshop.wls.core.descriptors.internal.InternalDescriptorFactory;

import java.io.File;

import org.eclipse.core.resources.IProject;

/**
 * Class that is used to create descriptor objects.
 */
public class DescriptorFactory
{
   /**
    * Valid versions for an external descriptor
    */
   public enum Version
   {
      /**
       * The only version an external descriptor can be opened as.
       */
      VERSION_9_2
   };

   /**
    * Returns the weblogic.xml descriptor for the supplied project, opened for
    * writing.
    *
    * @param fProject
    *           the project containing the weblogic.xml
    * @return IWebLogicWebDescriptor
    */
   public static IWebLogicWebDescriptor getWebDescriptorForWrite(IProject fProject)
   {
      // Every method here hands off to the InternalDescriptorFactory singleton, so this class
      // holds no state. The ForWrite variants give a writable descriptor and the ForRead variants
      // a read-only one, which IWebLogicDescriptor.isReadOnly reports.
      return InternalDescriptorFactory.getInstance().getWebDescriptorForWrite(fProject);
   }

   /**
    * Returns the weblogic.xml descriptor for the supplied project. The descriptor is
    * opened for reading.
    *
    * @param fProject
    *           the project containing the weblogic.xml
    * @return IWebLogicWebDescriptor
    */
   public static IWebLogicWebDescriptor getWebDescriptorForRead(IProject fProject)
   {
      return InternalDescriptorFactory.getInstance().getWebDescriptorForRead(fProject);
   }

   /**
    * Creates a WebLogicWebDescriptor that opens an external descriptor file
    *
    * @param descriptorFile
    *           external descriptor file
    * @return IWebLogicWebDescriptor instance
    */
   public static IWebLogicWebDescriptor getExternalWebDescriptor(File descriptorFile)
   {
      // No version is passed here; the two-argument overload is the one that fixes the descriptor
      // version explicitly.
      return InternalDescriptorFactory.getInstance().getExternalWebDescriptor(descriptorFile);
   }

   /**
    * Creates a WebLogicWebDescriptor that opens an external descriptor file.
    * The descriptor version is specified.
    *
    * @param descriptorFile
    *           external descriptor file
    * @param version
    *           The version of the descriptor file
    * @return IWebLogicWebDescriptor
    *           The descriptor
    */
   public static IWebLogicWebDescriptor getExternalWebDescriptor(File descriptorFile, Version version)
   {
      // Version is one of the Version enum values.
      return InternalDescriptorFactory.getInstance().getExternalWebDescriptor(descriptorFile, version);
   }

   /**
    * Returns the weblogic-application.xml descriptor for the supplied project,
    * opened for writing.
    *
    * @param fProject
    *    the project containing the weblogic-application.xml file
    * @return IWebLogicAppDescriptor
    */
   public static IWebLogicAppDescriptor getAppDescriptorForWrite(final IProject fProject)
   {
      return InternalDescriptorFactory.getInstance().getAppDescriptorForWrite(fProject);
   }

   /**
    * Returns the weblogic-application.xml descriptor for the supplied project.
    * The descriptor is opened for reading.
    *
    * @param fProject
    *    the project containing the weblogic-application.xml file
    * @return IWebLogicAppDescriptor
    */
   public static IWebLogicAppDescriptor getAppDescriptorForRead(final IProject fProject)
   {
      // Uses the default location of weblogic-application.xml in the project; the overload below
      // takes an explicit project-relative path instead.
      return InternalDescriptorFactory.getInstance().getAppDescriptorForRead(fProject);
   }

   /**
    * Returns the weblogic-application.xml descriptor for the supplied project and path.
    * The descriptor is opened for reading.
    *
    * @param fProject
    *    the project containing the weblogic-application.xml file
    * @param projectRelativePath
    *    the path within the project to the file
    * @return IWebLogicAppDescriptor
    */
   public static IWebLogicAppDescriptor getAppDescriptorForRead(final IProject fProject, final String projectRelativePath)
   {
      // The path is relative to the project, not the workspace.
      return InternalDescriptorFactory.getInstance().getAppDescriptorForRead(fProject, projectRelativePath);
   }

   /**
    * Returns the weblogic-application.xml descriptor for the supplied project and path.
    * The descriptor is opened for writing.
    *
    * @param fProject
    *    the project containing the weblogic-application.xml file
    * @param projectRelativePath
    *    the path within the project to the file
    * @return IWebLogicAppDescriptor
    */
   public static IWebLogicAppDescriptor getAppDescriptorForWrite(final IProject fProject, final String projectRelativePath)
   {
      return InternalDescriptorFactory.getInstance().getAppDescriptorForWrite(fProject, projectRelativePath);
   }
}
