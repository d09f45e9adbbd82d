package net.priridex.immersive_worldmap.renderer;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.VertexBuffer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.priridex.immersive_worldmap.Example;
import net.priridex.immersive_worldmap.database.DatabaseManager;
import net.priridex.immersive_worldmap.lod.ChunkLodProcessor;
import net.priridex.immersive_worldmap.lod.ChunkLodProcessor.CacheKey;
import net.priridex.immersive_worldmap.lod.ServerChunkRecorder;
import net.priridex.immersive_worldmap.screen.LodViewerScreen;
import net.priridex.immersive_worldmap.util.ChunkHash;
import net.priridex.immersive_worldmap.util.PriorityThreadPoolExecutor;
import net.priridex.immersive_worldmap.util.ThreadPoolUtil;
import net.priridex.immersive_worldmap.util.TickLruCache;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** Through the host stand-in as the example joins it; where the game would run LevelChunkMixin, the test calls what it calls. */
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
        Example.logOut(minecraft);
        if (server != null) server.stopServer();
    }

    static CacheKey key(int x, int z, int lod) {
        return new CacheKey(x, z, "minecraft:overworld", lod);
    }

    /** The stored tile's height at the column, -1 where there is no tile. */
    static int height(CacheKey key, int column) {
        try {
            int[] tile = DatabaseManager.getInstance().loadTile(key);
            return tile == null ? -1 : tile[column];
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    void change(LevelChunk chunk, int x, int y, int z) {
        chunk.setBlockState(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState(), false);
        ServerChunkRecorder.markDirty(chunk, level);
    }

    LodViewerScreen open(int... chunks) throws Exception {
        for (int i = 0; i < chunks.length; i += 2) Example.loadChunk(level, chunks[i], chunks[i + 1]);
        Example.logIn(minecraft);
        KeyMapping.click(InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_M));
        Example.frameUntil(minecraft, () -> height(key(chunks[0], chunks[1], 0), 0) > 0
            && height(key(chunks[chunks.length - 2], chunks[chunks.length - 1], 0), 0) > 0);
        return (LodViewerScreen) minecraft.screen;
    }

    /** Runs frames until nothing was uploaded for ten of them. */
    void settle() throws Exception {
        for (int quiet = 0, uploads = -1; quiet < 10; uploads = VertexBuffer.UPLOADED.size()) {
            Example.frameUntil(minecraft, () -> true);
            quiet = VertexBuffer.UPLOADED.size() == uploads ? quiet + 1 : 0;
        }
    }

    @Test
    void chunkLoadedOnTheIntegratedServerIsRecorded() throws Exception {
        Example.loadChunk(level, 3, 0);
        Example.frameUntil(minecraft, () -> height(key(3, 0, 0), 0) == 126);
        int[] tile = DatabaseManager.getInstance().loadTile(key(3, 0, 0));
        assertArrayEquals(new int[] {0xFF7FB238, 124, 0xFF4040FF}, new int[] {tile[256], tile[136], tile[256 + 136]});
        assertTrue(Files.exists(gameDirectory.resolve("immersiveworldmap/singleplayer_world.db")));
    }

    @Test
    void changedChunkIsRecordedAgainAfterTheIntervalAndOnUnloadButAnUnchangedOneIsNot() throws Exception {
        LevelChunk chunk = Example.loadChunk(level, 0, 0);
        Example.frameUntil(minecraft, () -> height(key(0, 0, 0), 0) == 124);
        long hash = ChunkHash.of(Arrays.stream(chunk.getSections()).map(LevelChunkSection::getStates).toList());
        DatabaseManager.getInstance().storeTile(key(0, 0, 0), new int[512], hash);
        ServerChunkRecorder.record(chunk, level);
        ChunkLodProcessor.shutdown();
        ChunkLodProcessor.start();
        assertEquals(0, height(key(0, 0, 0), 0));
        long changed = System.nanoTime();
        change(chunk, 0, 100, 0);
        Example.frameUntil(minecraft, () -> height(key(0, 0, 0), 0) == 164);
        assertTrue(System.nanoTime() - changed >= TimeUnit.SECONDS.toNanos(1));
        change(chunk, 1, 100, 0);
        level.getChunkSource().unload(0, 0);
        ServerChunkRecorder.unload(chunk, level);
        Example.frameUntil(minecraft, () -> height(key(0, 0, 0), 1) == 164);
    }

    @Test
    void chunkReceivedInMultiplayerIsRecordedUnderTheServerAddress() throws Exception {
        server.stopServer();
        server = minecraft.singleplayerServer = null;
        minecraft.currentServer = new ServerData("Example", "play.example.net:25565");
        Example.logIn(minecraft);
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
        assertArrayEquals(new int[] {126, 126}, new int[] {ChunkLodProcessor.getTile(key(1, 0, 1))[8], height(key(1, 0, 1), 8)});
        change(chunk, 49, 200, 1);
        Example.frameUntil(minecraft, () -> height(key(1, 0, 1), 8) == -1);
        assertEquals(264, ChunkLodProcessor.getTile(key(1, 0, 1))[8]);
    }

    @Test
    void tasksRunByPriorityAndUnusedCacheEntriesExpire() throws Exception {
        PriorityThreadPoolExecutor executor = ThreadPoolUtil.createLowPriorityFixedThreadPool("Test", 1);
        CompletableFuture<Object> gate = new CompletableFuture<>();
        List<String> order = new CopyOnWriteArrayList<>();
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
        TickLruCache.tick();
        cache.get("used");
        TickLruCache.tick();
        TickLruCache.tick();
        assertEquals(Arrays.asList(null, "b"), Arrays.asList(cache.get("unused"), cache.get("used")));
    }

    @Test
    void mOpensTheViewerWhichDrawsTheRecordedChunksAndACoarserLodWhenZoomedOut() throws Exception {
        int draws = VertexBuffer.draws;
        LodViewerScreen screen = open(0, 0);
        assertEquals(0, screen.lod());
        var frame = Example.frameUntil(minecraft, () -> LodChunkPageManager.INSTANCE.getGpuBytes() > 0);
        assertTrue(VertexBuffer.draws > draws && frame.drawnText.stream().anyMatch(line -> line.startsWith("Mesh cache: ")));
        screen.mouseScrolled(0, 0, 0, -20);
        assertEquals(5, screen.lod());
        Example.frameUntil(minecraft, () -> LodChunkMeshManager.INSTANCE.find(key(0, 0, 5)) instanceof LodChunkMesh mesh && mesh.geometry() != null);
    }

    @Test
    void changedChunkUploadsItsPageAgainAndLeavesTheOthersAlone() throws Exception {
        open(2, 2, 12, 2);
        settle();
        VertexBuffer.UPLOADED.clear();
        change(level.getChunkSource().getChunkNow(12, 2), 192, 200, 32);
        Example.frameUntil(minecraft, () -> height(key(12, 2, 0), 0) == 264);
        settle();
        assertEquals(1, new HashSet<>(VertexBuffer.UPLOADED).size());
    }

    @Test
    void closingKeepsTheMeshesUntilThePlayerMovesAway() throws Exception {
        LodViewerScreen screen = open(0, 0);
        Example.frameUntil(minecraft, () -> LodChunkPageManager.INSTANCE.getGpuBytes() > 0);
        LodChunkMesh mesh = LodChunkMeshManager.INSTANCE.find(key(0, 0, 0));
        screen.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        assertTrue(minecraft.screen == null && LodChunkPageManager.INSTANCE.getGpuBytes() == 0);
        Thread.sleep(1000);
        Example.frameUntil(minecraft, () -> true);
        assertNotNull(mesh.geometry());
        minecraft.player.setPos(1000, 64, 0);
        Example.frameUntil(minecraft, () -> mesh.geometry() == null);
    }

    @Test
    void trimmingEvictsTheLeastRecentlyUsedMeshesOutsideTheViewport() {
        LodChunkMeshManager meshes = LodChunkMeshManager.INSTANCE;
        meshes.setViewport(List.of(meshes.get(key(0, 0, 0))));
        meshes.get(key(1, 0, 0));
        meshes.get(key(2, 0, 0));
        meshes.get(key(1, 0, 0));
        meshes.trimToAvailableMemory(0, 256);
        long kept = meshes.getEstimatedBytes();
        meshes.get(key(1, 0, 0));
        long recent = meshes.getEstimatedBytes();
        meshes.get(key(2, 0, 0));
        assertArrayEquals(new long[] {256, 256, 384}, new long[] {kept, recent, meshes.getEstimatedBytes()});
    }

    @Test
    void debugKeysRunMapDebugsActions() throws Exception {
        LodViewerScreen screen = open(2, 0, 3, 0);
        screen.mouseScrolled(0, 0, 0, -4);
        Example.frameUntil(minecraft, () -> height(key(1, 0, 1), 8) == 126);
        settle();
        screen.keyPressed(GLFW.GLFW_KEY_G, 0, 0);
        assertArrayEquals(new int[] {-1, 126}, new int[] {height(key(1, 0, 1), 8), height(key(3, 0, 0), 0)});
        screen.keyPressed(GLFW.GLFW_KEY_C, 0, 0);
        assertEquals(-1, height(key(3, 0, 0), 0));
        level.getChunkSource().unload(3, 0);
        screen.keyPressed(GLFW.GLFW_KEY_R, 0, 0);
        Example.frameUntil(minecraft, () -> height(key(3, 0, 0), 0) == 126);
    }
}
