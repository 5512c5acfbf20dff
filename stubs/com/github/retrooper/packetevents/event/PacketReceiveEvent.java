// Working replacement for PacketEvents' PacketReceiveEvent: a connection's first frame.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.User;

public class PacketReceiveEvent {
    private final User user;
    private final byte[] frame;
    private boolean cancelled;

    public PacketReceiveEvent(User user, byte[] frame) {
        this.user = user;
        this.frame = frame;
    }

    // The first frame of a connection is read in the handshaking state
    public PacketType.Handshaking.Client getPacketType() { return PacketType.Handshaking.Client.HANDSHAKE; }
    public User getUser() { return user; }
    public byte[] getFrame() { return frame; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
