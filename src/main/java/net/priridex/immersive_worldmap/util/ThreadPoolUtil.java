/*
 * Builds low-priority daemon worker pools and routes background failures into a single game crash
 * report. Errors are first unwrapped from completion and execution wrappers. SQL errors are only
 * logged, and failOnError ignores cancellations. The first other error schedules a delayed crash
 * on the client thread, and later ones are dropped.
 */
package net.priridex.immersive_worldmap.util;

import java.sql.SQLException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import net.priridex.immersive_worldmap.ImmersiveWorldmap;
import net.minecraft.CrashReport;
import net.minecraft.client.Minecraft;

public final class ThreadPoolUtil {
    private static final AtomicBoolean CRASH_SCHEDULED = new AtomicBoolean();

    private ThreadPoolUtil() {
    }

    public static PriorityThreadPoolExecutor createLowPriorityFixedThreadPool(String namePrefix) {
        int cores = Runtime.getRuntime().availableProcessors();
        // Leaves two cores for other work but keeps at least one thread: 8 cores give 6 threads, 2
        // cores give 1.
        return createLowPriorityFixedThreadPool(namePrefix, Math.max(1, cores - 2));
    }

    public static PriorityThreadPoolExecutor createLowPriorityFixedThreadPool(String namePrefix, int threads) {
        ThreadFactory threadFactory = r -> {
            Thread thread = new Thread(r);
            // The thread id makes each worker name unique within the prefix.
            thread.setName(namePrefix + "-" + thread.threadId());
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.setDaemon(true);
            thread.setUncaughtExceptionHandler(ThreadPoolUtil::crash);
            return thread;
        };

        return new PriorityThreadPoolExecutor(threads, threadFactory);
    }

    public static void crash(Thread thread, Throwable error) {
        error = unwrap(error);
        if (error instanceof SQLException) {
            ImmersiveWorldmap.LOGGER.error("Database operation failed on {}", thread.getName(), error);
            return;
        }
        // Only the first caller wins this compare-and-set, so at most one crash report is ever
        // scheduled.
        if (!CRASH_SCHEDULED.compareAndSet(false, true)) {
            return;
        }

        CrashReport report = CrashReport.forThrowable(error, "Immersive Worldmap background task");
        report.addCategory("Immersive Worldmap").setDetail("Worker thread", thread.getName());
        Minecraft minecraft = Minecraft.getInstance();
        // The report is handed to the client thread's task queue rather than raised on the worker
        // thread.
        minecraft.execute(() -> minecraft.delayCrash(report));
    }

    public static <T> CompletableFuture<T> failOnError(CompletableFuture<T> future) {
        // The callback is attached without changing the future, so the caller still receives the
        // original result or error.
        future.whenComplete((result, error) -> {
            if (error != null && !isCancellation(error)) {
                crash(Thread.currentThread(), error);
            }
        });
        return future;
    }

    public static boolean isCancellation(Throwable error) {
        return unwrap(error) instanceof CancellationException;
    }

    private static Throwable unwrap(Throwable error) {
        // Unwrapping stops at a wrapper whose cause is null, so that wrapper itself is returned.
        while ((error instanceof CompletionException || error instanceof ExecutionException) && error.getCause() != null) {
            error = error.getCause();
        }
        return error;
    }
}
