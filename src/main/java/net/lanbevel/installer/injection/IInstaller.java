package net.lanbevel.installer.injection;

/**
 * Marks the installer; nothing calls through it.
 */
public interface IInstaller {
}
