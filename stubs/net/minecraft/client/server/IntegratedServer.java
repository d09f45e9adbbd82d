// Host stand-in.
package net.minecraft.client.server;
import java.nio.file.*;
import net.minecraft.server.*;
public class IntegratedServer extends MinecraftServer {
    /** Host hook: a singleplayer world in saves/ of the game directory. */
    public IntegratedServer(Path gameDirectory, String worldName) { super(gameDirectory, gameDirectory.resolve("saves").resolve(worldName)); }
    public boolean isDedicatedServer() { return false; }
}
