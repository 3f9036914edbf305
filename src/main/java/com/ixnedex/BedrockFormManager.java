package com.ixnedex;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.entity.Player;
import org.geysermc.cumulus.form.CustomForm;
import org.geysermc.cumulus.form.ModalForm;
import org.geysermc.floodgate.api.FloodgateApi;

/**
 * Manages Cumulus forms for Bedrock (Geyser/Floodgate) players.
 *
 * Form texts are plain strings with %placeholder% substitution, so that
 * Bedrock clients receive clean, readable strings instead of MiniMessage tags.
 */
public class BedrockFormManager {

	private final IxneDex plugin;

	public BedrockFormManager(IxneDex plugin) {
		this.plugin = plugin;
	}

	/** Returns true if the player is connected through Floodgate (Bedrock). */
	public boolean isBedrockPlayer(Player player) {
		// Any failure to reach the Floodgate API counts as a non-Bedrock player, so callers fall
		// back to the Java chat flow.
		try {
			return FloodgateApi.getInstance().isFloodgatePlayer(player.getUniqueId());
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Sends a trade request modal (Accept / Deny) to a Bedrock player.
	 *
	 * @param target the player who received the request
	 * @param sender the player who sent the request
	 */
	public void sendTradeRequestForm(Player target, Player sender) {
		// Read plain content template from messages.yml and substitute %placeholders%.
		// Strip MiniMessage tags so Bedrock clients receive clean text.
		String content = strip(plugin.getMessageManager().getRawMessage("trade-request-received")
				.replace("%sender%", sender.getName())
				.replace("%player%", target.getName()));
		// A missing key comes back as "" and strip() trims, so a missing, blank or tag-only
		// template gets this built-in text.
		if (content.isBlank()) content = sender.getName() + " wants to trade with you!";

		ModalForm form = ModalForm.builder()
				.title("Trade Request")
				.content(content)
				.button1("✔  Accept")
				.button2("✘  Deny")
				.validResultHandler(response -> {
					// The trade state is changed only after switching back to the main server
					// thread through the scheduler.
					plugin.getServer().getScheduler().runTask(plugin, () -> {
						// Any answer other than the first button, Accept, is handled as Deny.
						if (response.clickedFirst()) {
							plugin.acceptTradeRequest(target);
						} else {
							plugin.denyTradeRequest(target);
						}
					});
				})
				.build();

		FloodgateApi.getInstance().sendForm(target.getUniqueId(), form);
	}

	/**
	 * Sends a money-input custom form with a single input to a Bedrock player.
	 *
	 * On submit, routes the value through {@link IxneDex#handleBedrockMoneyInput}.
	 * If the form is closed or invalid, re-opens the trade inventory.
	 *
	 * @param player the Bedrock player in an active trade
	 */
	public void sendMoneyInputForm(Player player) {
		if (!plugin.hasActiveTrade(player.getUniqueId())) return;

		double balance = plugin.getPlayerBalance(player);
		double current = plugin.getTradeMoneyFor(player);
		// Plain whole-number default without decimals
		String defaultVal = current > 0 ? String.valueOf((long) current) : "0";

		CustomForm form = CustomForm.builder()
				.title("Add Money to Trade")
				.input("Balance: " + plugin.formatMoney(balance)
						+ "  |  Current offer: " + plugin.formatMoney(current),
						"Enter amount (0 = reset)", defaultVal)
				.validResultHandler(response -> {
					// The single input is read here, before scheduling. Only the resulting string
					// is passed to the main-thread task.
					String raw = response.next();
					plugin.getServer().getScheduler().runTask(plugin, () ->
							plugin.handleBedrockMoneyInput(player, raw));
				})
				.closedOrInvalidResultHandler(() ->
						plugin.getServer().getScheduler().runTask(plugin,
								() -> plugin.reopenTradeInventory(player)))
				.build();

		FloodgateApi.getInstance().sendForm(player.getUniqueId(), form);
	}

	// ─── Helpers ─────────────────────────────────────────────────────────────

	/**
	 * Strips all MiniMessage / legacy color tags from a string,
	 * returning clean plain text safe to send to Bedrock clients.
	 */
	private String strip(String miniMessage) {
		try {
			Component comp = MiniMessage.miniMessage().deserialize(miniMessage);
			String legacy = LegacyComponentSerializer.legacySection().serialize(comp);
			// MiniMessage output is rendered to § codes and then those codes are removed, e.g.
			// "§aHi §lthere" becomes "Hi there". The x in the class also covers the §x hex prefix.
			return legacy.replaceAll("§[0-9a-fklmnorxA-FKLMNORX]", "").trim();
		} catch (Exception e) {
			// If MiniMessage cannot parse the text, anything shaped like <...> is dropped instead.
			return miniMessage.replaceAll("<[^>]+>", "").trim();
		}
	}
}
