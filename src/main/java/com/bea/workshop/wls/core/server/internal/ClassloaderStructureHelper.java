/*
 * Models the classloader hierarchy declared in an enterprise application's WebLogic descriptor as
 * a tree of WlsClassLoader nodes, and answers questions about it. The constructor builds the tree
 * only when given a WeblogicEARModule; for any other module the root stays null and every query
 * reports the default, flat arrangement. buildHierarchy walks the descriptor's nested
 * classloader-structure elements, creating one node per element and attaching its module
 * references. The query methods then search that tree by module name and map the names they find
 * back to the EAR's child modules.
 */
package com.bea.workshop.wls.core.server.internal;

import com.bea.workshop.wls.core.descriptors.ClassloaderStructureElement;
import com.bea.workshop.wls.core.descriptors.DescriptorFactory;
import com.bea.workshop.wls.core.descriptors.IWebLogicAppDescriptor;
import com.bea.workshop.wls.core.server.model.IWeblogicModule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public class ClassloaderStructureHelper {
	
	private WeblogicEARModule earModule = null;
	private WlsClassLoader earAppClassLoader = null;

	public ClassloaderStructureHelper(IWeblogicModule earModule) {
		if ( earModule instanceof WeblogicEARModule ) {
			this.earModule = (WeblogicEARModule)earModule;
			// The root has no parent and must exist before buildHierarchy runs, because the
			// recursion attaches every top-level custom loader to it.
			earAppClassLoader = new WlsClassLoader(null);
			try {
				buildHierarchy();
			}
			catch (Exception e) {
				// A failure part-way leaves whatever nodes were already attached, and the queries
				// still answer from that partial tree.
				e.printStackTrace();
			}
		}
		
	}
	
	public boolean hasCustomClassloaderStructure() {
		if ( earAppClassLoader == null )
			return false;
		// Module references at the descriptor's top level go into the root itself, so only nested
		// structures make this true.
		return earAppClassLoader.hasChildClassLoader();
	}
	
	public boolean hasCustomClassloader(String ejbModule) {
		if ( earAppClassLoader == null )
			return false;
		
		// Lookup uses the stored name, which has its ".jar" or ".war" suffix stripped, so "ejbA"
		// finds a reference written as "ejbA.jar". A module referenced only at the top level
		// returns the root, which is non-null.
		WlsClassLoader wcl = earAppClassLoader.findModuleCustomClassLoader(ejbModule);
		return (wcl != null);
	}
	
	public List<IWeblogicModule> findAffectedModules(String ejbModule) {
		List<IWeblogicModule> modules = new ArrayList<IWeblogicModule>();
		if ( earAppClassLoader == null )
			return modules;
		
		ArrayList<String> ret = new ArrayList<String>();
		WlsClassLoader wcl = earAppClassLoader.findModuleCustomClassLoader(ejbModule);
		// Collects the found loader's own modules and then, depth first, those of every descendant
		// loader.
		if ( wcl != null )
			wcl.findChildModules(ret);
		
		for ( String s : ret ) {
			IWeblogicModule module = earModule.findChildModule(s);
			// Names with no matching child module in the EAR are dropped rather than reported.
			if ( module != null )
				modules.add(module);
		}

		return modules;
	}
	
	public boolean isUsingDefaultClassloader() {
		if ( earAppClassLoader == null )
			return true;
		else
			return !earAppClassLoader.hasChildClassLoader();
	}
	
	
	/** Parse the weblogic descriptor file and build the classloader hierarcy from it */
	private void buildHierarchy() throws CoreException {
		IProject earProj = earModule.getModule().getProject();
		IWebLogicAppDescriptor desc = DescriptorFactory.getAppDescriptorForRead(earProj);
		if ( desc == null )
			return;
		
		ClassloaderStructureElement rootClassloader = desc.getClassloaderStructure();
		if (rootClassloader == null ) {
			desc.dispose();
			return;
		}
		
		buildHierarchy(rootClassloader,earAppClassLoader);
		desc.dispose();
	}

	/**
	 * recursively add new classloader structure to the application's classloader structure
	 * @param classloaderStructure - current ClassLoaderStructure element in descriptor 
	 * @param cl - classloader that should be the parent
	 */
	private void buildHierarchy(ClassloaderStructureElement classloaderStructure, WlsClassLoader cl) {
		
		// Child elements are built first, each under a new node that registers itself with cl. The
		// element's own module references are then added to cl.
		List<ClassloaderStructureElement> childClassLoaders = classloaderStructure.getClassloaderStructures();
		for ( ClassloaderStructureElement child : childClassLoaders ) {
			WlsClassLoader customClassLoader = new WlsClassLoader(cl);
			buildHierarchy(child,customClassLoader);
		}
		
		List<String> moduleRefs = classloaderStructure.getModuleRefs();
		for ( String uri : moduleRefs ) {
			cl.addModule(uri);
		}
	}
	
	/**
	 * One node of the tree. Its module names live in an insertion-ordered map, and it keeps its
	 * child loaders in declaration order.
	 */
	class WlsClassLoader {
		private WlsClassLoader parent = null;
		List<WlsClassLoader> childClassLoaders = new ArrayList<WlsClassLoader>();
		/**
		 * Used as an ordered set: every value is "", so a present key always yields non-null from
		 * get().
		 */
		LinkedHashMap<String,String> modules = new LinkedHashMap<String,String>();
		
		public WlsClassLoader(WlsClassLoader parent) {
			this.parent = parent;
			// A node becomes a child of its parent at construction, so callers never link nodes
			// themselves.
			if ( this.parent != null )
				this.parent.addChildClassLoader(this);
		}
		
		/**
		 * add module uri reference to this classLoader
		 * @param uri
		 */
		public void addModule(String uri) {
			// Drops exactly four characters, for example "web1.war" becomes "web1". Other suffixes
			// such as ".rar" are kept as written.
			if ( uri.endsWith(".jar") || uri.endsWith(".war") )
				uri = uri.substring(0, uri.length()-4);
			modules.put(uri, "");
		}
		
		/**
		 * add child classLoader to this classLoader
		 * @param cl
		 */
		public void addChildClassLoader(WlsClassLoader cl) {
			childClassLoaders.add(cl);
		}
		
		/**
		 * returns true if this classLoader has a custom child classloader
		 * @return
		 */
		public boolean hasChildClassLoader() {
			return ( childClassLoaders.size() > 0 );
		}
		
		/**
		 * find and return the classLoader which requires the specified module
		 * @param moduleName
		 * @return
		 */
		public WlsClassLoader findModuleCustomClassLoader(String moduleName) {
			// The search checks this node before its children, so if a name is listed at several
			// levels, the shallowest, earliest match wins.
			if ( modules.get(moduleName) != null )
				return this;
			for ( WlsClassLoader cl : childClassLoaders ) {
				WlsClassLoader c = cl.findModuleCustomClassLoader(moduleName); 
				if ( c != null )
					return c;
			}
			return null;
		}
		
		/**
		 * find all child modules which require this classloader
		 * @param list
		 */
		public void findChildModules(ArrayList<String> list) {
			Iterator it = modules.keySet().iterator();
			while ( it.hasNext() ) {
				list.add((String)it.next());
			}
			for ( WlsClassLoader cl : childClassLoaders) {
				cl.findChildModules(list);
			}
		}
	}

}
