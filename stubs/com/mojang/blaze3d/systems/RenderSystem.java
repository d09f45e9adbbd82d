// Host stand-in.
package com.mojang.blaze3d.systems;
import org.joml.Matrix4f;
public class RenderSystem {
    private static final Matrix4f MODEL_VIEW = new Matrix4f(), PROJECTION = new Matrix4f();
    /**
     * Always an unchanged identity matrix here; the game returns the matrix currently set for
     * rendering.
     */
    public static Matrix4f getModelViewMatrix() { return MODEL_VIEW; }
    public static Matrix4f getProjectionMatrix() { return PROJECTION; }
}
