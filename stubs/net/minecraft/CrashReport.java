// Host stand-in.
package net.minecraft;
public record CrashReport(String getTitle, Throwable getException) {
    public static CrashReport forThrowable(Throwable exception, String title) { return new CrashReport(title, exception); }
    /**
     * The category is not kept, unlike in the game's report.
     */
    public CrashReportCategory addCategory(String name) { return new CrashReportCategory(); }
}
