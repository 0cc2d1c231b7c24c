package net.lanbevel.application;

import java.util.UUID;

import net.lanbevel.application.util.Log;

/**
 * One installer run: begin() gives it an id, and every step is logged with that id.
 */
public final class ModSession {

  private static UUID sessionId;

  private ModSession() {
  }

  public static void begin() {
    sessionId = UUID.randomUUID();
    Log.info("Session " + sessionId + " started");
  }

  public static void step(String step) {
    Log.info("[" + sessionId + "] " + step);
  }
}
