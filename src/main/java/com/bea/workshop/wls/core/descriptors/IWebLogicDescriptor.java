package com.bea.workshop.wls.core.descriptors;

import com.bea.workshop.wls.core.j2eelib.LibraryModuleRef;

import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Common interface for WebLogic descriptors
 */
public interface IWebLogicDescriptor
{

   /**
    * Get the file
    *
    * @return IFile
    *           the workspace file being wrapped
    */
   IFile getWorkspaceFile();

   /**
    * Get the absolute path of the File and return it as a String.
    *
    * @return String
    *           the absolute path of the File.
    */
   String getAbsolutePath();

   /**
    * Returns true if this IWebLogicDescriptor is a read-only descriptor.
    *
    * @return boolean
    *           true if the descriptor is read-only and false if it is a
    *           read-write descriptor.
    */
   boolean isReadOnly();

   /**
    * Create a List of LibraryRef instances for all library references.
    *
    * @return List<LibraryRef>
    * @throws CoreException
    */
   List<LibraryModuleRef> getLibraryRefs() throws CoreException;

   /**
    * Add the supplied LibraryRef to the collection of library references.
    *
    * @param libRef
    *           the LibraryRef to add
    * @throws CoreException
    */
   void addLibraryRef(LibraryModuleRef libRef) throws CoreException;

   /**
    * Add the supplied LibraryRef to the collection of library references,
    * taking the supplied module names bound to the library into account.
    *
    * @param lib
    *           library reference that is added
    * @param names
    *           module names bound to the library
    * @throws CoreException
    */
   void addLibraryRef(LibraryModuleRef lib, Set<String> names) throws CoreException;


   /**
    * Remove the supplied LibraryRef from the collection of library references.
    *
    * @param refName
    *           the name of the library reference to be removed
    * @throws CoreException
    */
   void removeLibraryRef(String refName) throws CoreException;

   /**
    * Replaces the supplied LibraryRef, identified by name from the collection
    * of library references.
    *
    * @param refName
    *           the name of the library (jar file) to be replaced
    * @param libRef
    *           the LibraryRef instance
    * @return boolean
    *           true if the <library-ref> element was updated and false if it
    *           was not
    *
    * @throws CoreException
    */
   boolean updateLibraryRef(String refName, LibraryModuleRef libRef) throws CoreException;

   /**
    * If Descriptor is dirty save it now
    * @param monitor
    */
   void saveIfNecessary(IProgressMonitor monitor);

   /**
    * Ends use of this descriptor. When changes must persist, call saveIfNecessary before this,
    * since that is the method that writes a dirty descriptor.
    */
   void dispose();
}
