// Stand-in for the Bukkit API's Material: the item types that the plugin, its config and the
// stand-in server's console use, with their stack sizes.
package org.bukkit;

public enum Material {
	AIR, STONE, DIRT, COBBLESTONE, DIAMOND, EMERALD, IRON_INGOT, GOLD_NUGGET, GOLD_INGOT, GOLD_BLOCK,
	EMERALD_BLOCK, REDSTONE_BLOCK, LIME_WOOL, BLACK_STAINED_GLASS_PANE, PAPER, BOOK, BARRIER,
	PLAYER_HEAD, ENDER_PEARL(16), DIAMOND_SWORD(1);

	private final int maxStackSize;

	Material() {
		this(64);
	}

	Material(int maxStackSize) {
		this.maxStackSize = maxStackSize;
	}

	public int getMaxStackSize() {
		return maxStackSize;
	}
}
