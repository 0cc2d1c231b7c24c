// STAND-IN for the Forge installer, not Forge: the stand-in server (StandIn.java) builds it into the
// runnable jar that it serves as forge-<version>.jar, with install.properties naming the Minecraft
// version and the Forge version id. Run as StepInstallForge runs it (java -jar, in the Minecraft
// folder), it writes versions/<id>/<id>.json as an installed Forge version leaves it, and adds a
// "forge" profile for that id to launcher_profiles.json when the folder has one.
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForgeInstaller {

  public static void main(String[] args) throws IOException {
    Properties install = new Properties();
    try (InputStream in = ForgeInstaller.class.getResourceAsStream("/install.properties")) {
      install.load(in);
    }
    String minecraft = install.getProperty("minecraft");
    String id = install.getProperty("id");

    Path versionJson = Paths.get("versions", id, id + ".json");
    Files.createDirectories(versionJson.getParent());
    Files.write(versionJson, ("{\n"
        + "  \"id\": \"" + id + "\",\n"
        + "  \"inheritsFrom\": \"" + minecraft + "\",\n"
        + "  \"type\": \"release\",\n"
        + "  \"mainClass\": \"net.minecraft.launchwrapper.Launch\",\n"
        + "  \"minecraftArguments\": \"--username ${auth_player_name} --version ${version_name}"
        + " --gameDir ${game_directory} --tweakClass net.minecraftforge.fml.common.launcher.FMLTweaker\",\n"
        + "  \"libraries\": [\n"
        + "    {\"name\": \"net.minecraftforge:forge:" + id + "\"},\n"
        + "    {\"name\": \"net.minecraft:launchwrapper:1.12\"}\n"
        + "  ]\n"
        + "}\n").getBytes(StandardCharsets.UTF_8));

    Path profiles = Paths.get("launcher_profiles.json");
    if (Files.exists(profiles)) {
      String text = new String(Files.readAllBytes(profiles), StandardCharsets.UTF_8);
      Matcher matcher = Pattern.compile("\"profiles\"\\s*:\\s*\\{").matcher(text);
      if (matcher.find()) {
        boolean empty = text.substring(matcher.end()).trim().startsWith("}");
        String profile = "\"forge\": {\"name\": \"forge\", \"type\": \"custom\", \"lastVersionId\": \"" + id + "\"}";
        text = text.substring(0, matcher.end()) + profile + (empty ? "" : ", ") + text.substring(matcher.end());
        Files.write(profiles, text.getBytes(StandardCharsets.UTF_8));
      }
    }
    System.out.println("Installed Forge " + id + " for Minecraft " + minecraft);
  }
}
