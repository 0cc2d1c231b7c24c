/*
 * Wraps a catalogue record as an Addon, taking name, file, authors, IDs and versions from the
 * record while keeping the enabled flag and a random ID locally. shouldUpdate compares the file's
 * SHA-1 with the record's hash for a game version, and update replaces the file by downloading
 * that version's URL.
 */
package net.lanbevel.application.addon;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import net.lanbevel.application.api.FileUtils;
import net.lanbevel.application.api.HttpUtils;

@AllArgsConstructor
@NoArgsConstructor
public class CustomAddon implements Addon {

  private InstallableAddon delegate;

  private boolean enabled = true;

  /**
   * Regenerated on every construction, so it is not stable across runs or copies.
   */
  private final UUID uniqueId = UUID.randomUUID();

  @Override
  public UUID getUniqueId() {
    return uniqueId;
  }

  @Override
  public String getName() {
    return delegate.getName();
  }

  @Override
  public String getFileName() {
    return delegate.getFileName();
  }

  public String description() {
    // The description is stored as URL-safe Base64, and the decoded bytes use the platform default
    // charset.
    byte[] decodedBytes = Base64.getUrlDecoder().decode(delegate.getDescription());
    return new String(decodedBytes);
  }

  public String[] authors() {
    return delegate.getAuthors();
  }

  @Override
  public boolean shouldUpdate(File addonFile, String mcVersion) {
    if (Files.notExists(addonFile.toPath())) {
      return true;
    }

    // When the version has no hash, the lookup yields null, and equalsIgnoreCase(null) is false,
    // so the file counts as outdated.
    return !new FileUtils()
        .getSha1Digest(addonFile)
        .equalsIgnoreCase(delegate.getFileHashes().get(mcVersion));
  }

  @Override
  public List<UUID> uuids() {
    if (delegate == null) {
      return new ArrayList<>();
    }

    return new ArrayList<>(delegate.getAddonIds().values());
  }

  @Override
  public List<String> versions() {
    if (delegate == null) {
      return new ArrayList<>();
    }

    // Keys of the same map whose values uuids() returns, so the two lists line up index by index
    // while the map is unchanged.
    return new ArrayList<>(delegate.getAddonIds().keySet());
  }

  /** Downloads the addon to the given location */
  @Override
  public void update(File addonFile, String mcVersion) {
    if (delegate == null) {
      return;
    }

    if (addonFile.exists()) {
      addonFile.delete();
    }
    String downloadUrl = delegate.getDownloadUrls().get(mcVersion);
    try {
      HttpUtils.create().download(downloadUrl, addonFile);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  @Override
  public boolean isEnabled() {
    return enabled;
  }

  @Override
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
}
