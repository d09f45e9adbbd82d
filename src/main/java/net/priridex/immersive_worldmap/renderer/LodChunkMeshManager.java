package net.priridex.immersive_worldmap.renderer;

import com.google.common.collect.MapMaker;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.priridex.immersive_worldmap.lod.ChunkLodProcessor;
import net.priridex.immersive_worldmap.util.PooledBytes;

/** Bookkeeping for LOD meshes. All mutation is synchronized by the singleton instance. */
public final class LodChunkMeshManager {
    public static final LodChunkMeshManager INSTANCE = new LodChunkMeshManager();

    /**
     * Insertion order serves as LRU: putLast moves a mesh to the end and eviction starts at the
     * front. The value is the geometry flag last counted in finerGeometry.
     */
    private final LinkedHashMap<LodChunkMesh, Boolean> cache = new LinkedHashMap<>(256);
    /**
     * Meshes whose keys are here are never evicted by trimming.
     */
    private final Set<ChunkLodProcessor.CacheKey> viewport = new ObjectOpenHashSet<>();
    /**
     * 128 MiB until the first trim.
     */
    private long byteBudget = 128L << 20;
    // Weak values: a mesh stays here only while it is referenced elsewhere.
    private final Map<ChunkLodProcessor.CacheKey, LodChunkMesh> liveMeshes = new MapMaker().weakValues().makeMap();
    private final Object2IntOpenHashMap<ChunkLodProcessor.CacheKey> finerGeometry = new Object2IntOpenHashMap<>();

    public synchronized LodChunkMesh get(ChunkLodProcessor.CacheKey key) {
        // At most one live mesh per key.
        LodChunkMesh mesh = liveMeshes.computeIfAbsent(key, LodChunkMesh::new);
        // Keeps the counted geometry flag. A new entry starts as false.
        cache.putLast(mesh, cache.getOrDefault(mesh, false));
        return mesh;
    }

    private List<LodChunkMesh> meshes() {
        // Copied because closing meshes and weak-value collection may change the map during
        // iteration.
        return new ArrayList<>(liveMeshes.values());
    }

    synchronized LodChunkMesh find(ChunkLodProcessor.CacheKey key) { return liveMeshes.get(key); }

    synchronized boolean hasFinerGeometry(ChunkLodProcessor.CacheKey key) {
        return finerGeometry.containsKey(key);
    }

    /** Incrementally maintains, for each coarser ancestor key, the number of finer cached meshes which carry geometry. */
    synchronized void geometryChanged(LodChunkMesh mesh) {
        boolean hasGeometry = mesh.geometry() != null;
        // Meshes outside the cache are not counted, and an unchanged flag needs no update.
        Boolean previous = cache.replace(mesh, hasGeometry);
        if (previous == null || previous == hasGeometry) return;
        ChunkLodProcessor.CacheKey key = mesh.key();
        // floorDiv rounds negatives down. Chunk (-3, 5) at LOD 0 maps to (-2, 2) at LOD 1 and (-1,
        // 1) at LOD 2.
        for (int lod = key.lod() + 1; lod <= 5; lod++) {
            key = new ChunkLodProcessor.CacheKey(Math.floorDiv(key.chunkX(), 2), Math.floorDiv(key.chunkZ(), 2),
                key.dimension(), lod);
            int count = finerGeometry.getInt(key) + (hasGeometry ? 1 : -1);
            // Zero counts are removed, so containsKey means at least one finer mesh has geometry.
            if (count == 0) finerGeometry.removeInt(key);
            else finerGeometry.put(key, count);
        }
    }

    /** Marks an existing mesh as recently used without creating a new one. */
    synchronized void retain(LodChunkMesh mesh) {
        Boolean hasGeometry = cache.get(mesh);
        // A mesh already replaced under its key is not re-added. A mesh missing from the cache
        // enters with geometry false.
        if (hasGeometry != null || liveMeshes.get(mesh.key()) == mesh) cache.putLast(mesh, Boolean.TRUE.equals(hasGeometry));
    }

    public synchronized void clear() {
        LodChunkPageManager.INSTANCE.clear();
        for (LodChunkMesh mesh : meshes()) mesh.close();
        cache.clear();
        liveMeshes.clear();
        finerGeometry.clear();
        viewport.clear();
    }

    public synchronized void setViewport(Collection<LodChunkMesh> meshes) {
        viewport.clear();
        for (LodChunkMesh mesh : meshes) viewport.add(mesh.key());
    }

    /** Estimated memory used by all cached meshes. */
    public synchronized long getEstimatedBytes() {
        return cache.keySet().stream().mapToLong(LodChunkMeshManager::estimatedBytes).sum();
    }

    private static long estimatedBytes(LodChunkMesh mesh) {
        PooledBytes geometry = mesh.geometry();
        // A fixed 128 bytes per mesh plus its buffer capacity.
        return 128L + (geometry == null ? 0 : geometry.capacity());
    }

    public synchronized long getByteBudget() { return byteBudget; }

    /**
     * Sets the budget to half of the memory left beside the cached meshes, evicts the least recently used meshes
     * outside the viewport down to it and returns the size measured before eviction.
     */
    public synchronized long trimToAvailableMemory(long availableBytes, long minimumBudget) {
        long bytes = getEstimatedBytes();
        long measuredBytes = bytes;
        // With 600 MiB available and 100 MiB cached, the budget becomes 250 MiB, never less than
        // minimumBudget.
        byteBudget = Math.max(minimumBudget, (availableBytes - bytes) / 2L);
        Iterator<Map.Entry<LodChunkMesh, Boolean>> entries = cache.entrySet().iterator();
        while (bytes > byteBudget && entries.hasNext()) {
            Map.Entry<LodChunkMesh, Boolean> entry = entries.next();
            // Viewport meshes are skipped, so the total may stay above budget.
            if (viewport.contains(entry.getKey().key())) continue;
            LodChunkMesh mesh = entry.getKey();
            bytes -= estimatedBytes(mesh);
            // Closed before removal so geometryChanged still finds the entry and decrements the
            // ancestor counts.
            mesh.close();
            entries.remove();
        }
        return measuredBytes;
    }

    public synchronized void prune(Predicate<ChunkLodProcessor.CacheKey> keep) {
        // The viewport is rebuilt from the kept meshes.
        viewport.clear();
        for (LodChunkMesh mesh : meshes()) {
            if (keep.test(mesh.key())) viewport.add(mesh.key());
            else { mesh.close(); cache.remove(mesh); liveMeshes.remove(mesh.key()); }
        }
    }

    /** Marks the meshes around a changed chunk dirty, at its own LOD and every coarser one up to 5. */
    public synchronized void invalidate(int cx, int cz, int lod, String dimension) {
        // At each level the 3x3 block of keys around the chunk is marked, then the coordinates are
        // halved for the next level.
        for (int current = lod; current <= 5; current++) {
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                ChunkLodProcessor.CacheKey key = new ChunkLodProcessor.CacheKey(cx + dx, cz + dz, dimension, current);
                LodChunkMesh mesh = liveMeshes.get(key);
                if (mesh != null) mesh.markDirty();
            }
            cx = Math.floorDiv(cx, 2);
            cz = Math.floorDiv(cz, 2);
        }
    }
}
