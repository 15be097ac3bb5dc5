// Stand-in for the Bukkit API's JavaPlugin: data folder, config.yml, plugin.yml command, logger.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;

public abstract class JavaPlugin implements CommandExecutor {
    private String name;
    private File dataFolder;
    private PluginCommand command;
    private FileConfiguration config;
    private volatile boolean enabled;

    /** Called by the stand-in server with what plugin.yml says, before the plug-in is enabled. */
    public final void init(String pluginName, File pluginFolder, PluginCommand pluginCommand) {
        name = pluginName;
        dataFolder = pluginFolder;
        command = pluginCommand;
    }

    public void onEnable() {}
    public void onDisable() {}

    public final boolean isEnabled() { return enabled; }

    public final void setEnabled(boolean enable) {
        if (enabled == enable) return;
        enabled = enable;
        if (enable) onEnable();
        else onDisable();
    }

    public final File getDataFolder() { return dataFolder; }
    public final Logger getLogger() { return Logger.getLogger(name); }

    public final PluginCommand getCommand(String commandName) {
        return command != null && command.getName().equals(commandName) ? command : null;
    }

    public final FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    private File configFile() { return new File(dataFolder, "config.yml"); }

    public final void saveDefaultConfig() {
        if (configFile().exists()) return;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, configFile().toPath());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Unlike Bukkit, no defaults from the jar's config.yml are attached, so a missing key gives
     * the caller's fallback, and a read failure throws instead of being logged.
     */
    public final void reloadConfig() {
        config = new FileConfiguration();
        try {
            if (configFile().exists()) config.load(configFile());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Bukkit logs a failed save; this version throws UncheckedIOException.
     */
    public final void saveConfig() {
        try {
            getConfig().save(configFile());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
