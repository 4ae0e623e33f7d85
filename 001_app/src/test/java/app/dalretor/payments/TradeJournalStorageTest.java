/*
 * Writes payment and trade archives through HistoryArchive under a temp root and reads them back
 * with inspect. Then checks that TradeJournalStorage.decode and inspect reject text whose scope or
 * JSON shape does not match. A scope here is the owner id, an @ and a server host.
 */
package app.dalretor.payments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.dalretor.account.HistoryArchive;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Local exports through HistoryArchive, which encodes, checks and writes with TradeJournalStorage. */
class TradeJournalStorageTest {
    @Test
    void exportsPaymentAndTradeArchivesIntoNewFolders(@TempDir Path root) throws Exception {
        UUID owner = UUID.randomUUID();
        String scope = owner + "@play.example.net";
        var book = new PaymentBook();
        book.receive(scope, "Alex", "12.5", PaymentBook.Direction.OUT, System.currentTimeMillis());
        Path payments = HistoryArchive.writeDownload(root, owner, scope, HistoryArchive.Kind.PAYMENTS, HistoryArchive.payments(owner, scope, book.snapshot()));
        // Downloads land in a folder named for the owner id under root, with a file name starting
        // with the kind.
        assertTrue(payments.getFileName().toString().startsWith("payments-") && payments.startsWith(root.resolve(owner.toString())));
        assertEquals(1, HistoryArchive.inspect(owner, scope, HistoryArchive.Kind.PAYMENTS, Files.readString(payments)).entries());

        JsonObject revision = new JsonObject(); revision.addProperty("id", "r1");
        // The preview counts the snapshot's three lists as entries, actions and sessions, so one
        // revision, no actions and one session give 1, 0, 1.
        String text = HistoryArchive.trades(owner, scope, new TradeJournal.Snapshot(List.of(revision), List.of(), List.of(new JsonObject())));
        Path trades = HistoryArchive.writeDownload(root, owner, scope, HistoryArchive.Kind.TRADES, text);
        var preview = HistoryArchive.inspect(owner, scope, HistoryArchive.Kind.TRADES, Files.readString(trades));
        assertEquals(List.of(1, 0, 1), List.of(preview.entries(), preview.actions(), preview.sessions()));
        assertEquals(revision, TradeJournalStorage.decode(scope, text).revisions().get(0));
    }

    @Test
    void rejectsAJournalOfAnotherScopeOrShape() {
        UUID owner = UUID.randomUUID();
        String text = TradeJournalStorage.encode(owner + "@a.net", new TradeJournal.Snapshot(List.of(), List.of(), List.of()));
        // The same owner on another host is a different scope, so decode throws.
        assertThrows(IllegalArgumentException.class, () -> TradeJournalStorage.decode(owner + "@b.net", text));
        // Renaming the sessions key breaks the expected shape, which also throws.
        assertThrows(IllegalArgumentException.class, () -> TradeJournalStorage.decode(owner + "@a.net", text.replace("\"sessions\"", "\"other\"")));
        // inspect applies the same scope check to trade archives.
        assertThrows(IllegalArgumentException.class, () -> HistoryArchive.inspect(owner, owner + "@b.net", HistoryArchive.Kind.TRADES, text));
    }
}
