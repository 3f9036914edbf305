// Stand-in for the Bukkit API's ConfigurationSection: nested YAML maps read by dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {

	private final Map<?, ?> values;

	public ConfigurationSection(Map<?, ?> values) {
		this.values = values;
	}

	// The value at a dotted path such as gui.items.info.slot, or null.
	public Object get(String path) {
		Object value = values;
		for (String key : path.split("\\.")) {
			if (!(value instanceof Map)) {
				return null;
			}
			value = ((Map<?, ?>) value).get(key);
		}
		return value;
	}

	// Only the keys of this section itself are given; deep is not supported.
	public Set<String> getKeys(boolean deep) {
		Set<String> keys = new LinkedHashSet<>();
		values.keySet().forEach(key -> keys.add(String.valueOf(key)));
		return keys;
	}

	public boolean isConfigurationSection(String path) {
		return get(path) instanceof Map;
	}

	public ConfigurationSection getConfigurationSection(String path) {
		Object value = get(path);
		return value instanceof Map ? new ConfigurationSection((Map<?, ?>) value) : null;
	}

	public boolean isString(String path) {
		return get(path) instanceof String;
	}

	public String getString(String path) {
		return getString(path, null);
	}

	public String getString(String path, String def) {
		Object value = get(path);
		return value == null || value instanceof Map ? def : value.toString();
	}

	public boolean getBoolean(String path, boolean def) {
		Object value = get(path);
		return value instanceof Boolean ? (Boolean) value : def;
	}

	public boolean isInt(String path) {
		return get(path) instanceof Integer;
	}

	public int getInt(String path) {
		return getInt(path, 0);
	}

	public int getInt(String path, int def) {
		Object value = get(path);
		return value instanceof Number ? ((Number) value).intValue() : def;
	}

	public double getDouble(String path, double def) {
		Object value = get(path);
		return value instanceof Number ? ((Number) value).doubleValue() : def;
	}

	public boolean isList(String path) {
		return get(path) instanceof List;
	}

	// Numbers and number strings in the list; anything else is skipped.
	public List<Integer> getIntegerList(String path) {
		List<Integer> result = new ArrayList<>();
		for (Object value : getList(path)) {
			if (value instanceof Number) {
				result.add(((Number) value).intValue());
			} else if (value instanceof String && ((String) value).trim().matches("-?\\d+")) {
				result.add(Integer.parseInt(((String) value).trim()));
			}
		}
		return result;
	}

	// Strings, numbers and booleans in the list, as text.
	public List<String> getStringList(String path) {
		List<String> result = new ArrayList<>();
		for (Object value : getList(path)) {
			if (value instanceof String || value instanceof Number || value instanceof Boolean) {
				result.add(value.toString());
			}
		}
		return result;
	}

	private List<?> getList(String path) {
		Object value = get(path);
		return value instanceof List ? (List<?>) value : List.of();
	}
}
