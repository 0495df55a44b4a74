// Stand-in for Paper's org.bukkit.inventory.Inventory: a chest menu's slots and the title it was
// created with.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

public final class Inventory {
    private final ItemStack[] items;
    private final Component title;

    public Inventory(int size, Component title) {
        this.items = new ItemStack[size];
        this.title = title;
    }

    public int getSize() {
        return items.length;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item;
    }

    public Component title() {
        return title;
    }
}
