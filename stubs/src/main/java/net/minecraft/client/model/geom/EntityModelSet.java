/* Stand-in for Minecraft's EntityModelSet: the entity models; the player skin widget only carries it. */
package net.minecraft.client.model.geom;

public class EntityModelSet {
}
