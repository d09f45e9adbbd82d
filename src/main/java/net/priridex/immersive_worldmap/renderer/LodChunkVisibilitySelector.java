package net.priridex.immersive_worldmap.renderer;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.priridex.immersive_worldmap.lod.ChunkLodProcessor.CacheKey;

/** Picks the meshes that cover the view; where one has no geometry yet, the loaded coarser or finer meshes stand in. */
public final class LodChunkVisibilitySelector {
    private static final Set<LodChunkMesh> SELECTED = new LinkedHashSet<>();

    private LodChunkVisibilitySelector() {}

    /** Chunk keys from min to max inclusive, at the lod. */
    public static synchronized List<LodChunkMesh> select(String dimension, int lod, int minX, int minZ, int maxX, int maxZ) {
        SELECTED.clear();
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) {
            LodChunkMesh mesh = LodChunkMeshManager.INSTANCE.get(new CacheKey(x, z, dimension, lod));
            mesh.requestLoad();
            if (mesh.geometry() != null || !selectCoarser(mesh.key()) && !selectFiner(mesh.key())) SELECTED.add(mesh);
        }
        return List.copyOf(SELECTED);
    }

    private static boolean selectCoarser(CacheKey key) {
        for (CacheKey parent = key.parent(); parent.lod() <= 5; parent = parent.parent()) {
            LodChunkMesh mesh = LodChunkMeshManager.INSTANCE.find(parent);
            if (mesh != null && mesh.geometry() != null) {
                LodChunkMeshManager.INSTANCE.retain(mesh);
                return SELECTED.add(mesh) || true;
            }
        }
        return false;
    }

    private static boolean selectFiner(CacheKey key) {
        if (key.lod() == 0 || !LodChunkMeshManager.INSTANCE.hasFinerGeometry(key)) return false;
        for (int child = 0; child < 4; child++) {
            LodChunkMesh mesh = LodChunkMeshManager.INSTANCE.find(key.child(child));
            if (mesh == null || mesh.geometry() == null) selectFiner(key.child(child));
            else {
                LodChunkMeshManager.INSTANCE.retain(mesh);
                SELECTED.add(mesh);
            }
        }
        return true;
    }

    public static synchronized void reset() { SELECTED.clear(); }
}
