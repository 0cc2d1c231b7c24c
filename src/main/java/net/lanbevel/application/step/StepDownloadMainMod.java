/*
 * Puts the main mod jar of each version to install under the Minecraft directory. It goes either
 * to libraries/net/lanbevel/LanbeVel/<mc>/ or to mods/<mc>/, chosen by the "xmod.installer" system
 * property and the InstallForgeHolder flag. When Forge is being installed, deleteInvalidMods first
 * clears LanbeVel jars from the top-level mods folder and wrongly named ones from per-version
 * folders. It moves jars holding LabyMod.class into mods/labymod and reports which Minecraft
 * versions lost a jar. download keeps a file whose SHA-1 matches the version and that opens as a
 * jar; otherwise it fetches the file and retries while it cannot be opened. In development mode a
 * local credentials file is copied first.
 */
package net.lanbevel.application.step;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.lanbevel.application.ApplicationContext;
import net.lanbevel.application.ApplicationStep;
import net.lanbevel.application.ModApplication;
import net.lanbevel.application.ModSession;
import net.lanbevel.application.entity.InstallerLog;
import net.lanbevel.application.entity.Version;
import net.lanbevel.application.forge.InstallForgeHolder;
import net.lanbevel.application.guice.ApplicationGuiceModule;
import net.lanbevel.application.util.Log;
import net.lanbevel.protocol.mod.ModProperty;
import net.lanbevel.protocol.version.DestinationType;

public class StepDownloadMainMod extends ApplicationStep {
  /**
   * Example: Minecraft version "1.8.9" gives "Forge-LanbeVel-1.8.9.jar" here and
   * "LanbeVel-1.8.9.jar" for LIBRARY_FILE_FORMAT.
   */
  private static final String MOD_FILE_FORMAT = "Forge-LanbeVel-%s.jar";
  private static final String LIBRARY_FILE_FORMAT = "LanbeVel-%s.jar";
  private static final Gson GSON = ApplicationGuiceModule.createGson();

  public StepDownloadMainMod(ModApplication modApplication, ApplicationContext applicationContext,
                             int startPercentage, int endPercentage) {
    super(modApplication, applicationContext, startPercentage, endPercentage);
  }

  /**
   * Returns false as soon as download aborts the application; otherwise it returns true, including
   * when there are no versions.
   */
  @Override
  public boolean run() throws IOException {
    ModSession.step("Downloading Main Mod...");
    setStatus("Downloading Main Mod...", this.startPercentage);
    ModProperty modProperty = applicationContext.getModProperty();
    File file = new File(this.applicationContext.getMinecraftDirectory(),
        "LanbeVel/mod-credentials.properties");
    Log.info("Downloading the main mod...");
    try {
      // The copy happens only in installer mode, with a DEVELOPMENT destination and a
      // mod-credentials.properties file in the working directory. createDirectory makes just the
      // LanbeVel folder and throws if the Minecraft directory is missing. Any IOException is only
      // printed and the step continues.
      if (System.getProperty("xmod.installer").equals("true")) {
        if (!Files.exists(file.toPath())) {
          if (!Files.exists(file.toPath().getParent())) {
            Files.createDirectory(file.toPath().getParent());
          }
          if (modProperty.destinationType().equals(DestinationType.DEVELOPMENT) && Files.exists(
              Paths.get("mod-credentials.properties"))) {
            Files.createFile(file.toPath());
            Files.copy(Paths.get("mod-credentials.properties"), file.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
          }
        } else if (modProperty.destinationType().equals(DestinationType.DEVELOPMENT) && Files.exists(
            Paths.get("mod-credentials.properties"))) {
          Files.copy(Paths.get("mod-credentials.properties"), file.toPath(),
              StandardCopyOption.REPLACE_EXISTING);
        }
      }
    } catch (IOException ioException) {
      ioException.printStackTrace();
    }
    // This early return also keeps the division below from dividing by zero.
    if(this.applicationContext.getVersionsToInstall().length == 0) {
      setStatus(null, this.endPercentage);
      return true;
    }
    // This uses integer division. For example, start 20, end 60 and 3 versions give 13 per
    // version, so the loop reports 33, 46 and 59 before the final 60.
    int progressIncreasePerVersion =
        (this.endPercentage - this.startPercentage) / this.applicationContext.getVersionsToInstall().length;
    setStatus("Downloading Mod...", this.startPercentage);

    // This must run before the loop: the deleted versions it returns make the non-installer branch
    // re-download mod jars that no longer exist. It returns an empty set unless Forge is being
    // installed.
    Set<String> deletedMinecraftVersions = deleteInvalidMods();

    int index = 1;
    for (Version version : this.applicationContext.getVersionsToInstall()) {
      ModSession.step("Downloading Mod Version " + version.getMinecraftVersion() + "...");
      setStatus("Downloading Mod Version " + version.getMinecraftVersion() + "...",
          this.startPercentage + (index * progressIncreasePerVersion));
      Log.info("Downloading mod version for " + version.getMinecraftVersion() + "...");
      // Installer mode writes one file per version: the library jar when Forge is not being
      // installed, the mod jar when it is.
      if (System.getProperty("xmod.installer").equalsIgnoreCase("true")) {
        boolean installingForge = InstallForgeHolder.get();
        if (!installingForge) {
          if (!download(new File(this.applicationContext.getMinecraftDirectory(),
              "libraries/net/lanbevel/LanbeVel/" + version
                  .getMinecraftVersion() + "/" + String.format(LIBRARY_FILE_FORMAT,
                  version.getMinecraftVersion())), version, modProperty)) {
            return false;
          }
        } else {
          File targetFile = new File(applicationContext.getMinecraftDirectory(),
              "mods/" + version.getMinecraftVersion() + "/"
                  + String.format(MOD_FILE_FORMAT, version.getMinecraftVersion()));

          if (!download(targetFile, version, modProperty)) {
            return false;
          }
        }
      } else {
        // Outside installer mode, only files already present are refreshed, plus mod jars for
        // versions whose jar deleteInvalidMods removed.
        File libraryFile = new File(this.applicationContext.getMinecraftDirectory(),
            "libraries/net/lanbevel/LanbeVel/" + version
                .getMinecraftVersion() + "/" + String.format(LIBRARY_FILE_FORMAT,
                version.getMinecraftVersion()));
        if (libraryFile.exists() && !download(libraryFile, version, modProperty)) {
          return false;
        }
        File modFile = new File(this.applicationContext.getMinecraftDirectory(),
            "mods/" + version
                .getMinecraftVersion() + "/" + String.format(MOD_FILE_FORMAT,
                version.getMinecraftVersion()));
        // Example: a 1.12.2 LanbeVel jar deleted from mods/ makes
        // mods/1.12.2/Forge-LanbeVel-1.12.2.jar download although it does not exist yet.
        if ((modFile.exists() || deletedMinecraftVersions.contains(version.getMinecraftVersion()))
            && !download(modFile, version, modProperty)) {
          return false;
        }
      }
      ++index;
    }
    setStatus(null, this.endPercentage);
    ModSession.step("Finished Mod Installation");
    return true;
  }

  private Set<String> deleteInvalidMods() {
    if (!InstallForgeHolder.get()) {
      return new HashSet<>();
    }

    Set<String> deletedMinecraftVersions = new HashSet<>();
    Set<String> validModFileNames = Arrays.stream(applicationContext.getVersionsToInstall())
            .map(Version::getMinecraftVersion)
            .map(mcVer -> String.format(MOD_FILE_FORMAT, mcVer))
            .collect(Collectors.toSet());

    File mainModDirectory = new File(applicationContext.getMinecraftDirectory(), "mods");
    // The scanned folders are the top-level mods folder plus mods/<mc> for each version to
    // install.
    List<File> modsDirectories = Stream.concat(
        Stream.of(mainModDirectory),
        Arrays.stream(applicationContext.getVersionsToInstall())
            .map(Version::getMinecraftVersion)
            .map(mcVer -> new File(applicationContext.getMinecraftDirectory(), "mods/" + mcVer))
    ).collect(Collectors.toList());

    List<File> labyModFiles = new ArrayList<>();

    boolean foundMod = false;

    for (File modDirectory : modsDirectories) {
      if (!modDirectory.isDirectory()) {
        continue;
      }

      // listFiles returns null on an I/O error, so such a folder is skipped like a non-directory.
      File[] listFiles = modDirectory.listFiles();
      if (listFiles == null) {
        continue;
      }

      for (File modFile : listFiles) {
        if (!modFile.getName().endsWith(".jar")) {
          continue;
        }

        // Any failure opening or reading a jar, such as a corrupt archive, skips that file
        // silently.
        try {
          JarFile jarFile = new JarFile(modFile);
          // Jars containing LabyMod.class are only collected here; they are moved or deleted after
          // the scan.
          if (jarFile.getJarEntry("LabyMod.class") != null) {
            labyModFiles.add(modFile);
            jarFile.close();
            continue;
          }

          JarEntry lanbeVelEntry = jarFile.getJarEntry("net/lanbevel/mod/LanbeVel.class");
          if (lanbeVelEntry == null) {
            jarFile.close();
            continue;
          }

          foundMod = true;

          String mcVersion = null;

          JarEntry manifestEntry = jarFile.getJarEntry("META-INF/MANIFEST.MF");
          if (manifestEntry != null) {
            InputStream manifestStream = jarFile.getInputStream(manifestEntry);
            Manifest manifest = new Manifest(manifestStream);
            // The version is null when the manifest or its Minecraft-Version attribute is absent.
            // The jar is still deleted, but no version is recorded.
            mcVersion = manifest.getMainAttributes().getValue("Minecraft-Version");
            manifestStream.close();
          }

          jarFile.close();

          // In the top-level folder every LanbeVel jar is deleted. In a per-version folder, only
          // names outside validModFileNames are deleted, so mods/1.8.9/Forge-LanbeVel-1.8.9.jar
          // survives when 1.8.9 is being installed.
          if (modDirectory.equals(mainModDirectory)) {
            if (mcVersion != null) {
              deletedMinecraftVersions.add(mcVersion);
            }
            modFile.delete();
          } else if (!validModFileNames.contains(modFile.getName())) {
            if (mcVersion != null) {
              deletedMinecraftVersions.add(mcVersion);
            }
            modFile.delete();
          }
        } catch (Exception ignored) {
        }
      }
    }

    // Collected jars are handled only if a LanbeVel jar was found or in installer mode. Each is
    // copied into mods/labymod and its original deleted, even when the copy failed. If that folder
    // cannot be made, they are just deleted.
    if (foundMod || System.getProperty("xmod.installer").equalsIgnoreCase("true")) {
      File labyModDirectory = new File(applicationContext.getMinecraftDirectory(), "mods/labymod");
      if ((labyModDirectory.exists() && labyModDirectory.isDirectory()) || labyModDirectory.mkdirs()) {
        for (File labyModFile : labyModFiles) {
          try {
            Files.copy(labyModFile.toPath(), new File(labyModDirectory, labyModFile.getName()).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
          } catch (IOException e) {
            e.printStackTrace();
          }
          labyModFile.delete();
        }
      } else {
        for (File labyModFile : labyModFiles) {
          labyModFile.delete();
        }
      }
    }

    return deletedMinecraftVersions;
  }

  /**
   * Returns false only after aborting the application. A jar that stays unreadable after the
   * retries is logged and still yields true.
   */
  private boolean download(File targetFile, Version version, ModProperty modProperty) {
    if (!targetFile.getParentFile().exists() && !targetFile.getParentFile().mkdirs()) {
      this.modApplication.abortApplication(
          "Could not create folder " + targetFile.getParentFile()
              .getAbsolutePath() + ". Installation is stopped.");
      return false;
    }

    // Validity is checked before the download so the skip test uses the current file; a matching
    // digest alone does not skip an unreadable jar.
    boolean invalid = isInvalid(targetFile.toPath());
    if (targetFile.exists() && this.fileUtils.getSha1Digest(targetFile)
        .equalsIgnoreCase(version.getSha1()) && !invalid) {
      Log.info("Skipping version: " + version.getMinecraftVersion());
      return true;
    } else {
      if (invalid) {
        Log.info("Fixing jar file for version: " + version.getMinecraftVersion());
      }
      String clientUrl = version.getVersionUrl();

      try {
        // Both a false result and an IOException abort the application with the same message.
        if (!this.httpUtils.download(clientUrl, targetFile, modProperty)) {
          this.modApplication
              .abortApplication("Could not download file " + version.getVersionUrl()
                  + ". Try again " + "in a few minutes.");
          return false;
        }
      } catch (IOException e) {
        e.printStackTrace();
        this.modApplication.abortApplication("Could not download file " + version.getVersionUrl()
            + ". Try again in a few minutes.");
        return false;
      }

      boolean installed = true;

      Path path = targetFile.toPath();

      if (this.isInvalid(path)) {
        installed = false;

        Log.error("Invalid File [" + version.getMinecraftVersion() + "] - Installing again.");

        // retryIndex takes 1 and 2, so there are at most three downloads in all. The bad file is
        // deleted before each new download.
        for (int retryIndex = 1; retryIndex < 3; retryIndex++) {
          Log.error(
              "Starting Retry " + retryIndex + " for Version: " + version.getMinecraftVersion());

          try {
            Files.deleteIfExists(path);
          } catch (IOException e) {
            e.printStackTrace();
          }

          try {
            if (!this.httpUtils.download(clientUrl, targetFile, modProperty)) {
              this.modApplication
                  .abortApplication("Could not download file " + version.getVersionUrl()
                      + ". Try again in a few minutes.");
              return false;
            }
          } catch (IOException e) {
            e.printStackTrace();
            this.modApplication.abortApplication("Could not download file " + version.getVersionUrl()
                + ". Try again in a few minutes.");
            return false;
          }

          if (!isInvalid(path)) {
            Log.info("Fixed invalid jar file");
            installed = true;
            break;
          }
        }
      }

      if (installed) {
        Log.info("Successfully installed the version " + version.getMinecraftVersion());
      } else {
        // The OS name is lowercased for the InstallerLog record. The record also carries the build
        // version, Minecraft version and destination type name.
        String operatingSystemName = System.getProperty("os.name").toLowerCase();
        Log.error("Cannot install the version " + version.getVersion() + "/" + version.getMinecraftVersion());
        InstallerLog.builder().buildVersion(version.getVersion())
            .mcVersion(version.getMinecraftVersion())
            .operatingSystem(operatingSystemName)
            .destinationType(modProperty.destinationType().name())
            .build();
      }
    }

    return true;
  }

  /**
   * A missing file counts as valid, leaving existence checks to the callers. Any file JarFile
   * cannot open, such as a truncated download, counts as invalid.
   */
  public boolean isInvalid(Path path) {
    if (!Files.exists(path)) {
      return false;
    }

    try {
      JarFile jarFile = new JarFile(path.toString());
      jarFile.close();
      return false;
    } catch (Exception exception) {
      return true;
    }
  }

}
