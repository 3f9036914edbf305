// Stand-in for the Bukkit API's YamlConfiguration: a YAML file read through SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

	private YamlConfiguration(Map<?, ?> values) {
		super(values);
	}

	// A missing or unreadable file gives an empty configuration, and the error is logged.
	public static YamlConfiguration loadConfiguration(File file) {
		try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			Object values = new Yaml().load(reader);
			return new YamlConfiguration(values instanceof Map ? (Map<?, ?>) values : new LinkedHashMap<>());
		} catch (IOException | RuntimeException e) {
			Bukkit.getServer().print("[Server] Cannot load " + file + ": " + e);
			return new YamlConfiguration(new LinkedHashMap<>());
		}
	}
}
