/*
 * Catalogue shape: OptiFine entries keyed by string, plus installable addon records.
 */
package net.lanbevel.application.addon;

import java.util.List;
import java.util.Map;

import lombok.Getter;

@Getter
public class AddonsJson {
  private Map<String, String> optifine;

  private List<InstallableAddon> addons;
}
