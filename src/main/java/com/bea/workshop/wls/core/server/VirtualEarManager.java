/*
 * Turns a VirtualFileSystem of URI-to-source links into a .beabuild.txt descriptor and back.
 * readDescriptor parses each source=uri line into a link, and writeDescriptor writes one such line
 * for every source of every mapped URI, overwriting the file. Both use UTF-8 so a written
 * descriptor reads back the same, and the class only has static methods.
 */
package com.bea.workshop.wls.core.server;

import com.bea.workshop.common.util.fileio.virtualfs.ConflictingPathsException;
import com.bea.workshop.common.util.fileio.virtualfs.VirtualFileSystem;
import com.bea.workshop.wls.core.server.internal.PublishConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes the split-source descriptor (.beabuild.txt) of an application's deployment
 * folder: one line <code>source=uri</code> for each folder or archive that WebLogic Server serves
 * at that URI of the application.
 */
public final class VirtualEarManager
{
	private VirtualEarManager()
	{
	}

	/**
	 * The links of the descriptor in the folder; none when it has no descriptor.
	 */
	public static VirtualFileSystem readDescriptor(File dir) throws IOException, ConflictingPathsException
	{
		VirtualFileSystem vfs = new VirtualFileSystem();
		File file = new File(dir, PublishConstants.FILENAME_BEABUILD);
		// A missing descriptor is not an error: the application simply has no links.
		if (!file.isFile())
			return vfs;
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		try
		{
			for (String line = reader.readLine(); line != null; line = reader.readLine())
			{
				// The last '=' splits the line, so a source path that contains '=' stays whole
				// while the URI after it cannot contain one.
				int sep = line.lastIndexOf('=');
				// Blank lines, # comments and lines without '=' are skipped; both sides are
				// trimmed before linking.
				if (line.trim().length() == 0 || line.startsWith("#") || sep < 0)
					continue;
				vfs.link(line.substring(0, sep).trim(), line.substring(sep + 1).trim());
			}
		}
		finally
		{
			reader.close();
		}
		return vfs;
	}

	/**
	 * Writes the links into the descriptor of the folder, which is created when missing.
	 */
	public static void writeDescriptor(File dir, VirtualFileSystem vfs) throws IOException
	{
		// Creates the application's folder if needed so the descriptor can be written into it.
		dir.mkdirs();
		Writer out = new OutputStreamWriter(new FileOutputStream(new File(dir, PublishConstants.FILENAME_BEABUILD)),
				"UTF-8");
		try
		{
			// A URI served by several sources gives one line per source, in the map's iteration
			// order.
			for (Map.Entry<String, List<String>> e : vfs.getMappings().entrySet())
			{
				for (String source : e.getValue())
					out.write(source + "=" + e.getKey() + "\n");
			}
		}
		finally
		{
			out.close();
		}
	}
}
