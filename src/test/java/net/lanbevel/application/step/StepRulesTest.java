/*
 * Runs single install steps and loaders against the test back end, forcing failures with failNext,
 * and checks both the abort messages and the files each step leaves in a temporary Minecraft
 * folder. Under JUnit's default per-method lifecycle each test gets a fresh folder and a new
 * RecordingApplication, so aborts never leak between tests. xmod.installer is set once before all
 * tests, and InstallForgeHolder.INSTALL is reset to false before each. failNext affects only the
 * next request for its path, so it is called right before the step that should meet the failure.
 */
package net.lanbevel.application.step;

import static net.lanbevel.TestSupport.context;
import static net.lanbevel.TestSupport.failNext;
import static net.lanbevel.TestSupport.readJson;
import static net.lanbevel.TestSupport.sha1;
import static net.lanbevel.TestSupport.version;
import static net.lanbevel.TestSupport.write;
import static net.lanbevel.TestSupport.writeJar;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.lanbevel.TestSupport.RecordingApplication;
import net.lanbevel.application.ApplicationContext;
import net.lanbevel.application.ModApplicationCommon;
import net.lanbevel.application.api.HttpUtils;
import net.lanbevel.application.entity.Version;
import net.lanbevel.application.forge.InstallForgeHolder;
import net.lanbevel.application.watcher.FileDownloadWatcher;
import net.lanbevel.application.watcher.FileUnpackWatcher;
import net.lanbevel.assetsstore.Asset;

import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarHeader;
import org.kamranzafar.jtar.TarOutputStream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Back-end failures and the rules that the installs rest on, each step run against the stand-ins
 * with a ModApplication that records the abort instead of ending the program.
 */
class StepRulesTest {

  /**
   * JUnit injects a new empty folder for each test and removes it afterwards; it is the Minecraft
   * folder of every context here.
   */
  @TempDir
  File folder;

  private final RecordingApplication application = new RecordingApplication();

  @BeforeAll
  static void runAsTheInstaller() {
    // Set once for the class; the property then stays for the rest of the JVM.
    System.setProperty("xmod.installer", "true");
  }

  @BeforeEach
  void chooseVanilla() {
    // INSTALL is static state shared by all tests, so it is cleared here and set to true only in
    // the Forge test.
    InstallForgeHolder.INSTALL.set(false);
  }

  @Test
  void backEndFailuresAbortWithTheCodesMessage() throws Exception {
    // The addons list fails once with 500; loadAddons then returns null and reports through
    // abortApplication, which this subclass records instead of ending the program.
    failNext("/api/v1/addons/installer/releases", 500);
    List<String> aborts = new ArrayList<>();
    ModApplicationCommon common = new ModApplicationCommon() {
      @Override
      public void abortApplication(String error) {
        aborts.add(error);
      }
    };
    assertNull(common.loadAddons());
    // Only the fixed opening of the message is checked.
    assertTrue(aborts.get(0).startsWith("Addons of the mod could not be fetched: "));

    // A 404 for the client jar makes the default install step return false with exactly one abort,
    // checked as the whole list.
    failNext("/v1/client/1.8.9.jar", 404);
    assertFalse(new StepInstallDefaultMinecraft(application, context(application, folder, version("1.8.9")), 0, 10).run());
    assertEquals(Collections.singletonList("Could not download 1.8.9.jar from Mojang. Installation is stopped."),
        application.aborts);
  }

  @Test
  void aVersionJsonThatFailsOrIsNoJsonStopsTheInstallationAndANetworkErrorIsNoDownload() throws Exception {
    String aborted = "Could not fetch version 1.8.9 from Mojang. Installation is stopped.";
    // 404 is a failed request and 200 comes with a body that is no JSON; both must stop the step
    // in the same way.
    for (int status : new int[] {404, 200}) {
      failNext("/v1/packages/d546f1707a3f2b7d034eece5ea2e311eda875787/1.8.9.json", status);
      // assertTimeoutPreemptively runs the step on another thread and fails the test after 30
      // seconds, so a step that never returns cannot block the suite.
      assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(30),
          () -> new StepInstallDefaultMinecraft(application, context(application, folder, version("1.8.9")), 0, 10).run()));
    }
    // One identical abort per status, two in all.
    assertEquals(Arrays.asList(aborted, aborted), application.aborts);

    // An unknown host makes download return false rather than throw.
    assertFalse(HttpUtils.create().download("https://unknown.modvendor.example/1.8.9.jar", new File(folder, "1.8.9.jar")));
  }

  @Test
  void stepsAbortOnAnUnknownVersionAMissingLibraryAndGiveNoVersionsOnAFailedList() throws Exception {
    // 1.16.5 with an empty URL and SHA-1 and no libraries; the step is expected to fail fetching
    // its version data.
    Version unknown = new Version("1", "1.16.5", "", "", new JsonElement[0]);
    assertFalse(new StepInstallDefaultMinecraft(application, context(application, folder, new Version[] {unknown}), 0, 10).run());

    // One library request fails with 404, so the library step stops and names that file's full URL
    // in its abort.
    failNext("/files/libraries/org/ow2/asm/asm-debug-all/5.2/asm-debug-all-5.2.jar", 404);
    assertFalse(new StepDownloadLibraries(application, context(application, folder, version("1.8.9")), 0, 10).run());
    // Both aborts are checked together, in the order the two steps ran.
    assertEquals(Arrays.asList("Could not fetch version 1.16.5 from Mojang. Installation is stopped.",
        "Could not download file https://api.modbackend.example/files/libraries/org/ow2/asm/asm-debug-all/5.2/"
            + "asm-debug-all-5.2.jar. Try again in a few minutes."), application.aborts);

    // A failed versions list gives an empty array, not null, which is what
    // OldInstallerInit.loadVersions relies on when it reads the length.
    failNext("/api/v1/versions/latest/PRODUCTION", 500);
    assertEquals(0, new ModApplicationCommon().loadVersions().length);
  }

  @Test
  void createVersionRewritesTheArgumentsOfTheNewVersionFormat() throws Exception {
    // A plain 1.12.2 version in the newer arguments format: game arguments mix a plain string, an
    // entry with compatibilityRules, one with rules, one with a list value and one with a bare
    // value, plus one jvm entry.
    write(new File(folder, "versions/1.12.2/1.12.2.json"), "{\"id\": \"1.12.2\", \"downloads\": {}, \"libraries\": [],"
        + " \"arguments\": {\"game\": [\"--username\", {\"compatibilityRules\": [], \"value\": \"--demo\"},"
        + " {\"rules\": [], \"value\": \"--width\"}, {\"value\": [\"--a\", 3, \"--b\"]}, {\"value\": \"--dropped\"}],"
        + " \"jvm\": [{\"compatibilityRules\": [], \"value\": \"-Dx\"}]}}");
    // A small jar whose bytes the new version's jar must match.
    writeJar(new File(folder, "versions/1.12.2/1.12.2.jar"), "version.txt", "1.12.2");

    // StepUpdateLauncher runs first; it creates the LanbeVel-1.12.2 json that StepCreateVersion
    // then rewrites.
    assertTrue(new StepUpdateLauncher(application, context(application, folder, version("1.12.2")), 0, 10).run());
    assertTrue(new File(folder, "versions/LanbeVel-1.12.2/LanbeVel-1.12.2.json").exists());
    assertTrue(new StepCreateVersion(application, context(application, folder, version("1.12.2")), 0, 10).run());

    JsonObject version = readJson(new File(folder, "versions/LanbeVel-1.12.2/LanbeVel-1.12.2.json"));
    assertFalse(version.has("downloads"));
    JsonArray game = version.getAsJsonObject("arguments").getAsJsonArray("game");
    // Traced: --username stays; compatibilityRules is renamed to rules, with value now first; the
    // rules entry is unchanged; the list value is flattened to its strings, so 3 is dropped; the
    // entry with only a value is dropped; the tweak class pair is added at the end.
    assertEquals("[\"--username\",{\"value\":\"--demo\",\"rules\":[]},{\"rules\":[],\"value\":\"--width\"},\"--a\",\"--b\","
        + "\"--tweakClass\",\"net.lanbevel.mod.asm.ClassTweaker\"]", game.toString());
    // The jvm entry gets the same rename from compatibilityRules to rules.
    assertEquals("[{\"value\":\"-Dx\",\"rules\":[]}]", version.getAsJsonObject("arguments").getAsJsonArray("jvm").toString());
    // The jar is copied unchanged, so both SHA-1 values agree.
    assertEquals(sha1(new File(folder, "versions/1.12.2/1.12.2.jar")),
        sha1(new File(folder, "versions/LanbeVel-1.12.2/LanbeVel-1.12.2.jar")));
  }

  @Test
  void createVersionStopsWhenTheOriginalMinecraftFilesAreMissing() throws Exception {
    // The empty folder has no plain version files, so the step returns false with the restart
    // message.
    assertFalse(new StepCreateVersion(application, context(application, folder, version("1.8.9")), 0, 10).run());
    assertEquals(Collections.singletonList("The original Minecraft files do not exist! Please restart the installer."),
        application.aborts);
  }

  @Test
  void assetsAreComparedByLocationAndHashIgnoringCaseAndTheirBulkUnpacksWithItsFolders() throws Exception {
    // With no versions the step still serves to call its compare and untar helpers directly.
    StepInstallAssets step = new StepInstallAssets(application, context(application, folder, new Version[0]), 0, 10);
    Asset same = new Asset("en.lang", "lang/en.lang", "AA", null);
    Asset changed = new Asset("x.png", "textures/x.png", "bb", null);
    Asset unused = new Asset("old.txt", "old.txt", "cc", null);
    Asset changedOnServer = new Asset("x.png", "textures/x.png", "dd", "url-x");
    Asset added = new Asset("new.txt", "new.txt", "ee", "url-new");
    List<Asset> local = Arrays.asList(same, changed, unused);
    // Locally en.lang has hash AA at lang/en.lang, the server has aa at LANG/en.lang; both
    // location and hash match ignoring case, so it counts as the same asset.
    List<Asset> server = Arrays.asList(new Asset("en.lang", "LANG/en.lang", "aa", "url-en"), changedOnServer, added);

    // Traced: x.png has the same location but hash bb against dd, so the server copy is invalid;
    // old.txt has no server entry, so it is unused; new.txt has no local entry, so it is missing.
    // Additions and changes come back as server assets, removals as local ones.
    assertEquals(Collections.singletonList(changedOnServer), step.findInvalidAssets(local, server));
    assertEquals(Collections.singletonList(unused), step.findUnusedAssets(local, server));
    assertEquals(Collections.singletonList(added), step.findNonExistingAssets(local, server));

    File tar = new File(folder, "bulk.tar");
    try (TarOutputStream out = new TarOutputStream(new FileOutputStream(tar))) {
      // The bulk holds the textures/ folder entry and then a one-byte file under it.
      out.putNextEntry(new TarEntry(TarHeader.createHeader("textures/", 0, 0, true, 0755)));
      out.putNextEntry(new TarEntry(TarHeader.createHeader("textures/x.png", 1, 0, false, 0644)));
      // Writes the single byte that the header declared.
      out.write('x');
    }
    // Unpacks into a resources folder that does not exist yet; the file must come out under its
    // folder path.
    step.untar(tar.getAbsolutePath(), new File(folder, "resources").getAbsolutePath());
    assertEquals("x", new String(Files.readAllBytes(new File(folder, "resources/textures/x.png").toPath())));
    // None of the helpers reported an abort.
    assertTrue(application.aborts.isEmpty());
  }

  @Test
  void assetDownloadsThatFailStopTheInstallation() throws Exception {
    // The first run's assets download fails once with 404.
    failNext("/api/v1/assets/download", 404);
    new StepInstallAssets(application, context(application, folder, version("1.8.9")), 0, 10).run();

    // A changed local asset gives the second run something to fetch again, and that run's bulk
    // request fails once.
    write(new File(folder, "LanbeVel/resources/lang/en_US.lang"), "changed");
    failNext("/api/v1/assets/bulked/download", 404);
    new StepInstallAssets(application, context(application, folder, version("1.8.9")), 0, 10).run();

    // The step results are ignored; what counts is the two aborts in run order, checked by prefix
    // only.
    assertEquals(2, application.aborts.size());
    assertTrue(application.aborts.get(0).startsWith("Could not install the assets: "));
    assertTrue(application.aborts.get(1).startsWith("Could not download the assets: "));
  }

  @Test
  void launcherProfilesKeepAnExistingProfilesNameAndArgumentsAndGiveNewOnesTheirs() throws Exception {
    // An existing 1.8.9 profile with a user-chosen name, an old version id and custom Java
    // arguments.
    write(new File(folder, "launcher_profiles.json"), "{\"profiles\": {\"LanbeVel 1.8.9\": "
        + "{\"name\": \"Mine\", \"lastVersionId\": \"old\", \"javaArgs\": \"-Xmx1G\"}}}");
    // Every version the back end lists, so both 1.8.9 and 1.12.2 get profiles.
    ApplicationContext context = context(application, folder, new ModApplicationCommon().loadVersions());

    assertTrue(new StepUpdateLauncherProfiles(application, context, 0, 10, true).run());

    JsonObject launcherProfiles = readJson(new File(folder, "launcher_profiles.json"));
    JsonObject existing = launcherProfiles.getAsJsonObject("profiles").getAsJsonObject("LanbeVel 1.8.9");
    // The user's name and javaArgs survive; only lastVersionId moves to LanbeVel-1.8.9, and an
    // icon is added.
    assertEquals("Mine", existing.get("name").getAsString());
    assertEquals("-Xmx1G", existing.get("javaArgs").getAsString());
    assertEquals("LanbeVel-1.8.9", existing.get("lastVersionId").getAsString());
    assertTrue(existing.has("icon"));
    JsonObject added = launcherProfiles.getAsJsonObject("profiles").getAsJsonObject("LanbeVel 1.12.2");
    // A new profile gets default Java arguments that start with a 2048 MB heap.
    assertTrue(added.get("javaArgs").getAsString().startsWith("-Xmx2048M "));
    assertEquals("LanbeVel 1.8.9", launcherProfiles.get("selectedProfile").getAsString());
    // The alternate profiles file is not created when none existed.
    assertFalse(new File(folder, "launcher_profiles_microsoft_store.json").exists());
  }

  @Test
  void forgeReplacesAnInvalidVersionAndRemovesOldForgeProfiles() throws Exception {
    // An existing Forge version json holding only an id, which the step is expected to replace.
    write(new File(folder, "versions/LanbeVel-Forge-1.8.9/LanbeVel-Forge-1.8.9.json"), "{\"id\": \"LanbeVel-Forge-1.8.9\"}");
    // One old Forge profile, found by its lastVersionId, and a user profile that must stay.
    write(new File(folder, "launcher_profiles.json"), "{\"profiles\": {"
        + "\"old forge\": {\"lastVersionId\": \"1.8.9-forge1.8.9-11.15.1.2318-1.8.9\"},"
        + " \"Mine\": {\"lastVersionId\": \"1.8.9\"}}}");
    InstallForgeHolder.INSTALL.set(true);
    assertTrue(new StepInstallForge(application, context(application, folder, version("1.8.9")), 0, 10).run());

    assertEquals("1.8.9-forge1.8.9-11.15.1.2318-1.8.9",
        readJson(new File(folder, "versions/LanbeVel-Forge-1.8.9/LanbeVel-Forge-1.8.9.json")).get("forgeId").getAsString());
    JsonObject profiles = readJson(new File(folder, "launcher_profiles.json")).getAsJsonObject("profiles");
    // Key order is checked: the old Forge profile is gone, Mine keeps its place, and the new Forge
    // profile comes last.
    assertEquals(Arrays.asList("Mine", "LanbeVel-Forge-1.8.9"), new ArrayList<>(profiles.keySet()));
  }

  @Test
  void anInvalidModJarIsDownloadedAgainAndAFailedDownloadStopsTheStep() throws Exception {
    Version[] versions = version("1.8.9");
    // The first request for the mod jar answers 200 with a body that is no jar, so its SHA-1
    // cannot match.
    failNext(new URL(versions[0].getVersionUrl()).getPath(), 200);

    // The step still passes, having downloaded the jar again after the bad copy.
    assertTrue(new StepDownloadMainMod(application, context(application, folder, versions), 0, 10).run());

    // The installed jar now has the version's SHA-1, so the repeat download got the real file.
    assertEquals(versions[0].getSha1(), sha1(new File(folder, "libraries/net/lanbevel/LanbeVel/1.8.9/LanbeVel-1.8.9.jar")));

    failNext(new URL(versions[0].getVersionUrl()).getPath(), 404);
    // This time the download fails with 404, into a fresh subfolder that holds no jar yet.
    assertFalse(new StepDownloadMainMod(application, context(application, new File(folder, "other"), versions), 0, 10).run());
    assertEquals(Collections.singletonList("Could not download file " + versions[0].getVersionUrl() + ". Try again in a few minutes."),
        application.aborts);
  }

  @Test
  void addonUpdatesSkipAJarWhoseUuidIsMalformed() throws Exception {
    // A jar whose uuid.txt is no UUID; the step has to pass over it without failing.
    writeJar(new File(folder, "LanbeVel/addons/1.8.9/broken.jar"), "uuid.txt", "not-a-uuid");
    File outdated = new File(folder, "LanbeVel/addons/1.8.9/keystrokes-old.jar");
    // A jar with a well-formed UUID and older content, which the step should replace.
    writeJar(outdated, "uuid.txt", "6f1c0c1e-3c55-4a8e-9d7e-2b5f3e0d6a11", "addon.txt", "an older build");
    String old = sha1(outdated);

    // All back-end addons are passed as enabled, and the step must still return true despite the
    // broken jar.
    assertTrue(new StepUpdateAddons(application, context(application, folder, version("1.8.9"),
        new ModApplicationCommon().loadAddons()), 0, 10).run());

    // The outdated jar was rewritten, so its hash changed.
    assertNotEquals(old, sha1(outdated));
  }

  @Test
  void watchersEndWhenTheyAreEnded() throws Exception {
    new StepCheckAuth(application, context(application, folder, new Version[0]), 0, 1).run();
    FileUnpackWatcher unpackWatcher = new FileUnpackWatcher();
    FileDownloadWatcher downloadWatcher = new FileDownloadWatcher();
    downloadWatcher.setDest(new File(folder, "download"));
    // 10 * 1024 * 1024 = 10485760 bytes expected for the download target.
    downloadWatcher.setContentLength(10 * 1024 * 1024);
    unpackWatcher.begin();
    downloadWatcher.begin();
    // 120 ms lets both watcher threads start before they are ended.
    Thread.sleep(120);

    // end asks each watcher to stop and join waits at most 2 seconds for each, so a watcher that
    // ignores end is still alive and fails the test.
    unpackWatcher.end();
    downloadWatcher.end();
    unpackWatcher.join(2000);
    downloadWatcher.join(2000);

    assertFalse(unpackWatcher.isAlive());
    assertFalse(downloadWatcher.isAlive());
  }
}
