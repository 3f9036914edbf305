// Stand-in for the Bukkit API's InventoryDragEvent: the cursor's stack spread over raw slots.
package org.bukkit.event.inventory;

import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/**
 * Keeps only the raw slots, not the new items or cursors that Bukkit's event carries.
 */
public class InventoryDragEvent extends Event {

	private final InventoryView view;
	private final Set<Integer> rawSlots;
	private boolean cancelled;

	public InventoryDragEvent(InventoryView view, Set<Integer> rawSlots) {
		this.view = view;
		this.rawSlots = rawSlots;
	}

	public Player getWhoClicked() {
		return view.getPlayer();
	}

	public Inventory getInventory() {
		return view.getTopInventory();
	}

	public Set<Integer> getRawSlots() {
		return rawSlots;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
}
