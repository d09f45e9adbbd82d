// Host stand-in.
package net.minecraft.world.level.chunk;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final ChunkPos pos;
    private final LevelChunkSection[] sections;
    private boolean loaded;
    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level; this.pos = pos; sections = new LevelChunkSection[level.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection(new PalettedContainer<>(Blocks.AIR.defaultBlockState()));
    }
    public Level getLevel() { return level; }
    public ChunkPos getPos() { return pos; }
    public ChunkStatus getPersistedStatus() { return ChunkStatus.FULL; }
    public LevelChunkSection[] getSections() { return sections; }
    public void setLoaded(boolean loaded) { this.loaded = loaded; }
    /**
     * Only writes the section array and ignores isMoving; unlike the game it skips heightmaps,
     * lighting, block entities and dirty marking.
     */
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        BlockState previous = sections[level.getSectionIndexFromSectionY(pos.getY() >> 4)].getStates().getAndSet(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
        return previous == state ? null : previous;
    }
}
