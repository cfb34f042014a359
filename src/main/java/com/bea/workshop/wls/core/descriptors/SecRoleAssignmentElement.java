package com.bea.workshop.wls.core.descriptors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Convenience class that implements the <sec-role-assignment> element in the weblogic.xml
 */
public class SecRoleAssignmentElement
{
   private String roleName;

   private List<String> principalNames;

   private boolean externallyDefined = false;

   public SecRoleAssignmentElement()
   {}

   public SecRoleAssignmentElement(String roleName, String principalName)
   {
      this();
      this.roleName = roleName;
      this.principalNames = new ArrayList<String>();
      // Unlike addPrincipalName, this constructor adds the value without any null or empty check.
      this.principalNames.add(principalName);
   }

   public SecRoleAssignmentElement(String roleName, List<String> principalNames)
   {
      this();
      this.roleName = roleName;
      // The list is stored as given, not copied, so later add or remove calls change the caller's
      // list.
      this.principalNames = principalNames;
   }

   public String getRoleName()
   {
      return roleName;
   }

   public void setRoleName(String roleName)
   {
      this.roleName = roleName;
   }

   public List<String> getPrincipalNames()
   {
      if (this.principalNames == null)
      {
         // The field stays null here; callers get an immutable empty list and must use
         // addPrincipalName to add.
         return Collections.emptyList();
      }
      else
      {
         return this.principalNames;
      }
   }

   public void setPrincipalNames(List<String> pNames)
   {
      this.principalNames = pNames;
   }

   /**
    * Adds the supplied <code>principalName</code> to the list of principal names.
    * If blank or no <code>principalName</code> parameter is passed, then this
    * method does nothing.
    *
    * @param principalName
    *           the fully qualified name of the principal for the role
    * @return void
    */
   public void addPrincipalName(String principalName)
   {
      // Null or empty names are ignored. Duplicates are not checked, so the same name can appear
      // more than once.
      if ((principalName != null) && (principalName.length() != 0))
      {
         if (this.principalNames == null)
         {
            this.principalNames = new ArrayList<String>();
         }

         this.principalNames.add(principalName);
      }
   }

   /**
    * Removes the supplied <code>principalName</code> from the set of principal
    * names.  Has no effect if the supplied <code>principalName</code> parameter
    * is blank or no such <code>principalName</code> parameter exists in the set
    * of principal names.
    * 
    * @param principalName
    *           the fully qualified name of the principal to remove for the role
    * @return void
    */
   public void removePrincipalName(String principalName)
   {
      if ((principalName != null) && (principalName.length() != 0))
      {
         // A null or empty list means there is nothing to remove.
         if (this.principalNames == null || this.principalNames.size() == 0)
         {
            return;
         }

         Iterator<String> it = this.principalNames.iterator();
         while (it.hasNext())
         {
            String name = it.next();

            if (name.equals(principalName))
            {
               // Only the first matching name is removed. The break is needed: changing the list
               // and then calling it.next() again would throw ConcurrentModificationException.
               this.principalNames.remove(name);
               break;
            }
         }
      }
   }

   /**
    * Removes all of the principal names.
    *
    * @return void
    */
   public void removeAllPrincipalNames()
   {
      // Resets to null, so getPrincipalNames returns an empty list and the next addPrincipalName
      // creates a fresh list.
      this.principalNames = null;
   }

   public boolean isExternallyDefined()
   {
      return this.externallyDefined;
   }

   public void setExternallyDefined(boolean value)
   {
      this.externallyDefined = value;
   }
}
