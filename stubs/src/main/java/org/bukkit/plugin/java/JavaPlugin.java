// Stand-in for the Bukkit API's JavaPlugin: a plugin loaded from a jar, with its data folder,
// resources, config.yml, commands and logger.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Objects;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Every other method reads the fields that init sets, so init must run first.
 */
public abstract class JavaPlugin implements Plugin {

	private Server server;
	private PluginDescriptionFile description;
	private File dataFolder;
	private URLClassLoader classLoader;
	private Logger logger;
	private FileConfiguration config;

	// Called by the server that loaded the plugin, before onEnable.
	public final void init(Server server, PluginDescriptionFile description, File dataFolder, URLClassLoader classLoader) {
		this.server = server;
		this.description = description;
		this.dataFolder = dataFolder;
		this.classLoader = classLoader;
		this.logger = Logger.getAnonymousLogger();
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				String level = record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ";
				server.print("[" + description.getName() + "] " + level + record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	@Override
	public String getName() {
		return description.getName();
	}

	public Server getServer() {
		return server;
	}

	public PluginDescriptionFile getDescription() {
		return description;
	}

	public File getDataFolder() {
		return dataFolder;
	}

	public Logger getLogger() {
		return logger;
	}

	// A file from the plugin's own jar, or null.
	public InputStream getResource(String filename) {
		try {
			URL url = classLoader.findResource(filename);
			return url == null ? null : url.openStream();
		} catch (IOException e) {
			return null;
		}
	}

	// Copies config.yml from the jar into the data folder unless one is there.
	public void saveDefaultConfig() {
		File file = new File(dataFolder, "config.yml");
		if (file.exists()) {
			return;
		}
		dataFolder.mkdirs();
		try (InputStream in = getResource("config.yml")) {
			// In this stub, a config.yml missing from the jar throws NullPointerException, which
			// passes the IOException catch; Bukkit throws IllegalArgumentException instead.
			Files.copy(Objects.requireNonNull(in, "config.yml is not in the plugin jar"), file.toPath());
		} catch (IOException e) {
			logger.severe("Could not save config.yml: " + e);
		}
	}

	public FileConfiguration getConfig() {
		if (config == null) {
			reloadConfig();
		}
		return config;
	}

	public void reloadConfig() {
		// Unlike Bukkit, no defaults are taken from the jar's config.yml, so a key absent from the
		// saved file reads as unset.
		config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
	}

	public Command getCommand(String name) {
		return server.getCommand(name);
	}
}
