/*
 * Makes sure the client files exist under versions/<id> for each Minecraft version tied to the
 * versions to install. run reads a version manifest bundled as the classpath resource
 * /manifest.json and maps each version id to its metadata URL. For each needed id it fetches that
 * metadata, writes it as <id>.json and downloads the client jar it names as <id>.jar. A version
 * whose json and jar both exist is skipped; an unknown id, a failed fetch or malformed metadata
 * aborts the application, and run returns false.
 */
package net.lanbevel.application.step;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import net.lanbevel.application.ApplicationContext;
import net.lanbevel.application.ApplicationStep;
import net.lanbevel.application.ModApplication;
import net.lanbevel.application.ModSession;
import net.lanbevel.application.ObjectMapper;
import net.lanbevel.application.entity.Version;
import net.lanbevel.application.util.Log;

public class StepInstallDefaultMinecraft extends ApplicationStep {

  private static final String VERSION_MANIFEST =
      "https://launchermeta.mojang.com/mc/game/version_manifest.json";

  public StepInstallDefaultMinecraft(
      ModApplication modApplication,
      ApplicationContext applicationContext,
      int startPercentage,
      int endPercentage) {
    super(modApplication, applicationContext, startPercentage, endPercentage);
  }

  @Override
  public boolean run() throws Exception {
    List<String> minecraftVersionsToInstall =
        Arrays.stream(applicationContext.getVersionsToInstall())
            .map(Version::getMinecraftVersion)
            .collect(Collectors.toList());

    // No versions means nothing to install, so progress jumps to the end.
    if(minecraftVersionsToInstall.size() == 0) {
      setStatus(null, endPercentage);

      return true;
    }

    ModSession.step(
        "Fetching Minecraft Version [" + String.join(", ", minecraftVersionsToInstall) + "]...");
    setStatus(
        "Fetching Minecraft Version [" + String.join(", ", minecraftVersionsToInstall) + "]...",
        startPercentage);
    JsonElement versionManifestJson = null;
    try (Reader reader = new InputStreamReader(getClass().getResourceAsStream("/manifest.json"))) {
      versionManifestJson = JsonParser.parseReader(reader);
    }

    // The manifest must be an object whose versions field is a non-empty array; otherwise run logs
    // the parsed JSON and aborts.
    if (versionManifestJson.isJsonObject()
        && versionManifestJson.getAsJsonObject().get("versions").isJsonArray()
        && versionManifestJson.getAsJsonObject().getAsJsonArray("versions").size() != 0) {
      // Maps each version entry's id to its metadata url, dropping elements that are not objects;
      // Collectors.toMap throws IllegalStateException if the same id appears twice.
      Map<String, String> versions =
          StreamSupport.stream(
                  versionManifestJson.getAsJsonObject().getAsJsonArray("versions").spliterator(),
                  false)
              .filter(JsonElement::isJsonObject)
              .map(JsonElement::getAsJsonObject)
              .collect(
                  Collectors.toMap(
                      object -> object.getAsJsonPrimitive("id").getAsString(),
                      object -> object.getAsJsonPrimitive("url").getAsString()));

      // Reserves the first sixth of this step's range for manifest work. Example: start 20 and end
      // 80 give 60 / 6 + 20 = 30.
      int afterRetrievingPercentage = (endPercentage - startPercentage) / 6 + startPercentage;
      setStatus(
          "Installing Minecraft Version [" + String.join(", ", minecraftVersionsToInstall) + "]...",
              afterRetrievingPercentage);

      for (String minecraftVersion : minecraftVersionsToInstall) {
        ModSession.step("Installing default minecraft for version " + minecraftVersion);
        Log.info("Installing default minecraft for version " + minecraftVersion);

        if (!versions.containsKey(minecraftVersion)) {
          ModSession.step("Could not fetch version " + minecraftVersion + " from Mojang. Installation is stopped.");
          modApplication.abortApplication(
              "Could not fetch version "
                  + minecraftVersion
                  + " from Mojang. Installation is stopped.");
          return false;
        }

        File versionsDirectory =
            new File(applicationContext.getMinecraftDirectory(), "versions/" + minecraftVersion);
        File jsonFile = new File(versionsDirectory, minecraftVersion + ".json");
        File jarFile = new File(versionsDirectory, minecraftVersion + ".jar");

        // Both files present means the version was installed earlier, so nothing is fetched for
        // it.
        if (jsonFile.exists() && jarFile.exists()) {
          continue;
        }
        if (!versionsDirectory.exists()) {
          if (!versionsDirectory.mkdirs()) {
            ModSession.step("Minecraft version " + minecraftVersion + " could not be created. Installation is stopped.");
            modApplication.abortApplication(
                "Minecraft version "
                    + minecraftVersion
                    + " could not be created. Installation is stopped.");
            return false;
          }
        }
        CompletableFuture<Optional<JsonObject>> fetchFuture =
            ObjectMapper.create("").get(versions.get(minecraftVersion), JsonObject.class);

        // Any exceptional completion of the fetch becomes an empty Optional, and get blocks until
        // the result is ready, so a failed fetch reaches the null check below and aborts.
        Optional<JsonObject> fetchedJsonOptional = fetchFuture.exceptionally(exception -> Optional.empty()).get();

        JsonObject fetchedJson = fetchedJsonOptional.orElse(null);
        if (fetchedJson == null) {
          modApplication.abortApplication("Could not fetch version " + minecraftVersion + " from Mojang. Installation is stopped.");
          return false;
        }

        try (FileWriter fileWriter = new FileWriter(jsonFile)) {
          fileWriter.write(fetchedJson.toString());
        }

        // The metadata is read back from the file just written and must hold a downloads.client
        // object, whose url is the source of the client jar.
        if (Files.exists(jsonFile.toPath())) {
          JsonObject versionJson = JsonParser.parseString(fileUtils.readFile(jsonFile)).getAsJsonObject();

          if (versionJson.has("downloads")
              && versionJson.get("downloads").isJsonObject()
              && versionJson.getAsJsonObject("downloads").has("client")
              && versionJson.getAsJsonObject("downloads").getAsJsonObject("client").isJsonObject()) {
            String clientUrl =
                versionJson.getAsJsonObject("downloads").getAsJsonObject("client").getAsJsonPrimitive("url").getAsString();

            // jsonFile was written above, so in practice this tests whether the jar is still
            // missing.
            if (!(jarFile.exists() && jsonFile.exists())) {
              if (!httpUtils.download(clientUrl, jarFile)) {
                ModSession.step("Could not download " + minecraftVersion + ".jar from Mojang. Installation is stopped.");
                modApplication.abortApplication("Could not download " + minecraftVersion + ".jar from Mojang. Installation is stopped.");
                return false;
              }
            }
          } else {
            ModSession.step(minecraftVersion + ".json is invalid. Installation is stopped. Delete the folder " + versionsDirectory.getAbsolutePath() + " to fix this error.");
            modApplication.abortApplication(
                minecraftVersion
                    + ".json is invalid. Installation is stopped. Delete the folder "
                    + versionsDirectory.getAbsolutePath()
                    + " to fix this error.");
            return false;
          }
        }
      }

      setStatus(null, endPercentage);
      ModSession.step("Finished default minecraft installation");
      return true;
    } else {
      ModSession.step("Fetched Minecraft version from Mojang is invalid. ERROR: " + versionManifestJson.toString());
      modApplication.abortApplication(
          "Fetched Minecraft version from Mojang is invalid. Try again in a few minutes.");
      return false;
    }
  }
}
