// Host stand-in.
package net.minecraft.world.level;
public class ChunkPos {
    public final int x, z;
    public ChunkPos(int x, int z) { this.x = x; this.z = z; }
    public boolean equals(Object other) { return other instanceof ChunkPos pos && pos.x == x && pos.z == z; }
    public int hashCode() { return 31 * x + z; }
}
