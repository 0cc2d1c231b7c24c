/*
 * Lombok data holder like a tracking record, but keyed by a session UUID and carrying a step name,
 * with the same IP and two flags.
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
public class TrackingStepEntry {

    private String ip;
    private UUID sessionId;
    private String step;
    private boolean fromAd;
    private boolean hypixel;
}
