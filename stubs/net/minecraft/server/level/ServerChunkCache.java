// Host stand-in.
package net.minecraft.server.level;
import java.nio.file.Path;
import java.util.*;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.*;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
public class ServerChunkCache {
    public final ChunkMap chunkMap;
    private final ServerLevel level;
    private final Map<ChunkPos, LevelChunk> chunks = new HashMap<>();
    ServerChunkCache(ServerLevel level, Path regionFolder) { this.level = level; chunkMap = new ChunkMap(regionFolder); }
    public LevelChunk getChunkNow(int x, int z) { return chunks.get(new ChunkPos(x, z)); }
    /**
     * Ignores status and never reads saved data: a missing chunk is filled with fixed stone, sand,
     * grass and water terrain, whereas the game loads it from region files or runs world
     * generation.
     */
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        LevelChunk chunk = getChunkNow(x, z);
        if (chunk != null || !load) return chunk;
        chunks.put(new ChunkPos(x, z), chunk = new LevelChunk(level, new ChunkPos(x, z)));
        for (int i = 0; i < 256; i++) {
            int bx = x * 16 + (i & 15), bz = z * 16 + (i >> 4), top = 56 + Math.floorMod((bx >> 3) + (bz >> 3), 8);
            for (int y = -64; y <= Math.max(top, 60); y++) {
                chunk.setBlockState(new BlockPos(bx, y, bz), (y > top ? Blocks.WATER : y < top ? Blocks.STONE : top < 61 ? Blocks.SAND : Blocks.GRASS_BLOCK).defaultBlockState(), false);
            }
        }
        chunk.setLoaded(true);
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, level));
        return chunk;
    }
    /** Host hook: saves and unloads a chunk. */
    public void unload(int x, int z) {
        LevelChunk chunk = chunks.remove(new ChunkPos(x, z));
        chunkMap.save(chunk);
        chunk.setLoaded(false);
    }
}
