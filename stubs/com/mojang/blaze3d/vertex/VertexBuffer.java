// Host stand-in.
package com.mojang.blaze3d.vertex;
import java.util.*;
import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;
/** No GPU here: host hooks keep the buffers uploaded, in order, and count the draws. */
public class VertexBuffer implements AutoCloseable {
    public static final List<VertexBuffer> UPLOADED = new ArrayList<>();
    public static int draws;
    public enum Usage { STATIC }
    public VertexBuffer(Usage usage) {}
    public void bind() {}
    public static void unbind() {}
    public void upload(MeshData mesh) { UPLOADED.add(this); mesh.close(); }
    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) { draws++; }
    /**
     * Frees nothing here; Minecraft's close deletes its GL buffers.
     */
    public void close() {}
}
