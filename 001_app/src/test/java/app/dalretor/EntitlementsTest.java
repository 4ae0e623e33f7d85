/*
 * Sets a licence key while the test account service is running and checks that the key is kept in
 * memory and in dalretor/license.json under the config folder. It then waits for the service's
 * verdict, which is a refusal. Finally it checks that the tier is None and that neither gated
 * feature, placing orders or live auction, is granted.
 */
package app.dalretor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.dalretor.account.TestAccountService;

import java.nio.file.Files;

import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.Test;

class EntitlementsTest {
    @Test
    void bindingAKeyAsksTheLicenceServiceWhichRefusesSoBothGrantsStayOff() throws Exception {
        TestAccountService.start();
        Entitlements.INSTANCE.setLicenseKey("DALR-TEST-0001");
        assertEquals("DALR-TEST-0001", Entitlements.INSTANCE.licenseKey());
        assertTrue(Files.readString(FabricLoader.getInstance().getConfigDir().resolve("dalretor/license.json")).contains("DALR-TEST-0001"));
        // The verdict arrives asynchronously, so the test polls until the status starts with
        // Refused before checking its exact text.
        TestAccountService.await(() -> Entitlements.INSTANCE.status().startsWith("Refused"), "licence verdict");
        assertEquals("Refused (licence_refused)", Entitlements.INSTANCE.status());
        assertEquals("None", Entitlements.INSTANCE.tier());
        assertFalse(Entitlements.placeOrder());
        assertFalse(Entitlements.liveAuction());
    }
}
