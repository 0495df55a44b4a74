// Stand-in for Vault's net.milkbowl.vault.economy.Economy: the calls TownyMarket makes on a
// player's balance. standin.StandInEconomy implements it.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {
    boolean has(OfflinePlayer player, double amount);

    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
