/*
 * Writes LanbeVel launcher profiles into launcher_profiles.json and
 * launcher_profiles_microsoft_store.json in the Minecraft directory, handling both files the same
 * way and skipping a missing one. In normal mode, configure creates or updates one "LanbeVel
 * <version>" profile per version to install. Each profile points at the formatted version id and,
 * when available, at a PNG icon that the constructor builds once as a data URL. When
 * InstallForgeHolder reports Forge mode, run only sets JVM arguments on existing Forge profiles.
 * The OS enum and getPlatform map the os.name property to a platform, and killProcessService uses
 * that to run taskkill on Windows only.
 */
package net.lanbevel.application.step;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Base64;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import net.lanbevel.application.ApplicationContext;
import net.lanbevel.application.ApplicationStep;
import net.lanbevel.application.ModApplication;
import net.lanbevel.application.entity.Version;
import net.lanbevel.application.forge.InstallForgeHolder;
import net.lanbevel.application.util.Log;

/**
 * Adds or updates "LanbeVel <version>" profiles in both launcher profile files; in Forge mode it
 * only sets javaArgs on existing Forge profiles.
 */
public class StepUpdateLauncherProfiles extends ApplicationStep {

  /**
   * Filled with the Base64 PNG bytes to form a data URL that the launcher can show as an icon.
   */
  private static final String ICON_FORMAT = "data:image/png;base64,%s";
  /**
   * %d takes maxMemoryMB, e.g. 2048 gives -Xmx2048M followed by the G1 collector tuning flags.
   */
  private static final String JAVA_ARGS       = "-Xmx%dM -XX:+UnlockExperimentalVMOptions -XX:+UseG1GC -XX:G1NewSizePercent=20 -XX:G1ReservePercent=20 -XX:MaxGCPauseMillis=50 -XX:G1HeapRegionSize=32M";
  /**
   * Null when the icon could not be built; profiles then get no icon property.
   */
  private String  modIcon;
  /**
   * When true, configure selects the first profile it handles.
   */
  private boolean setSelectedProfile;
  /**
   * Fixed at 2048 by the constructor; a value of -1 leaves javaArgs off.
   */
  private int     maxMemoryMB;

  public StepUpdateLauncherProfiles(ModApplication modApplication, ApplicationContext applicationContext,
      int startPercentage, int endPercentage, boolean setSelectedProfile) {
    super(modApplication, applicationContext, startPercentage, endPercentage);
    this.setSelectedProfile = setSelectedProfile;
    this.maxMemoryMB = 2048;
    try {
      // The leading slash makes this an absolute resource path, resolved through
      // StepInstallForge's class.
      URL modIconUrl = StepInstallForge.class.getResource("/assets/icons/default_icon.png");
      ImageIcon imageIcon = new ImageIcon(Toolkit.getDefaultToolkit().getImage(modIconUrl));
      // Painting the Toolkit image onto an ARGB buffer gives ImageIO an image it can encode as PNG
      // while keeping transparency.
      BufferedImage bufferedImage = new BufferedImage(imageIcon.getIconWidth(), imageIcon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
      Graphics2D graphics = bufferedImage.createGraphics();
      imageIcon.paintIcon(null, graphics, 0, 0);
      graphics.dispose();

      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      ImageIO.write(bufferedImage, "png", byteArrayOutputStream);

      this.modIcon = String.format(ICON_FORMAT, Base64.getEncoder().encodeToString(byteArrayOutputStream.toByteArray()));
    } catch (Exception exception) {
      // Any failure, e.g. a missing resource, leaves modIcon null instead of failing the step.
      exception.printStackTrace();
      this.modIcon = null;
    }
  }

  @Override
  public boolean run() throws IOException {
    // Forge mode skips the vanilla profile logic entirely.
    if(InstallForgeHolder.get()) {
      configureForgeLauncherProfile();
      return true;
    }
    setStatus("Defining Launcher Profile...", startPercentage);
    File launcherProfilesFile = new File(applicationContext.getMinecraftDirectory(), "launcher_profiles.json");
    File launcherProfilesFileNew = new File(applicationContext.getMinecraftDirectory(), "launcher_profiles_microsoft_store.json");
    configure(launcherProfilesFile);
    // Both files get the same profiles; configure skips whichever one does not exist.
    configure(launcherProfilesFileNew);
    setStatus("Launcher Profiles updated!", endPercentage);
    return true;
  }

  private boolean configure(File launcherProfilesFile) {
    // Every path returns true, so callers cannot tell a skipped file from a written one.
    if (!launcherProfilesFile.exists()) {
      return true;
    }

    String launcherProfilesString = null;
    try {
      launcherProfilesString = fileUtils.readFile(launcherProfilesFile);
    } catch (IOException e) {
      System.err.println("WARNING: FAILED READING launcher_profiles.json");
      e.printStackTrace();
      return true;
    }

    // Malformed text makes parseString throw, which ends run with an unchecked exception.
    JsonElement launcherProfilesJson = JsonParser.parseString(launcherProfilesString);
    if (!launcherProfilesJson.isJsonObject()) {
      System.err.println("WARNING: launcher_profiles.json is NOT a JsonObject. Not appending our versions to the launcher profiles.");
      return true;
    }

    JsonObject launcherProfilesObject = launcherProfilesJson.getAsJsonObject();
    // Expects a "profiles" object under the root.
    JsonObject profilesObject         = launcherProfilesObject.getAsJsonObject("profiles");
    String     selectedProfile        = null;

    Log.info("Updating the launcher_profiles.json file");

    for (Version version : applicationContext.getVersionsToInstall()) {
      String profileName = "LanbeVel " + version.getMinecraftVersion();
      String versionId   = String.format(applicationContext.getVersionIdFormat(), version.getMinecraftVersion());

      // Existing profiles keep their javaArgs; only the version id and icon are refreshed.
      if (profilesObject.has(profileName)) {
        JsonObject profile = profilesObject.getAsJsonObject(profileName);
        profile.addProperty("lastVersionId", versionId);
        if (modIcon != null) {
          profile.addProperty("icon", modIcon);
        }
      } else {

        JsonObject profileObject = new JsonObject();
        profileObject.addProperty("name", profileName);
        profileObject.addProperty("lastVersionId", versionId);
        if (modIcon != null) {
          profileObject.addProperty("icon", modIcon);
        }
        if (maxMemoryMB != -1) {
          // Only newly created profiles get the memory and GC options.
          profileObject.addProperty("javaArgs", String.format(JAVA_ARGS, maxMemoryMB));
        }
        profilesObject.add(profileName, profileObject);
      }

      // Keeps the first version's profile, e.g. versions 1.8.9 then 1.12.2 select "LanbeVel
      // 1.8.9".
      if (selectedProfile == null) {
        selectedProfile = profileName;
      }
    }

    // When there are no versions to install, selectedProfile is left as it was.
    if (setSelectedProfile && selectedProfile != null) {
      launcherProfilesObject.addProperty("selectedProfile", selectedProfile);
    }

    try {
      // The whole root object is written back, so other profiles and settings stay as they were
      // read.
      fileUtils.writeToFile(launcherProfilesFile, modApplication.getGson().toJson(launcherProfilesObject));
    } catch (IOException ex) {
      System.err.println("WARNING: Couldn't write new launcher profile to launcher_profiles.json. Closing minecraft and retrying might solve this error.");
      ex.printStackTrace();
    }
    return true;
  }

  private boolean configureForgeLauncherProfile() {
    setStatus("Defining Launcher Profile...", startPercentage);
    File launcherProfilesFile = new File(applicationContext.getMinecraftDirectory(), "launcher_profiles.json");
    File launcherProfilesFileNew = new File(applicationContext.getMinecraftDirectory(), "launcher_profiles_microsoft_store.json");
    configureForge(launcherProfilesFile);
    configureForge(launcherProfilesFileNew);
    setStatus("Launcher Profiles updated!", endPercentage);
    return true;
  }

  /**
   * Creates no profiles; only existing "LanbeVel-Forge-<version>" profiles get javaArgs. A
   * missing file returns false, unlike configure.
   */
  private boolean configureForge(File launcherProfilesFile) {
    if(!launcherProfilesFile.exists()) {
      return false;
    }

    String launcherProfilesString = null;

    try {
      launcherProfilesString = fileUtils.readFile(launcherProfilesFile);
    } catch (IOException e) {
      System.err.println("WARNING: FAILED READING launcher_profiles.json");
      e.printStackTrace();
      return true;
    }

    JsonElement launcherProfilesJson = JsonParser.parseString(launcherProfilesString);
    if(!launcherProfilesJson.isJsonObject()) {
      System.err.println("WARNING: launcher_profiles.json is NOT a JsonObject. Not appending our versions to the launcher profiles.");
      return true;
    }


    JsonObject launcherProfilesObject = launcherProfilesJson.getAsJsonObject();
    JsonObject profilesObject         = launcherProfilesObject.getAsJsonObject("profiles");

    Log.info("Updating the launcher_profiles.json file");

    for(Version version : applicationContext.getVersionsToInstall()) {

      // Forge profile names use this hyphenated form, unlike the vanilla "LanbeVel <version>".
      String profileName = "LanbeVel-Forge-" + version.getMinecraftVersion();

      if(profilesObject.has(profileName)) {
        JsonObject profile = profilesObject.getAsJsonObject(profileName);
        // Overwrites any javaArgs already on the profile.
        if (maxMemoryMB != -1) {
          profile.addProperty("javaArgs", String.format(JAVA_ARGS, maxMemoryMB));
        }
      }
      try {
        setStatus("Writing Launcher Profile...", startPercentage);
        // The whole file is rewritten once per version, each time with all changes made so far.
        fileUtils.writeToFile(launcherProfilesFile, modApplication.getGson().toJson(launcherProfilesObject));
      } catch (IOException exception) {
        exception.printStackTrace();
      }
    }

    return true;
  }

  @RequiredArgsConstructor
  public enum OS {
    WINDOWS(new String[]{"win"}),
    LINUX(new String[]{"linux", "unix"}),
    MACOS(new String[]{"mac"}),
    SOLARIS(new String[]{"solaris", "sunos"}),
    UNKNOWN(new String[0]);

    /**
     * Lower-case substrings searched for in os.name.
     */
    @Getter private final String[] osNames;
  }

  public static OS getPlatform() {
    // E.g. "Windows 10" becomes "windows 10", which contains "win" and maps to WINDOWS; the first
    // matching constant in declaration order wins.
    String osName = System.getProperty("os.name").toLowerCase();
    for(OS os : OS.values()) {
      // UNKNOWN has no names and serves only as the fallback.
      if(os == OS.UNKNOWN) {
        continue;
      }
      for(String name : os.getOsNames()) {
        if(osName.contains(name)) {
          return os;
        }
      }
    }
    return OS.UNKNOWN;
  }

  public static void killProcessService(String serviceName)  {
    // On any other platform the method returns without running anything.
    if(getPlatform() != OS.WINDOWS) {
      return;
    }

    // The array form passes serviceName to taskkill /IM as a single argument, which is matched
    // against process image names.
    try {
      // pass the service name as a single argument
      Runtime.getRuntime().exec(new String[]{"taskkill", "/IM", serviceName});
    }catch (Throwable throwable) {
      // Failures, e.g. taskkill not being found, are only printed.
      throwable.printStackTrace();
    }
  }
}
