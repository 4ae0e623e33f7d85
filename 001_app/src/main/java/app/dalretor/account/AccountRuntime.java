/*
 * Keeps one process-wide AccountConnection and binds it to whichever Minecraft profile is
 * currently signed in. Tick restores saved state when the profile changes, and connect starts
 * pairing with a callback that proves account ownership through the Minecraft session service.
 */
package app.dalretor.account;

import app.dalretor.Entitlements;

import java.util.UUID;

import net.minecraft.client.Minecraft;

/** Per-profile owner of the account connection. */
public final class AccountRuntime {
    public static final AccountRuntime INSTANCE=new AccountRuntime();
    private final AccountConnection connector=new AccountConnection(); private UUID activeProfile;
    private AccountRuntime(){} public AccountConnection connection(){return connector;}
    /**
     * Restore runs only when the profile id differs from the last one seen, so repeated ticks on
     * one account do not reload.
     */
    public void tick(Minecraft client){if(client==null||client.getUser()==null)return;UUID id=client.getUser().getProfileId();if(!id.equals(activeProfile)){activeProfile=id;connector.restore(id);}}
    public void connect(Minecraft client){if(client==null||client.getUser()==null)return;var user=client.getUser();UUID profile=user.getProfileId();var sessions=client.services().sessionService();var license=Entitlements.INSTANCE.licenseKey();
        // The callback aborts if the server names a different profile or the client switched
        // accounts since connect began, before the access token is used.
        connector.connect(profile,user.getName(),license,(serverProfile,serverId)->{ if(!serverProfile.equals(profile)||!client.getUser().getProfileId().equals(profile))throw new IllegalStateException("Minecraft account changed");sessions.joinServer(profile,user.getAccessToken(),serverId);});}
    public void close(){connector.close();}
}
