// Host stand-in.
package net.neoforged.neoforge.event.server;
import net.minecraft.server.*;
import net.neoforged.bus.api.*;
public abstract class ServerLifecycleEvent extends Event {
    private final MinecraftServer server;
    protected ServerLifecycleEvent(MinecraftServer server) { this.server = server; }
    public MinecraftServer getServer() { return server; }
}
