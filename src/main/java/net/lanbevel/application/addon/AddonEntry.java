/*
 * Mutable record tying an addon file location to the game version it targets, its content hash and
 * an addon UUID.
 */
package net.lanbevel.application.addon;

import java.io.File;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Builder
@Setter
public class AddonEntry {
  private File location;
  private String mcVersion;
  private String hash;
  private UUID uuid;
}
