// Stand-in for the Bukkit API's OfflinePlayer: a player who may or may not be online.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {

	UUID getUniqueId();

	String getName();

	boolean isOnline();

	// The online player, or null while offline.
	Player getPlayer();
}
