/*
 * Holds the security realm name and the security role assignments for weblogic-application.xml.
 */
package com.bea.workshop.wls.core.descriptors;

import java.util.Collections;
import java.util.List;

/**
 * Java bean representing the &lt;security&gt; element in the weblogic-application.xml
 */
public class SecurityElement
{
   private String realmName;

   /**
    * Starts as the shared immutable empty list, so adding to it before setSecurityRoles fails; the
    * realm name starts null.
    */
   private List<SecRoleAssignmentElement> securityRoles = Collections.emptyList();

   public String getRealmName()
   {
      return realmName;
   }

   public void setRealmName(String realmName)
   {
      this.realmName = realmName;
   }

   public List<SecRoleAssignmentElement> getSecurityRoles()
   {
      return securityRoles;
   }

   public void setSecurityRoles(List<SecRoleAssignmentElement> securityRoles)
   {
      this.securityRoles = securityRoles;
   }
}
