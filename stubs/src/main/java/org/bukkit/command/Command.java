// Stand-in for Paper's org.bukkit.command.Command: what an executor is handed as the command.
package org.bukkit.command;

public abstract class Command {
}
