/*
 * Debug screen that draws the recorded map top-down. Each frame it derives the lod from the zoom
 * and turns the visible block rectangle into tile indices. It asks the selector for meshes, hands
 * them to the mesh manager as the viewport and draws them through the page manager. The model-view
 * matrix maps world x and z to the screen, and memory figures are printed last. The centre starts
 * at the player once; dragging pans and scrolling zooms.
 */
package net.priridex.immersive_worldmap.screen;

import com.mojang.blaze3d.systems.*;

import java.util.*;

import net.priridex.immersive_worldmap.*;
import net.priridex.immersive_worldmap.debug.*;
import net.priridex.immersive_worldmap.renderer.*;
import net.minecraft.client.gui.*;
import net.minecraft.client.gui.screens.*;
import net.minecraft.network.chat.*;
import org.joml.Matrix4f;
import org.lwjgl.glfw.*;

/** The recorded map of the current dimension, top down: drag to pan, scroll to zoom, C, G and R run MapDebug's actions. */
public class LodViewerScreen extends Screen {
  private double centerX, centerZ, scale = 1;
  /**
   * init runs again on resize; this flag keeps the panned position from resetting.
   */
  private boolean centered;

  public LodViewerScreen() {
    super(Component.translatable("screen.immersive_worldmap.lod_viewer"));
  }

  @Override
  protected void init() {
    if (centered) return;
    centered = true;
    centerX = minecraft.player.getX();
    centerZ = minecraft.player.getZ();
  }

  @Override
  public void added() {
    ImmersiveWorldmapClient.onMapOpened();
  }

  @Override
  public void removed() {
    ImmersiveWorldmapClient.onMapClosed();
  }

  public int lod() {
    // The exponent of blocks per pixel picks the lod: scale 1/8 gives 3, scale 0.3 gives 1, and
    // any scale of 1 or more gives 0. Scale 1/64 would give 6, which is clamped to 5.
    return Math.clamp(Math.getExponent(1 / scale), 0, 5);
  }

  @Override
  public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    super.render(graphics, mouseX, mouseY, partialTick);
    // A tile at this lod covers 16 << lod blocks per side.
    int lod = lod(), tileBlocks = 16 << lod;
    double halfWidth = width / 2.0 / scale, halfHeight = height / 2.0 / scale;
    // Floor division turns block edges into tile indices. With centre x 100, width 427 and scale
    // 1, x runs from tile -8 to 19.
    List<LodChunkMesh> meshes = LodChunkVisibilitySelector.select(minecraft.level.dimension().location().toString(), lod,
        (int) Math.floor((centerX - halfWidth) / tileBlocks), (int) Math.floor((centerZ - halfHeight) / tileBlocks),
        (int) Math.floor((centerX + halfWidth) / tileBlocks), (int) Math.floor((centerZ + halfHeight) / tileBlocks));
    LodChunkMeshManager.INSTANCE.setViewport(meshes);
    // Transforms apply to points from the last call back. The view is centred on the origin, and
    // rotating about x maps world z onto screen y and height onto depth. It is then scaled to
    // pixels and moved to the screen centre.
    Matrix4f modelView = new Matrix4f(RenderSystem.getModelViewMatrix()).translate(width / 2f, height / 2f, 0)
        .scale((float) scale, (float) scale, 1).rotateX((float) -Math.PI / 2).translate((float) -centerX, 0, (float) -centerZ);
    LodChunkPageManager.INSTANCE.draw(meshes, modelView, RenderSystem.getProjectionMatrix());
    String text = title.getString() + ": LOD " + lod + ", " + meshes.size() + " meshes\nColour cache: " + MapMemoryTracker.colorCacheSize()
        + "\nMesh cache: " + MapMemoryTracker.cpuCacheSize() + " of " + MapMemoryTracker.cpuCacheBudget() + "\nPages: " + MapMemoryTracker.pageRamSize()
        + " RAM, " + MapMemoryTracker.pageGpuSize() + " GPU\nRecording queue: " + MapMemoryTracker.recordingQueueSize()
        + "\nC: clear LODs, G: clear generated LODs, R: reprocess chunks";
    int y = 0;
    // y grows before each draw, so the first line sits at lineHeight + 2.
    for (String line : text.split("\n")) graphics.drawString(font, line, 4, y += font.lineHeight + 2, 0xFFFFFFFF);
  }

  @Override
  public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
    // Pixel drag becomes blocks, and the centre moves against the cursor so the map follows it.
    centerX -= dragX / scale;
    centerZ -= dragY / scale;
    return true;
  }

  @Override
  public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
    // Each scroll step multiplies the scale by 1.25, and positive steps zoom in; the scale stays
    // between 1/64 and 16 pixels per block.
    scale = Math.clamp(scale * Math.pow(1.25, scrollY), 1 / 64.0, 16);
    return true;
  }

  @Override
  public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
    String dimension = minecraft.level.dimension().location().toString();
    switch (keyCode) {
      case GLFW.GLFW_KEY_C -> MapDebug.clearDimensionLods(dimension);
      case GLFW.GLFW_KEY_G -> MapDebug.clearGeneratedLods(dimension);
      case GLFW.GLFW_KEY_R -> MapDebug.reprocessGeneratedChunks();
      // Other keys go to Screen, which handles closing.
      default -> {
        return super.keyPressed(keyCode, scanCode, modifiers);
      }
    }
    return true;
  }
}
