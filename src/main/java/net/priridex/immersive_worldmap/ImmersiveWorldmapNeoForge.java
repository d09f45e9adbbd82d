/*
 * Registers the mod under its id with NeoForge.
 */
package net.priridex.immersive_worldmap;

import net.neoforged.fml.common.Mod;

@Mod("immersive_worldmap")
public class ImmersiveWorldmapNeoForge {}
