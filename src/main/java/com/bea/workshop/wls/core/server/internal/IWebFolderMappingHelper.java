package com.bea.workshop.wls.core.server.internal;

import java.util.Map;

import org.eclipse.core.resources.IProject;

/**
 * Each call computes the folder mapping for one given project.
 */
public interface IWebFolderMappingHelper {

	/**
	 * return a map of all the folders that are mapped to war context
	 * @param project
	 * @return
	 */
	public Map<String,String> getFolderMapping(IProject project);
	
}
