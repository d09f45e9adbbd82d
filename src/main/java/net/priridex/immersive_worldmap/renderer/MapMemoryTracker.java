/*
 * Measures map cache memory against the heap left after the last garbage collection, then trims
 * the CPU mesh cache to fit. update() reads the color, page and recording cache sizes and
 * subtracts the post-collection heap use, the direct buffer use and those caches from the maximum
 * heap. It passes the remainder to the mesh manager and stores the size that call returns. The
 * string getters format the values saved by the last update(), and revision() counts the updates.
 */
package net.priridex.immersive_worldmap.renderer;

import com.sun.management.GcInfo;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import net.priridex.immersive_worldmap.lod.ChunkLodProcessor;

public final class MapMemoryTracker {
    /**
     * Floor handed to the mesh trim alongside the computed budget; 128 MiB is 134,217,728 bytes.
     */
    private static final long MIN_CACHE_BYTES = 128L * 1024 * 1024;

    /**
     * Only the pool named "direct" is kept, so its used bytes count against the heap budget in
     * update().
     */
    private static final List<BufferPoolMXBean> BUFFER_POOLS =
            ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class).stream()
                    .filter(pool -> pool.getName().equals("direct"))
                    .toList();
    private static final List<GarbageCollectorMXBean> COLLECTORS =
            ManagementFactory.getGarbageCollectorMXBeans();

    /**
     * Names of heap pools, so that non-heap pools such as metaspace are left out of the
     * post-collection sum.
     */
    private static final Set<String> HEAP_POOLS = ManagementFactory.getMemoryPoolMXBeans().stream()
            .filter(pool -> pool.getType() == MemoryType.HEAP)
            .map(MemoryPoolMXBean::getName)
            .collect(Collectors.toSet());

    /**
     * End time of the newest collection already read; -1 until one is seen, so the first reported
     * collection is always newer.
     */
    private static long lastGcEnd = -1;
    private static long usedAfterGc = -1;
    private static long colorBytes;
    private static long cpuBytes;
    private static long pageBytes;
    private static long recordingBytes;
    private static long revision;

    private MapMemoryTracker() {
    }

    /**
     * Judges caches against the heap available for live chunk data after collection.
     */
    public static void update() {
        colorBytes = ChunkLodProcessor.getColorCacheBytes();
        pageBytes = LodChunkPageManager.INSTANCE.getEstimatedRamBytes();
        recordingBytes = ChunkLodProcessor.getRecordingQueueBytes();

        Runtime runtime = Runtime.getRuntime();
        long directBytes = BUFFER_POOLS.stream().mapToLong(BufferPoolMXBean::getMemoryUsed).sum();
        // Example: 4096 MiB maximum, 1500 MiB after collection and 100 MiB direct leave 2496 MiB;
        // this can go negative.
        long availableBytes = runtime.maxMemory() - heapUsedAfterGc(runtime) - directBytes;
        long otherCacheBytes = colorBytes + pageBytes + recordingBytes;
        cpuBytes = LodChunkMeshManager.INSTANCE.trimToAvailableMemory(
                availableBytes - otherCacheBytes, MIN_CACHE_BYTES);
        // Lets display code tell that the stored sizes changed.
        revision++;
    }

    private static long heapUsedAfterGc(Runtime runtime) {
        for (GarbageCollectorMXBean collector : COLLECTORS) {
            if (collector instanceof com.sun.management.GarbageCollectorMXBean gcBean) {
                GcInfo gcInfo = gcBean.getLastGcInfo();
                // Only a collection that ended after the one last read replaces the sum; across
                // several collectors, the one ending latest wins.
                if (gcInfo != null && gcInfo.getEndTime() > lastGcEnd) {
                    lastGcEnd = gcInfo.getEndTime();
                    usedAfterGc = gcInfo.getMemoryUsageAfterGc().entrySet().stream()
                            .filter(entry -> HEAP_POOLS.contains(entry.getKey()))
                            .mapToLong(entry -> entry.getValue().getUsed())
                            .sum();
                }
            }
        }
        // With no usable collection info, falls back to current used heap, which still includes
        // uncollected garbage.
        return usedAfterGc >= 0 ? usedAfterGc : runtime.totalMemory() - runtime.freeMemory();
    }

    public static String colorCacheSize() {
        return formatBytes(colorBytes);
    }

    public static String cpuCacheSize() {
        return formatBytes(cpuBytes);
    }

    public static String cpuCacheBudget() {
        return formatBytes(LodChunkMeshManager.INSTANCE.getByteBudget());
    }

    public static String pageRamSize() {
        return formatBytes(pageBytes);
    }

    public static String pageGpuSize() {
        return formatBytes(LodChunkPageManager.INSTANCE.getGpuBytes());
    }

    public static String recordingQueueSize() {
        return formatBytes(recordingBytes);
    }

    public static long revision() {
        return revision;
    }

    /**
     * Example: 1536 gives "2KiB" because %.0f rounds 1.5 up, and 3,145,728 gives "3.0MiB".
     */
    private static String formatBytes(long bytes) {
        if (bytes < 1024L) {
            return bytes + "B";
        }
        if (bytes < 1024L * 1024) {
            return String.format(Locale.ROOT, "%.0fKiB", bytes / 1024.0);
        }
        if (bytes < 1024L * 1024 * 1024) {
            return String.format(Locale.ROOT, "%.1fMiB", bytes / (1024.0 * 1024.0));
        }
        return String.format(Locale.ROOT, "%.1fGiB", bytes / (1024.0 * 1024.0 * 1024.0));
    }
}
