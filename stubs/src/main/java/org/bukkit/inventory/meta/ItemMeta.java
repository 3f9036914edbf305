// Stand-in for the Bukkit API's ItemMeta: an item's name, lore, enchantments, flags and model data.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;

/**
 * Bukkit's ItemMeta is an interface, but this stub is a concrete class.
 */
public class ItemMeta implements Cloneable {

	private String displayName;
	private List<String> lore;
	private Map<Enchantment, Integer> enchants = new HashMap<>();
	private Set<ItemFlag> flags = new HashSet<>();
	private Integer customModelData;

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String name) {
		this.displayName = name;
	}

	public List<String> getLore() {
		return lore == null ? null : new ArrayList<>(lore);
	}

	public void setLore(List<String> lore) {
		this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
	}

	/**
	 * This stub stores any level and always returns true, ignoring ignoreLevelRestriction; Bukkit
	 * refuses an out-of-range level unless that flag is set.
	 */
	public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
		enchants.put(enchantment, level);
		return true;
	}

	public void addItemFlags(ItemFlag... itemFlags) {
		flags.addAll(Arrays.asList(itemFlags));
	}

	public void setCustomModelData(Integer data) {
		this.customModelData = data;
	}

	// Everything that makes two metas equal, so that their stacks may merge.
	protected List<Object> state() {
		return Arrays.asList(displayName, lore, enchants, flags, customModelData);
	}

	@Override
	public boolean equals(Object other) {
		return other != null && other.getClass() == getClass() && ((ItemMeta) other).state().equals(state());
	}

	@Override
	public int hashCode() {
		return state().hashCode();
	}

	@Override
	public ItemMeta clone() {
		try {
			ItemMeta copy = (ItemMeta) super.clone();
			copy.enchants = new HashMap<>(enchants);
			copy.flags = new HashSet<>(flags);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
