// Stand-in for the Bukkit API's InventoryHolder: what owns an inventory (the plugin passes none).
package org.bukkit.inventory;

public interface InventoryHolder {
}
