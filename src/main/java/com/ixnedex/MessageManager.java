/*
 * Loads messages.yml into a flat map from dotted key to raw MiniMessage text, and turns entries
 * into chat output. loadMessages copies the bundled default on first run, parses the YAML and
 * fills the cache by walking sections recursively. Every later lookup reads only that cache, so
 * file edits take effect after reloadMessages. Sending first replaces %...% tokens on the raw
 * string with player, trade, balance and PlaceholderAPI values, then parses MiniMessage with any
 * TagResolvers and serializes to section-sign legacy text. Blank or absent entries count as
 * disabled and send nothing.
 */
package com.ixnedex;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class MessageManager {

	private final IxneDex plugin;
	private final MiniMessage miniMessage;
	private final LegacyComponentSerializer legacySerializer;
	private FileConfiguration messages;
	/**
	 * Keys are full dotted paths such as "help.header"; only string leaves are stored.
	 */
	private final Map<String, String> messageCache;

	public MessageManager(IxneDex plugin) {
		this.plugin = plugin;
		this.miniMessage = MiniMessage.miniMessage();
		this.legacySerializer = LegacyComponentSerializer.legacySection();
		this.messageCache = new HashMap<>();
		loadMessages();
	}

	public void loadMessages() {
		File messagesFile = new File(plugin.getDataFolder(), "messages.yml");
		
		// Create messages.yml if it doesn't exist
		if (!messagesFile.exists()) {
			try {
				plugin.getDataFolder().mkdirs();
				try (InputStream in = plugin.getResource("messages.yml")) {
					if (in != null) {
						Files.copy(in, messagesFile.toPath());
					} else {
						messagesFile.createNewFile();
						plugin.getLogger().warning("messages.yml resource not found, created empty file");
					}
				}
			} catch (IOException e) {
				plugin.getLogger().severe("Could not create messages.yml: " + e.getMessage());
			}
		}
		
		// Load messages from file
		messages = YamlConfiguration.loadConfiguration(messagesFile);
		// Clearing before refilling drops keys that were removed from the file.
		messageCache.clear();
		
		// Cache all messages recursively
		cacheMessages("", messages);
		plugin.getLogger().info("Loaded " + messageCache.size() + " messages from messages.yml");
	}
	
	private void cacheMessages(String path, ConfigurationSection section) {
		for (String key : section.getKeys(false)) {
			// Key "header" inside section "help" becomes "help.header"; at the top level the path
			// is empty, so no leading dot is added.
			String fullPath = path.isEmpty() ? key : path + "." + key;
			
			if (section.isConfigurationSection(key)) {
				cacheMessages(fullPath, section.getConfigurationSection(key));
			} else if (section.isString(key)) {
				String message = section.getString(key);
				if (message != null) {
					messageCache.put(fullPath, message);
				}
			}
		}
	}

	public Component getMessage(String key, TagResolver... placeholders) {
		String message = messageCache.get(key);
		// A missing key logs a warning and returns visible text naming the key, whereas
		// sendMessage silently sends nothing.
		if (message == null) {
			plugin.getLogger().warning("Missing message key: " + key);
			return Component.text("Missing message: " + key);
		}

		if (message.trim().isEmpty()) {
			return Component.empty();
		}

		return miniMessage.deserialize(message, placeholders);
	}
	
	public String replacePlaceholders(String message, Player viewer, Player otherPlayer) {
    	// Null or empty input is returned unchanged; viewer must be non-null because its name is
    	// read.
    	if (message == null || message.isEmpty()) return message;
    	
    	// Player-related placeholders
    	message = message.replace("%player%", viewer.getName());
    	
    	// Other player placeholders
    	if (otherPlayer != null) {
    		message = message.replace("%sender%", otherPlayer.getName());
    		message = message.replace("%other-player%", otherPlayer.getName());
    		message = message.replace("%target%", viewer.getName());
    	} else {
    		message = message.replace("%sender%", viewer.getName());
    		message = message.replace("%target%", viewer.getName());
    	}
    	
    	// Custom acceptance status placeholder
    	if (plugin.hasActiveTrade(viewer.getUniqueId())) {
    		boolean isConfirming = plugin.isPlayerConfirming(viewer.getUniqueId());
    		message = message.replace("%tradespire_is_confirming%", String.valueOf(isConfirming));
    		// Support for %is-accepted% placeholder
    		message = message.replace("%is-accepted%", String.valueOf(isConfirming));
    	} else {
    		message = message.replace("%tradespire_is_confirming%", "false");
    		message = message.replace("%is-accepted%", "false");
    	}
    	
    	// Economy placeholders
    	if (plugin.isEconomyEnabled()) {
    		// If reading the balance throws, the token becomes "0" so the message is still sent.
    		try {
    			double balance = plugin.getPlayerBalance(viewer);
    			message = message.replace("%balance%", plugin.formatMoney(balance));
    		} catch (Exception e) {
    			message = message.replace("%balance%", "0");
    		}
    	} else {
    		message = message.replace("%balance%", "Economy Disabled");
    	}
    	
    	// PlaceholderAPI support
    	if (plugin.getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
    		try {
    			message = PlaceholderAPI.setPlaceholders(viewer, message);
    		} catch (Exception e) {
    			// Silently fail if PlaceholderAPI has issues
    		}
    	}
    	
    	return message;
    }

    public void sendMessage(CommandSender sender, String key, TagResolver... placeholders) {
    	// Get the raw message first
    	String rawMessage = messageCache.get(key);
    	// A blank entry is how a message is switched off: nothing is sent and no warning is
    	// logged.
    	if (rawMessage == null || rawMessage.trim().isEmpty()) {
    		return; // Don't send empty messages
    	}
    	
    	// Apply placeholders if the sender is a player
    	if (sender instanceof Player) {
    		Player player = (Player) sender;
    		// Apply custom PlaceholderAPI and custom placeholders
    		rawMessage = replacePlaceholders(rawMessage, player, null);
    	}
    	
    	// Now apply MiniMessage formatting with the replaced strings
    	Component message;
    	if (placeholders.length > 0) {
    		// Apply TagResolver placeholders if any are provided
    		message = miniMessage.deserialize(rawMessage, placeholders);
    	} else {
    		// Just apply MiniMessage formatting
    		message = miniMessage.deserialize(rawMessage);
    	}
    	
    	// Convert to legacy format
    	String legacyMessage = legacySerializer.serialize(message);
    	sender.sendMessage(legacyMessage);
    }
    
    public void sendMessage(Player player, String key, Player otherPlayer, TagResolver... placeholders) {
    	String rawMessage = messageCache.get(key);
    	if (rawMessage == null || rawMessage.trim().isEmpty()) {
    		return;
    	}
    	
    	// Unlike the CommandSender overload, this one fills %sender% and %other-player% from
    	// otherPlayer.
    	rawMessage = replacePlaceholders(rawMessage, player, otherPlayer);
    	
    	Component message;
    	if (placeholders.length > 0) {
    		message = miniMessage.deserialize(rawMessage, placeholders);
    	} else {
    		message = miniMessage.deserialize(rawMessage);
    	}
    	
    	String legacyMessage = legacySerializer.serialize(message);
    	player.sendMessage(legacyMessage);
    }
    
    public void sendMessage(Player player, String key, TagResolver... placeholders) {
    	// The cast selects the CommandSender overload; without it the call would resolve to this
    	// same method and recurse forever.
    	sendMessage((CommandSender) player, key, placeholders);
    }

	public void sendMessage(CommandSender sender, String key, String placeholderName, String placeholderValue) {
		// An unparsed placeholder inserts the value as plain text, so tags inside the value are
		// not interpreted.
		sendMessage(sender, key, Placeholder.unparsed(placeholderName, placeholderValue));
	}

	public void sendMessage(CommandSender sender, String key, Map<String, String> placeholders) {
		// Each map entry becomes one unparsed placeholder named by its key.
		TagResolver[] resolvers = placeholders.entrySet().stream()
				.map(entry -> Placeholder.unparsed(entry.getKey(), entry.getValue()))
				.toArray(TagResolver[]::new);

		sendMessage(sender, key, resolvers);
	}

	/**
	 * Each help line is its own key, so lines that are missing or blank in messages.yml are
	 * silently skipped.
	 */
	public void sendHelpMessages(CommandSender sender, String basePath, boolean isAdmin) {
		sendMessage(sender, basePath + ".header");
		sendMessage(sender, basePath + ".trade-player");
		sendMessage(sender, basePath + ".trade-send");
		sendMessage(sender, basePath + ".trade-accept");
		sendMessage(sender, basePath + ".trade-deny");
		sendMessage(sender, basePath + ".trade-toggle");
		sendMessage(sender, basePath + ".trade-help");

		if (isAdmin) {
			sendMessage(sender, basePath + ".trade-reload");
		}

		// Send console-note only if it's a console
		if (basePath.contains("console")) {
			sendMessage(sender, basePath + ".console-note");
		}
	}

	public String getRawMessage(String key) {
		// A missing key yields an empty string rather than null, so callers can test for blank
		// text and substitute their own.
		return messageCache.getOrDefault(key, "");
	}
	
	public boolean hasMessage(String key) {
		return messageCache.containsKey(key) && !messageCache.get(key).trim().isEmpty();
	}

	public void reloadMessages() {
		messageCache.clear();
		loadMessages();
		plugin.getLogger().info("Messages reloaded successfully!");
	}

	public static TagResolver placeholder(String key, String value) {
		return Placeholder.unparsed(key, value);
	}

	public static TagResolver[] placeholders(String... keyValuePairs) {
		// An odd count is rejected; ("a","1","b","2") yields two resolvers, a to 1 and b to 2.
		if (keyValuePairs.length % 2 != 0) {
			throw new IllegalArgumentException("Key-value pairs must be even");
		}

		TagResolver[] resolvers = new TagResolver[keyValuePairs.length / 2];
		for (int i = 0; i < keyValuePairs.length; i += 2) {
			resolvers[i / 2] = Placeholder.unparsed(keyValuePairs[i], keyValuePairs[i + 1]);
		}

		return resolvers;
	}

	public Map<String, String> getAllMessages() {
		// Returns a copy, so changes to the returned map do not affect the cache.
		return new HashMap<>(messageCache);
	}

	public boolean isMessageEnabled(String key) {
		String message = messageCache.get(key);
		return message != null && !message.trim().isEmpty();
	}

	public void sendMessageIfExists(CommandSender sender, String key, TagResolver... placeholders) {
		if (isMessageEnabled(key)) {
			sendMessage(sender, key, placeholders);
		}
	}
}
