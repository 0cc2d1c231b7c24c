/*
 * Holds unpack progress and a linked download watcher as given through setters; like the download
 * watcher, it binds to StepCheckAuth's shared application and context.
 */
package net.lanbevel.application.watcher;

import net.lanbevel.application.step.StepCheckAuth;

/**
 * watch() is empty. This class only holds done, current and totalSize as set by the caller.
 */
public class FileUnpackWatcher extends AbstractWatcher {

    private boolean done;
    private int current, totalSize;
    private FileDownloadWatcher downloadWatcher;

    public FileUnpackWatcher() {
        // Reads StepCheckAuth's static fields at construction, so they must be assigned before any
        // instance is created or null is stored.
        super(StepCheckAuth.application, StepCheckAuth.context);
    }

    @Override
    public void watch() {
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public void setCurrent(int current) {
        this.current = current;
    }

    public void setTotalSize(int totalSize) {
        this.totalSize = totalSize;
    }

    public void setDownloadWatcher(FileDownloadWatcher downloadWatcher) {
        this.downloadWatcher = downloadWatcher;
    }
}
