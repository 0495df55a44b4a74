// Stand-in for Paper's org.bukkit.Server: the members TownyMarket reaches, implemented by the
// stand-in server.
package org.bukkit;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    Player getPlayer(UUID id);

    Player getPlayerExact(String name);

    OfflinePlayer getOfflinePlayer(UUID id);

    Inventory createInventory(InventoryHolder owner, int size, Component title);

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    ServicesManager getServicesManager();
}
