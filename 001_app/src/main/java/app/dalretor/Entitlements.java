/*
 * Keeps the licence key on disk and the licence service's latest verdict in memory. placeOrder and
 * liveAuction read only the verdict, which starts with both grants off. licenseKey loads the saved
 * key lazily, at most once. setLicenseKey saves a new key and asks the service asynchronously, and
 * a generation counter lets only the reply to the newest request replace the verdict.
 */
package app.dalretor;

import app.dalretor.account.AccountConnection;
import app.dalretor.account.AccountRuntime;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletionException;

import net.fabricmc.loader.api.FabricLoader;

/** The licence key (kept in the config folder) and the licence service's verdict. Grants are on only when the service says so. */
public final class Entitlements {
    public static final Entitlements INSTANCE=new Entitlements();
    /**
     * status and tier are display text; only the two booleans grant anything.
     */
    private record Verdict(String status,String tier,boolean placeOrder,boolean liveAuction){}
    /**
     * volatile so the static grant checks can read it from any thread without taking the lock.
     */
    private volatile Verdict verdict=new Verdict("Not bound","None",false,false);
    /**
     * key, loaded and generation are guarded by this object's lock; generation rises with every
     * setLicenseKey and every test verdict.
     */
    private String key; private boolean loaded; private long generation;
    private Entitlements(){}
    public static boolean placeOrder(){return INSTANCE.verdict.placeOrder();}
    public static boolean liveAuction(){return INSTANCE.verdict.liveAuction();}
    public String status(){return verdict.status();}
    public String tier(){return verdict.tier();}
    private static Path file(){return FabricLoader.getInstance().getConfigDir().resolve("dalretor").resolve("license.json");}

    public synchronized String licenseKey(){
        // A missing file leaves the key null and the verdict unchanged. A non-empty saved key only
        // yields a "Not verified" verdict with no grants, because loading never contacts the
        // service. A read or parse error is logged, and loaded stays true, so it is not retried.
        if(!loaded){loaded=true;try{if(Files.exists(file())){var saved=JsonParser.parseString(Files.readString(file())).getAsJsonObject().get("key");key=saved==null||saved.isJsonNull()?null:saved.getAsString();if(key!=null&&!key.isEmpty())verdict=new Verdict("Not verified; bind the key again","None",false,false);}}catch(Exception e){DalreTorMod.LOGGER.warn("Saved license key could not be read: {}",e.toString());}}
        return key;}

    /** Saves the key and asks the licence service off the client thread; the verdict it gives is kept. */
    public void setLicenseKey(String value){long stamp;
        // An empty string clears the key just like null. Raising generation here makes any reply
        // still pending for an earlier key be dropped. A failed file write is only logged, and the
        // check still goes ahead.
        synchronized(this){loaded=true;key=value==null||value.isEmpty()?null:value;stamp=++generation;verdict=key==null?new Verdict("Not bound","None",false,false):new Verdict("Checking…","None",false,false);
            try{Files.createDirectories(file().getParent());JsonObject o=new JsonObject();o.addProperty("key",key);Files.writeString(file(),o.toString());}catch(Exception e){DalreTorMod.LOGGER.warn("License key could not be saved: {}",e.toString());}}
        if(key==null)return;
        // A ProviderFailure may arrive wrapped in a CompletionException; it is unwrapped so a
        // refusal shows its service code, while any other error reads as "License service
        // unavailable".
        AccountRuntime.INSTANCE.connection().licence(value).whenComplete((reply,error)->{Throwable cause=error instanceof CompletionException&&error.getCause()!=null?error.getCause():error;Verdict next;
            // A missing or mistyped field in the reply throws a RuntimeException and becomes the
            // invalid-reply verdict; every failure verdict keeps both grants off.
            if(cause instanceof AccountConnection.ProviderFailure refused)next=new Verdict("Refused ("+refused.code()+")","None",false,false);
            else if(cause!=null)next=new Verdict("License service unavailable","None",false,false);
            else try{next=new Verdict(reply.get("status").getAsString(),reply.get("tier").getAsString(),reply.get("placeOrder").getAsBoolean(),reply.get("liveAuction").getAsBoolean());}catch(RuntimeException invalid){next=new Verdict("Invalid license service reply","None",false,false);}
            // Example: key A is set (stamp 1), then key B (stamp 2); A's late reply sees
            // generation 2 and is discarded.
            synchronized(this){if(generation==stamp)verdict=next;}});}

    /** Test seam: only tests set a verdict here (the licence service stand-in always refuses). */
    static void verdictForTest(boolean placeOrder,boolean liveAuction){synchronized(INSTANCE){INSTANCE.generation++;INSTANCE.verdict=new Verdict("Test verdict","Test",placeOrder,liveAuction);}}
}
