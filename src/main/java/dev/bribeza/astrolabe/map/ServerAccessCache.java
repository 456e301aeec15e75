/*
 * Caches the single most recent access decision for an address and two flags, and recomputes only
 * when one of these inputs changes. Singleplayer is allowed only in development, and other
 * connections ask ServerScope.
 */
package dev.bribeza.astrolabe.map;

import dev.bribeza.astrolabe.collect.ServerScope;

import java.util.Objects;

/** Remembers the last access decision so repeated checks skip the scope lookup. */
final class ServerAccessCache {
    /**
     * Replaced as one immutable record, so a reader never mixes fields from two decisions.
     */
    private volatile Access cached;

    boolean permits(String address, boolean singleplayer, boolean development) {
        Access access = cached;
        if (access != null && access.singleplayer == singleplayer && access.development == development
                && Objects.equals(access.address, address)) return access.allowed;

        boolean allowed = singleplayer ? development : ServerScope.isAllowed(address);
        cached = new Access(address, singleplayer, development, allowed);
        return allowed;
    }

    private record Access(String address, boolean singleplayer, boolean development, boolean allowed) {}
}
