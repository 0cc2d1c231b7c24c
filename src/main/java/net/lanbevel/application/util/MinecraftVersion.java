/*
 * Maps a version string to one of five known Minecraft versions, each flagged legacy or not, for
 * example "1.12.2" to MC_1_12.
 */
package net.lanbevel.application.util;

public enum MinecraftVersion {

    MC_1_8("1.8.9", true),
    MC_1_12("1.12.2", true),
    MC_1_16("1.16.5", true),
    MC_1_18_1("1.18.1"),
    MC_1_19_2("1.19.2");

    private final String name;
    private final boolean legacy;

    MinecraftVersion(String name) {
        this.name = name;
        this.legacy = false;
    }

    MinecraftVersion(String name, boolean legacy) {
        this.name = name;
        this.legacy = legacy;
    }

    public boolean isLegacy() {
        return legacy;
    }

    public static MinecraftVersion of(String mc) {
        for (MinecraftVersion value : values()) {
            if (value.name.equalsIgnoreCase(mc)) return value;
        }
        // Any string with no match, including null or "1.20", yields MC_1_18_1 rather than null;
        // case is ignored, so "1.8.9" and "1.8.9 " differ but upper and lower case do not.
        return MC_1_18_1;
    }
}
