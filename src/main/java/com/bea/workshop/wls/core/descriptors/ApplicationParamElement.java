/*
 * Mutable bean with three string properties and no checks; each stays null until set.
 */
package com.bea.workshop.wls.core.descriptors;

/**
 * Java bean representing the &lt;application-param&gt; element in the weblogic-application.xml
 */
public class ApplicationParamElement
{
   private String description;

   /**
    * IWebLogicAppDescriptor.addOrUpdateApplicationParam matches elements on this name.
    */
   private String paramName;

   private String paramValue;

   public String getDescription()
   {
      return description;
   }

   public void setDescription(String description)
   {
      this.description = description;
   }

   public String getParamName()
   {
      return paramName;
   }

   /**
    * Changing the name changes which existing element a later update would treat as the same one.
    */
   public void setParamName(String paramName)
   {
      this.paramName = paramName;
   }

   public String getParamValue()
   {
      return paramValue;
   }

   public void setParamValue(String paramValue)
   {
      this.paramValue = paramValue;
   }
}
