/*
 * getConfig and saveConfig throw UncheckedIOException when config.yml cannot be read or written,
 * where Bukkit's JavaPlugin logs the failure and goes on.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;

/** Stand-in for Bukkit's JavaPlugin: the server, the data folder and config.yml. */
public abstract class JavaPlugin {

    private Server server;
    private File configFile;
    private ClassLoader loader;
    private FileConfiguration config;

    // Called by the server before onEnable.
    public final void init(Server server, File dataFolder, ClassLoader loader) {
        this.server = server;
        this.configFile = new File(dataFolder, "config.yml");
        this.loader = loader;
    }

    public Server getServer() {
        return server;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    public FileConfiguration getConfig() {
        try {
            if (config == null) config = new FileConfiguration(configFile, loader.getResourceAsStream("config.yml"));
            return config;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
