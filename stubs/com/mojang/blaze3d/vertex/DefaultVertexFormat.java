// Host stand-in.
package com.mojang.blaze3d.vertex;
public class DefaultVertexFormat {
    public static final VertexFormat POSITION_COLOR = new VertexFormat(16);
}
