/*
 * Connects two LiveSessionConnections to one in-process LiveSessions service for the same account.
 * The first becomes the ready primary, and a second connect for that account stays not ready
 * without disturbing the first one's session. Admissions from the two connections get different
 * refusal strings.
 */
package app.dalretor.live;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.dalretor.payments.LiveQueue;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import standin.service.LiveSessions;

/** One primary receiver per account; an admission is refused as the (always refusing) licence implies. */
class LiveSessionConnectionTest {
    @Test void onePrimaryReceiverAndRefusedAdmission() throws Exception {
        LiveSessions service = new LiveSessions();
        UUID owner = UUID.randomUUID();
        LiveSessionConnection first = new LiveSessionConnection(service::handle), second = new LiveSessionConnection(service::handle);
        try {
            first.connect(owner);
            // A repeated connect with the same owner must not stop the first connection from
            // reaching readiness.
            first.connect(owner);
            // Readiness arrives asynchronously, so it is polled for at most 100 × 50 ms = 5 s.
            for (int i = 0; i < 100 && !first.ready(owner); i++) Thread.sleep(50);
            assertTrue(first.ready(owner));
            assertFalse(first.ready(null));
            assertFalse(first.ready(UUID.randomUUID()));
            UUID session = first.session();
            second.connect(owner);
            // A fixed wait is used here because a refused connection never becomes ready, so there
            // is nothing to poll for.
            Thread.sleep(500);
            assertFalse(second.ready(owner));
            // The refused second connect must leave the first connection's session id unchanged.
            assertEquals(session, first.session());
            var event = new LiveQueue.Event("e1", "kick", "4242", "gift", null, "Viewer", "Gift", 1, System.currentTimeMillis());
            assertEquals("unlicensed", first.admit(owner, event).get(5, TimeUnit.SECONDS));
            assertEquals("primary_required", second.admit(owner, event).get(5, TimeUnit.SECONDS));
            first.disconnect();
            assertFalse(first.ready(owner));
        } finally { first.close(); second.close(); }
    }
}
