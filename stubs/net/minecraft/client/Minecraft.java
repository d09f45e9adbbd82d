// Host stand-in.
package net.minecraft.client;
import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.CrashReport;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.*;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
public class Minecraft {
    private static Minecraft instance;
    public final File gameDirectory;
    public final Font font = new Font();
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    /** Host hooks: the real client sets these when it joins a world. */
    public IntegratedServer singleplayerServer;
    public ServerData currentServer;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private CrashReport delayedCrash;
    public Minecraft(File gameDirectory) { this.gameDirectory = gameDirectory; instance = this; }
    public static Minecraft getInstance() { return instance; }
    public ServerData getCurrentServer() { return currentServer; }
    public IntegratedServer getSingleplayerServer() { return singleplayerServer; }
    public void execute(Runnable task) { tasks.add(task); }
    public void delayCrash(CrashReport report) { delayedCrash = report; }
    public void setScreen(Screen screen) {
        if (this.screen != null) this.screen.removed();
        // Every screen gets a fixed 427 by 240 size here, where the game uses the window's scaled
        // size.
        if ((this.screen = screen) != null) { screen.added(); screen.init(this, 427, 240); }
    }
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        if (delayedCrash != null) throw new IllegalStateException(delayedCrash.getTitle(), delayedCrash.getException());
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }
}
