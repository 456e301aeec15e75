/* Stand-in for Minecraft's Block: a block type with its state properties and their default values. */
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

public class Block {
	private final List<Property<?>> properties;
	private final BlockState defaultState;

	/** Defaults: property, value, property, value... */
	public Block(Object... defaults) {
		Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
		for (int i = 0; i < defaults.length; i += 2) {
			values.put((Property<?>) defaults[i], (Comparable<?>) defaults[i + 1]);
		}
		this.properties = List.copyOf(values.keySet());
		this.defaultState = new BlockState(this, values);
	}

	public BlockState defaultBlockState() {
		return defaultState;
	}

	/**
	 * This builds a new definition on every call, whereas Minecraft's block makes one when it is
	 * created and keeps it.
	 */
	public StateDefinition getStateDefinition() {
		return new StateDefinition(properties);
	}

	public List<Property<?>> properties() {
		return properties;
	}

	@Override
	public String toString() {
		return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
	}
}
