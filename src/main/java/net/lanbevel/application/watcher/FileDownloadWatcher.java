/*
 * Polls the size of dest every 50 ms on its own thread and reports progress in whole megabytes
 * through setStatus until the on-disk size reaches contentLength's megabyte count. dest and
 * contentLength must be set before begin().
 */
package net.lanbevel.application.watcher;

import java.io.File;

import net.lanbevel.application.step.StepCheckAuth;

public class FileDownloadWatcher extends AbstractWatcher {

  private int contentLength;
  private File dest;
  private boolean done;

  public FileDownloadWatcher() {
    super(StepCheckAuth.application, StepCheckAuth.context);
  }

  @Override
  public void watch() {
    long length = dest.length();
    long sizeInMb = length / (1024 * 1024);
    long contentSize = contentLength / (1024 * 1024);
    if(!done) setStatus("(" + sizeInMb + " / " + contentSize + " MB)");
    // Both sides are truncated to whole MB: 3,500,000 of 5,000,000 bytes shows "(3 / 4 MB)", and
    // done flips at 4 MB, before the last bytes arrive.
    if(contentSize == sizeInMb) done = true;

    try {
      Thread.sleep(50);
    } catch (InterruptedException exception) {
      // sleep clears the interrupt flag, so it is set again to let run() leave its loop.
      interrupt();
    }
  }

  public void setContentLength(int contentLength) {
    this.contentLength = contentLength;
  }

  public void setDest(File dest) {
    this.dest = dest;
  }

  public void setDone(boolean done) {
    this.done = done;
  }

  public boolean isDone() {
    return done;
  }
}
