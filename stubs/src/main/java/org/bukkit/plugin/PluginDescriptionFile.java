// Stand-in for the Bukkit API's PluginDescriptionFile: a plugin's plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Bukkit rejects a plugin.yml that lacks name, main or version, but this stub loads any map, and a
 * missing key reads as the text "null".
 */
public class PluginDescriptionFile {

	private final Map<String, Object> yaml;

	public PluginDescriptionFile(InputStream in) {
		this.yaml = new Yaml().load(in);
	}

	public String getName() {
		return String.valueOf(yaml.get("name"));
	}

	public String getMain() {
		return String.valueOf(yaml.get("main"));
	}

	public String getVersion() {
		return String.valueOf(yaml.get("version"));
	}

	// The author, if one is named, then the authors list.
	public List<String> getAuthors() {
		List<String> authors = new ArrayList<>();
		if (yaml.get("author") != null) {
			authors.add(yaml.get("author").toString());
		}
		if (yaml.get("authors") instanceof List) {
			((List<?>) yaml.get("authors")).forEach(author -> authors.add(String.valueOf(author)));
		}
		return authors;
	}

	@SuppressWarnings("unchecked")
	public Map<String, Map<String, Object>> getCommands() {
		return (Map<String, Map<String, Object>>) yaml.getOrDefault("commands", Map.of());
	}

	@SuppressWarnings("unchecked")
	public Map<String, Map<String, Object>> getPermissions() {
		return (Map<String, Map<String, Object>>) yaml.getOrDefault("permissions", Map.of());
	}
}
