// Host stand-in.
package net.minecraft.world.level.material;
public final class MapColor {
    public static final MapColor NONE = new MapColor(0), GRASS = new MapColor(0x7FB238), SAND = new MapColor(0xF7E9A3),
        STONE = new MapColor(0x707070), WATER = new MapColor(0x4040FF);
    public final int col;
    private MapColor(int col) { this.col = col; }
}
