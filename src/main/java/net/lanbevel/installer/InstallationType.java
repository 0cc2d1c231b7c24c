/*
 * Names the new and old installer variants.
 */
package net.lanbevel.installer;

public enum InstallationType {
    NEW_INSTALLER, OLD_INSTALLER
}
