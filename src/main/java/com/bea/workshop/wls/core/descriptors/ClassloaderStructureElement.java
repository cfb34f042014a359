/*
 * Models one node of a nested classloader tree: a list of module reference names plus child nodes
 * of the same type. Both lists may stay null until an add call creates them, and the getters hide
 * that by returning an empty list.
 */
package com.bea.workshop.wls.core.descriptors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Java bean representing the &lt;classloader-structure&gt; element in the weblogic-application.xml
 */
public class ClassloaderStructureElement
{
   private List<String> moduleRefs;

   private List<ClassloaderStructureElement> classloaders;

   public ClassloaderStructureElement()
   {}

   public ClassloaderStructureElement(List<String> moduleRefs)
   {
      this.moduleRefs = moduleRefs;
   }

   public ClassloaderStructureElement(List<String> moduleRefs, List<ClassloaderStructureElement> classloaders)
   {
      this.moduleRefs = moduleRefs;
      this.classloaders = classloaders;
   }

   public List<String> getModuleRefs()
   {
      // When no list has been set, returns an immutable empty list, so callers must use
      // addModuleRef rather than add to the returned list; otherwise the stored list itself is
      // returned, so changes to it affect this node.
      if (this.moduleRefs == null)
      {
         return Collections.emptyList();
      }
      else
      {
         return this.moduleRefs;
      }
   }

   public List<ClassloaderStructureElement> getClassloaderStructures()
   {
      if (this.classloaders == null)
      {
         return Collections.emptyList();
      }
      else
      {
         return this.classloaders;
      }
   }

   public void addModuleRef(String moduleRef)
   {
      // Creates an ArrayList on the first add; otherwise appends to whatever list a constructor or
      // setter supplied.
      if (moduleRefs == null)
      {
         moduleRefs = new ArrayList<String>();
      }

      moduleRefs.add(moduleRef);
   }

   public void addClassloaderStructure(ClassloaderStructureElement cl)
   {
      if (classloaders == null)
      {
         classloaders = new ArrayList<ClassloaderStructureElement>();
      }

      classloaders.add(cl);
   }

   public void setClassloaders(List<ClassloaderStructureElement> classloaders)
   {
      this.classloaders = classloaders;
   }

   public void setModuleRefs(List<String> moduleRefs)
   {
      this.moduleRefs = moduleRefs;
   }
}
