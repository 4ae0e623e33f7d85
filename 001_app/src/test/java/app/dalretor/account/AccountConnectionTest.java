/*
 * Exercises AccountConnection's device pairing against the in-process account service that
 * TestAccountService starts once for the whole run. Each test connects with a join callback and
 * then polls status() until it reaches a phase such as "Connected", "Connection failed" or "Not
 * connected". The first test follows one device through approval, the saved device file, a check,
 * a restore in a second instance and a disconnect. The other tests cover a pairing refused for a
 * missing join, and operations refused or downgraded by the licence. Refusals arrive as an
 * ExecutionException whose cause is a ProviderFailure, which failure() unwraps.
 */
package app.dalretor.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AccountConnectionTest {
    /**
     * Runs before any test, so the service URL and session-server properties are already set when
     * each AccountConnection is created.
     */
    @BeforeAll static void service() throws Exception { TestAccountService.start(); }

    /**
     * One saved device record per profile UUID under the Fabric config directory; pairing must
     * create it and disconnect must remove it.
     */
    private static Path saved(UUID profile) { return FabricLoader.getInstance().getConfigDir().resolve("dalretor/account-devices/" + profile + ".json"); }
    /**
     * Waits up to 10 seconds for the future to fail; the assertions fail the test if it completes
     * normally or fails with a cause other than ProviderFailure.
     */
    private static AccountConnection.ProviderFailure failure(CompletableFuture<JsonObject> future) {
        var error = assertThrows(ExecutionException.class, () -> future.get(10, TimeUnit.SECONDS));
        return assertInstanceOf(AccountConnection.ProviderFailure.class, error.getCause());
    }

    @Test
    void connectsWithJoinAndApprovedCodeThenChecksRestoresAfterRestartAndDisconnects() throws Exception {
        UUID profile = UUID.randomUUID();
        var first = new AccountConnection();
        // The join goes through the authlib session service, whose URL property start() has set to
        // the service, so the service can match this join to the serverId it issued.
        first.connect(profile, "Tester", null, (serverProfile, serverId) -> new com.mojang.authlib.yggdrasil.YggdrasilMinecraftSessionService().joinServer(serverProfile, "access-token", serverId));
        // A non-blank user code marks the point where pairing waits for approval.
        TestAccountService.await(() -> !first.status().userCode().isBlank(), "device code");
        var pairing = first.status();
        assertTrue(pairing.userCode().matches("[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}"));
        // Expiry must be about five minutes ahead: 300_000 ms from now, allowing 10_000 ms either
        // way.
        assertTrue(Math.abs(pairing.expiresAt() - System.currentTimeMillis() - 300_000) < 10_000);
        // An unknown code is answered with 404 and the real pairing stays pending, so the next
        // approval still succeeds.
        assertEquals(404, TestAccountService.approve("AAAA-AAAA-AAAA"));
        assertEquals(200, TestAccountService.approve(pairing.userCode()));
        TestAccountService.await(() -> first.status().phase().equals("Connected"), "Connected");
        assertEquals("", first.status().userCode());
        assertTrue(Files.readString(saved(profile)).contains(profile.toString()));

        first.checkNow();
        TestAccountService.await(() -> first.status().phase().equals("Connected"), "checked");

        // A fresh instance restores from the saved file alone, with no join and no approval.
        var restarted = new AccountConnection();
        restarted.restore(profile);
        TestAccountService.await(() -> restarted.status().phase().equals("Connected"), "restored");
        assertEquals(profile, restarted.profile());

        first.disconnect();
        assertEquals("Not connected", first.status().phase());
        assertFalse(Files.exists(saved(profile)));
        // Once the device is gone, a history call is refused with 401.
        assertEquals(401, failure(first.history(profile, HistoryProtocol.settingsRequest())).status());
        TestAccountService.await(() -> { // the service revoked the device once disconnect's request lands
            // The second instance keeps its old device until a check reports the revocation, so
            // the condition calls checkNow on every poll while it still reads Connected.
            if (restarted.status().phase().equals("Connected")) restarted.checkNow();
            return restarted.status().phase().equals("Not connected"); }, "revocation seen");
        first.close(); restarted.close();
    }

    @Test
    void refusesPairingWithoutAMatchingJoinAndRequestsWithoutADevice() throws Exception {
        UUID profile = UUID.randomUUID();
        var connection = new AccountConnection();
        // A join callback that does nothing leaves the service with no matching join, so pairing
        // is refused.
        connection.connect(profile, "Tester", null, (serverProfile, serverId) -> {});
        TestAccountService.await(() -> connection.status().phase().equals("Connection failed"), "refusal");
        assertTrue(connection.status().detail().contains("verification failed"));
        // With no paired device, requests fail with device_reauthentication_required.
        var refused = failure(connection.preferences(null));
        assertEquals("device_reauthentication_required", refused.code());

        // The same instance can connect again after a failure; an exception thrown by the join
        // callback becomes the status detail word for word.
        connection.connect(profile, "Tester", null, (serverProfile, serverId) -> { throw new IllegalStateException("Minecraft account changed"); });
        TestAccountService.await(() -> connection.status().phase().equals("Connection failed"), "join failure");
        assertEquals("Minecraft account changed", connection.status().detail());
        connection.close();
    }

    @Test
    void gatedOperationsAnswerAsTheRefusedLicenceImplies() throws Exception {
        UUID profile = UUID.randomUUID();
        var connection = new AccountConnection();
        TestAccountService.connect(connection, profile);
        // While the licence is refused, Kick and TikTok deliveries still complete normally and
        // report state "unlicensed", whereas the YouTube token request fails with 403.
        assertEquals("unlicensed", connection.kickDelivery(profile, new JsonObject()).get(10, TimeUnit.SECONDS).get("state").getAsString());
        assertEquals("unlicensed", connection.tiktokDelivery(profile, new JsonObject()).get(10, TimeUnit.SECONDS).get("state").getAsString());
        var youtube = failure(connection.youtubeToken(profile, new JsonObject()));
        assertEquals(403, youtube.status());
        assertEquals("auction_or_allaccess_required", youtube.code());
        // A profile that never paired is refused with 401 even on the same connection.
        assertEquals(401, failure(connection.kickDelivery(UUID.randomUUID(), new JsonObject())).status());
        connection.close();
    }
}
