// Host stand-in.
package net.minecraft.world.level.block.state;
import com.mojang.serialization.*;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.*;
public class BlockState {
    public static final Codec<BlockState> CODEC = new Codec<>() {
        public <T> DataResult<BlockState> parse(DynamicOps<T> ops, T input) {
            String name = ((CompoundTag) input).getString("Name");
            BlockState state;
            // Reads only Name, ignoring properties; unknown names throw rather than give an error
            // result.
            for (int id = 0; (state = Block.BLOCK_STATE_REGISTRY.byId(id)) != null; id++) if (state.getBlock().toString().equals(name)) return DataResult.success(state);
            throw new IllegalStateException("Unknown block " + name);
        }
    };
    private final Block block;
    public BlockState(Block block) { this.block = block; }
    public Block getBlock() { return block; }
    public boolean isAir() { return block == Blocks.AIR; }
}
