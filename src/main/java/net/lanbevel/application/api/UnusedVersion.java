/*
 * Lombok bean parsed from the service's JSON array, pairing a numeric id with a minecraftVersion
 * string.
 */
package net.lanbevel.application.api;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class UnusedVersion {

    private long id;
    private String minecraftVersion;
}
