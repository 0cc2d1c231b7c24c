package net.lanbevel.protocol.addon.optifine;

/**
 * One entry of the OptiFine list: a Minecraft version and the SHA-1 of its OptiFine jar.
 */
public final class Optifine {

  private String version;
  private String sha1;

  public String version() {
    return this.version;
  }

  public String sha1() {
    return this.sha1;
  }
}
