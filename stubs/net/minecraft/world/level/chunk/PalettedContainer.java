// Host stand-in.
package net.minecraft.world.level.chunk;
import com.mojang.serialization.*;
import java.util.*;
import java.util.stream.*;
import net.minecraft.core.IdMap;
import net.minecraft.nbt.*;
@SuppressWarnings("unchecked")
public class PalettedContainer<T> implements PalettedContainerRO<T> {
    private final Object[] values;
    public enum Strategy { SECTION_STATES }
    public PalettedContainer(T value) { Arrays.fill(values = new Object[4096], value); }
    private PalettedContainer(Object[] values) { this.values = values; }
    public T get(int x, int y, int z) { return (T) values[y << 8 | z << 4 | x]; }
    public T getAndSet(int x, int y, int z, T value) {
        T previous = get(x, y, z);
        values[y << 8 | z << 4 | x] = value;
        return previous;
    }
    public PalettedContainer<T> copy() { return new PalettedContainer<>(values.clone()); }
    public PackedData<T> pack(IdMap<T> registry, Strategy strategy) {
        List<T> palette = Arrays.stream(values).distinct().map(value -> (T) value).toList();
        // Emits one long per entry holding its palette index, whereas the game packs several
        // indices into each long.
        return new PackedData<>(palette, palette.size() == 1 ? Optional.empty() : Optional.of(Arrays.stream(values).mapToLong(palette::indexOf)));
    }
    public static <T> Codec<PalettedContainer<T>> codecRW(IdMap<T> registry, Codec<T> codec, Strategy strategy, T defaultValue) {
        return new Codec<>() {
            public <O> DataResult<PalettedContainer<T>> parse(DynamicOps<O> ops, O input) {
                List<T> palette = new ArrayList<>();
                for (Tag entry : ((CompoundTag) input).getList("palette", Tag.TAG_COMPOUND)) palette.add(codec.parse(ops, (O) entry).getOrThrow());
                long[] data = ((CompoundTag) input).getLongArray("data");
                // Likewise reads each long as one whole index, where the game unpacks bit-packed
                // longs.
                return DataResult.success(new PalettedContainer<>(IntStream.range(0, 4096).mapToObj(i -> palette.get(data.length == 0 ? 0 : (int) data[i])).toArray()));
            }
        };
    }
}
