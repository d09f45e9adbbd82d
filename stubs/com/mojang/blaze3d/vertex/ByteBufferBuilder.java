// Host stand-in.
package com.mojang.blaze3d.vertex;
import org.lwjgl.system.MemoryUtil;
public class ByteBufferBuilder implements AutoCloseable {
    private long pointer;
    private int capacity, size;
    public ByteBufferBuilder(int capacity) { pointer = MemoryUtil.nmemAlloc(this.capacity = capacity); }
    public long reserve(int bytes) {
        if (size + bytes > capacity) pointer = MemoryUtil.nmemRealloc(pointer, capacity = Math.max(capacity * 2, size + bytes));
        return pointer + (size += bytes) - bytes;
    }
    /**
     * Never returns null here; the game's builder returns null when nothing was reserved.
     */
    public Result build() { return new Result(); }
    public void close() { MemoryUtil.nmemFree(pointer); }
    public class Result implements AutoCloseable {
        public void close() { size = 0; }
    }
}
