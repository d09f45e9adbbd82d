// Host stand-in.
package net.minecraft.world.level.block;
import net.minecraft.world.level.material.*;
public class Blocks {
    public static final Block AIR = new Block("minecraft:air", MapColor.NONE), STONE = new Block("minecraft:stone", MapColor.STONE),
        GRASS_BLOCK = new Block("minecraft:grass_block", MapColor.GRASS), SAND = new Block("minecraft:sand", MapColor.SAND),
        WATER = new Block("minecraft:water", MapColor.WATER);
}
