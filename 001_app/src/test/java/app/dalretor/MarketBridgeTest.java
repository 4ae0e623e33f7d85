/*
 * Checks that the bridge pushes to the site only while syncToSite is on. A command row posted with
 * sync off must never arrive. A listings post made after sync is turned on must arrive as the only
 * push for a fresh random profile. pushes is shared with CommandStatScannerTest: it reads
 * everything the test service received on /site and keeps only one profile's entries.
 */
package app.dalretor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.dalretor.account.AccountRuntime;
import app.dalretor.account.TestAccountService;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class MarketBridgeTest {
    static List<JsonObject> pushes(String url, UUID profile) throws Exception {
        String body = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url + "/site")).build(), HttpResponse.BodyHandlers.ofString()).body();
        // Filtering by profile keeps pushes from other tests against the same service out of the
        // result.
        return JsonParser.parseString(body).getAsJsonArray().asList().stream().map(JsonElement::getAsJsonObject).filter(o -> o.get("profile").getAsString().equals(profile.toString())).toList();
    }

    @Test
    void pushesToTheSiteOnlyWhileSyncToSiteIsOn() throws Exception {
        var service = TestAccountService.start();
        UUID profile = UUID.randomUUID();
        TestAccountService.connect(AccountRuntime.INSTANCE.connection(), profile);
        JsonObject row = new JsonObject(); row.addProperty("kind", "bal"); row.addProperty("subject", "Alex");
        DalreTorClientConfig.INSTANCE.syncToSite = false;
        // Sent with sync off; the size check below fails if it reached the site anyway.
        MarketBridge.INSTANCE.postCommandRow(row);
        DalreTorClientConfig.INSTANCE.syncToSite = true;
        try {
            MarketBridge.INSTANCE.postListings(List.of(new MarketBridge.Listing("minecraft:stone", "Stone", 2.0, 128.0, 64)));
            TestAccountService.await(() -> { try { return !pushes(service.url(), profile).isEmpty(); } catch (Exception e) { return false; } }, "site push");
            // A short wait after the first push so that a late second push would still be counted.
            Thread.sleep(300);
            var received = pushes(service.url(), profile);
            assertEquals(1, received.size());
            assertEquals("listings", received.get(0).get("kind").getAsString());
            assertEquals("minecraft:stone", received.get(0).getAsJsonArray("listings").get(0).getAsJsonObject().get("itemId").getAsString());
        } finally {
            // Turns sync back off and disconnects so later tests start from the default state.
            DalreTorClientConfig.INSTANCE.syncToSite = false;
            AccountRuntime.INSTANCE.connection().disconnect();
        }
    }
}
