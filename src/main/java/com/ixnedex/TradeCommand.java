/*
 * Parses /trade arguments and routes them to the plugin's request, accept, deny, toggle, reload
 * and help actions, replying through MessageManager keys. The first argument picks a subcommand,
 * with send/request and deny/decline as aliases. Anything else is tried as an online player name,
 * so "/trade <player>" also sends a request, and otherwise falls back to help. Tab completion
 * offers subcommands filtered by the typed prefix plus matching online player names, and after
 * send or request lists the other online players.
 */
package com.ixnedex;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class TradeCommand implements CommandExecutor, TabCompleter {

	private final IxneDex plugin;

	public TradeCommand(IxneDex plugin) {
		this.plugin = plugin;
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

		// With no arguments, players get help and the console gets the player-only message.
		if (args.length == 0) {
			if (sender instanceof Player) {
				showHelp((Player) sender);
			} else {
				plugin.getMessageManager().sendMessage(sender, "player-only");
			}
			return true;
		}

		// Lowercasing makes subcommands case-insensitive; player names below are passed to
		// Bukkit.getPlayer as typed.
		String subCommand = args[0].toLowerCase();

		switch (subCommand) {
			case "send":
			case "request":
				if (!(sender instanceof Player)) {
					plugin.getMessageManager().sendMessage(sender, "player-only");
					return true;
				}

				if (args.length < 2) {
					plugin.getMessageManager().sendMessage(sender, "invalid-usage");
					return true;
				}

				Player player = (Player) sender;
				Player target = Bukkit.getPlayer(args[1]);

				if (target == null) {
					plugin.getMessageManager().sendMessage(sender, "player-not-found");
					return true;
				}

				// Rejecting self-trades here keeps plugin.sendTradeRequest from receiving the same
				// player on both sides.
				if (target.equals(player)) {
					plugin.getMessageManager().sendMessage(sender, "cannot-trade-self");
					return true;
				}

				plugin.sendTradeRequest(player, target);
				break;

			case "accept":
				if (!(sender instanceof Player)) {
					plugin.getMessageManager().sendMessage(sender, "player-only");
					return true;
				}

				plugin.acceptTradeRequest((Player) sender);
				break;

			case "deny":
			case "decline":
				if (!(sender instanceof Player)) {
					plugin.getMessageManager().sendMessage(sender, "player-only");
					return true;
				}

				plugin.denyTradeRequest((Player) sender);
				break;

			case "toggle":
				if (!(sender instanceof Player)) {
					plugin.getMessageManager().sendMessage(sender, "player-only");
					return true;
				}

				handleToggleCommand((Player) sender);
				break;

			// Reload has no player check, so the console may use it as long as it holds the
			// permission.
			case "reload":
				if (!sender.hasPermission("ixnedex.admin")) {
					plugin.getMessageManager().sendMessage(sender, "no-permission");
					return true;
				}

				try {
					plugin.reloadPluginConfig();
					plugin.getMessageManager().sendMessage(sender, "config-reloaded");
				} catch (Exception e) {
					plugin.getMessageManager().sendMessage(sender, "reload-error",
							Placeholder.unparsed("reason", String.valueOf(e.getMessage())));
					plugin.getLogger().severe("Error reloading configuration: " + e.getMessage());
				}
				break;

			case "help":
				if (sender instanceof Player) {
					showHelp((Player) sender);
				} else {
					showConsoleHelp(sender);
				}
				break;

			default:
				// Check if it's a player name for /trade <player> syntax
				if (sender instanceof Player) {
					Player playerSender = (Player) sender;
					Player targetPlayer = Bukkit.getPlayer(args[0]);

					if (targetPlayer != null && !targetPlayer.equals(playerSender)) {
						plugin.sendTradeRequest(playerSender, targetPlayer);
						break;
					}
				}

				// A console sender with an unknown subcommand gets the player-only message, not
				// console help.
				if (sender instanceof Player) {
					showHelp((Player) sender);
				} else {
					plugin.getMessageManager().sendMessage(sender, "player-only");
				}
				break;
		}

		return true;
	}

	private void handleToggleCommand(Player player) {
		// The new state is the inverse of the stored one, and the confirmation is sent only once
		// the returned stage completes normally, so a failed write sends no message.
		boolean currentState = plugin.getDatabaseManager().isTradeToggleEnabled(player.getUniqueId());
		boolean newState = !currentState;

		plugin.getDatabaseManager().setTradeToggle(player.getUniqueId(), newState).thenRun(() -> {
			if (newState) {
				plugin.getMessageManager().sendMessage(player, "trade-toggle-enabled");
			} else {
				plugin.getMessageManager().sendMessage(player, "trade-toggle-disabled");
			}
		});
	}

	private void showHelp(Player player) {
		boolean isAdmin = player.hasPermission("ixnedex.admin");
		plugin.getMessageManager().sendHelpMessages(player, "help", isAdmin);
	}

	private void showConsoleHelp(CommandSender sender) {
		plugin.getMessageManager().sendHelpMessages(sender, "help.console", false);
	}

	@Override
	public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
		// First argument: subcommands and player names share one list, both matched against the
		// same lowercase prefix.
		if (args.length == 1) {
			List<String> completions = new ArrayList<>();
			String partialInput = args[0].toLowerCase();

			// Add subcommands
			if (sender instanceof Player) {
				completions.addAll(Arrays.asList("send", "accept", "deny", "toggle", "help"));
			} else {
				completions.add("help");
			}

			// Admin commands
			if (sender.hasPermission("ixnedex.admin")) {
				// Reload is offered only to holders of the admin permission, matching the check in
				// onCommand.
				completions.add("reload");
			}

			// Filter based on current input
			List<String> filteredCompletions = completions.stream()
					.filter(s -> s.toLowerCase().startsWith(partialInput))
					.collect(Collectors.toList());

			// Add online players for quick trade requests (only for players)
			if (sender instanceof Player) {
				// Unlike the second-argument case, the sender's own name is included here.
				Bukkit.getOnlinePlayers().forEach(player -> {
					if (player.getName().toLowerCase().startsWith(partialInput)) {
						filteredCompletions.add(player.getName());
					}
				});
			}

			return filteredCompletions;

		} else if (args.length == 2 && (args[0].equalsIgnoreCase("send") || args[0].equalsIgnoreCase("request"))) {
			String partialInput = args[1].toLowerCase();
			List<String> playerNames = new ArrayList<>();

			if (sender instanceof Player) {
				Bukkit.getOnlinePlayers().forEach(player -> {
					if (player != sender && player.getName().toLowerCase().startsWith(partialInput)) {
						playerNames.add(player.getName());
					}
				});
			}

			return playerNames;
		}

		// Returning an empty list rather than null stops Bukkit from falling back to its default
		// player-name suggestions.
		return new ArrayList<>();
	}
}
