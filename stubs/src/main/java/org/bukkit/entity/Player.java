// Stand-in for Paper's org.bukkit.entity.Player; the stand-in server's StandInPlayer implements it.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
}
