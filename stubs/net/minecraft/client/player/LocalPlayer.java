// Host stand-in.
package net.minecraft.client.player;
public class LocalPlayer {
    private double x, z;
    public double getX() { return x; }
    public double getZ() { return z; }
    /**
     * Drops y, which the game's player keeps.
     */
    public void setPos(double x, double y, double z) { this.x = x; this.z = z; }
}
