/*
 * Access-ordered LinkedHashMap whose entries carry the tick of their last use. get and put restamp
 * an entry and move it to the end, so the map runs oldest first. The static tick advances one
 * counter shared by all caches and expires entries in every instance registered at construction.
 */
package net.priridex.immersive_worldmap.util;

import java.util.*;
import java.util.concurrent.*;
import java.util.function.*;

/** Entries go once unused for a number of client ticks. */
public final class TickLruCache<K, V> {
    /**
     * Caches are registered here for good; none is ever removed.
     */
    private static final List<TickLruCache<?, ?>> CACHES = new CopyOnWriteArrayList<>();
    private static volatile long currentTick;
    /**
     * Access order true makes get move an entry to the end as well.
     */
    private final LinkedHashMap<K, Entry<V>> entries = new LinkedHashMap<>(256, 0.75f, true);
    private final long maxIdleTicks;

    private record Entry<V>(V value, long lastUsed) {}

    public TickLruCache(long maxIdleTicks) {
        this.maxIdleTicks = maxIdleTicks;
        CACHES.add(this);
    }

    public static void tick() {
        currentTick++;
        for (TickLruCache<?, ?> cache : CACHES) cache.expire();
    }

    /**
     * Stops at the first entry still fresh, since later ones were used more recently. With 1200
     * idle ticks, an entry used at tick 100 goes at tick 1301.
     */
    private synchronized void expire() {
        Iterator<Entry<V>> iterator = entries.values().iterator();
        while (iterator.hasNext() && currentTick - iterator.next().lastUsed() > maxIdleTicks) iterator.remove();
    }

    public synchronized V get(K key) {
        Entry<V> entry = entries.get(key);
        if (entry == null) return null;
        // The record is immutable, so a new one carries the fresh tick.
        entries.put(key, new Entry<>(entry.value(), currentTick));
        return entry.value();
    }

    public synchronized void put(K key, V value) { entries.put(key, new Entry<>(value, currentTick)); }
    public synchronized void remove(K key) { entries.remove(key); }
    public synchronized void removeIf(Predicate<K> filter) { entries.keySet().removeIf(filter); }
    public synchronized void clear() { entries.clear(); }
    public synchronized long weigh(ToLongFunction<V> weigher) { return entries.values().stream().mapToLong(entry -> weigher.applyAsLong(entry.value())).sum(); }
}
