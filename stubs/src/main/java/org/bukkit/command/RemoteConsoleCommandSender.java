// Stand-in for the Bukkit API's RemoteConsoleCommandSender.
package org.bukkit.command;

public interface RemoteConsoleCommandSender extends CommandSender {}
