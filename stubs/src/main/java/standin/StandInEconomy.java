// Stand-in for the economy plug-in that Vault hands out on a real server: balances kept in memory
// by player UUID.
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;

public final class StandInEconomy implements Economy {
    private final Map<UUID, Double> balances = new HashMap<>();

    public synchronized double getBalance(OfflinePlayer player) {
        return balances.getOrDefault(player.getUniqueId(), 0.0D);
    }

    @Override
    public synchronized boolean has(OfflinePlayer player, double amount) {
        return getBalance(player) >= amount;
    }

    @Override
    public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        // A refusal gives only a false flag, while Vault's EconomyResponse also carries the
        // amount, the new balance and an error message.
        if (amount < 0 || !has(player, amount)) {
            return new EconomyResponse(false);
        }
        balances.put(player.getUniqueId(), getBalance(player) - amount);
        return new EconomyResponse(true);
    }

    @Override
    public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        if (amount < 0) {
            return new EconomyResponse(false);
        }
        balances.merge(player.getUniqueId(), amount, Double::sum);
        return new EconomyResponse(true);
    }
}
