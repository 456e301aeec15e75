/* The launcher's screen input and frame commands (mouse, click, drag, release, scroll, key, type, frame, screenshot). */
package stubs.client;

public final class ScreenCommands {
	private ScreenCommands() {}

	/** Runs one command line on the client thread; false when the command is not one of these. */
	public static boolean run(String command, String args) {
		return false;
	}
}
