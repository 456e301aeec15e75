/* Stand-in for Minecraft's Property: a named block state property with a fixed list of values. */
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
	private final String name;

	protected Property(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public abstract List<T> getPossibleValues();

	/** The name a value is written with in a block state string. */
	public abstract String getName(T value);

	/** The value written as that name, if it is one of this property's. */
	public Optional<T> getValue(String valueName) {
		return getPossibleValues().stream().filter(value -> getName(value).equals(valueName)).findFirst();
	}

	@Override
	public String toString() {
		// Minecraft's version also lists the value class and the possible values.
		return name;
	}
}
