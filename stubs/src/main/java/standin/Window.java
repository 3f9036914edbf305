// Part of the stand-in server: what a click or a drag that no listener cancelled does to the open
// window, as the game does it.
package standin;

import java.util.LinkedHashSet;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

final class Window {

	private Window() {
	}

	static void click(Server server, Player player, int rawSlot, ClickType click, int hotbarButton) {
		InventoryView view = player.getOpenInventory();
		if (!player.hasWindowOpen() || rawSlot < 0 || rawSlot >= view.getTopInventory().getSize() + 36) {
			throw new IllegalArgumentException("no raw slot " + rawSlot + " in an open window");
		}
		InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, click);
		server.getPluginManager().callEvent(event);
		// A click whose listeners opened or closed a window is dropped, as the server does.
		if (event.isCancelled() || player.getOpenInventory() != view) {
			return;
		}
		Inventory inventory = view.getInventory(rawSlot);
		int slot = view.convertSlot(rawSlot);
		ItemStack item = inventory.getItem(slot);
		ItemStack cursor = player.getItemOnCursor();
		switch (click) {
			case LEFT:
				// Onto a stack of its kind the cursor adds what fits; otherwise the two swap.
				if (cursor != null && cursor.isSimilar(item)) {
					move(cursor, item, cursor.getAmount());
				} else {
					inventory.setItem(slot, cursor);
					cursor = item;
				}
				break;
			case RIGHT:
				// An empty cursor takes half the stack, rounded up; a full one puts one item down.
				if (cursor == null && item != null) {
					cursor = item.clone();
					cursor.setAmount((item.getAmount() + 1) / 2);
					item.setAmount(item.getAmount() - cursor.getAmount());
					inventory.setItem(slot, item);
				} else if (cursor != null && (item == null || cursor.isSimilar(item))) {
					ItemStack placed = item != null ? item : cursor.clone();
					placed.setAmount(item != null ? item.getAmount() : 0);
					move(cursor, placed, 1);
					inventory.setItem(slot, placed);
				} else if (cursor != null) {
					inventory.setItem(slot, cursor);
					cursor = item;
				}
				break;
			case SHIFT_LEFT:
			case SHIFT_RIGHT:
				// The stack moves to the other inventory of the view, as far as it fits.
				if (item != null) {
					Inventory other = inventory == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
					inventory.setItem(slot, other.addItem(item).get(0));
				}
				break;
			case NUMBER_KEY:
				// The slot swaps with that hotbar slot.
				inventory.setItem(slot, view.getBottomInventory().getItem(hotbarButton));
				view.getBottomInventory().setItem(hotbarButton, item);
				break;
			case DROP:
			case CONTROL_DROP:
				// One item, or with control the whole stack, falls at the player's feet.
				if (item != null) {
					ItemStack dropped = item.clone();
					dropped.setAmount(click == ClickType.DROP ? 1 : item.getAmount());
					item.setAmount(item.getAmount() - dropped.getAmount());
					inventory.setItem(slot, item);
					player.getWorld().dropItemNaturally(player.getLocation(), dropped);
				}
				break;
			case DOUBLE_CLICK:
				// The cursor gathers stacks of its kind from the window, then from the inventory.
				if (cursor == null) {
					break;
				}
				for (Inventory from : List.of(view.getTopInventory(), view.getBottomInventory())) {
					for (int i = 0; i < from.getSize(); i++) {
						ItemStack stack = from.getItem(i);
						if (cursor.isSimilar(stack)) {
							move(stack, cursor, stack.getAmount());
							from.setItem(i, stack);
						}
					}
				}
				break;
			default:
				break;
		}
		player.setItemOnCursor(cursor == null || cursor.getAmount() <= 0 ? null : cursor);
	}

	// A left drag shares the cursor's stack out evenly over the slots, passing over slots that hold
	// another kind of item.
	static void drag(Server server, Player player, List<Integer> rawSlots) {
		ItemStack cursor = player.getItemOnCursor();
		if (!player.hasWindowOpen() || cursor == null) {
			throw new IllegalArgumentException("a drag needs an open window and an item on the cursor");
		}
		// The drag acts on the window that it began in, even one that a listener replaced.
		InventoryView view = player.getOpenInventory();
		InventoryDragEvent event = new InventoryDragEvent(view, new LinkedHashSet<>(rawSlots));
		server.getPluginManager().callEvent(event);
		if (event.isCancelled()) {
			return;
		}
		int each = Math.max(1, cursor.getAmount() / rawSlots.size());
		for (int rawSlot : rawSlots) {
			Inventory inventory = view.getInventory(rawSlot);
			int slot = view.convertSlot(rawSlot);
			ItemStack here = inventory.getItem(slot);
			if (here == null) {
				here = cursor.clone();
				here.setAmount(0);
			}
			if (here.isSimilar(cursor)) {
				move(cursor, here, each);
				inventory.setItem(slot, here);
			}
		}
		player.setItemOnCursor(cursor.getAmount() > 0 ? cursor : null);
	}

	// Moves up to most items from one stack onto a stack of the same kind, as far as it has room.
	private static void move(ItemStack from, ItemStack to, int most) {
		int moved = Math.min(Math.min(most, from.getAmount()), to.getMaxStackSize() - to.getAmount());
		to.setAmount(to.getAmount() + moved);
		from.setAmount(from.getAmount() - moved);
	}
}
