// Stand-in for Paper's org.bukkit.plugin.java.JavaPlugin: a plug-in's server, config, resources,
// logger and commands, taken from the PluginClassLoader that loaded it.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements Plugin {
    private final PluginClassLoader loader = (PluginClassLoader) getClass().getClassLoader();
    private final Logger logger = Logger.getLogger(loader.name);
    private FileConfiguration config;

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final Server getServer() {
        return loader.server;
    }

    public final File getDataFolder() {
        return loader.dataFolder;
    }

    public final Logger getLogger() {
        return logger;
    }

    public PluginCommand getCommand(String name) {
        return loader.commands.get(name);
    }

    public InputStream getResource(String filename) {
        URL url = loader.findResource(filename);
        if (url == null) {
            return null;
        }
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException exception) {
            return null;
        }
    }

    public void saveDefaultConfig() {
        File file = new File(getDataFolder(), "config.yml");
        if (file.exists()) {
            return;
        }
        getDataFolder().mkdirs();
        try (InputStream in = getResource("config.yml")) {
            Files.copy(in, file.toPath());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            // A missing config.yml throws here, and the jar's config.yml is never applied as
            // defaults. Bukkit instead loads an empty configuration and takes its defaults from
            // the jar's copy.
            try (InputStream in = new FileInputStream(new File(getDataFolder(), "config.yml"))) {
                Map<String, Object> values = new Yaml().load(in);
                config = new FileConfiguration(values == null ? Map.of() : values);
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        return config;
    }
}
