// Stand-in for Towny's com.palmergames.bukkit.towny.object.Nation: a nation's name and king.
package com.palmergames.bukkit.towny.object;

public final class Nation {
    private final String name;
    private Resident king;

    public Nation(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isKing(Resident resident) {
        return resident != null && resident == king;
    }

    public void setKing(Resident king) {
        this.king = king;
    }
}
