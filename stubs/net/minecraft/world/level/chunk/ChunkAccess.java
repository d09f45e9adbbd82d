// Host stand-in.
package net.minecraft.world.level.chunk;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;
public abstract class ChunkAccess {
    public abstract ChunkPos getPos();
    public abstract ChunkStatus getPersistedStatus();
    public abstract LevelChunkSection[] getSections();
}
