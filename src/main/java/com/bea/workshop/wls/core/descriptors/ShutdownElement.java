/*
 * Pairs the class named in a shutdown entry with its URI, both plain strings that stay null until
 * set; nothing checks that either names a real class or resource.
 */
package com.bea.workshop.wls.core.descriptors;

/**
 * Java bean representing the &lt;Shutdown&gt; element in the weblogic-application.xml
 */
public class ShutdownElement
{
   private String shutdownClass;

   private String shutdownUri;

   public String getShutdownClass()
   {
      return shutdownClass;
   }

   public void setShutdownClass(String shutdownClass)
   {
      this.shutdownClass = shutdownClass;
   }

   public String getShutdownUri()
   {
      return shutdownUri;
   }

   public void setShutdownUri(String shutdownUri)
   {
      this.shutdownUri = shutdownUri;
   }
}
