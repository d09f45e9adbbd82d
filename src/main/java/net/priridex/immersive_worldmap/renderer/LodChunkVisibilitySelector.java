/*
 * For each key in the view rectangle at one lod, gets the mesh from LodChunkMeshManager and
 * requests its load. A mesh counts as built when copyGeometry returns non-zero. Otherwise the
 * nearest loaded ancestor up to lod 5 is tried first, then loaded descendants, and only when
 * neither is found is the unbuilt mesh itself added. A shared insertion-ordered set lists a
 * coarser mesh covering several keys once. The methods are synchronized because that set is
 * static.
 */
package net.priridex.immersive_worldmap.renderer;

import java.util.*;

import net.priridex.immersive_worldmap.lod.ChunkLodProcessor.CacheKey;
import net.priridex.immersive_worldmap.util.PooledBytes;

/** Picks the meshes that cover the view; where one is not built yet, the loaded coarser or finer meshes stand in. */
public final class LodChunkVisibilitySelector {
    private static final Set<LodChunkMesh> SELECTED = new LinkedHashSet<>();
    /**
     * Scratch slot for copyGeometry; only its return value is used here.
     */
    private static final PooledBytes[] BUILT = new PooledBytes[1];

    private LodChunkVisibilitySelector() {}

    public static synchronized List<LodChunkMesh> select(String dimension, int lod, int minX, int minZ, int maxX, int maxZ) {
        SELECTED.clear();
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) {
            LodChunkMesh mesh = LodChunkMeshManager.INSTANCE.get(new CacheKey(x, z, dimension, lod));
            mesh.requestLoad();
            boolean built = mesh.copyGeometry(BUILT, 0) != 0;
            if (built || !selectCoarser(mesh.key()) && !selectFiner(mesh.key())) SELECTED.add(mesh);
        }
        return List.copyOf(SELECTED);
    }

    private static boolean selectCoarser(CacheKey key) {
        for (CacheKey parent = key.parent(); parent.lod() <= 5; parent = parent.parent()) if (keep(LodChunkMeshManager.INSTANCE.find(parent))) return true;
        return false;
    }

    private static boolean selectFiner(CacheKey key) {
        if (key.lod() == 0 || !LodChunkMeshManager.INSTANCE.hasFinerGeometry(key)) return false;
        // Recurses into each child that has no loaded mesh. It returns true once hasFinerGeometry
        // holds, whatever the children yield.
        for (int child = 0; child < 4; child++) if (!keep(LodChunkMeshManager.INSTANCE.find(key.child(child)))) selectFiner(key.child(child));
        return true;
    }

    /** Draws a loaded mesh in place of one not built yet. */
    private static boolean keep(LodChunkMesh mesh) {
        // Only a mesh whose geometry is non-null can stand in. It is passed to retain before being
        // selected.
        if (mesh == null || mesh.geometry() == null) return false;
        LodChunkMeshManager.INSTANCE.retain(mesh);
        SELECTED.add(mesh);
        return true;
    }

    public static synchronized void reset() { SELECTED.clear(); }
}
