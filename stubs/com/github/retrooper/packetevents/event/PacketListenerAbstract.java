// Working replacement for PacketEvents' PacketListenerAbstract (not served by Maven Central); the priority is not used.
package com.github.retrooper.packetevents.event;

public abstract class PacketListenerAbstract {
    protected PacketListenerAbstract(PacketListenerPriority priority) {}

    public void onPacketReceive(PacketReceiveEvent event) {}
}
