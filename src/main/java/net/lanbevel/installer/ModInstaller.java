/*
 * Installer entry point: main sets a system property and builds the instance, which starts a
 * session, logs the OS, tries ten times to kill the Minecraft launcher process, and hands control
 * to an OldInstallerInit. State, progress and installation start are then forwarded to that static
 * installationInit, while version and addon lists come from the shared ModApplicationCommon and
 * are shown in a WelcomeGui.
 */
package net.lanbevel.installer;

import com.google.gson.Gson;

import lombok.Getter;
import net.lanbevel.application.ModApplication;
import net.lanbevel.application.ModApplicationCommon;
import net.lanbevel.application.ModSession;
import net.lanbevel.application.addon.Addon;
import net.lanbevel.application.entity.Version;
import net.lanbevel.application.guice.ApplicationGuiceModule;
import net.lanbevel.application.step.StepUpdateLauncherProfiles;
import net.lanbevel.installer.gui.InstallerFrame;
import net.lanbevel.installer.gui.frames.InitialGui;
import net.lanbevel.installer.gui.frames.test.WelcomeGui;
import net.lanbevel.installer.gui.old.gui.OldInstallerInit;
import net.lanbevel.installer.injection.IInstaller;

public class ModInstaller implements IInstaller, ModApplication {

    /**
     * Set only by the args constructor; getInstance returns null if only the no-arg constructor
     * has run.
     */
    private static ModInstaller instance;
    @Getter
    private static final ModApplicationCommon applicationCommon = new ModApplicationCommon();
    private final Gson gson = ApplicationGuiceModule.createGson();
    @Getter
    private final InstallerFrame installerFrame = new InstallerFrame(new InitialGui());
    /**
     * Assigned in the args constructor; setState, setStatus, getProgress and startInstallation all
     * go through it and need that constructor to have run.
     */
    private static InstallationInit installationInit;

    //data
    private Version[] versions;
    private Addon[] addons;


    public ModInstaller() {

    }

    public ModInstaller(String[] args) {
        instance = this;

        ModSession.begin();

        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                ModSession.step("Closing Installer...");
            }
        }));

        String operatingSystemName = System.getProperty("os.name");

        ModSession.step("OS: " + operatingSystemName);
        ModSession.step("Closing Minecraft Launcher...");
        for (int i = 0; i < 10; i++) {
            StepUpdateLauncherProfiles.killProcessService("MinecraftLauncher.exe");
        }

        installationInit = new OldInstallerInit();

        // Always true right after the assignment above, so the frame is visible before init runs.
        if(installationInit instanceof OldInstallerInit) {
            installerFrame.getFrame().setVisible(true);
        }

        // Runs last, after instance and installationInit are set, so init can call back into this
        // object.
        installationInit.init(args, applicationCommon, this);
    }

    public static void main(String[] args) {
        System.setProperty("xmod.installer", "true");
        new ModInstaller(args);
    }

    @Override
    public void initialize(String[] args) {
        // Set before loadVersions makes any network call, since the property must be in place
        // before networking starts.
        System.setProperty("java.net.preferIPv4Stack", "true");

        ModSession.step("Initializing Installer...");

        this.installerFrame.getFrame().setVisible(true);
        this.loadVersions();
    }

    /**
     * Returns false only for an empty version list; null versions or null addons return true
     * without showing the welcome screen, so true does not mean the GUI appeared.
     */
    public boolean loadVersions() {
        Version[] availableVersions = applicationCommon.loadVersions();
        // Stored before the checks, so versions may end up null or empty while addons keeps its
        // earlier value.
        this.versions = availableVersions;
        if (availableVersions == null) return true;
        if (availableVersions.length == 0) {
            return false;
        }

        Addon[] availableAddons = applicationCommon.loadAddons();
        if (availableAddons == null) return true;

        this.addons = availableAddons;

        this.installerFrame.showGui(new WelcomeGui(this, availableVersions, availableAddons));
        return true;
    }

    @Override
    public void setState(String state) {
       installationInit.setState(state);
    }

    public void startInstallation(Version[] versionsToInstall, Addon[] enabledAddons) {
        installationInit.startInstallation(versionsToInstall, enabledAddons);
    }

    @Override
    public void abortApplication(String error) {
        applicationCommon.abortApplication(error);
    }

    @Override
    public void setStatus(String statusMessage, int progress) {
        installationInit.setProgress(progress, statusMessage);
    }

    @Override
    public int getProgress() {
        return installationInit.getProgress();
    }

    /**
     * Reuses the lists cached by loadVersions, which may be null if that did not finish.
     */
    public void showWelcomeGui() {
        this.installerFrame.showGui(new WelcomeGui(this, this.versions, this.addons));
    }

    @Override
    public Gson getGson() {
        return gson;
    }

    public Version[] getVersions() {
        return versions;
    }

    public Addon[] getAddons() {
        return addons;
    }

    public static ModInstaller getInstance() {
        return instance;
    }
}
