// Working replacement for PacketEvents' PacketType: the handshake only.
package com.github.retrooper.packetevents.protocol.packettype;

public final class PacketType {
    public static final class Handshaking {
        public enum Client { HANDSHAKE }
    }
}
