/*
 * Prepares the addons folder under the Minecraft directory and installs addon files into it. It
 * first creates the folder, then deletes top-level jars that contain addon.json or cannot be
 * opened. Next it refreshes CustomAddon files in per-version subfolders, and finally downloads
 * each ModAddon jar with the context's credentials. A failed folder creation or a download that
 * does not answer 200 aborts the application and returns false; failed deletions are only logged.
 */
package net.lanbevel.application.step;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import net.lanbevel.application.ApplicationContext;
import net.lanbevel.application.ApplicationStep;
import net.lanbevel.application.ModApplication;
import net.lanbevel.application.addon.Addon;
import net.lanbevel.application.addon.CustomAddon;
import net.lanbevel.application.addon.ModAddon;
import net.lanbevel.application.api.HttpResponse;
import net.lanbevel.application.entity.Version;
import net.lanbevel.protocol.mod.ModProperty;

public class StepDownloadAddons extends ApplicationStep {

  public StepDownloadAddons(
      ModApplication modApplication,
      ApplicationContext applicationContext,
      int startPercentage,
      int endPercentage) {
    super(modApplication, applicationContext, startPercentage, endPercentage);
  }

  @Override
  public boolean run() {
    setStatus("Installing Addons...", startPercentage);
    File addonsDirectory = new File(applicationContext.getMinecraftDirectory(), "LanbeVel/addons");
    if (!addonsDirectory.exists()) {
      if (!addonsDirectory.mkdirs()) {
        modApplication.abortApplication(
            "Could not create folder "
                + addonsDirectory.getParentFile().getAbsolutePath()
                + ". Close all Minecraft windows and try again.");
        return false;
      }
    }

    // Only top-level .jar files are considered, so the per-version subfolders used by custom
    // addons are left alone. A jar that cannot be opened counts as removable, just like one
    // containing addon.json. listFiles returns null when the path cannot be listed, which makes
    // requireNonNull throw.
    Set<File> filesToRemove =
        Arrays.stream(Objects.requireNonNull(addonsDirectory.listFiles()))
            .filter(candidate -> !candidate.isDirectory() && candidate.getName().endsWith(".jar"))
            .filter(
                candidate -> {
                  try {
                    JarFile jarFile = new JarFile(candidate);
                    boolean isAddon = jarFile.getJarEntry("addon.json") != null;
                    jarFile.close();

                    return isAddon;
                } catch (IOException e) {
                    return true;
                }
                })
            .collect(Collectors.toSet());
    for (File file : filesToRemove) {
      if (!file.delete()) {
        System.err.println("WARNING: Couldn't delete file " + file.getAbsolutePath());
      }
    }

    // Custom addons are refreshed for each version to install, but only for versions the addon
    // lists and when shouldUpdate agrees; for example, 1.8.9 and file name x.jar give
    // addons/1.8.9/x.jar, whose parent folders are created first.
    for (Addon addon : applicationContext.getEnabledAddons()) {
      if (!(addon instanceof CustomAddon)) {
        continue;
      }
      for (Version version : applicationContext.getVersionsToInstall()) {
        String mcVersion = version.getMinecraftVersion();
        File addonFile = new File(addonsDirectory, mcVersion + "/" + addon.getFileName());
        if (addon.versions().contains(mcVersion) && addon.shouldUpdate(addonFile, mcVersion)) {
          addonFile.getParentFile().mkdirs();
          addon.update(addonFile, mcVersion);
        }
      }
    }

    ModAddon[] addonsToInstall =
            applicationContext.getEnabledAddons().stream()
                    .filter(enabledAddon -> enabledAddon instanceof ModAddon)
                    .map(enabledAddon -> (ModAddon) enabledAddon)
                    .toArray(ModAddon[]::new);

    // Custom addons have already been handled by this point, so with no ModAddon the step can
    // finish here.
    if (addonsToInstall.length == 0) {
      setStatus(null, endPercentage);
      return true;
    }

    for (ModAddon addon : addonsToInstall) {
      String url = addon.getDelegate().downloadUrl();
      // ModAddon jars sit at the top level under the addon's name, so on the next run the cleanup
      // above removes any of them that contain addon.json.
      File addonFile = new File(addonsDirectory, addon.getName() + ".jar");

      // If an old file exists and cannot be deleted, this addon is skipped with an error message
      // and the loop goes on with the next one.
      if (addonFile.exists() && !addonFile.delete()) {
        System.err.println(
                "ERROR: Couldn't delete file "
                        + addonFile.getAbsolutePath()
                        + " so not installing addon "
                        + addon.getName());
      } else {
        ModProperty modProperty = applicationContext.getModProperty();
        // The request carries the name and password from the context's ModProperty; any status
        // from downloadFile other than 200 aborts the whole step.
        HttpResponse httpResponse = httpUtils.makeRequest(url, modProperty.name(), modProperty.password());
        int statusCode;
        if ((statusCode = httpUtils.downloadFile(addonFile, httpResponse)) != 200) {
          modApplication.abortApplication(
                  "Could not download file "
                          + url
                          + ": "
                          + statusCode
                          + " - try again in a few minutes.");
          return false;
        }
      }

    }
    setStatus(null, endPercentage);
    return true;
  }
}
