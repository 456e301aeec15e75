/* Stand-in for Minecraft's InteractionResult: the outcome of a click; PASS lets the game go on with it. */
package net.minecraft.world;

public final class InteractionResult {
	public static final InteractionResult PASS = new InteractionResult("PASS");

	private final String name;

	private InteractionResult(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
