/*
 * Automatically saves the player's recorded payments to a cloud slot for the current account and
 * server, driven by repeated tick calls. A change of scope bumps a generation counter, so replies
 * from older chains are dropped. Otherwise at most one check chain runs at a time, every two
 * minutes or sooner after requestNow or accepted. A chain reads the backup settings and digests
 * the local snapshot. It compares that digest with the remote archive and with the last digest
 * accepted here, and uploads only when the cloud copy is absent with unaccepted content, or still
 * holds a copy this client accepted.
 */
package app.dalretor.account;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

/**
 * Opt-in private payment cloud-copy policy. It can only modify the cloud copy
 * for THIS account+server when changed payments are definitively absent on the
 * server or were saved earlier by this client. It never deletes a cloud copy and
 * never pulls repayment latches into the running ledger.
 */
public final class PaymentBackupSync {
  /**
   * Sends one request for an owner and completes with its JSON reply; every network step of tick
   * goes through it.
   */
  public interface Transport {
    CompletableFuture<JsonObject> call(UUID owner, JsonObject request);
  }
  private final Transport transport;
  /**
   * Starts empty, so the first non-empty scope passed to tick counts as a change.
   */
  private String context = "";
  private String status = "Enable private payment backup to save a cloud copy.";
  /**
   * Callbacks capture this as a stamp and act only while it still matches.
   */
  private long generation;
  /**
   * Earliest tick time, in the same units as tick's now, for the next check; 0 means check on the
   * next ready tick.
   */
  private long next;
  /**
   * Set while a chain is in flight, so overlapping ticks return early.
   */
  private boolean busy;

  public PaymentBackupSync(Transport transport) {
    this.transport = transport;
  }

  public synchronized String status() {
    return status;
  }

  /**
   * Clearing next lets the next ready tick check without waiting out the delay; a chain already
   * running is not interrupted.
   */
  public synchronized void requestNow() {
    next = 0;
  }

  /** Last accepted archive digest per scope, capped at eight entries. */
  private final Map<String, String> accepted = new LinkedHashMap<>();

  /**
   * Eviction drops the first inserted key, because LinkedHashMap keeps insertion order; re-putting
   * an existing scope keeps its place. With nine scopes, the oldest goes. Clearing next makes the
   * next tick re-check.
   */
  public synchronized void accepted(String scope, String digest) {
    accepted.put(scope, digest);
    while (accepted.size() > 8) accepted.remove(accepted.keySet().iterator().next());
    next = 0;
  }

  private synchronized boolean current(long stamp, String scope) {
    return generation == stamp && context.equals(scope);
  }

  public synchronized void tick(
      UUID owner, String scope, long now, boolean ready, Supplier<String> snapshot) {
    // Bumping generation and clearing busy abandons any chain for the old scope, so the new scope
    // can start at once.
    if (!Objects.equals(context, scope)) {
      context = scope;
      generation++;
      busy = false;
      next = 0;
      status = "Checking payment backup when connected…";
    }
    if (!ready || scope.isBlank() || busy || now < next) return;
    busy = true;
    // Spacing holds even if the chain never completes; whenComplete sets next again from the same
    // now.
    next = now + 120_000L;
    long stamp = generation;
    transport
        .call(owner, HistoryProtocol.settingsRequest())
        .thenCompose(
            response -> {
              // Cancelling aborts the rest of the chain; whenComplete then sees the stale stamp
              // and leaves state alone.
              if (!current(stamp, scope)) throw new CancellationException();
              if (!HistoryProtocol.settings(response).enabled()) {
                setStatus(stamp, scope, "Private payment backup is off.");
                return CompletableFuture.completedFuture(null);
              }
              // The snapshot is read only once backup is confirmed on, and this same payload is
              // uploaded later, so the upload matches the digest that was compared.
              String payload = snapshot.get();
              HistoryArchive.Preview local =
                  HistoryArchive.inspect(
                      owner, scope, HistoryArchive.Kind.PAYMENTS, payload);
              if (local.entries() == 0) {
                setStatus(
                    stamp,
                    scope,
                    "Waiting for a recorded player payment. Auction/order trades are excluded.");
                return CompletableFuture.completedFuture(null);
              }
              return transport
                  .call(
                      owner,
                      HistoryProtocol.request(owner, scope, HistoryArchive.Kind.PAYMENTS, "inspect"))
                  .thenCompose(
                      reply -> {
                        if (!current(stamp, scope)) {
                          throw new CancellationException();
                        }
                        HistoryProtocol.Archive remote = HistoryProtocol.inspect(reply);
                        String localDigest = local.digest();
                        String known;
                        // Read the last digest accepted for this scope.
                        synchronized (this) {
                          known = accepted.get(scope);
                        }
                        // Equal content needs no upload; recording the digest lets later ticks
                        // treat this cloud copy as this client's own.
                        if (localDigest.equals(remote.digest())) {
                          accepted(scope, localDigest);
                          setStatus(
                              stamp,
                              scope,
                              "Payment backup is up to date. Download it on your account page.");
                          return CompletableFuture.completedFuture(null);
                        }
                        // A present remote copy whose digest this client never accepted is left
                        // for manual review rather than overwritten.
                        if (remote.revision() > 0 && !remote.digest().equals(known)) {
                          setStatus(
                              stamp,
                              scope,
                              "A different cloud copy exists. Check cloud copy and save manually to "
                                  + "replace it.");
                          return CompletableFuture.completedFuture(null);
                        }
                        // An absent copy whose content was already accepted, for example after a
                        // delete on the history screen, is not re-uploaded until payments change.
                        if (remote.revision() == 0 && localDigest.equals(known)) {
                          setStatus(
                              stamp,
                              scope,
                              "Cloud copy is absent. Save manually, or wait for a new payment.");
                          return CompletableFuture.completedFuture(null);
                        }
                        return transport
                            .call(
                                owner,
                                HistoryProtocol.upload(
                                    owner,
                                    scope,
                                    HistoryArchive.Kind.PAYMENTS,
                                    remote.revision(),
                                    payload))
                            .thenApply(result -> {
                              // The result is checked against the inspected revision and local
                              // digest; if stored throws, the chain fails and whenComplete shows
                              // the failure status.
                              HistoryProtocol.stored(result, remote.revision(), localDigest);
                              if (current(stamp, scope)) {
                                accepted(scope, localDigest);
                                setStatus(
                                    stamp,
                                    scope,
                                    "Payment backup saved. Download it on your account page.");
                              }
                              return null;
                            });
                      });
            })
        .whenComplete(
            (ignored, error) -> {
              // Only the chain's own generation may clear busy and reschedule, so errors from a
              // stale chain are silent.
              synchronized (this) {
                if (!current(stamp, scope)) return;
                busy = false;
                next = now + 120_000L;
                if (error != null)
                  status =
                      "Automatic payment backup could not finish. Check backup settings and account "
                          + "connection; local payments are safe.";
              }
            });
  }

  /**
   * Status from a stale chain is dropped.
   */
  private synchronized void setStatus(long stamp, String scope, String value) {
    if (current(stamp, scope)) status = value;
  }
}
