// Host stand-in.
package com.mojang.blaze3d.vertex;
public class DefaultVertexFormat {
    /** Position as three floats, then colour as four bytes. */
    public static final VertexFormat POSITION_COLOR = new VertexFormat(16);
}
