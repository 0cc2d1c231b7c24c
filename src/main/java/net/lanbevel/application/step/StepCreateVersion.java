/*
 * For each version chosen for install, builds a new launcher version directory from the vanilla
 * one. The vanilla JSON is copied with a new id, the launchwrapper main class, tweaker arguments
 * and extra libraries. The vanilla jar is either copied or merged with a downloaded OptiFine
 * client jar. run drives the whole pass: fixArguments rewrites the argument arrays, mergeFile
 * downloads and merges jars, and isInstalledOptifine with isFileInvalid decides whether an
 * existing jar may be reused. The addon service response and the OptiFine list from the backend
 * supply the download URLs and SHA-1 values. Missing vanilla files, an unparsable addon response
 * or a failed download call abortApplication and make run return false.
 */
package net.lanbevel.application.step;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import net.lanbevel.application.ApplicationContext;
import net.lanbevel.application.ApplicationStep;
import net.lanbevel.application.ModApplication;
import net.lanbevel.application.ModSession;
import net.lanbevel.application.addon.AddonsJson;
import net.lanbevel.application.addon.OptiFineAddon;
import net.lanbevel.application.api.HttpResponse;
import net.lanbevel.application.entity.Version;
import net.lanbevel.application.forge.InstallForgeHolder;
import net.lanbevel.application.util.MinecraftVersion;
import net.lanbevel.protocol.addon.optifine.Optifine;
import net.lanbevel.protocol.mod.ModProperty;

public final class StepCreateVersion extends ApplicationStep {

  public StepCreateVersion(
      ModApplication modApplication,
      ApplicationContext applicationContext,
      int startPercentage,
      int endPercentage) {
    super(modApplication, applicationContext, startPercentage, endPercentage);
  }

  /**
   * Maps a Minecraft version to the OptiFine library coordinate; it is read only for non-legacy
   * versions when the OptiFine addon is enabled.
   */
  private Map<String, String> mappings = new HashMap<String, String>() {
    {
      put("1.18.1", "optifine:OptiFine:1.18.1_HD_U_H4");
      put("1.19.2", "optifine:OptiFine:1.19_HD_U_H9");
    }
  };

  private static final String ADDONS_URL =
          "https://api.modvendor.example/api/v1/addons/installer/releases";

  private static final String OPTIFINE_URL =
          "https://api.modvendor.example/api/v1/addons/optifine/list";


  @Override
  public boolean run() throws Exception {
    // With nothing to install the step just moves progress to its end; returning here also keeps
    // the division below from dividing by zero.
    if (applicationContext.getVersionsToInstall().length == 0) {
      setStatus(null, endPercentage);
      return true;
    }

    // When the holder flag is set, the step reports success without creating any version or
    // touching progress.
    if (InstallForgeHolder.get()) {
      return true;
    }

    ModSession.step("Creating Mod Versions...");
    setStatus("Creating Mod Versions...", startPercentage);
    // loadAddons returns null only when the response is not valid JSON for AddonsJson.
    AddonsJson addonsJson = loadAddons();
    if (addonsJson == null) {
      modApplication.abortApplication("Addons of the mod could not be deserialized. Try again in a few minutes.");
      return false;
    }

    // Override the OptiFine download URLs for these versions
    addonsJson
        .getOptifine()
        .put(
            "1.18.1",
            "https://api.modvendor.example/api/v1/addons/optifine/download?version=1.18.1");
    // These puts replace whatever the service returned for the two keys, so later lookups by
    // Minecraft version get these URLs.
    addonsJson.getOptifine().put("1.19.2", "https://files.modvendor.example/optifine-1.19.jar");

    // The step's range is split evenly between versions with integer division: 40 to 80 over 3
    // versions gives 13, so statuses read 53, 66 and 79, and the final setStatus reaches 80.
    int progressIncreasePerLibrary =
        (endPercentage - startPercentage) / applicationContext.getVersionsToInstall().length;
    int index = 0;
    for (Version version : applicationContext.getVersionsToInstall()) {
      ModSession.step(
          "Creating the Mod Version " + version.getMinecraftVersion() + "...");
      // index is raised before the status is set, so even the first version already reports one
      // share of progress.
      index++;
      setStatus(
          "Creating the Mod Version " + version.getMinecraftVersion() + "...",
          startPercentage + index * progressIncreasePerLibrary);

      String mcVersion = version.getMinecraftVersion();
      // The context's format string receives the Minecraft version; for example, a format "Mod-%s"
      // with 1.8.9 gives the id Mod-1.8.9, which names both the new directory and its files.
      String versionId = String.format(applicationContext.getVersionIdFormat(), mcVersion);

      // Only the first OptiFineAddon among the enabled addons counts, and it must also report
      // itself enabled.
      Optional<OptiFineAddon> optiFineAddonOptional =
                applicationContext.getEnabledAddons().stream()
                  .filter(addon -> addon instanceof OptiFineAddon)
                  .map(addon -> (OptiFineAddon) addon)
                  .findFirst();

      boolean installOptiFine = optiFineAddonOptional.isPresent() && optiFineAddonOptional.get().isEnabled();

      List<String> args = new ArrayList<>();
      // The OptiFine tweaker is listed before the mod's own tweaker, so OptiFine's pair comes
      // first in the game arguments.
      if (installOptiFine) {
        args.add("--tweakClass");
        args.add("optifine.OptiFineTweaker");
      }

      args.add("--tweakClass");
      args.add("net.lanbevel.mod.asm.ClassTweaker");

      String[] gameArgumentsToAdd = args.toArray(new String[0]);

      // The new version lives beside the vanilla one: versions/<versionId>/ is built from
      // versions/<mcVersion>/.
      File targetVersionDirectory = new File(
              applicationContext.getMinecraftDirectory(), "versions/" + versionId + "/");
      File originalVersion =
              new File(applicationContext.getMinecraftDirectory(), "versions/" + mcVersion + "/");


      File originalJson = new File(originalVersion, mcVersion + ".json");
      File originalJar = new File(originalVersion, mcVersion + ".jar");

      File targetVersionJar = new File(targetVersionDirectory, versionId + ".jar");
      Path targetVersionPath = targetVersionJar.toPath();
      // The OptiFine list is requested once per version. A failed parse becomes an empty list,
      // which later makes the legacy OptiFine paths abort with "could not be found".
      List<Optifine> optifines = findOptifine().orElse(new ArrayList<>());

      // Both vanilla files must exist; otherwise the whole step aborts and asks for a restart.
      if (originalJson.exists() && originalJar.exists()) {
        JsonObject versionJson =
            JsonParser.parseString(fileUtils.readFile(originalJson)).getAsJsonObject();
        // The copy gets the new id so it is listed separately from the vanilla version it was
        // built from.
        versionJson.addProperty("id", versionId);

        // The --tweakClass arguments are read by launchwrapper's Launch class, so it replaces the
        // vanilla main class.
        versionJson.addProperty("mainClass", "net.minecraft.launchwrapper.Launch");

        // Removing downloads drops the vanilla client jar's download and checksum entries from the
        // copy.
        versionJson.remove("downloads");

        // Newer JSONs hold an arguments object with game and jvm arrays, while older ones hold a
        // single minecraftArguments string; the tweaker arguments go into whichever of the two
        // exists.
        if (versionJson.has("arguments") && versionJson.get("arguments").isJsonObject()) {
          JsonObject arguments = versionJson.getAsJsonObject("arguments");

          // if we have "compatibilityRules" in the arguments we have to replace it
          fixArguments(arguments, "game");
          fixArguments(arguments, "jvm");

          // The tweaker values are added after fixArguments, so they land as plain strings at the
          // end of the rebuilt game array.
          if (arguments.has("game")) {
            JsonArray gameArguments = arguments.getAsJsonArray("game");

            for (String argument : gameArgumentsToAdd) {
              gameArguments.add(argument);
            }
          }
        } else if (versionJson.has("minecraftArguments")
            && versionJson.get("minecraftArguments").isJsonPrimitive()) {
          // For example, with OptiFine off, "--username ${auth_player_name}" becomes "--username
          // ${auth_player_name} --tweakClass net.lanbevel.mod.asm.ClassTweaker".
          versionJson.addProperty(
              "minecraftArguments",
              versionJson.getAsJsonPrimitive("minecraftArguments").getAsString()
                  + " "
                  + String.join(" ", gameArgumentsToAdd));
        } else {
          System.err.println(
              "BIG WARNING: COULDN'T ADD ARGUMENTS TO VERSION JSON, AS THERE ARE NO ARGUMENTS IN IT.");
        }

        // Entries from the Version are appended to the vanilla libraries array, which must be
        // present in the JSON.
        JsonArray libraries = versionJson.getAsJsonArray("libraries");
        Iterator<JsonElement> iterator = Arrays.asList(version.getLibraries()).iterator();
        while (iterator.hasNext()) {
          JsonElement library = iterator.next();

          // Object entries are added as they are; any other element starts as an empty object.
          JsonObject libraryObject = library.isJsonObject() ? library.getAsJsonObject() : new JsonObject();

          // plain string libraries become the launchwrapper library on legacy versions
          if (library.isJsonPrimitive()
              && library.getAsJsonPrimitive().isString()
              && MinecraftVersion.of(mcVersion).isLegacy()) {
            libraryObject.addProperty("name", "net.minecraft:launchwrapper:1.7");
          }

          // One library object is appended per element of version.getLibraries(); a string on a
          // non-legacy version, or a non-string primitive on any version, stays empty.
          libraries.add(libraryObject);
        }

        // Non-legacy versions load OptiFine as a library named by mappings; legacy versions
        // instead get it merged into the jar further down.
        if (installOptiFine && !MinecraftVersion.of(mcVersion).isLegacy()) {
          JsonObject optifineLib = new JsonObject();
          String optifineId = mappings.get(mcVersion);
          optifineLib.addProperty("name", optifineId);
          libraries.add(optifineLib);
        }

        // The mod itself is added after all other libraries, as a coordinate ending in the
        // Minecraft version, e.g. net.lanbevel:LanbeVel:1.8.9.
        JsonObject modLibrary = new JsonObject();
        modLibrary.addProperty("name", "net.lanbevel:LanbeVel:" + mcVersion);

        libraries.add(modLibrary);

        File file = new File(targetVersionDirectory, versionId + ".json");

        if (file.exists()) {
          file.delete();
        }

        String json =
            modApplication
                .getGson()
                .toJson(versionJson)
                .replace("\\u003d", "="); // undo Gson's escaping of '='
        fileUtils.writeToFile(new File(targetVersionDirectory, versionId + ".json"), json);

        // Non-legacy versions only get a copy of the original jar
        if (!MinecraftVersion.of(mcVersion).isLegacy()) {
          System.out.println("Skipping OptiFine for not legacy versions");
          // A failed copy is ignored here, and the loop moves on to the next version.
          try {
            Files.copy(
                originalJar.toPath(), targetVersionJar.toPath(), StandardCopyOption.REPLACE_EXISTING);
          } catch (Exception e) { }
          continue;
        }

        // On a legacy version, an existing target jar that opens as a jar and contains buildof.txt
        // counts as already carrying OptiFine.
        boolean installedOptifine = isInstalledOptifine(targetVersionJar);
        // With OptiFine off, the vanilla jar is copied. With OptiFine on but not yet merged, a
        // merge happens only when the system property xmod.installer is "true"; otherwise the
        // target jar is left as it is. With OptiFine on and merged, the checksum check in the else
        // branch decides.
        if (!installOptiFine || !installedOptifine) {
          if (!installedOptifine && installOptiFine && "true".equalsIgnoreCase(System.getProperty("xmod.installer"))) {
            Optifine optifine =
                optifines.stream()
                    .filter(x -> x.version().equals(version.getMinecraftVersion()))
                    .findFirst()
                    .orElse(null);

            String clientUrl = addonsJson.getOptifine().get(version.getMinecraftVersion());
            if(optifine == null) {
              modApplication.abortApplication("OptiFine Version could not be found!");
              return false;
            }

            // mergeFile deletes the target jar, downloads clientUrl and writes the merged jar;
            // when it returns false it has already aborted the application.
            if (!mergeFile(targetVersionDirectory, targetVersionJar, originalJar, versionId, clientUrl, version)) {
              return false;
            }
          }

          if (!installOptiFine) {
            Files.copy(
                    originalJar.toPath(),
                    targetVersionJar.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
          }
          continue;
        } else {
          String clientUrl = addonsJson.getOptifine().get(version.getMinecraftVersion());
          Optifine optifine =
                  optifines.stream()
                          .filter(x -> x.version().equals(version.getMinecraftVersion()))
                          .findFirst()
                          .orElse(null);
          if(optifine == null) {
            modApplication.abortApplication("OptiFine Version could not be found!");
            return false;
          }

          // A merged jar is kept only if its SHA-1 matches the list entry for this Minecraft
          // version, compared ignoring case.
          String sha = fileUtils.getSha1Digest(targetVersionJar);
          if (!sha.equalsIgnoreCase(optifine.sha1())) {
            // With an empty URL for this version, the vanilla jar replaces the mismatching jar
            // instead of a new merge.
            if(clientUrl.isEmpty()) {
              Files.copy(
                      originalJar.toPath(),
                      targetVersionPath,
                      StandardCopyOption.REPLACE_EXISTING);
              continue;
            }
            if (!mergeFile(targetVersionDirectory, targetVersionJar, originalJar, versionId, clientUrl, version)) {
              return false;
            }
          } else {
            // When the checksum matches, the existing merged jar is reused untouched.
            continue;
          }
        }
      } else {
        modApplication.abortApplication(
            "The original Minecraft files do not exist! Please restart the installer.");
        return false;
      }
    }

    // This point is reached only after every version has been processed without an abort.
    setStatus(null, endPercentage);
    ModSession.step("Finished creating version");
    return true;
  }

    /**
     * Rebuilds one arguments array (game or jvm). Plain entries are kept, compatibilityRules is
     * renamed to rules, objects with rules are kept, and objects with only a value array are
     * flattened into their string items; any other object is dropped. For example,
     * {"value":["--a","--b"]} becomes the two entries "--a" and "--b". A missing or non-array key
     * leaves the object unchanged.
     */
    private void fixArguments(JsonObject argumentsObject, String key) {
      if(!argumentsObject.has(key) || !argumentsObject.get(key).isJsonArray()) {
        return;
      }

      JsonArray newArguments = new JsonArray();
      JsonArray arguments = argumentsObject.getAsJsonArray(key);

      for (JsonElement argument : arguments) {
        if (!argument.isJsonObject()) {
          newArguments.add(argument);
          continue;
        }

        JsonObject argumentObject = argument.getAsJsonObject();
        if (argumentObject.has("compatibilityRules")) {
          // The value is copied to the new key before the old key is removed, so the object keeps
          // its value and its other fields.
          argumentObject.add("rules", argumentObject.get("compatibilityRules"));
          argumentObject.remove("compatibilityRules");
          newArguments.add(argumentObject);

        } else if (argumentObject.has("rules")) {
          newArguments.add(argumentObject);

        } else if (argumentObject.has("value") && argumentObject.get("value").isJsonArray()) {
          // Only string items are moved out; non-string items in the value array are discarded.
          for (JsonElement valueElement :
                  argumentObject.get("value").getAsJsonArray()) {
            if(valueElement.isJsonPrimitive()
                    && valueElement.getAsJsonPrimitive().isString()) {
              newArguments.add(valueElement);
            }
          }
        }
      }

      // The rebuilt array replaces the old one under the same key.
      argumentsObject.add(key, newArguments);

    }

    /**
     * Replaces the target jar with a merge of the downloaded jar and the vanilla jar. The
     * downloaded jar is read first and each entry name is written once, so where both jars hold
     * the same entry the downloaded one wins, e.g. a shared a.class comes from the download.
     * META-INF entries from either jar are dropped. Returns false after calling abortApplication
     * on a failed download or an I/O error.
     */
    private boolean mergeFile(
            File targetVersionDirectory,
            File targetVersionJar,
            File originalJar,
            String versionId,
            String clientUrl,
            Version version) throws IOException {
    ModSession.step("Merging optifine file for version: "+ version.getMinecraftVersion());
    setStatus("Merging OptiFine File...", startPercentage);
    // The old target is removed first so that the final Files.copy, which has no replace option,
    // can create it.
    Files.deleteIfExists(targetVersionJar.toPath());

    File tempJar = new File(targetVersionDirectory, versionId + "optifine.temp.jar");
    File tempMcJar = new File(targetVersionDirectory, versionId + ".minecraft.temp.jar");
    // The download uses a ModProperty built without setting any value.
    if (!httpUtils.download(clientUrl, tempJar, ModProperty.newBuilder().build())) {
      modApplication.abortApplication(
              "Could not download file "
                      + version.getMinecraftVersion()
                      + ".jar from internal backend.");
      return false;
    }

    Files.copy(tempJar.toPath(), tempMcJar.toPath(), StandardCopyOption.REPLACE_EXISTING);
    List<File> jarFilesToMerge = new ArrayList<>();
    // The merge is written to a .jar.temp file and is copied to the final name only after the
    // stream is closed.
    File tempJarFile = new File(targetVersionDirectory, versionId + ".jar.temp");
    jarFilesToMerge.add(tempJar);
    jarFilesToMerge.add(originalJar);
    if (jarFilesToMerge.size() > 1) {
      final byte[] byteBuffer = new byte[1024 * 4];
      int bytesRead;

      JarOutputStream jarOutputStream =
              new JarOutputStream(Files.newOutputStream(tempJarFile.toPath()));

      // Holds every entry name written so far across both jars; this set is what lets the first
      // jar win on duplicates.
      Set<String> addedEntries = new HashSet<>();
      for (File fileToMerge : jarFilesToMerge) {
        try {
          JarFile jarFile = new JarFile(fileToMerge);

          Enumeration<JarEntry> jarEntries = jarFile.entries();

          while (jarEntries.hasMoreElements()) {
            JarEntry entry = jarEntries.nextElement();

            // skip META-INF entries and duplicates
            if (entry.getName().startsWith("META-INF/") || addedEntries.contains(entry.getName())) {
              continue;
            }

            InputStream entryInputStream = jarFile.getInputStream(entry);

            // The entry is compressed again here, so its old compressed size must not be kept
            entry.setCompressedSize(-1);
            jarOutputStream.putNextEntry(entry);

            // Copies the entry's bytes in 4 KiB chunks, and the output stream compresses them
            // anew.
            while ((bytesRead = entryInputStream.read(byteBuffer)) != -1) {
              jarOutputStream.write(byteBuffer, 0, bytesRead);
            }

            entryInputStream.close();
            jarOutputStream.flush();
            jarOutputStream.closeEntry();
            addedEntries.add(entry.getName());
          }

          jarFile.close();

        } catch (IOException ex) {
          ex.printStackTrace();
          modApplication.abortApplication(
                  "Could not copy "
                          + fileToMerge.getAbsolutePath()
                          + " to the new version: "
                          + ex.getMessage()
                          + ". Close all Minecraft windows"
                          + " and try again.");
          return false;
        }
      }


      try {
        jarOutputStream.close();
        Files.copy(tempJarFile.toPath(), new File(targetVersionDirectory, versionId + ".jar").toPath());
        tempJar.delete();
        tempMcJar.delete();
        tempJarFile.delete();
      } catch (IOException ex) {
        ex.printStackTrace();
        modApplication.abortApplication(
                "Could not copy "
                        + tempJarFile.getAbsolutePath()
                        + ". Installation is stopped.");
        return false;
      }
    }
    return true;
  }

  /**
   * Returns false for a missing file or one that cannot be opened as a jar; otherwise the result
   * is whether buildof.txt is present.
   */
  private boolean isInstalledOptifine(File file) throws IOException {
    if(!file.exists()) return false;
    if(isFileInvalid(file)) {
      return false;
    }
    JarFile jarFile = new JarFile(file);
    boolean hasBuildOf = jarFile.getEntry("buildof.txt") != null;
    jarFile.close();

    return hasBuildOf;
  }

  /**
   * Opens and closes the file as a jar only to test it; any IOException, such as one from a file
   * that is not a zip archive, marks it invalid.
   */
  private boolean isFileInvalid(File file) {
    JarFile jarFile = null;
    try {
      jarFile = new JarFile(file);
      jarFile.close();
    } catch (IOException e) {
      return true;
    }
    return false;
  }


  /**
   * Fetches the addons JSON and maps it with Gson; a body that fails JSON parsing yields null,
   * which run turns into an abort.
   */
  public AddonsJson loadAddons() {
    HttpResponse addonsResponse = httpUtils.makeRequest(ADDONS_URL);
    try {
      return gson.fromJson(addonsResponse.getResponse(), AddonsJson.class);
    } catch (JsonSyntaxException jsonException) {
      return null;
    }
  }

  /**
   * Fetches the OptiFine release list and maps it to an array; malformed JSON gives an empty
   * Optional.
   */
  private Optional<List<Optifine>> findOptifine() {
    HttpResponse optifineResponse = httpUtils.makeRequest(OPTIFINE_URL);
    try {
      Optifine[] optifineList = gson.fromJson(optifineResponse.getResponse(), Optifine[].class);
      return Optional.ofNullable(Arrays.asList(optifineList));
    } catch (JsonSyntaxException jsonSyntaxException ) {
      return Optional.empty();
    }
  }




}
