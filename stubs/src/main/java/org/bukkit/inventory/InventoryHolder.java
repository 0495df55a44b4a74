// Stand-in for Paper's org.bukkit.inventory.InventoryHolder: the owner slot of createInventory.
package org.bukkit.inventory;

public interface InventoryHolder {
}
