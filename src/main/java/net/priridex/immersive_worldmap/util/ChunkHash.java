/*
 * Computes a 64-bit xxHash fingerprint of a chunk's block-state sections. Each section is
 * serialized into a temporary Netty buffer as palette ids and packed storage, and the written
 * bytes are then hashed. Equal section contents give equal hashes.
 */
package net.priridex.immersive_worldmap.util;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.stream.LongStream;

import net.jpountz.xxhash.XXHash64;
import net.jpountz.xxhash.XXHashFactory;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerRO;

public final class ChunkHash {
    private static final XXHash64 HASH = XXHashFactory.fastestInstance().hash64();

    private ChunkHash() {
    }

    public static long of(List<PalettedContainer<BlockState>> sections) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            // The section count and the per-section presence flag are part of the hashed bytes, so
            // lists that differ only in length or in where nulls sit produce different input.
            buffer.writeVarInt(sections.size());
            for (PalettedContainer<BlockState> section : sections) {
                buffer.writeBoolean(section != null);
                if (section == null) {
                    continue;
                }
                // Packing with the global block-state registry gives stable numeric palette ids.
                PalettedContainerRO.PackedData<BlockState> packed = section.pack(Block.BLOCK_STATE_REGISTRY, PalettedContainer.Strategy.SECTION_STATES);
                buffer.writeVarInt(packed.paletteEntries().size());
                for (BlockState state : packed.paletteEntries()) {
                    buffer.writeVarInt(Block.getId(state));
                }
                // When packed storage is absent, it is written as a zero-length array, so the
                // section still contributes a well-defined byte sequence.
                buffer.writeLongArray(packed.storage().map(LongStream::toArray).orElseGet(() -> new long[0]));
            }
            int length = buffer.writerIndex();
            // Only bytes up to the writer index are hashed, with a fixed seed of 0, so the result
            // depends on content alone.
            return HASH.hash(buffer.nioBuffer(0, length), 0, length, 0L);
        } finally {
            // The buffer is released in finally, so it is freed even when packing or hashing
            // throws.
            buffer.release();
        }
    }
}
