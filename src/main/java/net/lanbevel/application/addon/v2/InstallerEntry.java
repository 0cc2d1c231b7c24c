/*
 * Holds an installer description of one addon, with one AddonEntry per mcVersion.
 * installableAddon() folds these entries into an InstallableAddon keyed by mcVersion.
 */
package net.lanbevel.application.addon.v2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import net.lanbevel.application.addon.InstallableAddon;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class InstallerEntry {

    private String name;

    private String description;

    private UUID addonId;

    private String author;

    private List<AddonEntry> entries;

    /**
     * Builds three maps keyed by each entry's mcVersion. If two entries share a version, the later
     * one overwrites the earlier, so the last one wins. Every key maps to the same addonId. A null
     * entries list throws NullPointerException in the loop.
     */
    public InstallableAddon installableAddon() {
        Map<String, UUID> addonIds = new HashMap<>();
        Map<String, String> fileHashes = new HashMap<>();
        Map<String, String> downloadUrls = new HashMap<>();

        for (AddonEntry entry : this.entries) {
            addonIds.put(entry.getMcVersion(), this.addonId);
            fileHashes.put(entry.getMcVersion(), entry.getHash());
            downloadUrls.put(entry.getMcVersion(), entry.getDownloadUrl());
        }


        return InstallableAddon.builder()
                .name(this.name)
                .fileName(this.name.replace(" ", "-")+".jar")
                .authors(new String[]{author})
                .addonIds(addonIds)
                .description(this.description)
                .fileHashes(fileHashes)
                .downloadUrls(downloadUrls)
                .build();
    }

}
