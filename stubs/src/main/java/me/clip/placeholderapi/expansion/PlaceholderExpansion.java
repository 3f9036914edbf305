// Stand-in for PlaceholderAPI's PlaceholderExpansion: answers the tokens of one identifier.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public abstract class PlaceholderExpansion {

	public abstract String getIdentifier();

	public abstract String getAuthor();

	public abstract String getVersion();

	public boolean persist() {
		return false;
	}

	public boolean register() {
		return PlaceholderAPI.registerExpansion(this);
	}

	// Hands online players on to onPlaceholderRequest; null leaves the token as it stands.
	public String onRequest(OfflinePlayer player, String params) {
		return onPlaceholderRequest(player == null ? null : player.getPlayer(), params);
	}

	public String onPlaceholderRequest(Player player, String params) {
		return null;
	}
}
