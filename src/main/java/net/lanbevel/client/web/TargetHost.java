/*
 * Holds a domain and an AuthUser, built through a Builder that writes into a prototype and copies
 * its two fields into a new TargetHost on create().
 */
package net.lanbevel.client.web;

import net.lanbevel.protocol.user.AuthUser;

public final class TargetHost {

  private String domain;
  private AuthUser user;

  private TargetHost(String domain, AuthUser user) {
    this.domain = domain;
    this.user = user;
  }

  public String domain() {
    return this.domain;
  }

  public static Builder newBuilder() {
    // Default prototype has an empty domain and the user from an empty AuthUser builder.
    TargetHost prototype = new TargetHost("", AuthUser.newBuilder().build());
    return TargetHost.newBuilder(prototype);
  }

  /**
   * The builder writes into the given prototype itself, not a copy; create() snapshots its fields,
   * so later builder calls leave already created hosts unchanged.
   */
  public static Builder newBuilder(TargetHost prototype) {
    return new Builder(prototype);
  }

  public static final class Builder {

    private final TargetHost prototype;

    private Builder(TargetHost prototype) {
      this.prototype = prototype;
    }

    public Builder withDomain(String domain) {
      this.prototype.domain = domain;
      return this;
    }

    public Builder withAuthUser(AuthUser user) {
      this.prototype.user = user;
      return this;
    }

    public TargetHost create() {
      return new TargetHost(this.prototype.domain, this.prototype.user);
    }
  }
}
