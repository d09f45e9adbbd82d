/*
 * Mod-bus client subscriber. At client setup it wires the chunk invalidation listener through
 * init, and it registers the viewer key mapping so the client tick handler can poll it.
 */
package net.priridex.immersive_worldmap;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

@EventBusSubscriber(modid = "immersive_worldmap", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class KeyBindingsNeoForge {

  @SubscribeEvent
  public static void onClientSetup(FMLClientSetupEvent event) {
    ImmersiveWorldmapClient.init();
  }

  @SubscribeEvent
  public static void registerKeyBindings(RegisterKeyMappingsEvent event) {
    event.register(ImmersiveWorldmapClient.MAP_VIEWER_KEY);
  }
}
