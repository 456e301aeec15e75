/* Stand-in for Xaero's World Map GuiCaveModeOptions: the map screen's cave mode panel, closed unless toggled. */
package xaero.map.gui;

public class GuiCaveModeOptions {
	private boolean enabled;

	public boolean isEnabled() { return enabled; }

	public void toggle() { enabled = !enabled; }
}
