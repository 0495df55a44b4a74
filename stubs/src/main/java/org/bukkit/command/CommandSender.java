// Stand-in for Paper's org.bukkit.command.CommandSender: an Adventure audience with a name.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    String getName();
}
