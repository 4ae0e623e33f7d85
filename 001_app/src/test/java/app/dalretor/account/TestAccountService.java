/*
 * Starts at most one AccountService per JVM, on a port the system chooses, and points the mod's
 * account URL property and the session-server URL property at it. It also supplies a temporary
 * Fabric config directory when none is set. connect runs the whole pairing flow a player would,
 * approve calls the service's pairing endpoint, and await polls a condition until it holds or a
 * time limit passes.
 */
package app.dalretor.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.yggdrasil.YggdrasilMinecraftSessionService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import standin.service.AccountService;

/** Test support: one in-process account service stand-in (port 0) with the mod and the session service pointed at it. */
public final class TestAccountService {
    /**
     * Shared by every test class in the JVM; set only inside the synchronized start.
     */
    private static AccountService service;
    private TestAccountService() {}

    /**
     * Synchronized so two callers cannot start two services; later calls return the existing
     * instance and leave the properties as they are.
     */
    public static synchronized AccountService start() throws Exception {
        if (service == null) {
            // Port 0 lets the operating system choose a free port, and url() reports the resulting
            // address.
            service = AccountService.start(0);
            System.setProperty("dalretor.accounts.url", service.url());
            System.setProperty("minecraft.sessionserver.url", service.url());
            // A config directory that is already set is kept; otherwise a new temporary one keeps
            // saved device files from being shared between runs.
            if (System.getProperty("fabric.configDir") == null)
                System.setProperty("fabric.configDir", Files.createTempDirectory("dalretor-config").toString());
        }
        return service;
    }

    /** Connects as a player would: join, device code, approval at the stand-in's pairing call, "Connected". */
    public static void connect(AccountConnection connection, UUID profile) throws Exception {
        // Calls start first so the service exists even in a class without a @BeforeAll that starts
        // it.
        start();
        connection.connect(profile, "Tester", null, (serverProfile, serverId) -> new YggdrasilMinecraftSessionService().joinServer(serverProfile, "access-token", serverId));
        await(() -> !connection.status().userCode().isBlank(), "device code");
        assertEquals(200, approve(connection.status().userCode()));
        await(() -> connection.status().phase().equals("Connected"), "Connected");
    }

    /** GET /pair?code=… at the stand-in; returns the HTTP status. */
    public static int approve(String userCode) throws Exception {
        // Uses a new HttpClient for each call and ignores the response body.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(service.url() + "/pair?code=" + userCode)).build(), HttpResponse.BodyHandlers.ofString()).statusCode();
    }

    /**
     * Polls every 50 ms for up to 15 s, and evaluates the condition once more after the loop so
     * that a timeout fails with the message. A condition with side effects, such as calling
     * checkNow, runs on every poll.
     */
    public static void await(BooleanSupplier condition, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(50);
        assertTrue(condition.getAsBoolean(), "timed out waiting for " + what);
    }
}
