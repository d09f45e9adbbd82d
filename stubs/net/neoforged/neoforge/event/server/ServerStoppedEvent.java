// Host stand-in.
package net.neoforged.neoforge.event.server;
import net.minecraft.server.*;
public class ServerStoppedEvent extends ServerLifecycleEvent {
    public ServerStoppedEvent(MinecraftServer server) { super(server); }
}
