/*
 * Provides fixed-length byte views backed either by a wrapped heap array or by page-rounded direct
 * buffers that are recycled. When an instance from allocate becomes unreachable, a Cleaner either
 * puts its direct buffer into a pool keyed by capacity or frees the buffer's memory through
 * Unsafe. Recycling happens only while the pool is active and under its byte cap. The pool map,
 * the pooled byte total and the active flag are all guarded by synchronizing on the pool map. Each
 * accessor ends with a reachability fence, so the buffer cannot be recycled while a read or copy
 * is still using it.
 */
package net.priridex.immersive_worldmap.util;

import java.lang.ref.Cleaner;
import java.lang.ref.Reference;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.lwjgl.system.MemoryUtil;

import sun.misc.Unsafe;

public final class PooledBytes {
    private static final Unsafe UNSAFE = unsafe();
    /**
     * Upper bound on the total capacity held in the pool (256 MiB); buffers beyond it are freed
     * instead of kept.
     */
    private static final long MAX_POOLED_BYTES = 256L * 1024L * 1024L;
    private static final Map<Integer, ArrayDeque<ByteBuffer>> POOL = new HashMap<>();
    /**
     * Shared instance for zero-length requests; it is never registered with the cleaner.
     */
    private static final PooledBytes EMPTY = new PooledBytes(ByteBuffer.allocate(0), 0);

    private static long pooledBytes;
    private static boolean active;

    /**
     * Recycling runs on the cleaner's own thread; any failure there is turned into a game crash.
     */
    private static final Cleaner CLEANER = Cleaner.create(runnable -> {
        Thread thread = new Thread(runnable, "ImmersiveWorldmap-BufferRecycler");
        thread.setUncaughtExceptionHandler(ThreadPoolUtil::crash);
        return thread;
    });

    private final ByteBuffer bytes;
    private final byte[] array;
    private final long address;
    private final int length;

    private PooledBytes(ByteBuffer bytes, int length) {
        this.bytes = bytes;
        // Exactly one access path is usable: the heap array for wrapped buffers or the native
        // address for direct ones.
        this.array = bytes.hasArray() ? bytes.array() : null;
        this.address = bytes.isDirect() ? MemoryUtil.memAddress(bytes) : 0L;
        this.length = length;
    }

    public static PooledBytes wrap(byte[] bytes) {
        if (bytes == null) {
            return null;
        }

        // Wrapped arrays are not registered with the cleaner and never enter the pool.
        return new PooledBytes(ByteBuffer.wrap(bytes), bytes.length);
    }

    public static void setActive(boolean active) {
        synchronized (POOL) {
            PooledBytes.active = active;
            if (active) {
                return;
            }

            for (ArrayDeque<ByteBuffer> buffers : POOL.values()) {
                for (ByteBuffer buffer : buffers) {
                    UNSAFE.invokeCleaner(buffer);
                }
            }
            POOL.clear();
            pooledBytes = 0L;
        }
    }

    public static PooledBytes allocate(int length) {
        if (length < 0) {
            throw new IllegalArgumentException("Negative buffer length");
        }
        if (length == 0) {
            return EMPTY;
        }

        // Rounds up to a multiple of 4096: length 5000 becomes 8192, and 4096 stays 4096. This
        // keeps pool keys few; toIntExact throws if rounding passes the int range.
        int capacity = Math.toIntExact((length + 0xfffL) & ~0xfffL);
        ByteBuffer bytes = null;
        synchronized (POOL) {
            ArrayDeque<ByteBuffer> buffers = POOL.get(capacity);
            if (buffers != null) {
                // A deque present in the map is never empty, because empty deques are removed
                // below. A recycled buffer keeps whatever bytes it held before.
                bytes = buffers.removeFirst();
                pooledBytes -= capacity;
                if (buffers.isEmpty()) {
                    POOL.remove(capacity);
                }
            }
        }

        if (bytes == null) {
            bytes = ByteBuffer.allocateDirect(capacity);
        }

        PooledBytes result = new PooledBytes(bytes, length);
        // The cleanup action captures only the buffer, not the result. Referencing the result
        // would keep it reachable and the cleaner would never run.
        ByteBuffer storage = bytes;
        CLEANER.register(result, () -> {
            try {
                synchronized (POOL) {
                    // While inactive or when the buffer would push the pool past the cap, its
                    // memory is released at once.
                    if (!active || pooledBytes + storage.capacity() > MAX_POOLED_BYTES) {
                        UNSAFE.invokeCleaner(storage);
                        return;
                    }

                    POOL.computeIfAbsent(storage.capacity(), ignored -> new ArrayDeque<>()).addLast(storage);
                    pooledBytes += storage.capacity();
                }
            } catch (Throwable error) {
                ThreadPoolUtil.crash(Thread.currentThread(), error);
            }
        });
        return result;
    }

    /**
     * Reads the JDK's internal Unsafe singleton reflectively; failure aborts class initialization.
     */
    private static Unsafe unsafe() {
        try {
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            return (Unsafe) field.get(null);
        } catch (ReflectiveOperationException error) {
            throw new ExceptionInInitializerError(error);
        }
    }

    public int length() {
        return length;
    }

    public int capacity() {
        return bytes.capacity();
    }

    public byte get(int index) {
        try {
            // Bounds are checked against the logical length, not the larger rounded capacity.
            Objects.checkIndex(index, length);
            if (array == null) {
                return MemoryUtil.memGetByte(address + index);
            }
            return array[index];
        } finally {
            Reference.reachabilityFence(this);
        }
    }

    public void copyFrom(ByteBuffer source) {
        try {
            // Absolute put copies length bytes from the source's position into offset 0, then
            // advances the source by the same amount. It throws if the source has fewer bytes
            // remaining.
            bytes.put(0, source, source.position(), length);
            source.position(source.position() + length);
        } finally {
            Reference.reachabilityFence(this);
        }
    }

    public void copyTo(ByteBuffer target) {
        try {
            int position = target.position();
            // Copies length bytes into the target at its current position, then advances the
            // target past them.
            target.put(position, bytes, 0, length);
            target.position(position + length);
        } finally {
            Reference.reachabilityFence(this);
        }
    }
}
