/*
 * Holds a name and password for reaching a host, made through the public constructor or through a
 * builder whose with-methods return the builder for chaining. build passes the values held at that
 * moment, so a value never set stays null.
 */
package net.lanbevel.protocol.user;

/**
 * The name and password that a target host is reached with.
 */
public final class AuthUser {

  private String name;
  private String password;

  public AuthUser(String name, String password) {
    this.name = name;
    this.password = password;
  }

  public String name() {
    return this.name;
  }

  public String password() {
    return this.password;
  }

  public static AuthUserBuilder newBuilder() {
    return new AuthUserBuilder();
  }

  public static class AuthUserBuilder {

    private String name;
    private String password;

    AuthUserBuilder() {
    }

    public AuthUserBuilder withName(String name) {
      this.name = name;
      return this;
    }

    public AuthUserBuilder withPassword(String password) {
      this.password = password;
      return this;
    }

    public AuthUser build() {
      return new AuthUser(name, password);
    }
  }
}
