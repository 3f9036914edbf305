// Stand-in for the Bukkit API's InventoryClickEvent: a click on a raw slot of an open window.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Keeps no slot type, so a click outside the window (raw slot -999) makes getCurrentItem throw,
 * where Bukkit gives null.
 */
public class InventoryClickEvent extends Event {

	private final InventoryView view;
	private final int rawSlot;
	private final ClickType click;
	private boolean cancelled;

	public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) {
		this.view = view;
		this.rawSlot = rawSlot;
		this.click = click;
	}

	public Player getWhoClicked() {
		return view.getPlayer();
	}

	public InventoryView getView() {
		return view;
	}

	public Inventory getInventory() {
		return view.getTopInventory();
	}

	public int getRawSlot() {
		return rawSlot;
	}

	// The slot's index within the inventory that holds it.
	public int getSlot() {
		return view.convertSlot(rawSlot);
	}

	public ClickType getClick() {
		return click;
	}

	public boolean isShiftClick() {
		return click == ClickType.SHIFT_LEFT || click == ClickType.SHIFT_RIGHT;
	}

	public ItemStack getCurrentItem() {
		return view.getInventory(rawSlot).getItem(getSlot());
	}

	public ItemStack getCursor() {
		return view.getPlayer().getItemOnCursor();
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
}
