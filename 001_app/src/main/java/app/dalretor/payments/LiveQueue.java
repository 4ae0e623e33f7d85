/*
 * Keeps a bounded, time-limited queue of live-stream events keyed by platform, channel and event
 * id, each with a status and an arrival sequence. receive validates and deduplicates arrivals and
 * applies chat moderation; peek, next, admit and skip move waiting entries along; suppressChat
 * adds moderation records that redact matching chat. Every public method is synchronized, so
 * entries and suppressions share one lock, and both age out after ttl. snapshot and restore save
 * and rebuild the state, and restore checks every record before replacing anything.
 */
package app.dalretor.payments;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class LiveQueue {
    /**
     * Only WAITING entries are offered; FILTERED ones are kept to catch repeats, and a larger gift
     * update can promote them to WAITING.
     */
    public enum Status { WAITING, ADMITTED, SKIPPED, FILTERED }
    public record Event(String id, String platform, String channel, String kind, String actorId, String user, String detail, long quantity, long at, String nativeType, String value, String unit) {
        public Event(String id, String platform, String channel, String kind, String actorId, String user, String detail, long quantity, long at) { this(id, platform, channel, kind, actorId, user, detail, quantity, at, null, null, null); }
    }
    public record Entry(Event event, Status status, long sequence, boolean alerted) { public Entry(Event event, Status status, long sequence) { this(event, status, sequence, false); } }
    /**
     * A record with message set targets one event id; otherwise it covers the channel's chat up to
     * its time at, optionally only from one actor.
     */
    public record Suppression(String platform, String channel, String message, String actor, long at) {}
    public record Snapshot(int version, List<Entry> entries, long sequence, boolean paused, List<Suppression> suppressions) {}

    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();
    private final LinkedHashMap<String, Suppression> suppressions = new LinkedHashMap<>();
    private long sequence;
    private boolean paused;
    private final int capacity;
    private final long ttl;

    public LiveQueue(int capacity, long ttl) {
        // capacity bounds waiting entries, and four times capacity bounds stored entries and
        // suppressions; ttl is in milliseconds, from one second to one day.
        if (capacity < 1 || capacity > 2000 || ttl < 1000L || ttl > 86400000L) throw new IllegalArgumentException();
        this.capacity = capacity;
        this.ttl = ttl;
    }

    // The channel is length-prefixed so channel and id cannot run into each other ambiguously.
    private static String key(Event e) { return e.platform + "/" + e.channel.length() + ":" + e.channel + e.id; }

    public synchronized boolean receive(Event event, long now) { return receive(event, now, true); }

    public synchronized boolean receive(Event event, long now, boolean waiting) {
        validate(event);
        // Events stamped more than 30 seconds ahead of now, or already older than ttl, are dropped
        // before expiry or any other change.
        if (event.at > now + 30000L || now - event.at > ttl) return false;
        expire(now);
        boolean suppressed = false;
        for (Suppression suppression : suppressions.values()) if (matches(suppression, event)) { suppressed = true; break; }
        if (suppressed) {
            // Suppressed plain chat is dropped outright; other suppressed kinds, such as a super
            // chat, are kept with user and detail blanked.
            if (event.kind.equals("chat")) return false;
            event = withoutComment(event, true);
        }
        // Example: platform twitch, channel ab, id c1 gives key twitch/2:abc1.
        String key = key(event);
        Entry old = entries.get(key);
        if (old != null) {
            boolean legacyMetadata = old.event.nativeType == null && old.event.unit == null;
            // A repeat must keep kind and actorId, and also nativeType and unit unless the stored
            // event had neither; any mismatch throws instead of overwriting.
            if (!old.event.kind.equals(event.kind) || !Objects.equals(old.event.actorId, event.actorId) || !(legacyMetadata || Objects.equals(old.event.nativeType, event.nativeType) && Objects.equals(old.event.unit, event.unit))) throw new IllegalArgumentException("Conflicting event identity");
            // Only a gift whose quantity grew replaces the stored event, keeping its sequence and
            // alerted flag; every other repeat returns false.
            if (event.kind.equals("gift") && event.quantity > old.event.quantity) {
                boolean promote = waiting && old.status == Status.FILTERED;
                if (promote) makeRoom(event);
                entries.put(key, new Entry(event, promote ? Status.WAITING : old.status, old.sequence, old.alerted)); return true;
            }
            return false;
        }
        // makeRoom throws when the waiting set cannot take another entry, and then nothing is
        // inserted.
        if (waiting) makeRoom(event);
        entries.put(key, new Entry(event, waiting ? Status.WAITING : Status.FILTERED, ++sequence));
        // Trims the oldest non-waiting entries down to four times capacity; waiting entries are
        // never removed here, so the loop stops if only they remain.
        while (entries.size() > capacity * 4) {
            String first = entries.entrySet().stream().filter(e -> e.getValue().status != Status.WAITING).map(Map.Entry::getKey).findFirst().orElse(null);
            if (first == null) break;
            entries.remove(first);
        }
        return true;
    }

    private void makeRoom(Event event) {
        // At capacity, a non-chat event displaces the earliest-inserted waiting chat by marking it
        // SKIPPED; a chat event, or a full queue with no waiting chat, throws.
        if (entries.values().stream().filter(e -> e.status == Status.WAITING).count() < capacity) return;
        Entry chat = event.kind.equals("chat") ? null : entries.values().stream().filter(e -> e.status == Status.WAITING && e.event.kind.equals("chat")).findFirst().orElse(null);
        if (chat == null) throw new IllegalStateException("Live queue full");
        entries.put(key(chat.event), new Entry(chat.event, Status.SKIPPED, chat.sequence, chat.alerted));
    }

    /**
     * Only an entry that is still stored is flagged; unknown events are ignored.
     */
    public synchronized void markAlerted(Event event) { String key = key(event); Entry entry = entries.get(key); if (entry != null) entries.put(key, new Entry(entry.event, entry.status, entry.sequence, true)); }

    private static void validate(Event e) {
        // Rejects an unknown platform or kind, a blank id or channel, over-long text, a quantity
        // outside 1 to 1,000,000,000 or a non-positive timestamp; actorId may be null.
        if (e == null || e.id == null || e.id.isBlank() || e.id.length() > 512
                || e.platform == null || !Set.of("twitch", "youtube", "kick", "tiktok").contains(e.platform)
                || e.channel == null || e.channel.isBlank() || e.channel.length() > 512
                || e.actorId != null && e.actorId.length() > 160
                || e.kind == null || !Set.of("gift", "follow", "chat", "subscribe", "like", "share", "cheer").contains(e.kind)
                || e.user == null || e.user.length() > 160 || e.detail == null || e.detail.length() > 2000
                || e.quantity < 1 || e.quantity > 1000000000L || e.at <= 0) throw new IllegalArgumentException("Invalid live event");
        // A unit alone is rejected; a value needs a letters-only unit and a decimal such as 12.50
        // with at most six fraction digits.
        if (e.nativeType != null && !e.nativeType.matches("[A-Z_]{1,80}") || e.value == null && e.unit != null
                || e.value != null && (e.unit == null || !e.unit.matches("[A-Za-z]{1,20}") || !e.value.matches("[0-9]{1,20}(\\.[0-9]{1,6})?"))) throw new IllegalArgumentException("Invalid live value");
    }

    /**
     * Pausing hides every entry but still lets expiry run. With giftsFirst, a gift at sequence 5
     * comes before a chat at sequence 1, and ties fall back to arrival order.
     */
    public synchronized Entry peek(boolean giftsFirst, long now) {
        expire(now);
        if (paused) return null;
        Comparator<Entry> order = Comparator.comparingLong(Entry::sequence);
        if (giftsFirst) order = Comparator.<Entry>comparingInt(e -> e.event.kind.equals("gift") ? 0 : 1).thenComparingLong(Entry::sequence);
        return entries.values().stream().filter(v -> v.status == Status.WAITING).min(order).orElse(null);
    }

    public synchronized Entry next(boolean giftsFirst, long now) { Entry e = peek(giftsFirst, now); return e == null ? null : admit(e.event); }

    public synchronized Entry admit(Event event) {
        Entry e = entries.get(key(event));
        // Only a stored WAITING entry is admitted, and only while not paused; otherwise this
        // returns null and nothing changes.
        if (paused || e == null || e.status != Status.WAITING) return null;
        Entry admitted = new Entry(e.event, Status.ADMITTED, e.sequence, e.alerted);
        entries.put(key(e.event), admitted);
        return admitted;
    }
    /**
     * Admitted or already skipped entries are left alone, and an unknown key is ignored.
     */
    public synchronized void skip(String eventKey) { Entry e = entries.get(eventKey); if (e != null && (e.status == Status.WAITING || e.status == Status.FILTERED)) entries.put(eventKey, new Entry(e.event, Status.SKIPPED, e.sequence, e.alerted)); }
    public synchronized void skip(Event event) { skip(key(event)); }
    public synchronized Entry lookup(Event event) { return entries.get(key(event)); }

    /**
     * A super chat counts as chat for moderation even though its kind differs.
     */
    private static boolean containsChat(Event e) { return e.kind.equals("chat") || "SUPER_CHAT_EVENT".equals(e.nativeType); }
    /**
     * A message record matches that event id at any time; a channel or actor record matches only
     * chat sent at or before its own time.
     */
    private static boolean matches(Suppression s, Event e) { return containsChat(e) && e.platform.equals(s.platform) && e.channel.equals(s.channel) && (s.message == null || e.id.equals(s.message)) && (s.actor == null || Objects.equals(e.actorId, s.actor)) && (s.message != null || e.at <= s.at); }
    /**
     * Each scope (one message, one actor or the whole channel) gets its own key, e.g.
     * twitch/2:ab/all for a channel-wide record.
     */
    private static String suppressionKey(Suppression s) { return s.platform + "/" + s.channel.length() + ":" + s.channel + "/" + (s.message != null ? "m:" + s.message.length() + ":" + s.message : s.actor == null ? "all" : "a:" + s.actor.length() + ":" + s.actor); }
    private static void validateSuppression(Suppression s) {
        if (s == null || s.platform == null || !Set.of("twitch", "youtube", "kick", "tiktok").contains(s.platform) || s.channel == null || s.channel.isBlank() || s.channel.length() > 512 || s.message != null && (s.message.isBlank() || s.message.length() > 512) || s.actor != null && (s.actor.isBlank() || s.actor.length() > 160) || s.at <= 0) throw new IllegalArgumentException("Invalid moderation record");
    }
    public synchronized void suppressChat(String platform, String channel, String message, String actor) { suppressChat(platform, channel, message, actor, System.currentTimeMillis()); }
    public synchronized void suppressChat(String platform, String channel, String message, String actor, long at) {
        Suppression suppression = new Suppression(platform, channel, message, actor, at);
        validateSuppression(suppression);
        String key = suppressionKey(suppression);
        Suppression old = suppressions.get(key);
        // A repeat for the same scope only moves forward in time.
        if (old == null || old.at < at) suppressions.put(key, suppression);
        if (suppressions.size() > capacity * 4) {
            // Too many records: collapse them into channel-wide suppressions, keeping the latest time per channel.
            LinkedHashMap<String, Suppression> compact = new LinkedHashMap<>();
            // Collapsing widens scope: a record for one message or actor becomes one for all chat
            // in its channel up to its time.
            for (Suppression value : suppressions.values()) {
                Suppression all = new Suppression(value.platform, value.channel, null, null, value.at), previous = compact.get(suppressionKey(all));
                if (previous == null || previous.at < all.at) compact.put(suppressionKey(all), all);
            }
            suppressions.clear(); suppressions.putAll(compact);
            while (suppressions.size() > capacity * 4) suppressions.remove(suppressions.keySet().iterator().next());
        }
        // Chat already stored is redacted and marked SKIPPED; a super chat keeps its status but
        // loses user and comment.
        entries.replaceAll((k, e) -> suppressions.values().stream().anyMatch(s -> matches(s, e.event)) ? redacted(e) : e);
    }
    public synchronized void pause(boolean value) { paused = value; }
    public synchronized boolean paused() { return paused; }
    /**
     * Entries are skipped rather than removed, so their keys still catch repeats until they
     * expire.
     */
    public synchronized void clear() { entries.replaceAll((k, e) -> e.status == Status.WAITING || e.status == Status.FILTERED ? new Entry(e.event, Status.SKIPPED, e.sequence, e.alerted) : e); }
    public synchronized int size() { return (int) entries.values().stream().filter(e -> e.status == Status.WAITING).count(); }
    public synchronized boolean expire(long now) {
        // Age counts from each event's own timestamp; the method returns true if any entry or
        // suppression was removed.
        boolean changed = entries.entrySet().removeIf(e -> now - e.getValue().event.at > ttl);
        return suppressions.entrySet().removeIf(e -> now - e.getValue().at > ttl) || changed;
    }

    public synchronized Snapshot snapshot() { return new Snapshot(3, List.copyOf(entries.values()), sequence, paused, List.copyOf(suppressions.values())); }

    /**
     * Without includeChat, plain chat is left out and super chats keep their user but lose the
     * comment; suppressions are always kept.
     */
    public synchronized Snapshot snapshotForPersistence(boolean includeChat) {
        return new Snapshot(3, entries.values().stream().filter(e -> includeChat || !e.event.kind.equals("chat")).map(e -> includeChat || !"SUPER_CHAT_EVENT".equals(e.event.nativeType) ? e : new Entry(withoutComment(e.event, false), e.status, e.sequence, e.alerted)).toList(), sequence, paused, List.copyOf(suppressions.values()));
    }

    /**
     * A super chat keeps a detail such as Super Chat · 5.00 USD when value and unit exist; other
     * kinds get an empty detail.
     */
    private static Event withoutComment(Event e, boolean anonymous) { String detail = "SUPER_CHAT_EVENT".equals(e.nativeType) ? "Super Chat" + (e.value != null && e.unit != null ? " · " + e.value + " " + e.unit : "") : ""; return new Event(e.id, e.platform, e.channel, e.kind, e.actorId, anonymous ? "" : e.user, detail, e.quantity, e.at, e.nativeType, e.value, e.unit); }
    private static Entry redacted(Entry entry) { return new Entry(withoutComment(entry.event, true), entry.event.kind.equals("chat") ? Status.SKIPPED : entry.status, entry.sequence, entry.alerted); }

    public synchronized void restore(Snapshot snapshot, long now) {
        // Accepts versions 1 to 3; everything is checked into local maps first, so a bad snapshot
        // throws and leaves the live state untouched.
        if (snapshot == null || snapshot.version != 1 && snapshot.version != 2 && snapshot.version != 3 || snapshot.entries == null || snapshot.entries.size() > capacity * 4) throw new IllegalArgumentException("Invalid queue snapshot");
        LinkedHashMap<String, Entry> checked = new LinkedHashMap<>();
        long max = 0;
        for (Entry e : snapshot.entries) {
            validate(e.event);
            // Entries from versions 1 and 2 are restored with alerted set to true, whatever they
            // carried.
            Entry restored = snapshot.version < 3 ? new Entry(e.event, e.status, e.sequence, true) : e;
            // Duplicate keys, timestamps over 30 seconds ahead, a missing status or a non-positive
            // sequence reject the whole snapshot.
            if (e.event.at > now + 30000L || e.status == null || e.sequence <= 0 || checked.put(key(e.event), restored) != null) throw new IllegalArgumentException("Invalid queue entry");
            max = Math.max(max, e.sequence);
        }
        // The counter must be at least the largest entry sequence, so new arrivals sort after
        // restored ones; Long.MAX_VALUE is refused because the next increment would overflow.
        if (snapshot.sequence < max || snapshot.sequence == Long.MAX_VALUE || checked.values().stream().filter(e -> e.status == Status.WAITING).count() > capacity) throw new IllegalArgumentException("Invalid queue capacity");
        LinkedHashMap<String, Suppression> moderation = new LinkedHashMap<>();
        // A version 1 snapshot restores with no suppressions.
        if (snapshot.version >= 2) {
            if (snapshot.suppressions == null || snapshot.suppressions.size() > capacity * 4) throw new IllegalArgumentException("Invalid moderation snapshot");
            for (Suppression s : snapshot.suppressions) { validateSuppression(s); if (s.at > now + 30000L || moderation.put(suppressionKey(s), s) != null) throw new IllegalArgumentException("Invalid moderation snapshot"); }
        }
        // Only now is state replaced; expiry then drops anything older than ttl, and the next line
        // reapplies moderation.
        entries.clear(); entries.putAll(checked); suppressions.clear(); suppressions.putAll(moderation); sequence = snapshot.sequence; paused = snapshot.paused; expire(now);
        entries.replaceAll((k, e) -> suppressions.values().stream().anyMatch(s -> matches(s, e.event)) ? redacted(e) : e);
    }
}
