/*
 * Builds and checks JSON archives of payment and trade history for one owner and server scope.
 * Export methods serialise filtered data and then run the same inspect step used on imports, so
 * anything exported passes import validation. Inspect checks scope, UTF-8 size, exact top-level
 * keys and per-entry scope, and returns only counts, byte size and a SHA-256 digest. writeDownload
 * validates the archive first, then stores it under a path derived from hashes and random ids.
 */
package app.dalretor.account;

import app.dalretor.payments.PaymentBook;
import app.dalretor.payments.TradeJournal;
import app.dalretor.payments.TradeJournalStorage;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/** Shared import/export validator; reports sizes, digests and counts only. */
public final class HistoryArchive {
    /**
     * Limit on the UTF-8 encoded size, 2,097,152 bytes.
     */
    public static final int MAX_BYTES=2*1024*1024;
    /**
     * Lower-case kind name, used as the download file name prefix.
     */
    public enum Kind{PAYMENTS,TRADES;public String wire(){return name().toLowerCase(Locale.ROOT);}}
    public record PaymentFile(int version,String scope,PaymentBook.Snapshot book){}
    public record Preview(Kind kind,String scope,int bytes,String digest,int entries,int actions,int sessions){}
    private static final Gson GSON=new Gson();
    private HistoryArchive(){}
    /** Scope is "<owner uuid>@<server>" and must belong to the given owner. */
    public static void scope(UUID owner,String value){if(owner==null||value==null||value.length()>300||value.codePoints().anyMatch(c->Character.isWhitespace(c)||Character.isISOControl(c)))throw new IllegalArgumentException("Invalid archive account/server.");int i=value.indexOf('@');if(i!=36||i==value.length()-1||!value.substring(0,i).equalsIgnoreCase(owner.toString()))throw new IllegalArgumentException("Archive belongs to another Minecraft account.");}
    /**
     * The char count is checked first because every char encodes to at least one byte, so longer
     * text cannot fit. A strict encoder turns an unpaired surrogate into an error rather than a
     * replacement byte.
     */
    public static byte[] bytes(String text){if(text==null||text.length()>MAX_BYTES)throw new IllegalArgumentException("Archive exceeds the 2 MB cloud limit; keep a local journal export.");try{ByteBuffer b=StandardCharsets.UTF_8.newEncoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).encode(CharBuffer.wrap(text));if(b.remaining()>MAX_BYTES)throw new IllegalArgumentException("Archive exceeds the 2 MB cloud limit; keep a local journal export.");byte[] out=new byte[b.remaining()];b.get(out);return out;}catch(CharacterCodingException e){throw new IllegalArgumentException("Archive contains invalid Unicode.");}}
    /**
     * Hex SHA-256 of the strictly encoded bytes, 64 characters, so it inherits the size and
     * Unicode checks.
     */
    public static String digest(String text){try{return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes(text)));}catch(NoSuchAlgorithmException e){throw new IllegalStateException(e);}}
    /**
     * Keeps only receipts in the scope and actions that are in the scope and point to a kept
     * receipt, so no action refers to an excluded receipt.
     */
    public static String payments(UUID owner,String requestedScope,PaymentBook.Snapshot current){scope(owner,requestedScope);var receipts=current.receipts().stream().filter(r->requestedScope.equals(r.scope())).toList();var ids=new HashSet<String>();for(var r:receipts)ids.add(r.id());var actions=current.actions().stream().filter(a->requestedScope.equals(a.scope())&&ids.contains(a.receiptId())).toList();String text=GSON.toJson(new PaymentFile(1,requestedScope,new PaymentBook.Snapshot(1,receipts,actions)));inspect(owner,requestedScope,Kind.PAYMENTS,text);return text;}
    public static String trades(UUID owner,String requestedScope,TradeJournal.Snapshot current){scope(owner,requestedScope);String text=TradeJournalStorage.encode(requestedScope,current);inspect(owner,requestedScope,Kind.TRADES,text);return text;}
    /**
     * The top level must hold exactly version, scope and a payload key named journal or book, with
     * version as the number 1 and scope equal to the requested one. Payment archives are also
     * restored into a throwaway PaymentBook and every receipt and action must carry the requested
     * scope; their sessions count is always 0.
     */
    public static Preview inspect(UUID owner,String requestedScope,Kind kind,String text){scope(owner,requestedScope);if(kind==null)throw new IllegalArgumentException("Select an archive type.");byte[] data=bytes(text);JsonObject root;try{root=JsonParser.parseString(text).getAsJsonObject();}catch(RuntimeException e){throw new IllegalArgumentException("Archive is not valid JSON.");}String payloadName=kind==Kind.TRADES?"journal":"book";if(!root.keySet().equals(Set.of("version","scope",payloadName))||!root.get("version").isJsonPrimitive()||!root.getAsJsonPrimitive("version").isNumber()||!root.get("version").getAsString().equals("1")||!root.get("scope").isJsonPrimitive()||!root.getAsJsonPrimitive("scope").isString()||!requestedScope.equals(root.get("scope").getAsString()))throw new IllegalArgumentException("Archive format or account/server does not match.");int entries,actions,sessions;if(kind==Kind.TRADES){var decoded=TradeJournalStorage.decode(requestedScope,text);entries=decoded.revisions().size();actions=decoded.observations().size();sessions=decoded.sessions().size();}else{var payload=GSON.fromJson(text,PaymentFile.class);var check=new PaymentBook();check.restore(payload.book());for(var receipt:payload.book().receipts())if(!requestedScope.equals(receipt.scope()))throw new IllegalArgumentException("Payment archive contains another account/server.");for(var action:payload.book().actions())if(!requestedScope.equals(action.scope()))throw new IllegalArgumentException("Payment archive contains another account/server.");entries=payload.book().receipts().size();actions=payload.book().actions().size();sessions=0;}return new Preview(kind,requestedScope,data.length,digest(text),entries,actions,sessions);}
    public static Path writeDownload(Path root,UUID owner,String requestedScope,Kind kind,String text) throws Exception{inspect(owner,requestedScope,kind,text);
        // The scope is hashed for the directory name, so server text never forms path segments;
        // the millisecond time plus a random UUID keep repeated downloads from sharing a file
        // name. The startsWith check rejects any target that normalises outside the root.
        Path base=root.toAbsolutePath().normalize();String scopeDigest=HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(requestedScope.getBytes(StandardCharsets.UTF_8)));Path target=base.resolve(owner.toString()).resolve(scopeDigest).resolve(kind.wire()+"-"+System.currentTimeMillis()+"-"+UUID.randomUUID()+".json").normalize();if(!target.startsWith(base))throw new IllegalArgumentException("Invalid archive path.");TradeJournalStorage.writeFile(target,text);return target;}
}
