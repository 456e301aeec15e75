/* Stand-in for Xaero's World Map GuiMapSwitching: the map screen's multiworld switching panel; active while it is open. */
package xaero.map.gui;

public class GuiMapSwitching {
	public boolean active;
}
