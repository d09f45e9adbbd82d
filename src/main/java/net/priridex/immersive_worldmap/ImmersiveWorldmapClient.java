/*
 * Client-side lifecycle for the world map: it starts and stops chunk recording and the per-server
 * database, and decides which cached LOD data outlives a closed map. Static fields hold where,
 * when and in which dimension the map was last closed. A throttled tick drops that retained data
 * once it goes stale. Open and close calls toggle the pooled buffers and page manager. The start
 * and shutdown calls bracket each world session.
 */
package net.priridex.immersive_worldmap;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import net.priridex.immersive_worldmap.database.DatabaseManager;
import net.priridex.immersive_worldmap.lod.ChunkLodProcessor;
import net.priridex.immersive_worldmap.lod.ServerChunkRecorder;
import net.priridex.immersive_worldmap.renderer.LodChunkMeshManager;
import net.priridex.immersive_worldmap.renderer.LodChunkPageManager;
import net.priridex.immersive_worldmap.renderer.LodChunkVisibilitySelector;
import net.priridex.immersive_worldmap.renderer.MapMemoryTracker;
import net.priridex.immersive_worldmap.util.PooledBytes;
import net.priridex.immersive_worldmap.util.TickLruCache;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import org.lwjgl.glfw.GLFW;

public final class ImmersiveWorldmapClient {
  public static final KeyMapping MAP_VIEWER_KEY =
      new KeyMapping("key.immersive_worldmap.open_lod_viewer", GLFW.GLFW_KEY_M, "category.immersive_worldmap");
  /**
   * Radius in blocks around the close position inside which retained data is kept, compared
   * squared against the player's horizontal offset.
   */
  private static final double RETENTION_RADIUS = 675;
  /**
   * nanoTime of the last close with a known player; 0 means no retention check is pending.
   */
  private static long closedAt;
  private static long lastMaintenance;
  private static double closedX;
  private static double closedZ;
  private static String closedDimension;
  private static boolean mapOpen;

  private ImmersiveWorldmapClient() {}

  public static void init() {
    // Routes each processor invalidation to the mesh manager, so cached meshes for that chunk, LOD
    // and dimension can be rebuilt.
    ChunkLodProcessor.setInvalidationListener(key ->
        LodChunkMeshManager.INSTANCE.invalidate(key.chunkX(), key.chunkZ(), key.lod(), key.dimension()));
  }

  public static void onClientTick() {
    // Runs every tick, ahead of the once-per-second throttle below.
    TickLruCache.tick();
    long now = System.nanoTime();
    if (now - lastMaintenance < TimeUnit.SECONDS.toNanos(1)) return;
    lastMaintenance = now;
    Minecraft mc = Minecraft.getInstance();
    if (!mapOpen && closedAt != 0 && mc.player != null && mc.level != null) {
      double dx = mc.player.getX() - closedX;
      double dz = mc.player.getZ() - closedZ;
      boolean expired = now - closedAt >= TimeUnit.MINUTES.toNanos(5);
      boolean dimensionChanged = !mc.level.dimension().location().toString().equals(closedDimension);
      // Squared comparison avoids a square root, e.g. dx=600, dz=400 gives 520000 > 455625 (675²),
      // so the data is dropped.
      boolean movedFar = dx * dx + dz * dz > RETENTION_RADIUS * RETENTION_RADIUS;
      if (expired || dimensionChanged || movedFar) {
        // The data kept after closing the map is no longer useful; drop it.
        LodChunkPageManager.INSTANCE.clear();
        LodChunkMeshManager.INSTANCE.prune(ignored -> false);
        ChunkLodProcessor.clearCache();
        // Cleared so this cleanup is not repeated every second afterwards.
        closedAt = 0;
      }
    }
    MapMemoryTracker.update();
  }

  public static void onMapOpened() {
    mapOpen = true;
    // Reopening cancels any pending expiry of retained data.
    closedAt = 0;
    PooledBytes.setActive(true);
    LodChunkPageManager.INSTANCE.setActive(true);
  }

  public static void onMapClosed() {
    PooledBytes.setActive(false);
    LodChunkVisibilitySelector.reset();
    ChunkLodProcessor.clearQueuedViewportTasks();
    LodChunkPageManager.INSTANCE.setActive(false);
    mapOpen = false;
    Minecraft mc = Minecraft.getInstance();
    // Without a player or level the predicate keeps nothing and no close position is recorded, so
    // no later expiry check runs.
    Predicate<ChunkLodProcessor.CacheKey> keep = ignored -> false;
    if (mc.player != null && mc.level != null) {
      closedX = mc.player.getX();
      closedZ = mc.player.getZ();
      closedDimension = mc.level.dimension().location().toString();
      closedAt = System.nanoTime();
      // Entries from other dimensions are pruned now; same-dimension ones wait for the tick check.
      keep = key -> key.dimension().equals(closedDimension);
    }
    LodChunkMeshManager.INSTANCE.prune(keep);
    ChunkLodProcessor.pruneCache(keep);
  }

  public static boolean shouldRecordChunks() {
    // Client-side recording runs only while the server recorder is not running.
    return !ServerChunkRecorder.isRunning();
  }

  public static void start() {
    closedAt = 0;
    LodChunkVisibilitySelector.reset();
    LodChunkMeshManager.INSTANCE.clear();
    if (shouldRecordChunks()) {
      // The previous processor and database are shut down before the new database path is
      // initialized.
      ChunkLodProcessor.shutdown();
      DatabaseManager.shutdown();
      ServerData server = Minecraft.getInstance().getCurrentServer();
      // With no current server the name is built from "unknown" and "world"; otherwise from
      // "multiplayer" and the server address, giving one database per server.
      String name = server == null ? ImmersiveWorldmap.databaseName("unknown", "world")
          : ImmersiveWorldmap.databaseName("multiplayer", server.ip);
      Path dbPath = Minecraft.getInstance().gameDirectory.toPath().resolve("immersiveworldmap").resolve(name);
      DatabaseManager.initialize(dbPath);
      ChunkLodProcessor.start();
    }
  }

  public static void shutdown() {
    closedAt = 0;
    mapOpen = false;
    PooledBytes.setActive(false);
    LodChunkPageManager.INSTANCE.setActive(false);
    LodChunkVisibilitySelector.reset();
    ChunkLodProcessor.clearQueuedViewportTasks();
    // Mirrors start: the processor and database are closed only when the client was the one
    // recording.
    if (shouldRecordChunks()) {
      ChunkLodProcessor.shutdown();
      DatabaseManager.shutdown();
    }
    LodChunkMeshManager.INSTANCE.clear();
  }
}
