/*
 * Holds the installer's shared state, which steps read and change through Lombok-generated getters
 * and setters. The constructor chooses the game directory from the operating-system name and
 * environment.
 */
package net.lanbevel.application;

import java.io.File;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import net.lanbevel.application.addon.Addon;
import net.lanbevel.application.entity.Version;
import net.lanbevel.protocol.mod.ModProperty;

@Getter
@Setter
public class ApplicationContext {

    /**
     * Filled with String.format; for example, "1.8.9" gives "LanbeVel-1.8.9".
     */
    private final String versionIdFormat = "LanbeVel-%s";

    private boolean newInstall;
    private Version[] versionsToInstall;
    private List<Addon> enabledAddons;
    private File minecraftDirectory;
    private ModProperty modProperty;

    public ApplicationContext(ModApplication modApplication) {
        String os = System.getProperty("os.name").toLowerCase();
        String userHome = System.getProperty("user.home");
        // Default for any system not matched below, such as Linux: a .minecraft folder in the
        // user's home directory.
        File minecraftDirectory = new File( userHome, ".minecraft/" );
        // Windows and Solaris/SunOS use APPDATA. If that variable is unset, the home-directory
        // default stays.
        if ( (os.contains( "win" )) || (os.contains("solaris") || (os.contains("sunos"))) ) {
            String appData = System.getenv( "APPDATA" );
            if ( appData != null ) {
                minecraftDirectory = new File( appData, ".minecraft/" );
            }
        } else if ( os.contains( "mac" ) ) {
            // Systems whose name contains "mac" use a folder under Library/Application Support,
            // with no leading dot.
            minecraftDirectory = new File( userHome, "Library/Application Support/minecraft" );
        }
        this.minecraftDirectory = minecraftDirectory;
    }
}
