// Stand-in for the Bukkit API's ItemStack: a type, an amount and the item's meta.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class ItemStack implements Cloneable {

	private final Material type;
	private int amount;
	private ItemMeta meta;

	public ItemStack(Material type) {
		this(type, 1);
	}

	public ItemStack(Material type, int amount) {
		this.type = type;
		this.amount = amount;
	}

	public Material getType() {
		return type;
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public int getMaxStackSize() {
		return type.getMaxStackSize();
	}

	// A copy of the meta; a head has skull meta.
	public ItemMeta getItemMeta() {
		return meta != null ? meta.clone() : type == Material.PLAYER_HEAD ? new SkullMeta() : new ItemMeta();
	}

	public void setItemMeta(ItemMeta meta) {
		this.meta = meta == null ? null : meta.clone();
	}

	// Same type and meta, whatever the amounts.
	public boolean isSimilar(ItemStack other) {
		return other != null && other.type == type && other.getItemMeta().equals(getItemMeta());
	}

	@Override
	public ItemStack clone() {
		try {
			ItemStack copy = (ItemStack) super.clone();
			copy.meta = meta == null ? null : meta.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	@Override
	public String toString() {
		ItemMeta shown = getItemMeta();
		return type + " x" + amount + (shown.getDisplayName() == null ? "" : " \"" + shown.getDisplayName() + "\"")
				+ (shown.getLore() == null ? "" : " " + shown.getLore());
	}
}
