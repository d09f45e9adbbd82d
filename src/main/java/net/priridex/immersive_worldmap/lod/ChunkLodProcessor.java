/*
 * Turns chunks into lod-0 map tiles on a background executor, stores them in the database and
 * builds coarser tiles on demand from four finer ones. processChunk snapshots the block states on
 * the caller's thread and queues a recording task. record skips unchanged hashes, stores the tile,
 * evicts cached ancestors up to lod 5 and notifies the listener. getTile reads through the tick
 * cache, then the database, then generate, which recurses through getTile for the children.
 * Viewport tasks outrank recordings and are dropped from the queue on shutdown, while queued
 * recordings still run.
 */
package net.priridex.immersive_worldmap.lod;

import java.sql.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.*;
import java.util.function.*;

import net.priridex.immersive_worldmap.database.*;
import net.priridex.immersive_worldmap.util.*;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.chunk.*;

/** A tile at lod L covers 2^L x 2^L chunks as 16 x 16 columns, x + z * 16: 256 heights, then 256 colours, 0 where none. */
public final class ChunkLodProcessor {
    /**
     * Lower numbers run first in PriorityThreadPoolExecutor, so mesh builds for the view overtake
     * queued recordings.
     */
    private static final int VIEWPORT_PRIORITY = 0, RECORDING_PRIORITY = 1;
    /**
     * Cached for keys that have no tile so repeated lookups skip the database. It is compared by
     * identity and handed out as null.
     */
    private static final int[] NO_TILE = {};
    /**
     * An entry unused for 1200 cache ticks is expired.
     */
    private static final TickLruCache<CacheKey, int[]> CACHE = new TickLruCache<>(60 * 20);
    /**
     * Estimated size of the section copies waiting in the queue: added on submit, subtracted when
     * the task starts.
     */
    private static final AtomicLong RECORDING_QUEUE_BYTES = new AtomicLong();
    private static volatile Consumer<CacheKey> invalidationListener = key -> {};
    /**
     * Null before start and after shutdown. Readers copy it into a local first, because shutdown
     * can clear it at any time.
     */
    public static volatile PriorityThreadPoolExecutor EXECUTOR;

    public record CacheKey(int chunkX, int chunkZ, String dimension, int lod) {
        /**
         * The arithmetic shift floors, so x = -2 and -1 share parent -1, and 0 and 1 share parent
         * 0. In child, bit 0 of index adds to x and bit 1 to z: index 3 of (5, 7) is (11, 15).
         */
        public CacheKey parent() { return new CacheKey(chunkX >> 1, chunkZ >> 1, dimension, lod + 1); }
        public CacheKey child(int index) { return new CacheKey(chunkX * 2 + (index & 1), chunkZ * 2 + (index >> 1), dimension, lod - 1); }
    }

    private ChunkLodProcessor() {}

    public static void setInvalidationListener(Consumer<CacheKey> listener) { invalidationListener = listener; }

    public static synchronized void start() {
        if (EXECUTOR == null) EXECUTOR = ThreadPoolUtil.createLowPriorityFixedThreadPool("ImmersiveWorldmap-Lod");
    }

    public static synchronized void shutdown() {
        PriorityThreadPoolExecutor executor = EXECUTOR;
        if (executor == null) return;
        // Cleared first so that new submissions are refused while the pool drains. Queued
        // recordings still run after shutdown, bounded by the one-minute wait.
        EXECUTOR = null;
        executor.cancelQueued(VIEWPORT_PRIORITY);
        executor.shutdown();
        try {
            executor.awaitTermination(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        CACHE.clear();
    }

    public static void processChunk(ChunkAccess chunk, Level level) {
        List<PalettedContainer<BlockState>> sections = new ArrayList<>();
        // Copies are taken so the worker reads a fixed snapshot while the game keeps changing the
        // chunk.
        for (LevelChunkSection section : chunk.getSections()) sections.add(section.getStates().copy());
        processChunk(new CacheKey(chunk.getPos().x, chunk.getPos().z, level.dimension().location().toString(), 0), sections, RECORDING_PRIORITY);
    }

    public static void processChunk(CacheKey key, List<PalettedContainer<BlockState>> sections, int priority) {
        PriorityThreadPoolExecutor executor = EXECUTOR;
        if (executor == null || executor.isShutdown()) return;
        // Counted as 4096 bytes per section (16 x 16 x 16 states).
        long bytes = sections.size() * 4096L;
        RECORDING_QUEUE_BYTES.addAndGet(bytes);
        ThreadPoolUtil.failOnError(executor.submit(priority, () -> {
            RECORDING_QUEUE_BYTES.addAndGet(-bytes);
            record(key, sections);
            return null;
        }));
    }

    private static void record(CacheKey key, List<PalettedContainer<BlockState>> sections) throws SQLException {
        ChunkLodDatabase db = DatabaseManager.getInstance();
        long hash = ChunkHash.of(sections);
        // The hash is compared before any work: an equal stored hash means the saved tile is
        // already current.
        if (db == null || db.hasChunkHash(key, hash)) return;
        int[] tile = new int[512];
        for (int i = 0; i < 256; i++) {
            // Scans each column from the top and stops at the first non-air block. Column i is x =
            // i & 15, z = i >> 4, and heights count from the bottom section, so local y 3 in
            // section 4 is height 67. A column without blocks keeps colour 0.
            for (int y = sections.size() * 16 - 1; y >= 0 && tile[256 + i] == 0; y--) {
                PalettedContainer<BlockState> section = sections.get(y >> 4);
                BlockState state = section == null ? null : section.get(i & 15, y & 15, i >> 4);
                if (state == null || state.isAir()) continue;
                tile[i] = y;
                // Forcing alpha makes even black non-zero, so 0 keeps meaning "no block".
                tile[256 + i] = 0xFF000000 | state.getBlock().defaultMapColor().col;
            }
        }
        db.storeTile(key, tile, hash);
        // Evicts this key and each cached ancestor up to lod 5, matching the coarser rows
        // storeTile just deleted.
        for (CacheKey stale = key; stale.lod() <= 5; stale = stale.parent()) CACHE.remove(stale);
        invalidationListener.accept(key);
    }

    public static int[] getTile(CacheKey key) throws SQLException {
        int[] tile = CACHE.get(key);
        ChunkLodDatabase db = DatabaseManager.getInstance();
        if (tile == null && db != null) {
            tile = db.loadTile(key);
            // Only a lod > 0 key with at least one lod-0 tile beneath it is generated. It is
            // stored with a null hash, so storing deletes nothing.
            if (tile == null && key.lod() > 0 && db.hasChunks(key) && (tile = generate(key)) != null) db.storeTile(key, tile, null);
            CACHE.put(key, tile == null ? NO_TILE : tile);
        }
        return tile == NO_TILE ? null : tile;
    }

    /** Each column is the highest of a 2 x 2 block of child columns. */
    private static int[] generate(CacheKey key) throws SQLException {
        int[] tile = null;
        for (int child = 0; child < 4; child++) {
            int[] source = getTile(key.child(child));
            if (source == null) continue;
            if (tile == null) tile = new int[512];
            for (int i = 0; i < 256; i++) {
                // Child bit 0 shifts the target 8 columns in x and bit 1 shifts it 8 in z, while
                // the source column is halved. Child 1, i = 37 (x 5, z 2) lands on x 10, z 1,
                // target 26.
                int target = (child & 1) * 8 + (i & 15) / 2 + ((child >> 1) * 8 + (i >> 4) / 2) * 16;
                // Empty source columns are skipped. An empty target takes the first coloured
                // column, and later ones replace it only when strictly higher, so ties keep the
                // earlier child.
                if (source[256 + i] != 0 && (tile[256 + target] == 0 || source[i] > tile[target])) {
                    tile[target] = source[i];
                    tile[256 + target] = source[256 + i];
                }
            }
        }
        // Null when none of the four children has a tile.
        return tile;
    }

    public static <T> CompletableFuture<T> submitViewportTask(Callable<T> task) {
        PriorityThreadPoolExecutor executor = EXECUTOR;
        // Returns a failed future rather than null when the pool is stopped.
        if (executor == null || executor.isShutdown()) return CompletableFuture.failedFuture(new CancellationException());
        return executor.submit(VIEWPORT_PRIORITY, task);
    }

    public static void clearQueuedViewportTasks() {
        PriorityThreadPoolExecutor executor = EXECUTOR;
        if (executor != null) executor.cancelQueued(VIEWPORT_PRIORITY);
    }

    public static void clearCache() { CACHE.clear(); }
    public static void pruneCache(Predicate<CacheKey> keep) { CACHE.removeIf(keep.negate()); }
    /**
     * Each cached tile weighs 16 bytes plus 4 per int, so the NO_TILE marker counts as 16.
     */
    public static long getColorCacheBytes() { return CACHE.weigh(tile -> 16 + tile.length * 4L); }
    public static long getRecordingQueueBytes() { return RECORDING_QUEUE_BYTES.get(); }
}
