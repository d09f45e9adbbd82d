/*
 * Keeps map tiles in one SQLite table over a single JDBC connection, and every statement goes
 * through prepare. update and query are synchronized on the database, so only one thread uses the
 * connection at a time. A tile is 512 ints stored as a 2048-byte blob, which storeTile writes and
 * loadTile reads back in the same byte order. Lod-0 rows carry the chunk hash that hasChunkHash
 * compares against, and storing a hashed tile deletes the coarser rows above it so they get
 * rebuilt.
 */
package net.priridex.immersive_worldmap.database;

import java.nio.*;
import java.nio.file.*;
import java.sql.*;

import net.priridex.immersive_worldmap.*;
import net.priridex.immersive_worldmap.lod.ChunkLodProcessor.CacheKey;

/** LOD tiles by dimension, x, z and lod; a lod-0 tile keeps the hash of the chunk it was made from. */
public final class ChunkLodDatabase {
    private final Connection connection;

    ChunkLodDatabase(Path path) throws SQLException {
        connection = DriverManager.getConnection("jdbc:sqlite:" + path);
        // The primary key makes INSERT OR REPLACE overwrite an existing tile. hash may be NULL,
        // which is how generated coarser tiles and invalidated chunks are stored.
        update("CREATE TABLE IF NOT EXISTS tiles (dimension TEXT NOT NULL, x INTEGER NOT NULL, z INTEGER NOT NULL,"
            + " lod INTEGER NOT NULL, hash INTEGER, data BLOB NOT NULL, PRIMARY KEY (dimension, x, z, lod))");
    }

    private PreparedStatement prepare(String sql, Object... values) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        // JDBC parameters count from 1, so values[0] binds the first question mark.
        for (int i = 0; i < values.length; i++) statement.setObject(i + 1, values[i]);
        return statement;
    }

    private synchronized void update(String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = prepare(sql, values)) {
            statement.executeUpdate();
        }
    }

    private synchronized Object query(String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = prepare(sql, values); ResultSet result = statement.executeQuery()) {
            // Yields the first column of the first row, or null both when no row matches and when
            // that column is NULL.
            return result.next() ? result.getObject(1) : null;
        }
    }

    private Object select(String column, CacheKey key) throws SQLException {
        return query("SELECT " + column + " FROM tiles WHERE dimension = ? AND x = ? AND z = ? AND lod = ?", key.dimension(), key.chunkX(), key.chunkZ(), key.lod());
    }

    public boolean hasChunks(CacheKey key) throws SQLException {
        // A key at lod L spans 2^L lod-0 tiles on each axis: lod 2, x = 3 covers lod-0 x from 12
        // to 15.
        int size = 1 << key.lod();
        return query("SELECT 1 FROM tiles WHERE dimension = ? AND lod = 0 AND x BETWEEN ? AND ? AND z BETWEEN ? AND ?", key.dimension(),
            key.chunkX() * size, key.chunkX() * size + size - 1, key.chunkZ() * size, key.chunkZ() * size + size - 1) != null;
    }

    public boolean hasChunkHash(CacheKey key, long hash) throws SQLException {
        // A missing row and a NULL hash both give a non-Number, so neither ever matches.
        return select("hash", key) instanceof Number stored && stored.longValue() == hash;
    }

    public int[] loadTile(CacheKey key) throws SQLException {
        // Read big-endian, the ByteBuffer default, which is also how storeTile writes it.
        byte[] data = (byte[]) select("data", key);
        if (data == null) return null;
        int[] tile = new int[512];
        ByteBuffer.wrap(data).asIntBuffer().get(tile);
        return tile;
    }

    /** A recorded tile (with its hash) drops the coarser tiles made from it. */
    public void storeTile(CacheKey key, int[] tile, Long hash) throws SQLException {
        ByteBuffer data = ByteBuffer.allocate(2048);
        data.asIntBuffer().put(tile);
        update("INSERT OR REPLACE INTO tiles VALUES (?, ?, ?, ?, ?, ?)", key.dimension(), key.chunkX(), key.chunkZ(), key.lod(), hash, data.array());
        // Removes each coarser row whose x and z equal this key's shifted right by the lod
        // difference, the same tiles parent() walks to: lod-0 x = 13 drops lod 1 x = 6 and lod 2 x
        // = 3.
        if (hash != null) update("DELETE FROM tiles WHERE dimension = ? AND lod > ? AND x = ? >> (lod - ?) AND z = ? >> (lod - ?)",
            key.dimension(), key.lod(), key.chunkX(), key.lod(), key.chunkZ(), key.lod());
    }

    public void clearDimension(String dimension) { updateLogged("DELETE FROM tiles WHERE dimension = ?", dimension); }

    /**
     * Lod-0 rows survive, so getTile can regenerate the coarser tiles from them.
     */
    public void clearGeneratedLods(String dimension) { updateLogged("DELETE FROM tiles WHERE dimension = ? AND lod > 0", dimension); }

    /**
     * With hashes cleared, hasChunkHash fails for every chunk, so the next record of each chunk
     * rewrites its tile and drops its coarser rows.
     */
    public void invalidateChunkHashes(String dimension) throws SQLException { update("UPDATE tiles SET hash = NULL WHERE dimension = ?", dimension); }

    private void updateLogged(String sql, String dimension) {
        try {
            update(sql, dimension);
        } catch (SQLException e) {
            ImmersiveWorldmap.LOGGER.error("Database operation failed", e);
        }
    }

    /**
     * Synchronized so that closing waits for a running update or query.
     */
    synchronized void close() throws SQLException {
        connection.close();
    }
}
