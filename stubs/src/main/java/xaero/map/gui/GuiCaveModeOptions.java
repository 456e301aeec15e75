/* Stand-in for Xaero's World Map GuiCaveModeOptions: the map screen's cave mode panel; this stand-in's map has no cave mode, so it stays closed. */
package xaero.map.gui;

public class GuiCaveModeOptions {
	private boolean enabled;

	public boolean isEnabled() { return enabled; }
}
