// Host stand-in.
package com.mojang.blaze3d.vertex;
import java.nio.ByteBuffer;
public record MeshData(ByteBufferBuilder.Result buffer, DrawState drawState) implements AutoCloseable {
    public ByteBuffer vertexBuffer() { return buffer.byteBuffer(); }
    public void close() { buffer.close(); }
    public record DrawState(VertexFormat format, int vertexCount, int indexCount, VertexFormat.Mode mode, VertexFormat.IndexType indexType) {}
}
