/*
 * CustomBlocks addon holding download URLs per game version; shouldUpdate always reports false and
 * update does nothing, so callers check isDownloadable and fetch the URL themselves. Its ID is
 * random per instance, and it starts enabled.
 */
package net.lanbevel.application.addon;

import java.io.File;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class CustomBlocksAddon implements Addon {

  private final Map<String, String> downloadUrls;
  private final UUID uniqueId = UUID.randomUUID();
  private boolean enabled = true;

  @Override
  public boolean isEnabled() {
    return enabled;
  }

  @Override
  public UUID getUniqueId() {
    return this.uniqueId;
  }

  @Override
  public boolean shouldUpdate(File addonFile, String mcVersion) {
    return false;
  }

  @Override
  public void update(File addonFile, String mcVersion) {
  }

  @Override
  public String getName() {
    return "CustomBlocks";
  }

  public boolean isDownloadable(String minecraftVersion) {
    // Matches the exact version string; a version mapped to null still counts as downloadable.
    return downloadUrls.containsKey(minecraftVersion);
  }

  public String getDownloadUrl(String minecraftVersion) {
    return downloadUrls.get(minecraftVersion);
  }

  @Override
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
}
