/*
 * Holds one addon as the back end sends it: an identifier with an id and a name, whether it starts
 * enabled, and its download URL. It has only getters, so Gson-style reflection fills its fields.
 */
package net.lanbevel.protocol.addon;

/**
 * An addon as the back end describes it.
 */
public final class Addon {

  private Identifier id;
  private boolean defaultEnabled;
  private String downloadUrl;

  public Addon() {
  }

  public Identifier id() {
    return this.id;
  }

  public boolean defaultEnabled() {
    return this.defaultEnabled;
  }

  public String downloadUrl() {
    return this.downloadUrl;
  }

  public static final class Identifier {

    private String id;
    private String name;

    public String id() {
      return this.id;
    }

    public String name() {
      return this.name;
    }
  }
}
