/*
 * Lombok data holder for one tracking record: an IP, a tracking UUID and two flags, filled through
 * the builder, the constructors or the setters.
 */
package net.lanbevel.application;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Getter
@Setter
public class TrackingEntry {

    private String ip;
    private UUID trackingId;
    private boolean fromAd;
    private boolean hypixel;
}
