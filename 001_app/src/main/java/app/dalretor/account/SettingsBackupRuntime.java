/*
 * Captures the client's settings into a versioned JSON object and applies such an object back,
 * covering four preference singletons plus the live rules. Capture reads the public fields that
 * SettingsBackupSchema lists for each group and serialises them with Gson. Restore first checks
 * the account and any running orders or auctions, then writes the captured state to a recovery
 * file. It assigns the new values, saves them, and reads the written files back to check them. If
 * any step fails, it applies and verifies the recovery snapshot the same way before it reports the
 * error.
 */
package app.dalretor.account;

import app.dalretor.DalreTorClientConfig;
import app.dalretor.auction.AuctionItem;
import app.dalretor.auction.AuctionPrefs;
import app.dalretor.auction.HostAuctionSession;
import app.dalretor.live.LiveRuntime;
import app.dalretor.market.AhFilters;
import app.dalretor.market.OrderPriceRefresh;
import app.dalretor.market.SilentOrderPlace;
import app.dalretor.market.UiPrefs;
import app.dalretor.payments.PaymentPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

public final class SettingsBackupRuntime {
    private static final Gson GSON=new Gson();
    /**
     * Maps a group to the singleton whose public fields hold it; an unknown group throws, so
     * "live" must be handled before this is called.
     */
    private static Object target(String group){return switch(group){case"ui"->UiPrefs.INSTANCE;case"payments"->PaymentPreferences.INSTANCE;case"auction"->AuctionPrefs.INSTANCE;case"features"->DalreTorClientConfig.INSTANCE;default->throw new IllegalArgumentException();};}
    public static JsonObject capture(){try{
        JsonObject root=new JsonObject();root.addProperty("version",1);
        for(String group:SettingsBackupSchema.groups()){JsonObject object=new JsonObject();
            // Live rules are stored as a whole snapshot under "policy" instead of as separate
            // fields.
            if(group.equals("live")){object.add("policy",LiveRuntime.INSTANCE.rulesSnapshot());root.add(group,object);continue;}
            Object settings=target(group);
            // getField finds only public fields; a listed name that is absent throws
            // NoSuchFieldException, which surfaces as the IllegalStateException below.
            for(String name:SettingsBackupSchema.fields(group)){Field field=settings.getClass().getField(name);object.add(name,GSON.toJsonTree(field.get(settings)));}
            root.add(group,object);}
        return SettingsBackupSchema.validate(root);}catch(ReflectiveOperationException exception){throw new IllegalStateException("Settings could not be read",exception);}}
    /**
     * Applies only the groups and keys present in root, so a partial backup leaves other settings
     * unchanged; every key must name a public field, or getField throws.
     */
    private static void assign(JsonObject root)throws ReflectiveOperationException{
        for(String group:SettingsBackupSchema.groups()){if(!root.has(group))continue;
            if(group.equals("live")){if(root.getAsJsonObject(group).has("policy"))LiveRuntime.INSTANCE.replaceRules(root.getAsJsonObject(group).getAsJsonObject("policy"));continue;}
            Object settings=target(group);
            for(Map.Entry<String,JsonElement> entry:root.getAsJsonObject(group).entrySet()){Field field=settings.getClass().getField(entry.getKey());
                // Filters and auction items are cleared and refilled in place, so the existing
                // collection object is kept; an unknown filter name makes AhFilters.valueOf throw.
                if(group.equals("ui")&&entry.getKey().equals("filters")){UiPrefs.INSTANCE.filters.clear();entry.getValue().getAsJsonArray().forEach(item->UiPrefs.INSTANCE.filters.add(AhFilters.valueOf(item.getAsString())));}
                else if(group.equals("auction")&&entry.getKey().equals("items")){AuctionPrefs.INSTANCE.items.clear();entry.getValue().getAsJsonArray().forEach(item->AuctionPrefs.INSTANCE.items.add(GSON.fromJson(item,AuctionItem.class)));}
                else field.set(settings,GSON.fromJson(entry.getValue(),field.getType()));
                // Feature values must be JSON booleans, since getAsBoolean fails otherwise. They
                // are also copied into UiPrefs.localFeatures, which is where saveAndVerify later
                // looks for them, in ui-prefs.json.
                if(group.equals("features")){boolean enabled=entry.getValue().getAsBoolean();DalreTorClientConfig.INSTANCE.setLocalFeature(entry.getKey(),enabled);UiPrefs.INSTANCE.localFeatures.put(entry.getKey(),enabled);}}}}
    // Filters are compared as sets, since their saved order may differ
    private static boolean same(String name,JsonElement expected,JsonElement actual){if(name.equals("filters")&&actual!=null&&actual.isJsonArray()){HashSet<String>left=new HashSet<>(),right=new HashSet<>();expected.getAsJsonArray().forEach(item->left.add(item.getAsString()));actual.getAsJsonArray().forEach(item->right.add(item.getAsString()));return left.equals(right);}return expected.equals(actual);}
    // Saves all settings, then reads the written files back to confirm they hold the expected values
    private static void saveAndVerify(JsonObject expectedRoot)throws Exception{
        UiPrefs.INSTANCE.save();PaymentPreferences.INSTANCE.save();AuctionPrefs.INSTANCE.save();Path dir=FabricLoader.getInstance().getConfigDir().resolve("dalretor");
        // Live rules are saved asynchronously; waiting longer than three seconds throws a
        // TimeoutException. The rules file is named after the connection profile UUID and must
        // equal the expected policy object exactly.
        if(expectedRoot.has("live")&&expectedRoot.getAsJsonObject("live").has("policy")){LiveRuntime.INSTANCE.rulesSave().get(3,TimeUnit.SECONDS);Path file=dir.resolve("live-rules-v1").resolve(AccountRuntime.INSTANCE.connection().profile()+".json");if(!JsonParser.parseString(Files.readString(file)).getAsJsonObject().equals(expectedRoot.getAsJsonObject("live").getAsJsonObject("policy")))throw new IllegalStateException("Restored live rules could not be saved");}
        // A key missing from the saved file gives null, so same returns false and the restore
        // fails.
        for(String group:List.of("ui","payments","auction")){if(!expectedRoot.has(group))continue;String file=group.equals("ui")?"ui-prefs.json":group.equals("payments")?"payment-display-v2.json":"auction-prefs.json";JsonObject saved=JsonParser.parseString(Files.readString(dir.resolve(file))).getAsJsonObject();for(Map.Entry<String,JsonElement>entry:expectedRoot.getAsJsonObject(group).entrySet())if(!same(entry.getKey(),entry.getValue(),saved.get(entry.getKey())))throw new IllegalStateException("Restored settings could not be saved");}
        if(expectedRoot.has("features")){JsonObject saved=JsonParser.parseString(Files.readString(dir.resolve("ui-prefs.json"))).getAsJsonObject().getAsJsonObject("localFeatures");for(Map.Entry<String,JsonElement>entry:expectedRoot.getAsJsonObject("features").entrySet())if(saved==null||!entry.getValue().equals(saved.get(entry.getKey())))throw new IllegalStateException("Feature settings could not be saved");}}
    // Writes the current settings to settings-recovery first, and rolls back to them if applying the backup fails
    public static Path restore(JsonObject source,UUID account)throws Exception{
        // The backup's account must match both the connected profile and the signed-in game user;
        // otherwise nothing is written.
        JsonObject root=SettingsBackupSchema.validate(source);if(!account.equals(AccountRuntime.INSTANCE.connection().profile())||!account.equals(Minecraft.getInstance().getUser().getProfileId()))throw new IllegalStateException("Minecraft account changed; inspect again");
        // Restoring is refused while a silent order, a price refresh or a hosted auction is
        // running.
        if(SilentOrderPlace.active()||OrderPriceRefresh.active()||HostAuctionSession.INSTANCE.state()==HostAuctionSession.State.RUNNING)throw new IllegalStateException("Finish the active order or auction before restoring settings");
        // The snapshot is taken before any assignment, so it holds the state from before the
        // restore. A random UUID gives each attempt its own file, and CREATE_NEW fails rather than
        // overwrite a temp file. When the filesystem rejects an atomic move, a plain move is used
        // instead.
        JsonObject snapshot=capture();Path folder=FabricLoader.getInstance().getConfigDir().resolve("dalretor/settings-recovery");Files.createDirectories(folder);Path backup=folder.resolve(account+"-"+UUID.randomUUID()+".json"),temporary=backup.resolveSibling(backup.getFileName()+".tmp");Files.writeString(temporary,snapshot.toString(),StandardOpenOption.CREATE_NEW);try{Files.move(temporary,backup,StandardCopyOption.ATOMIC_MOVE);}catch(java.nio.file.AtomicMoveNotSupportedException ignored){Files.move(temporary,backup);}
        // The snapshot contains every group, so rollback rewrites all settings, not only the
        // groups in root. If rollback also fails, that error is attached to the original as
        // suppressed, and the recovery file is kept either way.
        try{assign(root);saveAndVerify(root);return backup;}catch(Exception exception){try{assign(snapshot);saveAndVerify(snapshot);}catch(Exception restore){exception.addSuppressed(restore);}throw new IllegalStateException("Restore did not complete; prior settings are in settings-recovery",exception);}}
}
