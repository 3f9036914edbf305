// Stand-in for the Bukkit API's Player: a player of the stand-in server, with an inventory, a
// cursor and the window that is open. Messages and windows go to the server's output.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class Player implements CommandSender, OfflinePlayer {

	private final Server server;
	private final String name;
	private final UUID uniqueId;
	private final Inventory inventory = new Inventory(36, "Inventory");
	// What the player sees while no window is open: the crafting grid above their inventory.
	private final InventoryView ownView;
	private final Spigot spigot = new Spigot();
	private InventoryView view;
	private ItemStack cursor;
	private boolean op;
	private boolean online;
	private Location location;

	public Player(Server server, String name) {
		this.server = server;
		this.name = name;
		// An offline-mode server derives the UUID from the name.
		this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
		this.ownView = new InventoryView(new Inventory(5, "Crafting"), inventory, this);
		this.view = ownView;
	}

	public void join(boolean op, Location location) {
		this.op = op;
		this.location = location;
		this.online = true;
	}

	// A player who leaves closes their window first, as a disconnect does, then quits while still
	// online.
	public void quit() {
		closeInventory();
		server.getPluginManager().callEvent(new PlayerQuitEvent(this));
		online = false;
		server.print("[Server] " + name + " left the game");
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public UUID getUniqueId() {
		return uniqueId;
	}

	@Override
	public boolean isOnline() {
		return online;
	}

	@Override
	public Player getPlayer() {
		return online ? this : null;
	}

	@Override
	public void sendMessage(String message) {
		server.print("[" + name + "] " + message);
	}

	@Override
	public boolean hasPermission(String permission) {
		return server.hasPermission(op, permission);
	}

	public Location getLocation() {
		return location;
	}

	public World getWorld() {
		return location.getWorld();
	}

	public Inventory getInventory() {
		return inventory;
	}

	public ItemStack getItemOnCursor() {
		return cursor;
	}

	public void setItemOnCursor(ItemStack item) {
		cursor = item;
	}

	// Puts items into the inventory and drops what does not fit at the player's feet.
	public void give(ItemStack item) {
		inventory.addItem(item).values().forEach(rest -> getWorld().dropItemNaturally(location, rest));
	}

	public InventoryView getOpenInventory() {
		return view;
	}

	public boolean hasWindowOpen() {
		return view != ownView;
	}

	// An open window is closed first, with its close event. The cursor stays with the player.
	public InventoryView openInventory(Inventory window) {
		if (hasWindowOpen()) {
			closeWindow();
		}
		view = new InventoryView(window, inventory, this);
		server.print("[" + name + "] opened \"" + window.getTitle() + "\"");
		return view;
	}

	// Closing the window puts the item on the cursor back into the inventory.
	public void closeInventory() {
		if (!hasWindowOpen()) {
			return;
		}
		closeWindow();
		if (cursor != null) {
			give(cursor);
			cursor = null;
		}
	}

	private void closeWindow() {
		InventoryView closing = view;
		server.getPluginManager().callEvent(new InventoryCloseEvent(closing));
		view = ownView;
		server.print("[" + name + "] closed \"" + closing.getTitle() + "\"");
	}

	public void updateInventory() {
	}

	public Spigot spigot() {
		return spigot;
	}

	public class Spigot {

		// Chat components are shown as their text, each clickable part followed by the command
		// that it runs.
		public void sendMessage(BaseComponent component) {
			Player.this.sendMessage(plain(component));
		}

		private String plain(BaseComponent component) {
			StringBuilder text = new StringBuilder(component instanceof TextComponent ? ((TextComponent) component).getText() : "");
			if (component.getClickEvent() != null) {
				text.append('(').append(component.getClickEvent().getValue()).append(')');
			}
			if (component.getExtra() != null) {
				component.getExtra().forEach(extra -> text.append(plain(extra)));
			}
			return text.toString();
		}
	}
}
