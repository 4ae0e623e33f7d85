/*
 * Holds the latest pending value for each of up to limit scopes so that a writer can flush them
 * one at a time. next() hands out the oldest-inserted scope not marked failed; replacing a value
 * keeps the scope's original position. After writing, the caller reports succeeded or failed with
 * the same Item. Both compare it against the current value, so a value offered during the write is
 * neither dropped nor blocked; failed scopes are skipped until retry.
 */
package app.dalretor.payments;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Coalesces a bounded set of latest values by scope. */
public final class ScopedWriteBuffer<T> {
    /** Latest value in a claimed scope-specific flush snapshot. */
    public record Item<T>(String scope, T value) {}
    private final int limit;
    private final LinkedHashMap<String, T> pending = new LinkedHashMap<>();
    private final Set<String> failed = new HashSet<>();
    public ScopedWriteBuffer(int limit) {
        if (limit < 1) throw new IllegalArgumentException("Invalid limit");
        this.limit = limit;
    }
    public synchronized boolean offer(String scope, T value) {
        Objects.requireNonNull(scope); Objects.requireNonNull(value);
        // A full buffer rejects new scopes but still replaces existing ones: with limit 2 holding
        // a and b, offer(c) returns false while offer(a) returns true.
        if (!pending.containsKey(scope) && pending.size() >= limit) return false;
        pending.put(scope, value); return true;
    }
    public synchronized T get(String scope) { return pending.get(scope); }
    public synchronized int size() { return pending.size(); }
    public synchronized boolean failed(String scope) { return failed.contains(scope); }
    public synchronized void retry(String scope) { failed.remove(scope); }
    public synchronized Item<T> next() {
        for (var e : pending.entrySet()) if (!failed.contains(e.getKey())) return new Item<>(e.getKey(), e.getValue());
        return null;
    }
    /** Drops the scope only if no newer value has replaced the flushed one. */
    public synchronized void succeeded(Item<T> item) { if (pending.remove(item.scope, item.value)) failed.remove(item.scope); }
    /**
     * Marks the scope only if its value is unchanged; a newer value leaves the scope eligible for
     * next().
     */
    public synchronized void failed(Item<T> item) { if (Objects.equals(pending.get(item.scope), item.value)) failed.add(item.scope); }
}
