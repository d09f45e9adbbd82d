// Host stand-in.
package net.neoforged.neoforge.event.server;
import net.minecraft.server.*;
public class ServerAboutToStartEvent extends ServerLifecycleEvent {
    public ServerAboutToStartEvent(MinecraftServer server) { super(server); }
}
