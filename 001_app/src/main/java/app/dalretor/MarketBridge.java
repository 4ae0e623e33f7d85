/*
 * Builds JSON bodies tagged with a kind and a millisecond timestamp and hands them to the account
 * connection's site call. Every post method returns at once, sending nothing, while syncToSite is
 * off. Sends are fire and forget: the reply is ignored and a failure is only logged at debug
 * level.
 */
package app.dalretor;

import app.dalretor.account.AccountRuntime;
import app.dalretor.market.MarketLocalDb;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.List;

/** Pushes AH pages, the price book, command stats and auction rounds to the account service's site endpoint, only while syncToSite is on. */
public final class MarketBridge {
    public static final MarketBridge INSTANCE=new MarketBridge();
    /**
     * Gson serialises each record component as a field of one element in the "listings" array.
     */
    public record Listing(String itemId,String name,double unit,double stackTotal,int count){}
    private static final Gson GSON=new Gson();
    private MarketBridge(){}

    /**
     * toJsonTree builds the tree before send is called, so changes the caller makes to the list
     * afterwards do not reach the body.
     */
    public void postListings(List<Listing> listings){if(!DalreTorClientConfig.INSTANCE.syncToSite)return;JsonObject body=body("listings");body.add("listings",GSON.toJsonTree(listings));send(body);}
    /** The rows are the live book: they are copied here, before the asynchronous send. */
    public void postFullBook(Collection<MarketLocalDb.PriceRow> rows){if(!DalreTorClientConfig.INSTANCE.syncToSite)return;JsonObject body=body("book");JsonArray book=new JsonArray();for(var row:rows)book.add(GSON.toJsonTree(row));body.add("rows",book);send(body);}
    /**
     * deepCopy keeps later changes to the caller's row out of the body that is sent.
     */
    public void postCommandRow(JsonObject row){if(!DalreTorClientConfig.INSTANCE.syncToSite)return;JsonObject body=body("command");body.add("row",row.deepCopy());send(body);}
    /**
     * amount is a boxed Double and may be null; Gson's addProperty then stores JSON null, as it
     * also does for any null string here.
     */
    public void postAuctionRound(String sessionId,String state,String host,int totalPaidYou,int uniqueBidders,double minBid,double winningBid,String winner,String lotsSummary,String bidder,Double amount,long startedAt,long endsAt){
        if(!DalreTorClientConfig.INSTANCE.syncToSite)return;JsonObject body=body("auction");body.addProperty("sessionId",sessionId);body.addProperty("state",state);body.addProperty("host",host);body.addProperty("totalPaidYou",totalPaidYou);body.addProperty("uniqueBidders",uniqueBidders);body.addProperty("minBid",minBid);body.addProperty("winningBid",winningBid);
        body.addProperty("winner",winner);body.addProperty("lotsSummary",lotsSummary);body.addProperty("bidder",bidder);body.addProperty("amount",amount);body.addProperty("startedAt",startedAt);body.addProperty("endsAt",endsAt);send(body);}

    private static JsonObject body(String kind){JsonObject body=new JsonObject();body.addProperty("kind",kind);body.addProperty("at",System.currentTimeMillis());return body;}
    /**
     * Without a saved device credential the account call fails without a request, and that failure
     * only reaches this debug log.
     */
    private static void send(JsonObject body){AccountRuntime.INSTANCE.connection().site(body).whenComplete((reply,error)->{if(error!=null)DalreTorMod.LOGGER.debug("Site push not delivered: {}",error.toString());});}
}
