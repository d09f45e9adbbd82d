/*
 * Holds the shared logger and builds database file names by joining kind and name, replacing any
 * character but letters, digits, dot, underscore or hyphen with an underscore.
 */
package net.priridex.immersive_worldmap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ImmersiveWorldmap {
  public static final Logger LOGGER = LoggerFactory.getLogger("immersive_worldmap");

  private ImmersiveWorldmap() {}

  /** Such as multiplayer_play.example.net_25565.db. */
  public static String databaseName(String kind, String name) {
    return (kind + "_" + name).replaceAll("[^A-Za-z0-9._-]", "_") + ".db";
  }
}
