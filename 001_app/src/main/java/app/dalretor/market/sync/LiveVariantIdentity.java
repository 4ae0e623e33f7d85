/*
 * Computes the exact-variant identity of a listing stack from its component patch. Lore lines that
 * are only market-menu text are removed, and so is a custom name that merely repeats the item's
 * ordinary name. The rest is encoded to JSON with registry-aware ops and hashed by
 * VariantIdentity.fingerprint.
 */
package app.dalretor.market.sync;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;

/** Converts a live listing stack to a stable ordinary-item/variant identity. */
public final class LiveVariantIdentity {
    private LiveVariantIdentity() {}

    public static Optional<String> capture(ItemStack listing, HolderLookup.Provider registries) {
        if (listing == null || listing.isEmpty() || registries == null) return Optional.empty();
        try {
            // Changes go to a copy so the listing stack itself is not modified.
            ItemStack copy = listing.copy();
            ItemLore lore = listing.get(DataComponents.LORE);
            boolean stripLore = false;
            if (lore != null) {
                var retained = lore.lines().stream()
                        .filter(line -> !VariantIdentity.menuLore(line.getString()))
                        .toList();
                // If every lore line is menu text, lore is dropped from the patch entirely;
                // otherwise only the kept lines replace it.
                stripLore = retained.isEmpty();
                if (!stripLore) copy.set(DataComponents.LORE, new ItemLore(retained));
            }
            Component custom = listing.get(DataComponents.CUSTOM_NAME);
            // The ordinary name is resolved from the item's description key and compared with the
            // shown custom name.
            String ordinary = Component.translatable(listing.getItem().getDescriptionId()).getString();
            boolean stripName = custom != null &&
                    VariantIdentity.ordinaryName(custom.getString(), ordinary);
            boolean removeLore = stripLore;
            // forget removes the selected component types from the patch; removeLore copies
            // stripLore because the lambda needs an effectively final variable.
            DataComponentPatch patch = copy.getComponentsPatch().forget(type ->
                    (removeLore && type == DataComponents.LORE)
                            || (stripName && type == DataComponents.CUSTOM_NAME));
            Optional<JsonElement> encoded = DataComponentPatch.CODEC
                    .encodeStart(RegistryOps.create(JsonOps.INSTANCE, registries), patch)
                    .result();
            // An encoding failure or a non-object result gives empty; a patch left with no
            // components becomes "base" in fingerprint.
            return encoded.isPresent() && encoded.get().isJsonObject()
                    ? Optional.of(VariantIdentity.fingerprint(encoded.get().getAsJsonObject()))
                    : Optional.empty();
        } catch (RuntimeException unsupported) {
            // Runtime errors, including fingerprint's size and depth limits, give empty instead of
            // an identity.
            return Optional.empty();
        }
    }
}
