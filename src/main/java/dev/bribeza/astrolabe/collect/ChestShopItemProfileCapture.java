/*
 * Groups item stacks into profiles and compares before-and-after groupings to find which exact
 * item a trade moved. snapshot keys each stack's captured profile JSON, with max_stack_size
 * removed, and sums counts across slots; match looks for a single change of the expected quantity,
 * and uniqueCandidate falls back to the only profile of an item id. Both return deep copies, so
 * callers can add fields without altering a snapshot.
 */
package dev.bribeza.astrolabe.collect;

import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.item.ItemStack;

/** Coalesces inventory slots into concrete item profiles. */
final class ChestShopItemProfileCapture {
	private ChestShopItemProfileCapture() { }

	static Snapshot snapshot(Collection<ItemStack> stacks) {
		Map<String, Entry> result = new LinkedHashMap<>();
		for (ItemStack stack : stacks) {
			if (stack == null || stack.isEmpty()) continue;
			JsonObject profile = ComponentSnapshotJson.captureItemProfile(stack);
			JsonObject identity = profile.deepCopy();
			identity.remove("max_stack_size");
			// Profiles differing only in max stack size share one key; e.g. slots of 32 and 16
			// with the same profile give a count of 48.
			String key = identity.toString();
			Entry previous = result.get(key);
			int count = stack.getCount() + (previous == null ? 0 : previous.count());
			// Keep the larger max stack size seen for this profile.
			if (previous != null && previous.profile().get("max_stack_size").getAsInt()
					> profile.get("max_stack_size").getAsInt()) profile = previous.profile();
			result.put(key, new Entry(profile, count));
		}
		return new Snapshot(Map.copyOf(result));
	}

	static Optional<JsonObject> match(Snapshot before, Snapshot after, String direction,
			int quantity, String expectedItemId) {
		if (before == null || after == null || quantity <= 0 || expectedItemId == null)
			return Optional.empty();
		// A purchase should raise the count by quantity and a sale lower it.
		int sign = "purchase".equals(direction) ? 1 : "sale".equals(direction) ? -1 : 0;
		if (sign == 0) return Optional.empty();
		JsonObject found = null;
		HashSet<String> keys = new HashSet<>(before.entries().keySet());
		keys.addAll(after.entries().keySet());
		for (String key : keys) {
			Entry old = before.entries().get(key);
			Entry current = after.entries().get(key);
			// Prefers the after profile; keys is the union of both maps, so one of the two entries
			// is present.
			JsonObject profile = current != null ? current.profile() : old.profile();
			if (!expectedItemId.equals(profile.get("item_id").getAsString())) continue;
			int delta = (current == null ? 0 : current.count()) - (old == null ? 0 : old.count());
			if (delta == 0) continue;
			// Any other change of this item, or a second matching change, makes the delta ambiguous.
			if (delta != sign * quantity || found != null) return Optional.empty();
			found = profile;
		}
		if (found == null) return Optional.empty();
		JsonObject result = found.deepCopy();
		result.addProperty("source", "trade_inventory_delta");
		return Optional.of(result);
	}

	/** Returns the only profile with the expected item id, if exactly one exists. */
	static Optional<JsonObject> uniqueCandidate(Snapshot snapshot, String expectedItemId) {
		if (snapshot == null || expectedItemId == null) return Optional.empty();
		JsonObject found = null;
		for (Entry entry : snapshot.entries().values()) {
			JsonObject profile = entry.profile();
			if (!expectedItemId.equals(profile.get("item_id").getAsString())) continue;
			// A second profile with the same item id makes the choice ambiguous.
			if (found != null) return Optional.empty();
			found = profile;
		}
		return Optional.ofNullable(found == null ? null : found.deepCopy());
	}

	record Snapshot(Map<String, Entry> entries) { }
	private record Entry(JsonObject profile, int count) { }
}
