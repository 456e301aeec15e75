package dev.bribeza.astrolabe.collect;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * Turns a shop sign's item line ("Oak Log", "OAK_LOG", "minecraft:oak_log") into an item id; a line
 * with an item code ("Diamond Sword#1a", one variant of that item) gives the item before the "#".
 */
final class ShopItemResolver {
    private ShopItemResolver() {}

    /** Empty when the text names no registered item. */
    static Optional<String> resolve(String itemText) {
        if (itemText == null || itemText.isBlank()) return Optional.empty();
        String text = itemText.split("#", 2)[0].strip().toLowerCase(Locale.ROOT).replace(' ', '_');
        try {
            Identifier id = text.contains(":") ? Identifier.parse(text) : Identifier.withDefaultNamespace(text);
            return BuiltInRegistries.ITEM.containsKey(id) ? Optional.of(id.toString()) : Optional.empty();
        } catch (RuntimeException invalid) {
            return Optional.empty();
        }
    }

    /** One of the item, for its stack limit; the id must be one resolve returned. */
    static ItemStack stackFor(String itemId) {
        return new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(itemId)), 1);
    }
}
