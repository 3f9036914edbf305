package com.ixnedex;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Keeps each player's trade-request toggle in database.db, an SQLite file in the plugin's data
 * folder, so it outlives a restart. A player with no stored row has requests enabled.
 */
public class DatabaseManager {

	private final IxneDex plugin;
	private Connection connection;

	public DatabaseManager(IxneDex plugin) {
		this.plugin = plugin;
	}

	public void initialize() {
		File file = new File(plugin.getDataFolder(), "database.db");
		try {
			plugin.getDataFolder().mkdirs();
			connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
			try (Statement statement = connection.createStatement()) {
				statement.executeUpdate("CREATE TABLE IF NOT EXISTS trade_toggles (uuid TEXT PRIMARY KEY, enabled INTEGER NOT NULL)");
			}
		} catch (SQLException e) {
			plugin.getLogger().severe("Could not open the database " + file + ": " + e.getMessage());
		}
	}

	/**
	 * Read from the database on every call, so it also answers for offline players. A failed read
	 * counts as enabled.
	 */
	public synchronized boolean isTradeToggleEnabled(UUID playerId) {
		try (PreparedStatement statement = connection.prepareStatement("SELECT enabled FROM trade_toggles WHERE uuid = ?")) {
			statement.setString(1, playerId.toString());
			try (ResultSet result = statement.executeQuery()) {
				return !result.next() || result.getBoolean(1);
			}
		} catch (SQLException e) {
			plugin.getLogger().warning("Could not read the trade toggle: " + e.getMessage());
			return true;
		}
	}

	/**
	 * Writes at once on the calling thread. The future is complete when returned, or has failed
	 * when the write did, so actions chained on it run only after a stored change.
	 */
	public synchronized CompletableFuture<Void> setTradeToggle(UUID playerId, boolean enabled) {
		try (PreparedStatement statement = connection.prepareStatement("INSERT OR REPLACE INTO trade_toggles (uuid, enabled) VALUES (?, ?)")) {
			statement.setString(1, playerId.toString());
			statement.setBoolean(2, enabled);
			statement.executeUpdate();
			return CompletableFuture.completedFuture(null);
		} catch (SQLException e) {
			plugin.getLogger().warning("Could not save the trade toggle: " + e.getMessage());
			return CompletableFuture.failedFuture(e);
		}
	}

	public synchronized void close() {
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (SQLException e) {
			plugin.getLogger().warning("Could not close the database: " + e.getMessage());
		}
	}
}
