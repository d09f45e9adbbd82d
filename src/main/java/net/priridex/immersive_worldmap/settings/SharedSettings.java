/*
 * Cave view settings are kept as volatile statics, so a write on one thread is visible to readers
 * on other threads.
 */
package net.priridex.immersive_worldmap.settings;

public final class SharedSettings {
    /** Cave view mode settings. */
    public static volatile boolean caveView = false;
    public static volatile int caveViewBaselineY = 0;
    public static volatile int caveViewWallHeight = 0;
}
