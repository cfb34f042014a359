/*
 * Pairs the class named in a startup entry with its URI; both strings are null until set and are
 * stored without any check.
 */
package com.bea.workshop.wls.core.descriptors;

/**
 * Java bean representing the &lt;Startup&gt; element in the weblogic-application.xml
 */
public class StartupElement
{
   private String startupClass;

   private String startupUri;

   public String getStartupClass()
   {
      return startupClass;
   }

   public void setStartupClass(String startupClass)
   {
      this.startupClass = startupClass;
   }

   public String getStartupUri()
   {
      return startupUri;
   }

   public void setStartupUri(String startupUri)
   {
      this.startupUri = startupUri;
   }
}
