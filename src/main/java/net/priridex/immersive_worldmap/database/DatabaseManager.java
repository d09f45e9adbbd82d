package net.priridex.immersive_worldmap.database;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;

import net.priridex.immersive_worldmap.ImmersiveWorldmap;

/** Holds the open LOD database, one at a time. */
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
        if (instance != null) instance.close();
        instance = null;
    }

    public static ChunkLodDatabase getInstance() { return instance; }
    public static boolean isInitialized() { return instance != null; }
}
