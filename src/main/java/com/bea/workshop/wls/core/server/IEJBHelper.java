package com.bea.workshop.wls.core.server;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/**
 * Reads EJB descriptions from a jar, with the given application libraries available.
 */
public interface IEJBHelper {
	/**
	 * Get the list of EJB from a jar file
	 * 
	 * @param jarFile
	 * @param libs
	 * @return
	 */
	public List<EJBProperty> getEJBList(File jarFile, Library[] libs);

	/**
	 * Property of an application library
	 */
	public static class Library {
		public String libraryPath;
		public String libraryName;
		public String[] versions;

		/**
		 * @param library
		 * @param mbsc
		 * @throws IOException
		 * @throws MBeanException
		 * @throws InstanceNotFoundException
		 * @throws ReflectionException
		 * @throws AttributeNotFoundException
		 */
		public Library(final ObjectName library, final MBeanServerConnection mbsc) throws IOException,
		                                                                          MBeanException,
		                                                                          InstanceNotFoundException,
		                                                                          ReflectionException,
		                                                                          AttributeNotFoundException {
			// Each attribute is cast to String; a value of another type throws ClassCastException.
			this.libraryPath = (String) mbsc.getAttribute(library, "AbsoluteSourcePath");
			this.libraryName = (String) mbsc.getAttribute(library, "ApplicationName");
			String versionID = (String) mbsc.getAttribute(library, "VersionIdentifier");
			this.versions = versionID.split("@");
		}
	}
}
