package net.lanbevel.protocol.version;

/**
 * One library of a version, as the back end's versions list gives it.
 */
public final class Artifact {

  private String name;
  private String path;
  private String url;
  private String sha1;
  private long size;
  private String minecraftPath;

  public String name() {
    return this.name;
  }

  public String path() {
    return this.path;
  }

  public String url() {
    return this.url;
  }

  public String sha1() {
    return this.sha1;
  }

  public long size() {
    return this.size;
  }

  public String minecraftPath() {
    return this.minecraftPath;
  }
}
