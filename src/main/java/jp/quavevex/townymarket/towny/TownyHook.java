package jp.quavevex.townymarket.towny;

import com.palmergames.bukkit.towny.TownyAPI;
import com.palmergames.bukkit.towny.object.Nation;
import com.palmergames.bukkit.towny.object.Resident;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Reads nations and kings through the Towny API. Without Towny on the server every player counts
 * as having no nation, and the API classes are never touched.
 */
public final class TownyHook {
    private final JavaPlugin plugin;

    public TownyHook(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean available() {
        return plugin.getServer().getPluginManager().isPluginEnabled("Towny");
    }

    public String nationOf(OfflinePlayer player) {
        if (player == null || !available()) {
            return null;
        }

        Resident resident = TownyAPI.getInstance().getResident(player.getUniqueId());
        Nation nation = resident == null ? null : TownyAPI.getInstance().getResidentNationOrNull(resident);
        return nation == null ? null : nation.getName();
    }

    public boolean isKing(Player player, String nation) {
        if (player == null || nation == null || !available()) {
            return false;
        }

        Nation found = TownyAPI.getInstance().getNation(nation);
        return found != null && found.isKing(TownyAPI.getInstance().getResident(player));
    }
}
