package net.lanbevel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import net.lanbevel.application.ApplicationContext;
import net.lanbevel.application.ModApplication;
import net.lanbevel.application.ModApplicationCommon;
import net.lanbevel.application.addon.Addon;
import net.lanbevel.application.api.FileUtils;
import net.lanbevel.application.entity.Version;
import net.lanbevel.application.guice.ApplicationGuiceModule;

/**
 * What the tests share: a ModApplication that records instead of ending the program, a context
 * over a test folder, and the stand-in's fault switch. The stand-ins of stubs/ must be running.
 */
public final class TestSupport {

  public static final Gson GSON = ApplicationGuiceModule.createGson();

  private TestSupport() {
  }

  /** Records the abort that would show the error dialog and end the program. */
  public static class RecordingApplication implements ModApplication {

    public final List<String> aborts = new ArrayList<>();
    private int progress;

    @Override
    public void initialize(String[] args) {
    }

    @Override
    public void abortApplication(String error) {
      aborts.add(error);
    }

    @Override
    public Gson getGson() {
      return GSON;
    }

    @Override
    public void setStatus(String status, int progress) {
      this.progress = progress;
    }

    @Override
    public int getProgress() {
      return progress;
    }
  }

  public static ApplicationContext context(ModApplication application, File folder, Version[] versions, Addon... addons) {
    ApplicationContext context = new ApplicationContext(application);
    context.setMinecraftDirectory(folder);
    context.setVersionsToInstall(versions);
    context.setEnabledAddons(Arrays.asList(addons));
    context.setModProperty(ApplicationGuiceModule.createModProperty());
    return context;
  }

  /** The back end's version of this Minecraft version, as the installer loads it. */
  public static Version[] version(String minecraftVersion) {
    return Arrays.stream(new ModApplicationCommon().loadVersions())
        .filter(version -> version.getMinecraftVersion().equals(minecraftVersion))
        .toArray(Version[]::new);
  }

  /** The stand-in answers the next request for this path with this status and a body that is no jar. */
  public static void failNext(String path, int status) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL("http://server1.modhost.example/stand-in/fail?status="
        + status + "&path=" + URLEncoder.encode(path, "UTF-8")).openConnection();
    connection.setRequestMethod("POST");
    assertEquals(200, connection.getResponseCode());
  }

  public static void writeJar(File file, String... namesAndTexts) throws IOException {
    file.getParentFile().mkdirs();
    try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(file.toPath()))) {
      for (int index = 0; index < namesAndTexts.length; index += 2) {
        out.putNextEntry(new ZipEntry(namesAndTexts[index]));
        out.write(namesAndTexts[index + 1].getBytes(StandardCharsets.UTF_8));
        out.closeEntry();
      }
    }
  }

  public static void write(File file, String text) throws IOException {
    new FileUtils().writeToFile(file, text);
  }

  public static JsonObject readJson(File file) throws IOException {
    return GSON.fromJson(new FileUtils().readFile(file), JsonObject.class);
  }

  public static String sha1(File file) {
    return new FileUtils().getSha1Digest(file);
  }
}
