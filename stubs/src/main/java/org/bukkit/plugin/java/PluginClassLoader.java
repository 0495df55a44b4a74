// Stand-in for Paper's plug-in class loader: reads plugin.yml from the plug-in jar (or classes
// folder), loads the plug-in's own classes before the server's, and hands a new JavaPlugin its
// server, name, data folder and commands.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.yaml.snakeyaml.Yaml;

public final class PluginClassLoader extends URLClassLoader {
    final Server server;
    final String name;
    final File dataFolder;
    final Map<String, PluginCommand> commands = new HashMap<>();
    private final String main;

    public PluginClassLoader(File plugin, ClassLoader parent, Server server, File root) throws IOException {
        super(new URL[] {plugin.toURI().toURL()}, parent);
        this.server = server;
        Map<String, Object> description;
        try (InputStream in = findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        name = (String) description.get("name");
        main = (String) description.get("main");
        Object declared = description.get("commands");
        if (declared instanceof Map<?, ?> map) {
            for (Object command : map.keySet()) {
                // Only each command's key is kept: the aliases, usage, description and permission
                // under it are ignored here, while Bukkit reads them into the plug-in's
                // PluginCommand.
                commands.put(command.toString(), new PluginCommand());
            }
        }
        dataFolder = new File(root, "plugins/" + name);
    }

    public JavaPlugin loadPlugin() throws ReflectiveOperationException {
        return (JavaPlugin) Class.forName(main, true, this).getDeclaredConstructor().newInstance();
    }

    @Override
    protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(className)) {
            Class<?> loaded = findLoadedClass(className);
            if (loaded != null) {
                return loaded;
            }
            try {
                return findClass(className);
            } catch (ClassNotFoundException notOwn) {
                return super.loadClass(className, resolve);
            }
        }
    }
}
