// Host stand-in.
package net.minecraft.server.level;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import net.minecraft.nbt.*;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.*;
/** Host hook: saved NBT stays in memory, region files hold the location table. */
public class ChunkMap {
    private final Path regionFolder;
    private final Map<ChunkPos, CompoundTag> saved = new ConcurrentHashMap<>();
    ChunkMap(Path regionFolder) { this.regionFolder = regionFolder; }
    /**
     * Answers only from NBT saved during this run, where the game reads region files on disk.
     */
    public CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) { return CompletableFuture.completedFuture(Optional.ofNullable(saved.get(pos))); }
    void save(LevelChunk chunk) {
        ChunkPos pos = chunk.getPos();
        CompoundTag tag = new CompoundTag();
        ListTag sections = new ListTag();
        for (int i = 0; i < chunk.getSections().length; i++) {
            PalettedContainerRO.PackedData<BlockState> packed = chunk.getSections()[i].getStates().pack(Block.BLOCK_STATE_REGISTRY, PalettedContainer.Strategy.SECTION_STATES);
            CompoundTag section = new CompoundTag(), states = new CompoundTag();
            ListTag palette = new ListTag();
            for (BlockState state : packed.paletteEntries()) {
                palette.add(new CompoundTag());
                palette.getCompound(palette.size() - 1).putString("Name", state.getBlock().toString());
            }
            states.put("palette", palette);
            packed.storage().ifPresent(data -> states.putLongArray("data", data.toArray()));
            section.putByte("Y", (byte) (i + chunk.getLevel().getMinSection()));
            section.put("block_states", states);
            sections.add(section);
        }
        tag.putString("Status", "minecraft:full");
        tag.put("sections", sections);
        saved.put(pos, tag);
        try (RandomAccessFile file = new RandomAccessFile(Files.createDirectories(regionFolder).resolve("r." + (pos.x >> 5) + "." + (pos.z >> 5) + ".mca").toFile(), "rw")) {
            file.setLength(Math.max(file.length(), 8192));
            file.seek(4L * ((pos.x & 31) + (pos.z & 31) * 32));
            // Writes a location-table entry but no chunk data, unlike the game's region files.
            file.writeInt(2 << 8 | 1);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
