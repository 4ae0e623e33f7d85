/*
 * Talks to the account service through JSON POST requests. connect runs a pairing flow on a single
 * daemon worker: challenge, a session join through the caller's Join, a device code, then polling
 * until a token is granted. That token is saved per game profile and sent as the bearer of later
 * requests. A generation counter, guarded by the object's lock, stamps each flow; a step whose
 * stamp no longer matches drops its result. So restore, connect, checkNow, disconnect,
 * cancelPairing and close each supersede whatever was running. status is a volatile snapshot for
 * the screen to read.
 */
package app.dalretor.account;

import app.dalretor.DalreTorMod;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;

/** Client of the DalreTor account service: join handshake, device pairing, the saved device credential and account requests. */
public final class AccountConnection {
    /**
     * userCode and expiresAt are filled only while waiting for approval; every other status
     * carries "" and 0.
     */
    public record Status(String phase,String detail,String userCode,long expiresAt){}
    /** Called with the service's challenge; joins the Mojang session server with the signed-in account. */
    public interface Join{void join(UUID serverProfile,String serverId)throws Exception;}
    /** A refusal by the account service: its HTTP status and error code. */
    public static final class ProviderFailure extends Exception{
        /**
         * status is the HTTP status, or 401 for the local refusal made when no device credential
         * fits the request.
         */
        private final int status; private final String code;
        public ProviderFailure(int status,String code){super("Account service HTTP "+status+": "+code);this.status=status;this.code=code;}
        public int status(){return status;} public String code(){return code;}
    }
    private static final Status IDLE=new Status("Not connected","Connect this Minecraft account to use DalreTor account features.","",0);
    /**
     * One daemon thread runs each pairing step and poll attempt in turn and does not keep the
     * process alive at exit.
     */
    private final ScheduledExecutorService worker=Executors.newSingleThreadScheduledExecutor(r->{Thread t=new Thread(r,"DalreTor-Account");t.setDaemon(true);return t;});
    /**
     * Limits only connecting; post adds a 20 s timeout to each request.
     */
    private final HttpClient http=HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    /**
     * token and generation are guarded by the object's lock; status and profile are volatile so
     * they can be read without it.
     */
    private volatile Status status=IDLE; private volatile UUID profile; private String token; private long generation;

    public AccountConnection(){}
    /**
     * The dalretor.accounts.url system property overrides the default; one trailing slash is
     * removed so paths join as base + "/v1/" + op.
     */
    private static String base(){String b=System.getProperty("dalretor.accounts.url","https://accounts.example");return b.endsWith("/")?b.substring(0,b.length()-1):b;}
    /**
     * One file per game profile, named by its UUID, so several accounts on one machine keep
     * separate credentials.
     */
    private static Path credentialFile(UUID profile){return FabricLoader.getInstance().getConfigDir().resolve("dalretor").resolve("account-devices").resolve(profile+".json");}
    public Status status(){return status;}
    public UUID profile(){return profile;}
    private synchronized boolean current(long stamp){return generation==stamp;}
    /**
     * Drops the new status when a newer flow has started since the stamp was taken.
     */
    private synchronized void set(long stamp,Status next){if(generation==stamp)status=next;}

    /** Loads the device credential saved for this game profile and checks it with the service. */
    public void restore(UUID profile){String saved=null;
        // The token is used only when the file's profile field equals the requested profile; a
        // mismatch or a parse error leaves saved null.
        try{Path file=credentialFile(profile);if(Files.exists(file)){JsonObject o=JsonParser.parseString(Files.readString(file)).getAsJsonObject();if(profile.toString().equals(o.get("profile").getAsString()))saved=o.get("token").getAsString();}}
        catch(Exception e){DalreTorMod.LOGGER.warn("Saved DalreTor device could not be read: {}",e.toString());}
        // Raising generation abandons any running pairing or check; the status resets to idle even
        // when a token was found, and checkNow then moves it to Checking.
        synchronized(this){generation++;this.profile=profile;token=saved;status=IDLE;}
        if(saved!=null)checkNow();}

    /** Asks for a challenge, joins it through {@code join}, then waits for the device code to be approved. */
    public void connect(UUID profile,String userName,String licenseKey,Join join){long stamp;
        // The stamp is taken under the lock, and every later step compares against it.
        synchronized(this){stamp=++generation;this.profile=profile;status=new Status("Connecting","Verifying this Minecraft account with the DalreTor account service…","",0);}
        worker.execute(()->{try{
            JsonObject ask=new JsonObject();ask.addProperty("profile",profile.toString());ask.addProperty("name",userName);
            // Checking current(stamp) after each blocking call ends the flow quietly when it was
            // cancelled or superseded during the wait.
            JsonObject challenge=await(post("challenge",ask,null));if(!current(stamp))return;
            join.join(UUID.fromString(challenge.get("profile").getAsString()),challenge.get("serverId").getAsString());if(!current(stamp))return;
            JsonObject device=new JsonObject();device.addProperty("challenge",challenge.get("challenge").getAsString());device.addProperty("licence",licenseKey);
            // No stamp check follows this request, but set drops a stale status and poll checks
            // the stamp before every attempt.
            JsonObject code=await(post("device",device,null));String userCode=code.get("userCode").getAsString();long expiresAt=code.get("expiresAt").getAsLong();
            set(stamp,new Status("Waiting for approval","Approve this code at "+base()+"/account/pair with the Discord account that owns your license.",userCode,expiresAt));
            // The interval defaults to 5 s when the reply has none and is at least 1 s, so an
            // interval of 0 becomes 1.
            poll(stamp,code.get("deviceCode").getAsString(),expiresAt,Math.max(1,code.has("interval")?code.get("interval").getAsLong():5));
        }catch(Exception e){fail(stamp,e);}});}

    /**
     * Each attempt schedules the next as a new task rather than looping, so the worker is free
     * between attempts. "authorization_pending" retries at the same interval, while "slow_down"
     * adds 5 s each time (5, 10, 15). An IOException retries silently, and any other failure,
     * including the 20 s timeout, ends in fail. After close, scheduling is rejected and polling
     * stops quietly.
     */
    private void poll(long stamp,String deviceCode,long expiresAt,long interval){
        try{worker.schedule(()->{if(!current(stamp))return;
            // expiresAt is compared with System.currentTimeMillis, so it is read as epoch
            // milliseconds.
            if(System.currentTimeMillis()>expiresAt){set(stamp,new Status("Code expired","The code was not approved within five minutes. Connect again.","",0));return;}
            JsonObject body=new JsonObject();body.addProperty("deviceCode",deviceCode);
            try{JsonObject granted=await(post("token",body,null));String issued=granted.get("token").getAsString();UUID owner=UUID.fromString(granted.get("profile").getAsString());
                // The token is kept only while the flow is current and the granted profile equals
                // the one being connected; otherwise it is neither saved nor used.
                synchronized(this){if(generation!=stamp||!owner.equals(this.profile))return;save(owner,issued);token=issued;status=new Status("Connected","This Minecraft account is connected to DalreTor on this device.","",0);}
            }catch(ProviderFailure f){if(f.code().equals("authorization_pending")||f.code().equals("slow_down"))poll(stamp,deviceCode,expiresAt,f.code().equals("slow_down")?interval+5:interval);else fail(stamp,f);}
            catch(java.io.IOException e){poll(stamp,deviceCode,expiresAt,interval);}
            catch(Exception e){fail(stamp,e);}},interval,TimeUnit.SECONDS);}catch(java.util.concurrent.RejectedExecutionException closed){}}

    private void fail(long stamp,Exception e){
        // Known refusal codes get their own message; an IllegalStateException with a message, such
        // as an invalid reply, shows that message; an AuthenticationException gets the sign-in
        // message; anything else reads as the service being unreachable.
        String detail=e instanceof ProviderFailure f?switch(f.code()){case"expired_token"->"The code was not approved within five minutes. Connect again.";case"access_denied"->"The connection was denied on the DalreTor account page.";case"join_not_verified"->"Minecraft account verification failed. Sign in again and retry.";default->"The account service refused the connection ("+f.code()+").";}
            :e instanceof IllegalStateException&&e.getMessage()!=null?e.getMessage():e instanceof com.mojang.authlib.exceptions.AuthenticationException?"Minecraft account verification failed. Sign in again and retry.":"The DalreTor account service could not be reached. Try again later.";
        // Logged even when the stamp is stale and the status below is then dropped.
        DalreTorMod.LOGGER.warn("DalreTor account connection failed: {}",e.toString());
        set(stamp,new Status(e instanceof ProviderFailure f&&f.code().equals("expired_token")?"Code expired":"Connection failed",detail,"",0));}

    /**
     * Writing to a .tmp sibling and then moving it over leaves the file holding either the old or
     * the new credential. Where an atomic move is not supported, a plain replace is used. If
     * saving fails, the token still lives in memory for this session.
     */
    private void save(UUID owner,String issued){try{Path file=credentialFile(owner);Files.createDirectories(file.getParent());JsonObject o=new JsonObject();o.addProperty("profile",owner.toString());o.addProperty("token",issued);
        Path temporary=file.resolveSibling(file.getFileName()+".tmp");Files.writeString(temporary,o.toString());try{Files.move(temporary,file,StandardCopyOption.ATOMIC_MOVE,StandardCopyOption.REPLACE_EXISTING);}catch(AtomicMoveNotSupportedException e){Files.move(temporary,file,StandardCopyOption.REPLACE_EXISTING);}}
        catch(Exception e){DalreTorMod.LOGGER.warn("DalreTor device credential could not be saved; it lasts for this session only: {}",e.toString());}}

    /** Verifies the saved device credential and its current server-side access. */
    public void checkNow(){long stamp;String t;
        // Does nothing, and keeps the current status, when there is no token.
        synchronized(this){t=token;if(t==null)return;stamp=++generation;status=new Status("Checking","Checking the saved device with the DalreTor account service…","",0);}
        post("device-check",new JsonObject(),t).whenComplete((reply,error)->{Throwable cause=error instanceof CompletionException&&error.getCause()!=null?error.getCause():error;
            // Any successful reply means connected; its body is not read.
            if(cause==null){set(stamp,new Status("Connected","This Minecraft account is connected to DalreTor on this device.","",0));return;}
            // Only a 401 removes the credential file and the token; every other failure keeps both
            // and shows Offline.
            if(cause instanceof ProviderFailure f&&f.status()==401){synchronized(this){if(generation!=stamp)return;forget();status=new Status("Not connected","The saved device was revoked. Connect this account again.","",0);}return;}
            set(stamp,new Status("Offline","The account service could not be reached. The saved device is kept; check again later.","",0));});}

    /**
     * Runs under the lock; it deletes the file of the current profile only.
     */
    private void forget(){token=null;UUID p=profile;if(p!=null)try{Files.deleteIfExists(credentialFile(p));}catch(Exception e){DalreTorMod.LOGGER.warn("Saved DalreTor device could not be removed: {}",e.toString());}}

    /** Removes the local credential and asks the service to revoke the device. */
    public void disconnect(){long stamp;String t;
        // The local credential is removed first, whatever the service later answers; the revoke
        // request uses the token captured before forget cleared it.
        synchronized(this){stamp=++generation;t=token;forget();status=new Status("Not connected","Device removed from this computer.","",0);}
        // Only a failed revoke changes the status, and set drops even that if a newer flow has
        // started.
        if(t!=null)post("device-revoke",new JsonObject(),t).whenComplete((reply,error)->{if(error!=null)set(stamp,new Status("Not connected","Removed from this computer, but the service could not revoke it. Revoke the device on the website too.","",0));});}

    /**
     * Raising generation makes any scheduled poll return at its next run; a saved token is kept.
     */
    public void cancelPairing(){synchronized(this){generation++;status=token==null?new Status("Not connected","Connection cancelled.","",0):new Status("Offline","Connection cancelled; the saved device is kept. Check it to reconnect.","",0);}}
    /**
     * shutdownNow interrupts a running step and discards scheduled polls; the raised generation
     * makes any reply still in flight be dropped.
     */
    public void close(){synchronized(this){generation++;}worker.shutdownNow();}

    /**
     * These calls require a device token; one given an owner also requires that owner to be the
     * connected profile.
     */
    public CompletableFuture<JsonObject> preferences(JsonObject bodyOrNull){return account("preferences",null,bodyOrNull);}
    public CompletableFuture<JsonObject> history(UUID owner,JsonObject body){return account("history",owner,body);}
    public CompletableFuture<JsonObject> kickDelivery(UUID profile,JsonObject body){return account("kick",profile,body);}
    public CompletableFuture<JsonObject> youtubeToken(UUID profile,JsonObject body){return account("youtube",profile,body);}
    public CompletableFuture<JsonObject> tiktokDelivery(UUID profile,JsonObject body){return account("tiktok",profile,body);}
    public CompletableFuture<JsonObject> contributeMarket(UUID profile,JsonObject body){return account("market-contribute",profile,body);}
    public CompletableFuture<JsonObject> queryMarket(UUID profile,JsonObject body){return account("market-query",profile,body);}
    public CompletableFuture<JsonObject> liveSession(UUID profile,JsonObject body){return account("live",profile,body);}
    /** Site pushes of MarketBridge. */
    public CompletableFuture<JsonObject> site(JsonObject body){return account("site",null,body);}
    /** The licence check of Entitlements; the device credential is sent when there is one. */
    public CompletableFuture<JsonObject> licence(String key){JsonObject body=new JsonObject();body.addProperty("key",key);UUID p=profile;if(p!=null)body.addProperty("profile",p.toString());String t;synchronized(this){t=token;}return post("licence",body,t);}

    private CompletableFuture<JsonObject> account(String op,UUID owner,JsonObject body){UUID p;String t;synchronized(this){p=profile;t=token;}
        // Fails on the worker, with no request sent, when there is no token or the owner differs
        // from the connected profile. Example: history with another profile's UUID fails with 401
        // "device_reauthentication_required", wrapped in a CompletionException.
        if(t==null||(owner!=null&&!owner.equals(p)))return CompletableFuture.supplyAsync(()->{throw new CompletionException(new ProviderFailure(401,"device_reauthentication_required"));},worker);
        return post(op,body,t);}

    /**
     * Waits at most 20 s and rethrows the cause of an ExecutionException, so callers catch
     * ProviderFailure or IOException directly; a TimeoutException propagates unchanged.
     */
    private static JsonObject await(CompletableFuture<JsonObject> future)throws Exception{try{return future.get(20,TimeUnit.SECONDS);}catch(ExecutionException e){if(e.getCause() instanceof Exception cause)throw cause;throw e;}}

    /** POSTs {base}/v1/{op}; a non-2xx reply fails the future with ProviderFailure as its direct cause. */
    private CompletableFuture<JsonObject> post(String op,JsonObject body,String bearer){
        // A null body is sent as "{}".
        HttpRequest.Builder request=HttpRequest.newBuilder(URI.create(base()+"/v1/"+op)).timeout(Duration.ofSeconds(20)).header("Content-Type","application/json").POST(HttpRequest.BodyPublishers.ofString(body==null?"{}":body.toString(),StandardCharsets.UTF_8));
        if(bearer!=null)request.header("Authorization","Bearer "+bearer);
        CompletableFuture<JsonObject> result=new CompletableFuture<>();
        CompletableFuture<HttpResponse<String>> sent=http.sendAsync(request.build(),HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        sent.whenComplete((response,error)->{
            // A transport error is unwrapped, so the failure's direct cause is the error itself.
            if(error!=null){result.completeExceptionally(error instanceof CompletionException&&error.getCause()!=null?error.getCause():error);return;}
            // A body that is not a JSON object leaves reply null; the status code is still checked
            // first.
            JsonObject reply=null;try{reply=JsonParser.parseString(response.body()).getAsJsonObject();}catch(RuntimeException ignored){}
            // The code is the reply's "code" field when it is a primitive, else "http_" plus the
            // status, for example "http_503".
            if(response.statusCode()/100!=2){String code=reply!=null&&reply.has("code")&&reply.get("code").isJsonPrimitive()?reply.get("code").getAsString():"http_"+response.statusCode();result.completeExceptionally(new ProviderFailure(response.statusCode(),code));}
            else if(reply==null)result.completeExceptionally(new IllegalStateException("Invalid account service reply"));
            else result.complete(reply);});
        // Cancelling the returned future also cancels the HTTP send behind it.
        result.whenComplete((reply,error)->{if(result.isCancelled())sent.cancel(true);});
        return result;}
}
