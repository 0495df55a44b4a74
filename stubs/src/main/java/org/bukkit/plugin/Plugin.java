// Stand-in for Paper's org.bukkit.plugin.Plugin: the owner handed to listeners and tasks.
package org.bukkit.plugin;

public interface Plugin {
}
