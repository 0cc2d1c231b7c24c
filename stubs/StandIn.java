// STAND-IN, not the real services: one small server for every host that the installer talks to and
// that can't be reached here. It plays the mod's back end (api.modbackend.example), the addon vendor
// (api.modvendor.example, server2.modvendor.example), the mod host (api.modhost.example,
// server1.modhost.example, installers.modhost.example), the assets service
// (api.assets-service.example, server1.assets-service.example) and Mojang's piston-meta.mojang.com.
// Every answer is built from the data set in stubs/data (stand-in.properties and the files of
// data/assets), which is read again for each request; every hash, size, jar, zip and tar is computed.
// It listens on 127.0.0.1: HTTPS on 443, 5200 and 8051 with a key store that it makes with keytool,
// HTTP on 80, and logs each request. Run: java stubs/StandIn.java stubs (as root, for ports 80 and 443).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.tools.ToolProvider;

public class StandIn {

  static final char[] PASSWORD = "changeit".toCharArray();
  /** One fixed entry time, so that the same data always gives the same bytes and hashes. */
  static final long ENTRY_TIME = 946684800000L;
  static final String VENDOR = "https://api.modvendor.example";
  static final String ADDON_HOST = "https://server2.modvendor.example:5200";

  static Path stubs;
  static Path data;
  static Path work;
  /** Bulks that the assets service was asked to make, by the hash code of their asset list. */
  static final Map<Integer, List<String>> BULKS = new ConcurrentHashMap<>();
  /** Paths whose next request fails with the given status (POST /stand-in/fail). */
  static final Map<String, Integer> FAILURES = new ConcurrentHashMap<>();

  record Answer(int status, byte[] body) {
    static Answer of(String text) {
      return new Answer(200, text.getBytes(StandardCharsets.UTF_8));
    }

    static Answer notFound() {
      return new Answer(404, "not found".getBytes(StandardCharsets.UTF_8));
    }
  }

  public static void main(String[] args) throws Exception {
    stubs = Paths.get(args.length > 0 ? args[0] : "stubs").toAbsolutePath();
    data = stubs.resolve("data");
    work = stubs.resolve("work");
    Files.createDirectories(work);
    makeKeyStores();
    if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", work.resolve("forge").toString(),
        stubs.resolve("forge/ForgeInstaller.java").toString()) != 0) {
      throw new IllegalStateException("the Forge installer stand-in does not compile");
    }

    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(work.resolve("keystore.p12").toFile())) {
      keyStore.load(in, PASSWORD);
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keyStore, PASSWORD);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keyManagers.getKeyManagers(), null, null);
    for (int port : new int[] {443, 5200, 8051}) {
      HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      https.setHttpsConfigurator(new HttpsConfigurator(ssl));
      serve(https);
    }
    serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0));
    System.out.println("stand-in ready");
  }

  static void serve(HttpServer server) {
    server.createContext("/", StandIn::handle);
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
  }

  /** A key pair for every host name of stubs/hosts, and a trust store that holds its certificate. */
  static void makeKeyStores() throws Exception {
    if (Files.exists(work.resolve("truststore.jks"))) {
      return;
    }
    String names = Files.readAllLines(stubs.resolve("hosts")).stream()
        .filter(line -> !line.startsWith("#") && !line.isBlank())
        .map(line -> "dns:" + line.trim().split("\\s+")[1])
        .collect(Collectors.joining(","));
    String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
    String keyStore = work.resolve("keystore.p12").toString();
    String certificate = work.resolve("stand-in.crt").toString();
    keytool(keytool, "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048",
        "-validity", "3650", "-dname", "CN=stand-in", "-ext", "SAN=" + names,
        "-keystore", keyStore, "-storetype", "PKCS12", "-storepass", "changeit");
    keytool(keytool, "-exportcert", "-alias", "stand-in", "-keystore", keyStore,
        "-storepass", "changeit", "-rfc", "-file", certificate);
    keytool(keytool, "-importcert", "-noprompt", "-alias", "stand-in", "-file", certificate,
        "-keystore", work.resolve("truststore.jks").toString(), "-storetype", "JKS", "-storepass", "changeit");
  }

  static void keytool(String... command) throws Exception {
    if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
      throw new IllegalStateException("keytool failed: " + String.join(" ", command));
    }
  }

  static void handle(HttpExchange exchange) throws IOException {
    String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
    String path = exchange.getRequestURI().getPath();
    Answer answer;
    try {
      Integer failure = FAILURES.remove(path);
      answer = failure != null
          ? new Answer(failure, "stand-in failure".getBytes(StandardCharsets.UTF_8))
          : route(exchange, host, path, query(exchange.getRequestURI().getRawQuery()));
    } catch (Exception exception) {
      exception.printStackTrace();
      answer = new Answer(500, String.valueOf(exception).getBytes(StandardCharsets.UTF_8));
    }
    exchange.sendResponseHeaders(answer.status(), answer.body().length == 0 ? -1 : answer.body().length);
    exchange.getResponseBody().write(answer.body());
    exchange.close();
    System.out.println(exchange.getRequestMethod() + " " + host + path + " " + answer.status());
  }

  static Map<String, String> query(String rawQuery) {
    Map<String, String> query = new LinkedHashMap<>();
    if (rawQuery != null) {
      for (String pair : rawQuery.split("&")) {
        String[] parts = pair.split("=", 2);
        query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
            parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
      }
    }
    return query;
  }

  static Answer route(HttpExchange exchange, String host, String path, Map<String, String> query) throws Exception {
    Properties properties = new Properties();
    try (Reader reader = Files.newBufferedReader(data.resolve("stand-in.properties"))) {
      properties.load(reader);
    }
    if (path.equals("/stand-in/fail")) {
      FAILURES.put(query.get("path"), Integer.parseInt(query.get("status")));
      return Answer.of("the next request to " + query.get("path") + " answers " + query.get("status"));
    }
    switch (host) {
      case "api.modbackend.example":
        return backend(exchange, properties, path, query);
      case "api.modvendor.example":
        return vendor(properties, path, query);
      case "server2.modvendor.example":
        return addons(properties, path);
      case "api.modhost.example":
        if (path.equals("/api/v1/addons/optifine/hashes")) {
          Map<String, Object> hashes = new TreeMap<>();
          for (String version : listed(properties, "optifine.")) {
            hashes.put(version, sha1(forgeOptifineJar(properties, version)));
          }
          return Answer.of(json(hashes));
        }
        return Answer.notFound();
      case "server1.modhost.example":
        Matcher optifine = Pattern.compile("/optifine/optifine-(.+)\\.jar").matcher(path);
        return optifine.matches() && properties.containsKey("optifine." + optifine.group(1))
            ? new Answer(200, forgeOptifineJar(properties, optifine.group(1))) : Answer.notFound();
      case "installers.modhost.example":
        String installer = properties.getProperty("forge." + path.replace("/forge/", ""));
        return installer == null ? Answer.notFound() : new Answer(200, forgeInstaller(installer.split(":")));
      case "api.assets-service.example":
        return assets(path);
      case "server1.assets-service.example":
        return bulks(exchange, path, query);
      case "piston-meta.mojang.com":
        return mojang(properties, path);
      default:
        return Answer.notFound();
    }
  }

  // ---- the mod's back end ----

  static Answer backend(HttpExchange exchange, Properties properties, String path, Map<String, String> query)
      throws Exception {
    boolean accountValid = isAccount(properties, exchange.getRequestHeaders().getFirst("Authorization"));
    if (path.equals("/api/v1/users/check")) {
      return Answer.of(String.valueOf(accountValid));
    }
    if (path.startsWith("/api/v1/versions/latest/")) {
      String destination = path.substring("/api/v1/versions/latest/".length());
      if (destination.equals("DEVELOPMENT") && !accountValid) {
        return new Answer(401, "unauthorized".getBytes(StandardCharsets.UTF_8));
      }
      List<Object> versions = new ArrayList<>();
      String key = "versions." + destination + "." + query.getOrDefault("branch", "dev");
      for (String entry : list(properties.getProperty(key))) {
        String minecraftVersion = entry.split(":")[0];
        String buildVersion = entry.split(":")[1];
        List<Object> artifacts = new ArrayList<>();
        for (String coordinate : list(properties.getProperty("libraries." + minecraftVersion))) {
          String[] parts = coordinate.split(":");
          String directory = parts[0].replace('.', '/') + "/" + parts[1] + "/" + parts[2];
          String name = parts[1] + "-" + parts[2] + ".jar";
          byte[] jar = libraryJar(coordinate);
          artifacts.add(map("name", name, "path", directory,
              "url", "https://api.modbackend.example/files/libraries/" + directory + "/" + name,
              "sha1", sha1(jar), "size", jar.length, "minecraftPath", coordinate));
        }
        versions.add(map("buildVersion", buildVersion, "minecraftVersion", minecraftVersion,
            "versionUrl", "http://backend.modvendor.example:8051/api/v1/mods/" + minecraftVersion + "/" + buildVersion + ".jar",
            "sha1", sha1(modJar(minecraftVersion, buildVersion)), "artifacts", artifacts));
      }
      return Answer.of(json(versions));
    }
    Matcher library = Pattern.compile("/files/libraries/(.+)/([^/]+)/([^/]+)/[^/]+\\.jar").matcher(path);
    if (library.matches()) {
      return new Answer(200, libraryJar(library.group(1).replace('/', '.') + ":" + library.group(2) + ":" + library.group(3)));
    }
    return Answer.notFound();
  }

  static boolean isAccount(Properties properties, String authorization) {
    if (authorization == null || !authorization.contains(":")) {
      return false;
    }
    String name = authorization.substring(0, authorization.indexOf(':'));
    String password = properties.getProperty("account." + name);
    return !name.isEmpty() && password != null && password.equals(authorization.substring(name.length() + 1));
  }

  static byte[] modJar(String minecraftVersion, String buildVersion) throws IOException {
    return jar("Minecraft-Version: " + minecraftVersion,
        "net/lanbevel/mod/LanbeVel.class", "LanbeVel " + buildVersion + " for Minecraft " + minecraftVersion);
  }

  static byte[] libraryJar(String coordinate) throws IOException {
    return jar(null, "library.txt", coordinate);
  }

  // ---- the addon vendor ----

  static Answer vendor(Properties properties, String path, Map<String, String> query) throws Exception {
    switch (path) {
      case "/api/v1/addons/installer/releases":
        Map<String, Object> optifine = new TreeMap<>();
        for (String version : listed(properties, "optifine.")) {
          optifine.put(version, VENDOR + "/api/v1/addons/optifine/download?version=" + version);
        }
        return Answer.of(json(map("optifine", optifine, "addons", new ArrayList<>())));
      case "/api/v1/addons/optifine/list":
        List<Object> list = new ArrayList<>();
        for (String version : listed(properties, "optifine.")) {
          list.add(map("version", version, "sha1", sha1(optifineJar(properties, version))));
        }
        return Answer.of(json(list));
      case "/api/v1/addons/optifine/download":
        String version = query.get("version");
        return properties.containsKey("optifine." + version)
            ? new Answer(200, optifineJar(properties, version)) : Answer.notFound();
      case "/api/v1/unusedversions/findAll":
        List<Object> unused = new ArrayList<>();
        for (String entry : list(properties.getProperty("unused"))) {
          unused.add(map("id", Long.parseLong(entry.split(":")[0]), "minecraftVersion", entry.split(":")[1]));
        }
        return Answer.of(json(unused));
      default:
        Matcher mod = Pattern.compile("/api/v1/mods/([^/]+)/(.+)\\.jar").matcher(path);
        return mod.matches() ? new Answer(200, modJar(mod.group(1), mod.group(2))) : Answer.notFound();
    }
  }

  static byte[] optifineJar(Properties properties, String version) throws IOException {
    return jar(null, "buildof.txt", properties.getProperty("optifine." + version),
        "optifine/OptiFineTweaker.class", "OptiFine " + version + " tweaker");
  }

  static byte[] forgeOptifineJar(Properties properties, String version) throws IOException {
    return jar(null, "buildof.txt", properties.getProperty("optifine." + version),
        "optifine/OptiFineForgeTweaker.class", "OptiFine " + version + " for Forge");
  }

  static Answer addons(Properties properties, String path) throws Exception {
    Matcher file = Pattern.compile("/api/v1/addons/files/([^/]+)/(.+)\\.jar").matcher(path);
    if (file.matches()) {
      return list(properties.getProperty("addon." + file.group(1) + ".versions")).contains(file.group(2))
          ? new Answer(200, addonJar(properties, file.group(1), file.group(2))) : Answer.notFound();
    }
    List<Object> entries = new ArrayList<>();
    for (String addonId : listed(properties, "addon.").stream().map(key -> key.split("\\.")[0]).distinct()
        .collect(Collectors.toList())) {
      String prefix = "addon." + addonId + ".";
      List<Object> versions = new ArrayList<>();
      for (String version : list(properties.getProperty(prefix + "versions"))) {
        versions.add(map("mcVersion", version, "hash", sha1(addonJar(properties, addonId, version)),
            "downloadUrl", ADDON_HOST + "/api/v1/addons/files/" + addonId + "/" + version + ".jar"));
      }
      Map<String, Object> entry = map("name", properties.getProperty(prefix + "name"),
          "description", Base64.getUrlEncoder().encodeToString(
              properties.getProperty(prefix + "description", "").getBytes(StandardCharsets.UTF_8)),
          "addonId", addonId, "author", properties.getProperty(prefix + "author"), "entries", versions);
      if (path.equals("/api/v1/addons/installer/" + addonId)) {
        return Answer.of(json(entry));
      }
      entries.add(entry);
    }
    return path.equals("/api/v1/addons/installer") ? Answer.of(json(entries)) : Answer.notFound();
  }

  static byte[] addonJar(Properties properties, String addonId, String version) throws IOException {
    return jar(null, "uuid.txt", addonId,
        "addon.txt", properties.getProperty("addon." + addonId + ".name") + " for Minecraft " + version);
  }

  // ---- the Forge installer ----

  /** The stand-in Forge installer (stubs/forge), with the Minecraft version and Forge id it installs. */
  static byte[] forgeInstaller(String[] installer) throws IOException {
    Map<String, byte[]> files = new TreeMap<>();
    try (Stream<Path> classes = Files.walk(work.resolve("forge"))) {
      for (Path file : classes.filter(Files::isRegularFile).collect(Collectors.toList())) {
        files.put(work.resolve("forge").relativize(file).toString(), Files.readAllBytes(file));
      }
    }
    return jar("Main-Class: ForgeInstaller", files,
        "install.properties", "minecraft=" + installer[0] + "\nid=" + installer[1] + "\n");
  }

  // ---- the assets service ----

  static Answer assets(String path) throws Exception {
    Path assets = data.resolve("assets");
    switch (path) {
      case "/api/v1/assets/list":
        List<Object> list = new ArrayList<>();
        for (String location : assetLocations()) {
          list.add(map("name", location.replaceFirst(".*/", ""), "location", location,
              "hash", sha1(Files.readAllBytes(assets.resolve(location))),
              "downloadUrl", "https://api.assets-service.example/api/v1/assets/files/" + location));
        }
        return Answer.of(json(list));
      case "/api/v1/assets/download":
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
          for (String location : assetLocations()) {
            ZipEntry entry = new ZipEntry(location);
            entry.setTime(ENTRY_TIME);
            out.putNextEntry(entry);
            out.write(Files.readAllBytes(assets.resolve(location)));
            out.closeEntry();
          }
        }
        return new Answer(200, zip.toByteArray());
      default:
        String location = path.replaceFirst("^/api/v1/assets/files/", "");
        return !location.equals(path) && assetLocations().contains(location)
            ? new Answer(200, Files.readAllBytes(assets.resolve(location))) : Answer.notFound();
    }
  }

  static List<String> assetLocations() throws IOException {
    Path assets = data.resolve("assets");
    try (Stream<Path> files = Files.walk(assets)) {
      return files.filter(Files::isRegularFile).map(file -> assets.relativize(file).toString().replace('\\', '/'))
          .sorted().collect(Collectors.toList());
    }
  }

  /** POST bulked/create keeps the posted assets under the hash code of their list; GET bulked/download gives them as a tar. */
  static Answer bulks(HttpExchange exchange, String path, Map<String, String> query) throws Exception {
    if (path.equals("/api/v1/assets/bulked/create") && exchange.getRequestMethod().equals("POST")) {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      int hashCode = 1;
      List<String> locations = new ArrayList<>();
      Matcher object = Pattern.compile("\\{([^{}]*)\\}").matcher(body);
      while (object.find()) {
        Map<String, String> asset = new LinkedHashMap<>();
        Matcher field = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:\\\\.|[^\"\\\\])*)\"|null)").matcher(object.group(1));
        while (field.find()) {
          asset.put(field.group(1), field.group(2) == null ? null : unescape(field.group(2)));
        }
        // As the installer's Asset.hashCode, and List.hashCode over the assets.
        hashCode = 31 * hashCode + Objects.hash(asset.get("name"), asset.get("location"), asset.get("hash"),
            asset.get("downloadUrl"));
        locations.add(asset.get("location"));
      }
      if (!assetLocations().containsAll(locations)) {
        return Answer.notFound();
      }
      BULKS.put(hashCode, locations);
      return Answer.of("created " + hashCode);
    }
    if (path.equals("/api/v1/assets/bulked/download")) {
      List<String> locations = BULKS.get(Integer.parseInt(query.get("hashCode")));
      if (locations == null) {
        return Answer.notFound();
      }
      ByteArrayOutputStream tar = new ByteArrayOutputStream();
      for (String location : locations) {
        byte[] content = Files.readAllBytes(data.resolve("assets").resolve(location));
        byte[] header = new byte[512];
        put(header, 0, location);
        put(header, 100, "0000644");
        put(header, 108, "0000000");
        put(header, 116, "0000000");
        put(header, 124, String.format("%011o", content.length));
        put(header, 136, String.format("%011o", ENTRY_TIME / 1000));
        header[156] = '0';
        put(header, 257, "ustar");
        put(header, 263, "00");
        Arrays.fill(header, 148, 156, (byte) ' ');
        int checksum = 0;
        for (byte value : header) {
          checksum += value & 0xff;
        }
        put(header, 148, String.format("%06o", checksum));
        header[155] = ' ';
        tar.write(header);
        tar.write(content);
        tar.write(new byte[(512 - content.length % 512) % 512]);
      }
      tar.write(new byte[1024]);
      return new Answer(200, tar.toByteArray());
    }
    return Answer.notFound();
  }

  static void put(byte[] header, int offset, String value) {
    byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
    System.arraycopy(bytes, 0, header, offset, bytes.length);
  }

  static String unescape(String value) {
    StringBuilder result = new StringBuilder();
    for (int index = 0; index < value.length(); index++) {
      char character = value.charAt(index);
      if (character != '\\') {
        result.append(character);
        continue;
      }
      char escaped = value.charAt(++index);
      if (escaped == 'u') {
        result.append((char) Integer.parseInt(value.substring(index + 1, index + 5), 16));
        index += 4;
      } else {
        result.append(escaped == 'n' ? '\n' : escaped == 't' ? '\t' : escaped == 'r' ? '\r' : escaped);
      }
    }
    return result.toString();
  }

  // ---- Mojang ----

  static Answer mojang(Properties properties, String path) throws Exception {
    Matcher versionJson = Pattern.compile("/v1/packages/[0-9a-f]+/(.+)\\.json").matcher(path);
    Matcher clientJar = Pattern.compile("/v1/client/(.+)\\.jar").matcher(path);
    List<String> versions = list(properties.getProperty("minecraft.versions"));
    if (versionJson.matches() && versions.contains(versionJson.group(1))) {
      String version = versionJson.group(1);
      byte[] client = clientJar(version);
      // Piston-meta's real version JSON also carries assetIndex, releaseTime, time and a downloads
      // block for each library, with path, hash, size and URL, and its client download points at
      // the jar's own hashed location. This stub gives only the fields built here, bare library
      // names and a client URL back on piston-meta by version name.
      return Answer.of(json(map("id", version, "type", "release", "mainClass", "net.minecraft.client.main.Main",
          "minecraftArguments", "--username ${auth_player_name} --version ${version_name} --gameDir ${game_directory}"
              + " --assetsDir ${assets_root} --assetIndex ${assets_index_name} --uuid ${auth_uuid}"
              + " --accessToken ${auth_access_token} --userType ${user_type}",
          "assets", version.substring(0, version.lastIndexOf('.')),
          "libraries", Arrays.asList(map("name", "com.mojang:authlib:1.5.21"), map("name", "com.google.code.gson:gson:2.2.4")),
          "downloads", map("client", map("url", "https://piston-meta.mojang.com/v1/client/" + version + ".jar",
              "sha1", sha1(client), "size", client.length)))));
    }
    if (clientJar.matches() && versions.contains(clientJar.group(1))) {
      return new Answer(200, clientJar(clientJar.group(1)));
    }
    return Answer.notFound();
  }

  static byte[] clientJar(String version) throws IOException {
    return jar(null, "net/minecraft/client/main/Main.class", "Minecraft " + version + " client",
        "version.txt", version);
  }

  // ---- helpers ----

  static List<String> list(String value) {
    return value == null || value.isBlank() ? new ArrayList<>() : Arrays.asList(value.trim().split("\\s*,\\s*"));
  }

  /** The rest of each key that starts with the prefix, sorted. */
  static List<String> listed(Properties properties, String prefix) {
    return properties.stringPropertyNames().stream().filter(key -> key.startsWith(prefix))
        .map(key -> key.substring(prefix.length())).sorted().collect(Collectors.toList());
  }

  static Map<String, Object> map(Object... keysAndValues) {
    Map<String, Object> map = new LinkedHashMap<>();
    for (int index = 0; index < keysAndValues.length; index += 2) {
      map.put((String) keysAndValues[index], keysAndValues[index + 1]);
    }
    return map;
  }

  static String json(Object value) {
    if (value == null || value instanceof Number || value instanceof Boolean) {
      return String.valueOf(value);
    }
    if (value instanceof Map<?, ?> map) {
      return map.entrySet().stream().map(entry -> json(entry.getKey()) + ": " + json(entry.getValue()))
          .collect(Collectors.joining(", ", "{", "}"));
    }
    if (value instanceof List<?> list) {
      return list.stream().map(StandIn::json).collect(Collectors.joining(", ", "[", "]"));
    }
    return "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  static String sha1(byte[] bytes) throws Exception {
    StringBuilder hex = new StringBuilder();
    for (byte value : MessageDigest.getInstance("SHA-1").digest(bytes)) {
      hex.append(String.format("%02x", value));
    }
    return hex.toString();
  }

  static byte[] jar(String manifest, String... namesAndTexts) throws IOException {
    return jar(manifest, new TreeMap<>(), namesAndTexts);
  }

  /** A jar of the given text entries and files, with a fixed entry time so that it hashes the same every time. */
  static byte[] jar(String manifest, Map<String, byte[]> files, String... namesAndTexts) throws IOException {
    Map<String, byte[]> entries = new LinkedHashMap<>();
    entries.put("META-INF/MANIFEST.MF", ("Manifest-Version: 1.0\r\n"
        + (manifest == null ? "" : manifest + "\r\n") + "\r\n").getBytes(StandardCharsets.UTF_8));
    for (int index = 0; index < namesAndTexts.length; index += 2) {
      entries.put(namesAndTexts[index], namesAndTexts[index + 1].getBytes(StandardCharsets.UTF_8));
    }
    entries.putAll(files);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(bytes)) {
      for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
        ZipEntry zipEntry = new ZipEntry(entry.getKey());
        zipEntry.setTime(ENTRY_TIME);
        out.putNextEntry(zipEntry);
        out.write(entry.getValue());
        out.closeEntry();
      }
    }
    return bytes.toByteArray();
  }
}
