// Stand-in for the Bukkit API's SkullMeta: a head's meta, with the player whose head it is.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.OfflinePlayer;

public class SkullMeta extends ItemMeta {

	private OfflinePlayer owningPlayer;

	public void setOwningPlayer(OfflinePlayer owner) {
		this.owningPlayer = owner;
	}

	@Override
	protected List<Object> state() {
		List<Object> state = new ArrayList<>(super.state());
		state.add(owningPlayer == null ? null : owningPlayer.getUniqueId());
		return state;
	}
}
