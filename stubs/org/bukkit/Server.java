// Stand-in for the Spigot/Paper API's Server (host, not rebuilt): the address and port the plug-in reads.
package org.bukkit;

/**
 * Bukkit's Server is an interface.
 */
public class Server {
    private final String ip;
    private final int port;

    public Server(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public String getIp() { return ip; }
    public int getPort() { return port; }
}
