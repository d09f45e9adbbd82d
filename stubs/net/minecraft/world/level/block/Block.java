// Host stand-in.
package net.minecraft.world.level.block;
import java.util.*;
import net.minecraft.core.IdMap;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
public class Block {
    private static final List<BlockState> STATES = new ArrayList<>();
    public static final IdMap<BlockState> BLOCK_STATE_REGISTRY = new IdMap<>() {
        public int getId(BlockState state) { return STATES.indexOf(state); }
        public BlockState byId(int id) { return id < STATES.size() ? STATES.get(id) : null; }
    };
    private final String name;
    private final MapColor mapColor;
    private final BlockState defaultState = new BlockState(this);
    /**
     * Each block registers exactly one state here, whereas the game registers one per combination
     * of block properties.
     */
    public Block(String name, MapColor mapColor) { this.name = name; this.mapColor = mapColor; STATES.add(defaultState); }
    public static int getId(BlockState state) { return BLOCK_STATE_REGISTRY.getId(state); }
    public BlockState defaultBlockState() { return defaultState; }
    public MapColor defaultMapColor() { return mapColor; }
    public String toString() { return name; }
}
