/*
 * Catalogue record for a downloadable addon; addonIds, fileHashes and downloadUrls are each keyed
 * by game version string, as CustomAddon reads them.
 */
package net.lanbevel.application.addon;

import java.util.Map;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@Getter
@Setter
@NoArgsConstructor
@Builder
public class InstallableAddon {
  private String name;
  private String fileName;
  private String description;
  private String[] authors;
  private Map<String, UUID> addonIds;
  private Map<String, String> fileHashes;
  private Map<String, String> downloadUrls;
}
