/*
 * Process-wide holder for the chosen Minecraft directory in a static AtomicReference, so every
 * thread sees the latest set value; isNull reports whether none is set.
 */
package net.lanbevel.installer.directory;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

public class MinecraftDirectoryHolder {

    public static AtomicReference<File> MINECRAFT_DIRECTORY_REFERENCE = new AtomicReference<>();

    public static boolean isNull() {
        return MINECRAFT_DIRECTORY_REFERENCE.get() == null;
    }

    public static void set(File file) {
        MINECRAFT_DIRECTORY_REFERENCE.set(file);
    }

    public static File get() {
        return MINECRAFT_DIRECTORY_REFERENCE.get();
    }
}
