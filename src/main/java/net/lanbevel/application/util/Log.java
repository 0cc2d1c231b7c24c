package net.lanbevel.application.util;

/**
 * Prints each line with its level; errors go to standard error.
 */
public final class Log {

  private Log() {
  }

  public static void info(String message) {
    System.out.println("[INFO] " + message);
  }

  public static void error(String message) {
    System.err.println("[ERROR] " + message);
  }
}
