/*
 * Builds one tile's vertex data as a viewport task on the LOD executor. It loads the tile and its
 * four edge neighbours through getTile. For each coloured column it emits a top quad, plus a
 * half-brightness wall on each side where the neighbouring column is lower. The filled part of the
 * buffer is then copied into a PooledBytes. Each vertex takes 16 bytes: three floats in native
 * byte order and four colour bytes.
 */
package net.priridex.immersive_worldmap.renderer;

import java.nio.*;
import java.sql.*;
import java.util.concurrent.*;

import net.priridex.immersive_worldmap.lod.*;
import net.priridex.immersive_worldmap.util.*;

/** A tile's quads in block coordinates: a top for each column and a wall down to each lower neighbouring column. */
final class LodChunkMeshBuilder {
    /**
     * Side order is +x, -x, +z, -z. It is used both to pick neighbour tiles and to step between
     * columns.
     */
    private static final int[] SIDE_X = {1, -1, 0, 0}, SIDE_Z = {0, 0, 1, -1};

    private LodChunkMeshBuilder() {}

    static CompletableFuture<PooledBytes> buildMeshAsync(int chunkX, int chunkZ, String dimension, int lod) {
        return ChunkLodProcessor.submitViewportTask(() -> build(new ChunkLodProcessor.CacheKey(chunkX, chunkZ, dimension, lod)));
    }

    private static PooledBytes build(ChunkLodProcessor.CacheKey key) throws SQLException {
        int[] tile = ChunkLodProcessor.getTile(key);
        // A missing tile completes the future with null.
        if (tile == null) return null;
        int[][] neighbours = new int[4][];
        for (int side = 0; side < 4; side++) {
            neighbours[side] = ChunkLodProcessor.getTile(new ChunkLodProcessor.CacheKey(key.chunkX() + SIDE_X[side], key.chunkZ() + SIDE_Z[side], key.dimension(), key.lod()));
        }
        // Capacity for the worst case: 256 columns x 5 quads (a top and four walls) x 4 vertices x
        // 16 bytes = 81920.
        ByteBuffer buffer = ByteBuffer.allocate(256 * 5 * 4 * 16).order(ByteOrder.nativeOrder());
        float size = 1 << key.lod();
        for (int i = 0; i < 256; i++) {
            int color = tile[256 + i], x = i & 15, z = i >> 4;
            if (color == 0) continue;
            // A column spans 2^lod blocks: at lod 1, chunkX 2 and x 3 give x0 = 70 and x1 = 72.
            // top is height + 1, the upper face of the highest block.
            float x0 = (key.chunkX() * 16 + x) * size, z0 = (key.chunkZ() * 16 + z) * size, x1 = x0 + size, z1 = z0 + size, top = tile[i] + 1;
            quad(buffer, x0, z0, top, x1, z1, top, color);
            for (int side = 0; side < 4; side++) {
                int nx = x + SIDE_X[side], nz = z + SIDE_Z[side];
                // A step outside 0..15 reads the neighbour tile on that side, wrapped by & 15: nx
                // = -1 reads column 15 of the -x tile.
                int[] source = nx == (nx & 15) && nz == (nz & 15) ? tile : neighbours[side];
                int neighbour = (nx & 15) + (nz & 15) * 16;
                // A wall is emitted only toward a strictly lower coloured column; a missing
                // neighbour tile or an empty column adds none.
                if (source == null || source[256 + neighbour] == 0 || source[neighbour] >= tile[i]) continue;
                // The wall lies on the shared edge, from the neighbour's top up to this top: for
                // +x both x values are x1 and z runs z0 to z1. Its colour halves each channel and
                // stays opaque.
                quad(buffer, SIDE_X[side] > 0 ? x1 : x0, SIDE_Z[side] > 0 ? z1 : z0, source[neighbour] + 1,
                    SIDE_X[side] < 0 ? x0 : x1, SIDE_Z[side] < 0 ? z0 : z1, top, 0xFF000000 | color >> 1 & 0x7F7F7F);
            }
        }
        // flip limits the buffer to the bytes written, so only those are copied.
        PooledBytes geometry = PooledBytes.allocate(buffer.flip().remaining());
        geometry.copyFrom(buffer);
        return geometry;
    }

    private static void quad(ByteBuffer buffer, float ax, float az, float low, float bx, float bz, float high, int color) {
        // Equal heights mark a top quad, whose corners go (ax, az), (ax, bz), (bx, bz), (bx, az).
        // A wall instead goes low, high, high, low along the edge from a to b.
        boolean top = low == high;
        vertex(buffer, ax, low, az, color);
        vertex(buffer, ax, high, top ? bz : az, color);
        vertex(buffer, bx, high, bz, color);
        vertex(buffer, bx, low, top ? az : bz, color);
    }

    private static void vertex(ByteBuffer buffer, float x, float y, float z, int color) {
        // The ARGB int is written as red, green, blue, then alpha.
        buffer.putFloat(x).putFloat(y).putFloat(z).put((byte) (color >> 16)).put((byte) (color >> 8)).put((byte) color).put((byte) (color >>> 24));
    }
}
