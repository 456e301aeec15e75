/* Stand-in for Minecraft's StateDefinition: a block's properties by name. */
package net.minecraft.world.level.block.state;

import java.util.List;

import net.minecraft.world.level.block.state.properties.Property;

public final class StateDefinition {
	private final List<Property<?>> properties;

	public StateDefinition(List<Property<?>> properties) {
		this.properties = properties;
	}

	public Property<?> getProperty(String name) {
		for (Property<?> property : properties) {
			if (property.getName().equals(name)) return property;
		}
		return null;
	}
}
