/*
 * Holds a single addon identifier as an unparsed string, readable only.
 */
package net.lanbevel.application.addon;

import lombok.Getter;

@Getter
public class AddonInfo {

  private String uuid;
}
