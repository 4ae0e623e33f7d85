/*
 * Keeps up to capacity distinct quote keys in insertion order and hands out the front 32 on each
 * call, moving them to the back so repeated calls cycle through every key.
 */
package app.dalretor.market.sync;

import java.util.LinkedHashSet;
import java.util.List;

/** Bounded set of quote keys, handed out in rotating batches of up to 32. */
public final class QuoteReadSchedule {
    private final LinkedHashSet<CommunityQuoteCache.Key> keys = new LinkedHashSet<>();
    private final int capacity;

    public QuoteReadSchedule(int capacity) {
        if (capacity < 32 || capacity > 1024) throw new IllegalArgumentException();
        this.capacity = capacity;
    }

    public void add(CommunityQuoteCache.Key key) {
        if (keys.contains(key)) return;
        // When the set is full, the first key in iteration order is evicted to make room.
        if (keys.size() == capacity) keys.remove(keys.iterator().next());
        keys.add(key);
    }

    public boolean isEmpty() {
        return keys.isEmpty();
    }

    public List<CommunityQuoteCache.Key> all() {
        return List.copyOf(keys);
    }

    /**
     * For example, with 40 keys the first call returns keys 1-32, and the next returns 33-40
     * followed by 1-24.
     */
    public List<CommunityQuoteCache.Key> next() {
        List<CommunityQuoteCache.Key> result = keys.stream().limit(32).toList();
        result.forEach(keys::remove);
        keys.addAll(result);
        return result;
    }
}
