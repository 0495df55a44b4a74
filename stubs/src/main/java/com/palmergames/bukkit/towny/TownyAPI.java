// Stand-in for Towny's com.palmergames.bukkit.towny.TownyAPI: which resident belongs to which
// nation, set from the stand-in server's console.
package com.palmergames.bukkit.towny;

import com.palmergames.bukkit.towny.object.Nation;
import com.palmergames.bukkit.towny.object.Resident;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public final class TownyAPI {
    private static TownyAPI instance = new TownyAPI();
    private final Map<UUID, Resident> residents = new ConcurrentHashMap<>();
    private final Map<String, Nation> nations = new ConcurrentHashMap<>();

    public static TownyAPI getInstance() {
        return instance;
    }

    /** Stand-in only: a new server starts with no residents or nations. */
    public static void reset() {
        instance = new TownyAPI();
    }

    public Resident getResident(Player player) {
        return residents.get(player.getUniqueId());
    }

    public Resident getResident(UUID id) {
        return residents.get(id);
    }

    public Nation getNation(String name) {
        return nations.get(name.toLowerCase());
    }

    public Nation getResidentNationOrNull(Resident resident) {
        return resident.getNationOrNull();
    }

    /** Stand-in only: the console's nation line, in place of Towny's town and nation commands. */
    public void joinNation(Player player, String nationName, boolean king) {
        Resident resident = residents.computeIfAbsent(player.getUniqueId(), id -> new Resident());
        Nation nation = nations.computeIfAbsent(nationName.toLowerCase(), key -> new Nation(nationName));
        resident.setNation(nation);
        if (king) {
            nation.setKing(resident);
        }
    }
}
