// Stand-in for Paper's org.bukkit.Material: the item types TownyMarket's menus use.
package org.bukkit;

public enum Material {
    AMETHYST_SHARD,
    ARROW,
    BOOK,
    CHEST,
    DIAMOND,
    EMERALD,
    GOLD_INGOT,
    GOLD_NUGGET,
    LECTERN,
    NETHER_STAR,
    PAPER,
    WRITABLE_BOOK
}
