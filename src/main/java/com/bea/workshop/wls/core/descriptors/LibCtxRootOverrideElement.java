/*
 * Pairs a library context root with the value that overrides it in weblogic-application.xml; both
 * strings are mutable and unchecked, and the class defines no equals, so two instances compare by
 * identity.
 */
package com.bea.workshop.wls.core.descriptors;

/**
 * Value class that represents a <context-root-override> element in a weblogic-application.xml
 */
public class LibCtxRootOverrideElement
{

   private String contextRoot;

   private String overrideValue;

   public LibCtxRootOverrideElement(String contextRoot, String overrideValue)
   {
      this.contextRoot = contextRoot;
      this.overrideValue = overrideValue;
   }

   public String getContextRoot()
   {
      return this.contextRoot;
   }

   public String getOverrideValue()
   {
      return this.overrideValue;
   }

   public void setOverrideValue(String overrideVal)
   {
      this.overrideValue = overrideVal;
   }

   public void setContextRoot(String contextRoot)
   {
      this.contextRoot = contextRoot;
   }
}
