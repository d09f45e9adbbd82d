/*
 * Fixed-size pool whose PriorityBlockingQueue orders Task records by priority, then by a
 * submission number. Each Task completes its CompletableFuture with the callable's result or
 * exception. cancelQueued removes waiting tasks of one priority and cancels their futures, leaving
 * running tasks alone.
 */
package net.priridex.immersive_worldmap.util;

import java.util.concurrent.*;
import java.util.concurrent.atomic.*;

/** Runs queued tasks by priority, lower numbers first, and first come first served among equals. */
public class PriorityThreadPoolExecutor extends ThreadPoolExecutor {
    private final AtomicLong sequence = new AtomicLong();

    public PriorityThreadPoolExecutor(int threads, ThreadFactory threadFactory) {
        // Core and maximum sizes are equal, so the thread count is fixed. The queue is unbounded,
        // so execute rejects tasks only after shutdown.
        super(threads, threads, 0L, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<>(), threadFactory);
    }

    public <T> CompletableFuture<T> submit(int priority, Callable<T> task) {
        // The sequence number breaks ties so that equal priorities run in submission order. While
        // fewer threads than the pool size exist, a new task starts its own thread without waiting
        // in the queue.
        Task<T> queued = new Task<>(priority, sequence.getAndIncrement(), task, new CompletableFuture<>());
        execute(queued);
        return queued.future;
    }

    public void cancelQueued(int priority) {
        // A task is removed only if its future cancels, and a removed task never runs.
        getQueue().removeIf(task -> task instanceof Task<?> queued && queued.priority == priority && queued.future.cancel(false));
    }

    private record Task<T>(int priority, long sequence, Callable<T> task, CompletableFuture<T> future) implements Runnable, Comparable<Task<?>> {
        public void run() {
            try {
                future.complete(task.call());
            } catch (Exception e) {
                // Only Exception is caught here; an Error leaves the future incomplete.
                future.completeExceptionally(e);
            }
        }

        public int compareTo(Task<?> other) {
            return priority != other.priority ? Integer.compare(priority, other.priority) : Long.compare(sequence, other.sequence);
        }
    }
}
