/*
 * Holds a build's version data with its libraries as Gson elements, produced by of from a protocol
 * version. of writes one download entry per artifact, in artifact order, and for a legacy game
 * version puts a fixed launchwrapper entry first.
 */
package net.lanbevel.application.entity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

import net.lanbevel.application.util.MinecraftVersion;
import net.lanbevel.protocol.version.Artifact;

@Getter
@NoArgsConstructor
@AllArgsConstructor
public class Version {

  /**
   * Filled with the protocol build version, not the game version, because the all-args constructor
   * takes arguments in field order.
   */
  private String version;
  private String minecraftVersion;
  private String versionUrl;
  private String sha1;

  private JsonElement[] libraries;

  public static Version of(net.lanbevel.protocol.version.Version version) {
    JsonElement[] elements = new JsonElement[version.artifacts().size() + 1];
    JsonObject jsonObject = new JsonObject();
    // A legacy version keeps the extra leading slot: with three artifacts the array has four
    // entries and artifact 0 lands at index 1; otherwise the array is reallocated to exactly
    // three.
    if (MinecraftVersion.of(version.minecraftVersion()).isLegacy()) {
      jsonObject.addProperty("name", "net.minecraft:launchwrapper:1.7");
      elements[0] = jsonObject;
    } else {
        elements = new JsonElement[version.artifacts().size()];
    }
    for (int index = 0; index < version.artifacts().size(); index++) {
      Artifact artifact = version.artifacts().get(index);

      JsonObject artifactObject = new JsonObject();
      // Joins directory and file name, e.g. a/b plus c.jar gives a/b/c.jar.
      artifactObject.addProperty("path", artifact.path() + "/" + artifact.name());
      artifactObject.addProperty("url", artifact.url());
      artifactObject.addProperty("sha1", artifact.sha1());
      artifactObject.addProperty("size", artifact.size());

      JsonObject artifactsObject = new JsonObject();
      artifactsObject.add("artifact", artifactObject);

      JsonObject downloadObject = new JsonObject();
      downloadObject.addProperty("name", artifact.minecraftPath());
      downloadObject.add("downloads", artifactsObject);

        if (MinecraftVersion.of(version.minecraftVersion()).isLegacy()) {
            elements[index + 1] = downloadObject;
        } else {
            elements[index] = downloadObject;
        }
    }
    return new Version(
        version.buildVersion(),
        version.minecraftVersion(),
        version.versionUrl(),
        version.sha1(),
        elements);
  }
}
