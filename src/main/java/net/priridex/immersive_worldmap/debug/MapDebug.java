package net.priridex.immersive_worldmap.debug;

import com.mojang.serialization.Codec;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.stream.Stream;

import net.priridex.immersive_worldmap.ImmersiveWorldmap;
import net.priridex.immersive_worldmap.database.ChunkLodDatabase;
import net.priridex.immersive_worldmap.database.DatabaseManager;
import net.priridex.immersive_worldmap.lod.ChunkLodProcessor;
import net.priridex.immersive_worldmap.lod.ServerChunkRecorder;
import net.priridex.immersive_worldmap.renderer.LodChunkMeshManager;
import net.priridex.immersive_worldmap.renderer.LodChunkVisibilitySelector;
import net.priridex.immersive_worldmap.util.PriorityThreadPoolExecutor;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Debug actions for clearing stored map data and reprocessing saved chunks.
 */
public final class MapDebug {
  /**
   * Set on the calling thread and cleared on the worker thread, so it is volatile.
   */
  private static volatile boolean reprocessing;

  public static void clearDimensionLods(String dimension) {
    DatabaseManager.getInstance().clearDimension(dimension);
    clearMapCaches();
  }

  public static void clearGeneratedLods(String dimension) {
    DatabaseManager.getInstance().clearGeneratedLods(dimension);
    clearMapCaches();
  }

  private static void clearMapCaches() {
    ChunkLodProcessor.clearCache();
    LodChunkVisibilitySelector.reset();
    LodChunkMeshManager.INSTANCE.clear();
  }

  public static void reprocessGeneratedChunks() {
    Minecraft client = Minecraft.getInstance();
    IntegratedServer server = client.getSingleplayerServer();
    // Reprocessing runs only in singleplayer with the recorder running, and only one run at a
    // time.
    if (server == null || client.level == null || !ServerChunkRecorder.isRunning() || reprocessing) return;
    ServerLevel level = server.getLevel(client.level.dimension());
    PriorityThreadPoolExecutor executor = ChunkLodProcessor.EXECUTOR;
    if (level == null || executor == null || executor.isShutdown() || !DatabaseManager.isInitialized()) return;
    reprocessing = true;
    ChunkLodDatabase db = DatabaseManager.getInstance();
    String dimension = level.dimension().location().toString();
    Path regionFolder = DimensionType.getStorageFolder(level.dimension(), server.getWorldPath(LevelResource.ROOT))
        .resolve("region");
    Thread worker = new Thread(() -> {
      ImmersiveWorldmap.LOGGER.info("Started chunk reprocessing!");
      int queued = 0;
      try {
        db.invalidateChunkHashes(dimension);
        Codec<PalettedContainer<BlockState>> blockStateCodec =
            PalettedContainer.codecRW(Block.BLOCK_STATE_REGISTRY, BlockState.CODEC, PalettedContainer.Strategy.SECTION_STATES,
                Blocks.AIR.defaultBlockState());
        // An early return still clears the flag in finally, but skips the summary log.
        if (!Files.isDirectory(regionFolder)) return;
        try (Stream<Path> files = Files.list(regionFolder)) {
          // Matches region files named like r.-1.2.mca. Coordinates may be negative.
          for (Path regionPath : files.filter(path -> path.getFileName().toString().matches("r\\.-?\\d+\\.-?\\d+\\.mca")).toList()) {
            ImmersiveWorldmap.LOGGER.info("Processing region {}...", regionPath.getFileName());
            String[] split = regionPath.getFileName().toString().split("\\.");
            int regionX = Integer.parseInt(split[1]);
            int regionZ = Integer.parseInt(split[2]);
            // The region header's location table has one non-zero entry per stored chunk.
            try (DataInputStream in = new DataInputStream(Files.newInputStream(regionPath))) {
              // The header has 1024 four-byte entries, one per chunk in a 32x32 region. Entry 33
              // of region (-1, 0) is chunk (-31, 1).
              for (int entry = 0; entry < 1024; entry++) {
                // Stops if the server stops or the processor was shut down or replaced.
                if (server.isStopped() || executor.isShutdown() || ChunkLodProcessor.EXECUTOR != executor) return;
                int size = in.readInt();
                if (size == 0) continue;
                ChunkPos pos = new ChunkPos(regionX * 32 + entry % 32, regionZ * 32 + entry / 32);
                // Blocks the worker until the chunk is read. A missing chunk gives null.
                CompoundTag chunkTag = level.getChunkSource().chunkMap.read(pos).join().orElse(null);
                // Only fully generated chunks are reprocessed.
                if (chunkTag == null || ChunkStatus.byName(chunkTag.getString("Status")) != ChunkStatus.FULL) continue;
                // One slot per level section. Sections absent from the saved data stay null.
                ArrayList<PalettedContainer<BlockState>> sections = new ArrayList<>(Collections.nCopies(level.getSectionsCount(), null));
                ListTag sectionTags = chunkTag.getList("sections", Tag.TAG_COMPOUND);
                for (int index = 0; index < sectionTags.size(); index++) {
                  CompoundTag section = sectionTags.getCompound(index);
                  int sectionIndex = level.getSectionIndexFromSectionY(section.getByte("Y"));
                  // Sections outside the level's height range, or without block states, are
                  // skipped.
                  if (sectionIndex >= 0 && sectionIndex < sections.size() && section.contains("block_states", Tag.TAG_COMPOUND)) {
                    // Throws on malformed data. The RuntimeException catch below then ends the
                    // whole run.
                    sections.set(sectionIndex, blockStateCodec.parse(NbtOps.INSTANCE, section.getCompound("block_states")).getOrThrow());
                  }
                }
                if (server.isStopped() || executor.isShutdown() || ChunkLodProcessor.EXECUTOR != executor) return;
                // Queued at LOD 0.
                ChunkLodProcessor.processChunk(new ChunkLodProcessor.CacheKey(pos.x, pos.z, dimension, 0), sections,
                    Integer.MAX_VALUE);
                queued++;
              }
            } catch (EOFException e) {
              ImmersiveWorldmap.LOGGER.error("Failed to reprocess region {}", regionPath.getFileName(), e);
            }
          }
        }
        ImmersiveWorldmap.LOGGER.info("Queued {} saved chunks for map reprocessing in {}", queued, dimension);
      } catch (IOException | SQLException | RuntimeException exception) {
        ImmersiveWorldmap.LOGGER.error("Failed to reprocess saved chunks in {} after queueing {} chunks", dimension, queued, exception);
      } finally {
        reprocessing = false;
      }
    }, "ImmersiveWorldmap-DebugReprocess");
    // A daemon thread does not keep the JVM alive on exit. Minimum priority limits the impact on
    // the game.
    worker.setDaemon(true);
    worker.setPriority(Thread.MIN_PRIORITY);
    worker.start();
  }
}
