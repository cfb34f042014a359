/*
 * A URLClassLoader bound to one facet runtime component, whose getURLs also reports jars reached
 * through manifest Class-Path entries. For each configured URL it follows the Class-Path attribute
 * of the jar, then recursively the attributes of the jars named there. A LinkedHashMap keyed on
 * the URL string keeps first-seen order and drops repeats, which also stops a jar from being
 * visited twice.
 */
package com.bea.workshop.wls.core;

import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.wls.core.internal.WlsCorePlugin;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.wst.common.project.facet.core.runtime.IRuntimeComponent;

public final class WlsRuntimeClassLoader
  extends URLClassLoader
{
  private final IRuntimeComponent _component;
  
  public WlsRuntimeClassLoader(URL[] urls, ClassLoader parent, IRuntimeComponent component)
  {
    super(urls, parent);
    this._component = component;
  }
  
  public IRuntimeComponent getRuntimeComponent()
  {
    return this._component;
  }
  
  /**
   * The walk is depth-first: if a.jar lists "b.jar c.jar" and b.jar lists "d.jar", the result is
   * a.jar, b.jar, d.jar, c.jar.
   */
  public URL[] getURLs()
  {

    Map<String, URL> expandedURLs = new LinkedHashMap<String, URL>();
    URL[] urls = super.getURLs();
    for (URL url : urls) {
        expandedURLs.put(url.toString(), url);
        // Only regular files are scanned, so a directory URL is kept but not expanded.
        recursiveAddManifestClasspath(urlToFile(url), expandedURLs);
    }
    return expandedURLs.values().toArray(new URL[expandedURLs.size()]);
  }
  
  /**
   * Falls back to the raw URL path when the URL is not a valid URI, for example one with unescaped
   * spaces.
   */
  private File urlToFile(URL url) {
        File f;
        try {
            f = new File(url.toURI());
        }
        catch (URISyntaxException e) {
            f = new File(url.getPath());
        }
        return f;
  }
  
  private URL fileToURL(File f) throws MalformedURLException {
        return f.toURL();
  }
  
  /**
   * Relative entries resolve against the jar's own directory, and entries naming files that do not
   * exist are skipped. An IOException is logged and ends only this jar's scan, keeping what was
   * already added.
   */
  private void recursiveAddManifestClasspath(final File f, final Map<String, URL> manifestJars) {
        if (!f.isFile()) {
            return;
        }
        JarFile jar = null;
        try {
            jar = new JarFile(f);
            final Manifest manifest = jar.getManifest();
            if (manifest == null) {
                return;
            }
            final String classpath = manifest.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
            if (classpath == null) {
                return;
            }
            final File parent = f.getParentFile();
            // Several spaces in a row leave empty segments, which the loop skips.
            final String[] paths = classpath.split(" ");
            for (final String path : paths) {
                if (path.length() == 0) {
                    continue;
                }
                final File file = new File(parent, path);
                if (!file.exists()) {
                    continue;
                }
                final URL url = this.fileToURL(file);
                final String urlStr = url.toString();
                // Checking before recursing is what keeps the recursion from revisiting a jar
                // already in the map.
                if (manifestJars.containsKey(urlStr)) {
                    continue;
                }
                manifestJars.put(urlStr, url);
                this.recursiveAddManifestClasspath(file, manifestJars);
            }
        }
        catch (IOException ioe) {
            LoggingService.logException(WlsCorePlugin.getInstance(), ioe);
        }
        finally {
            // The finally block closes the jar on every path, including the early returns for a
            // missing manifest or attribute.
            if (jar != null) {
                try {
                    jar.close();
                }
                catch (IOException e) {
                    LoggingService.logException(WlsCorePlugin.getInstance(), e);
                }
            }
        }
    }
  
}
