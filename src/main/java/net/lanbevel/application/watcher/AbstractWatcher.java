package net.lanbevel.application.watcher;

import net.lanbevel.application.ApplicationContext;
import net.lanbevel.application.ModApplication;

/**
 * Background thread that calls watch() over and over until end() interrupts it. Each subclass
 * must pace itself inside watch(), as FileDownloadWatcher does with its 50 ms sleep.
 */
public abstract class AbstractWatcher extends Thread {

  private final ModApplication modApplication;
  private final ApplicationContext context;

  public void begin() {
    start();
  }

  public void end() {
    interrupt();
  }

  @Override
  public void run() {
    while (!isInterrupted()) {
      watch();
    }
  }

  public abstract void watch();

  public void setStatus(String status) {
    this.modApplication.setState(status);
  }

  public ModApplication getModApplication() {
    return modApplication;
  }

  public ApplicationContext getContext() {
    return context;
  }

  public AbstractWatcher(ModApplication modApplication, ApplicationContext context) {
    this.modApplication = modApplication;
    this.context = context;
  }
}
