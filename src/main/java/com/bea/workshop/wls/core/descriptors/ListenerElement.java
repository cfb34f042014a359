/*
 * Mutable bean for a listener element: a class name and an optional URI, both plain strings that
 * stay null until set.
 */
package com.bea.workshop.wls.core.descriptors;

/**
 * Java bean representing the &lt;listener&gt; element in the weblogic-application.xml
 */
public class ListenerElement
{
   /**
    * IWebLogicAppDescriptor.addOrUpdateListener matches elements on this class name.
    */
   private String listenerClass;

   private String listenerUri;

   public String getListenerClass()
   {
      return listenerClass;
   }

   /**
    * Setting a new class name makes the bean match a different existing listener.
    */
   public void setListenerClass(String listenerClass)
   {
      this.listenerClass = listenerClass;
   }

   public String getListenerUri()
   {
      return listenerUri;
   }

   public void setListenerUri(String listenerUri)
   {
      this.listenerUri = listenerUri;
   }
}
