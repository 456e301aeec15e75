/*
 * Matches user text against named values, ignoring case, surrounding spaces and accents. Builder
 * folds each non-blank name once and stores it with a 64-bit character mask, and build freezes the
 * entries in insertion order. search returns prefix matches before substring matches, each group
 * in insertion order; exact returns the value of the first entry with the same folded name.
 */
package dev.bribeza.astrolabe.data;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public final class EntityLookup<T> {
    private static final Pattern MARKS = Pattern.compile("\\p{M}+");
    private final List<Item<T>> ordered;
    /**
     * Maps each folded name to the value of its first added entry; later duplicates stay
     * searchable but exact never returns them.
     */
    private final Map<String, T> firstValues;

    private EntityLookup(List<Item<T>> items) {
        this.ordered = List.copyOf(items);
        this.firstValues = new HashMap<>();
        for (Item<T> item : this.ordered) {
            if (!this.firstValues.containsKey(item.name)) {
                this.firstValues.put(item.name, item.value);
            }
        }
    }

    public static <T> Builder<T> builder() {
        return new Builder<>();
    }

    /**
     * Returns as soon as limit prefix hits are found, and substring hits fill any slots left. With
     * limit 2 and entries oak, boak, oaken, the query "oak" gives oak and oaken. A zero or
     * negative limit, or a query that folds to empty, gives an empty list.
     */
    public List<T> search(String query, int limit) {
        String folded = fold(query);
        List<T> starts = new ArrayList<>();
        if (limit <= 0 || folded.isEmpty()) return starts;
        List<T> contains = new ArrayList<>();
        long required = letters(folded);
        for (Item<T> item : ordered) {
            // An entry missing any bit of the query's mask cannot contain the query, so indexOf is
            // skipped; bits can collide, so entries that pass still need the indexOf check.
            if ((item.letters & required) != required) continue;
            int position = item.name.indexOf(folded);
            if (position == 0) {
                starts.add(item.value);
                if (starts.size() == limit) return starts;
            } else if (position > 0 && contains.size() < limit) {
                contains.add(item.value);
            }
        }
        for (T value : contains) {
            starts.add(value);
            if (starts.size() == limit) break;
        }
        return starts;
    }

    public T exact(String name) {
        return firstValues.get(fold(name));
    }

    public static String fold(String text) {
        if (text == null) return "";
        boolean ascii = true;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) > 0x7F) {
                ascii = false;
                break;
            }
        }
        // ASCII text needs no decomposition, so only case and surrounding whitespace change.
        if (ascii) return text.toLowerCase(Locale.ROOT).trim();
        // NFKD splits an accented letter into its base letter and combining marks, which MARKS
        // then deletes, so "Café" folds to "cafe".
        String decomposed = Normalizer.normalize(text, Normalizer.Form.NFKD);
        return MARKS.matcher(decomposed).replaceAll("")
                .toLowerCase(Locale.ROOT).trim();
    }

    private static long letters(String name) {
        long bits = 0L;
        for (int i = 0; i < name.length(); i++) {
            // Each character sets bit (code & 63): e.g. 'a' (97) sets bit 33, and characters 64
            // apart share a bit.
            bits |= 1L << (name.charAt(i) & 63);
        }
        return bits;
    }

    public static final class Builder<T> {
        private final List<Item<T>> items = new ArrayList<>();

        public Builder<T> add(String name, T value) {
            if (name != null && !name.isBlank()) {
                String folded = fold(name);
                items.add(new Item<>(folded, value, letters(folded)));
            }
            return this;
        }

        public EntityLookup<T> build() {
            return new EntityLookup<>(items);
        }
    }

    private record Item<T>(String name, T value, long letters) {
    }
}
