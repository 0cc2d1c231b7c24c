/*
 * Holds one versions-list entry as the back end sends it: build and Minecraft version, a URL with
 * its SHA-1, and the library artifacts. Its fields have getters only and are filled when the JSON
 * is read.
 */
package net.lanbevel.protocol.version;

import java.util.List;

/**
 * One entry of the back end's versions list.
 */
public final class Version {

  private String buildVersion;
  private String minecraftVersion;
  private String versionUrl;
  private String sha1;
  private List<Artifact> artifacts;

  public String buildVersion() {
    return this.buildVersion;
  }

  public String minecraftVersion() {
    return this.minecraftVersion;
  }

  public String versionUrl() {
    return this.versionUrl;
  }

  public String sha1() {
    return this.sha1;
  }

  public List<Artifact> artifacts() {
    return this.artifacts;
  }
}
