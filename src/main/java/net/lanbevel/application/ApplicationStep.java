/*
 * Base class for one installer step. A subclass implements run and reports status, progress and
 * state through the owning ModApplication, which every step shares along with the
 * ApplicationContext. Each step builds its own Gson, HttpUtils and FileUtils instances when
 * constructed.
 */
package net.lanbevel.application;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;

import net.lanbevel.application.api.FileUtils;
import net.lanbevel.application.api.HttpUtils;
import net.lanbevel.application.guice.ApplicationGuiceModule;
import net.lanbevel.application.util.Log;

public abstract class ApplicationStep {

    protected final ModApplication modApplication;
    protected final ApplicationContext applicationContext;
    /**
     * Bounds of the overall progress range that the creator of this step assigns to it.
     */
    protected final int startPercentage;
    protected final int endPercentage;

    protected final Gson gson;
    protected final HttpUtils httpUtils;
    protected final FileUtils fileUtils;

    public ApplicationStep(ModApplication modApplication, ApplicationContext applicationContext, int startPercentage, int endPercentage) {
        this.modApplication = modApplication;
        this.applicationContext = applicationContext;
        this.startPercentage = startPercentage;
        this.endPercentage = endPercentage;

        this.gson = ApplicationGuiceModule.createGson();
        this.httpUtils = new HttpUtils();
        this.fileUtils = new FileUtils();
    }

    public abstract boolean run() throws Exception;

    /**
     * Reads the progress from the application, so it reflects all steps, not just this one.
     */
    protected int getProgress() {
        return modApplication.getProgress();
    }

    protected void setStatus(String statusMessage, int progress) {
        if (statusMessage != null) {
            // Swaps this two-character sequence for the HTML entity &uuml; before the message is
            // logged and shown.
            statusMessage = statusMessage.replace("\u00c3\u00bc", "&uuml;");
        }
        
        // Only a non-null message is logged, as the message, " - " and the progress, e.g.
        // "Downloading - 40". A null message is still forwarded together with the progress.
        if (statusMessage != null) Log.info(statusMessage + " - " + progress);
        modApplication.setStatus(statusMessage == null ? null : new String(statusMessage.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8), progress);
    }

    public void setState(String state) {
        modApplication.setState(state);
    }
}
