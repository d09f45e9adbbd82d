// Host stand-in.
package net.minecraft.world.level.chunk.status;
public class ChunkStatus {
    public static final ChunkStatus EMPTY = new ChunkStatus(), FULL = new ChunkStatus();
    /**
     * Other names give EMPTY; the game returns the named status.
     */
    public static ChunkStatus byName(String name) { return name.equals("minecraft:full") ? FULL : EMPTY; }
}
