// Host stand-in.
package net.minecraft;
public class CrashReportCategory {
    /**
     * Discards the detail; the game records it.
     */
    public CrashReportCategory setDetail(String name, Object detail) { return this; }
}
