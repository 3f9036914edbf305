// Stand-in for the Bukkit API's Server: the state of the stand-in Minecraft server (players,
// plugins, services, scheduler, commands and permissions) behind the members that the plugin calls.
package org.bukkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {

	private final Consumer<String> output;
	private final PluginManager pluginManager = new PluginManager();
	private final ServicesManager servicesManager = new ServicesManager();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final ConsoleCommandSender console = new ConsoleCommandSender();
	private final World world = new World("world");
	// Everyone who has joined, by lower-case name. Those who quit stay here as offline players.
	private final Map<String, Player> players = new LinkedHashMap<>();
	// Commands by lower-case name and alias.
	private final Map<String, Command> commands = new HashMap<>();
	// The default of each permission from plugin.yml: true, false, op or not op.
	private final Map<String, Object> permissionDefaults = new HashMap<>();

	public Server(Consumer<String> output) {
		this.output = output;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public ServicesManager getServicesManager() {
		return servicesManager;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	public ConsoleCommandSender getConsoleSender() {
		return console;
	}

	public World getWorld() {
		return world;
	}

	public Collection<Player> getOnlinePlayers() {
		return players.values().stream().filter(Player::isOnline).collect(Collectors.toList());
	}

	public Player getPlayer(UUID id) {
		return getOnlinePlayers().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
	}

	// An exact name wins; otherwise the online player whose name starts with it and is shortest.
	public Player getPlayer(String name) {
		String wanted = name.toLowerCase(Locale.ROOT);
		Player found = null;
		for (Player player : getOnlinePlayers()) {
			String candidate = player.getName().toLowerCase(Locale.ROOT);
			if (candidate.equals(wanted)) {
				return player;
			}
			if (candidate.startsWith(wanted) && (found == null || candidate.length() < found.getName().length())) {
				found = player;
			}
		}
		return found;
	}

	// A player who has joined at some time, online or not, by exact name.
	public Player getKnownPlayer(String name) {
		return players.get(name.toLowerCase(Locale.ROOT));
	}

	// A player joins, or joins again as the same player with the same inventory.
	public Player join(String name, boolean op, Location location) {
		Player player = players.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new Player(this, name));
		player.join(op, location);
		print("[Server] " + name + " joined the game");
		return player;
	}

	public boolean hasPermission(boolean op, String permission) {
		String byDefault = String.valueOf(permissionDefaults.get(permission));
		return op || byDefault.equals("true") || byDefault.equals("not op");
	}

	// Takes in a plugin's commands, with their aliases, and its permissions from plugin.yml.
	public void registerDescription(PluginDescriptionFile description) {
		description.getCommands().forEach((name, spec) -> {
			Command command = new Command(String.valueOf(spec.getOrDefault("usage", "/" + name)));
			commands.put(name.toLowerCase(Locale.ROOT), command);
			Object aliases = spec.get("aliases");
			for (Object alias : aliases instanceof List ? (List<?>) aliases : aliases == null ? List.of() : List.of(aliases)) {
				commands.put(alias.toString().toLowerCase(Locale.ROOT), command);
			}
		});
		description.getPermissions().forEach((name, spec) -> permissionDefaults.put(name, spec.get("default")));
	}

	public Command getCommand(String name) {
		return commands.get(name.toLowerCase(Locale.ROOT));
	}

	public boolean dispatchCommand(CommandSender sender, String commandLine) {
		String[] words = commandLine.split(" ");
		Command command = getCommand(words[0]);
		if (command == null || command.getExecutor() == null) {
			sender.sendMessage("Unknown command. Type \"/help\" for help.");
			return false;
		}
		try {
			if (!command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
				sender.sendMessage(command.getUsage().replace("<command>", words[0]));
			}
		} catch (RuntimeException e) {
			sender.sendMessage("An internal error occurred while attempting to perform this command");
			error("Unhandled exception executing command '" + commandLine + "'", e);
		}
		return true;
	}

	// The suggestions for a command line that ends where the player pressed tab.
	public List<String> tabComplete(CommandSender sender, String commandLine) {
		String[] words = commandLine.split(" ", -1);
		Command command = getCommand(words[0]);
		if (words.length < 2 || command == null || command.getTabCompleter() == null) {
			return new ArrayList<>();
		}
		return command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
	}

	// One line of the server's output, with colour codes removed.
	public void print(String line) {
		output.accept(line.replaceAll("§[0-9a-fk-orxA-FK-ORX]", ""));
	}

	public void error(String what, Throwable e) {
		Throwable cause = e.getCause() != null ? e.getCause() : e;
		print("[Server] ERROR " + what + ": " + cause);
		cause.printStackTrace();
	}
}
