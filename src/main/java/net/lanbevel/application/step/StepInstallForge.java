/*
 * Installs a Forge build for each requested game version that has entries in both lookup tables.
 * It then renames each fresh install to a custom version id and adds a launcher profile for it.
 * run first calls deleteInvalidForgeVersions, which deletes broken renamed directories and returns
 * the versions that are already renamed correctly. Each missing installer is downloaded and run as
 * a separate java process, using a bundled trust store. A second loop moves the installer's output
 * to the custom id, stamps its json and adds the version to the valid set, and write then rewrites
 * both launcher profile files from that set.
 */
package net.lanbevel.application.step;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.stream.Collectors;

import net.lanbevel.application.ApplicationContext;
import net.lanbevel.application.ApplicationStep;
import net.lanbevel.application.ModApplication;
import net.lanbevel.application.ModSession;
import net.lanbevel.application.entity.Version;
import net.lanbevel.application.forge.InstallForgeHolder;
import net.lanbevel.application.util.Log;
import net.lanbevel.protocol.mod.ModProperty;

public class StepInstallForge extends ApplicationStep {
  /**
   * Data URI prefix; the base64 PNG is appended so a profile's "icon" field can carry the image
   * inline.
   */
  private static final String ICON_FORMAT = "data:image/png;base64,%s";
  /**
   * Custom version id: for example, "1.12.2" becomes "LanbeVel-Forge-1.12.2". It is used as the
   * directory name, the json "id" and the profile key.
   */
  private static final String FORGE_VERSION_NAME = "LanbeVel-Forge-%s";

  /**
   * Data URI of the bundled icon, or null if loading failed, in which case new profiles get no
   * "icon" field.
   */
  private String forgeIcon;

  public StepInstallForge(ModApplication modApplication,
                          ApplicationContext applicationContext,
                          int startPercentage,
                          int endPercentage) {
    super(modApplication, applicationContext, startPercentage, endPercentage);
    try (InputStream forgeMcIcon = StepInstallForge.class.getResourceAsStream("/assets/icons/forge_mc.png")) {
      // available() is taken as the whole resource size and filled by a single read. Any
      // exception, including a null stream for a missing resource, leaves the icon null instead of
      // failing construction.
      byte[] forgeIconArray = new byte[forgeMcIcon.available()];
      forgeMcIcon.read(forgeIconArray);
      forgeIcon = String.format(ICON_FORMAT, Base64.getEncoder().encodeToString(forgeIconArray));
    } catch (Exception exception) {
      forgeIcon = null;
    }
  }

  /**
   * Installer download per game version; a version is only installed if it is present here and in
   * FORGE_VERSIONS.
   */
  private final static Map<String, String> FORGE_URLS = new HashMap<String, String>() {{
    put("1.8.9", "https://installers.modhost.example/forge/forge-1.8.9.jar");
    put("1.12.2", "https://installers.modhost.example/forge/forge-1.12.jar");
  }};

  /**
   * Version id the installer creates for each game version, for example "1.12.2" maps to
   * "1.12.2-forge-14.23.5.2855". It is also the value stored as "forgeId" and matched when old
   * profiles are removed.
   */
  private final static Map<String, String> FORGE_VERSIONS = new HashMap<String, String>() {{
    put("1.8.9", "1.8.9-forge1.8.9-11.15.1.2318-1.8.9");
    put("1.12.2", "1.12.2-forge-14.23.5.2855");
  }};

  @Override
  public boolean run() throws Exception {
    // When the holder flag is false the whole step is skipped but still reports success.
    if (!InstallForgeHolder.get())
      return true;

    ModSession.step("Installing Forge...");
    setStatus("Installing Forge...", startPercentage);

    // Each version gets an equal integer share of the range: 20 to 80 with 3 versions gives 20
    // each. An empty version array throws ArithmeticException here.
    int progressIncreasePerVersion = (endPercentage - startPercentage) /
            applicationContext.getVersionsToInstall().length;
    int index = 0;

    // Must run before the install loop. Its result lets the rename loop skip versions that are
    // already done and tells write which versions get profiles.
    Set<String> validForgeVersions = this.deleteInvalidForgeVersions();

    for (Version version : applicationContext.getVersionsToInstall()) {
      // index only advances after an installer has run, so skipped versions do not move the
      // progress value.
      setStatus(null, startPercentage + (progressIncreasePerVersion * index));

     if (!FORGE_URLS.containsKey(version.getMinecraftVersion()) || !FORGE_VERSIONS.containsKey(version.getMinecraftVersion()))
          continue;
        ModSession.step("Try installing forge for version: " + version.getMinecraftVersion());
        Log.info("Try installing forge for version: " + version.getMinecraftVersion());
        Path path = Paths.get(applicationContext.getMinecraftDirectory().toPath().resolve("versions").toFile().getAbsolutePath());
        // A version counts as installed if the versions directory holds either the installer's raw
        // output name or the custom id.
        boolean installed = Files.list(path).anyMatch(minecraftVersionPath -> FORGE_VERSIONS.get(version.getMinecraftVersion()).equals(minecraftVersionPath.getFileName().toString())
                || minecraftVersionPath.getFileName().toString().equals(String.format(FORGE_VERSION_NAME, version.getMinecraftVersion())));
        if (installed) {
          Log.info("The forge version " + version.getMinecraftVersion() + " was already installed!");
          continue;
        }

        String forgeDownloadUrl = FORGE_URLS.get(version.getMinecraftVersion());
        if (forgeDownloadUrl == null) {
          Log.info("Cannot find the forge url for version: " + version.getMinecraftVersion());
          continue;
        }

        // The bundled trust store is copied out before each install and passed to the child JVM
        // through javax.net.ssl.trustStore. It is deleted again, along with the installer jar,
        // once the process ends.
        File certificateFile = new File(applicationContext.getMinecraftDirectory(), "cacerts");
        Files.copy(this.getClass().getResourceAsStream("/assets/cacerts"), certificateFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

        File installerFile = new File (applicationContext.getMinecraftDirectory(), "forge-installer-" + version.getMinecraftVersion() + ".jar");
        httpUtils.download(forgeDownloadUrl, installerFile, ModProperty.newBuilder().build());

        // The relative jar name resolves because the working directory is the game directory where
        // the installer was saved. The "java" command must be on the PATH.
        Process process = new ProcessBuilder()
                .command("java", "-Djavax.net.ssl.trustStore="+certificateFile.getAbsolutePath(), "-jar", "forge-installer-" + version.getMinecraftVersion() + ".jar")
                .directory(applicationContext.getMinecraftDirectory())
                .start();

        // Stdout is drained on its own thread so the child does not stall on a full pipe; stderr
        // is not read.
        inheritIO(process.getInputStream(), System.out);

        // Waits for the installer to exit before deleting its jar; the exit code is not checked.
        process.waitFor();
        installerFile.delete();
        certificateFile.delete();

        index++;
        ModSession.step("Installed forge for version: " + version.getMinecraftVersion());
    }
      // Rename freshly installed forge versions to the mod's own version id
      for (Version version : applicationContext.getVersionsToInstall()) {
          // Versions already in the valid set were renamed in an earlier run and are not moved
          // again.
          if (validForgeVersions.contains(version.getMinecraftVersion())) {
              continue;
          }

          if (!FORGE_VERSIONS.containsKey(version.getMinecraftVersion())) {
              continue;
          }

          try {
              String newVersionId = String.format(FORGE_VERSION_NAME, version.getMinecraftVersion());
              String forgeVersion = FORGE_VERSIONS.get(version.getMinecraftVersion());

              File versionDirectory = new File(applicationContext.getMinecraftDirectory(), "versions/" + forgeVersion);
              File newVersionDirectory = new File(applicationContext.getMinecraftDirectory(), "versions/" + newVersionId);
              File jsonFile = new File(versionDirectory, forgeVersion + ".json");
              // Nothing is renamed when the installer left no directory or no json, for example
              // after a failed run.
              if (!versionDirectory.exists() || !jsonFile.exists()) {
                  continue;
              }

              File jarFile = new File(versionDirectory, forgeVersion + ".jar");
              // The files inside are renamed first and the directory is moved afterwards, so
              // jsonFile is repointed to where the json ends up after the move.
              jsonFile.renameTo(new File(versionDirectory, newVersionId + ".json"));
              jsonFile = new File(newVersionDirectory, newVersionId + ".json");

              if (jarFile.exists()) {
                  jarFile.renameTo(new File(versionDirectory, newVersionId + ".jar"));
              }
              // REPLACE_EXISTING lets the move replace a target, but a non-empty target directory
              // still makes it throw. The outer catch prints that error and moves on.
              Files.move(versionDirectory.toPath(), newVersionDirectory.toPath(), StandardCopyOption.REPLACE_EXISTING);

              String versionString;
              try {
                  versionString = this.fileUtils.readFile(jsonFile);
              } catch (IOException e) {
                  e.printStackTrace();
                  continue;
              }
              JsonObject versionObject = this.gson.fromJson(versionString, JsonObject.class);

              // "id" is set to the new directory name, and "forgeId" is the value
              // deleteInvalidForgeVersions later compares to accept this directory.
              versionObject.addProperty("id", newVersionId);
              versionObject.addProperty("forgeId", forgeVersion);
              try {
                  this.fileUtils.writeToFile(jsonFile, modApplication.getGson().toJson(versionObject));
              } catch (IOException ex) {
                  ex.printStackTrace();
              }

              // Reached only after the move; a failed json read skips this line, so that version
              // gets no profile.
              validForgeVersions.add(version.getMinecraftVersion());
          } catch (Exception exception) {
              exception.printStackTrace();
          }
      }

    File launcherProfilesFile = new File(applicationContext.getMinecraftDirectory(), "launcher_profiles.json");
    File launcherProfilesFileNew = new File(applicationContext.getMinecraftDirectory(), "launcher_profiles_microsoft_store.json");

    // Both the standard and the store-variant profile files are updated; each one is skipped when
    // it does not exist.
    write(launcherProfilesFile, validForgeVersions);
    write(launcherProfilesFileNew, validForgeVersions);

      ModSession.step("Finished Forge Installation");
      return true;
  }

    /**
     * Drops every profile whose lastVersionId is a raw installer id from FORGE_VERSIONS, then adds
     * one profile per valid version under its custom id. For example, a profile pointing at
     * "1.8.9-forge1.8.9-11.15.1.2318-1.8.9" is removed and "LanbeVel-Forge-1.8.9" is added. It
     * always returns true; read and parse errors propagate, while write errors are only printed.
     */
    private boolean write(File launcherProfilesFile, Set<String> validForgeVersions) throws IOException {
        if (!launcherProfilesFile.exists()) {
            return true;
        }

        String launcherProfilesString = fileUtils.readFile(launcherProfilesFile);
        JsonObject launcherProfilesObject = gson.fromJson(launcherProfilesString, JsonObject.class);
        if (!launcherProfilesObject.has("profiles")) {
            return true;
        }
        JsonObject profilesObject = launcherProfilesObject.getAsJsonObject("profiles");

        // Keys are collected first and removed afterwards, so the entry set is not changed while
        // it is being streamed.
        Set<String> profilesToRemove = profilesObject.entrySet().stream()
                .filter(profile -> profile.getValue().isJsonObject())
                .filter(profile -> profile.getValue().getAsJsonObject().has("lastVersionId"))
                .filter(profile ->
                        FORGE_VERSIONS.containsValue(profile.getValue().getAsJsonObject().getAsJsonPrimitive("lastVersionId").getAsString()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
        profilesToRemove.forEach(profilesObject::remove);

        for (Version version : applicationContext.getVersionsToInstall()) {
            if (!validForgeVersions.contains(version.getMinecraftVersion()))
                continue;

            if (!FORGE_VERSIONS.containsKey(version.getMinecraftVersion()))
                continue;

            String versionId = String.format(FORGE_VERSION_NAME, version.getMinecraftVersion());
            // An existing profile under the custom id is left as it is rather than overwritten.
            if (profilesObject.has(versionId))
                continue;

            JsonObject profile = new JsonObject();

            if (this.forgeIcon != null)
                profile.addProperty("icon", this.forgeIcon);
            profile.addProperty("lastUsed", "1970-01-01T00:00:00.0000000Z");
            profile.addProperty("lastVersionId", versionId);
            profile.addProperty("name", versionId);
            profile.addProperty("type", "");

            profilesObject.add(versionId, profile);
        }

        try {
            this.fileUtils.writeToFile(launcherProfilesFile, modApplication.getGson().toJson(launcherProfilesObject));
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return true;
    }

    /**
     * Performs the same removal as write, but adds a profile for every requested version except
     * "1.16.5", without checking the valid set or FORGE_VERSIONS.
     */
    private boolean writeNew(File launcherProfilesFile) throws IOException {
        if (!launcherProfilesFile.exists()) {
            return true;
        }

        String launcherProfilesString = fileUtils.readFile(launcherProfilesFile);
        JsonObject launcherProfilesObject = gson.fromJson(launcherProfilesString, JsonObject.class);
        if (!launcherProfilesObject.has("profiles")) {
            return true;
        }
        JsonObject profilesObject = launcherProfilesObject.getAsJsonObject("profiles");

        Set<String> profilesToRemove = profilesObject.entrySet().stream()
                .filter(profile -> profile.getValue().isJsonObject())
                .filter(profile -> profile.getValue().getAsJsonObject().has("lastVersionId"))
                .filter(profile ->
                        FORGE_VERSIONS.containsValue(profile.getValue().getAsJsonObject().getAsJsonPrimitive("lastVersionId").getAsString()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
        profilesToRemove.forEach(profilesObject::remove);

        for (Version version : applicationContext.getVersionsToInstall()) {
            if (version.getMinecraftVersion().equalsIgnoreCase("1.16.5"))
                continue;

            String versionId = String.format(FORGE_VERSION_NAME, version.getMinecraftVersion());
            if (profilesObject.has(versionId))
                continue;

            JsonObject profile = new JsonObject();

            if (this.forgeIcon != null)
                profile.addProperty("icon", this.forgeIcon);
            profile.addProperty("lastUsed", "1970-01-01T00:00:00.0000000Z");
            profile.addProperty("lastVersionId", versionId);
            profile.addProperty("name", versionId);
            profile.addProperty("type", "");

            profilesObject.add(versionId, profile);
        }

        try {
            this.fileUtils.writeToFile(launcherProfilesFile, modApplication.getGson().toJson(launcherProfilesObject));
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return true;
    }

  /**
   * Copies src to dest line by line on a new thread until the stream ends. The thread is not
   * joined, so output may still be printing after the caller continues.
   */
  private static void inheritIO(final InputStream src, final PrintStream dest) {
    new Thread(new Runnable() {
      public void run() {
        Scanner sc = new Scanner(src);
        while (sc.hasNextLine()) {
          dest.println(sc.nextLine());
        }
      }
    }).start();
  }

    /**
     * Checks the custom directory of each version listed in FORGE_VERSIONS. A directory without
     * its json, or whose "forgeId" differs from the expected installer id, is deleted. A matching
     * one is added to the returned set. Versions with no directory are left out of the set. Read
     * or parse failures are swallowed, which leaves the directory in place but not counted as
     * valid.
     */
    private Set<String> deleteInvalidForgeVersions() {
        Set<String> validForgeVersions = new HashSet<>();
        for (Version version : applicationContext.getVersionsToInstall()) {
            if (!FORGE_VERSIONS.containsKey(version.getMinecraftVersion())) {
                continue;
            }

            String versionId = String.format(FORGE_VERSION_NAME, version.getMinecraftVersion());
            File versionDirectory = new File(applicationContext.getMinecraftDirectory(), "versions/" + versionId);
            if (!versionDirectory.exists() || !versionDirectory.isDirectory()) {
                continue;
            }

            File jsonFile = new File(versionDirectory, versionId + ".json");
            if (!jsonFile.exists()) {
                Log.info("Deleting directory " + versionDirectory.getAbsolutePath() + ", as there is no json");
                this.fileUtils.deleteDirectory(versionDirectory.toPath());
                continue;
            }

            try {
                JsonObject jsonObject = this.gson.fromJson(this.fileUtils.readFile(jsonFile), JsonObject.class);
                if (!jsonObject.has("forgeId") || !jsonObject.getAsJsonPrimitive("forgeId").getAsString()
                        .equals(FORGE_VERSIONS.get(version.getMinecraftVersion()))) {
                    Log.info("Deleting directory " + versionDirectory.getAbsolutePath()
                            + ", as the forge version is invalid");
                    this.fileUtils.deleteDirectory(versionDirectory.toPath());
                } else {
                    validForgeVersions.add(version.getMinecraftVersion());
                }
            } catch (Exception ignored) {
            }
        }

        return validForgeVersions;
    }
}
