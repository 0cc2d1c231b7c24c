/*
 * Checks the application Version made from a back-end entry, and the MinecraftVersion lookup. Each
 * entry is parsed from JSON that carries the same two artifacts, so the expected library counts
 * show what getLibraries adds on top of them.
 */
package net.lanbevel.application.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;

import net.lanbevel.TestSupport;
import net.lanbevel.application.util.MinecraftVersion;

import org.junit.jupiter.api.Test;

class VersionTest {

  /**
   * Each minecraftPath becomes a library name, and path plus name gives the download path checked
   * below.
   */
  private static final String ARTIFACTS = "\"artifacts\": ["
      + "{\"name\": \"a-1.jar\", \"path\": \"org/a/1\", \"url\": \"u\", \"sha1\": \"s\", \"size\": 3, \"minecraftPath\": \"org:a:1\"},"
      + "{\"name\": \"b-2.jar\", \"path\": \"org/b/2\", \"url\": \"u\", \"sha1\": \"s\", \"size\": 4, \"minecraftPath\": \"org:b:2\"}]";

  @Test
  void legacyVersionsGetTheLaunchwrapperFirstAndOthersKeepTheirArtifactsInPlace() {
    JsonElement[] legacy = of("1.8.9").getLibraries();
    // Legacy gives three: the launchwrapper entry first, then the two artifacts in their own
    // order.
    assertEquals(3, legacy.length);
    assertEquals("net.minecraft:launchwrapper:1.7", legacy[0].getAsJsonObject().get("name").getAsString());
    assertEquals("org/a/1/a-1.jar", legacy[1].getAsJsonObject().getAsJsonObject("downloads")
        .getAsJsonObject("artifact").get("path").getAsString());

    JsonElement[] modern = of("1.19.2").getLibraries();
    // A non-legacy version gets only its two artifacts, with no launchwrapper.
    assertEquals(2, modern.length);
    assertEquals("org:a:1", modern[0].getAsJsonObject().get("name").getAsString());
  }

  @Test
  void unknownMinecraftVersionsFallBackToTheFirstNonLegacyOne() {
    // A version the enum does not list, and even null, maps to MC_1_18_1.
    assertEquals(MinecraftVersion.MC_1_18_1, MinecraftVersion.of("1.20"));
    assertEquals(MinecraftVersion.MC_1_18_1, MinecraftVersion.of(null));
    assertTrue(MinecraftVersion.of("1.12.2").isLegacy());
  }

  private static Version of(String minecraftVersion) {
    return Version.of(TestSupport.GSON.fromJson("{\"buildVersion\": \"1\", \"minecraftVersion\": \"" + minecraftVersion
        + "\", " + ARTIFACTS + "}", net.lanbevel.protocol.version.Version.class));
  }
}
