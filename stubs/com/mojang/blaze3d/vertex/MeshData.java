// Host stand-in.
package com.mojang.blaze3d.vertex;
public record MeshData(ByteBufferBuilder.Result buffer, DrawState drawState) implements AutoCloseable {
    public void close() { buffer.close(); }
    public record DrawState(VertexFormat format, int vertexCount, int indexCount, VertexFormat.Mode mode, VertexFormat.IndexType indexType) {}
}
