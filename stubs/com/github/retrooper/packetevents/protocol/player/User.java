// Working replacement for PacketEvents' User: the client's address.
package com.github.retrooper.packetevents.protocol.player;

import java.net.InetSocketAddress;

public class User {
    private final InetSocketAddress address;

    public User(InetSocketAddress address) {
        this.address = address;
    }

    public InetSocketAddress getAddress() { return address; }
}
