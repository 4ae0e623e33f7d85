/*
 * Runs one upload step per tick call for the community outbox. Each step checks the gate, expires
 * old entries, saves the queue through Disk when its revision has changed, sends one batch through
 * Sender and applies the acknowledgement. nextAttempt and failures set the spacing: 16 seconds
 * after a normal attempt and a doubling delay after errors. Status is replaced after each step and
 * is volatile, so other threads can read it while tick holds the lock.
 */
package app.dalretor.market.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Delays and confirms queued public-market uploads. Each durable file snapshot is
 * written before dispatch; unchanged snapshots are never written again.
 */
public final class CommunityUploadPump {
    public interface Disk {
        void write(UUID profile, String server, JsonObject snapshot) throws Exception;
    }

    public interface Sender {
        JsonObject send(JsonObject request) throws Exception;
    }

    public interface Gate {
        boolean current();
        boolean uploadEnabled();
    }

    public record Status(String phase, int pending, long nextAttemptAt, int expired) {}

    private final CommunityOutbox queue;
    private final Disk disk;
    private final Sender sender;
    private final Gate gate;
    /**
     * Revision last written to disk; -1 makes the first persist write unless the queue reports
     * that exact revision.
     */
    private long persistedRevision = -1;
    private long nextAttempt;
    private int failures;
    private int expired;
    private volatile Status status;

    public CommunityUploadPump(CommunityOutbox queue, Disk disk, Sender sender, Gate gate) {
        this.queue = Objects.requireNonNull(queue);
        this.disk = Objects.requireNonNull(disk);
        this.sender = Objects.requireNonNull(sender);
        this.gate = Objects.requireNonNull(gate);
        this.status = new Status("Waiting", queue.size(), 0, 0);
    }

    public Status status() {
        return status;
    }

    private void state(String phase) {
        status = new Status(phase, queue.size(), nextAttempt, expired);
    }

    /**
     * Writes only when the queue's revision differs from the last one saved, so an unchanged queue
     * is never rewritten.
     */
    private void persist() throws Exception {
        long revision = queue.revision();
        if (revision == persistedRevision) return;
        disk.write(queue.profile(), queue.server(), queue.snapshot());
        persistedRevision = revision;
    }

    public synchronized void tick(long now) {
        if (!gate.current()) {
            state("Inactive");
            return;
        }
        if (!gate.uploadEnabled()) {
            state("Sharing off");
            return;
        }
        // Before nextAttempt nothing is expired, written or sent; only the status is refreshed.
        if (now < nextAttempt) {
            state(failures > 0 ? "Waiting to retry" : "Waiting");
            return;
        }
        try {
            expired += queue.expire(now);
            // The queue is saved before any send, so entries are on disk before they are
            // dispatched.
            persist();
            // The gate is checked again because it can change during expiry and the write.
            if (!gate.current()) {
                state("Inactive");
                return;
            }
            if (!gate.uploadEnabled()) {
                state("Sharing off");
                return;
            }
            List<JsonObject> batch = queue.batch();
            if (batch.isEmpty()) {
                failures = 0;
                // An empty batch still waits 16 seconds before the next check.
                nextAttempt = now + 16_000L;
                state("Queue saved");
                return;
            }
            JsonObject request = new JsonObject();
            JsonArray rows = new JsonArray();
            batch.forEach(rows::add);
            request.add("observations", rows);
            state("Uploading");
            // nextAttempt is set before sending so a completed upload also waits 16 seconds; a
            // failure overrides it in the catch.
            nextAttempt = now + 16_000L;
            JsonObject reply = sender.send(request);
            if (!gate.current()) {
                state("Inactive");
                return;
            }
            // The reply must hold exactly one key, acceptedIds, holding an array of strings;
            // anything else counts as a failure and triggers backoff.
            if (reply == null || !reply.keySet().equals(Set.of("acceptedIds"))
                    || !reply.get("acceptedIds").isJsonArray()) {
                throw new IllegalArgumentException("Unconfirmed contribution");
            }
            ArrayList<String> accepted = new ArrayList<>();
            for (JsonElement value : reply.getAsJsonArray("acceptedIds")) {
                if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
                    throw new IllegalArgumentException("Invalid acknowledgement");
                }
                accepted.add(value.getAsString());
            }
            // The queue matches the accepted ids against the sent batch, and the changed queue is
            // saved straight away.
            queue.acknowledge(batch, accepted);
            persist();
            failures = 0;
            state(!gate.uploadEnabled() ? "Sharing off" : queue.size() == 0 ? "Synced" : "More queued");
        } catch (Exception failed) {
            // failures is capped at 5, and the delay is 30 s times 2^failures capped at 300 s: 60
            // s, 120 s, 240 s, then 300 s for the fourth and fifth failures.
            failures = Math.min(failures + 1, 5);
            nextAttempt = now + Math.min(300_000L, 30_000L * (1L << failures));
            state(gate.current() ? "Sync delayed; local prices preserved" : "Inactive");
        }
    }
}
