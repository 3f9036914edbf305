/*
 * Handles an admin-only command that starts a test trade between the calling player and a made-up
 * partner, with no second real player online. onCommand checks that the sender is a player, holds
 * ixnedex.admin, gave a name and has no active trade, then calls startFakeTrade. That method works
 * on IxneDex by reflection: it builds an instance of its nested ActiveTrade type, gives both sides
 * the same inventory, and registers the trade under both the caller's UUID and the fake UUID in
 * the plugin's activeTrades map before opening the inventory.
 */
package com.ixnedex;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public class IxneDexCommand implements CommandExecutor {
	
	private final IxneDex plugin;
	
	public IxneDexCommand(IxneDex plugin) {
		this.plugin = plugin;
	}
	
	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		if (!(sender instanceof Player)) {
			sender.sendMessage("§cOnly players can use this command!");
			return true;
		}
		
		Player player = (Player) sender;
		
		// Check permission
		if (!player.hasPermission("ixnedex.admin")) {
			sender.sendMessage("§cYou don't have permission to use this command!");
			return true;
		}
		
		if (args.length < 1) {
			sender.sendMessage("§cUsage: /ixnedex <fakeName>");
			return true;
		}
		
		String fakeName = args[0];
		
		// Check if player already has an active trade
		if (plugin.hasActiveTrade(player.getUniqueId())) {
			sender.sendMessage("§cYou already have an active trade!");
			return true;
		}
		
		// Start a fake trade
		startFakeTrade(player, fakeName);
		return true;
	}
	
	private void startFakeTrade(Player player, String fakeName) {
		// Create a fake UUID for the fake player
		UUID fakeUUID = UUID.nameUUIDFromBytes(("FakePlayer:" + fakeName).getBytes());
		
		try {
			// Find the ActiveTrade class
			Class<?>[] innerClasses = IxneDex.class.getDeclaredClasses();
			Class<?> activeTradeClass = null;
			for (Class<?> clazz : innerClasses) {
				if (clazz.getSimpleName().equals("ActiveTrade")) {
					activeTradeClass = clazz;
					break;
				}
			}
			
			if (activeTradeClass == null) {
				player.sendMessage("§cFailed to start fake trade: ActiveTrade class not found");
				return;
			}
			
			// Get the constructor
			Constructor<?> constructor = activeTradeClass.getDeclaredConstructor(IxneDex.class, UUID.class, UUID.class);
			constructor.setAccessible(true);
			
			// Create the active trade object
			Object activeTrade = constructor.newInstance(plugin, player.getUniqueId(), fakeUUID);
			
			// Create trade inventories
			Inventory tradeInventory = plugin.createTradeInventoryForTest(player, fakeName, true);
			
			// Set inventories
			Method setPlayerOneInv = activeTradeClass.getDeclaredMethod("setPlayerOneInventory", Inventory.class);
			setPlayerOneInv.setAccessible(true);
			setPlayerOneInv.invoke(activeTrade, tradeInventory);
			
			Method setPlayerTwoInv = activeTradeClass.getDeclaredMethod("setPlayerTwoInventory", Inventory.class);
			setPlayerTwoInv.setAccessible(true);
			setPlayerTwoInv.invoke(activeTrade, tradeInventory); // Same inventory for both players in test mode
			
			// Get the activeTrades map and add the trade
			Field activeTradesField = IxneDex.class.getDeclaredField("activeTrades");
			activeTradesField.setAccessible(true);
			@SuppressWarnings("unchecked")
			HashMap<UUID, Object> activeTrades = (HashMap<UUID, Object>) activeTradesField.get(plugin);
			activeTrades.put(player.getUniqueId(), activeTrade);
			activeTrades.put(fakeUUID, activeTrade);
			
			// Open the trade inventory
			player.openInventory(tradeInventory);
			player.sendMessage("§aStarted test trade with fake player: §e" + fakeName);
			player.sendMessage("§7When you accept, the fake player will automatically accept.");
			
		} catch (Exception e) {
			player.sendMessage("§cFailed to start fake trade: " + e.getMessage());
			e.printStackTrace();
		}
	}
}
