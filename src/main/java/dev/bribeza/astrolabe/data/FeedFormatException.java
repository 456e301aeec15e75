package dev.bribeza.astrolabe.data;

/**
 * A claims feed or map export that cannot be read as one. Checked, and neither an IOException nor
 * a RuntimeException, so callers can tell a bad document from a failed transfer; the message is
 * shown to the player as the store's error.
 */
public final class FeedFormatException extends Exception {
    public FeedFormatException(String message) {
        super(message);
    }
}
