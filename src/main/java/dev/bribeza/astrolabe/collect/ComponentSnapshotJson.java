/*
 * Turns chat components and item stacks into plain Gson objects. capture records a component's
 * flattened text beside its codec encoding, and captureItemProfile reuses capture for the hover
 * name and each lore line.
 */
package dev.bribeza.astrolabe.collect;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;

/** JSON records of chat components and item stacks, kept as evidence beside the parsed values. */
final class ComponentSnapshotJson {
    private ComponentSnapshotJson() {}

    /**
     * {"plain": the text, "component": the component in the JSON text format}; component is null
     * when the codec cannot encode it.
     */
    static JsonObject capture(Component component) {
        JsonObject snapshot = new JsonObject();
        snapshot.addProperty("plain", component.getString());
        // result() is empty when encoding fails; that case becomes JSON null, so the plain text is
        // still kept.
        snapshot.add("component", ComponentSerialization.CODEC.encodeStart(JsonOps.INSTANCE, component).result()
                .orElse(JsonNull.INSTANCE));
        return snapshot;
    }

    /**
     * What tells one kind of stack from another: item id, name and lore, plus max_stack_size
     * (which ChestShopItemProfileCapture leaves out of the comparison).
     */
    static JsonObject captureItemProfile(ItemStack stack) {
        JsonObject profile = new JsonObject();
        // The registry key gives the namespaced id, such as "minecraft:diamond_sword".
        profile.addProperty("item_id", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        profile.add("name", capture(stack.getHoverName()));
        JsonArray lore = new JsonArray();
        // A stack without the lore component yields an empty array rather than a missing key, so
        // every profile has the same fields.
        ItemLore itemLore = stack.get(DataComponents.LORE);
        if (itemLore != null) itemLore.lines().forEach(line -> lore.add(capture(line)));
        profile.add("lore", lore);
        profile.addProperty("max_stack_size", stack.getMaxStackSize());
        return profile;
    }
}
