/*
 * Holds pending alert events for display in arrival order, keyed so that a repeat of the same
 * event replaces it instead of adding a duplicate. Every offer and poll first drops events older
 * than the age limit. When the buffer is full, a non-chat event may evict the oldest chat event,
 * and expired or dropped events are counted in omitted. All public methods synchronize on the
 * buffer.
 */
package app.dalretor.live;

import app.dalretor.payments.LiveQueue;

import java.util.LinkedHashMap;
import java.util.Map;

/** Bounded lossy display queue. */
public final class LiveAlertBuffer {
    private final int capacity;
    private final long ttl;
    /**
     * Insertion order gives poll its oldest-first behavior; replacing a value keeps its position.
     */
    private final LinkedHashMap<String, LiveQueue.Event> pending = new LinkedHashMap<>();
    private long omitted;

    public LiveAlertBuffer(int capacity, long oldestAgeMillis) {
        if (capacity < 1 || capacity > 128
                || oldestAgeMillis < 1_000 || oldestAgeMillis > 120_000) {
            throw new IllegalArgumentException();
        }
        this.capacity = capacity;
        this.ttl = oldestAgeMillis;
    }

    /**
     * The channel length prefix separates channel from id, so channel "12" with id "3x" gives
     * "kick:2:123x".
     */
    private String key(LiveQueue.Event event) {
        return event.platform() + ':' + event.channel().length()
                + ':' + event.channel() + event.id();
    }

    private void expire(long now) {
        int before = pending.size();
        pending.values().removeIf(event -> now - event.at() > ttl);
        omitted += before - pending.size();
    }

    public synchronized boolean offer(LiveQueue.Event event, long now) {
        expire(now);
        // Rejects events more than 30 s in the future or already past the age limit.
        if (event == null || event.at() > now + 30_000 || now - event.at() > ttl) {
            return false;
        }
        String key = key(event);
        LiveQueue.Event existing = pending.get(key);
        // A repeat keeps whichever copy has the larger quantity and counts as accepted.
        if (existing != null) {
            if (event.quantity() > existing.quantity()) pending.put(key, event);
            return true;
        }
        if (pending.size() >= capacity) {
            // When full, a non-chat event evicts the oldest pending chat event.
            String drop = event.kind().equals("chat") ? null : pending.entrySet().stream()
                    .filter(entry -> entry.getValue().kind().equals("chat"))
                    .map(Map.Entry::getKey)
                    .findFirst()
                    .orElse(null);
            // Counts either the refused incoming event or the evicted chat event. For example,
            // with capacity 2 holding [chat A, follow B], gift C removes A and leaves [B, C].
            omitted++;
            if (drop == null) return false;
            pending.remove(drop);
        }
        pending.put(key, event);
        return true;
    }

    public synchronized LiveQueue.Event poll(long now) {
        expire(now);
        if (pending.isEmpty()) return null;
        String key = pending.keySet().iterator().next();
        return pending.remove(key);
    }

    /**
     * Only raises the quantity of an event already pending; it never adds one.
     */
    public synchronized void revise(LiveQueue.Event event) {
        String key = key(event);
        LiveQueue.Event old = pending.get(key);
        if (old != null && event.quantity() > old.quantity()) {
            pending.put(key, event);
        }
    }

    /** Replaces each pending event with its looked-up version; a null result removes it. */
    public synchronized void redact(
            java.util.function.Function<LiveQueue.Event, LiveQueue.Event> authoritative) {
        pending.replaceAll((key, stored) -> authoritative.apply(stored));
        // Removals here are not counted in omitted.
        pending.values().removeIf(java.util.Objects::isNull);
    }

    public synchronized int size() { return pending.size(); }
    public synchronized long omitted() { return omitted; }
    /**
     * Also resets the omitted counter.
     */
    public synchronized void clear() { pending.clear(); omitted = 0; }

    /**
     * Removals here are not counted in omitted.
     */
    public synchronized void suppress(String platform, String kind) {
        pending.values().removeIf(event -> event.platform().equals(platform)
                && event.kind().equals(kind));
    }
}
