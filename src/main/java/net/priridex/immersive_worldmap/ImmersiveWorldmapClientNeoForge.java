/*
 * Routes NeoForge client events into the map. Each client tick runs the shared maintenance and
 * then turns key presses into the viewer screen. Login and logout start and shut down the session,
 * server lifecycle events drive the server chunk recorder, and chunk loads in client levels feed
 * the LOD processor.
 */
package net.priridex.immersive_worldmap;

import net.priridex.immersive_worldmap.lod.ChunkLodProcessor;
import net.priridex.immersive_worldmap.lod.ServerChunkRecorder;
import net.priridex.immersive_worldmap.screen.LodViewerScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "immersive_worldmap", value = Dist.CLIENT)
public class ImmersiveWorldmapClientNeoForge {

  @SubscribeEvent
  public static void onClientTick(ClientTickEvent.Post event) {
    ImmersiveWorldmapClient.onClientTick();

    final var client = Minecraft.getInstance();
    // Drains every queued press. A screen is opened only if none is showing and a player and level
    // exist, so extra presses in the same tick are consumed without opening another.
    while (ImmersiveWorldmapClient.MAP_VIEWER_KEY.consumeClick()) {
      if (client.screen == null && client.player != null && client.level != null) {
        client.setScreen(new LodViewerScreen());
      }
    }
  }

  @SubscribeEvent
  public static void onWorldLoad(ClientPlayerNetworkEvent.LoggingIn event) {
    ImmersiveWorldmapClient.start();
  }

  @SubscribeEvent
  public static void onWorldUnload(ClientPlayerNetworkEvent.LoggingOut event) {
    ImmersiveWorldmapClient.shutdown();
  }

  @SubscribeEvent
  public static void onServerAboutToStart(ServerAboutToStartEvent event) {
    ServerChunkRecorder.start(event.getServer());
  }

  @SubscribeEvent
  public static void onServerTick(ServerTickEvent.Post event) {
    ServerChunkRecorder.tick(event.getServer());
  }

  @SubscribeEvent
  public static void onServerStopped(ServerStoppedEvent event) {
    ServerChunkRecorder.stop(event.getServer());
  }

  @SubscribeEvent
  public static void onChunkLoad(ChunkEvent.Load event) {
    // Only client-side levels are processed, and only while the client, not the server recorder,
    // is recording.
    if (event.getLevel() instanceof Level level && level.isClientSide() && ImmersiveWorldmapClient.shouldRecordChunks()) {
      ChunkLodProcessor.processChunk(event.getChunk(), level);
    }
  }
}
