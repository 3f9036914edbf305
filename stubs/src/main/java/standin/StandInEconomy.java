// The economy that the stand-in Vault plugin registers: balances kept in memory and set from the
// stand-in server's console. Public, since the plugin calls it by reflection.
package standin;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;

public class StandInEconomy implements Economy {

	private final Map<UUID, Double> balances = new HashMap<>();

	@Override
	public String format(double amount) {
		return String.format(Locale.ROOT, "$%,.2f", amount);
	}

	@Override
	public double getBalance(OfflinePlayer player) {
		return balances.getOrDefault(player.getUniqueId(), 0.0);
	}

	// Refused for a negative amount or one above the balance.
	@Override
	public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
		double balance = getBalance(player);
		if (amount < 0 || amount > balance) {
			return new EconomyResponse(false);
		}
		balances.put(player.getUniqueId(), balance - amount);
		return new EconomyResponse(true);
	}

	@Override
	public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
		if (amount < 0) {
			return new EconomyResponse(false);
		}
		balances.put(player.getUniqueId(), getBalance(player) + amount);
		return new EconomyResponse(true);
	}

	public void setBalance(OfflinePlayer player, double amount) {
		balances.put(player.getUniqueId(), amount);
	}
}
