/* Stand-in for Minecraft's client (net.minecraft.client.Minecraft): only the members the mod calls. */
package net.minecraft.client;

public class Minecraft {
}
