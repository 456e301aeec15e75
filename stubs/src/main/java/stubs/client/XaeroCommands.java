/* The launcher's Xaero's World Map / Minimap commands (map, camera, explore, minimap). */
package stubs.client;

public final class XaeroCommands {
	private XaeroCommands() {}

	/** Runs one command line on the client thread; false when the command is not one of these. */
	public static boolean run(String command, String args) {
		return false;
	}
}
