// Stand-in for Towny's com.palmergames.bukkit.towny.object.Resident: a player known to Towny.
package com.palmergames.bukkit.towny.object;

public final class Resident {
    private Nation nation;

    public Nation getNationOrNull() {
        return nation;
    }

    /** Stand-in only: Towny joins a nation through the resident's town. */
    public void setNation(Nation nation) {
        this.nation = nation;
    }
}
