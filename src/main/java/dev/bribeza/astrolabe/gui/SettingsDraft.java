/*
 * Keeps a saved copy and an edited copy of the settings. Edits are previewed live, cancel previews
 * the saved copy again, and save persists the edited copy.
 */
package dev.bribeza.astrolabe.gui;

import dev.bribeza.astrolabe.config.MapSettings;

/** Settings are previewed immediately, but persisted once on Save. */
final class SettingsDraft {
	private final MapSettings saved;
	private final MapSettings value;

	SettingsDraft(MapSettings config) {
		saved = config.copy();
		value = config.copy();
	}

	MapSettings value() { return value; }

	/**
	 * Only appearance is compared.
	 */
	boolean dirty() { return !saved.sameAppearance(value); }

	void preview() {
		MapSettings.preview(value);
	}

	void cancel() {
		// Takes the live panelOpen, so cancelling does not change whether the panel is open.
		saved.panelOpen = MapSettings.get().panelOpen;
		MapSettings.preview(saved);
	}

	boolean save() {
		return value.save();
	}
}
