// The stand-in Minecraft server. It loads a plugin jar as a server does, beside the stand-in
// plugins Vault, PlaceholderAPI and floodgate, and lets console lines play the players. Each line
// is one action and runs one tick after it; the README lists the lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.geysermc.floodgate.api.FloodgateApi;

/**
 * Only one plugin jar is loaded. The Vault, PlaceholderAPI and floodgate entries are bare names in
 * the plugin manager with no code of their own; the only service behind them is the economy
 * registered for Vault.
 */
public class StandInServer {

	private static final Map<String, ClickType> CLICKS = Map.of("left", ClickType.LEFT, "right", ClickType.RIGHT,
			"shift", ClickType.SHIFT_LEFT, "shift-right", ClickType.SHIFT_RIGHT, "double", ClickType.DOUBLE_CLICK,
			"number", ClickType.NUMBER_KEY, "drop", ClickType.DROP, "ctrl-drop", ClickType.CONTROL_DROP);

	private final Server server;
	private final StandInEconomy economy = new StandInEconomy();
	private final URLClassLoader loader;
	private final JavaPlugin plugin;
	private boolean stopped;

	// Usage: java -jar standin-server.jar [--no-vault] [--no-placeholderapi] [--no-floodgate] <plugin.jar>
	// The server's folder is the working directory; the plugin's data goes to plugins/<name>/.
	public static void main(String[] args) throws Exception {
		PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
		List<String> without = new ArrayList<>();
		File jar = null;
		for (String arg : args) {
			if (arg.startsWith("--no-")) {
				without.add(arg.substring(5).toLowerCase(Locale.ROOT));
			} else {
				jar = new File(arg);
			}
		}
		if (jar == null) {
			out.println("Usage: java -jar standin-server.jar [--no-vault] [--no-placeholderapi] [--no-floodgate] <plugin.jar>");
			System.exit(2);
		}
		StandInServer server = new StandInServer(new File("."), jar, without, out::println);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			out.println("> " + line);
			if (!server.line(line)) {
				return;
			}
		}
		server.stop();
	}

	// Starts the server in a folder, with the stand-in plugins whose lower-case names are not left
	// out, and enables the plugin from its jar.
	public StandInServer(File folder, File pluginJar, Collection<String> without, Consumer<String> output) throws Exception {
		server = new Server(output);
		Bukkit.setServer(server);
		PlaceholderAPI.unregisterAll();
		FloodgateApi.start();
		for (String name : List.of("Vault", "PlaceholderAPI", "floodgate")) {
			if (!without.contains(name.toLowerCase(Locale.ROOT))) {
				Plugin standIn = () -> name;
				server.getPluginManager().addPlugin(standIn);
				server.print("[Server] Enabling stand-in " + name);
			}
		}
		if (server.getPluginManager().getPlugin("Vault") != null) {
			server.getServicesManager().register(Economy.class, economy, server.getPluginManager().getPlugin("Vault"));
		}
		loader = new PluginClassLoader(pluginJar, getClass().getClassLoader());
		PluginDescriptionFile description;
		// A jar without plugin.yml fails here with NullPointerException, where Bukkit reports an
		// invalid plugin description.
		try (InputStream in = loader.findResource("plugin.yml").openStream()) {
			description = new PluginDescriptionFile(in);
		}
		// Bukkit checks that the main class extends JavaPlugin and reports an invalid plugin if it
		// does not; here the cast throws ClassCastException instead.
		plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
		plugin.init(server, description, new File(folder, "plugins/" + description.getName()), loader);
		server.registerDescription(description);
		server.getPluginManager().addPlugin(plugin);
		server.print("[Server] Enabling " + description.getName() + " v" + description.getVersion());
		// A throw from onEnable leaves the constructor and main uncaught, whereas a Bukkit server
		// catches and logs an error from a plugin's onEnable.
		plugin.onEnable();
	}

	// Runs one console line, then ticks; false once the server has stopped.
	public boolean line(String line) {
		String[] words = line.trim().split("\\s+");
		int ticks = 1;
		try {
			switch (words[0]) {
				case "":
					break;
				case "stop":
					stop();
					return false;
				case "join":
					join(words);
					break;
				case "quit":
					online(words[1]).quit();
					break;
				case "tab":
					online(words[1]).sendMessage("tab: " + String.join(", ", server.tabComplete(online(words[1]), rest(line, 2).replaceFirst("^/", ""))));
					break;
				case "click":
					ClickType click = words.length > 3 ? CLICKS.get(words[3]) : ClickType.LEFT;
					if (click == null) {
						throw new IllegalArgumentException("clicks are " + CLICKS.keySet());
					}
					Window.click(server, online(words[1]), Integer.parseInt(words[2]), click, click == ClickType.NUMBER_KEY ? Integer.parseInt(words[4]) : -1);
					break;
				case "drag":
					List<Integer> slots = new ArrayList<>();
					for (int i = 2; i < words.length; i++) {
						slots.add(Integer.parseInt(words[i]));
					}
					Window.drag(server, online(words[1]), slots);
					break;
				case "close":
					online(words[1]).closeInventory();
					break;
				case "view":
					Player viewer = online(words[1]);
					if (viewer.hasWindowOpen()) {
						show(viewer, "window \"" + viewer.getOpenInventory().getTitle() + "\"", viewer.getOpenInventory().getTopInventory());
					} else {
						viewer.sendMessage("no window open");
					}
					break;
				case "inv":
					Player owner = online(words[1]);
					show(owner, "inventory" + (owner.getItemOnCursor() == null ? "" : ", cursor " + owner.getItemOnCursor()), owner.getInventory());
					break;
				case "give":
					online(words[1]).give(new ItemStack(Material.valueOf(words[2].toUpperCase(Locale.ROOT)), words.length > 3 ? Integer.parseInt(words[3]) : 1));
					break;
				case "tick":
					ticks = words.length > 1 ? Integer.parseInt(words[1]) : 1;
					break;
				case "money":
				case "balance":
					Player account = known(words[1]);
					needs("Vault");
					if (words[0].equals("money")) {
						economy.setBalance(account, Double.parseDouble(words[2]));
					}
					server.print("[Vault] " + account.getName() + " has " + economy.format(economy.getBalance(account)));
					break;
				case "papi":
					needs("PlaceholderAPI");
					server.print("[PlaceholderAPI] " + PlaceholderAPI.setPlaceholders(known(words[1]), rest(line, 2)));
					break;
				case "form":
					if (!FloodgateApi.getInstance().answerForm(online(words[1]).getUniqueId(), rest(line, 2).trim())) {
						server.print("[Server] " + words[1] + " has no form open");
					}
					break;
				default:
					if (line.startsWith("/")) {
						server.dispatchCommand(server.getConsoleSender(), line.substring(1).trim());
					} else if (words[0].endsWith(":")) {
						act(online(words[0].substring(0, words[0].length() - 1)), rest(line, 1).trim());
					} else {
						server.print("[Server] Unknown line: " + line);
					}
			}
		} catch (RuntimeException e) {
			server.print("[Server] Cannot do \"" + line.trim() + "\": " + e.getMessage());
		}
		for (int i = 0; i < ticks; i++) {
			server.getScheduler().tick();
		}
		return true;
	}

	// Disables the plugin; later lines are not run.
	public void stop() {
		if (!stopped) {
			stopped = true;
			server.print("[Server] Disabling " + plugin.getName());
			// stopped is already set, so a throw from onDisable is not retried; Bukkit catches and
			// logs errors from onDisable.
			plugin.onDisable();
			try {
				loader.close();
			} catch (IOException e) {
				server.error("Cannot close the plugin jar", e);
			}
		}
	}

	// join <name> [op] [bedrock] [x y z]
	private void join(String[] words) {
		List<Double> position = new ArrayList<>();
		for (int i = 2; i < words.length; i++) {
			if (!words[i].equals("op") && !words[i].equals("bedrock")) {
				position.add(Double.parseDouble(words[i]));
			}
		}
		while (position.size() < 3) {
			position.add(position.size() == 1 ? 64.0 : 0.0);
		}
		List<String> flags = List.of(words).subList(2, words.length);
		Player player = server.join(words[1], flags.contains("op"), new Location(server.getWorld(), position.get(0), position.get(1), position.get(2)));
		if (flags.contains("bedrock")) {
			FloodgateApi.getInstance().addBedrockPlayer(player.getUniqueId());
		}
	}

	// A player types a command, or a chat line that reaches everyone unless a listener cancels it.
	private void act(Player player, String text) {
		if (text.startsWith("/")) {
			server.dispatchCommand(player, text.substring(1));
			return;
		}
		PlayerChatEvent event = new PlayerChatEvent(player, text);
		server.getPluginManager().callEvent(event);
		if (!event.isCancelled()) {
			server.getOnlinePlayers().forEach(other -> other.sendMessage("<" + player.getName() + "> " + event.getMessage()));
		}
	}

	private void show(Player player, String heading, Inventory inventory) {
		player.sendMessage(heading);
		for (int slot = 0; slot < inventory.getSize(); slot++) {
			if (inventory.getItem(slot) != null) {
				player.sendMessage("  " + slot + ": " + inventory.getItem(slot));
			}
		}
	}

	private Player known(String name) {
		Player player = server.getKnownPlayer(name);
		if (player == null) {
			throw new IllegalArgumentException(name + " has never joined");
		}
		return player;
	}

	private Player online(String name) {
		Player player = known(name);
		if (!player.isOnline()) {
			throw new IllegalArgumentException(name + " is not online");
		}
		return player;
	}

	private void needs(String standIn) {
		if (server.getPluginManager().getPlugin(standIn) == null) {
			throw new IllegalStateException(standIn + " is not running");
		}
	}

	// The line after its first words, as typed.
	private static String rest(String line, int words) {
		Matcher matcher = Pattern.compile("^\\s*(\\S+\\s+){" + words + "}").matcher(line);
		return matcher.find() ? line.substring(matcher.end()) : "";
	}

	// Finds the plugin's classes in its jar before the server's, as a plugin's class loader does.
	private static final class PluginClassLoader extends URLClassLoader {

		private PluginClassLoader(File jar, ClassLoader parent) throws MalformedURLException {
			super(new URL[] {jar.toURI().toURL()}, parent);
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			synchronized (getClassLoadingLock(name)) {
				Class<?> loaded = findLoadedClass(name);
				if (loaded != null) {
					return loaded;
				}
				try {
					return findClass(name);
				} catch (ClassNotFoundException e) {
					return super.loadClass(name, resolve);
				}
			}
		}
	}
}
