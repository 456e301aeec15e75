/*
 * Holds one claim's display and membership data, plus its optional nation link. Player and capital
 * names are compared ignoring case.
 */
package dev.bribeza.astrolabe.model;

import java.util.List;
import java.util.Optional;

public record Claim(
        String name,
        String level,
        int lineColor,
        int fillColor,
        double balance,
        int chunkCount,
        String createdAt,
        Members members,
        Optional<Nation> nation,
        int anchorX,
        int anchorZ) {

    public boolean inNation() {
        return nation.isPresent();
    }

    public String nationName() {
        // Returns an empty string rather than null for a claim outside any nation.
        return inNation() ? nation.orElseThrow().name() : "";
    }

    public boolean isCapital() {
        // The claim is the capital when its own name equals the nation's capital name, ignoring
        // case.
        return inNation() && nation.orElseThrow().capital().equalsIgnoreCase(name);
    }

    public boolean lists(String player) {
        // Player names match ignoring case here, in ownedBy and in isCapital's name check.
        for (String listed : members.listed()) if (listed.equalsIgnoreCase(player)) return true;
        return false;
    }

    public boolean ownedBy(String player) {
        Optional<String> owner = members.owner();
        return owner.isPresent() && owner.get().equalsIgnoreCase(player);
    }

    /**
     * Records the member count the source declared alongside the names actually listed, which may
     * be fewer.
     */
    public record Members(
            int declared,
            List<String> listed,
            String explicitOwner,
            boolean inferredOwner) {

        public Members(int declared, List<String> listed) {
            // With no explicit owner, ownership is inferred from the first listed name.
            this(declared, listed, null, true);
        }

        public Members {
            // The list is copied, so later changes to the caller's list do not reach the record.
            // List.copyOf throws on a null list or a null name.
            listed = List.copyOf(listed);
        }

        public boolean truncated() {
            return declared > listed.size();
        }

        public Optional<String> owner() {
            // An explicit owner always wins. Otherwise listed [a, b] with inference on gives a,
            // and an empty list gives no owner.
            if (explicitOwner != null) return Optional.of(explicitOwner);
            return inferredOwner && !listed.isEmpty()
                    ? Optional.of(listed.getFirst()) : Optional.empty();
        }

        public int count() {
            // Takes the larger of the two counts: declared 5 with 3 listed gives 5, and declared 0
            // with 2 listed gives 2.
            return declared > listed.size() ? declared : listed.size();
        }
    }
}
