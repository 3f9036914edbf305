// Stand-in for the Bukkit API's World: the stand-in server's one world, where items are dropped.
package org.bukkit;

import org.bukkit.inventory.ItemStack;

public class World {

	private final String name;

	public World(String name) {
		this.name = name;
	}

	public void dropItemNaturally(Location location, ItemStack item) {
		Bukkit.getServer().print("[" + name + "] " + item + " dropped at " + location);
	}
}
