/*
 * Matches a player's ChestShop sign clicks against the chat lines that follow them, so a "not
 * enough space" rejection or a trade receipt can be tied to the shop that was clicked. click
 * queues a Pending entry per click, and reject, success and complete each take the oldest entry
 * off the queue through consume, which checks it against the world, dimension and time of the
 * message. Any mismatch clears the whole queue rather than pair a message with the wrong click.
 * The clicked and lastClick fields let a click that quickly follows an earlier one extend the
 * queue instead of replacing it.
 */
package dev.bribeza.astrolabe.collect;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

/** Pairs ChestShop space rejections and trade receipts with the player's recent sign clicks. */
final class ChestShopCapacityCapture<T> {
	/**
	 * Queue cap; an adjacent click arriving while 64 entries are waiting clears the queue instead
	 * of growing it.
	 */
	private static final int MAX_PENDING = 64;

	private final long windowNanos;
	/**
	 * Maps a target to the value compared between clicks; the one-argument constructor compares
	 * the targets themselves.
	 */
	private final Function<T, ?> identity;
	private final ArrayDeque<Pending<T>> pending = new ArrayDeque<>();
	/**
	 * Whether lastClick holds a click that can make the next one adjacent; success and complete
	 * set it to false once the queue is drained.
	 */
	private boolean clicked;
	private long lastClick;

	ChestShopCapacityCapture(long windowNanos) {
		this(windowNanos, Function.identity());
	}

	ChestShopCapacityCapture(long windowNanos, Function<T, ?> identity) {
		this.windowNanos = windowNanos;
		this.identity = Objects.requireNonNull(identity);
	}

	void click(T target, boolean sell, Object world, String dimension, long now, int signQuantity,
			boolean modifierStripsQuantity) {
		// A click is adjacent when it comes no later than windowNanos after the previous one; a
		// clock that went backwards counts as not adjacent.
		boolean adjacent = clicked && now - lastClick >= 0 && now - lastClick <= windowNanos;
		clicked = true;
		lastClick = now;
		Pending<T> head = pending.peekFirst();
		// Adjacent clicks are only queued behind a head on the same world object, dimension, side
		// and identity key whose own click is still inside the window. Example with a 2 s window:
		// clicks at 0, 1.5 and 3 s are each adjacent to the one before, but the third is 3 s after
		// the head, so the queue is dropped.
		if (target == null || world == null || adjacent && (head == null || head.world() != world
				|| !Objects.equals(head.dimension(), dimension) || head.sell() != sell
				|| !Objects.equals(identity.apply(head.target()), identity.apply(target))
				|| now - head.clickedNanos() > windowNanos || pending.size() >= MAX_PENDING)) {
			pending.clear();
			return;
		}
		if (!adjacent) pending.clear();
		// The sign quantity becomes the space bound unless a modifier strips it or it is not
		// positive, in which case the bound is null.
		pending.addLast(new Pending<>(target, world, dimension, now, sell,
				modifierStripsQuantity || signQuantity <= 0 ? null : signQuantity));
	}

	static boolean isNoSpaceMessage(String message) {
		// Accepts both the straight and the typographic apostrophe spelling.
		return "[Shop] There isn't enough space in chest!".equals(message)
				|| "[Shop] There isn\u2019t enough space in chest!".equals(message);
	}

	Optional<Rejection<T>> reject(String message, Object world, String dimension, long now) {
		if (!isNoSpaceMessage(message)) return Optional.empty();
		// A space rejection is only paired with a sell click; if the oldest click was a buy, the
		// queue is dropped.
		if (!pending.isEmpty() && !pending.peekFirst().sell()) {
			pending.clear();
			return Optional.empty();
		}
		return complete(world, dimension, now);
	}

	Optional<Trade<T>> success(String message, Object world, String dimension, long now,
			Function<T, String> currentOwner, Function<T, String> currentItem) {
		Optional<Success> parsed = parseSuccess(message);
		if (parsed.isEmpty()) return Optional.empty();
		// Read before consume, which removes this entry; consume fails on an empty queue, so click
		// is non-null past the next check.
		Pending<T> click = pending.peekFirst();
		Optional<Rejection<T>> consumed = consume(world, dimension, now);
		if (consumed.isEmpty()) return Optional.empty();
		Success receipt = parsed.orElseThrow();
		T target = consumed.orElseThrow().target();
		// The receipt must agree with the clicked side, with the shop's current owner ignoring
		// case, and with its current item after itemKey normalisation.
		if (click.sell() != receipt.direction().equals("sale")
				|| !receipt.owner().equalsIgnoreCase(currentOwner.apply(target))
				|| !itemKey(receipt.item()).equals(itemKey(currentItem.apply(target)))) {
			pending.clear();
			return Optional.empty();
		}
		// As in complete, adjacency is kept only while clicks remain queued.
		clicked = !pending.isEmpty();
		return Optional.of(new Trade<>(target, receipt));
	}

	static Optional<Success> parseSuccess(String message) {
		if (message == null || !message.startsWith("[Shop] You sold ")
				&& !message.startsWith("[Shop] You bought ")) {
			return Optional.empty();
		}
		try {
			NormalizedGameEvent event = NormalizedGameEventParser.parse(message).orElse(null);
			Success value = null;
			if (event instanceof NormalizedGameEvent.ItemSale sale
					&& sale.channel() == NormalizedGameEvent.SaleChannel.CHEST_SHOP) {
				value = new Success("sale", sale.quantity(), sale.itemName(), sale.counterparty(), sale.coins());
			} else if (event instanceof NormalizedGameEvent.ItemPurchase purchase) {
				value = new Success("purchase", purchase.quantity(), purchase.itemName(), purchase.counterparty(),
						purchase.coins());
			}
			return value == null || value.quantity() <= 0 || value.total().signum() < 0
					? Optional.empty() : Optional.of(value);
		} catch (IllegalArgumentException invalid) { return Optional.empty(); }
	}

	private static String itemKey(String item) {
		// Normalises for comparison, e.g. " Oak_Log" becomes "oak log"; null becomes the empty
		// string.
		return item == null ? "" : item.strip().toLowerCase(Locale.ROOT).replace('_', ' ');
	}

	Optional<Rejection<T>> complete(Object world, String dimension, long now) {
		Optional<Rejection<T>> result = consume(world, dimension, now);
		if (result.isPresent()) clicked = !pending.isEmpty();
		return result;
	}

	private Optional<Rejection<T>> consume(Object world, String dimension, long now) {
		Pending<T> click = pending.pollFirst();
		// World is compared by reference. An entry whose click lies after now or more than
		// windowNanos before it also fails, and any failure clears the queue.
		if (click == null || click.world() != world || !Objects.equals(click.dimension(), dimension)
				|| now < click.clickedNanos() || now - click.clickedNanos() > windowNanos) {
			pending.clear();
			return Optional.empty();
		}
		return Optional.of(new Rejection<>(click.target(), click.spaceUpperBound()));
	}

	void clear() { pending.clear(); }

	record Rejection<T>(T target, Integer spaceUpperBound) { }

	record Success(String direction, int quantity, String item, String owner, BigDecimal total) {
		JsonObject interaction(String rawMessage) {
			JsonObject object = new JsonObject();
			object.addProperty("space_evidence", direction + "_completed");
			object.addProperty("trade_quantity", quantity);
			object.addProperty("trade_direction", direction);
			// toPlainString avoids exponent notation, so a total held as 1E+3 is written as
			// "1000".
			object.addProperty("trade_total", total.toPlainString());
			JsonArray messages = new JsonArray();
			messages.add(rawMessage);
			object.add("raw_messages", messages);
			return object;
		}
	}

	record Trade<T>(T target, Success receipt) { }

	private record Pending<T>(T target, Object world, String dimension, long clickedNanos,
			boolean sell, Integer spaceUpperBound) { }
}
