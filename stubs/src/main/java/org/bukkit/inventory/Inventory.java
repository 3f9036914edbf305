// Stand-in for the Bukkit API's Inventory: numbered slots holding item stacks, for a chest window
// and for a player's own 36 slots (0-8 the hotbar).
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;

public class Inventory {

	private final ItemStack[] items;
	private final String title;

	public Inventory(int size, String title) {
		this.items = new ItemStack[size];
		this.title = title;
	}

	public int getSize() {
		return items.length;
	}

	public String getTitle() {
		return title;
	}

	// The stack in the slot itself, so changing it changes the inventory; null when empty.
	public ItemStack getItem(int slot) {
		return items[slot];
	}

	// Keeps a copy of the stack; null or air empties the slot.
	public void setItem(int slot, ItemStack item) {
		items[slot] = item == null || item.getType() == Material.AIR || item.getAmount() <= 0 ? null : item.clone();
	}

	// Fills stacks of the same kind first, then empty slots, in slot order. What does not fit
	// comes back, keyed by the index of the argument.
	public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
		HashMap<Integer, ItemStack> leftover = new HashMap<>();
		for (int i = 0; i < stacks.length; i++) {
			ItemStack rest = stacks[i].clone();
			for (int pass = 0; pass < 2 && rest.getAmount() > 0; pass++) {
				for (int slot = 0; slot < items.length && rest.getAmount() > 0; slot++) {
					if (pass == 0 ? rest.isSimilar(items[slot]) : items[slot] == null) {
						if (items[slot] == null) {
							items[slot] = rest.clone();
							items[slot].setAmount(0);
						}
						int moved = Math.min(rest.getAmount(), items[slot].getMaxStackSize() - items[slot].getAmount());
						items[slot].setAmount(items[slot].getAmount() + moved);
						rest.setAmount(rest.getAmount() - moved);
					}
				}
			}
			if (rest.getAmount() > 0) {
				leftover.put(i, rest);
			}
		}
		return leftover;
	}
}
