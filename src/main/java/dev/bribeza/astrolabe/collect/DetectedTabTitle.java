/*
 * Holds a tab title as plain text together with its JSON component. The JSON is deep-copied on
 * construction and again on each read, so callers never share the stored tree.
 */
package dev.bribeza.astrolabe.collect;

import com.google.gson.JsonElement;

record DetectedTabTitle(String titleText, JsonElement titleComponent) {
    DetectedTabTitle {
        // Text and component must be both present or both null; clear() builds the both-null case.
        if ((titleText == null) != (titleComponent == null)) {
            throw new IllegalArgumentException("title text and component must both be present or null");
        }
        if (titleComponent != null) titleComponent = titleComponent.deepCopy();
    }

    static DetectedTabTitle clear() {
        return new DetectedTabTitle(null, null);
    }

    @Override
    public JsonElement titleComponent() {
        return titleComponent == null ? null : titleComponent.deepCopy();
    }
}
