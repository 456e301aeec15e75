/* Stand-in for Xaero's World Map GuiRightClickMenu: the menu a right click on the map opens at the mouse, naming the block clicked. */
package xaero.map.gui.dropdown.rightclick;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public class GuiRightClickMenu {
	private final int x, y, blockX, blockZ;

	public GuiRightClickMenu(int x, int y, int blockX, int blockZ) {
		this.x = x;
		this.y = y;
		this.blockX = blockX;
		this.blockZ = blockZ;
	}

	public void extractRenderState(GuiGraphicsExtractor graphics, Font font) {
		graphics.fill(x, y, x + 120, y + 14, 0xE0101010);
		graphics.text(font, "X: " + blockX + ", Z: " + blockZ, x + 3, y + 3, 0xFFFFFFFF, false);
	}
}
