/*
 * Adapts a protocol-level addon to Addon: ID and name come from the delegate's id record, the
 * enabled flag starts from its default and then changes locally, and updating is a no-op.
 */
package net.lanbevel.application.addon;

import java.io.File;
import java.util.UUID;

public class ModAddon implements Addon {

  private net.lanbevel.protocol.addon.Addon delegate;
  private boolean enabled;

  public ModAddon(net.lanbevel.protocol.addon.Addon delegate) {
    this.delegate = delegate;
    this.enabled = delegate.defaultEnabled();
  }

  @Override
  public UUID getUniqueId() {
    // Throws IllegalArgumentException if the delegate's id string is not in UUID format.
    return UUID.fromString(delegate.id().id());
  }

  @Override
  public String getName() {
    return delegate.id().name();
  }

  @Override
  public boolean isEnabled() {
    return enabled;
  }

  @Override
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  @Override
  public boolean shouldUpdate(File addonFile, String mcVersion) {
    return false;
  }

  @Override
  public void update(File addonFile, String mcVersion) {
  }

  public net.lanbevel.protocol.addon.Addon getDelegate() {
    return delegate;
  }
}
