/*
 * Tests how developer credentials are read and used. Each test writes properties files in the
 * working folder, the root one and one under LanbeVel, and @AfterEach deletes both so that no test
 * sees another's files. Accepted credentials change which versions loadVersions lists, refused
 * ones fall back to the production list, and StepCheckAuth still passes when the check fails.
 * System properties such as xmod.installer and xmod.name are not reset, so they carry over to
 * later tests in the same JVM.
 */
package net.lanbevel.application.guice;

import static net.lanbevel.TestSupport.context;
import static net.lanbevel.TestSupport.failNext;
import static net.lanbevel.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Collectors;

import net.lanbevel.TestSupport.RecordingApplication;
import net.lanbevel.application.ApplicationContext;
import net.lanbevel.application.ModApplicationCommon;
import net.lanbevel.application.entity.Version;
import net.lanbevel.application.step.StepCheckAuth;
import net.lanbevel.application.step.StepDownloadMainMod;
import net.lanbevel.protocol.mod.ModProperty;
import net.lanbevel.protocol.version.DestinationType;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Developer credentials and their fallbacks: mod-credentials.properties in the working folder, and
 * LanbeVel/mod-credentials.properties beside it, checked with the back end's users/check.
 */
class CredentialsTest {

  /**
   * Relative paths, so both resolve against the folder the tests run in.
   */
  private static final File CREDENTIALS = new File("mod-credentials.properties");
  private static final File LANBEVEL_CREDENTIALS = new File("LanbeVel/mod-credentials.properties");

  @AfterEach
  void removeCredentials() {
    // delete just returns false for a missing file, so a test that wrote only one file still
    // cleans up.
    CREDENTIALS.delete();
    LANBEVEL_CREDENTIALS.delete();
  }

  @Test
  void acceptedCredentialsListTheirBranchAndAreCopiedOnInstallWhileRefusedOnesFallBack(@TempDir File folder) throws Exception {
    write(CREDENTIALS, "name=developer\npassword=secret\ndestinationType=DEVELOPMENT\nbranch=beta\n");
    // Marks the run as the installer's, the same property StepRulesTest sets before its tests.
    System.setProperty("xmod.installer", "true");

    Version[] versions = new ModApplicationCommon().loadVersions();
    // With credentials the back end accepts, only the beta build of 1.8.9 is listed.
    assertEquals(Arrays.asList("1.8.9:2.5.0-beta"), describe(versions));

    RecordingApplication application = new RecordingApplication();
    ApplicationContext context = context(application, folder, versions);
    // Auth has to pass before the main mod step, which is expected to copy the credentials file
    // byte for byte into the install folder's LanbeVel folder.
    assertTrue(new StepCheckAuth(application, context, 0, 1).run());
    assertTrue(new StepDownloadMainMod(application, context, 1, 2).run());
    assertEquals(new String(Files.readAllBytes(CREDENTIALS.toPath())),
        new String(Files.readAllBytes(new File(folder, "LanbeVel/mod-credentials.properties").toPath())));

    write(CREDENTIALS, "name=developer\npassword=wrong\ndestinationType=DEVELOPMENT\nbranch=beta\n");
    // The same file with a refused password falls back to the production list of two versions.
    assertEquals(Arrays.asList("1.8.9:2.4.0", "1.12.2:2.4.0"), describe(new ModApplicationCommon().loadVersions()));
  }

  @Test
  void withoutAFileTheInstallerUsesProductionAndTheLanbeVelFileOverridesTheRootOne() throws Exception {
    // With no file: PRODUCTION, branch dev, and an empty xmod.name rather than null.
    ModProperty production = ApplicationGuiceModule.createModProperty();
    assertEquals(DestinationType.PRODUCTION, production.destinationType());
    assertEquals("dev", production.branch());
    assertEquals("", System.getProperty("xmod.name"));

    write(CREDENTIALS, "name=developer\npassword=wrong\ndestinationType=DEVELOPMENT\n");
    // With both files present the LanbeVel one wins, so destination, password and xmod.name all
    // come from it.
    write(LANBEVEL_CREDENTIALS, "name=developer\npassword=secret\ndestinationType=DEVELOPMENT\n");
    ModProperty overridden = ApplicationGuiceModule.createModProperty();
    assertEquals(DestinationType.DEVELOPMENT, overridden.destinationType());
    assertEquals("secret", overridden.password());
    assertEquals("developer", System.getProperty("xmod.name"));
  }

  @Test
  void aMissingOrUnknownDestinationMeansProductionAndAFailedCheckKeepsTheUsersOwnFile() throws Exception {
    write(CREDENTIALS, "name=developer\npassword=secret\n");
    // A missing destinationType line means PRODUCTION, and so does an unknown value below.
    assertEquals(DestinationType.PRODUCTION, ApplicationGuiceModule.createModProperty().destinationType());
    write(LANBEVEL_CREDENTIALS, "name=developer\npassword=secret\ndestinationType=STAGING\n");
    assertEquals(DestinationType.PRODUCTION, ApplicationGuiceModule.createModProperty().destinationType());

    write(LANBEVEL_CREDENTIALS, "name=developer\npassword=secret\ndestinationType=DEVELOPMENT\n");
    RecordingApplication application = new RecordingApplication();
    // The working folder serves as the Minecraft folder, so the LanbeVel file is the user's own
    // file inside it.
    ApplicationContext context = context(application, new File("").getAbsoluteFile(), new Version[0]);
    // With the check failing once, the step still returns true, but the context drops to
    // PRODUCTION and the user's file is left in place.
    failNext("/api/v1/users/check", 500);
    assertTrue(new StepCheckAuth(application, context, 0, 1).run());
    assertEquals(DestinationType.PRODUCTION, context.getModProperty().destinationType());
    assertTrue(LANBEVEL_CREDENTIALS.exists());
  }

  /**
   * Writes each version as minecraftVersion:version so whole lists can be compared in order.
   */
  private static java.util.List<String> describe(Version[] versions) {
    return Arrays.stream(versions).map(version -> version.getMinecraftVersion() + ":" + version.getVersion())
        .collect(Collectors.toList());
  }
}
