/*
 * Builds shared services: a Gson for readable output, a TargetHost for the web backend, and the
 * mod credentials. Credentials come from mod-credentials.properties in the working directory,
 * optionally replaced by LanbeVel/mod-credentials.properties, and credentials read from that
 * LanbeVel file or from a lone root file are checked against the backend before use.
 * createTargetHost calls createModProperty, so building a host can read files, send a request and
 * set the credential system properties.
 */
package net.lanbevel.application.guice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import net.lanbevel.client.web.TargetHost;
import net.lanbevel.protocol.mod.ModProperty;
import net.lanbevel.protocol.user.AuthUser;
import net.lanbevel.protocol.version.DestinationType;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ApplicationGuiceModule {

  private static final String WEB_BACKEND_PRODUCTION_URL = "https://api.modbackend.example";

  /**
   * Null fields are written rather than skipped, and characters such as < and & are left
   * unescaped.
   */
  public static Gson createGson() {
    return new GsonBuilder()
        .disableHtmlEscaping()
        .serializeNulls()
        .setPrettyPrinting()
        .create();
  }

  /**
   * The domain is the backend base URL with a trailing slash, authenticated with the name and
   * password from createModProperty.
   */
  public static TargetHost createTargetHost() {
    ModProperty modProperty = createModProperty();
    AuthUser authUser = AuthUser.newBuilder()
        .withName(modProperty.name())
        .withPassword(modProperty.password())
        .build();
    return TargetHost.newBuilder()
        .withDomain(WEB_BACKEND_PRODUCTION_URL + "/")
        .withAuthUser(authUser)
        .create();
  }

  /**
   * Starts from the root mod-credentials.properties. Only when that file exists can
   * LanbeVel/mod-credentials.properties override it, with branch defaulting to dev. Without the
   * root file, empty credentials with PRODUCTION are returned.
   */
  private static ModProperty readModProperty() {
    Path path = Paths.get("mod-credentials.properties");
    ModProperty modProperty = ModProperty.createFromFile(path);

    if(path.toFile().exists()) {
      Path lanbeVelCredentialsPath = Paths.get("LanbeVel/mod-credentials.properties");

      if(lanbeVelCredentialsPath.toFile().exists()) {
        try (FileReader fileReader = new FileReader(lanbeVelCredentialsPath.toAbsolutePath().toFile())) {
          Properties properties = new Properties();
          properties.load(fileReader);

          // A missing or unknown destinationType gives PRODUCTION.
          modProperty = ModProperty.newBuilder()
              .withName(properties.getProperty("name"))
              .withPassword(properties.getProperty("password"))
              .withDestinationType(ModProperty.readDestinationType(properties))
              .withBranch(properties.getProperty("branch", "dev"))
              .build();

        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    } else {
      modProperty = ModProperty.newBuilder()
          .withName("")
          .withPassword("")
          .withDestinationType(DestinationType.PRODUCTION)
          .build();
    }
    return modProperty;
  }

  /**
   * Re-reads the credentials through readModProperty instead of taking them as an argument, so the
   * check covers whatever files exist at call time. PRODUCTION passes without a request; otherwise
   * the backend's answer decides.
   */
  private static boolean isModPropertyValid() {

    ModProperty modProperty = readModProperty();

    if(modProperty.destinationType().equals(DestinationType.PRODUCTION)) return true;

    // Sends name and password joined by a colon, e.g. bob and pw give bob:pw, as the Authorization
    // header.
    Request request = new Request.Builder().get()
        .addHeader(
            "Authorization",
            modProperty.name() + ":" + modProperty.password())
        .url("https://api.modbackend.example/api/v1/users/check")
        .build();

    try {
      Response response = new OkHttpClient().newBuilder().build().newCall(request).execute();
      ResponseBody responseBody = response.body();

      if(responseBody == null) return false;

      String data = responseBody.string();

      try {
        // Only a body equal to true, ignoring case, passes; false, yes or an empty body all give
        // false.
        return Boolean.parseBoolean(data);
      } catch (Exception ignored) {
      }
    } catch (IOException e) {
      // A network or read failure counts as invalid, which makes createModProperty fall back to
      // empty PRODUCTION credentials.
      return false;
    }
    return false;
  }

  /**
   * Reads the same two files as readModProperty, then validates. When both files exist the check
   * sees the LanbeVel file's values; when only the root file exists it sees the createFromFile
   * result. A failed check replaces the credentials with empty PRODUCTION ones on branch dev.
   */
  public static ModProperty createModProperty() {
    Path path = Paths.get("mod-credentials.properties");
    ModProperty modProperty = ModProperty.createFromFile(path);

    if(path.toFile().exists()) {
      Path lanbeVelCredentialsPath = Paths.get("LanbeVel/mod-credentials.properties");

      if(lanbeVelCredentialsPath.toFile().exists()) {
        try (FileReader fileReader = new FileReader(lanbeVelCredentialsPath.toAbsolutePath().toFile())) {
          Properties properties = new Properties();
          properties.load(fileReader);

          modProperty = ModProperty.newBuilder()
              .withName(properties.getProperty("name"))
              .withPassword(properties.getProperty("password"))
              .withDestinationType(ModProperty.readDestinationType(properties))
              .withBranch(properties.getProperty("branch", "dev"))
              .build();

          if(!isModPropertyValid()) {
            modProperty = ModProperty.newBuilder()
                .withName("")
                .withPassword("")
                .withDestinationType(DestinationType.PRODUCTION)
                .withBranch("dev")
                .build();
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
      } else if(!isModPropertyValid()) {
        modProperty = ModProperty.newBuilder()
            .withName("")
            .withPassword("")
            .withDestinationType(DestinationType.PRODUCTION)
            .withBranch("dev")
            .build();
      }
    } else if(!isModPropertyValid()){
      modProperty = ModProperty.newBuilder()
          .withName("")
          .withPassword("")
          .withDestinationType(DestinationType.PRODUCTION)
          .withBranch("dev")
          .build();
    }

    // Publishes the chosen name and password for code that reads the xmod system properties.
    System.setProperty("xmod.name", modProperty.name());
    System.setProperty("xmod.password", modProperty.password());

    return modProperty;
  }
}
