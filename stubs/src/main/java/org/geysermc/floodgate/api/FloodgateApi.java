// Stand-in for Floodgate's API: the players who joined the stand-in server as Bedrock players,
// and the form each of them has open, shown on the server's output and answered from its console.
package org.geysermc.floodgate.api;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.geysermc.cumulus.form.Form;

public class FloodgateApi {

	private static FloodgateApi instance;

	private final Set<UUID> bedrockPlayers = new HashSet<>();
	private final Map<UUID, Form> openForms = new HashMap<>();

	public static FloodgateApi getInstance() {
		return instance;
	}

	// The stand-in server starts with a new one.
	public static void start() {
		instance = new FloodgateApi();
	}

	public void addBedrockPlayer(UUID id) {
		bedrockPlayers.add(id);
	}

	public boolean isFloodgatePlayer(UUID id) {
		return bedrockPlayers.contains(id);
	}

	// A new form takes the place of one still open.
	public boolean sendForm(UUID id, Form form) {
		Player player = Bukkit.getPlayer(id);
		if (player == null || !isFloodgatePlayer(id)) {
			return false;
		}
		openForms.put(id, form);
		Bukkit.getServer().print("[" + player.getName() + "] form " + form);
		return true;
	}

	// Answers the player's open form as their client would; false when none is open.
	public boolean answerForm(UUID id, String answer) {
		Form form = openForms.remove(id);
		if (form != null) {
			form.answer(answer);
		}
		return form != null;
	}
}
