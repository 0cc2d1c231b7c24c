/*
 * Base for installer front ends: init receives args and the shared application objects, then
 * version loading, installation start and progress are delegated here.
 */
package net.lanbevel.installer;

import net.lanbevel.application.ModApplication;
import net.lanbevel.application.ModApplicationCommon;
import net.lanbevel.application.addon.Addon;
import net.lanbevel.application.entity.Version;

public abstract class InstallationInit {

    public abstract void init(String[] args, ModApplicationCommon applicationCommon, ModApplication application);

    public abstract boolean loadVersions();

    public abstract void startInstallation(Version[] versionsToInstall, Addon[] enabledAddons);

    public abstract void setProgress(int progress, String status);

    public abstract int getProgress();

    /**
     * Does nothing unless overridden.
     */
    public void setState(String state) {

    }

}
