// Host stand-in.
package net.minecraft.world.level.chunk;
import java.util.*;
import java.util.stream.*;
import net.minecraft.core.*;
public interface PalettedContainerRO<T> {
    PackedData<T> pack(IdMap<T> registry, PalettedContainer.Strategy strategy);
    record PackedData<T>(List<T> paletteEntries, Optional<LongStream> storage) {}
}
