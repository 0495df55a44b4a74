// Stand-in for Paper's org.bukkit.Bukkit: the static calls TownyMarket makes, handed to the server.
package org.bukkit;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    /**
     * This replaces any earlier server, whereas Bukkit throws if a server is already set.
     */
    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static Player getPlayer(UUID id) {
        return server.getPlayer(id);
    }

    public static Player getPlayerExact(String name) {
        return server.getPlayerExact(name);
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return server.getOfflinePlayer(id);
    }

    public static Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return server.createInventory(owner, size, title);
    }
}
