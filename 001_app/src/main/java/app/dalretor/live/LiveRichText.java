/*
 * Turns alert text into an ordered list of pieces, each either plain text (null asset) or an image
 * together with the text it replaces. Twitch emote names come from rememberTwitch, so it must run
 * for an event before pieces can show that event's emotes; the remembered map is shared under its
 * own lock. Kick text is first scanned for inline emote tags. All remaining text passes through
 * words, emoji and append, which merge neighbouring plain text into a single piece.
 */
package app.dalretor.live;

import app.dalretor.payments.LiveQueue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Splits alert text into text runs and static images: Unicode emoji (Twemoji) and native Twitch/Kick emotes. */
public final class LiveRichText {
    private LiveRichText() {}

    public record Asset(URI uri) {}
    /**
     * A null asset marks plain text; otherwise text is the emote name or emoji cluster that the
     * image replaces, which is what fallback returns.
     */
    public record Piece(String text, Asset asset) {}

    /**
     * Matches tags such as [emote:123:name]; group 1 is the numeric id put into the image URL and
     * group 2 is the name kept as the piece text.
     */
    private static final Pattern KICK_EMOTE = Pattern.compile("\\[emote:([0-9]{1,20}):([^\\[\\]\\s]{1,100})\\]");
    /**
     * Alternating runs of non-space and space, so every character of the input lands in exactly
     * one token and spacing survives.
     */
    private static final Pattern WORDS = Pattern.compile("\\S+|\\s+");
    /**
     * Most events whose Twitch emotes are held at once; the oldest inserted entry is dropped
     * first.
     */
    private static final int REMEMBERED = 512;
    /** Twitch chat emotes by event key, name to emote id; written on the Twitch worker, read on the client thread. */
    private static final LinkedHashMap<String, Map<String, String>> TWITCH = new LinkedHashMap<>();

    private static String key(LiveQueue.Event event) {
        // The channel length keeps channel and id apart: channel ab with id c gives twitch:2:abc,
        // while channel a with id bc gives twitch:1:abc.
        return event.platform() + ':' + event.channel().length() + ':' + event.channel() + event.id();
    }

    public static void rememberTwitch(LiveQueue.Event event, JsonObject message) {
        if (!(message.get("fragments") instanceof com.google.gson.JsonArray fragments)) return;
        Map<String, String> emotes = new LinkedHashMap<>();
        for (JsonElement element : fragments) {
            if (!element.isJsonObject()) continue;
            JsonObject fragment = element.getAsJsonObject();
            if (!(fragment.get("emote") instanceof JsonObject emote) || !(fragment.get("text") instanceof JsonElement text)
                || !text.isJsonPrimitive() || !(emote.get("id") instanceof JsonElement id) || !id.isJsonPrimitive()) continue;
            // The id becomes part of the image URL.
            if (id.getAsString().matches("[A-Za-z0-9_]+")) emotes.put(text.getAsString(), id.getAsString());
        }
        // Messages without a usable emote leave the map untouched, so they never push out older
        // entries.
        if (emotes.isEmpty()) return;
        synchronized (TWITCH) {
            // The copy is immutable, so readers can keep using it after leaving the lock; putting
            // an existing key again keeps its old place in the eviction order.
            TWITCH.put(key(event), Map.copyOf(emotes));
            while (TWITCH.size() > REMEMBERED) TWITCH.remove(TWITCH.keySet().iterator().next());
        }
    }

    public static List<Piece> pieces(String text, LiveQueue.Event event) {
        List<Piece> out = new ArrayList<>();
        if (text == null || text.isEmpty()) return out;
        if (event != null && event.platform().equals("kick")) {
            Matcher matcher = KICK_EMOTE.matcher(text);
            int from = 0;
            while (matcher.find()) {
                // Text between tags gets only emoji handling, since Kick emotes appear only as
                // tags.
                words(text.substring(from, matcher.start()), Map.of(), out);
                out.add(new Piece(matcher.group(2), new Asset(URI.create("https://files.kick.com/emotes/" + matcher.group(1) + "/fullsize"))));
                from = matcher.end();
            }
            words(text.substring(from), Map.of(), out);
            return out;
        }
        Map<String, String> emotes = Map.of();
        // Only the lookup is locked; an event that was never remembered gets no emotes.
        if (event != null && event.platform().equals("twitch")) synchronized (TWITCH) { emotes = TWITCH.getOrDefault(key(event), Map.of()); }
        words(text, emotes, out);
        return out;
    }

    private static void words(String text, Map<String, String> emotes, List<Piece> out) {
        Matcher matcher = WORDS.matcher(text);
        while (matcher.find()) {
            String word = matcher.group();
            // Emotes match whole tokens only, so Kappa! is not the emote Kappa.
            String id = emotes.get(word);
            if (id != null) out.add(new Piece(word, new Asset(URI.create("https://static-cdn.jtvnw.net/emoticons/v2/" + id + "/static/dark/1.0"))));
            else emoji(word, out);
        }
    }

    private static void emoji(String text, List<Piece> out) {
        StringBuilder run = new StringBuilder();
        for (String cluster : graphemes(text)) {
            Asset asset = twemoji(cluster);
            // Non-emoji clusters collect into a run so a word becomes one text piece rather than
            // one per character.
            if (asset == null) { run.append(cluster); continue; }
            if (!run.isEmpty()) { append(out, run.toString()); run.setLength(0); }
            out.add(new Piece(cluster, asset));
        }
        if (!run.isEmpty()) append(out, run.toString());
    }

    private static void append(List<Piece> out, String text) {
        // Merges into a preceding text piece, so the tokens hi, a space and there end up as the
        // single piece hi there.
        if (!out.isEmpty() && out.getLast().asset() == null) out.set(out.size() - 1, new Piece(out.getLast().text() + text, null));
        else out.add(new Piece(text, null));
    }

    private static Asset twemoji(String cluster) {
        int first = cluster.codePointAt(0);
        boolean variation = cluster.indexOf('\uFE0F') >= 0 || cluster.indexOf('\u20E3') >= 0;
        // Accepts a cluster that starts with a code point shown as emoji by default, or with any
        // emoji code point when U+FE0F or a keycap mark appears in the cluster.
        if (!Character.isEmojiPresentation(first) && !(Character.isEmoji(first) && variation)) return null;
        // Twemoji names drop U+FE0F unless the sequence joins with U+200D.
        boolean joined = cluster.indexOf('\u200D') >= 0;
        StringJoiner name = new StringJoiner("-");
        // Example: keycap 1 (U+0031 U+FE0F U+20E3) has no U+200D, so the name is 31-20e3;
        // toHexString gives lowercase hex.
        cluster.codePoints().filter(c -> joined || c != 0xFE0F).forEach(c -> name.add(Integer.toHexString(c)));
        return new Asset(URI.create("https://cdn.jsdelivr.net/gh/jdecked/twemoji@15.1.0/assets/72x72/" + name + ".png"));
    }

    public static String fallback(Piece piece) {
        return piece.text();
    }

    public static List<String> graphemes(String text) {
        List<String> out = new ArrayList<>();
        BreakIterator iterator = BreakIterator.getCharacterInstance();
        iterator.setText(text);
        // Empty text yields an empty list, because next() returns DONE at once.
        for (int start = iterator.first(), end = iterator.next(); end != BreakIterator.DONE; start = end, end = iterator.next())
            out.add(text.substring(start, end));
        return out;
    }
}
