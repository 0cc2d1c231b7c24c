/*
 * Mutable Lombok record of installer details: game and build versions, operating system and
 * destination type, all plain strings.
 */
package net.lanbevel.application.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class InstallerLog {

  private String mcVersion;
  private String buildVersion;
  private String operatingSystem;
  private String destinationType;
}
