package net.lanbevel.application.data;

/**
 * The credentials that ApplicationGuiceModule and StepCheckAuth publish as xmod.name and
 * xmod.password, read each time they are asked for.
 */
public class ApplicationCredentials {

  public String getUsername() {
    return System.getProperty("xmod.name");
  }

  public String getPassword() {
    return System.getProperty("xmod.password");
  }
}
