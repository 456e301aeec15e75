/*
 * Sealed outcome of parsing one message: Accepted wraps a ParsedMessage, Rejected carries a code
 * and numeric token, and Ignored has no data; both fields are non-null.
 */
package dev.bribeza.astrolabe.collect;

import java.util.Objects;

public sealed interface ParseResult permits ParseResult.Accepted, ParseResult.Rejected, ParseResult.Ignored {
    record Accepted(ParsedMessage message) implements ParseResult { public Accepted { Objects.requireNonNull(message, "message"); } }
    record Rejected(String code, String numericToken) implements ParseResult { public Rejected {
        Objects.requireNonNull(code, "code"); Objects.requireNonNull(numericToken, "numericToken"); } }
    record Ignored() implements ParseResult {}
}
