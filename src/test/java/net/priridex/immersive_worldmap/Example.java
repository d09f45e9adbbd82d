package net.priridex.immersive_worldmap;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.VertexBuffer;

import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.priridex.immersive_worldmap.lod.ServerChunkRecorder;
import net.priridex.immersive_worldmap.renderer.MapMemoryTracker;
import org.lwjgl.glfw.GLFW;

/**
 * Plays the host's part as NeoForge does, then one short singleplayer session; the tests start the host through it
 * too. There is no Mixin runtime here: where the game would run LevelChunkMixin's injections, this calls what they call.
 */
public final class Example {
    private static boolean loaded;

    /** Constructs the mod, registers its client subscribers on the buses that they name and posts the setup events. */
    public static synchronized Minecraft startClient(Path gameDirectory) {
        if (!loaded) {
            loaded = true;
            IEventBus modBus = BusBuilder.builder().build();
            new ImmersiveWorldmapNeoForge();
            for (Class<?> type : List.of(ImmersiveWorldmapClientNeoForge.class, KeyBindingsNeoForge.class)) {
                (type.getAnnotation(EventBusSubscriber.class).bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
            }
            modBus.post(new RegisterKeyMappingsEvent());
            modBus.post(new FMLClientSetupEvent());
        }
        return new Minecraft(gameDirectory.toFile());
    }

    public static IntegratedServer startServer(Minecraft minecraft) {
        minecraft.singleplayerServer = new IntegratedServer(minecraft.gameDirectory.toPath(), "world");
        minecraft.singleplayerServer.initServer();
        return minecraft.singleplayerServer;
    }

    /** Loads a chunk, then calls what LevelChunkMixin's setLoaded injection calls. */
    public static LevelChunk loadChunk(ServerLevel level, int x, int z) {
        LevelChunk chunk = (LevelChunk) level.getChunkSource().getChunk(x, z, ChunkStatus.FULL, true);
        ServerChunkRecorder.record(chunk, level);
        return chunk;
    }

    public static void logIn(Minecraft minecraft) {
        minecraft.level = new ClientLevel(Level.OVERWORLD);
        minecraft.player = new LocalPlayer();
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
    }

    public static void logOut(Minecraft minecraft) {
        minecraft.setScreen(null);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
    }

    /** Ticks the server and the client, renders the screen, and so on until the condition holds. */
    public static GuiGraphics frameUntil(Minecraft minecraft, BooleanSupplier condition) throws InterruptedException {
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
        logIn(minecraft);
        KeyMapping.click(InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_M));
        frameUntil(minecraft, () -> VertexBuffer.draws > 0);
        long revision = MapMemoryTracker.revision();
        frameUntil(minecraft, () -> MapMemoryTracker.revision() > revision).drawnText.forEach(System.out::println);
        System.out.println("GPU: " + VertexBuffer.UPLOADED.size() + " uploads of " + VertexBuffer.uploadedBytes + " bytes, " + VertexBuffer.draws + " draws");
        minecraft.screen.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        logOut(minecraft);
        server.stopServer();
    }
}
