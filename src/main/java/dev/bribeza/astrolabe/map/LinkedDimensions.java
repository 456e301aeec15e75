/*
 * Turns a server's saved dimension links into the set of dimension keys that the current world
 * exposes with the expected multiworld. get is called repeatedly. It re-parses only when handed a
 * different list instance, re-checks every link on each call, and returns the same set instance
 * while nothing changed, so callers can compare by identity.
 */
package dev.bribeza.astrolabe.map;

import dev.bribeza.astrolabe.data.TerritoryStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Parses a server's saved dimension links once and re-checks on every call which of them match the
 * current world and multiworld. A missing dimension is checked again later, since it can still load.
 */
final class LinkedDimensions<W, K, D> {
    private final Function<String, K> parse;
    private final BiFunction<W, K, D> lookup;
    private final Function<D, String> multiworld;
    private List<TerritoryStore.Link> links;
    private List<Entry<K, D>> entries = List.of();
    private String server;
    private W world;
    private Set<K> visible = Set.of();

    LinkedDimensions(Function<String, K> parse, BiFunction<W, K, D> lookup,
            Function<D, String> multiworld) {
        this.parse = parse;
        this.lookup = lookup;
        this.multiworld = multiworld;
    }

    Set<K> get(String server, W world, List<TerritoryStore.Link> links) {
        // The world is compared by identity and the server by value. Either change forces the set
        // to be rebuilt.
        boolean contextChanged = this.world != world || !Objects.equals(this.server, server);
        this.world = world;
        this.server = server;
        if (this.links != links) {
            this.links = links;
            List<Entry<K, D>> parsed = new ArrayList<>(links.size());
            for (int i = 0; i < links.size(); i++) {
                TerritoryStore.Link link = links.get(i);
                K key = parse.apply(link.dimension());
                // Links whose dimension string does not parse are dropped.
                if (key != null) parsed.add(new Entry<>(key, link.multiworld()));
            }
            entries = parsed;
            contextChanged = true;
        }
        boolean changed = contextChanged;
        for (int i = 0; i < entries.size(); i++) {
            Entry<K, D> entry = entries.get(i);
            D dimension = world == null ? null : lookup.apply(world, entry.key);
            String current = dimension == null ? null : multiworld.apply(dimension);
            // A link shows only when the world has the dimension and its multiworld equals the
            // saved one, with two nulls counting as equal. A link expecting a hides while the
            // dimension reports b and appears once it reports a.
            boolean shown = dimension != null && Objects.equals(entry.expected, current);
            changed |= entry.shown != shown;
            entry.shown = shown;
        }
        // An unchanged result keeps the same instance.
        if (!changed) return visible;
        Set<K> next = new HashSet<>();
        for (int i = 0; i < entries.size(); i++) {
            Entry<K, D> entry = entries.get(i);
            if (entry.shown) next.add(entry.key);
        }
        // When flips leave the contents equal, the old instance is still kept.
        if (!next.equals(visible)) visible = Set.copyOf(next);
        return visible;
    }

    private static final class Entry<K, D> {
        final K key;
        final String expected;
        boolean shown;

        Entry(K key, String expected) {
            this.key = key;
            this.expected = expected;
        }
    }
}
