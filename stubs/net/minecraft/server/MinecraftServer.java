// Host stand-in.
package net.minecraft.server;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.*;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
/** Host hook: runs on the thread that calls initServer. */
public abstract class MinecraftServer {
    private final Path serverDirectory, worldPath;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new HashMap<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Thread serverThread;
    private volatile boolean stopped;
    protected MinecraftServer(Path serverDirectory, Path worldPath) { this.serverDirectory = serverDirectory; this.worldPath = worldPath; }
    public abstract boolean isDedicatedServer();
    public Path getWorldPath(LevelResource resource) { return worldPath.resolve(resource.getId()); }
    public Path getServerDirectory() { return serverDirectory; }
    public boolean isSameThread() { return Thread.currentThread() == serverThread; }
    public void execute(Runnable task) { tasks.add(task); }
    public boolean isStopped() { return stopped; }
    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }
    public boolean initServer() {
        serverThread = Thread.currentThread();
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(this));
        for (ResourceKey<Level> dimension : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) levels.put(dimension, new ServerLevel(this, dimension));
        return true;
    }
    public void tickServer(BooleanSupplier hasTimeLeft) {
        // Runs queued tasks and posts the tick event but ticks no level, unlike the game.
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTimeLeft, this));
    }
    public void stopServer() {
        // Posts only the stopped event and saves nothing; the game also posts a stopping event and
        // saves levels first.
        stopped = true;
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }
}
