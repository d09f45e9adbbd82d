/*
 * Holds the geometry for one chunk, dimension and LOD key and rebuilds it asynchronously.
 * markDirty and close give revision a new value; currentRevision is the revision the stored
 * geometry was built for. requestLoad starts a build only when the two differ and no build is
 * pending, and keeps the result only if revision is unchanged when it completes. Accepted results
 * and closes are reported to LodChunkMeshManager.
 */
package net.priridex.immersive_worldmap.renderer;

import java.util.concurrent.atomic.AtomicLong;

import net.priridex.immersive_worldmap.lod.ChunkLodProcessor;
import net.priridex.immersive_worldmap.util.PooledBytes;
import net.priridex.immersive_worldmap.util.ThreadPoolUtil;

/** One revision-tracked LOD mesh slot; geometry from an outdated build request is discarded. */
public class LodChunkMesh {
    /**
     * A single counter makes every revision unique across meshes; a new mesh gets, for example,
     * revision 8 against currentRevision 0, so its first requestLoad builds.
     */
    private static final AtomicLong REVISIONS = new AtomicLong();
    public final int chunkX, chunkZ, lod;
    public final String dimension;
    private final ChunkLodProcessor.CacheKey key;
    /**
     * Volatile so geometry() can read it without taking the lock.
     */
    private volatile PooledBytes geometry;
    private boolean requested;
    private long revision = REVISIONS.incrementAndGet(), currentRevision;

    LodChunkMesh(ChunkLodProcessor.CacheKey key) {
        this.chunkX = key.chunkX();
        this.chunkZ = key.chunkZ();
        this.lod = key.lod();
        this.dimension = key.dimension();
        this.key = key;
    }

    ChunkLodProcessor.CacheKey key() { return key; }
    PooledBytes geometry() { return geometry; }

    /**
     * Geometry and revision are read under one lock, so the pair returned always matches.
     */
    synchronized long copyGeometry(PooledBytes[] target, int slot) {
        target[slot] = geometry;
        return currentRevision;
    }

    public void requestLoad() {
        long requestedRevision;
        synchronized (this) {
            // The requested flag allows at most one build in flight for each mesh.
            if (requested || revision == currentRevision) return;
            requested = true;
            requestedRevision = revision;
        }
        ThreadPoolUtil.failOnError(LodChunkMeshBuilder.buildMeshAsync(chunkX, chunkZ, dimension, lod).whenComplete((result, error) -> {
            boolean accepted = false;
            synchronized (this) {
                // If markDirty ran during the build, for example moving revision from 8 to 12, the
                // result is discarded and the next requestLoad builds again.
                if (error == null && revision == requestedRevision) {
                    geometry = result;
                    currentRevision = requestedRevision;
                    accepted = true;
                }
                requested = false;
            }
            // The manager is notified after this mesh's lock is released.
            if (accepted) LodChunkMeshManager.INSTANCE.geometryChanged(this);
        }));
    }

    public synchronized void markDirty() { revision = REVISIONS.incrementAndGet(); }

    public void close() {
        synchronized (this) {
            // A new revision makes any build still running be rejected, and a later requestLoad
            // rebuilds.
            revision = REVISIONS.incrementAndGet();
            geometry = null;
        }
        LodChunkMeshManager.INSTANCE.geometryChanged(this);
    }
}
