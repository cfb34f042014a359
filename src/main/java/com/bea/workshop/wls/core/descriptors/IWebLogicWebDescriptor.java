package com.bea.workshop.wls.core.descriptors;

import java.util.List;

import org.eclipse.core.runtime.CoreException;

/**
 * Descriptor for a WebLogic web application
 */
public interface IWebLogicWebDescriptor extends IWebLogicDescriptor
{
   /**
    * Location of weblogic.xml relative to the web module root; implicitly public, static and final
    * as an interface field. Every accessor on this interface declares CoreException, so callers
    * handle resource failures on reads as well as writes, and addOrUpdateSecurityRoleAssignment
    * replaces an existing assignment instead of adding a second one.
    */
   static final String WEBAPP_DD_URI = "WEB-INF/weblogic.xml";

   /**
    * Returns the application's context-root
    * 
    * @return String
    * @throws CoreException
    */
   String getContextRoot() throws CoreException;

   /**
    * Create or set the context root.
    * 
    * @param contextRoot
    * @throws CoreException
    */
   void setContextRoot(String contextRoot) throws CoreException;

   /**
    * Returns the list of sec-role-assignment elements defined in the descriptor
    * 
    * @return List<SecRoleAssignmentElement>
    * @throws CoreException
    */
   List<SecRoleAssignmentElement> getSecurityRoleAssignments() throws CoreException;

   /**
    * Adds the supplied sec-role-assignment element to the set of security role
    * assignments for this descriptor.
    * 
    * @param roleAssignment
    * @throws CoreException
    */
   void addOrUpdateSecurityRoleAssignment(SecRoleAssignmentElement roleAssignment) throws CoreException;

   /**
    * Removes the supplied sec-role-assignment element, for the role identified
    * by <code>roleName</code>, from the set of security role assignments for
    * this descriptor.
    * 
    * @param roleName
    * @throws CoreException
    */
   void removeSecurityRoleAssignment(String roleName) throws CoreException;

   /**
    * Returns the java bean for the JSP descriptor
    * 
    * @return JspDescriptorElement
    * @throws CoreException
    */
   public JspDescriptorElement getJspDescriptor() throws CoreException;

   /**
    * Set the supplied java bean as the new JspDescriptorElement for this
    * IWebLogicWebDescriptor instance
    * 
    * @param jspDescriptor
    * @throws CoreException
    */
   public void setJspDescriptor(JspDescriptorElement jspDescriptor) throws CoreException;

   /**
    * Removes the jsp-descriptor element from the descriptor.
    * 
    * @throws CoreException
    *            Any resource-related exception that occurs
    */
   public void removeJspDescriptor() throws CoreException;
}
