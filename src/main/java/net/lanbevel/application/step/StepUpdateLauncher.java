/*
 * Builds a launcher version JSON for each version to install. It copies the vanilla <mc>.json,
 * renames it to the formatted version id, points mainClass at LaunchWrapper, appends tweaker
 * arguments and libraries, and writes the result to versions/<id>/<id>.json. In the modern format,
 * fixArguments normalizes the argument objects before the tweak arguments are appended; in the
 * legacy format they are added to the minecraftArguments string. If an earlier target JSON
 * mentions optifine on a non-legacy version, the OptiFine tweaker is used and an OptiFine library
 * is added. The remaining helpers fetch addon and OptiFine lists from remote endpoints and inspect
 * jar files.
 */
package net.lanbevel.application.step;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.jar.JarFile;

import net.lanbevel.application.ApplicationContext;
import net.lanbevel.application.ApplicationStep;
import net.lanbevel.application.ModApplication;
import net.lanbevel.application.addon.AddonsJson;
import net.lanbevel.application.api.HttpResponse;
import net.lanbevel.application.entity.Version;
import net.lanbevel.application.util.MinecraftVersion;
import net.lanbevel.protocol.addon.optifine.Optifine;

public class StepUpdateLauncher extends ApplicationStep {

  private static final String ADDONS_URL = "https://api.modhost.example/api/v1/addons/installer/releases";
  private static final String OPTIFINE_URL = "https://api.modhost.example/api/v1/addons/optifine/list";

  public StepUpdateLauncher(ModApplication modApplication, ApplicationContext applicationContext, int startPercentage, int endPercentage) {
    super(modApplication, applicationContext, startPercentage, endPercentage);
  }

  @Override
  public boolean run() throws Exception {
    for (Version version : applicationContext.getVersionsToInstall()) {
      String             mcVersion = version.getMinecraftVersion();
      // The context's format string is filled with the Minecraft version and names both the target
      // directory and its JSON file.
      String             versionId = String.format(applicationContext.getVersionIdFormat(), mcVersion);
      // Default tweaker pair; it is replaced by the OptiFine variant only on the modern-argument
      // path.
      String[] gameArgumentsToAdd = new String[] { "--tweakClass", "net.lanbevel.mod.asm.ClassTweaker" };

      File targetVersionDirectory = new File(applicationContext.getMinecraftDirectory(), "versions/" + versionId + "/");

      File originalVersion     = new File(applicationContext.getMinecraftDirectory(), "versions/" + mcVersion + "/");
      File originalJson        = new File(originalVersion, mcVersion + ".json");
      File originalJar         = new File(originalVersion, mcVersion + ".jar");

      File   targetJsonFile         = new File(targetVersionDirectory, versionId + ".json");

      // The vanilla jar and JSON must both already be in versions/<mc>/; otherwise this version is
      // passed over without error.
      if (originalJar.exists() && originalJson.exists()) {
        if (originalJson.exists() && originalJar.exists()) {
          // Set only when the OptiFine tweaker is added, so the matching OptiFine library is
          // appended later.
          boolean notLegacyOptifine = false;
          // modifying json
          JsonObject versionJson = JsonParser.parseString( fileUtils.readFile(originalJson) ).getAsJsonObject();
          // The existing target JSON, if any, is read only to look for the text "optifine" before it
          // is overwritten below.
          JsonObject targetJson  = targetJsonFile.exists() ? JsonParser.parseString(fileUtils.readFile(targetJsonFile)).getAsJsonObject() : new JsonObject();
          // set the ID to ours.
          versionJson.addProperty("id", versionId);

          // set the main class to the LaunchWrapper main class
          versionJson.addProperty("mainClass", "net.minecraft.launchwrapper.Launch");

          // remove download info
          versionJson.remove("downloads");
          // append our arguments.
          // loop through both game and jvm arguments, as we sometimes need to convert.
          if (versionJson.has("arguments") && versionJson.get("arguments").isJsonObject()) {
            JsonObject arguments = versionJson.getAsJsonObject("arguments");
            // Both lists are normalized before the game arguments are appended, so the appended
            // strings end up at the end of the rebuilt game array.
            fixArguments(arguments, "game");
            fixArguments(arguments, "jvm");
            // put the minecraft arguments
            if (arguments.has("game")) {
              JsonArray gameArguments = arguments.getAsJsonArray("game");
              // Whole-text search of the old target JSON, e.g. for a library name containing
              // "optifine"; legacy versions never take this branch.
              if(targetJson.toString().contains("optifine") && !MinecraftVersion.of(version.getMinecraftVersion()).isLegacy()) {
                notLegacyOptifine = true;
                // OptiFine's tweaker comes before the mod's ClassTweaker in the appended order.
                gameArgumentsToAdd = new String[] { "--tweakClass", "optifine.OptiFineTweaker", "--tweakClass", "net.lanbevel.mod.asm.ClassTweaker" };
                for (String argument : gameArgumentsToAdd) {
                  gameArguments.add(argument);
                }
              } else {
                for (String argument : gameArgumentsToAdd) {
                  gameArguments.add(argument);
                }
              }
            }

          } else if (versionJson.has("minecraftArguments") && versionJson.get("minecraftArguments").isJsonPrimitive()) {
            // Legacy format keeps arguments in one space-joined string; only the base tweaker is
            // appended here, e.g. "... --tweakClass net.lanbevel.mod.asm.ClassTweaker".
            versionJson.addProperty("minecraftArguments", versionJson.getAsJsonPrimitive("minecraftArguments").getAsString() + " " + String.join(" ", gameArgumentsToAdd));
          } else {
            // With neither argument format present, the JSON is still written, only without tweak
            // arguments.
            System.err.println("BIG WARNING: COULDN'T ADD ARGUMENTS TO VERSION JSON, AS THERE ARE NO ARGUMENTS IN IT.");
          }

          // Expects the vanilla JSON to hold a libraries array; new entries are appended after the
          // vanilla ones.
          JsonArray libraries = versionJson.getAsJsonArray("libraries");
          for (JsonElement library : version.getLibraries()) {
            // Object entries from the version are copied as they are; any other entry starts as an
            // empty object.
            JsonObject libraryObject = library.isJsonObject() ? library.getAsJsonObject() : new JsonObject();
            if (library.isJsonPrimitive() && library.getAsJsonPrimitive().isString()) {
              // A plain string library on a legacy version becomes the LaunchWrapper 1.7
              // coordinate.
              if (MinecraftVersion.of(mcVersion).isLegacy()) {
                libraryObject.addProperty("name", "net.minecraft:launchwrapper:1.7");
              }
            }
            libraries.add(libraryObject);
          }

          if (notLegacyOptifine) {
            JsonObject jsonObject = new JsonObject();
            // 1.19.x versions get the 1.19 OptiFine build; every other non-legacy version gets the
            // 1.18.1 build.
            if (mcVersion.startsWith("1.19")) {
              jsonObject.addProperty("name", "optifine:OptiFine:1.19_HD_U_H9");
            } else {
              jsonObject.addProperty("name", "optifine:OptiFine:1.18.1_HD_U_H4");
            }
            libraries.add(jsonObject);
          }

          // Added last; the Minecraft version is the artifact version, e.g.
          // net.lanbevel:LanbeVel:1.12.2.
          JsonObject modLibrary = new JsonObject();
          modLibrary.addProperty("name", "net.lanbevel:LanbeVel:" + mcVersion);
          libraries.add(modLibrary);

          File file = new File(targetVersionDirectory, versionId + ".json");
          if (file.exists()) {
            // Clears the old target JSON, which was already read into targetJson above.
            file.delete();
          }

          String json = modApplication.getGson().toJson(versionJson).replace("\\u003d",
                  "=");
          fileUtils.writeToFile(new File(targetVersionDirectory, versionId + ".json"), json);
        } else {
          this.modApplication.abortApplication("The original Minecraft files do not exist. Please restart the installer.");
          return false;
        }
      }
    }

    return true;
  }

  // rewrites the argument entries of the given key into a form the launcher can handle.
  private void fixArguments(JsonObject argumentsObject, String key) {
    // Acts on arrays only; a missing or non-array key leaves the arguments object untouched.
    if (argumentsObject.has(key) && argumentsObject.get(key).isJsonArray()) {
      JsonArray newArguments = new JsonArray();
      JsonArray arguments = argumentsObject.getAsJsonArray(key);
      for (JsonElement argument : arguments) {
        if (!argument.isJsonObject()) {
          // plain argument
          newArguments.add(argument);
          continue;
        }

        JsonObject argumentObject = argument.getAsJsonObject();
        // Renamed entries keep their position in the list and all their other fields.
        if (argumentObject.has("compatibilityRules")) {
          // rename compatibilityRules to rules.
          argumentObject.add("rules", argumentObject.get("compatibilityRules"));
          argumentObject.remove("compatibilityRules");
          newArguments.add(argumentObject);
          continue;
        }
        // Conditional entries are kept whole, so the launcher can still evaluate their rules.
        if (argumentObject.has("rules")) {
          newArguments.add(argumentObject);
          continue;
        }

        // if "value" is an array, add its string entries directly
        if (argumentObject.has("value") && argumentObject.get("value").isJsonArray()) {
          for (JsonElement valueElement : argumentObject.get("value").getAsJsonArray()) {
            if (valueElement.isJsonPrimitive() && valueElement.getAsJsonPrimitive().isString()) {
              newArguments.add(valueElement);
            }
          }
        }

      }

      // Replaces the original array under the same key.
      argumentsObject.add(key, newArguments);
    }
  }

  /**
   * Empty override: the status calls made by this class, such as those in isFileInvalid and
   * loadAddons, update nothing.
   */
  protected void setStatus(String statusMessage, int progress) {}

  /**
   * True only for an openable jar that contains buildof.txt.
   */
  private boolean isInstalledOptifine(File file) throws  IOException {
    if (!file.exists()) {
      return false;
    }
    if (isFileInvalid(file)) {
      return false;
    }
    JarFile jarFile = new JarFile(file);
    boolean hasBuildInfo = jarFile.getEntry("buildof.txt") != null;
    jarFile.close();
    return hasBuildInfo;
  }

  private boolean isFileInvalid(File file) {
    setStatus("Checking File: " + file.getName(), startPercentage);
    JarFile jarFile = null;
    try {
      jarFile = new JarFile(file);
      jarFile.close();
      return false;
    } catch (IOException e) {
      return true;
    }
  }

  public AddonsJson loadAddons() {
    setStatus("Searching Addons...", startPercentage);
    // The response body is parsed as AddonsJson.
    HttpResponse addonsResponse = httpUtils.makeRequest(ADDONS_URL);
    try {
      return gson.fromJson(addonsResponse.getResponse(), AddonsJson.class);
    }catch (JsonSyntaxException jsonException) {
      // Malformed JSON gives null rather than an exception.
      return null;
    }
  }

  private Optional<List<Optifine>> findOptifine() {
    HttpResponse optifineResponse = httpUtils.makeRequest(OPTIFINE_URL);
    try {
      Optifine[] optifineList = gson.fromJson(optifineResponse.getResponse(), Optifine[].class);
      // The Optional is empty only on malformed JSON; a valid response becomes a fixed-size list.
      return Optional.of(Arrays.asList(optifineList));
    }catch (JsonSyntaxException jsonException) {
      return Optional.empty();
    }
  }
}
