/*
 * Downloads an OptiFine jar for each non-legacy version being installed, but only when an enabled
 * OptiFine addon is among the context's enabled addons. Three maps keyed by Minecraft version give
 * the download URL, the expected SHA-1 and the name used for the folder and file. A jar is fetched
 * when it is missing or its digest differs from the expected one. A digest mismatch after
 * downloading deletes the file and aborts the application.
 */
package net.lanbevel.application.step;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.lanbevel.application.ApplicationContext;
import net.lanbevel.application.ApplicationStep;
import net.lanbevel.application.ModApplication;
import net.lanbevel.application.addon.OptiFineAddon;
import net.lanbevel.application.entity.Version;
import net.lanbevel.application.util.Log;
import net.lanbevel.application.util.MinecraftVersion;

public class StepDownloadOptifineForNonLegacyVersions extends ApplicationStep {

  public StepDownloadOptifineForNonLegacyVersions(ModApplication modApplication, ApplicationContext applicationContext, int startPercentage, int endPercentage) {
    super(modApplication, applicationContext, startPercentage, endPercentage);
  }

  /**
   * Expected SHA-1 per Minecraft version; the keys line up with those of urls and mappings.
   */
  private Map<String, String> hash = new HashMap<String, String>() {
    {
      put("1.18.1", "cfc0a2cd0a1825ccb52b4b7748d2d02d580e2eb5");
      put("1.19.2", "7cc221a6df6831b62c3b676b5f958e82a4487fd8");
    }
  };

  private Map<String, String> urls = new HashMap<String, String>() {
    {
      put("1.18.1", "http://files.example/optifine/OptiFine-1.18.1_HD_U_H4.jar");
      put("1.19.2", "http://files.example/optifine-1.19.jar");
    }
  };

  /**
   * The mapping names both folder and file. For example, "1.18.1" resolves to
   * libraries/optifine/OptiFine/1.18.1_HD_U_H4/Optifine-1.18.1_HD_U_H4.jar.
   */
  private Map<String, String> mappings = new HashMap<String, String>() {
    {
      put("1.18.1", "1.18.1_HD_U_H4");
      put("1.19.2", "1.19_HD_U_H9");
    }
  };

  /**
   * Run the step
   *
   * @return Should the wizard continue to the next step
   */
  @Override
  public boolean run() throws Exception {

    this.setStatus(null, this.startPercentage);
    // Only the first OptiFineAddon among the enabled addons is considered, and it must also report
    // isEnabled.
    Optional<OptiFineAddon> optiFineAddonOptional = applicationContext.getEnabledAddons().stream()
        .filter(addon -> addon instanceof OptiFineAddon)
        .map(addon -> (OptiFineAddon) addon)
        .findFirst();
    boolean installOptiFine = optiFineAddonOptional.isPresent() && optiFineAddonOptional.get().isEnabled();
    if (!installOptiFine) {
      this.setStatus(null, this.endPercentage);
      return true;
    }
    Log.info("Install OptiFine for 1.18.1");
    for (Version version : this.applicationContext.getVersionsToInstall()) {
      // Legacy Minecraft versions are skipped entirely.
      if (!MinecraftVersion.of(version.getMinecraftVersion()).isLegacy()) {
        String url = urls.get(version.getMinecraftVersion());
        String hash = this.hash.get(version.getMinecraftVersion());
        String mapping = mappings.get(version.getMinecraftVersion());
        File minecraftDirectory = this.applicationContext.getMinecraftDirectory();

        Path targetJarPath = minecraftDirectory.toPath()
            .resolve("libraries/optifine/OptiFine/" + mapping + "/Optifine-" + mapping + ".jar");
        Path parent = targetJarPath.getParent();
        // createDirectories also makes any missing ancestors of the version folder.
        if (Files.notExists(parent)) {
          Files.createDirectories(parent);
        }

        boolean mustBeInstalled = Files.notExists(targetJarPath);

        // Without an expected hash for the version, equalsIgnoreCase(null) is false, so an
        // existing file is always downloaded again.
        if (!mustBeInstalled && !this.fileUtils.getSha1Digest(targetJarPath.toFile()).equalsIgnoreCase(hash)) {
          mustBeInstalled = true;
        }

        if (mustBeInstalled) {
          Files.deleteIfExists(targetJarPath);
          // The download's return value is not checked. Only the digest check below can stop the
          // step, and only when the file exists and a hash is known.
          this.httpUtils.download(url, targetJarPath.toFile());
          if (hash != null && Files.exists(targetJarPath)
              && !hash.equalsIgnoreCase(this.fileUtils.getSha1Digest(targetJarPath.toFile()))) {
            Files.deleteIfExists(targetJarPath);
            Log.error("Checksum mismatch for OptiFine " + mapping);
            this.modApplication
                .abortApplication("Could not download file " + url + ". Try again in a few minutes.");
            return false;
          }
        }
      }
    }
    Log.info("Finished Installation of OptiFine for 1.18.1");
    // Progress moves from start to end only after every version is done; no per-version steps are
    // reported.
    this.setStatus(null, this.endPercentage);
    return true;
  }
}
