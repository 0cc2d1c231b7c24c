/*
 * Lombok data holder that pairs one mcVersion with the file hash and download URL served for it.
 */
package net.lanbevel.application.addon.v2;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class AddonEntry {

    private String mcVersion;

    private String hash;

    private String downloadUrl;

}
