/*
 * Exercises the map end to end through the Example harness, each test on a fresh temporary game
 * directory with a new client and integrated overworld server that are stopped afterwards. Results
 * are read back as database tiles, processor tiles, the stub VertexBuffer's upload list and draw
 * count, or the viewer screen's state. Waits go through frameUntil, so an expected height that
 * never appears fails as a ten-second timeout rather than as an assertion.
 */
package net.priridex.immersive_worldmap.renderer;

import static org.junit.jupiter.api.Assertions.*;
import com.mojang.blaze3d.vertex.*;
import java.nio.file.*;
import java.sql.*;
import java.util.*;
import java.util.concurrent.*;
import net.minecraft.client.*;
import net.minecraft.client.multiplayer.*;
import net.minecraft.client.server.*;
import net.minecraft.core.*;
import net.minecraft.server.level.*;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.*;
import net.minecraft.world.level.chunk.*;
import net.neoforged.neoforge.common.*;
import net.neoforged.neoforge.event.level.*;
import net.priridex.immersive_worldmap.*;
import net.priridex.immersive_worldmap.database.*;
import net.priridex.immersive_worldmap.lod.*;
import net.priridex.immersive_worldmap.lod.ChunkLodProcessor.CacheKey;
import net.priridex.immersive_worldmap.screen.*;
import net.priridex.immersive_worldmap.util.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.*;
import org.lwjgl.glfw.*;

class MapTest {
    @TempDir
    Path gameDirectory;
    Minecraft minecraft;
    IntegratedServer server;
    ServerLevel level;

    @BeforeEach
    void start() {
        minecraft = Example.startClient(gameDirectory);
        level = (server = Example.startServer(minecraft)).getLevel(Level.OVERWORLD);
    }

    @AfterEach
    void stop() {
        // Logs out even when the test never logged in; server is null only when the multiplayer
        // test stopped it itself.
        Example.logOut(minecraft);
        if (server != null) server.stopServer();
    }

    static CacheKey key(int x, int z, int lod) {
        return new CacheKey(x, z, "minecraft:overworld", lod);
    }

    /** -1 where there is no tile. */
    static int height(CacheKey key, int column) {
        try {
            // SQLException is rethrown unchecked so that frameUntil conditions, which cannot throw
            // checked exceptions, can call this.
            int[] tile = DatabaseManager.getInstance().loadTile(key);
            return tile == null ? -1 : tile[column];
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The tests read the stored height as the top block's y plus 64: stone at y 0 reads 64, at y
     * 100 reads 164, at y 200 reads 264.
     */
    void change(LevelChunk chunk, int x, int y, int z) {
        chunk.setBlockState(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState(), false);
        ServerChunkRecorder.markDirty(chunk, level);
    }

    LodViewerScreen open(int... chunks) throws Exception {
        // Arguments are x, z pairs; the wait needs tiles only for the first and last pair, so
        // chunks in between may still be pending.
        for (int i = 0; i < chunks.length; i += 2) Example.loadChunk(level, chunks[i], chunks[i + 1]);
        Example.logIn(minecraft, true);
        Example.frameUntil(minecraft, () -> height(key(chunks[0], chunks[1], 0), 0) > 0
            && height(key(chunks[chunks.length - 2], chunks[chunks.length - 1], 0), 0) > 0);
        return (LodViewerScreen) minecraft.screen;
    }

    /** Runs frames until nothing was uploaded for ten of them. */
    void settle() throws Exception {
        // uploads starts at -1 so that the first frame never counts as quiet; with one frame per
        // pass, at least eleven frames run, and the last ten add no upload.
        for (int quiet = 0, uploads = -1; quiet < 10; uploads = VertexBuffer.UPLOADED.size()) {
            Example.frameUntil(minecraft, () -> true);
            quiet = VertexBuffer.UPLOADED.size() == uploads ? quiet + 1 : 0;
        }
    }

    @Test
    void loadedChunkIsRecordedAndAgainOnceChangedForASecondOrUnloadedButNotWhenUnchanged() throws Exception {
        LevelChunk chunk = Example.loadChunk(level, 3, 0);
        Example.frameUntil(minecraft, () -> height(key(3, 0, 0), 0) == 126);
        int[] tile = DatabaseManager.getInstance().loadTile(key(3, 0, 0));
        // Entries from 256 are read as ARGB colours of the columns whose heights sit 256 places
        // earlier: column 0 is grass, column 136 is water at height 124.
        assertArrayEquals(new int[] {0xFF7FB238, 124, 0xFF4040FF}, new int[] {tile[256], tile[136], tile[256 + 136]});
        assertTrue(Files.exists(gameDirectory.resolve("immersiveworldmap/singleplayer_world.db")));
        long hash = ChunkHash.of(Arrays.stream(chunk.getSections()).map(LevelChunkSection::getStates).toList());
        // Stores an all-zero tile under the chunk's real section hash; reading 0 after the restart
        // shows that recording the unchanged chunk left the stored tile in place.
        DatabaseManager.getInstance().storeTile(key(3, 0, 0), new int[512], hash);
        ServerChunkRecorder.record(chunk, level);
        ChunkLodProcessor.shutdown();
        ChunkLodProcessor.start();
        assertEquals(0, height(key(3, 0, 0), 0));
        long changed = System.nanoTime();
        change(chunk, 48, 100, 0);
        Example.frameUntil(minecraft, () -> height(key(3, 0, 0), 0) == 164);
        // The new height must not appear sooner than one second after the change.
        assertTrue(System.nanoTime() - changed >= TimeUnit.SECONDS.toNanos(1));
        change(chunk, 49, 100, 0);
        // The second change, at x 49 (column 1), is followed at once by an unload, which the test
        // expects to record it as well.
        level.getChunkSource().unload(3, 0);
        ServerChunkRecorder.unload(chunk, level);
        Example.frameUntil(minecraft, () -> height(key(3, 0, 0), 1) == 164);
    }

    @Test
    void chunkReceivedInMultiplayerIsRecordedUnderTheServerAddress() throws Exception {
        // With no singleplayer server, frameUntil ticks only the client, and the session is stored
        // under currentServer's address; its colon becomes an underscore in the file name.
        server.stopServer();
        server = minecraft.singleplayerServer = null;
        minecraft.currentServer = new ServerData("Example", "play.example.net:25565");
        Example.logIn(minecraft, false);
        LevelChunk chunk = new LevelChunk(minecraft.level, new ChunkPos(0, 0));
        chunk.setBlockState(new BlockPos(0, 0, 0), Blocks.STONE.defaultBlockState(), false);
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, minecraft.level));
        Example.frameUntil(minecraft, () -> height(key(0, 0, 0), 0) == 64);
        assertTrue(Files.exists(gameDirectory.resolve("immersiveworldmap/multiplayer_play.example.net_25565.db")));
    }

    @Test
    void coarseTileIsMadeFromItsChildrenAndDroppedWhenOneChanges() throws Exception {
        Example.loadChunk(level, 2, 0);
        LevelChunk chunk = Example.loadChunk(level, 3, 0);
        Example.frameUntil(minecraft, () -> height(key(2, 0, 0), 0) > 0 && height(key(3, 0, 0), 0) > 0);
        // key(1, 0, 1) is the LOD 1 tile that chunks 2 and 3 feed, read both from the processor
        // and from the database.
        assertArrayEquals(new int[] {126, 126}, new int[] {ChunkLodProcessor.getTile(key(1, 0, 1))[8], height(key(1, 0, 1), 8)});
        change(chunk, 49, 200, 1);
        // After a child changes, the stored coarse tile must vanish while getTile yields the new
        // height.
        Example.frameUntil(minecraft, () -> height(key(1, 0, 1), 8) == -1);
        assertEquals(264, ChunkLodProcessor.getTile(key(1, 0, 1))[8]);
    }

    @Test
    void tasksRunByPriorityAndUnusedCacheEntriesExpire() throws Exception {
        PriorityThreadPoolExecutor executor = ThreadPoolUtil.createLowPriorityFixedThreadPool("Test", 1);
        CompletableFuture<Object> gate = new CompletableFuture<>();
        List<String> order = new CopyOnWriteArrayList<>();
        // The gate holds the only worker, so the five tasks queue up and then run lowest number
        // first; only "2" has priority 2 and is cancelled, and 3a still runs before 3b.
        executor.submit(0, gate::join);
        for (String task : List.of("3a", "1", "3b", "0", "2")) executor.submit(task.charAt(0) - '0', () -> order.add(task));
        executor.cancelQueued(2);
        gate.complete(null);
        executor.shutdown();
        executor.awaitTermination(5, TimeUnit.SECONDS);
        assertEquals(List.of("0", "1", "3a", "3b"), order);
        TickLruCache<String, String> cache = new TickLruCache<>(2);
        cache.put("unused", "a");
        cache.put("used", "b");
        // used is read after the first tick and so idles two ticks, while unused idles three; the
        // asserts expect the first kept and the second expired.
        TickLruCache.tick();
        cache.get("used");
        TickLruCache.tick();
        TickLruCache.tick();
        assertEquals(Arrays.asList(null, "b"), Arrays.asList(cache.get("unused"), cache.get("used")));
    }

    @Test
    void mOpensTheViewerWhichDrawsTheChunksCoarserWhenZoomedOutAndKeepsThemAfterClosingUntilThePlayerMovesAway() throws Exception {
        int draws = VertexBuffer.draws;
        LodViewerScreen screen = open(0, 0);
        var frame = Example.frameUntil(minecraft, () -> LodChunkPageManager.INSTANCE.getGpuBytes() > 0);
        assertTrue(screen.lod() == 0 && VertexBuffer.draws > draws && frame.drawnText.stream().anyMatch(line -> line.startsWith("Mesh cache: ")));
        LodChunkMesh mesh = LodChunkMeshManager.INSTANCE.find(key(0, 0, 0));
        // A scroll of -20 is expected to land on LOD 5.
        screen.mouseScrolled(0, 0, 0, -20);
        assertEquals(5, screen.lod());
        Example.frameUntil(minecraft, () -> LodChunkMeshManager.INSTANCE.find(key(0, 0, 5)) instanceof LodChunkMesh coarse && coarse.geometry() != null);
        // Dragging by 1e5 moves the view far from the loaded chunks, so no page stays uploaded and
        // the GPU byte count falls to 0.
        screen.mouseDragged(0, 0, 0, 1e5, 0);
        Example.frameUntil(minecraft, () -> LodChunkPageManager.INSTANCE.getGpuBytes() == 0);
        screen.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        assertTrue(minecraft.screen == null && LodChunkPageManager.INSTANCE.getGpuBytes() == 0);
        // After a second with the player standing still, the LOD 0 mesh keeps its geometry; moving
        // the player 1000 blocks away must drop it.
        Thread.sleep(1000);
        Example.frameUntil(minecraft, () -> true);
        assertNotNull(mesh.geometry());
        minecraft.player.setPos(1000, 64, 0);
        Example.frameUntil(minecraft, () -> mesh.geometry() == null);
    }

    @Test
    void changedChunkUploadsItsPageAgainAndLeavesTheOthersAlone() throws Exception {
        // Chunks 2 and 12 fall in pages 0 and 1 (x shifted right by three), and block (192, 200,
        // 32) is column 0 of chunk (12, 2), so only one page should change.
        open(2, 2, 12, 2);
        settle();
        VertexBuffer.UPLOADED.clear();
        change(level.getChunkSource().getChunkNow(12, 2), 192, 200, 32);
        Example.frameUntil(minecraft, () -> height(key(12, 2, 0), 0) == 264);
        settle();
        assertEquals(1, new HashSet<>(VertexBuffer.UPLOADED).size());
    }

    @Test
    void trimmingEvictsTheLeastRecentlyUsedMeshesOutsideTheViewport() {
        LodChunkMeshManager meshes = LodChunkMeshManager.INSTANCE;
        // The viewport mesh is requested first, so it is the oldest, yet trimming must spare it;
        // of the rest, key 2 is the least recently used.
        meshes.setViewport(List.of(meshes.get(key(0, 0, 0))));
        meshes.get(key(1, 0, 0));
        meshes.get(key(2, 0, 0));
        meshes.get(key(1, 0, 0));
        meshes.trimToAvailableMemory(0, 256);
        long kept = meshes.getEstimatedBytes();
        meshes.get(key(1, 0, 0));
        long recent = meshes.getEstimatedBytes();
        meshes.get(key(2, 0, 0));
        // Getting key 1 again leaves 256, while key 2 raises the total to 384: only key 2 was
        // evicted, and each mesh adds 128 here.
        assertArrayEquals(new long[] {256, 256, 384}, new long[] {kept, recent, meshes.getEstimatedBytes()});
    }

    @Test
    void debugKeysRunMapDebugsActions() throws Exception {
        LodViewerScreen screen = open(2, 0, 3, 0);
        screen.mouseScrolled(0, 0, 0, -4);
        Example.frameUntil(minecraft, () -> height(key(1, 0, 1), 8) == 126);
        settle();
        // G removes the LOD 1 tile but keeps LOD 0; C then removes LOD 0 as well; R rebuilds chunk
        // 3's tile even after the chunk is unloaded.
        screen.keyPressed(GLFW.GLFW_KEY_G, 0, 0);
        assertArrayEquals(new int[] {-1, 126}, new int[] {height(key(1, 0, 1), 8), height(key(3, 0, 0), 0)});
        screen.keyPressed(GLFW.GLFW_KEY_C, 0, 0);
        assertEquals(-1, height(key(3, 0, 0), 0));
        level.getChunkSource().unload(3, 0);
        screen.keyPressed(GLFW.GLFW_KEY_R, 0, 0);
        Example.frameUntil(minecraft, () -> height(key(3, 0, 0), 0) == 126);
    }
}
