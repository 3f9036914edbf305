/*
 * Exposes trade state to PlaceholderAPI as text values. onRequest answers the two toggle
 * placeholders from the database manager for any player, online or not. The three trade-state
 * placeholders come from the plugin only for online players, and are fixed at "false" for offline
 * ones. Unknown parameters return null, and persist keeps the expansion registered across
 * PlaceholderAPI reloads.
 */
package com.ixnedex;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Registered under the identifier "ixnedex", so placeholders read as %tradespire_<params>%.
 */
public class IxneDexPlaceholders extends PlaceholderExpansion {

	private final IxneDex plugin;

	public IxneDexPlaceholders(IxneDex plugin) {
		this.plugin = plugin;
	}

	@Override
	public @NotNull String getIdentifier() {
		return "ixnedex";
	}

	@Override
	public @NotNull String getAuthor() {
		return plugin.getDescription().getAuthors().toString();
	}

	@Override
	public @NotNull String getVersion() {
		return plugin.getDescription().getVersion();
	}

	@Override
	public boolean persist() {
		return true;
	}

	@Override
	public @Nullable String onRequest(OfflinePlayer player, @NotNull String params) {
		// A null player renders as empty text rather than as an unknown placeholder.
		if (player == null) {
			return "";
		}

		// Handle trade toggle status
		if (params.equals("trade_toggle")) {
			boolean enabled = plugin.getDatabaseManager().isTradeToggleEnabled(player.getUniqueId());
			return enabled ? "enabled" : "disabled";
		}
		
		// Same database lookup as trade_toggle, rendered as a check or cross mark instead of a
		// word.
		if (params.equals("trade_toggle_status")) {
			boolean enabled = plugin.getDatabaseManager().isTradeToggleEnabled(player.getUniqueId());
			return enabled ? "✓" : "✗";
		}

		// For online players only
		if (player.isOnline()) {
			Player onlinePlayer = player.getPlayer();

			// Handle has active trade placeholder
			if (params.equals("has_active_trade")) {
				boolean hasActiveTrade = plugin.hasActiveTrade(onlinePlayer.getUniqueId());
				return hasActiveTrade ? "true" : "false";
			}

			// Handle pending requests placeholder
			if (params.equals("pending_requests")) {
				boolean hasPendingRequest = plugin.hasPendingTradeRequest(onlinePlayer.getUniqueId());
				return hasPendingRequest ? "true" : "false";
			}

			// Handle is_confirming placeholder
			if (params.equals("is_confirming")) {
				boolean isConfirming = plugin.isPlayerConfirming(onlinePlayer.getUniqueId());
				return isConfirming ? "true" : "false";
			}
		} else {
			// Offline player defaults
			if (params.equals("has_active_trade")) {
				return "false";
			}

			if (params.equals("pending_requests")) {
				return "false";
			}

			if (params.equals("is_confirming")) {
				return "false";
			}
		}

		// Null marks the parameter as unrecognised, so PlaceholderAPI leaves the original
		// placeholder text in place.
		return null;
	}

	@Override
	public @Nullable String onPlaceholderRequest(Player player, @NotNull String params) {
		// The Player-based entry point delegates, since every Player is also an OfflinePlayer.
		return onRequest(player, params);
	}
}
