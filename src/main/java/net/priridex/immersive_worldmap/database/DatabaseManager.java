/*
 * Holds the open ChunkLodDatabase in a volatile static field. initialize closes any previous
 * database, creates the parent folder and opens the new one. shutdown closes it and sets the field
 * to null even when closing fails. A failed open is only logged, so getInstance then returns null
 * and callers must check.
 */
package net.priridex.immersive_worldmap.database;

import java.io.*;
import java.nio.file.*;
import java.sql.*;

import net.priridex.immersive_worldmap.*;

public final class DatabaseManager {
    private static volatile ChunkLodDatabase instance;

    private DatabaseManager() {}

    public static synchronized void initialize(Path path) {
        shutdown();
        try {
            Files.createDirectories(path.getParent());
            instance = new ChunkLodDatabase(path);
        } catch (IOException | SQLException e) {
            ImmersiveWorldmap.LOGGER.error("Failed to open the map database {}", path, e);
        }
    }

    public static synchronized void shutdown() {
        try {
            if (instance != null) instance.close();
        } catch (SQLException e) {
            ImmersiveWorldmap.LOGGER.error("Failed to close the map database", e);
        }
        instance = null;
    }

    public static ChunkLodDatabase getInstance() { return instance; }
    public static boolean isInitialized() { return instance != null; }
}
