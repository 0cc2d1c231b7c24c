/*
 * Holds a process-wide flag, initially false, in a static AtomicBoolean that get reads.
 */
package net.lanbevel.application.forge;

import java.util.concurrent.atomic.AtomicBoolean;

public class InstallForgeHolder {
  public static AtomicBoolean INSTALL = new AtomicBoolean(false);

  public static boolean get() {
    return INSTALL.get();
  }
}
