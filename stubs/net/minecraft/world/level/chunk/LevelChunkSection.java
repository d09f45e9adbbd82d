// Host stand-in.
package net.minecraft.world.level.chunk;
import net.minecraft.world.level.block.state.*;
public class LevelChunkSection {
    private final PalettedContainer<BlockState> states;
    public LevelChunkSection(PalettedContainer<BlockState> states) { this.states = states; }
    public PalettedContainer<BlockState> getStates() { return states; }
}
