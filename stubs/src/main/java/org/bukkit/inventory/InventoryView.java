// Stand-in for the Bukkit API's InventoryView: an open window above the player's own inventory.
package org.bukkit.inventory;

import org.bukkit.entity.Player;

public class InventoryView {

	private final Inventory top;
	private final Inventory bottom;
	private final Player player;

	public InventoryView(Inventory top, Inventory bottom, Player player) {
		this.top = top;
		this.bottom = bottom;
		this.player = player;
	}

	public Inventory getTopInventory() {
		return top;
	}

	public Inventory getBottomInventory() {
		return bottom;
	}

	public Player getPlayer() {
		return player;
	}

	public String getTitle() {
		return top.getTitle();
	}

	// Raw slots run through the window, then the player's slots 9-35, then the hotbar 0-8.
	public Inventory getInventory(int rawSlot) {
		return rawSlot < top.getSize() ? top : bottom;
	}

	public int convertSlot(int rawSlot) {
		int below = rawSlot - top.getSize();
		return below < 0 ? rawSlot : below < 27 ? below + 9 : below - 27;
	}
}
