/*
 * Hooks the handshake filter into the plugin lifecycle. onLoad builds and loads PacketEvents,
 * onEnable resolves the expected host and port for HPV and registers the listener before starting
 * PacketEvents, and onDisable stops PacketEvents and the thread pool.
 */
package GalroLor;

import GalroLor.EventListeners.HandshakeListener;
import GalroLor.NetworkUtils.CRC;
import GalroLor.NetworkUtils.HPV;

import com.github.retrooper.packetevents.PacketEvents;

import io.github.retrooper.packetevents.factory.spigot.SpigotPacketEventsBuilder;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.plugin.java.JavaPlugin;

public final class Main extends JavaPlugin {

    private ExecutorService executor;
    private HandshakeListener handshakeListener;

    @Override
    public void onLoad() {
        PacketEvents.setAPI(SpigotPacketEventsBuilder.build(this));
        PacketEvents.getAPI().load();
    }

    @Override
    public void onEnable() {
        saveDefaultConfig();
        reloadConfig();

        executor = Executors.newCachedThreadPool();

        String expectedHost = getConfig().getString("expected-host");
        // A missing, empty or "localhost" value becomes the empty string, which HPV.validate
        // treats as matching any server address.
        if (expectedHost == null || expectedHost.isEmpty() || expectedHost.equalsIgnoreCase("localhost")) {
            expectedHost = ""; // no host configured: players may use any name for the server
        }

        int expectedPort = getConfig().getInt("expected-port");
        // Zero, negative or absent values fall back to the server's own port, and HPV also accepts
        // 25565 regardless.
        if (expectedPort <= 0) {
            expectedPort = getServer().getPort();
        }

        // Initialize utilities with the resolved host/port
        HPV.init(expectedHost, expectedPort, this.getLogger());
        handshakeListener = new HandshakeListener(executor, this.getLogger());
        CRC.init(this.getLogger());

        File dataFolder = this.getDataFolder();
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
        }

        // Registration comes after HPV.init because every handshake calls HPV.validate, which
        // reads the host set there.
        PacketEvents.getAPI().getEventManager().registerListener(handshakeListener);
        PacketEvents.getAPI().init();
    }

    @Override
    public void onDisable() {
        PacketEvents.getAPI().terminate();
        if (executor != null) {
            executor.shutdownNow();
        }
    }
}
