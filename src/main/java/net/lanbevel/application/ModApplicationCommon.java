/*
 * Shared installer logic: each instance builds its Gson, HTTP helper, mod properties, target host
 * and credentials once, starts a ModApplication, and fetches versions and addons. Version loading
 * queries the target host's latest-versions endpoint with the mod's name and password and yields
 * an empty array on any non-200 reply. Addon loading reads a remote addon list, adds one addon
 * built from a non-empty optifine entry, then one CustomAddon per registered installer entry.
 * Fatal fetch or parse errors show a dialog and end the JVM.
 */
package net.lanbevel.application;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

import net.lanbevel.application.addon.Addon;
import net.lanbevel.application.addon.AddonsJson;
import net.lanbevel.application.addon.CustomAddon;
import net.lanbevel.application.addon.OptiFineAddon;
import net.lanbevel.application.addon.v2.InstallerEntry;
import net.lanbevel.application.addon.v2.InstallerEntryController;
import net.lanbevel.application.api.HttpResponse;
import net.lanbevel.application.api.HttpUtils;
import net.lanbevel.application.data.ApplicationCredentials;
import net.lanbevel.application.entity.Version;
import net.lanbevel.application.guice.ApplicationGuiceModule;
import net.lanbevel.application.util.Log;
import net.lanbevel.client.web.TargetHost;
import net.lanbevel.protocol.mod.ModProperty;
import net.lanbevel.protocol.version.DestinationType;

public class ModApplicationCommon {
    
    private static final String ADDONS_URL = "https://api.modvendor.example/api/v1/addons/installer/releases";

    private final Gson gson;
    private final HttpUtils httpUtils;
    private final ModProperty modProperty;
    private final TargetHost targetHost;
    private boolean forge;

    private final ApplicationCredentials applicationCredentials;

    {
        // Instance initializer, which runs before any constructor body, so every instance has
        // these helpers before first use.
        this.gson = ApplicationGuiceModule.createGson();
        this.httpUtils = HttpUtils.create();
        this.modProperty = ApplicationGuiceModule.createModProperty();
        this.targetHost = ApplicationGuiceModule.createTargetHost();
        this.applicationCredentials = new ApplicationCredentials();
    }

    
    public void initialize(ModApplication modApplication, String[] args) {
        try {
            modApplication.initialize(args);
        } catch (Exception e) {
            e.printStackTrace();
            modApplication.abortApplication("The installer could not be started: " + e.getMessage());
        }
    }

    /**
     * Maps each protocol version from latestBlocking to an installer Version and logs their
     * game-version names. A failing endpoint yields an empty array, not null.
     */
    public Version[] loadVersions() {
        List<Version> versions = latestBlocking(this.modProperty.destinationType())
                .stream().map(Version::of)
                .collect(Collectors.toList());

        List<String> versionNames = versions.stream().map(Version::getMinecraftVersion)
                .collect(Collectors.toList());
        Log.info("Found following minecraft versions: " + String.join(", ", versionNames));

        return versions.toArray(new Version[0]);
    }

    private List<net.lanbevel.protocol.version.Version> latestBlocking(DestinationType type) {
        // Any branch other than "dev", compared case-insensitively, is sent as a query parameter.
        // For example, branch "beta" adds "?branch=beta" after the type name, while "dev" adds
        // nothing.
        boolean isAnotherBranch = !this.modProperty.branch().equalsIgnoreCase("dev");
        String path = targetHost.domain() + "api/v1/versions/latest/" + type.name() + (isAnotherBranch ?  "?branch=" + this.modProperty.branch() : "");

        ModProperty modProperty = ApplicationGuiceModule.createModProperty();
        HttpResponse response = httpUtils.makeRequest(path, modProperty.name(),
                modProperty.password());
        // Any status other than 200 counts as no versions available.
        if (response.getStatusCode() != 200) return Collections.emptyList();

        // The body must be a JSON array of versions. A malformed body makes Gson throw, and
        // nothing here catches it.
        return Arrays.asList(gson.fromJson(response.getResponse(), net.lanbevel.protocol.version.Version[].class));
    }

    public Addon[] loadAddons() {
        HttpResponse addonsResponse = this.httpUtils.makeRequest(ADDONS_URL);
        if (addonsResponse.getStatusCode() != 200) {
            // A 401 is not fatal and yields an empty addon array. Every other non-200 status
            // aborts.
            if (addonsResponse.getStatusCode() == 401) {
                return new Addon[0];
            }
            
            abortApplication("Addons of the mod could not be fetched: " + addonsResponse.getStatusCode() + " - try again in a few minutes.");
            // abortApplication exits the JVM, so this return is only there for the compiler.
            return null;
        }

        AddonsJson addonsJson;
        List<Addon> addons = new ArrayList<>();
        try {
            addonsJson = this.gson.fromJson(addonsResponse.getResponse(), AddonsJson.class);
        } catch (JsonSyntaxException jsonException) {
            jsonException.printStackTrace();
            abortApplication("Addons of the mod could not be deserialized. Try again in a few minutes.");
            return null;
        }

        if (addonsJson.getOptifine() != null && !addonsJson.getOptifine().isEmpty()) {
            addons.add(new OptiFineAddon(addonsJson.getOptifine()));
        }

        // Every entry registered with InstallerEntryController becomes a CustomAddon constructed
        // with false.
        for (InstallerEntry entry : InstallerEntryController.entries()) {
            addons.add(new CustomAddon(entry.installableAddon(), false));
        }

        return addons.toArray(new Addon[0]);
    }

    public void abortApplication(String error) {
        // Shows a modal error dialog, then exits the JVM with status -1 once the dialog is closed.
        JOptionPane.showMessageDialog(null, error, "An error occurred!", JOptionPane.ERROR_MESSAGE);
        System.exit(-1);
    }

    public Gson getGson() {
        return this.gson;
    }

    public HttpUtils getHttpUtils() {
        return this.httpUtils;
    }

    public ModProperty getModProperty() {
        return this.modProperty;
    }

    public TargetHost getTargetHost() {
        return this.targetHost;
    }

    public boolean isForge() {
      return forge;
    }

    public ApplicationCredentials getApplicationCredentials() {
      return applicationCredentials;
    }

    public void setForge(boolean forge) {
        this.forge = forge;
    }
}
