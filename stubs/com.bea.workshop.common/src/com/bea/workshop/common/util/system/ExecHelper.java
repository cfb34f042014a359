// Stand-in for the plug-in com.bea.workshop.common (not available): members that com.bea.workshop.wls.core calls.
package com.bea.workshop.common.util.system;

import com.bea.workshop.common.util.internal.CommonUtilPlugin;
import com.bea.workshop.common.util.logging.LoggingService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/** Runs external processes. */
public final class ExecHelper {

  private ExecHelper() {
  }

  /** Starts the process without waiting; its output goes to the log, labelled with the name. */
  public static RuntimeResponse async(final String[] cmd, final File workDir, final String displayName) 
    throws IOException {
    final Process process = Runtime.getRuntime().exec(cmd, null, workDir);
    process.getOutputStream().close();
    final Thread[] drains = new Thread[] { drain(process.getInputStream(), displayName), 
      drain(process.getErrorStream(), displayName) };
    return new RuntimeResponse(process, drains);
  }

  private static Thread drain(final InputStream in, final String displayName) {
    final Thread thread = new Thread(displayName) {
      public void run() {
        final StringBuilder out = new StringBuilder();
        try {
          final BufferedReader reader = new BufferedReader(new InputStreamReader(in));
          for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            out.append(line).append('\n');
          }
          reader.close();
        }
        catch (IOException e) {
          out.append(e);
        }
        if (out.length() > 0) {
          LoggingService.logInfo(CommonUtilPlugin.PLUGIN_ID, displayName + ":\n" + out);
        }
      }
    };
    thread.setDaemon(true);
    thread.start();
    return thread;
  }
}
