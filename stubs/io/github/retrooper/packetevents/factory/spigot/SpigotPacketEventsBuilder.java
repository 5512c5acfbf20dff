// Working replacement for PacketEvents' Spigot builder: an API on the plug-in's server.
package io.github.retrooper.packetevents.factory.spigot;

import com.github.retrooper.packetevents.PacketEventsAPI;
import org.bukkit.plugin.java.JavaPlugin;

public final class SpigotPacketEventsBuilder {
    public static PacketEventsAPI build(JavaPlugin plugin) {
        return new PacketEventsAPI(plugin.getServer());
    }
}
