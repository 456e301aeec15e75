/* Stand-in for Minecraft's BlockState: a block with a value for each of its properties. */
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public final class BlockState {
	private final Block block;
	private final Map<Property<?>, Comparable<?>> values;

	public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
		this.block = block;
		this.values = Map.copyOf(values);
	}

	public Block getBlock() {
		return block;
	}

	public boolean is(Block other) {
		return block == other;
	}

	public Collection<Property<?>> getProperties() {
		return block.properties();
	}

	public boolean hasProperty(Property<?> property) {
		return values.containsKey(property);
	}

	@SuppressWarnings("unchecked")
	public <T extends Comparable<T>> T getValue(Property<T> property) {
		Object value = values.get(property);
		if (value == null) {
			throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
		}
		return (T) value;
	}

	/**
	 * Minecraft hands back a prebuilt state and throws for a value outside the property's list,
	 * but this builds a new state on each call and makes no such check.
	 */
	public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
		if (!values.containsKey(property)) {
			throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
		}
		Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
		changed.put(property, value);
		return new BlockState(block, changed);
	}

	@Override
	public boolean equals(Object other) {
		// This compares contents, because states here are not shared instances as they are in
		// Minecraft.
		return other instanceof BlockState that && block == that.block && values.equals(that.values);
	}

	@Override
	public int hashCode() {
		return Objects.hash(block, values);
	}

	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	public String toString() {
		StringBuilder out = new StringBuilder("Block{").append(BuiltInRegistries.BLOCK.getKey(block)).append('}');
		if (!values.isEmpty()) {
			out.append('[');
			boolean first = true;
			for (Property property : block.properties()) {
				if (!first) out.append(',');
				first = false;
				out.append(property.getName()).append('=').append(property.getName((Comparable) values.get(property)));
			}
			out.append(']');
		}
		return out.toString();
	}
}
