/*
 * Drives the private payment-history backup through AccountConnection.history, first by hand with
 * HistoryProtocol's request builders and reply parsers, then through PaymentBackupSync. Archives
 * are addressed by owner, server scope and kind. Each upload carries the revision it expects to
 * replace, and each settings change carries the current settings revision, so a stale revision
 * comes back as a conflict. The service refuses uploads until the backup setting is enabled. Every
 * payload is HistoryArchive.payments over a PaymentBook snapshot holding one entry.
 */
package app.dalretor.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.dalretor.payments.PaymentBook;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.Test;

/** The payment-history backup as PrivateHistoryScreen and PaymentBackupSync drive it. */
class PrivateHistoryTest {
    /**
     * Waits up to 10 seconds; a provider refusal surfaces from get as an ExecutionException.
     */
    private static JsonObject call(AccountConnection connection, UUID owner, JsonObject request) throws Exception {
        return connection.history(owner, request).get(10, TimeUnit.SECONDS);
    }
    /**
     * Runs a call that must fail and returns only the provider's error code.
     */
    private static String code(AccountConnection connection, UUID owner, JsonObject request) {
        var error = assertThrows(ExecutionException.class, () -> call(connection, owner, request));
        return assertInstanceOf(AccountConnection.ProviderFailure.class, error.getCause()).code();
    }
    /**
     * A snapshot with one incoming payment of "2500" from "Alex" in the given scope, stamped now.
     */
    private static PaymentBook.Snapshot payments(String scope) {
        var book = new PaymentBook();
        book.receive(scope, "Alex", "2500", PaymentBook.Direction.IN, System.currentTimeMillis());
        return book.snapshot();
    }

    @Test
    void configuresSavesInspectsDownloadsAndDeletesAnArchive() throws Exception {
        UUID owner = UUID.randomUUID();
        String scope = owner + "@play.example.net";
        var connection = new AccountConnection();
        TestAccountService.connect(connection, owner);
        // A newly paired account starts with the backup setting disabled.
        var settings = HistoryProtocol.settings(call(connection, owner, HistoryProtocol.settingsRequest()));
        assertEquals(false, settings.enabled());
        String payload = HistoryArchive.payments(owner, scope, payments(scope));
        // Uploading at base revision 0 is refused while consent is off.
        assertEquals("private_history_consent_required", code(connection, owner, HistoryProtocol.upload(owner, scope, HistoryArchive.Kind.PAYMENTS, 0, payload)));

        // configure builds on the settings just read; the reply moves to settings revision 1 with
        // the backup enabled and 7 stored.
        settings = HistoryProtocol.settings(call(connection, owner, HistoryProtocol.configure(settings, true, 7)));
        assertEquals(new HistoryProtocol.Settings(1, true, 7), settings);
        // Revision 0 is now stale because the settings are at 1, so the change is refused as a
        // conflict.
        assertEquals("history_settings_conflict", code(connection, owner, HistoryProtocol.configure(new HistoryProtocol.Settings(0, true, 30), true, 30)));

        // Before any upload, inspect reports revision 0.
        var missing = HistoryProtocol.inspect(call(connection, owner, HistoryProtocol.request(owner, scope, HistoryArchive.Kind.PAYMENTS, "inspect")));
        assertEquals(0, missing.revision());
        // stored checks the reply against the base revision 0 and the payload digest; the first
        // upload becomes revision 1.
        var stored = HistoryProtocol.stored(call(connection, owner, HistoryProtocol.upload(owner, scope, HistoryArchive.Kind.PAYMENTS, 0, payload)), 0, HistoryArchive.digest(payload));
        assertEquals(1, stored.revision());
        // 6 * 86_400_000 ms is six days, so with the 7 configured above the expiry must lie more
        // than six days ahead.
        assertTrue(stored.expiresAt() > System.currentTimeMillis() + 6 * 86_400_000L);
        // Uploading again against revision 0 is refused once revision 1 exists, even with an
        // identical payload.
        assertEquals("private_history_conflict", code(connection, owner, HistoryProtocol.upload(owner, scope, HistoryArchive.Kind.PAYMENTS, 0, payload)));

        var saved = HistoryProtocol.inspect(call(connection, owner, HistoryProtocol.request(owner, scope, HistoryArchive.Kind.PAYMENTS, "inspect")));
        assertEquals(HistoryArchive.digest(payload), saved.digest());
        // The size reported by inspect equals payload.length().
        assertEquals(payload.length(), saved.bytes());

        var archive = HistoryProtocol.download(owner, scope, HistoryArchive.Kind.PAYMENTS, call(connection, owner, HistoryProtocol.request(owner, scope, HistoryArchive.Kind.PAYMENTS, "download")));
        Path downloads = FabricLoader.getInstance().getConfigDir().resolve("dalretor/history-exports");
        // The downloaded text is written under history-exports and must match the uploaded payload
        // exactly.
        Path file = HistoryArchive.writeDownload(downloads, owner, scope, HistoryArchive.Kind.PAYMENTS, archive.text());
        assertEquals(payload, Files.readString(file));

        // delete reports how many archives it removed: 1 the first time, then 0, so a repeated
        // delete succeeds without removing anything.
        assertEquals(1, HistoryProtocol.deleted(call(connection, owner, HistoryProtocol.request(owner, scope, HistoryArchive.Kind.PAYMENTS, "delete"))));
        assertEquals(0, HistoryProtocol.deleted(call(connection, owner, HistoryProtocol.request(owner, scope, HistoryArchive.Kind.PAYMENTS, "delete"))));
        assertEquals("missing", HistoryProtocol.inspect(call(connection, owner, HistoryProtocol.request(owner, scope, HistoryArchive.Kind.PAYMENTS, "inspect"))).state());
        connection.close();
    }

    @Test
    void automaticBackupSavesChangedPaymentsOnceEnabled() throws Exception {
        UUID owner = UUID.randomUUID();
        String scope = owner + "@play.example.net";
        var connection = new AccountConnection();
        TestAccountService.connect(connection, owner);
        // The sync reaches the service only through the history method it is given.
        var sync = new PaymentBackupSync(connection::history);
        String payload = HistoryArchive.payments(owner, scope, payments(scope));
        // With the setting still off, the first tick reports that backup is off and stores
        // nothing.
        sync.tick(owner, scope, System.currentTimeMillis(), true, () -> payload);
        TestAccountService.await(() -> sync.status().equals("Private payment backup is off."), "backup off");

        // Reads the current settings and enables the backup with 30.
        HistoryProtocol.settings(call(connection, owner, HistoryProtocol.configure(HistoryProtocol.settings(call(connection, owner, HistoryProtocol.settingsRequest())), true, 30)));
        sync.requestNow();
        // tick is repeated inside the wait because the sync makes progress only when ticked;
        // requestNow asks for an attempt without waiting for a schedule.
        TestAccountService.await(() -> { sync.tick(owner, scope, System.currentTimeMillis(), true, () -> payload); return sync.status().startsWith("Payment backup saved"); }, "automatic save");
        var saved = HistoryProtocol.inspect(call(connection, owner, HistoryProtocol.request(owner, scope, HistoryArchive.Kind.PAYMENTS, "inspect")));
        // The stored archive matches the payload the supplier returned.
        assertEquals(HistoryArchive.digest(payload), saved.digest());
        connection.close();
    }
}
