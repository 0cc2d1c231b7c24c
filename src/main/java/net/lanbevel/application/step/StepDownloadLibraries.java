/*
 * Installs the library jars that the selected versions list under "downloads.artifact". Each jar
 * goes under the Minecraft directory's libraries folder. A jar is fetched only when its file is
 * missing or its SHA-1 differs from the entry's "sha1" value. Entries are collapsed by their
 * "path" value, so a library shared by several versions is downloaded once. Progress is reported
 * through setStatus. A folder that cannot be created or a failed download aborts the application
 * and makes run return false.
 */
package net.lanbevel.application.step;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import net.lanbevel.application.ApplicationContext;
import net.lanbevel.application.ApplicationStep;
import net.lanbevel.application.ModApplication;
import net.lanbevel.application.ModSession;
import net.lanbevel.application.util.Log;

public class StepDownloadLibraries extends ApplicationStep {

  public StepDownloadLibraries(ModApplication modApplication, ApplicationContext applicationContext,
      int startPercentage, int endPercentage) {
    super(modApplication, applicationContext, startPercentage, endPercentage);
  }

  @Override
  public boolean run() throws Exception {
    ModSession.step("Installing Libraries...");
    // Library elements are dropped when they are not JSON objects or lack an object-valued
    // "downloads" or "downloads.artifact". Each surviving raw library object is printed to
    // standard output before the checks.
    List<JsonObject> libraries = Arrays.stream(this.applicationContext.getVersionsToInstall())
            .flatMap(version -> Arrays.stream(version.getLibraries()))
            .filter(JsonElement::isJsonObject)
            .map(JsonElement::getAsJsonObject)
            .peek(jsonObject -> System.out.println(jsonObject.toString()))

            .filter(jsonObject -> jsonObject.has("downloads") && jsonObject.get("downloads").isJsonObject())
            .map(jsonObject -> jsonObject.getAsJsonObject("downloads"))

            .filter(jsonObject -> jsonObject.has("artifact") && jsonObject.get("artifact").isJsonObject())
            .map(jsonObject -> jsonObject.getAsJsonObject("artifact"))

            .filter(jsonObject -> {
              // A missing file is kept without hashing. Otherwise the existing file's digest is
              // compared case-insensitively with the entry's "sha1".
              File file = getLibraryFile(jsonObject);
              return !file.exists() ||
                  !jsonObject.getAsJsonPrimitive("sha1").getAsString().equalsIgnoreCase(this.fileUtils.getSha1Digest(getLibraryFile(jsonObject)));
            })
            .collect(Collectors.collectingAndThen(Collectors.toCollection(() ->
                new TreeSet<>(Comparator.comparing(jsonObject -> jsonObject.getAsJsonPrimitive("path").getAsString()))), ArrayList::new));

    // With nothing to install, the progress bar jumps straight to the end percentage.
    if(libraries.size() == 0) {
      ModSession.step("Finished install libraries - No such entries found");
      setStatus(null, this.endPercentage);
      return true;
    }
    for (JsonObject library : libraries) {
      String path = library.getAsJsonPrimitive("path").getAsString();
      String[] pathSplit = path.split("/");
      // Example: "org/foo/bar-1.0.jar" gives the display name "bar-1.0". Every ".jar" occurrence
      // is removed, not only the suffix.
      String name = pathSplit.length > 0 ? pathSplit[pathSplit.length - 1].replace(".jar", "") : "";
      String url = library.getAsJsonPrimitive("url").getAsString();
      File libraryFile = getLibraryFile(library);
      Log.info("Installing the library " + name);
      // Every library reports startPercentage; progress only reaches endPercentage after the loop.
      setStatus("Downloading Library \"" + name + "\"...",
          (this.startPercentage)
      );
      // File.delete signals failure by return value, so the catch covers only runtime exceptions.
      if(libraryFile.exists()) {
        try {
          libraryFile.delete();
        } catch (Exception ignored) {

        }
      }
      if (!libraryFile.getParentFile().exists() && !libraryFile.getParentFile().mkdirs()) {
        this.modApplication.abortApplication("Could not create folder " + libraryFile.getParentFile().getAbsolutePath() + ". Close " +
            "all Minecraft windows and try again.");
        return false;
      }
      // The first failed download stops the step; libraries fetched earlier in the loop stay on
      // disk.
      if (!this.httpUtils.download(url, libraryFile)) {
        this.modApplication
            .abortApplication("Could not download file " + url + ". Try again in a few minutes.");
        return false;
      }
    }
    setStatus(null, this.endPercentage);
    ModSession.step("Finished install libraries - " + libraries.size() + " libs installed");
    return true;
  }

  /**
   * ".jar" is appended when the path lacks it. For example, "x/y" resolves to libraries/x/y.jar.
   */
  private File getLibraryFile(JsonObject library) {
    String path = library.getAsJsonPrimitive("path").getAsString();
    if(!path.endsWith(".jar")) path+=".jar";
    return new File(this.applicationContext.getMinecraftDirectory(), "libraries/" + path);
  }
}
