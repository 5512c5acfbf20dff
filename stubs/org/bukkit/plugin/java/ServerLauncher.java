// Stand-in for the server host (Spigot/Paper, not rebuilt): starts the plug-in whose plugin.yml is on the
// class path on the given port and address, with data folder plugins/<name>, and disables it when the process stops.
// Usage: ServerLauncher <port> [ip]
package org.bukkit.plugin.java;

import org.bukkit.Server;
import org.yaml.snakeyaml.Yaml;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

public final class ServerLauncher {
    public static void main(String[] args) throws Exception {
        JavaPlugin plugin = start(args.length > 1 ? args[1] : "", Integer.parseInt(args[0]), new File("plugins"));
        Runtime.getRuntime().addShutdownHook(new Thread(plugin::onDisable));
    }

    public static JavaPlugin start(String ip, int port, File pluginsFolder) throws Exception {
        Map<String, Object> description;
        try (InputStream in = ServerLauncher.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(new Server(ip, port), new File(pluginsFolder, (String) description.get("name")));
        plugin.onLoad();
        // onEnable follows onLoad at once; Bukkit enables plug-ins only after all have loaded.
        plugin.onEnable();
        return plugin;
    }
}
