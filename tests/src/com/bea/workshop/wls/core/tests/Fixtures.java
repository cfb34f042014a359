package com.bea.workshop.wls.core.tests;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IRuntimeWorkingCopy;
import org.eclipse.wst.server.core.ServerCore;

/** What the tests share: the stand-in installs, runtimes, files, ports, the log. */
final class Fixtures {

  private Fixtures() {
  }

  static File wlHome10() {
    return new File(System.getProperty("weblogic.home"));
  }

  static File wlHome92() {
    return new File(wlHome10().getParentFile(), "weblogic92");
  }

  /** A new folder under the build's temp folder. */
  static File tempDir(final String name) throws IOException {
    final File dir = Files.createTempDirectory(new File(System.getProperty("java.io.tmpdir")).toPath(), name).toFile();
    dir.deleteOnExit();
    return dir;
  }

  static IRuntime createRuntime(final String typeId, final File location, final String name) throws Exception {
    final IRuntimeWorkingCopy wc = ServerCore.findRuntimeType(typeId).createRuntime(null, null);
    wc.setLocation(new Path(location.getAbsolutePath()));
    if (name != null) {
      wc.setName(name);
    }
    return wc.save(true, null);
  }

  /** The runtime that the start-up creates for -Dweblogic.home, once it is there. */
  static IRuntime runtime10() throws Exception {
    waitFor(30000, new Condition() {
      public boolean holds() {
        return runtimeAt(wlHome10()) != null;
      }
    });
    return runtimeAt(wlHome10());
  }

  /** The registered runtime at the location, or null. */
  static IRuntime runtimeAt(final File location) {
    for (IRuntime r : ServerCore.getRuntimes()) {
      if (r.getLocation() != null && r.getLocation().toFile().equals(location)) {
        return r;
      }
    }
    return null;
  }

  static int freePort() throws IOException {
    final ServerSocket s = new ServerSocket(0);
    try {
      return s.getLocalPort();
    } finally {
      s.close();
    }
  }

  static String read(final File f) throws IOException {
    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
  }

  static void write(final File f, final String text) throws IOException {
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  /** Collects what is logged while it is open. */
  static final class Log implements ILogListener, AutoCloseable {
    final List<IStatus> entries = new ArrayList<IStatus>();

    Log() {
      Platform.addLogListener(this);
    }

    public synchronized void logging(final IStatus status, final String plugin) {
      entries.add(status);
    }

    synchronized String messages(final int severity) {
      final StringBuilder sb = new StringBuilder();
      for (IStatus s : entries) {
        if (s.getSeverity() == severity) {
          sb.append(s.getMessage()).append('\n');
        }
      }
      return sb.toString();
    }

    public void close() {
      Platform.removeLogListener(this);
    }
  }

  interface Condition {
    boolean holds() throws Exception;
  }

  /** Waits up to the time for the condition; false if it never held. */
  static boolean waitFor(final long millis, final Condition condition) throws Exception {
    final long end = System.currentTimeMillis() + millis;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) {
        return false;
      }
      Thread.sleep(200);
    }
    return true;
  }
}
