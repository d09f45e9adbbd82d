/*
 * Records fully generated chunks of an integrated server into a per-world database through
 * ChunkLodProcessor. start opens the database and processor, then sets recordingServer, which
 * every other method checks by identity before acting; stop shuts both down and clears it. Block
 * edits made on the server thread put the chunk in DIRTY_CHUNKS with the time of its first
 * unrecorded change. tick re-processes a chunk once that stamp is a second old, while record,
 * including a record triggered by unloading a dirty chunk, processes it immediately and drops the
 * stamp.
 */
package net.priridex.immersive_worldmap.lod;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.priridex.immersive_worldmap.ImmersiveWorldmap;
import net.priridex.immersive_worldmap.database.DatabaseManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Records fully generated chunks of the integrated server on the server thread. Changed chunks are recorded again
 * once they have been dirty for the update interval, or when they unload.
 */
public final class ServerChunkRecorder {
    /**
     * One second: an entry stamped at time t is processed by the first tick that runs at or after
     * t plus 1,000,000,000 ns.
     */
    private static final long UPDATE_INTERVAL_NANOS = 1_000_000_000L;
    /**
     * Volatile so that checks made off the server thread, in isRunning and record, see start and
     * stop.
     */
    private static volatile MinecraftServer recordingServer;
    /**
     * Maps each dirty chunk to the System.nanoTime of its first change since it was last recorded;
     * it is mutated from record, markDirty, tick and stop.
     */
    private static final Map<DirtyChunk, Long> DIRTY_CHUNKS = new HashMap<>();

    /**
     * Record equality on level and position lets a freshly built key find the stored entry.
     */
    private record DirtyChunk(ServerLevel level, ChunkPos pos) {}

    private ServerChunkRecorder() {}

    public static boolean isRunning() {
        return recordingServer != null;
    }

    public static void start(MinecraftServer server) {
        // Dedicated servers return before recordingServer is set, so every other method stays
        // inactive for them.
        if (server.isDedicatedServer()) return;
        // normalize drops "." segments, so a root like "saves/World/." still yields "World" as the
        // file name.
        String world = server.getWorldPath(LevelResource.ROOT).normalize().getFileName().toString();
        Path dbPath = server.getServerDirectory()
            .resolve("immersiveworldmap")
            .resolve(ImmersiveWorldmap.databaseName("singleplayer", world));
        DatabaseManager.initialize(dbPath);
        ChunkLodProcessor.start();
        // Assigned last, so record accepts no chunk before the database and processor are started.
        recordingServer = server;
    }

    public static void record(ChunkAccess chunk, ServerLevel level) {
        // Chunks from another server, or not yet at FULL status, are ignored.
        if (recordingServer != level.getServer() || chunk.getPersistedStatus() != ChunkStatus.FULL) return;
        if (!level.getServer().isSameThread()) {
            // Off-thread calls are queued onto the server thread, where every check runs again.
            level.getServer().execute(() -> record(chunk, level));
            return;
        }
        // Clearing the dirty stamp keeps tick from processing the same chunk a second time.
        DIRTY_CHUNKS.remove(new DirtyChunk(level, chunk.getPos()));
        ChunkLodProcessor.processChunk(chunk, level);
    }

    public static void markDirty(LevelChunk chunk, ServerLevel level) {
        if (recordingServer == level.getServer() && level.getServer().isSameThread()) {
            DIRTY_CHUNKS.putIfAbsent(new DirtyChunk(level, chunk.getPos()), System.nanoTime());
        }
    }

    public static void unload(LevelChunk chunk, ServerLevel level) {
        // Clean chunks were already recorded when they loaded, so only dirty ones are recorded
        // again on unload.
        if (recordingServer == level.getServer() && DIRTY_CHUNKS.containsKey(new DirtyChunk(level, chunk.getPos()))) {
            record(chunk, level);
        }
    }

    public static void tick(MinecraftServer server) {
        if (recordingServer != server) return;
        long now = System.nanoTime();
        Iterator<Map.Entry<DirtyChunk, Long>> iterator = DIRTY_CHUNKS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<DirtyChunk, Long> entry = iterator.next();
            if (now - entry.getValue() < UPDATE_INTERVAL_NANOS) continue;
            DirtyChunk dirty = entry.getKey();
            // The entry is removed before lookup; if getChunkNow finds no loaded chunk, nothing is
            // processed.
            iterator.remove();
            LevelChunk chunk = dirty.level().getChunkSource().getChunkNow(dirty.pos().x, dirty.pos().z);
            if (chunk != null) ChunkLodProcessor.processChunk(chunk, dirty.level());
        }
    }

    public static void stop(MinecraftServer server) {
        if (recordingServer != server) return;
        // Processor first, then database, then the map and the server reference.
        ChunkLodProcessor.shutdown();
        DatabaseManager.shutdown();
        DIRTY_CHUNKS.clear();
        recordingServer = null;
    }
}
