/* Stand-in for Fabric API's PacketSender: handed to connection listeners; the mod sends nothing through it. */
package net.fabricmc.fabric.api.networking.v1;

/**
 * Declares no methods, unlike Fabric API's PacketSender, which has sendPacket.
 */
public interface PacketSender {
}
