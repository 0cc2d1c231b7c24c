/*
 * Drives the installer's older flow. init stores the common helper and the application and
 * initialises the helper with the program's arguments, and loadVersions reports whether any
 * version came back. startInstallation builds a context, swaps the window to a progress screen and
 * runs a fixed list of steps, one after another, on a thread named installation. setProgress,
 * getProgress and setState read and write the three widgets that this progress screen shows. init
 * must come first, since the other methods use the fields it sets.
 */
package net.lanbevel.installer.gui.old.gui;

import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import net.lanbevel.application.ApplicationContext;
import net.lanbevel.application.ApplicationStep;
import net.lanbevel.application.ModApplication;
import net.lanbevel.application.ModApplicationCommon;
import net.lanbevel.application.addon.Addon;
import net.lanbevel.application.entity.Version;
import net.lanbevel.application.step.StepCheckAuth;
import net.lanbevel.application.step.StepCreateVersion;
import net.lanbevel.application.step.StepDeleteUnusedVersions;
import net.lanbevel.application.step.StepDownloadAddons;
import net.lanbevel.application.step.StepDownloadLibraries;
import net.lanbevel.application.step.StepDownloadMainMod;
import net.lanbevel.application.step.StepDownloadOptifineForNonLegacyVersions;
import net.lanbevel.application.step.StepInstallAssets;
import net.lanbevel.application.step.StepInstallDefaultMinecraft;
import net.lanbevel.application.step.StepInstallForge;
import net.lanbevel.application.step.StepInstallOptifineForge;
import net.lanbevel.application.step.StepUpdateAddons;
import net.lanbevel.application.step.StepUpdateLauncherProfiles;
import net.lanbevel.installer.InstallationInit;
import net.lanbevel.installer.ModInstaller;
import net.lanbevel.installer.directory.MinecraftDirectoryHolder;
import net.lanbevel.installer.gui.InstallerGui;

/**
 * Loads the versions through ModApplicationCommon, then runs the install steps one after another
 * on a thread of their own and shows their progress.
 */
public class OldInstallerInit extends InstallationInit {

  /**
   * Set only by init; startInstallation and loadVersions dereference them.
   */
  private ModApplicationCommon applicationCommon;
  private ModApplication application;

  /**
   * A single space rather than empty text keeps each label one line high before any text arrives.
   */
  private final JLabel statusLabel = new JLabel(" ");
  private final JLabel stateLabel = new JLabel(" ");
  /**
   * The 0 to 100 range matches the step spans below, so a step's end value reads as a percentage.
   */
  private final JProgressBar progressBar = new JProgressBar(0, 100);

  @Override
  public void init(String[] args, ModApplicationCommon applicationCommon, ModApplication application) {
    this.applicationCommon = applicationCommon;
    this.application = application;
    applicationCommon.initialize(application, args);
  }

  @Override
  public boolean loadVersions() {
    // Only the count matters: an empty array, which the common helper gives on a failed list,
    // means false.
    return applicationCommon.loadVersions().length > 0;
  }

  @Override
  public void startInstallation(Version[] versionsToInstall, Addon[] enabledAddons) {
    ApplicationContext context = new ApplicationContext(application);
    context.setVersionsToInstall(versionsToInstall);
    context.setEnabledAddons(Arrays.asList(enabledAddons));
    // A folder is copied into the context only when the holder has one.
    if (!MinecraftDirectoryHolder.isNull()) {
      context.setMinecraftDirectory(MinecraftDirectoryHolder.get());
    }

    ((ModInstaller) application).getInstallerFrame().showGui(new InstallerGui() {
      private final JPanel contentPane = new JPanel();

      @Override
      public void initGui() {
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
        contentPane.setBorder(BorderFactory.createEmptyBorder(40, 20, 40, 20));
        progressBar.setStringPainted(true);
        contentPane.add(statusLabel);
        contentPane.add(progressBar);
        contentPane.add(stateLabel);
      }

      @Override
      public JPanel getContentPane() {
        return contentPane;
      }

      @Override
      public String getWindowTitle() {
        return "Installing...";
      }
    });

    // Each step gets a start and end percent, and the spans chain without gaps, 0-2, 2-5 and so on
    // up to 97-100; the steps run in list order and share one context.
    List<ApplicationStep> steps = Arrays.asList(
        new StepCheckAuth(application, context, 0, 2),
        new StepDeleteUnusedVersions(application, context, 2, 5),
        new StepInstallDefaultMinecraft(application, context, 5, 20),
        new StepDownloadLibraries(application, context, 20, 35),
        new StepDownloadMainMod(application, context, 35, 45),
        new StepCreateVersion(application, context, 45, 55),
        new StepDownloadOptifineForNonLegacyVersions(application, context, 55, 58),
        new StepInstallForge(application, context, 58, 70),
        new StepInstallOptifineForge(application, context, 70, 73),
        new StepDownloadAddons(application, context, 73, 78),
        new StepUpdateAddons(application, context, 78, 82),
        new StepInstallAssets(application, context, 82, 97),
        new StepUpdateLauncherProfiles(application, context, 97, 100, true));

    // A step returning false ends the thread here with no finish message; an exception is printed
    // and its message passed to abortApplication. Running off the calling thread means a button
    // handler that calls this is not held up while the steps run.
    new Thread(() -> {
      try {
        for (ApplicationStep step : steps) {
          if (!step.run()) {
            return;
          }
        }
      } catch (Exception exception) {
        exception.printStackTrace();
        application.abortApplication(exception.getMessage());
        return;
      }
      // Reached only when every step returned true; the state line goes back to a single space, as
      // at the start.
      setProgress(100, "The installation is finished.");
      setState(" ");
    }, "installation").start();
  }

  @Override
  public void setProgress(int progress, String status) {
    progressBar.setValue(progress);
    // A null status moves the bar and keeps the last status text.
    if (status != null) {
      statusLabel.setText(status);
    }
  }

  @Override
  public int getProgress() {
    return progressBar.getValue();
  }

  @Override
  public void setState(String state) {
    stateLabel.setText(state);
  }
}
