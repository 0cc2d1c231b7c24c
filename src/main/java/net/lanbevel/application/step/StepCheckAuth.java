/*
 * Runs as an application step that resolves the mod credentials, stores them in the shared
 * application context and publishes them as system properties. run delegates the lookup to the
 * static ApplicationGuiceModule.createModProperty; the private readModProperty, isModPropertyValid
 * and createModProperty here follow the same file and backend logic but build no branch value and
 * log some failures. For PRODUCTION credentials the step also removes the credentials file under
 * the Minecraft directory, then reports its end percentage and returns true.
 */
package net.lanbevel.application.step;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import net.lanbevel.application.ApplicationContext;
import net.lanbevel.application.ApplicationStep;
import net.lanbevel.application.ModApplication;
import net.lanbevel.application.guice.ApplicationGuiceModule;
import net.lanbevel.application.util.Log;
import net.lanbevel.protocol.mod.ModProperty;
import net.lanbevel.protocol.version.DestinationType;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class StepCheckAuth extends ApplicationStep {

  /**
   * Passes the progress range, from startPercentage to endPercentage, straight to ApplicationStep.
   */
  public StepCheckAuth(
      ModApplication modApplication,
      ApplicationContext applicationContext,
      int startPercentage,
      int endPercentage
  ) {
    super(modApplication, applicationContext, startPercentage, endPercentage);
  }

  /**
   * Set on each run to that step's application and context, so static code can reach the last ones
   * run; null before any run.
   */
  public static ModApplication application;
  public static ApplicationContext context;


  @Override
  public boolean run() {
    StepCheckAuth.context = applicationContext;
    StepCheckAuth.application = modApplication;
    // Uses the static module method rather than this class's createModProperty; that version sets
    // a branch, dev by default, when it builds credentials itself.
    ModProperty modProperty = ApplicationGuiceModule.createModProperty();
    applicationContext.setModProperty(modProperty);


    // PRODUCTION credentials leave no file under the Minecraft directory. The lookup above reads a
    // path relative to the working directory instead; when both are one file, it is the user's own
    // and stays, as a failed check also gives PRODUCTION.
    if(modProperty.destinationType().equals(DestinationType.PRODUCTION)) {
      File file = new File(applicationContext.getMinecraftDirectory(), "LanbeVel/mod-credentials.properties");

      // Both sides are made absolute and normalized so that, e.g., a Minecraft directory equal to
      // the working directory, or given as ./, still matches.
      if(file.exists() && !file.toPath().toAbsolutePath().normalize().equals(MOD_PROPERTY_PATH.toAbsolutePath().normalize())) {
        file.delete();
      }
    }

    System.setProperty("xmod.name", modProperty.name());
    System.setProperty("xmod.password", modProperty.password());
    setStatus(null, endPercentage);
    return true;
  }
  /**
   * Relative to the working directory, the same path createModProperty reads.
   */
  private static final Path MOD_PROPERTY_PATH = Paths.get("LanbeVel/mod-credentials.properties");
  private static final String WEB_BACKEND_PRODUCTION_URL = "https://api.modbackend.example";

  /**
   * Same lookup as the module's readModProperty but builds no branch, and also logs read failures
   * through Log.
   */
  private ModProperty readModProperty() {
    Path path = Paths.get("mod-credentials.properties");
    ModProperty modProperty = ModProperty.createFromFile(path);

    if (path.toFile().exists()) {
      Path lanbeVelCredentialsPath = Paths.get("LanbeVel/mod-credentials.properties");

      if (lanbeVelCredentialsPath.toFile().exists()) {
        try (FileReader fileReader = new FileReader(lanbeVelCredentialsPath.toAbsolutePath().toFile())) {
          Properties properties = new Properties();
          properties.load(fileReader);

          modProperty = ModProperty.newBuilder()
              .withName(properties.getProperty("name"))
              .withPassword(properties.getProperty("password"))
              .withDestinationType(ModProperty.readDestinationType(properties))
              .build();

        } catch (IOException e) {
          e.printStackTrace();
          Log.info(e.getMessage());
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
   * Validates whatever readModProperty reads at call time: PRODUCTION passes at once, otherwise
   * the backend must answer true, ignoring case; a null body or IOException gives false.
   */
  private boolean isModPropertyValid() {
    ModProperty modProperty = readModProperty();

    if (modProperty.destinationType().equals(DestinationType.PRODUCTION)) return true;

    Request request = new Request.Builder().get()
        .addHeader(
            "Authorization",
            modProperty.name() + ":" + modProperty.password())
        .url("https://api.modbackend.example/api/v1/users/check")
        .build();

    try {
      Response response = new OkHttpClient().newBuilder().build().newCall(request).execute();
      ResponseBody responseBody = response.body();

      if (responseBody == null) return false;

      String data = responseBody.string();

      try {
        return Boolean.parseBoolean(data);
      } catch (Exception ignored) {
        Log.info(ignored.getMessage());
      }
    } catch (IOException e) {
      return false;
    }
    return false;
  }

  /**
   * A root file without LanbeVel/mod-credentials.properties keeps the createFromFile result
   * without validation. A missing root file always gives empty PRODUCTION credentials.
   */
  ModProperty createModProperty() {
    Path path = Paths.get("mod-credentials.properties");
    ModProperty modProperty = ModProperty.createFromFile(path);

    if (path.toFile().exists()) {
      Path lanbeVelCredentialsPath = Paths.get("LanbeVel/mod-credentials.properties");

      if (lanbeVelCredentialsPath.toFile().exists()) {
        try (FileReader fileReader = new FileReader(lanbeVelCredentialsPath.toAbsolutePath().toFile())) {
          Properties properties = new Properties();
          properties.load(fileReader);

          modProperty = ModProperty.newBuilder()
              .withName(properties.getProperty("name"))
              .withPassword(properties.getProperty("password"))
              .withDestinationType(ModProperty.readDestinationType(properties))
              .build();

          // The check re-reads the same LanbeVel file, so it validates the values just built;
          // failure leaves empty PRODUCTION credentials with no branch.
          if (!isModPropertyValid()) {
            modProperty = ModProperty.newBuilder()
                .withName("")
                .withPassword("")
                .withDestinationType(DestinationType.PRODUCTION)
                .build();
          }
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

    // Published even when a read failure kept the createFromFile result.
    System.setProperty("xmod.name", modProperty.name());
    System.setProperty("xmod.password", modProperty.password());

    return modProperty;
  }
}
