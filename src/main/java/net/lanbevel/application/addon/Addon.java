/*
 * Common contract for installable game addons: each exposes an identity and an enable flag, and
 * callers ask shouldUpdate for a file and game version before calling update.
 */
package net.lanbevel.application.addon;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public interface Addon {

  UUID getUniqueId();

  String getName();

  default String getFileName() {
    return "";
  }

  boolean isEnabled();

  void setEnabled(boolean enabled);

  default List<UUID> uuids() {
    return new ArrayList<>();
  }

  default List<String> versions() {
    return new ArrayList<>();
  }

  boolean shouldUpdate(File addonFile, String mcVersion);

  void update(File addonFile, String mcVersion);
}
