// Host stand-in.
package net.minecraft.world.level.chunk;
import net.minecraft.world.level.block.state.BlockState;
public record LevelChunkSection(PalettedContainer<BlockState> getStates) {}
