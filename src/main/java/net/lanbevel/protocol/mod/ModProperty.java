package net.lanbevel.protocol.mod;

import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.lanbevel.protocol.version.DestinationType;

/**
 * Holds the name, password, branch and destination type, either read from a properties file
 * or filled with production defaults.
 */
public final class ModProperty {

  /**
   * Used to read the stored properties from a file.
   *
   * @param filePath the file to read from
   * @return the ModProperty created from the file, or the production defaults if the file does not
   *     exist or cannot be read.
   */
  public static ModProperty createFromFile(Path filePath) {
    if (Files.notExists(filePath)) {
      return createProductionProperty();
    }
    Properties properties = readProperties(filePath);
    if (properties == null) {
      return createProductionProperty();
    }

    // A missing name or password key leaves that field null, while a missing branch falls back to
    // "dev" and a missing or unknown destinationType to PRODUCTION, as the production defaults.
    return newBuilder().withName(properties.getProperty("name"))
        .withPassword(properties.getProperty("password"))
        .withBranch(properties.getProperty("branch", "dev"))
        .withDestinationType(
            readDestinationType(properties)
        )
        .build();
  }

  /**
   * The destination type that the properties name under destinationType; PRODUCTION, as in the
   * production defaults, when the key is missing or names no type.
   */
  public static DestinationType readDestinationType(Properties properties) {
    for (DestinationType destinationType : DestinationType.values()) {
      if (destinationType.name().equals(properties.getProperty("destinationType"))) {
        return destinationType;
      }
    }
    return DestinationType.PRODUCTION;
  }

  /**
   * Used to create the default property. This is used if the file does not exist.
   *
   * @return the mod property with empty credentials targeting production.
   */
  private static ModProperty createProductionProperty() {
    // Credentials are empty strings rather than null.
    return newBuilder()
        .withName("")
        .withPassword("")
        .withBranch(
            "dev"
        )
        .withDestinationType(DestinationType.PRODUCTION)
        .build();
  }

  /**
   * Used to read the properties from the file.
   *
   * @param filePath the file we want to read from
   * @return the read properties, null if reading failed
   */
  private static Properties readProperties(Path filePath) {
    Properties properties = new Properties();

    // On an IOException the stack trace is printed and null is returned.
    try (FileReader fileReader = new FileReader(filePath.toString())) {
      properties.load(fileReader);
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }

    return properties;
  }

  public static ModPropertyBuilder newBuilder() {
    return new ModPropertyBuilder();
  }

  /**
   * The new builder starts with all four current fields, so building from it leaves this instance
   * unchanged.
   */
  public ModPropertyBuilder toBuilder() {
    return new ModProperty.ModPropertyBuilder().withName(this.name).withPassword(this.password)
        .withBranch(this.branch).withDestinationType(this.destinationType);
  }

  private String name;
  private String password;
  private String branch;
  private DestinationType destinationType;


  public String name() {
    return this.name;
  }

  public String password() {
    return this.password;
  }

  public String branch() {
    return this.branch;
  }

  public DestinationType destinationType() {
    return this.destinationType;
  }

  public ModProperty() {
  }

  public ModProperty(String name, String password, String branch, DestinationType destinationType) {
    this.name = name;
    this.password = password;
    this.branch = branch;
    this.destinationType = destinationType;
  }

  public static class ModPropertyBuilder {

    private String name;
    private String password;
    private String branch;
    private DestinationType destinationType;

    ModPropertyBuilder() {
    }

    public ModPropertyBuilder withName(String name) {
      this.name = name;
      return this;
    }

    public ModPropertyBuilder withPassword(String password) {
      this.password = password;
      return this;
    }

    public ModPropertyBuilder withBranch(String branch) {
      this.branch = branch;
      return this;
    }

    public ModPropertyBuilder withDestinationType(DestinationType destinationType) {
      this.destinationType = destinationType;
      return this;
    }

    /**
     * No field is checked, so any field never set stays null.
     */
    public ModProperty build() {
      return new ModProperty(name, password, branch, destinationType);
    }

    @Override
    public String toString() {
      return "ModProperty.ModPropertyBuilder(name=" + this.name + ", password=" + this.password
          + ", branch=" + this.branch + ", destinationType=" + this.destinationType + ")";
    }
  }
}
