/*
 * Batches LOD chunk meshes into 64-slot pages and draws each page from one vertex buffer. Every
 * draw marks all slots empty, refills their revisions from the meshes given, drops pages none
 * filled, and rebuilds a page's buffer only while active and when its revisions differ from the
 * last upload. Deactivating frees the buffers but keeps the copied geometry, so the next active
 * draw uploads every page again.
 */
package net.priridex.immersive_worldmap.renderer;

import com.mojang.blaze3d.vertex.*;

import java.util.*;

import net.minecraft.client.renderer.*;
import net.priridex.immersive_worldmap.lod.ChunkLodProcessor.CacheKey;
import net.priridex.immersive_worldmap.util.*;
import org.joml.Matrix4f;
import org.lwjgl.system.*;

/** Pages of 8 x 8 neighbouring keys at one LOD, each uploaded again only when a slot's revision changed. */
public final class LodChunkPageManager {
    public static final LodChunkPageManager INSTANCE = new LodChunkPageManager();
    /**
     * Keyed by chunk coordinates shifted right by three, plus dimension and LOD, so each key here
     * names a page, not a chunk.
     */
    private final Map<CacheKey, Page> pages = new HashMap<>();
    private boolean active;

    private static final class Page {
        final PooledBytes[] slots = new PooledBytes[64];
        final long[] revisions = new long[64];
        /**
         * Revisions at the last upload; null forces an upload on the next active draw.
         */
        long[] uploaded;
        VertexBuffer buffer;
        int gpuBytes;
    }

    private LodChunkPageManager() {}

    public synchronized void setActive(boolean active) {
        this.active = active;
        if (!active) pages.values().forEach(LodChunkPageManager::release);
    }

    public synchronized void clear() {
        pages.values().forEach(LodChunkPageManager::release);
        pages.clear();
    }

    public synchronized void draw(Collection<LodChunkMesh> meshes, Matrix4f modelView, Matrix4f projection) {
        // Reset first, so a slot whose mesh is missing from this call counts as empty (-1).
        pages.values().forEach(page -> Arrays.fill(page.revisions, -1));
        for (LodChunkMesh mesh : meshes) {
            Page page = pages.computeIfAbsent(new CacheKey(mesh.chunkX >> 3, mesh.chunkZ >> 3, mesh.dimension, mesh.lod), key -> new Page());
            // The shift and mask round toward minus infinity: chunk (-1, 10) goes to page (-1, 1),
            // slot 7 + 2 * 8 = 23.
            int slot = (mesh.chunkX & 7) + (mesh.chunkZ & 7) * 8;
            page.revisions[slot] = mesh.copyGeometry(page.slots, slot);
        }
        // release always returns true, so the filter frees each dropped page's buffer before the
        // page is removed.
        pages.values().removeIf(page -> Arrays.stream(page.revisions).allMatch(revision -> revision == -1) && release(page));
        for (Page page : pages.values()) {
            if (active && !Arrays.equals(page.revisions, page.uploaded)) upload(page);
            // No buffer exists after a release while inactive, or when the last upload found no
            // bytes.
            if (page.buffer == null) continue;
            page.buffer.bind();
            page.buffer.drawWithShader(modelView, projection, GameRenderer.getPositionColorShader());
            VertexBuffer.unbind();
        }
    }

    private static void upload(Page page) {
        // Clears geometry left from earlier frames so that empty slots are not packed.
        for (int slot = 0; slot < 64; slot++) if (page.revisions[slot] == -1) page.slots[slot] = null;
        int bytes = Arrays.stream(page.slots).filter(Objects::nonNull).mapToInt(PooledBytes::length).sum();
        // An all-empty page only frees its buffer; uploaded is still set below, so it is not
        // rebuilt every frame.
        if (bytes == 0) release(page);
        else try (ByteBufferBuilder builder = new ByteBufferBuilder(bytes)) {
            var target = MemoryUtil.memByteBuffer(builder.reserve(bytes), bytes);
            for (PooledBytes slot : page.slots) if (slot != null) slot.copyTo(target);
            // Four vertices and six indices per quad: with 16-byte vertices, 640 bytes give 10
            // quads, 40 vertices and 60 indices.
            int quads = bytes / DefaultVertexFormat.POSITION_COLOR.getVertexSize() / 4;
            if (page.buffer == null) page.buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
            page.buffer.bind();
            page.buffer.upload(new MeshData(builder.build(), new MeshData.DrawState(DefaultVertexFormat.POSITION_COLOR, quads * 4, quads * 6,
                VertexFormat.Mode.QUADS, VertexFormat.IndexType.least(quads * 6))));
            VertexBuffer.unbind();
        }
        page.gpuBytes = bytes;
        page.uploaded = page.revisions.clone();
    }

    private static boolean release(Page page) {
        if (page.buffer != null) page.buffer.close();
        page.buffer = null;
        page.gpuBytes = 0;
        page.uploaded = null;
        return true;
    }

    public synchronized long getEstimatedRamBytes() {
        return pages.values().stream().flatMap(page -> Arrays.stream(page.slots)).filter(Objects::nonNull).mapToLong(PooledBytes::capacity).sum();
    }

    public synchronized long getGpuBytes() { return pages.values().stream().mapToLong(page -> page.gpuBytes).sum(); }
}
