// Stand-in for the plug-in com.bea.workshop.common (not available): members that com.bea.workshop.wls.core calls.
package com.bea.workshop.common.util.system;

/** A process started by ExecHelper. */
public final class RuntimeResponse {

  private final Process process;
  private final Thread[] drains;

  RuntimeResponse(final Process process, final Thread[] drains) {
    this.process = process;
    this.drains = drains;
  }

  public boolean isDone() {
    try {
      this.process.exitValue();
      return true;
    }
    catch (IllegalThreadStateException e) {
      return false;
    }
  }

  /** Waits for the process to end and its output to be read. */
  public void join() throws InterruptedException {
    this.process.waitFor();
    for (Thread drain : this.drains) {
      drain.join();
    }
  }
}
