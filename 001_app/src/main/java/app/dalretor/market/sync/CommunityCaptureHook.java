/*
 * Forwards each price capture to one replaceable sink that starts as a no-op, and counts any
 * RuntimeException the sink throws instead of passing it to the caller.
 */
package app.dalretor.market.sync;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;

public final class CommunityCaptureHook {
    public interface Sink { void capture(Minecraft client, String market, ItemStack stack, double unitPrice, long uptime); }

    /**
     * Until register is called, captures are silently dropped by this empty lambda.
     */
    private static volatile Sink sink = (client, market, stack, price, uptime) -> {};
    private static volatile int failures;

    private CommunityCaptureHook() {}

    public static void register(Sink value) { sink = Objects.requireNonNull(value); }
    public static int failures() { return failures; }

    public static void capture(Minecraft client, String market, ItemStack stack, double unitPrice, long uptime) {
        try {
            sink.capture(client, market, stack, unitPrice, uptime);
        } catch (RuntimeException ignored) {
            failures++;
        }
    }
}
