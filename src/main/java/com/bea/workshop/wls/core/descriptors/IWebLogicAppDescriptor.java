package com.bea.workshop.wls.core.descriptors;

import java.util.List;

/**
 * Descriptor for a WebLogic Application
 */
public interface IWebLogicAppDescriptor extends IWebLogicDescriptor
{
   /**
    * Location of weblogic-application.xml relative to the application root. As an interface field
    * it is implicitly public, static and final. The set methods on this interface replace a whole
    * element or list, while the addOrUpdate methods match on one key each (startup class, shutdown
    * class, listener class or param name), so adding an element whose key is already present
    * updates it instead of adding a second one. Library context root overrides are the exception:
    * replaceLibraryContextOverride clears them before adding the new ones, and add and remove
    * change one at a time.
    */
   static final String APPLICATION_DD_URI = "META-INF/weblogic-application.xml";

   /**
    * Create a List of LibCtxRootOverrideElement instances for all library context root overrides.
    * 
    * @return List<LibCtxRootOverrideElement>
    */
   List<LibCtxRootOverrideElement> getLibraryContextRootOverride();

   /**
    * Clear the library context root overrides and replace them with the ones passed in
    * 
    * @param overrides
    */
   void replaceLibraryContextOverride(List<LibCtxRootOverrideElement> overrides);

   /**
    * Add the supplied LibCtxRootOverrideElement to the descriptor.
    *
    * @param overrideValue
    *           the LibCtxRootOverrideElement to add
    */
   void addLibraryContextRootOverride(LibCtxRootOverrideElement overrideValue);

   /**
    * Remove the supplied LibCtxRootOverrideElement from the descriptor
    *
    * @param ctxRootOverrideElement
    *           the LibCtxRootOverrideElement instance to be removed
    */
   void removeLibraryContextRootOverride(LibCtxRootOverrideElement ctxRootOverrideElement);

   /**
    * Get a ClassLoaderStructureElement containing all modules and libraries
    * that are explicitly defined in the weblogic-application.xml
    *
    * @return Returns a ClassloaderStructureElement
    */
   ClassloaderStructureElement getClassloaderStructure();

   /**
    * Get the ejb element
    *
    * @return
    */
   EjbElement getEjb();

   /**
    * Replace the ejb element
    *
    * @param ejb
    */
   void setEjb(EjbElement ejb);

   /**
    * Get the xml element.
    *
    * @return
    */
   XmlElement getXml();

   /**
    * Replace the xml element.
    *
    * @param element
    */
   void setXml(XmlElement element);

   /**
    * Get the security element.
    *
    * @return
    */
   SecurityElement getSecurity();

   /**
    * Replace the security element.
    *
    * @param element
    */
   void setSecurity(SecurityElement element);

   /**
    * Return the application params
    *
    * @return
    */
   List<ApplicationParamElement> getApplicationParams();

   /**
    * Replace all application params
    *
    * @param applicationParams
    */
   void setApplicationParams(List<ApplicationParamElement> applicationParams);

   /**
    * Get the listeners defined
    *
    * @return
    */
   List<ListenerElement> getListeners();

   /**
    * Replace all listeners
    *
    * @param listener
    */
   void setListeners(List<ListenerElement> listener);

   /**
    * Get the startup classes
    *
    * @return
    */
   List<StartupElement> getStartups();

   /**
    * Replace all startup classes
    *
    * @param startups
    */
   void setStartups(List<StartupElement> startups);

   /**
    * Get the shutdown classes
    *
    * @return
    */
   List<ShutdownElement> getShutdowns();

   /**
    * Replace all shutdown classes
    *
    * @param shutdowns
    */
   void setShutdowns(List<ShutdownElement> shutdowns);

   /**
    * Add or update (based on shutdownClass) the shutdown element
    *
    * @param shutdown
    */
   void addOrUpdateShutdown(final ShutdownElement shutdown);

   /**
    * Add or update (based on startupClass) the startup element
    *
    * @param startup
    */
   void addOrUpdateStartup(final StartupElement startup);

   /**
    * Add or update (based on listenerClass) the listener element
    *
    * @param listener
    */
   void addOrUpdateListener(final ListenerElement listener);

   /**
    * Add or update (based on Application-param-name) the application param element
    *
    * @param ape
    */
   void addOrUpdateApplicationParam(ApplicationParamElement ape);
}
