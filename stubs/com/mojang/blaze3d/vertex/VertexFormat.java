// Host stand-in.
package com.mojang.blaze3d.vertex;
public class VertexFormat {
    private final int vertexSize;
    VertexFormat(int vertexSize) { this.vertexSize = vertexSize; }
    public int getVertexSize() { return vertexSize; }
    public enum Mode { QUADS }
    public enum IndexType {
        SHORT, INT;
        public static IndexType least(int indexCount) { return (indexCount & 0xFFFF0000) != 0 ? INT : SHORT; }
    }
}
