// Host stand-in.
package com.mojang.blaze3d.vertex;
public record VertexFormat(int getVertexSize) {
    public enum Mode { QUADS }
    public enum IndexType {
        SHORT, INT;
        public static IndexType least(int indexCount) { return indexCount > 65535 ? INT : SHORT; }
    }
}
