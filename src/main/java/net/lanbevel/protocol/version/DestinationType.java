/*
 * The two targets that a credentials file's destinationType may name.
 */
package net.lanbevel.protocol.version;

public enum DestinationType {
  PRODUCTION,
  DEVELOPMENT
}
