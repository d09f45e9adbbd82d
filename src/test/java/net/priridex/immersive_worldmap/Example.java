/*
 * Stands up a client session for the tests and main: a fresh Minecraft per call with the mod's
 * handlers registered once per JVM, an integrated server attached to it, chunks loaded and
 * recorded, and session events posted at login and logout. frameUntil drives everything after
 * that, ticking server and client and rendering the open screen until a condition holds. main runs
 * this sequence over a 7 by 7 chunk square and prints the text the viewer drew.
 */
package net.priridex.immersive_worldmap;
import com.mojang.blaze3d.platform.*;
import com.mojang.blaze3d.vertex.*;
import java.nio.file.*;
import java.util.*;
import java.util.function.*;
import net.minecraft.client.*;
import net.minecraft.client.gui.*;
import net.minecraft.client.multiplayer.*;
import net.minecraft.client.player.*;
import net.minecraft.client.server.*;
import net.minecraft.server.level.*;
import net.minecraft.world.level.*;
import net.minecraft.world.level.chunk.*;
import net.minecraft.world.level.chunk.status.*;
import net.neoforged.bus.api.*;
import net.neoforged.fml.common.*;
import net.neoforged.fml.event.lifecycle.*;
import net.neoforged.neoforge.client.event.*;
import net.neoforged.neoforge.common.*;
import net.priridex.immersive_worldmap.lod.*;
import net.priridex.immersive_worldmap.renderer.*;
import org.lwjgl.glfw.*;

/** Plays the host's part as NeoForge does, for one singleplayer session and the tests. Where the game would run LevelChunkMixin, this calls what it calls. */
public final class Example {
    /**
     * Static, so mod construction, handler registration and setup events happen once per JVM
     * although each test builds a new Minecraft.
     */
    private static boolean loaded;

    public static synchronized Minecraft startClient(Path gameDirectory) {
        if (!loaded) {
            loaded = true;
            IEventBus modBus = BusBuilder.builder().build();
            new ImmersiveWorldmapNeoForge();
            // Each class joins the bus its EventBusSubscriber names: MOD handlers go to the local
            // bus, used only for the two setup posts below, and GAME handlers go to the global
            // NeoForge bus that later session and chunk events reach.
            for (Class<?> type : List.of(ImmersiveWorldmapClientNeoForge.class, KeyBindingsNeoForge.class)) {
                (type.getAnnotation(EventBusSubscriber.class).bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
            }
            // Key mappings enter KeyMapping.MAP here; unless a mapping for M was registered,
            // logIn's click on M reaches nothing.
            modBus.post(new RegisterKeyMappingsEvent());
            modBus.post(new FMLClientSetupEvent());
        }
        return new Minecraft(gameDirectory.toFile());
    }

    public static IntegratedServer startServer(Minecraft minecraft) {
        // Stored on the client because frameUntil ticks only the server it finds there.
        minecraft.singleplayerServer = new IntegratedServer(minecraft.gameDirectory.toPath(), "world");
        minecraft.singleplayerServer.initServer();
        return minecraft.singleplayerServer;
    }

    public static LevelChunk loadChunk(ServerLevel level, int x, int z) {
        LevelChunk chunk = (LevelChunk) level.getChunkSource().getChunk(x, z, ChunkStatus.FULL, true);
        ServerChunkRecorder.record(chunk, level);
        return chunk;
    }

    public static void logIn(Minecraft minecraft, boolean pressM) {
        // Level and player are set before LoggingIn is posted, so its handlers find an overworld
        // session.
        minecraft.level = new ClientLevel(Level.OVERWORLD);
        minecraft.player = new LocalPlayer();
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        // click only raises the pending count of the mapping bound to M; nothing opens until code
        // calls consumeClick, so callers run frames afterwards.
        if (pressM) KeyMapping.click(InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_M));
    }

    public static void logOut(Minecraft minecraft) {
        // The screen closes before LoggingOut is posted, so handlers of that event never see the
        // viewer open.
        minecraft.setScreen(null);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
    }

    /** Ticks the server and the client and renders frames until the condition holds. */
    public static GuiGraphics frameUntil(Minecraft minecraft, BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to ten seconds, checking the condition after each tick and
        // render, so a condition that always holds runs exactly one frame; a fresh GuiGraphics per
        // frame means the one returned holds only that frame's text.
        for (long deadline = System.nanoTime() + 10_000_000_000L; System.nanoTime() < deadline; ) {
            Thread.sleep(20);
            if (minecraft.singleplayerServer != null) minecraft.singleplayerServer.tickServer(() -> true);
            minecraft.tick();
            GuiGraphics graphics = new GuiGraphics();
            if (minecraft.screen != null) minecraft.screen.render(graphics, 0, 0, 0);
            if (condition.getAsBoolean()) return graphics;
        }
        throw new IllegalStateException("Timed out");
    }

    public static void main(String[] args) throws Exception {
        Minecraft minecraft = startClient(Path.of("run"));
        IntegratedServer server = startServer(minecraft);
        for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) loadChunk(server.getLevel(Level.OVERWORLD), x, z);
        logIn(minecraft, true);
        frameUntil(minecraft, () -> VertexBuffer.draws > 0);
        // Captured first, so the wait below returns the first frame drawn after the revision
        // grows.
        long revision = MapMemoryTracker.revision();
        frameUntil(minecraft, () -> MapMemoryTracker.revision() > revision).drawnText.forEach(System.out::println);
        minecraft.screen.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        logOut(minecraft);
        server.stopServer();
    }
}
