/*
 * Keeps a per-version optifine.jar under mods/<version> in line with a remote SHA-1 list. In
 * installer mode (system property "xmod.installer" is "true") the jar is downloaded for each
 * version when the OptiFine addon is enabled and no other OptiFine jar is found for that version;
 * otherwise it is deleted. Outside installer mode, an existing jar is only re-downloaded when its
 * hash no longer matches. Every download is checked against the same remote list and deleted on
 * mismatch.
 */
package net.lanbevel.application.step;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import net.lanbevel.application.ApplicationContext;
import net.lanbevel.application.ApplicationStep;
import net.lanbevel.application.ModApplication;
import net.lanbevel.application.ModSession;
import net.lanbevel.application.addon.OptiFineAddon;
import net.lanbevel.application.api.FileUtils;
import net.lanbevel.application.entity.Version;
import net.lanbevel.application.forge.InstallForgeHolder;
import net.lanbevel.protocol.mod.ModProperty;

public class StepInstallOptifineForge extends ApplicationStep {

  public StepInstallOptifineForge(ModApplication modApplication,
                          ApplicationContext applicationContext,
                          int startPercentage,
                          int endPercentage) {
    super(modApplication, applicationContext, startPercentage, endPercentage);
  }

  private static final HashMap<String, String> URLS = new HashMap<String, String>() {{
    put("1.8.9", "http://server1.modhost.example/optifine/optifine-1.8.9.jar");
    put("1.12.2", "http://server1.modhost.example/optifine/optifine-1.12.2.jar");
  }};

  @Override
  public boolean run() throws Exception {
    // Requires the "xmod.installer" property to be set; getProperty returns null when it is
    // absent, and the call on it then throws NullPointerException.
    if (System.getProperty("xmod.installer").equalsIgnoreCase("true") && !InstallForgeHolder.get())
      return true;

    boolean installing = System.getProperty("xmod.installer").equalsIgnoreCase("true");

    ModSession.step("Installing Forge-OptiFine...");
    setStatus("Installing Forge-OptiFine...", startPercentage);

    Optional<OptiFineAddon> optiFineAddonOptional = applicationContext.getEnabledAddons().stream()
            .filter(addon -> addon instanceof OptiFineAddon)
            .map(addon -> (OptiFineAddon) addon)
            .findFirst();

    boolean installOptifine = installing
            && optiFineAddonOptional.isPresent()
            && optiFineAddonOptional.get().isEnabled();

    // Outside installer mode the set stays empty, since only installer mode reads it.
    Set<String> installedOptifineVersions = installing ? this.getInstalledOptifineVersions() : new HashSet<>();


    // Maps game version to the expected SHA-1 of optifine.jar, fetched from the remote endpoint.
    Map<String, String> hashes = hashes();

    // While installing, an OptiFine jar already in the shared mods folder makes the step skip
    // every per-version action.
    if (!installOptifine || !installedOptifineVersions.contains("global")) {
      for (Version version : applicationContext.getVersionsToInstall()) {
        String hash = hashes.get(version.getMinecraftVersion());
        File optifineFile = new File(applicationContext.getMinecraftDirectory(),
                "mods/" + version.getMinecraftVersion() + "/optifine.jar");
        if (installing) {
          // Downloads when the file is missing or its SHA-1 differs. If the addon is disabled or
          // another OptiFine jar already sits in that version's folder, the existing optifine.jar
          // is deleted instead.
          if (installOptifine && !installedOptifineVersions.contains(version.getMinecraftVersion())) {
            if (optifineFile.exists()) {
              if (!hash.equalsIgnoreCase(fileUtils.getSha1Digest(optifineFile))) {
                this.download(version, optifineFile);
              }
            } else {
              this.download(version, optifineFile);
            }
          } else{
            if (optifineFile.exists()) {
              optifineFile.delete();
            }
          }
        } else {
          // Outside installer mode a missing jar is never created; only an existing jar with a
          // mismatching hash is replaced.
          if (optifineFile.exists() && !hash.equalsIgnoreCase(fileUtils.getSha1Digest(optifineFile))) {
            this.download(version, optifineFile);
          }
        }
      }
    }

    setStatus(null, endPercentage);

    ModSession.step("Finished Forge-OptiFine Installation");
    return true;
  }

  /**
   * Versions without a URL are ignored. The old file is removed first, download errors are only
   * printed, and verifyDownload then deletes any result whose hash does not match.
   */
  public void download(Version version, File file) {
    String url = URLS.get(version.getMinecraftVersion());
    if (url == null) {
      return;
    }

    if (file.exists()) {
      file.delete();
    }

    ModSession.step("Downloading Forge-OptiFine for version:" + version.getMinecraftVersion());
    try {
      httpUtils.download(url, file, ModProperty.newBuilder().build());
    } catch (IOException e) {
      e.printStackTrace();
    }
    verifyDownload(version, file);
  }

  private void verifyDownload(Version version, File file) {
    if (!file.exists()) {
      return;
    }
    try {
      // The hash list is fetched again here, so each download makes one more request; a missing
      // entry counts as a mismatch.
      Object expectedHash = hashes().get(version.getMinecraftVersion());
      if (expectedHash != null
              && expectedHash.toString().equalsIgnoreCase(new FileUtils().getSha1Digest(file))) {
        return;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    file.delete();
  }

  /**
   * Parses the response into a raw Map; callers treat its values as SHA-1 strings.
   */
  private Map<String, String> hashes() {
    return gson.fromJson(httpUtils.makeRequest("https://api.modhost.example/api/v1/addons/optifine/hashes").getResponse(),
            Map.class);
  }

  /**
   * Maps "global" to the shared mods folder and each requested version to mods/<version>, then
   * returns every key whose folder holds a jar with a buildof.txt entry. In version folders
   * optifine.jar itself is skipped, so only other OptiFine jars count there. Jars that cannot be
   * opened are ignored.
   */
  private Set<String> getInstalledOptifineVersions() {
    Set<String> installedOptifineVersions = new HashSet<>();
    Map<String, File> modsDirectories = new HashMap<>();
    modsDirectories.put("global", new File(applicationContext.getMinecraftDirectory(), "mods"));
    Arrays.stream(applicationContext.getVersionsToInstall())
            .map(Version::getMinecraftVersion)
            .forEach(mcVer -> modsDirectories.put(mcVer, new File(applicationContext.getMinecraftDirectory(), "mods/" + mcVer)));

    for (Map.Entry<String, File> modDirectoryEntry : modsDirectories.entrySet()) {
      String minecraftVersion = modDirectoryEntry.getKey();
      File modDirectory = modDirectoryEntry.getValue();

      if (!modDirectory.isDirectory())
        continue;

      File[] listFiles = modDirectory.listFiles();
      if (listFiles == null)
        continue;

      for (File modFile : listFiles) {
        // Proceeds only for .jar files, excluding optifine.jar in version folders; in "global"
        // every jar is inspected.
        if (!(!modFile.getName().endsWith(".jar")
                || (!minecraftVersion.equals("global") && modFile.getName().equals("optifine.jar")))) {
          try {
            JarFile jarFile = new JarFile(modFile);

            // OptiFine jars contain a buildof.txt entry
            JarEntry optifineEntry = jarFile.getJarEntry("buildof.txt");
            if (optifineEntry == null) {
              jarFile.close();
              continue;
            }

            jarFile.close();
            installedOptifineVersions.add(minecraftVersion);
          } catch (Exception ignored) {
          }
        }
      }
    }

    return installedOptifineVersions;
  }
}
