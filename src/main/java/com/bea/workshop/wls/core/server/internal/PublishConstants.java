/*
 * Shared publishing constants: a build marker file name and absolute paths to standard folders
 * inside a web or enterprise archive.
 */
package com.bea.workshop.wls.core.server.internal;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class PublishConstants {
	
	public static final String FILENAME_BEABUILD = ".beabuild.txt";

	public static final IPath PATH_WEB_INF     = new Path("/WEB-INF");
	public static final IPath PATH_META_INF    = new Path("/META-INF");
	
	public static final IPath PATH_APP_INF_LIB     = new Path("/APP-INF/lib");
	
	
}
