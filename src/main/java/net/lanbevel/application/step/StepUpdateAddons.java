/*
 * Finds installed addon jars under LanbeVel/addons/<version> for four fixed Minecraft versions.
 * For each jar it reads the UUID stored in uuid.txt and records it, with the jar's SHA-1 and
 * version, as an AddonEntry. Each entry is then looked up through InstallerEntryController. When
 * the published build for the same Minecraft version has a different hash, the new jar is
 * downloaded beside the old one, checked against that hash and moved over it. Progress runs from
 * startPercentage to endPercentage, and run returns true on every path that does not throw.
 */
package net.lanbevel.application.step;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import net.lanbevel.application.ApplicationContext;
import net.lanbevel.application.ApplicationStep;
import net.lanbevel.application.ModApplication;
import net.lanbevel.application.addon.AddonEntry;
import net.lanbevel.application.addon.CustomAddon;
import net.lanbevel.application.addon.v2.InstallerEntry;
import net.lanbevel.application.addon.v2.InstallerEntryController;
import net.lanbevel.application.api.FileUtils;
import net.lanbevel.application.api.HttpResponse;
import net.lanbevel.application.api.HttpUtils;
import net.lanbevel.application.util.Log;

/**
 * Scans LanbeVel/addons/<version> for addon jars carrying uuid.txt, then replaces each one whose
 * SHA-1 differs from the hash published for the same Minecraft version.
 */
public class StepUpdateAddons extends ApplicationStep {

  /**
   * Only these four subdirectories are scanned; jars in other version folders are never updated.
   */
  private static final List<String> MC_VERSIONS =
      Arrays.asList("1.8.9", "1.12.2", "1.16.5", "1.18.1");
  /**
   * Filled with the addon UUID by String.format in findAddon.
   */
  private static final String API_URL = "https://api.modhost.example/api/v1/addons/find?id=%s";

  public StepUpdateAddons(ModApplication modApplication,
                          ApplicationContext applicationContext, int startPercentage, int endPercentage) {
    super(modApplication, applicationContext, startPercentage, endPercentage);
  }

  @Override
  public boolean run() throws IOException {
    setStatus("Updating Addons...", startPercentage);
    // A missing addons root ends the step at once, without moving progress to endPercentage.
    File addonsDirectory = new File(applicationContext.getMinecraftDirectory(), "LanbeVel/addons");
    if(!addonsDirectory.exists()) {
      return true;
    }
    List<AddonEntry> addonEntries = new ArrayList<>();
    for(String mcVersion : MC_VERSIONS) {
      File addonsDirectoryInMc = new File(applicationContext.getMinecraftDirectory(), "LanbeVel/addons/"+mcVersion);
      if(!addonsDirectoryInMc.exists()) {
        continue;
      }
      // listFiles yields null when the path is not a readable directory; requireNonNull turns that
      // into a NullPointerException that ends run.
      for(File addonFile : Objects.requireNonNull(addonsDirectoryInMc.listFiles())) {
        if(!addonFile.getName().endsWith(".jar")) {
          continue;
        }
        // isFileInvalid opens and closes the jar once, so anything JarFile cannot open is skipped
        // before uuid.txt is read.
        if(isFileInvalid(addonFile)) {
          Log.info("JAR-File " + addonFile.getName() + " was not recognized as an addon file. Not updating it.");
          continue;
        }
        try (JarFile jarFile = new JarFile(addonFile)) {
          // Jars without uuid.txt are skipped silently, with no log line.
          if(jarFile.getJarEntry("uuid.txt") != null) {
            InputStream addonInputStream = jarFile.getInputStream( jarFile.getJarEntry("uuid.txt") );
            StringBuilder textBuilder = new StringBuilder();
            try (Reader reader = new BufferedReader(new InputStreamReader(addonInputStream, StandardCharsets.UTF_8))) {
              int c = 0;
              while ((c = reader.read()) != -1) {
                textBuilder.append((char) c);
              }
            }
            // trim drops a trailing newline; a malformed UUID makes UUID.fromString throw
            // IllegalArgumentException, and the jar is skipped like an unreadable one.
            String text = textBuilder.toString().trim();

            AddonEntry addonEntry = AddonEntry.builder()
                .location(addonFile)
                .hash(new FileUtils().getSha1Digest(addonFile))
                .mcVersion(mcVersion)
                .uuid(UUID.fromString(text)).build();
            addonEntries.add(addonEntry);
          }

        } catch (IOException | IllegalArgumentException e) {
          System.out.println("JAR-File " + addonFile.getName() + " was not recognized as an Addon File. Not updating it.");
        }
      }

    }
    // Only the count of enabled CustomAddon instances is used: it guards the early exit and
    // divides the progress range.
    List<CustomAddon> addonsToUpdate = this.applicationContext.getEnabledAddons().stream().filter(enabledAddon -> enabledAddon instanceof CustomAddon).map(enabledAddon -> (CustomAddon)enabledAddon).collect(
        Collectors.toList());
    if(addonsToUpdate.size() == 0) {
      setStatus(null, endPercentage);
      return true;
    }
    // Integer division, e.g. start 20, end 60 and three custom addons give 40 / 3 = 13 per step.
    int progressIncreasePerAddon = (endPercentage - startPercentage)/ addonsToUpdate.size();
    for(AddonEntry addonEntry : addonEntries) {
      UUID uuid = addonEntry.getUuid();
      // A null lookup means no published entry for this UUID, so the jar is logged and left in
      // place.
      InstallerEntry addon = InstallerEntryController.find(uuid);
      if(addon == null) {
        Log.error("Cannot update the Addon: " + addonEntry.getLocation().getAbsolutePath());
        continue;
      }
      String mcVersion = addonEntry.getMcVersion();
      // An addon published without a build for this jar's Minecraft version is left unchanged and
      // adds no progress.
      if(addon.getEntries().stream().noneMatch(entry -> entry.getMcVersion().equals(mcVersion))) {
        continue;
      }
      net.lanbevel.application.addon.v2.AddonEntry matchingEntry = addon.getEntries().stream().filter(entry -> entry.getMcVersion().equals(mcVersion)).findFirst().get();
      // Case-insensitive, so upper- and lower-case hex digests of the same bytes compare equal.
      if (!matchingEntry.getHash().equalsIgnoreCase(addonEntry.getHash())) {
        setStatus("Updating Addon \"" + addon.getName() + "\"...", getProgress());
        File location = addonEntry.getLocation();
        // The download goes to a sibling "<name>.download" file, so the installed jar stays intact
        // until the new one is verified.
        File downloadFile = new File(location.getParentFile(), location.getName() + ".download");
        try {
          HttpUtils.create().download(matchingEntry.getDownloadUrl(), downloadFile);
          if (downloadFile.exists()
              && matchingEntry.getHash().equalsIgnoreCase(new FileUtils().getSha1Digest(downloadFile))) {
            // REPLACE_EXISTING overwrites the old jar only after the downloaded file's SHA-1
            // matches the published one.
            Files.move(downloadFile.toPath(), location.toPath(), StandardCopyOption.REPLACE_EXISTING);
          } else {
            Log.error("Downloaded Addon does not match the expected checksum: " + location.getAbsolutePath());
          }
        } finally {
          // Removes a rejected or partial download; after a successful move the file is already
          // gone and this does nothing.
          Files.deleteIfExists(downloadFile.toPath());
        }
      }
      // Reached for both updated and up-to-date jars, each adding progressIncreasePerAddon.
      setStatus(null, getProgress() + progressIncreasePerAddon);
    }
    // Snaps to endPercentage, since the rounded-down steps can fall short of it.
    setStatus(null, endPercentage);
    return true;
  }

  /**
   * Returns true when JarFile cannot open the file, e.g. a corrupt or non-zip file named .jar; on
   * success the handle is closed straight away.
   */
  private boolean isFileInvalid(File file) {
    JarFile jarFile = null;
    try {
      jarFile = new JarFile(file);
      jarFile.close();
      return false;
    } catch (IOException e) {
      return true;
    }
  }

  private net.lanbevel.protocol.addon.Addon findAddon(UUID uuid) {
    // The request URL carries the UUID's canonical string form.
    HttpResponse response = httpUtils.makeRequest(String.format(API_URL, uuid.toString()));
    if (response.getStatusCode() != 200) {
      // A non-200 answer yields an empty Addon rather than null.
      return new net.lanbevel.protocol.addon.Addon();
    }
    return gson.fromJson(response.getResponse(), net.lanbevel.protocol.addon.Addon.class);
  }
}
