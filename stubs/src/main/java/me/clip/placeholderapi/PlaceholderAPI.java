// Stand-in for PlaceholderAPI: keeps the registered expansions and fills %<identifier>_<params>%
// tokens from them.
package me.clip.placeholderapi;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

public final class PlaceholderAPI {

	private static final Pattern TOKEN = Pattern.compile("%([^%_\\s]+)_([^%\\s]+)%");
	private static final Map<String, PlaceholderExpansion> EXPANSIONS = new HashMap<>();

	private PlaceholderAPI() {
	}

	// A token stays as written where no expansion has its identifier or the expansion answers null.
	public static String setPlaceholders(OfflinePlayer player, String text) {
		Matcher matcher = TOKEN.matcher(text);
		StringBuilder result = new StringBuilder();
		while (matcher.find()) {
			PlaceholderExpansion expansion = EXPANSIONS.get(matcher.group(1).toLowerCase(Locale.ROOT));
			String value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
			matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : value));
		}
		return matcher.appendTail(result).toString();
	}

	// False when another expansion holds the identifier already.
	public static boolean registerExpansion(PlaceholderExpansion expansion) {
		return EXPANSIONS.putIfAbsent(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion) == null;
	}

	// The stand-in server starts with none.
	public static void unregisterAll() {
		EXPANSIONS.clear();
	}
}
