/* Stand-in for Minecraft's KeyEvent: a key press with GLFW key numbers and modifier bits (shift 1, control 2). */
package net.minecraft.client.input;

public record KeyEvent(int key, int modifiers) {
	public static final int SPACE = 32, ESCAPE = 256, ENTER = 257, TAB = 258, BACKSPACE = 259, DELETE = 261,
			RIGHT = 262, LEFT = 263, DOWN = 264, UP = 265, HOME = 268, END = 269;
	public static final int SHIFT = 1, CONTROL = 2;

	public boolean isEscape() { return key == ESCAPE; }
	public boolean isConfirmation() { return key == ENTER; }
	public boolean isSelection() { return key == SPACE; }
	public boolean isCycleFocus() { return key == TAB; }
	public boolean isLeft() { return key == LEFT; }
	public boolean isRight() { return key == RIGHT; }
	public boolean isUp() { return key == UP; }
	public boolean isDown() { return key == DOWN; }
	public boolean hasShiftDown() { return (modifiers & SHIFT) != 0; }
	public boolean hasControlDown() { return (modifiers & CONTROL) != 0; }

	/** The key as a shortcut: letters as their lower-case character (F is 102), other keys as their number. */
	public int shortcutKey() { return key >= 'A' && key <= 'Z' ? Character.toLowerCase(key) : key; }
}
