/*
 * Drives the installer's Swing window from the test thread and checks what its installs leave on
 * disk. Before each test the Minecraft directory is pointed at a fresh temporary folder that holds
 * an empty launcher_profiles.json, and every window opened through start is disposed afterwards.
 * Components are found by walking the frame's tree with findAll and find, and buttons are pressed
 * on the event thread with invokeAndWait, so their handlers have run before the next assertion.
 * The install helper ticks exactly the wanted addons, presses Install and polls until the finished
 * label shows; the tests then compare files, JSON and SHA-1 hashes in the folder with expected or
 * served values.
 */
package net.lanbevel.installer;

import static net.lanbevel.TestSupport.readJson;
import static net.lanbevel.TestSupport.sha1;
import static net.lanbevel.TestSupport.write;
import static net.lanbevel.TestSupport.writeJar;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import net.lanbevel.TestSupport;
import net.lanbevel.application.addon.Addon;
import net.lanbevel.application.addon.v2.InstallerEntryController;
import net.lanbevel.application.api.HttpUtils;
import net.lanbevel.application.entity.Version;
import net.lanbevel.application.forge.InstallForgeHolder;
import net.lanbevel.installer.directory.MinecraftDirectoryHolder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The installer's screens and installs, as a user goes through them: ModInstaller.main opens the
 * window, and the tests press the screens' buttons; the installation runs through OldInstallerInit
 * against the stand-ins.
 */
class InstallerWindowTest {

  /**
   * Addon id that is written into an outdated jar's uuid.txt and used to look up the published
   * Keystrokes entry.
   */
  private static final String KEYSTROKES = "6f1c0c1e-3c55-4a8e-9d7e-2b5f3e0d6a11";

  /**
   * JUnit gives each test its own empty folder and deletes it afterwards, so no install sees files
   * left by an earlier test.
   */
  @TempDir
  File folder;

  /**
   * Every installer that start opens, so that closeWindows can dispose all their frames; the
   * second-run test adds two.
   */
  private final List<ModInstaller> installers = new ArrayList<>();

  @BeforeEach
  void setUp() throws Exception {
    // Set before any start, so every install below writes into the temporary folder; the profiles
    // file starts empty, so the profile assertions see only what the install added.
    MinecraftDirectoryHolder.set(folder);
    write(new File(folder, "launcher_profiles.json"), "{\"profiles\": {}}");
  }

  @AfterEach
  void closeWindows() {
    // Leftover windows would still be listed by Window.getWindows, which chooseFolder scans, so
    // each test disposes the frames it opened.
    installers.forEach(installer -> installer.getInstallerFrame().getFrame().dispose());
  }

  @Test
  void startLoadsTheVersionsAndAddonsIntoTheVersionScreen() {
    ModInstaller installer = start();

    assertEquals("Select Version", installer.getInstallerFrame().getFrame().getTitle());
    assertEquals(Arrays.asList("1.8.9", "1.12.2"),
        Arrays.stream(installer.getVersions()).map(Version::getMinecraftVersion).collect(Collectors.toList()));
    assertEquals(Arrays.asList("OptiFine", "Armor Status", "Keystrokes"),
        Arrays.stream(installer.getAddons()).map(Addon::getName).collect(Collectors.toList()));
  }

  @Test
  void versionScreenPicksTheFolderAndOpensTheAddonsOfTheChosenVersion() throws Exception {
    ModInstaller installer = start();
    JButton path = find(installer, JButton.class, "Path");
    File other = new File(folder, "other");
    other.mkdirs();

    // A cancelled dialog must leave the directory unchanged; only an approved choice replaces it
    // and also becomes the button's text.
    chooseFolder(path, other, false);
    assertEquals(folder, MinecraftDirectoryHolder.get());
    chooseFolder(path, other, true);
    assertEquals(other, MinecraftDirectoryHolder.get());
    assertEquals(other.getAbsolutePath(), path.getText());

    // With a null text, find returns the first combo box in the frame's tree.
    JComboBox<?> type = find(installer, JComboBox.class, null);
    assertEquals(Arrays.asList("Vanilla 1.8.9", "Forge 1.8.9"), Arrays.asList(type.getItemAt(0), type.getItemAt(1)));
    SwingUtilities.invokeAndWait(() -> type.setSelectedItem("Forge 1.8.9"));
    click(find(installer, JButton.class, "Continue"));

    assertEquals("Select Addons", installer.getInstallerFrame().getFrame().getTitle());
    assertTrue(InstallForgeHolder.get());
    // Armor Status, loaded at start, gets no check box here, so only the addons offered for the
    // chosen version are listed, in component order.
    assertEquals(Arrays.asList("OptiFine", "Keystrokes"), checkBoxes(installer));
  }

  @Test
  void addonsScreenGoesBackAndInstallsTheChosenVersionWithTheTickedAddons() throws Exception {
    ModInstaller installer = start();
    JComboBox<?> type = find(installer, JComboBox.class, null);
    SwingUtilities.invokeAndWait(() -> type.setSelectedItem("Forge 1.8.9"));
    click(find(installer, JButton.class, "Continue"));
    // install then starts again from this screen, so Back must bring back a working combo box and
    // Continue button.
    click(find(installer, JButton.class, "Back"));
    assertEquals("Select Version", installer.getInstallerFrame().getFrame().getTitle());

    install(installer, "Vanilla 1.8.9", "Keystrokes");

    // Once the finished label shows, the progress bar must stand at 100.
    assertEquals(100, find(installer, JProgressBar.class, null).getValue());
    assertTrue(new File(folder, "LanbeVel/addons/1.8.9/Keystrokes.jar").exists());
    assertFalse(new File(folder, "versions/LanbeVel-1.12.2").exists());
    try (JarFile jar = new JarFile(new File(folder, "versions/LanbeVel-1.8.9/LanbeVel-1.8.9.jar"))) {
      // With OptiFine unticked, the version jar has no buildof.txt, the entry that the OptiFine
      // merge adds in a later test.
      assertNull(jar.getEntry("buildof.txt"));
    }
  }

  @Test
  void vanillaInstallWritesTheVersionLibrariesAssetsAndProfile() throws Exception {
    install(start(), "Vanilla 1.8.9");

    assertTrue(new File(folder, "versions/1.8.9/1.8.9.json").exists());
    // With no OptiFine, the mod's version jar is a byte-for-byte copy of the vanilla client jar.
    assertEquals(sha1(new File(folder, "versions/1.8.9/1.8.9.jar")),
        sha1(new File(folder, "versions/LanbeVel-1.8.9/LanbeVel-1.8.9.jar")));
    assertTrue(new File(folder, "libraries/org/ow2/asm/asm-debug-all/5.2/asm-debug-all-5.2.jar").exists());
    assertTrue(new File(folder, "libraries/net/lanbevel/LanbeVel/1.8.9/LanbeVel-1.8.9.jar").exists());
    JsonObject version = readJson(new File(folder, "versions/LanbeVel-1.8.9/LanbeVel-1.8.9.json"));
    assertEquals("LanbeVel-1.8.9", version.get("id").getAsString());
    assertEquals("net.minecraft.launchwrapper.Launch", version.get("mainClass").getAsString());
    // The mod's tweaker must be the last argument; with OptiFine ticked, OptiFine's tweaker comes
    // right before it.
    assertTrue(version.get("minecraftArguments").getAsString().endsWith(" --tweakClass net.lanbevel.mod.asm.ClassTweaker"));
    assertFalse(version.get("minecraftArguments").getAsString().contains("optifine"));
    String libraries = version.get("libraries").toString();
    assertTrue(libraries.contains("net.minecraft:launchwrapper:1.7") && libraries.contains("net.lanbevel:LanbeVel:1.8.9")
        && libraries.contains("org/ow2/asm/asm-debug-all/5.2/asm-debug-all-5.2.jar"));
    assertTrue(new File(folder, "LanbeVel/resources/lang/en_US.lang").exists());
    JsonObject profiles = readJson(new File(folder, "launcher_profiles.json"));
    // The install must add the mod's profile and select it, with the profile pointing at the mod's
    // version id.
    assertEquals("LanbeVel 1.8.9", profiles.get("selectedProfile").getAsString());
    assertEquals("LanbeVel-1.8.9",
        profiles.getAsJsonObject("profiles").getAsJsonObject("LanbeVel 1.8.9").get("lastVersionId").getAsString());
  }

  @Test
  void vanillaInstallWithOptiFineMergesItIntoTheVersionJar() throws Exception {
    install(start(), "Vanilla 1.8.9", "OptiFine");

    try (JarFile jar = new JarFile(new File(folder, "versions/LanbeVel-1.8.9/LanbeVel-1.8.9.jar"))) {
      assertNotNull(jar.getEntry("buildof.txt"));
      assertNotNull(jar.getEntry("net/minecraft/client/main/Main.class"));
    }
    assertTrue(readJson(new File(folder, "versions/LanbeVel-1.8.9/LanbeVel-1.8.9.json")).get("minecraftArguments")
        .getAsString().contains("--tweakClass optifine.OptiFineTweaker --tweakClass net.lanbevel.mod.asm.ClassTweaker"));
  }

  @Test
  void forgeInstallWithOptiFineMakesTheForgeVersionModAndProfile() throws Exception {
    install(start(), "Forge 1.8.9", "OptiFine");

    JsonObject version = readJson(new File(folder, "versions/LanbeVel-Forge-1.8.9/LanbeVel-Forge-1.8.9.json"));
    assertEquals("LanbeVel-Forge-1.8.9", version.get("id").getAsString());
    assertEquals("1.8.9-forge1.8.9-11.15.1.2318-1.8.9", version.get("forgeId").getAsString());
    assertTrue(new File(folder, "mods/1.8.9/Forge-LanbeVel-1.8.9.jar").exists());
    JsonObject profiles = readJson(new File(folder, "launcher_profiles.json")).getAsJsonObject("profiles");
    assertFalse(profiles.has("forge"));
    JsonObject profile = profiles.getAsJsonObject("LanbeVel-Forge-1.8.9");
    assertTrue(profile.get("icon").getAsString().startsWith("data:image/png;base64,"));
    assertTrue(profile.get("javaArgs").getAsString().startsWith("-Xmx2048M"));
    // The expected OptiFine hash is read from the hashes endpoint rather than fixed here, so it
    // follows whatever jar is served for 1.8.9.
    Map<?, ?> hashes = TestSupport.GSON.fromJson(HttpUtils.create()
        .makeRequest("https://api.modhost.example/api/v1/addons/optifine/hashes").getResponse(), Map.class);
    assertEquals(hashes.get("1.8.9"), sha1(new File(folder, "mods/1.8.9/optifine.jar")));
  }

  @Test
  void addonsAreInstalledUpdatedAndStaleOnesRemoved() throws Exception {
    File stale = new File(folder, "LanbeVel/addons/stale.jar");
    // A jar directly under addons, outside any version folder; the install must delete it.
    writeJar(stale, "addon.json", "{}");
    File outdated = new File(folder, "LanbeVel/addons/1.8.9/keystrokes-old.jar");
    // It has a different file name from Keystrokes.jar, but its uuid.txt carries the Keystrokes
    // id; after the install its bytes must equal the published build, so the outdated jar is
    // rewritten in place.
    writeJar(outdated, "uuid.txt", KEYSTROKES + "\n", "addon.txt", "an older build");

    install(start(), "Vanilla 1.8.9", "Keystrokes");

    // The published 1.8.9 entry; get throws if the addon has no entry for that version.
    String published = InstallerEntryController.find(java.util.UUID.fromString(KEYSTROKES)).getEntries().stream()
        .filter(entry -> entry.getMcVersion().equals("1.8.9")).findFirst().get().getHash();
    assertEquals(published, sha1(new File(folder, "LanbeVel/addons/1.8.9/Keystrokes.jar")));
    assertEquals(published, sha1(outdated));
    assertFalse(stale.exists());
  }

  @Test
  void secondRunBringsAssetsInLineRemovesUnusedVersionsAndKeepsAnUnchangedMod() throws Exception {
    install(start(), "Vanilla 1.8.9");
    File resources = new File(folder, "LanbeVel/resources");
    String language = sha1(new File(resources, "lang/en_US.lang"));
    // Between the runs one asset is changed, one deleted and one added that is not served, and an
    // unused version folder is created; the second run must undo all four.
    write(new File(resources, "lang/en_US.lang"), "changed");
    new File(resources, "textures/armor.txt").delete();
    write(new File(resources, "textures/unused.txt"), "no longer served");
    write(new File(folder, "versions/LanbeVel-1.7.10/LanbeVel-1.7.10.json"), "{}");
    File mod = new File(folder, "libraries/net/lanbevel/LanbeVel/1.8.9/LanbeVel-1.8.9.jar");
    // An old fixed time: if the second run rewrote the unchanged mod jar, its time would move, so
    // equality at the end shows that the jar was kept.
    mod.setLastModified(1000000000000L);

    install(start(), "Vanilla 1.8.9");

    assertEquals(language, sha1(new File(resources, "lang/en_US.lang")));
    assertTrue(new File(resources, "textures/armor.txt").exists());
    assertFalse(new File(resources, "textures/unused.txt").exists());
    assertFalse(new File(folder, "versions/LanbeVel-1.7.10").exists());
    assertEquals(1000000000000L, mod.lastModified());
  }

  private ModInstaller start() {
    // main builds the window, and getInstance then gives that installer; it is recorded for
    // disposal before being returned.
    ModInstaller.main(new String[0]);
    installers.add(ModInstaller.getInstance());
    return ModInstaller.getInstance();
  }

  /** Picks the version entry, ticks exactly the named addons, presses Install and waits for the end. */
  private void install(ModInstaller installer, String entry, String... tickedAddons) throws Exception {
    JComboBox<?> type = find(installer, JComboBox.class, null);
    SwingUtilities.invokeAndWait(() -> type.setSelectedItem(entry));
    click(find(installer, JButton.class, "Continue"));
    for (JCheckBox checkBox : findAll(installer.getInstallerFrame().getFrame(), JCheckBox.class)) {
      // Clicks only where the current state differs from the wanted one: if OptiFine starts ticked
      // and only Keystrokes is named, OptiFine is clicked once to untick it, Keystrokes once to
      // tick it, and the other boxes are left alone.
      if (checkBox.isSelected() != Arrays.asList(tickedAddons).contains(checkBox.getText())) {
        click(checkBox);
      }
    }
    click(find(installer, JButton.class, "Install"));
    // Polls every 100 ms for up to 120 s; find returns null until the finished label exists.
    long end = System.currentTimeMillis() + 120000;
    while (find(installer, JLabel.class, "The installation is finished.") == null) {
      assertTrue(System.currentTimeMillis() < end, "the installation did not finish");
      Thread.sleep(100);
    }
  }

  /** Presses the Path button and, in the folder dialog, selects the folder and approves or cancels. */
  private void chooseFolder(JButton path, File selected, boolean approve) throws Exception {
    // invokeLater, not invokeAndWait: the click shows a modal folder dialog, and its task does not
    // return until that dialog closes, so waiting on it would hang the test thread.
    SwingUtilities.invokeLater(path::doClick);
    JFileChooser chooser = null;
    // The chooser sits in its own dialog window, not in the installer frame, so every showing
    // window is searched; the search is retried every 50 ms for up to 10 s.
    for (long end = System.currentTimeMillis() + 10000; chooser == null; Thread.sleep(50)) {
      assertTrue(System.currentTimeMillis() < end, "no folder dialog");
      for (Window window : Window.getWindows()) {
        List<JFileChooser> choosers = window.isShowing() ? findAll(window, JFileChooser.class) : new ArrayList<>();
        chooser = choosers.isEmpty() ? chooser : choosers.get(0);
      }
    }
    JFileChooser dialog = chooser;
    SwingUtilities.invokeAndWait(() -> {
      dialog.setSelectedFile(selected);
      if (approve) {
        dialog.approveSelection();
      } else {
        dialog.cancelSelection();
      }
    });
    // An empty task queued behind the dialog's close lets the Path button's handler finish
    // updating the directory and the button text before the caller asserts.
    SwingUtilities.invokeAndWait(() -> { });
  }

  private static void click(AbstractButton button) throws Exception {
    // invokeAndWait returns only after doClick and every listener it fires have run on the event
    // thread.
    SwingUtilities.invokeAndWait(button::doClick);
  }

  private static List<String> checkBoxes(ModInstaller installer) {
    return findAll(installer.getInstallerFrame().getFrame(), JCheckBox.class).stream()
        .map(JCheckBox::getText).collect(Collectors.toList());
  }

  /**
   * A null text matches any component; otherwise each candidate is read as a JLabel or else cast
   * to AbstractButton, so a non-null text works only for labels and buttons. The result is null
   * when nothing matches, and install's poll relies on that.
   */
  private static <T extends Component> T find(ModInstaller installer, Class<T> type, String text) {
    return findAll(installer.getInstallerFrame().getFrame(), type).stream()
        .filter(component -> text == null || text.equals(component instanceof JLabel
            ? ((JLabel) component).getText() : ((AbstractButton) component).getText()))
        .findFirst().orElse(null);
  }

  private static <T extends Component> List<T> findAll(Container container, Class<T> type) {
    List<T> found = new ArrayList<>();
    // Depth-first in component order, recursing even into containers that matched, so the result
    // follows the layout tree; the order asserted through checkBoxes depends on this.
    for (Component component : container.getComponents()) {
      if (type.isInstance(component)) {
        found.add(type.cast(component));
      }
      if (component instanceof Container) {
        found.addAll(findAll((Container) component, type));
      }
    }
    return found;
  }
}
