/*
 * Runs a two-player trading window on a Bukkit server. A player sends a request that is stored
 * under its target; once the target accepts, both get a chest-style window built from the
 * configuration, in which each owns one side of slots and sees the partner's items mirrored on the
 * other side. Click, drag, close and chat listeners control which slots may change, clear both
 * acceptances on any change, and rebuild or reopen the windows a tick later. When both accept,
 * items and any offered money move across, and money goes through a Vault economy provider reached
 * only by reflection. Shared state lives in three maps: pending requests by target, active trades
 * under both participants, and players typing a custom amount; both ending paths remove both trade
 * entries.
 */
package com.ixnedex;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Acts both as the plugin entry point and as the listener it registers for itself, so every
 * handler reads and writes the same maps and configuration fields.
 */
public class IxneDex extends JavaPlugin implements Listener {
    /**
     * Holds the Vault economy provider once setupEconomy finds one, or null otherwise; each money
     * helper looks up its method on this object by name at call time.
     */
    private Object econ = null; // Using Object to avoid direct Vault dependency
    private boolean vaultAvailable = false; // Track if Vault is available
    /**
     * Reassigned by reloadPluginConfig; isEconomyEnabled, createGuiItem and the custom-item
     * lookups read it on every call rather than through the cached fields below.
     */
    private FileConfiguration config;
    private String guiTitle;
    private int inventorySize;
    /**
     * Slot numbers of the left and right item areas; playerGetsLeftSide picks the one each player
     * owns in their own window, and syncInventories pairs the two lists by index.
     */
    private List<Integer> leftSlots;
    private List<Integer> rightSlots;
    /**
     * Button slot lists, each filled by getSlotList, so a config entry may hold one number or a
     * list.
     */
    private List<Integer> selfWaitingSlots;
    private List<Integer> selfConfirmSlots;
    private List<Integer> otherWaitingSlots;
    private List<Integer> otherConfirmSlots;
    private List<Integer> addMoneySlots;
    private List<Integer> infoSlots;
    private List<Integer> dividerSlots;
    /**
     * acceptMaterial, declineMaterial, dividerMaterial and the matching names are read only by
     * createTradeInventoryForTest; live windows build their buttons from the configuration through
     * createGuiItem.
     */
    private Material acceptMaterial;
    private Material declineMaterial;
    private Material dividerMaterial;
    private Material addMoneyMaterial;
    private String acceptName;
    private String declineName;
    private String dividerName;
    private String addMoneyName;
    private DatabaseManager databaseManager;
    private MessageManager messageManager;
    private List<String> addMoneyLore;
    /**
     * When true, each player owns leftSlots in their own window and sees the partner in
     * rightSlots; the setting is the same for both players, so both own the same side of their own
     * windows.
     */
    private boolean playerGetsLeftSide;
    /**
     * Largest distance in blocks allowed between the two players, both when a request is sent and
     * when it is accepted; 0 or less turns the check off.
     */
    private double maxTradeDistance;

    /**
     * Pending requests keyed by the target's UUID, so a target holds at most one request and a
     * newer sender replaces an older one.
     */
    private HashMap<UUID, TradeRequest> tradeRequests = new HashMap<>();
    /**
     * Each trade is stored twice, under both participants' UUIDs, as the same object; a lookup
     * from either player finds it, and ending a trade must remove both keys.
     */
    private HashMap<UUID, ActiveTrade> activeTrades = new HashMap<>();
    /**
     * Players whose next chat line is read as a custom money amount; the entry is removed as soon
     * as a line arrives and put back when that line is rejected.
     */
    private HashMap<UUID, Boolean> awaitingCustomAmount = new HashMap<>();
    /**
     * Stays null unless Floodgate is loaded; every Bedrock branch checks for null before asking
     * whether a player is a Bedrock player.
     */
    private BedrockFormManager bedrockFormManager;

    /**
     * Order matters: the message and database managers exist before anything can send a message,
     * and economy is resolved before commands and listeners are registered, so no window or money
     * menu can be built while econ is still unset.
     */
    public void onEnable() {
        // Save default config if it doesn't exist
        saveDefaultConfig();
        config = getConfig();
        
        // Initialize MessageManager first
        messageManager = new MessageManager(this);
        
        // Initialize database
        databaseManager = new DatabaseManager(this);
        databaseManager.initialize();
        
        // Check if economy is enabled in config
        boolean economyEnabled = config.getBoolean("economy.enabled", true);
        // Vault is only looked up when the config allows money; with the flag off, econ stays null
        // and isEconomyEnabled returns false even if Vault is installed.
        if (economyEnabled) {
            if (!setupEconomy()) {
                getLogger().info("Vault not found or economy not available. Money features will be disabled.");
                econ = null;
                vaultAvailable = false;
            } else {
                getLogger().info("Vault economy integration enabled!");
                vaultAvailable = true;
            }
        } else {
            getLogger().info("Economy integration disabled in configuration.");
            econ = null;
            vaultAvailable = false;
        }
        
        // Load config values
        loadConfig();
        
        // Register /trade command
        getCommand("trade").setExecutor(new TradeCommand(this));
        getCommand("trade").setTabCompleter(new TradeCommand(this));
        
        // Register IxneDex command
        getCommand("ixnedex").setExecutor(new IxneDexCommand(this));
        
        // Registers every @EventHandler in this class, including two click handlers:
        // onInventoryClick acts only when the top window is the clicker's trade window, and
        // onMoneyMenuClick only when the view carries the money menu title, so each ignores the
        // other's windows.
        getServer().getPluginManager().registerEvents(this, this);
        
        // Register PlaceholderAPI expansion if available
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new IxneDexPlaceholders(this).register();
            getLogger().info("PlaceholderAPI expansion registered!");
        }
        
        // Register Bedrock support if Floodgate is available
        if (getServer().getPluginManager().getPlugin("floodgate") != null) {
            // Turns on the form paths in sendClickableTradeRequest, onInventoryClick and the money
            // menu for players the manager reports as Bedrock players.
            this.bedrockFormManager = new BedrockFormManager(this);
            getLogger().info("Floodgate detected! Bedrock form support enabled.");
        } else {
            getLogger().info("Floodgate not found. Bedrock form support disabled.");
        }
        
        getLogger().info("IxneDex has been enabled!");
    }

    public void onDisable() {
        // Cancel all active trades and return items; each trade is mapped under both players, so cancel it once
        for (ActiveTrade trade : new HashSet<>(activeTrades.values())) {
            trade.cancelTrade("Plugin is shutting down");
        }
        
        // Close database connection
        if (databaseManager != null) {
            databaseManager.close();
        }
        
        getLogger().info("IxneDex has been disabled!");
    }

    /**
     * Finds the registered Vault Economy service by class name and stores its provider in econ;
     * returns false when Vault is absent, no provider is registered or any reflective step throws,
     * and onEnable then clears the fields.
     */
    private boolean setupEconomy() {
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            return false;
        }
        
        try {
            // Use reflection to avoid direct dependency on Vault classes
            Class<?> economyClass = Class.forName("net.milkbowl.vault.economy.Economy");
            // getRegistration returns a RegisteredServiceProvider or null; it is held as Object,
            // so its getProvider method is called by reflection.
            Object rsp = getServer().getServicesManager().getRegistration(economyClass);
            if (rsp == null) {
                return false;
            }
            // Get the provider object from the RegisteredServiceProvider
            Method getProvider = rsp.getClass().getMethod("getProvider");
            econ = getProvider.invoke(rsp);
            return econ != null;
        } catch (Exception e) {
            getLogger().warning("Failed to setup Vault economy: " + e.getMessage());
            return false;
        }
    }

    /**
     * Copies configuration values into fields. A material name that is not an exact Material
     * constant makes Material.valueOf throw IllegalArgumentException, which aborts the enable or
     * reload that called this method.
     */
    private void loadConfig() {
        // GUI Settings
        guiTitle = ChatColor.translateAlternateColorCodes('&', config.getString("gui.title", "&8IxneDex"));
        inventorySize = config.getInt("gui.size", 54);
        // getIntegerList gives an empty list for a missing key, which leaves that side with no
        // usable trade slots.
        leftSlots = config.getIntegerList("gui.left-slots");
        rightSlots = config.getIntegerList("gui.right-slots");

        // Load individual item slots
        selfWaitingSlots = getSlotList("gui.items.self-waiting-trade.slot");
        selfConfirmSlots = getSlotList("gui.items.self-confirm-trade.slot");
        otherWaitingSlots = getSlotList("gui.items.other-waiting-trade.slot");
        otherConfirmSlots = getSlotList("gui.items.other-confirm-trade.slot");
        addMoneySlots = getSlotList("gui.items.add-money.slot");
        infoSlots = getSlotList("gui.items.info.slot");
        dividerSlots = getSlotList("gui.items.divider.slot");
        
        // Player side setting
        playerGetsLeftSide = config.getBoolean("gui.player-gets-left-side", true);
        
        // Load trade distance limit
        maxTradeDistance = config.getDouble("trade-min-distance", 0.0);

        // Item Settings
        acceptMaterial = Material.valueOf(config.getString("gui.items.self-waiting-trade.material", "EMERALD_BLOCK"));
        declineMaterial = Material.valueOf(config.getString("gui.items.other-waiting-trade.material", "REDSTONE_BLOCK"));
        dividerMaterial = Material.valueOf(config.getString("gui.items.divider.material", "BLACK_STAINED_GLASS_PANE"));
        addMoneyMaterial = Material.valueOf(config.getString("gui.items.add-money.material", "GOLD_INGOT"));
        acceptName = ChatColor.translateAlternateColorCodes('&', config.getString("gui.items.self-waiting-trade.name", "&aAccept Trade"));
        declineName = ChatColor.translateAlternateColorCodes('&', config.getString("gui.items.other-waiting-trade.name", "&cWaiting for player"));
        dividerName = ChatColor.translateAlternateColorCodes('&', config.getString("gui.items.divider.name", " "));
        addMoneyName = ChatColor.translateAlternateColorCodes('&', config.getString("gui.items.add-money.name", "&6Add Money"));
        
        // Load add money lore
        addMoneyLore = new ArrayList<>();
        for (String line : config.getStringList("gui.items.add-money.lore")) {
            addMoneyLore.add(ChatColor.translateAlternateColorCodes('&', line));
        }
    }

    /**
     * Accepts both "slot: 49" and "slot: [45, 46]"; the first becomes [49]. A missing key or any
     * other value type gives an empty list, so that item is not placed and its clicks are not
     * recognised.
     */
    private List<Integer> getSlotList(String path) {
        if (config.isList(path)) {
            return config.getIntegerList(path);
        } else if (config.isInt(path)) {
            List<Integer> slots = new ArrayList<>();
            slots.add(config.getInt(path));
            return slots;
        } else {
            return new ArrayList<>();
        }
    }

    // Helper method to format money using Vault API
    public String formatMoney(double amount) {
        if (!isEconomyEnabled()) {
            return "0";
        }
        try {
            Method format = econ.getClass().getMethod("format", double.class);
            return (String) format.invoke(econ, amount);
        } catch (Exception e) {
            getLogger().warning("Failed to format money: " + e.getMessage());
            return String.valueOf(amount);
        }
    }

    // Helper method to check if economy is enabled
    public boolean isEconomyEnabled() {
        // Reads the flag from the current config object on each call, so changing economy.enabled
        // takes effect after a reload; with the flag on, money still stays off while econ is null.
        return config.getBoolean("economy.enabled", true) && econ != null;
    }

    /**
     * Trades are cancelled before loadConfig runs, so endTrade returns items from the slot lists
     * the open windows were built with; new slot lists read afterwards could point at other slots.
     */
    public void reloadPluginConfig() {
        // Cancel all active trades before reloading configuration
        // This prevents inconsistencies between old and new configuration
        // Each trade is mapped under both players, so cancel it once
        if (!activeTrades.isEmpty()) {
            getLogger().info("Cancelling " + activeTrades.size() + " active trades due to configuration reload...");
            for (ActiveTrade trade : new HashSet<>(activeTrades.values())) {
                trade.cancelTrade("Configuration is being reloaded");
            }
        }
        
        // Clear all trade requests and related data
        tradeRequests.clear();
        // Pending requests are dropped without a message; their expiry tasks still fire later but
        // find no matching entry and send nothing.
        awaitingCustomAmount.clear();
        
        // Reload config files
        reloadConfig();
        config = getConfig();
        
        // Reload messages
        messageManager.reloadMessages();
        
        // Reload all other configuration values
        loadConfig();
        
        getLogger().info("Configuration reloaded successfully!");
    }

    /**
     * Public twin of getBalance: asks the provider for getBalance(OfflinePlayer) by reflection and
     * returns 0.0 when economy is off or the call fails, so callers cannot tell an empty account
     * from an error.
     */
    public double getPlayerBalance(Player player) {
        if (!isEconomyEnabled()) {
            return 0.0;
        }
        try {
            Method getBalance = econ.getClass().getMethod("getBalance", OfflinePlayer.class);
            return (double) getBalance.invoke(econ, player);
        } catch (Exception e) {
            getLogger().warning("Failed to get balance: " + e.getMessage());
            return 0.0;
        }
    }

    /**
     * Shared ending path for cancelling, closing a window and quitting. Each participant the
     * server still returns gets back the items in their own slots of their own window, then the
     * windows close and both map entries go. Offered money is only withdrawn in completeTrade, so
     * no refund is needed here.
     */
    private void endTrade(ActiveTrade trade, String reason) {
        Player p1 = Bukkit.getPlayer(trade.getPlayerOne());
        Player p2 = Bukkit.getPlayer(trade.getPlayerTwo());

        // Return items to players
        if (p1 != null) {
            // Items are read from the window but not removed from it; they are handed back once
            // because the window is dropped when the map entries go below.
            returnItemsToPlayer(p1, trade.getPlayerOneInventory());
            // Only notify about money if there was money involved and economy is enabled
            if (isEconomyEnabled() && trade.getPlayerOneMoney() > 0 && !messageManager.getRawMessage("money-not-withdrawn").isEmpty()) {
                messageManager.sendMessage(p1, "money-not-withdrawn", Placeholder.unparsed("amount", format(trade.getPlayerOneMoney())));
            }
            if (p1.isOnline()) {
                // Closing fires onInventoryClose while the trade is still mapped; that handler's
                // deferred task runs next tick, finds the entries removed below, and does nothing.
                p1.closeInventory();
            }
        }
        
        if (p2 != null) {
            returnItemsToPlayer(p2, trade.getPlayerTwoInventory());
            // Only notify about money if there was money involved and economy is enabled
            if (isEconomyEnabled() && trade.getPlayerTwoMoney() > 0 && !messageManager.getRawMessage("money-not-withdrawn").isEmpty()) {
                messageManager.sendMessage(p2, "money-not-withdrawn", Placeholder.unparsed("amount", format(trade.getPlayerTwoMoney())));
            }
            if (p2.isOnline()) {
                p2.closeInventory();
            }
        }

        // Notify players
        if (p1 != null && p1.isOnline()) {
            // Only send message if it's not empty (means it was configured)
            if (!messageManager.getRawMessage("trade-ended").isEmpty()) {
                messageManager.sendMessage(p1, "trade-ended", Placeholder.unparsed("reason", reason));
            }
            // Clears a pending custom-amount prompt, so the player's next chat line is sent
            // normally.
            awaitingCustomAmount.remove(p1.getUniqueId());
        }
        
        if (p2 != null && p2.isOnline()) {
            // Only send message if it's not empty (means it was configured)
            if (!messageManager.getRawMessage("trade-ended").isEmpty()) {
                messageManager.sendMessage(p2, "trade-ended", Placeholder.unparsed("reason", reason));
            }
            awaitingCustomAmount.remove(p2.getUniqueId());
        }

        // Remove trade from active trades
        activeTrades.remove(trade.getPlayerOne());
        // These removals stop the deferred close task and any pending click or drag task from
        // acting on this trade again, since each of them checks the map first.
        activeTrades.remove(trade.getPlayerTwo());
    }

    // Trade request methods
    public void sendTradeRequest(Player sender, Player target) {
        // Check if target has trade requests enabled
        if (!databaseManager.isTradeToggleEnabled(target.getUniqueId())) {
            // The checks run in this order and the first failure messages the sender and stops:
            // target's toggle, sender already trading, target already trading, distance, then a
            // repeat request.
            messageManager.sendMessage(sender, "trade-requests-disabled", Placeholder.unparsed("player", target.getName()));
            return;
        }

        if (activeTrades.containsKey(sender.getUniqueId())) {
            messageManager.sendMessage(sender, "already-in-trade");
            return;
        }

        if (activeTrades.containsKey(target.getUniqueId())) {
            messageManager.sendMessage(sender, "target-in-trade", Placeholder.unparsed("player", target.getName()));
            return;
        }

        // Check distance requirement
        if (maxTradeDistance > 0) {
            // maxTradeDistance is the greatest distance allowed between the players; 0 or less
            // turns the check off.
            // Players in different worlds count as too far apart; distance() cannot measure that.
            double distance = sender.getWorld().equals(target.getWorld()) ? sender.getLocation().distance(target.getLocation()) : Double.POSITIVE_INFINITY;
            if (distance > maxTradeDistance) {
                // For players 12.34 blocks apart with a limit of 10, the message shows distance
                // "12.3" and required "10.0".
                messageManager.sendMessage(sender, "trade-distance-too-far", 
                    Placeholder.unparsed("player", target.getName()),
                    Placeholder.unparsed("distance", String.format("%.1f", distance)),
                    Placeholder.unparsed("required", String.format("%.1f", maxTradeDistance)));
                return;
            }
        }

        // Check if sender already has a pending request to the same player
        if (tradeRequests.containsKey(target.getUniqueId())) {
            // Only a repeat from the same sender is refused; a request from anyone else is
            // overwritten below without telling its sender.
            TradeRequest existingRequest = tradeRequests.get(target.getUniqueId());
            if (existingRequest.getSender().equals(sender.getUniqueId())) {
                messageManager.sendMessage(sender, "trade-request-already-sent", Placeholder.unparsed("player", target.getName()));
                return;
            }
        }

        // Create new trade request (overrides existing requests)
        TradeRequest request = new TradeRequest(sender.getUniqueId(), target.getUniqueId());
        // Replaces any earlier request to this target; the earlier request's expiry task then
        // fails its equals check and stays silent.
        tradeRequests.put(target.getUniqueId(), request);

        messageManager.sendMessage(sender, "trade-request-sent", Placeholder.unparsed("player", target.getName()));
        
        // Send clickable accept/deny message to target
        sendClickableTradeRequest(target, sender);

        // Set expiration task
        new BukkitRunnable() {
            @Override
            public void run() {
                // TradeRequest does not override equals, so this is an identity check: only this
                // exact request expires, not a later one from another sender and not one already
                // accepted or denied.
                if (tradeRequests.containsKey(target.getUniqueId()) && 
                    tradeRequests.get(target.getUniqueId()).equals(request)) {
                    tradeRequests.remove(target.getUniqueId());
                    // Both players are looked up again because either may have left during the
                    // minute; the names in the messages come from the Player objects captured when
                    // the request was sent.
                    Player senderPlayer = Bukkit.getPlayer(sender.getUniqueId());
                    Player targetPlayer = Bukkit.getPlayer(target.getUniqueId());
                    
                    if (senderPlayer != null) {
                        messageManager.sendMessage(senderPlayer, "trade-request-expired-sender", Placeholder.unparsed("player", target.getName()));
                    }
                    if (targetPlayer != null) {
                        messageManager.sendMessage(targetPlayer, "trade-request-expired-target", Placeholder.unparsed("player", sender.getName()));
                    }
                }
            }
        }.runTaskLater(this, 1200L); // 60 seconds
    }

    // Sends the clickable request through a console tellraw command
    private boolean sendTellrawMessage(Player target, String message) {
        try {
            // Try using console command to send tellraw message
            String tellrawCommand = String.format("tellraw %s {\"text\":\"\",\"extra\":[{\"text\":\"Click \",\"color\":\"green\"},{\"text\":\"[ACCEPT]\",\"color\":\"green\",\"bold\":true,\"clickEvent\":{\"action\":\"run_command\",\"value\":\"/trade accept\"},\"hoverEvent\":{\"action\":\"show_text\",\"value\":\"Click to accept the trade request\"}},{\"text\":\" or \",\"color\":\"green\"},{\"text\":\"[DENY]\",\"color\":\"red\",\"bold\":true,\"clickEvent\":{\"action\":\"run_command\",\"value\":\"/trade deny\"},\"hoverEvent\":{\"action\":\"show_text\",\"value\":\"Click to deny the trade request\"}},{\"text\":\" to respond.\",\"color\":\"green\"}]}", 
                target.getName());
            
            return Bukkit.dispatchCommand(Bukkit.getConsoleSender(), tellrawCommand);
        } catch (Exception e) {
            return false;
        }
    }
    
    // Try using Paper's Adventure API directly if available
    private boolean tryPaperAPI(Player target, String message) {
        try {
            // Check if Paper API is available
            Class.forName("io.papermc.paper.event.player.PlayerItemFrameChangeEvent");
            
            // Try to use MiniMessage if available
            Component component = MiniMessage.miniMessage().deserialize(message);
            
            // Try to send component
            Method sendMessage = target.getClass().getMethod("sendMessage", Component.class);
            sendMessage.invoke(target, component);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    // Try using Spigot TextComponents via reflection
    private boolean trySpigotComponents(Player target) {
        try {
            // Create clickable components using reflection to avoid compile-time dependency
            Class<?> textComponentClass = Class.forName("net.md_5.bungee.api.chat.TextComponent");
            Class<?> clickEventClass = Class.forName("net.md_5.bungee.api.chat.ClickEvent");
            Class.forName("net.md_5.bungee.api.chat.HoverEvent");
            Class<?> chatColorClass = Class.forName("net.md_5.bungee.api.ChatColor");
            
            // Create main message component
            Object mainMessage = textComponentClass.getConstructor(String.class).newInstance("Click ");
            mainMessage.getClass().getMethod("setColor", chatColorClass).invoke(mainMessage, chatColorClass.getField("GREEN").get(null));
            
            // Create accept button component
            Object acceptButton = textComponentClass.getConstructor(String.class).newInstance("[ACCEPT]");
            acceptButton.getClass().getMethod("setColor", chatColorClass).invoke(acceptButton, chatColorClass.getField("GREEN").get(null));
            acceptButton.getClass().getMethod("setBold", boolean.class).invoke(acceptButton, true);
            
            // Set click event for accept
            Object acceptClickEvent = clickEventClass.getConstructor(clickEventClass.getDeclaredClasses()[0], String.class)
                .newInstance(clickEventClass.getDeclaredClasses()[0].getEnumConstants()[0], "/trade accept");
            acceptButton.getClass().getMethod("setClickEvent", clickEventClass).invoke(acceptButton, acceptClickEvent);
            
            // Create separator
            Object orText = textComponentClass.getConstructor(String.class).newInstance(" or ");
            orText.getClass().getMethod("setColor", chatColorClass).invoke(orText, chatColorClass.getField("GREEN").get(null));
            
            // Create deny button component
            Object denyButton = textComponentClass.getConstructor(String.class).newInstance("[DENY]");
            denyButton.getClass().getMethod("setColor", chatColorClass).invoke(denyButton, chatColorClass.getField("RED").get(null));
            denyButton.getClass().getMethod("setBold", boolean.class).invoke(denyButton, true);
            
            // Set click event for deny
            Object denyClickEvent = clickEventClass.getConstructor(clickEventClass.getDeclaredClasses()[0], String.class)
                .newInstance(clickEventClass.getDeclaredClasses()[0].getEnumConstants()[0], "/trade deny");
            denyButton.getClass().getMethod("setClickEvent", clickEventClass).invoke(denyButton, denyClickEvent);
            
            // Add final text
            Object endText = textComponentClass.getConstructor(String.class).newInstance(" to respond.");
            endText.getClass().getMethod("setColor", chatColorClass).invoke(endText, chatColorClass.getField("GREEN").get(null));
            
            // Combine components
            Class<?> baseComponentClass = Class.forName("net.md_5.bungee.api.chat.BaseComponent");
            mainMessage.getClass().getMethod("addExtra", baseComponentClass).invoke(mainMessage, acceptButton);
            mainMessage.getClass().getMethod("addExtra", baseComponentClass).invoke(mainMessage, orText);
            mainMessage.getClass().getMethod("addExtra", baseComponentClass).invoke(mainMessage, denyButton);
            mainMessage.getClass().getMethod("addExtra", baseComponentClass).invoke(mainMessage, endText);
            
            // Send to player using Spigot API
            Object spigotPlayer = target.getClass().getMethod("spigot").invoke(target);
            spigotPlayer.getClass().getMethod("sendMessage", baseComponentClass).invoke(spigotPlayer, mainMessage);
            return true;
        } catch (Exception e) {
            // Spigot components failed
            return false;
        }
    }

    /**
     * Sends the configured notice first, then either a Bedrock form, which replaces the clickable
     * line, or a chat line whose [ACCEPT] and [DENY] parts run /trade accept and /trade deny when
     * clicked.
     */
    private void sendClickableTradeRequest(Player target, Player sender) {
        // Send regular trade request message
        messageManager.sendMessage(target, "trade-request-received", sender);

        if (bedrockFormManager != null && bedrockFormManager.isBedrockPlayer(target)) {
            bedrockFormManager.sendTradeRequestForm(target, sender);
            return;
        }

        // Try to use Spigot's TextComponent for clickable chat
        try {
            // Create main message component
            TextComponent message = new TextComponent("Click ");
            message.setColor(net.md_5.bungee.api.ChatColor.GREEN);

            // Create accept button component
            TextComponent acceptButton = new TextComponent("[ACCEPT]");
            acceptButton.setColor(net.md_5.bungee.api.ChatColor.GREEN);
            acceptButton.setBold(true);
            acceptButton.setClickEvent(new net.md_5.bungee.api.chat.ClickEvent(
                net.md_5.bungee.api.chat.ClickEvent.Action.RUN_COMMAND, "/trade accept"));

            // Create separator
            TextComponent orText = new TextComponent(" or ");
            orText.setColor(net.md_5.bungee.api.ChatColor.GREEN);

            // Create deny button component
            TextComponent denyButton = new TextComponent("[DENY]");
            denyButton.setColor(net.md_5.bungee.api.ChatColor.RED);
            denyButton.setBold(true);
            denyButton.setClickEvent(new net.md_5.bungee.api.chat.ClickEvent(
                net.md_5.bungee.api.chat.ClickEvent.Action.RUN_COMMAND, "/trade deny"));

            // Add final text
            TextComponent endText = new TextComponent(" to respond.");
            endText.setColor(net.md_5.bungee.api.ChatColor.GREEN);

            // Combine all components
            message.addExtra(acceptButton);
            message.addExtra(orText);
            message.addExtra(denyButton);
            message.addExtra(endText);

            // Send the message to the player
            target.spigot().sendMessage(message);

        } catch (Exception e) {
            // Fallback to simple message if TextComponent fails
            getLogger().warning("Failed to send clickable message: " + e.getMessage());
            // Plain text is used only when building or sending the components throws; the player
            // then has to type the command.
            target.sendMessage(ChatColor.GREEN + "Type " + ChatColor.YELLOW + "/trade accept" + ChatColor.GREEN + " or " + ChatColor.YELLOW + "/trade deny" + ChatColor.GREEN + " to respond.");
        }
    }
    
    // Alternative method sending the clickable request through a console tellraw command
    private void sendLegacyClickableMessage(Player target, Player sender) {
        try {
            // Create tellraw command for clickable message
            String tellrawCommand = String.format("/tellraw %s {\"text\":\"\",\"extra\":[{\"text\":\"Click \",\"color\":\"green\"},{\"text\":\"[ACCEPT]\",\"color\":\"green\",\"bold\":true,\"clickEvent\":{\"action\":\"run_command\",\"value\":\"/trade accept\"},\"hoverEvent\":{\"action\":\"show_text\",\"contents\":\"Click to accept\"}},{\"text\":\" or \",\"color\":\"green\"},{\"text\":\"[DENY]\",\"color\":\"red\",\"bold\":true,\"clickEvent\":{\"action\":\"run_command\",\"value\":\"/trade deny\"},\"hoverEvent\":{\"action\":\"show_text\",\"contents\":\"Click to deny\"}},{\"text\":\" to respond.\",\"color\":\"green\"}]}", 
                target.getName());
            
            // Execute the tellraw command to send clickable message
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), tellrawCommand);
            
        } catch (Exception e) {
            // Fall back to using the message without click events
            messageManager.sendMessage(target, "trade-request-accept-info");
        }
    }

    /**
     * Looks up the request by the acceptor's UUID, because requests are keyed by target. Each
     * failed check after that removes the request, so the sender must send a new one.
     */
    public void acceptTradeRequest(Player acceptor) {
        if (!tradeRequests.containsKey(acceptor.getUniqueId())) {
            messageManager.sendMessage(acceptor, "no-pending-requests");
            return;
        }

        TradeRequest request = tradeRequests.get(acceptor.getUniqueId());
        Player sender = Bukkit.getPlayer(request.getSender());

        if (sender == null || !sender.isOnline()) {
            messageManager.sendMessage(acceptor, "request-sender-offline");
            tradeRequests.remove(acceptor.getUniqueId());
            return;
        }

        // Check if both players are still available for trading
        if (activeTrades.containsKey(sender.getUniqueId()) || activeTrades.containsKey(acceptor.getUniqueId())) {
            messageManager.sendMessage(acceptor, "cannot-start-trade");
            tradeRequests.remove(acceptor.getUniqueId());
            return;
        }

        // Check distance requirement before accepting
        if (maxTradeDistance > 0) {
            // Checked again because either player may have moved since the request was sent. A
            // failed check also drops the request.
            // Players in different worlds count as too far apart; distance() cannot measure that.
            double distance = sender.getWorld().equals(acceptor.getWorld()) ? sender.getLocation().distance(acceptor.getLocation()) : Double.POSITIVE_INFINITY;
            if (distance > maxTradeDistance) {
                messageManager.sendMessage(acceptor, "trade-distance-too-far", 
                    Placeholder.unparsed("player", sender.getName()),
                    Placeholder.unparsed("distance", String.format("%.1f", distance)),
                    Placeholder.unparsed("required", String.format("%.1f", maxTradeDistance)));
                tradeRequests.remove(acceptor.getUniqueId());
                return;
            }
        }

        // Remove the request
        tradeRequests.remove(acceptor.getUniqueId());

        messageManager.sendMessage(acceptor, "trade-request-accepted", Placeholder.unparsed("player", sender.getName()));

        // Open the inventories one tick later, after the command has finished
        Bukkit.getScheduler().runTaskLater(this, () -> {
            // The request's sender becomes player one and the acceptor player two, which fixes who
            // is which for the rest of the trade.
            startTrade(sender, acceptor);
        }, 1L);
    }

    /**
     * Tells the sender only while they are online; the denier sees "Unknown" as the name once the
     * sender is no longer on the server.
     */
    public void denyTradeRequest(Player denier) {
        if (!tradeRequests.containsKey(denier.getUniqueId())) {
            messageManager.sendMessage(denier, "no-pending-requests");
            return;
        }

        TradeRequest request = tradeRequests.get(denier.getUniqueId());
        Player sender = Bukkit.getPlayer(request.getSender());

        if (sender != null && sender.isOnline()) {
            messageManager.sendMessage(sender, "trade-request-denied-to-sender", Placeholder.unparsed("player", denier.getName()));
        }

        messageManager.sendMessage(denier, "trade-request-denied", Placeholder.unparsed("player", sender != null ? sender.getName() : "Unknown"));

        tradeRequests.remove(denier.getUniqueId());
    }

    // Trade methods
    private void startTrade(Player playerOne, Player playerTwo) {
        ActiveTrade trade = new ActiveTrade(playerOne.getUniqueId(), playerTwo.getUniqueId());
        // Both map entries are written before the windows are built: updateTradeInfoItem, called
        // while building, only adds its default status lore when it finds the viewer in
        // activeTrades.
        activeTrades.put(playerOne.getUniqueId(), trade);
        activeTrades.put(playerTwo.getUniqueId(), trade);

        // Open trade GUI for both players
        Inventory playerOneInventory = createTradeInventory(playerOne, playerTwo, true);
        Inventory playerTwoInventory = createTradeInventory(playerTwo, playerOne, false);

        // Stored before the windows open, so the click, drag and close handlers can match their
        // events against these exact Inventory objects.
        trade.setPlayerOneInventory(playerOneInventory);
        trade.setPlayerTwoInventory(playerTwoInventory);

        // Open inventories immediately
        playerOne.openInventory(playerOneInventory);
        playerTwo.openInventory(playerTwoInventory);
        
        // Send trade started messages
        messageManager.sendMessage(playerOne, "trade-started", Placeholder.unparsed("player", playerTwo.getName()));
        messageManager.sendMessage(playerTwo, "trade-started", Placeholder.unparsed("player", playerOne.getName()));
    }

    /**
     * Builds one button from the keys under configPath: material, name, lore, enchanted,
     * custom-model-data and item-model. Name and lore go through MessageManager's placeholders
     * before '&' codes are translated, so each window shows its own viewer and partner.
     */
    private ItemStack createGuiItem(String configPath, Player viewer, Player otherPlayer) {
        // Defaults to STONE when the key is missing; a value that is neither a PLAYER_HEAD- form
        // nor an exact Material constant name makes Material.valueOf throw below.
        String materialStr = config.getString(configPath + ".material", "STONE");
        ItemStack item;

        // Handle PLAYER_HEAD material with placeholders
        if (materialStr.startsWith("PLAYER_HEAD-")) {
            // "PLAYER_HEAD-%player%" gives a head of the viewer and "PLAYER_HEAD-%other-player%"
            // one of the partner; any other suffix leaves a head with no owner.
            String headType = materialStr.substring("PLAYER_HEAD-".length());
            item = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta skullMeta = (SkullMeta) item.getItemMeta();
            
            if (headType.equals("%player%")) {
                skullMeta.setOwningPlayer(viewer);
            } else if (headType.equals("%other-player%")) {
                skullMeta.setOwningPlayer(otherPlayer);
            }
            
            item.setItemMeta(skullMeta);
        } else {
            // Regular material handling
            Material material = Material.valueOf(materialStr);
            item = new ItemStack(material);
        }

        ItemMeta meta = item.getItemMeta();

        // Set display name
        String name = config.getString(configPath + ".name", "");
        // An empty or missing name leaves the material's default display name.
        if (!name.isEmpty()) {
            // Replace placeholders
            name = replacePlaceholders(name, viewer, otherPlayer);
            meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', name));
        }

        // Set lore
        List<String> lore = config.getStringList(configPath + ".lore");
        if (!lore.isEmpty()) {
            List<String> coloredLore = new ArrayList<>();
            for (String line : lore) {
                // Replace placeholders in lore lines
                line = replacePlaceholders(line, viewer, otherPlayer);
                coloredLore.add(ChatColor.translateAlternateColorCodes('&', line));
            }
            meta.setLore(coloredLore);
        }

        // Set enchanted effect if configured
        boolean enchanted = config.getBoolean(configPath + ".enchanted", false);
        if (enchanted) {
            // Unbreaking level 1 with enchantments hidden shows only the glint; the third argument
            // lets the level ignore the usual restrictions.
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }

        // Set custom model data (old method)
        int customModelData = config.getInt(configPath + ".custom-model-data", 0);
        // 0 or less leaves custom model data unset; a server that rejects the call only logs a
        // warning.
        if (customModelData > 0) {
            try {
                meta.setCustomModelData(customModelData);
            } catch (Exception e) {
                getLogger().warning("Failed to set custom model data: " + e.getMessage());
            }
        }

        // Set item model (new method for 1.21+)
        String itemModel = config.getString(configPath + ".item-model", "");
        // An empty value or minecraft:air skips the item model.
        if (!itemModel.isEmpty() && !itemModel.equals("minecraft:air")) {
            try {
                // Parse the NamespacedKey string (e.g., "minecraft:stone" or "mypack:custom_item")
                String[] parts = itemModel.split(":");
                // Only a value with exactly one colon is used: "mypack:custom_item" becomes
                // namespace mypack and key custom_item, while "custom_item" alone is ignored
                // without a warning; a key NamespacedKey rejects is logged by the outer catch.
                if (parts.length == 2) {
                    org.bukkit.NamespacedKey key = new org.bukkit.NamespacedKey(parts[0], parts[1]);
                    // Use reflection to set item model if the method exists (1.21+)
                    if (meta instanceof ItemMeta) {
                        try {
                            // Looked up by reflection so the code still runs on servers whose
                            // ItemMeta has no setItemModel; there it logs a warning and goes on.
                            Method setItemModelMethod = meta.getClass().getMethod("setItemModel", org.bukkit.NamespacedKey.class);
                            setItemModelMethod.invoke(meta, key);
                        } catch (NoSuchMethodException e) {
                            getLogger().warning("ItemModel API not available in this version (requires 1.21+)");
                        }
                    }
                }
            } catch (Exception e) {
                getLogger().warning("Failed to set item model: " + e.getMessage());
            }
        }

        item.setItemMeta(meta);
        return item;
    }

    private String replacePlaceholders(String text, Player viewer, Player otherPlayer) {
        // Use MessageManager to handle placeholder replacement consistently
        return messageManager.replacePlaceholders(text, viewer, otherPlayer);
    }

    /**
     * Custom items reuse createGuiItem, reading their keys from gui.custom-items.<name>.
     */
    private ItemStack createCustomItem(String itemName, Player viewer, Player otherPlayer) {
        String basePath = "gui.custom-items." + itemName;
        return createGuiItem(basePath, viewer, otherPlayer);
    }

    /**
     * An item with no enabled key counts as enabled.
     */
    private boolean isItemEnabled(String itemPath) {
        return config.getBoolean(itemPath + ".enabled", true);
    }

    /**
     * Builds one player's window in layers: dividers, then waiting buttons, add-money, info and
     * custom items, each later layer overwriting any slot an earlier one used. Slots outside 0 to
     * size-1 are skipped in every layer, so a stray config number is ignored.
     */
    private Inventory createTradeInventory(Player viewer, Player otherPlayer, boolean isPlayerOne) {
        // The message file's gui-title takes precedence; the config title is used only when that
        // message is empty.
        String titleTemplate = messageManager.getRawMessage("gui-title");
        if (titleTemplate.isEmpty()) {
            // Fallback to config if not found in messages
            titleTemplate = config.getString("gui.title", "&8IxneDex");
        }
        String title = messageManager.replacePlaceholders(titleTemplate, viewer, otherPlayer);
        
        // Parse MiniMessage formatting if present
        if (title.contains("<") && title.contains(">")) {
            try {
                Component titleComponent = MiniMessage.miniMessage().deserialize(title);
                title = LegacyComponentSerializer.legacySection().serialize(titleComponent);
            } catch (Exception e) {
                // Fallback to legacy color codes if MiniMessage parsing fails
                title = ChatColor.translateAlternateColorCodes('&', title);
            }
        } else {
            title = ChatColor.translateAlternateColorCodes('&', title);
        }
        
        // No holder is set, so windows are recognised only by comparing against the Inventory
        // objects stored in ActiveTrade.
        Inventory inv = Bukkit.createInventory(null, inventorySize, title);

        // Fill all slots with divider items if configured
        if (isItemEnabled("gui.items.divider")) {
            ItemStack divider = createGuiItem("gui.items.divider", viewer, otherPlayer);

            // If dividerSlots is empty, fill all slots except trade slots and specific item slots
            if (dividerSlots.isEmpty()) {
                for (int i = 0; i < inventorySize; i++) {
                    if (!leftSlots.contains(i) && !rightSlots.contains(i) &&
                            !selfWaitingSlots.contains(i) && !selfConfirmSlots.contains(i) &&
                            !otherWaitingSlots.contains(i) && !otherConfirmSlots.contains(i) &&
                            !addMoneySlots.contains(i) && !infoSlots.contains(i)) {
                        inv.setItem(i, divider);
                    }
                }
            } else {
                // Place divider items only in specified slots
                for (int slot : dividerSlots) {
                    if (slot >= 0 && slot < inventorySize) {
                        inv.setItem(slot, divider);
                    }
                }
            }
        }

        // Place waiting/confirm buttons
        if (isItemEnabled("gui.items.self-waiting-trade")) {
            ItemStack selfWaitingButton = createGuiItem("gui.items.self-waiting-trade", viewer, otherPlayer);
            for (int slot : selfWaitingSlots) {
                if (slot >= 0 && slot < inventorySize) {
                    inv.setItem(slot, selfWaitingButton);
                }
            }
        }

        if (isItemEnabled("gui.items.other-waiting-trade")) {
            ItemStack otherWaitingButton = createGuiItem("gui.items.other-waiting-trade", viewer, otherPlayer);
            for (int slot : otherWaitingSlots) {
                if (slot >= 0 && slot < inventorySize) {
                    inv.setItem(slot, otherWaitingButton);
                }
            }
        }

        // Place add money button if economy is enabled
        if (isEconomyEnabled() && isItemEnabled("gui.items.add-money")) {
            updateAddMoneyButton(inv, viewer, otherPlayer);
        }

        // Place info item
        if (isItemEnabled("gui.items.info")) {
            updateTradeInfoItem(inv, viewer, otherPlayer);
        }

        // Place custom items if they exist
        for (String customItemName : config.getConfigurationSection("gui.custom-items").getKeys(false)) {
            if (isItemEnabled("gui.custom-items." + customItemName)) {
                ItemStack customItem = createCustomItem(customItemName, viewer, otherPlayer);
                List<Integer> customSlots = getSlotList("gui.custom-items." + customItemName + ".slot");
                for (int slot : customSlots) {
                    if (slot >= 0 && slot < inventorySize) {
                        inv.setItem(slot, customItem);
                    }
                }
            }
        }

        return inv;
    }

    /**
     * Builds the info button from config; only when config gives it no lore and the viewer is in a
     * trade does it write built-in lore with both sides, both acceptance states and, with economy,
     * both offers.
     */
    private void updateTradeInfoItem(Inventory inv, Player viewer, Player otherPlayer) {
        // Use custom info item configuration
        ItemStack infoItem = createGuiItem("gui.items.info", viewer, otherPlayer);

        // Add trade status to lore if trade is active
        if (activeTrades.containsKey(viewer.getUniqueId())) {
            ActiveTrade trade = activeTrades.get(viewer.getUniqueId());
            ItemMeta infoMeta = infoItem.getItemMeta();
            List<String> configLore = config.getStringList("gui.items.info.lore");

            if (configLore.isEmpty()) {
                List<String> infoLore = new ArrayList<>();
                // Both players own the same side of their own windows, so the viewer's side and
                // the partner's side both come from the one setting.
                String playerSide = playerGetsLeftSide ? "Left" : "Right";
                String otherSide = playerGetsLeftSide ? "Right" : "Left";
                
                infoLore.add(ChatColor.WHITE + "Your items: " + ChatColor.GOLD + playerSide + " Side");
                infoLore.add(ChatColor.WHITE + otherPlayer.getName() + "'s items: " + ChatColor.GOLD + otherSide + " Side");
                infoLore.add(ChatColor.GRAY + "Click the buttons to accept/decline");
                infoLore.add(ChatColor.GRAY + "When both players accept, the trade will complete");
                infoLore.add(""); // Empty line for spacing

                boolean isPlayerOne = viewer.getUniqueId().equals(trade.getPlayerOne());
                boolean viewerAccepted = isPlayerOne ? trade.isPlayerOneAccepted() : trade.isPlayerTwoAccepted();
                boolean otherAccepted = isPlayerOne ? trade.isPlayerTwoAccepted() : trade.isPlayerOneAccepted();

                infoLore.add(ChatColor.WHITE + "Your status: " +
                        (viewerAccepted ? ChatColor.GREEN + "Accepted" : ChatColor.RED + "Not Accepted"));
                infoLore.add(ChatColor.WHITE + otherPlayer.getName() + "'s status: " +
                        (otherAccepted ? ChatColor.GREEN + "Accepted" : ChatColor.RED + "Not Accepted"));

                if (isEconomyEnabled()) {
                    infoLore.add(""); // Empty line for spacing
                    double viewerMoney = isPlayerOne ? trade.getPlayerOneMoney() : trade.getPlayerTwoMoney();
                    double otherMoney = isPlayerOne ? trade.getPlayerTwoMoney() : trade.getPlayerOneMoney();
                    
                    infoLore.add(ChatColor.WHITE + "Your offer: " + ChatColor.GOLD + format(viewerMoney));
                    infoLore.add(ChatColor.WHITE + otherPlayer.getName() + "'s offer: " + ChatColor.GOLD + format(otherMoney));
                }

                infoMeta.setLore(infoLore);
                infoItem.setItemMeta(infoMeta);
            }
        }

        // Place the info item in all specified slots
        for (int slot : infoSlots) {
            if (slot >= 0 && slot < inventorySize) {
                inv.setItem(slot, infoItem);
            }
        }
    }

    /**
     * Vault getBalance(OfflinePlayer) by reflection; returns 0.0 when economy is off or the call
     * fails, which makes any offer above zero look unaffordable to addMoney and the amount checks.
     */
    private double getBalance(OfflinePlayer player) {
        if (!isEconomyEnabled()) {
            return 0.0;
        }
        try {
            Method getBalance = econ.getClass().getMethod("getBalance", OfflinePlayer.class);
            return (double) getBalance.invoke(econ, player);
        } catch (Exception e) {
            getLogger().warning("Failed to get balance: " + e.getMessage());
            return 0.0;
        }
    }

    /**
     * Rebuilds the add-money button and replaces %balance% in its lore with the viewer's formatted
     * balance, so the figure is current each time the button is rebuilt, including on each click
     * of it.
     */
    private void updateAddMoneyButton(Inventory inv, Player player, Player otherPlayer) {
        ItemStack addMoneyItem = createGuiItem("gui.items.add-money", player, otherPlayer);

        // Add player's balance to lore if it contains the placeholder
        ItemMeta meta = addMoneyItem.getItemMeta();
        // getLore is null when config gave no lore; the button is then placed without lore.
        List<String> lore = meta.getLore();
        if (lore != null) {
            List<String> processedLore = new ArrayList<>();
            for (String line : lore) {
                if (line.contains("%balance%")) {
                    line = line.replace("%balance%", format(getBalance(player)));
                }
                processedLore.add(line);
            }
            meta.setLore(processedLore);
        }
        addMoneyItem.setItemMeta(meta);

        // Place the item in all specified slots
        for (int slot : addMoneySlots) {
            if (slot >= 0 && slot < inventorySize) {
                inv.setItem(slot, addMoneyItem);
            }
        }
    }

    /**
     * Sorts closes into three cases: the player's own trade window, which ends the trade unless
     * the money flag is set; the money menu, which may reopen the trade window; and anything else,
     * which is ignored.
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // Ensure it's a player
        if (!(event.getPlayer() instanceof Player)) return;
        Player player = (Player) event.getPlayer();
        
        // Check if player has an active trade
        if (!activeTrades.containsKey(player.getUniqueId())) return;
        
        ActiveTrade trade = activeTrades.get(player.getUniqueId());
        boolean isPlayerOne = player.getUniqueId().equals(trade.getPlayerOne());
        // Compared by identity with the stored window: the money menu and any window already
        // replaced by updateInventoryTitles fall through instead of ending the trade.
        Inventory playerInventory = isPlayerOne ? trade.getPlayerOneInventory() : trade.getPlayerTwoInventory();
        
        // Only cancel the trade if the player closed their trade inventory and isn't in the money menu
        // This prevents cancellation when navigating between different menus
        if (event.getInventory().equals(playerInventory) && !trade.isAddingMoney(player.getUniqueId())) {
            // The trade inventory was closed - cancel the trade after a tick
            Bukkit.getScheduler().runTaskLater(this, () -> {
                // Checked again after the tick because endTrade or completeTrade may have removed
                // the trade in between; ending it a second time would return the offered items
                // again.
                if (activeTrades.containsKey(player.getUniqueId())) {
                    endTrade(trade, player.getName() + " closed the trade window");
                }
            }, 1L);
            return;
        }

        // Closing the money menu with escape leaves no window open, so the flag is cleared and the
        // trade window comes back next tick. Confirm has opened it already; Custom Amount waits for
        // chat, or sets the flag again while the Bedrock form is open.
        if (event.getView().getTitle().equals(ChatColor.GOLD + "Enter Money Amount")) {
            trade.setAddingMoney(player.getUniqueId(), false);
            Bukkit.getScheduler().runTaskLater(this, () -> {
                Inventory tradeInventory = isPlayerOne ? trade.getPlayerOneInventory() : trade.getPlayerTwoInventory();
                if (!trade.isAddingMoney(player.getUniqueId()) && !awaitingCustomAmount.containsKey(player.getUniqueId())
                        && !player.getOpenInventory().getTopInventory().equals(tradeInventory)) {
                    reopenTradeInventory(player);
                }
            }, 1L);
        }
    }

    /**
     * A player who leaves is still online here, so their offered items go back to their inventory
     * before it is saved; the trade ended by the close of their window would come a tick too late.
     */
    @EventHandler
    public void onPlayerQuit(org.bukkit.event.player.PlayerQuitEvent event) {
        ActiveTrade trade = activeTrades.get(event.getPlayer().getUniqueId());
        if (trade != null) {
            endTrade(trade, event.getPlayer().getName() + " left the game");
        }
    }

    /**
     * Acts only while the top of the view is the clicker's own trade window; clicks inside it are
     * limited to buttons and owned slots, and clicks below it to a few allowed kinds.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Ensure it's a player
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();
        
        // Check if player has an active trade
        if (!activeTrades.containsKey(player.getUniqueId())) return;
        
        ActiveTrade trade = activeTrades.get(player.getUniqueId());
        boolean isPlayerOne = player.getUniqueId().equals(trade.getPlayerOne());
        Inventory playerInventory = isPlayerOne ? trade.getPlayerOneInventory() : trade.getPlayerTwoInventory();
        
        // Make sure it's the trade inventory
        if (!event.getView().getTopInventory().equals(playerInventory)) return;
        
        // Raw slots count the top inventory first, so with a 54-slot window raw 0 to 53 are the
        // window and 54 upward are the player's own inventory.
        int slot = event.getRawSlot();
        
        // Allow clicks in player's trade slot space
        if (slot < playerInventory.getSize()) {
            // This is the trade GUI
            List<Integer> playerSlots = playerGetsLeftSide ? leftSlots : rightSlots;

            // Check if this is accept/decline button slot
            if (selfWaitingSlots.contains(slot) || selfConfirmSlots.contains(slot)) {
                event.setCancelled(true);
                handleAcceptClick(player, trade);
                return;
            }
            
            // Check if this is add money button slot
            if (addMoneySlots.contains(slot) && isItemEnabled("gui.items.add-money") && isEconomyEnabled()) {
                event.setCancelled(true);
                updateAddMoneyButton(playerInventory, player, getOtherPlayer(player, trade));
                openAddMoneyMenu(player);
                return;
            }
            
            // Check if this is a custom item slot
            for (String customItemName : config.getConfigurationSection("gui.custom-items").getKeys(false)) {
                List<Integer> customSlots = getSlotList("gui.custom-items." + customItemName + ".slot");
                if (customSlots.contains(slot)) {
                    event.setCancelled(true);
                    // Handle custom item click (for now, just cancel the event)
                    return;
                }
            }
            
            // Only allow interaction with trade slots (left or right depending on config)
            if (!playerSlots.contains(slot)) {
                event.setCancelled(true);
                return;
            }
            
            // Reset accepted status when items change. The flags clear at once; the windows are
            // rebuilt and reopened next tick, as reopening them now would drop this click.
            trade.setPlayerOneAccepted(false);
            trade.setPlayerTwoAccepted(false);

            // Update the trade inventories
            Bukkit.getScheduler().runTask(this, () -> {
                // Deferred one tick so the sync reads the slots after this click has been applied;
                // during the event the item has not moved yet. A trade ended meanwhile is left alone.
                if (activeTrades.get(player.getUniqueId()) != trade) return;
                trade.resetAcceptance();
                // Copies the owned slots into the partner's mirrored side; resetAcceptance has
                // already swapped in fresh windows that carry these contents, so the sync reads
                // the current ones.
                syncInventories(trade);
                updateTradeInfo(trade);
            });

        } else {
            // For clicks in the player's inventory (below the plugin GUI)
            ItemStack currentItem = event.getCurrentItem();
            boolean cursorEmpty = event.getCursor() == null || event.getCursor().getType() == Material.AIR;

            // For Bedrock players a plain left tap on a stack, with nothing on the cursor, moves
            // it into the first free trade slot, the same path as the shift-click below.
            if (bedrockFormManager != null && bedrockFormManager.isBedrockPlayer(player)
                    && event.getClick() == ClickType.LEFT && cursorEmpty
                    && currentItem != null && currentItem.getType() != Material.AIR) {
                event.setCancelled(true);
                // event.getSlot is the slot number inside the player's own inventory, which
                // moveToTradeSlot empties after copying the stack.
                moveToTradeSlot(player, playerInventory, trade, currentItem, event.getSlot());
                return;
            }

            // Check for shift-click to move items to the trade slots
            if (event.isShiftClick()) {
                if (currentItem != null && currentItem.getType() != Material.AIR) {
                    // Allow shift-clicking items into the trade slots
                    event.setCancelled(true);
                    moveToTradeSlot(player, playerInventory, trade, currentItem, event.getSlot());
                    return;
                }
            }
            
            // For other clicks in player's own inventory, only allow what's needed:
            // - Left/right clicks on slots to pick up items (for dragging)
            // - Disable double-clicks, number keys, drops and offhand swaps
            switch (event.getClick()) {
                // These click types are cancelled even in the player's own inventory; plain clicks
                // still let the player pick up a stack and drop it into their owned slots, which
                // the window branch checks.
                case DOUBLE_CLICK:
                case NUMBER_KEY:
                case DROP:
                case CONTROL_DROP:
                case SWAP_OFFHAND:
                    event.setCancelled(true);
                    break;
                default:
                    // Allow left/right clicks for drag and drop
                    break;
            }
        }
    }

    /**
     * Puts a copy of the whole stack into the first empty owned slot, in list order, and empties
     * the source slot; with owned slots [10, 11, 12] and 10 filled, the stack lands in 11. When
     * all are full, nothing moves and the player is told.
     */
    private void moveToTradeSlot(Player player, Inventory tradeInv, ActiveTrade trade, ItemStack item, int sourceSlot) {
        // Find an empty trade slot
        List<Integer> playerSlots = playerGetsLeftSide ? leftSlots : rightSlots;

        for (int allowedSlot : playerSlots) {
            ItemStack existing = tradeInv.getItem(allowedSlot);
            if (existing == null || existing.getType() == Material.AIR) {
                // Found an empty slot - move the item there
                tradeInv.setItem(allowedSlot, item.clone());
                player.getInventory().setItem(sourceSlot, null);
                
                // Reset acceptance and update
                trade.resetAcceptance();
                // The mirror copy runs next tick and reads the replacement windows that
                // resetAcceptance has just installed.
                Bukkit.getScheduler().runTask(this, () -> {
                    syncInventories(trade);
                    updateTradeInfo(trade);
                });
                return;
            }
        }
        
        // If no empty slot found, inform the player
        messageManager.sendMessage(player, "no-space-trade-slots");
    }

    /**
     * Returns null when the partner is offline.
     */
    private Player getOtherPlayer(Player player, ActiveTrade trade) {
        UUID otherUuid = player.getUniqueId().equals(trade.getPlayerOne()) ? 
                trade.getPlayerTwo() : trade.getPlayerOne();
        return Bukkit.getPlayer(otherUuid);
    }
    
    private void forceInventoryUpdate(Player player) {
        // Force the player's inventory to update to prevent visual glitches
        player.updateInventory();
    }
    
    /**
     * A drag is allowed only if every raw slot it touches inside the window is an owned slot; one
     * forbidden slot cancels the whole drag, while slots in the player's own inventory are not
     * checked.
     */
    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        // Ensure it's a player
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();
        
        // Check if player has an active trade
        if (!activeTrades.containsKey(player.getUniqueId())) return;
        
        ActiveTrade trade = activeTrades.get(player.getUniqueId());
        boolean isPlayerOne = player.getUniqueId().equals(trade.getPlayerOne());
        Inventory playerInventory = isPlayerOne ? trade.getPlayerOneInventory() : trade.getPlayerTwoInventory();
        
        // Make sure it's the trade inventory
        if (!event.getInventory().equals(playerInventory)) return;
        
        // Allow dragging only in the player's allowed slots
        List<Integer> playerSlots = playerGetsLeftSide ? leftSlots : rightSlots;
        
        // Check if dragging into allowed slots only
        for (int slot : event.getRawSlots()) {
            // Only check slots within the trade GUI (not player inventory)
            if (slot >= 0 && slot < playerInventory.getSize()) {
                if (!playerSlots.contains(slot)) {
                    event.setCancelled(true);
                    return;
                }
            }
        }
        
        // If we get here, it's an allowed drag - update the accepted status and inventory. As for
        // a click, the windows are rebuilt next tick: the drag lands in the window it began in.
        trade.setPlayerOneAccepted(false);
        trade.setPlayerTwoAccepted(false);
        Bukkit.getScheduler().runTask(this, () -> {
            // Same identity check as the click task: a trade that ended or was replaced during the
            // tick is left alone.
            if (activeTrades.get(player.getUniqueId()) != trade) return;
            trade.resetAcceptance();
            syncInventories(trade);
            updateTradeInfo(trade);
        });
    }

    /**
     * Mirrors each owner's items into the other window by list index: with left [0, 1, 2], right
     * [6, 7, 8] and left owned, slot 1 of window one is copied to slot 7 of window two, and the
     * reverse. Pairing stops at the shorter list, and an empty source slot clears its mirror.
     */
    private void syncInventories(ActiveTrade trade) {
        Inventory inv1 = trade.getPlayerOneInventory();
        Inventory inv2 = trade.getPlayerTwoInventory();
        
        // Determine which slots each player controls and which they view from the opponent
        List<Integer> player1OwnSlots = playerGetsLeftSide ? leftSlots : rightSlots;
        List<Integer> player1ViewOnPlayer2 = playerGetsLeftSide ? rightSlots : leftSlots;
        // Player two owns the same side as player one in their own window, so these two lists
        // equal the first two.
        List<Integer> player2OwnSlots = playerGetsLeftSide ? leftSlots : rightSlots;
        List<Integer> player2ViewOnPlayer1 = playerGetsLeftSide ? rightSlots : leftSlots;

        // Sync player 1's items to player 2's view of player 1
        for (int i = 0; i < player1OwnSlots.size() && i < player2ViewOnPlayer1.size(); i++) {
            ItemStack item = inv1.getItem(player1OwnSlots.get(i));
            inv2.setItem(player2ViewOnPlayer1.get(i), item);
        }

        // Sync player 2's items to player 1's view of player 2
        for (int i = 0; i < player2OwnSlots.size() && i < player1ViewOnPlayer2.size(); i++) {
            ItemStack item = inv2.getItem(player2OwnSlots.get(i));
            inv1.setItem(player1ViewOnPlayer2.get(i), item);
        }
    }

    /**
     * Takes the next chat line of a player awaiting a custom amount, hides it from other players
     * and sets that player's offer. The waiting entry is removed first and put back after each
     * rejected number, so the player can retry until a valid amount or "cancel" arrives.
     */
    @EventHandler
    public void onPlayerChat(org.bukkit.event.player.PlayerChatEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        
        // Check if player is waiting for custom amount input
        if (awaitingCustomAmount.containsKey(playerId) && awaitingCustomAmount.get(playerId)) {
            // Cancel the chat event to prevent the message from being sent to other players
            event.setCancelled(true);
            
            // Remove from waiting state
            awaitingCustomAmount.remove(playerId);
            
            // Check if player is still in an active trade
            if (!activeTrades.containsKey(playerId)) {
                messageManager.sendMessage(player, "no-longer-in-trade");
                return;
            }
            
            ActiveTrade trade = activeTrades.get(playerId);
            // Trimmed, so " 250 " parses as 250; Double.parseDouble also accepts forms such as
            // "1e3".
            String message = event.getMessage().trim();
            
            // Check for cancel command
            if (message.equalsIgnoreCase("cancel")) {
                messageManager.sendMessage(player, "custom-amount-cancelled");
                // Reopen the trade inventory
                boolean isPlayerOne = playerId.equals(trade.getPlayerOne());
                Inventory playerInventory = isPlayerOne ? trade.getPlayerOneInventory() : trade.getPlayerTwoInventory();
                trade.setAddingMoney(playerId, false);
                player.openInventory(playerInventory);
                return;
            }
            
            // Try to parse the amount
            double amount;
            try {
                amount = Double.parseDouble(message);
                
                // Validate the amount
                if (amount < 0) {
                    messageManager.sendMessage(player, "amount-negative");
                    // Put back into waiting state
                    awaitingCustomAmount.put(playerId, true);
                    return;
                }
                
                // The checks run in order: negative, above balance, then above economy.max-amount
                // (default 1,000,000). With a balance of 100, the line "250" gives
                // insufficient-funds showing 100 formatted.
                if (amount > getBalance(player)) {
                    messageManager.sendMessage(player, "insufficient-funds", Placeholder.unparsed("amount", format(getBalance(player))));
                    // Put back into waiting state
                    awaitingCustomAmount.put(playerId, true);
                    return;
                }
                
                // Check against maximum amount limit
                double maxAmount = config.getDouble("economy.max-amount", 1000000.0);
                if (amount > maxAmount) {
                    messageManager.sendMessage(player, "amount-exceeds-max", Placeholder.unparsed("amount", format(maxAmount)));
                    // Put back into waiting state
                    awaitingCustomAmount.put(playerId, true);
                    return;
                }
            } catch (NumberFormatException e) {
                messageManager.sendMessage(player, "invalid-number");
                // Put back into waiting state
                awaitingCustomAmount.put(playerId, true);
                return;
            }
            
            boolean isPlayerOne = playerId.equals(trade.getPlayerOne());
            
            // Set the custom amount
            if (isPlayerOne) {
                // The typed amount replaces the offer rather than adding to it, unlike the preset
                // buttons of the money menu.
                trade.setPlayerOneMoney(amount);
            } else {
                trade.setPlayerTwoMoney(amount);
            }
            
            messageManager.sendMessage(player, "money-amount-set", Placeholder.unparsed("amount", format(amount)));
            
            // Reopen the trade inventory
            Inventory playerInventory = isPlayerOne ? trade.getPlayerOneInventory() : trade.getPlayerTwoInventory();
            trade.setAddingMoney(playerId, false);
            player.openInventory(playerInventory);
            
            // Update trade information
            updateTradeInfo(trade);
            
            // Reset accepted status when items/money change
            trade.resetAcceptance();
            
            return;
        }
        
    }

    /**
     * Each click toggles the clicker's acceptance, and the trade completes in this same call once
     * both flags are set. Any later change of items or money clears both flags.
     */
    private void handleAcceptClick(Player player, ActiveTrade trade) {
        boolean isPlayerOne = player.getUniqueId().equals(trade.getPlayerOne());

        // Toggle acceptance status
        boolean currentlyAccepted = isPlayerOne ? trade.isPlayerOneAccepted() : trade.isPlayerTwoAccepted();
        if (isPlayerOne) {
            trade.setPlayerOneAccepted(!currentlyAccepted);
        } else {
            trade.setPlayerTwoAccepted(!currentlyAccepted);
        }

        // Send feedback based on new acceptance state
        boolean newState = isPlayerOne ? trade.isPlayerOneAccepted() : trade.isPlayerTwoAccepted();
        if (newState) {
            messageManager.sendMessage(player, "trade-accepted");
        } else {
            messageManager.sendMessage(player, "trade-declined");
        }

        UUID otherPlayerUUID = isPlayerOne ? trade.getPlayerTwo() : trade.getPlayerOne();
        Player otherPlayer = Bukkit.getPlayer(otherPlayerUUID);

        if (otherPlayer != null) {
            if (newState) {
                messageManager.sendMessage(otherPlayer, "other-accepted", Placeholder.unparsed("player", player.getName()));
            } else {
                messageManager.sendMessage(otherPlayer, "other-declined", Placeholder.unparsed("player", player.getName()));
            }
        } else {
            // This is a fake player - automatically accept when player accepts
            // This allows single-player testing of the trade completion process
            if (newState) {
                if (isPlayerOne) {
                    trade.setPlayerTwoAccepted(true);
                } else {
                    trade.setPlayerOneAccepted(true);
                }
                // Send a special message to the player
                player.sendMessage("" + ChatColor.GREEN + ChatColor.BOLD + "Fake player automatically accepted the trade!");
            }
        }
        
        // Update both GUIs to show new button states
        updateAcceptButtons(trade);

        // Force inventory titles to update with latest placeholder states
        updateInventoryTitles(trade);

        // Check if both accepted
        if (trade.isPlayerOneAccepted() && trade.isPlayerTwoAccepted()) {
            // Reached in the same call that sets the second flag; the buttons were repainted
            // first, so the replacement windows built by updateInventoryTitles already show the
            // new state.
            completeTrade(trade);
        }
    }

    /**
     * Rebuilds each online player's window with a freshly rendered title: the contents are copied
     * slot by slot into a new inventory, which is stored in the trade and then opened.
     */
    private void updateInventoryTitles(ActiveTrade trade) {
        // Update player one's inventory title with latest placeholders
        Player p1 = Bukkit.getPlayer(trade.getPlayerOne());
        Player p2 = Bukkit.getPlayer(trade.getPlayerTwo());

        if (p1 != null) {
            String titleTemplate = messageManager.getRawMessage("gui-title");
            if (titleTemplate.isEmpty()) {
                titleTemplate = config.getString("gui.title", "&8IxneDex");
            }
            String title = messageManager.replacePlaceholders(titleTemplate, p1, p2);
            if (title.contains("<") && title.contains(">")) {
                try {
                    Component titleComponent = MiniMessage.miniMessage().deserialize(title);
                    title = LegacyComponentSerializer.legacySection().serialize(titleComponent);
                } catch (Exception e) {
                    title = ChatColor.translateAlternateColorCodes('&', title);
                }
            } else {
                title = ChatColor.translateAlternateColorCodes('&', title);
            }
            Inventory newInv = Bukkit.createInventory(null, inventorySize, title);

            // Copy contents
            for (int i = 0; i < inventorySize; i++) {
                newInv.setItem(i, trade.getPlayerOneInventory().getItem(i));
            }

            // Stored before openInventory, so the close event for the old window no longer matches
            // the trade window and does not end the trade.
            trade.setPlayerOneInventory(newInv);
            p1.openInventory(newInv);
        }

        if (p2 != null) {
            String titleTemplate = messageManager.getRawMessage("gui-title");
            if (titleTemplate.isEmpty()) {
                titleTemplate = config.getString("gui.title", "&8IxneDex");
            }
            String title = messageManager.replacePlaceholders(titleTemplate, p2, p1);
            if (title.contains("<") && title.contains(">")) {
                try {
                    Component titleComponent = MiniMessage.miniMessage().deserialize(title);
                    title = LegacyComponentSerializer.legacySection().serialize(titleComponent);
                } catch (Exception e) {
                    title = ChatColor.translateAlternateColorCodes('&', title);
                }
            } else {
                title = ChatColor.translateAlternateColorCodes('&', title);
            }
            Inventory newInv = Bukkit.createInventory(null, inventorySize, title);

            // Copy contents
            for (int i = 0; i < inventorySize; i++) {
                newInv.setItem(i, trade.getPlayerTwoInventory().getItem(i));
            }

            trade.setPlayerTwoInventory(newInv);
            p2.openInventory(newInv);
        }
    }

    private void updateAcceptButtons(ActiveTrade trade) {
        updateAcceptButtonsInInventory(trade.getPlayerOneInventory(), trade);
        updateAcceptButtonsInInventory(trade.getPlayerTwoInventory(), trade);
    }

    /**
     * Writes into both players' windows through the trade, whichever inventory is passed, and does
     * nothing while either player is offline. Each window shows its owner's state on the self
     * slots and the partner's on the other slots, with placeholders filled for that window's
     * viewer and partner.
     */
    private void updateAcceptButtonsInInventory(Inventory inv, ActiveTrade trade) {
        Player p1 = Bukkit.getPlayer(trade.getPlayerOne());
        Player p2 = Bukkit.getPlayer(trade.getPlayerTwo());

        if (p1 == null || p2 == null) {
            return;
        }

        // Player 1 view buttons
        if (trade.isPlayerOneAccepted()) {
            // Show confirm trade button for player 1
            if (isItemEnabled("gui.items.self-confirm-trade")) {
                ItemStack confirmButton = createGuiItem("gui.items.self-confirm-trade", p1, p2);
                for (int slot : selfConfirmSlots) {
                    if (slot >= 0 && slot < inventorySize) {
                        trade.getPlayerOneInventory().setItem(slot, confirmButton);
                    }
                }
            }
        } else {
            // Show waiting for player button for player 1
            if (isItemEnabled("gui.items.self-waiting-trade")) {
                ItemStack waitingButton = createGuiItem("gui.items.self-waiting-trade", p1, p2);
                for (int slot : selfWaitingSlots) {
                    if (slot >= 0 && slot < inventorySize) {
                        trade.getPlayerOneInventory().setItem(slot, waitingButton);
                    }
                }
            }
        }

        // Player 2 view buttons
        if (trade.isPlayerTwoAccepted()) {
            // Show confirm trade button for player 2
            if (isItemEnabled("gui.items.self-confirm-trade")) {
                ItemStack confirmButton = createGuiItem("gui.items.self-confirm-trade", p2, p1);
                for (int slot : selfConfirmSlots) {
                    if (slot >= 0 && slot < inventorySize) {
                        trade.getPlayerTwoInventory().setItem(slot, confirmButton);
                    }
                }
            }
        } else {
            // Show waiting for player button for player 2
            if (isItemEnabled("gui.items.self-waiting-trade")) {
                ItemStack waitingButton = createGuiItem("gui.items.self-waiting-trade", p2, p1);
                for (int slot : selfWaitingSlots) {
                    if (slot >= 0 && slot < inventorySize) {
                        trade.getPlayerTwoInventory().setItem(slot, waitingButton);
                    }
                }
            }
        }

        // Show the opponent's status buttons
        if (trade.isPlayerTwoAccepted()) {
            // Player 2 is accepted, show confirm trade button to player 1
            if (isItemEnabled("gui.items.other-confirm-trade")) {
                ItemStack otherConfirmButton = createGuiItem("gui.items.other-confirm-trade", p1, p2);
                for (int slot : otherConfirmSlots) {
                    if (slot >= 0 && slot < inventorySize) {
                        trade.getPlayerOneInventory().setItem(slot, otherConfirmButton);
                    }
                }
            }
        } else {
            // Player 2 is not accepted, show waiting for player button to player 1
            if (isItemEnabled("gui.items.other-waiting-trade")) {
                ItemStack otherWaitingButton = createGuiItem("gui.items.other-waiting-trade", p1, p2);
                for (int slot : otherWaitingSlots) {
                    if (slot >= 0 && slot < inventorySize) {
                        trade.getPlayerOneInventory().setItem(slot, otherWaitingButton);
                    }
                }
            }
        }

        if (trade.isPlayerOneAccepted()) {
            // Player 1 is accepted, show confirm trade button to player 2
            if (isItemEnabled("gui.items.other-confirm-trade")) {
                ItemStack otherConfirmButton = createGuiItem("gui.items.other-confirm-trade", p2, p1);
                for (int slot : otherConfirmSlots) {
                    if (slot >= 0 && slot < inventorySize) {
                        trade.getPlayerTwoInventory().setItem(slot, otherConfirmButton);
                    }
                }
            }
        } else {
            // Player 1 is not accepted, show waiting for player button to player 2
            if (isItemEnabled("gui.items.other-waiting-trade")) {
                ItemStack otherWaitingButton = createGuiItem("gui.items.other-waiting-trade", p2, p1);
                for (int slot : otherWaitingSlots) {
                    if (slot >= 0 && slot < inventorySize) {
                        trade.getPlayerTwoInventory().setItem(slot, otherWaitingButton);
                    }
                }
            }
        }
    }

    /**
     * Gives back every stack in the owner's slots of their own window; addItem returns what did
     * not fit, and that is dropped at the player's feet.
     */
    private void returnItemsToPlayer(Player player, Inventory inventory) {
        if (player == null || inventory == null) return;

        List<Integer> playerSlots = playerGetsLeftSide ? leftSlots : rightSlots;

        // Return items from the player's trade slots only
        for (int slot : playerSlots) {
            ItemStack item = inventory.getItem(slot);
            if (item != null && item.getType() != Material.AIR) {
                // Try to add to player's inventory
                Map<Integer, ItemStack> leftover = player.getInventory().addItem(item);

                // If player's inventory is full, drop items on the ground
                if (!leftover.isEmpty()) {
                    for (ItemStack drop : leftover.values()) {
                        player.getWorld().dropItemNaturally(player.getLocation(), drop);
                    }
                    // Only notify about no space if message is configured
                    if (!messageManager.getRawMessage("no-space-inventory").isEmpty()) {
                        messageManager.sendMessage(player, "no-space-inventory");
                    }
                }
            }
        }
    }

    private void withdrawPlayer(OfflinePlayer player, double amount) {
        if (!isEconomyEnabled()) {
            return;
        }
        try {
            Method withdrawPlayer = econ.getClass().getMethod("withdrawPlayer", OfflinePlayer.class, double.class);
            withdrawPlayer.invoke(econ, player, amount);
        } catch (Exception e) {
            getLogger().warning("Failed to withdraw money: " + e.getMessage());
        }
    }

    /**
     * Vault withdrawPlayer by reflection; success is read from the returned response's
     * transactionSuccess, and any failure, including economy being off, counts as false.
     */
    private boolean withdrawFunds(OfflinePlayer player, double amount) {
        if (!isEconomyEnabled()) {
            return false;
        }
        try {
            Method withdraw = econ.getClass().getMethod("withdrawPlayer", OfflinePlayer.class, double.class);
            Object response = withdraw.invoke(econ, player, amount);
            Method transactionSuccess = response.getClass().getMethod("transactionSuccess");
            return (boolean) transactionSuccess.invoke(response);
        } catch (Exception e) {
            getLogger().warning("Failed to withdraw money: " + e.getMessage());
            return false;
        }
    }

    /**
     * Deposit by reflection; a failure is only logged and the caller is not told.
     */
    private void depositPlayer(OfflinePlayer player, double amount) {
        if (!isEconomyEnabled()) {
            return;
        }
        try {
            Method depositPlayer = econ.getClass().getMethod("depositPlayer", OfflinePlayer.class, double.class);
            depositPlayer.invoke(econ, player, amount);
        } catch (Exception e) {
            getLogger().warning("Failed to deposit money: " + e.getMessage());
        }
    }

    /**
     * Same result as formatMoney; used inside this class for lore and messages.
     */
    private String format(double amount) {
        if (!isEconomyEnabled()) {
            return "0";
        }
        try {
            Method format = econ.getClass().getMethod("format", double.class);
            return (String) format.invoke(econ, amount);
        } catch (Exception e) {
            getLogger().warning("Failed to format money: " + e.getMessage());
            return String.valueOf(amount);
        }
    }

    /**
     * Finishes a trade both sides accepted: collects each owner's items from their own window,
     * moves money, then hands the items across, closes the windows and removes both map entries. A
     * failed money check leaves the trade open with acceptance cleared, and nothing is given.
     */
    private void completeTrade(ActiveTrade trade) {
        Player playerOne = Bukkit.getPlayer(trade.getPlayerOne());
        Player playerTwo = Bukkit.getPlayer(trade.getPlayerTwo());

        if (playerOne == null || playerTwo == null) {
            trade.cancelTrade("One of the players went offline");
            return;
        }

        // Collect items from player's trade slots
        List<ItemStack> playerOneItems = new ArrayList<>();
        List<ItemStack> playerTwoItems = new ArrayList<>();

        // Each player owns the same side of their own window, so one slot list serves both
        // collections.
        List<Integer> playerSlots = playerGetsLeftSide ? leftSlots : rightSlots;

        // Collect from player 1's trade slots
        for (int slot : playerSlots) {
            ItemStack item = trade.getPlayerOneInventory().getItem(slot);
            if (item != null && item.getType() != Material.AIR) {
                playerOneItems.add(item);
            }
        }

        // Collect from player 2's trade slots
        for (int slot : playerSlots) {
            ItemStack item = trade.getPlayerTwoInventory().getItem(slot);
            if (item != null && item.getType() != Material.AIR) {
                playerTwoItems.add(item);
            }
        }

        // Only handle money if economy is enabled
        if (isEconomyEnabled()) {
            double playerOneMoney = trade.getPlayerOneMoney();
            double playerTwoMoney = trade.getPlayerTwoMoney();

            // Make sure both players still hold the money they offered
            boolean playerOneHasFunds = playerOneMoney <= 0 || getBalance(playerOne) >= playerOneMoney;
            boolean playerTwoHasFunds = playerTwoMoney <= 0 || getBalance(playerTwo) >= playerTwoMoney;
            if (!playerOneHasFunds || !playerTwoHasFunds) {
                if (!playerOneHasFunds) {
                    messageManager.sendMessage(playerOne, "not-enough-money");
                }
                if (!playerTwoHasFunds) {
                    messageManager.sendMessage(playerTwo, "not-enough-money");
                }
                trade.resetAcceptance();
                return;
            }

            // Withdraw from both players before paying anything out
            if (playerOneMoney > 0 && !withdrawFunds(playerOne, playerOneMoney)) {
                messageManager.sendMessage(playerOne, "not-enough-money");
                trade.resetAcceptance();
                return;
            }

            if (playerTwoMoney > 0 && !withdrawFunds(playerTwo, playerTwoMoney)) {
                if (playerOneMoney > 0) {
                    depositPlayer(playerOne, playerOneMoney);
                }
                messageManager.sendMessage(playerTwo, "not-enough-money");
                trade.resetAcceptance();
                return;
            }

            // Transfer money
            if (playerOneMoney > 0) {
                depositPlayer(playerTwo, playerOneMoney);
            }

            if (playerTwoMoney > 0) {
                depositPlayer(playerOne, playerTwoMoney);
            }
        }

        // Give items to players
        transferItemsToPlayer(playerOneItems, playerTwo);
        transferItemsToPlayer(playerTwoItems, playerOne);

        // Close inventories and end trade
        playerOne.closeInventory();
        playerTwo.closeInventory();
        // The removal must stay in this call: the closes above scheduled onInventoryClose's
        // deferred endTrade, which would otherwise return the same items to their owners after
        // they were given away.
        activeTrades.remove(playerOne.getUniqueId());
        activeTrades.remove(playerTwo.getUniqueId());

        // Notify both players
        messageManager.sendMessage(playerOne, "trade-completed", Placeholder.unparsed("player", playerTwo.getName()));
        messageManager.sendMessage(playerTwo, "trade-completed", Placeholder.unparsed("player", playerOne.getName()));

        // The money placeholder is " and " plus the amount, or empty, so one message text serves
        // trades with and without money.
        if (isEconomyEnabled()) {
            if (trade.getPlayerTwoMoney() > 0) {
                messageManager.sendMessage(playerOne, "trade-received-items", Placeholder.unparsed("money", " and " + format(trade.getPlayerTwoMoney())));
            } else {
                messageManager.sendMessage(playerOne, "trade-received-items", Placeholder.unparsed("money", ""));
            }

            if (trade.getPlayerOneMoney() > 0) {
                messageManager.sendMessage(playerTwo, "trade-received-items", Placeholder.unparsed("money", " and " + format(trade.getPlayerOneMoney())));
            } else {
                messageManager.sendMessage(playerTwo, "trade-received-items", Placeholder.unparsed("money", ""));
            }
        } else {
            messageManager.sendMessage(playerOne, "trade-received-items", Placeholder.unparsed("money", ""));
            messageManager.sendMessage(playerTwo, "trade-received-items", Placeholder.unparsed("money", ""));
        }
    }

    /**
     * Gives each stack to the receiver; whatever addItem cannot fit is dropped at the receiver's
     * location.
     */
    private void transferItemsToPlayer(List<ItemStack> items, Player toPlayer) {
        for (ItemStack item : items) {
            Map<Integer, ItemStack> leftover = toPlayer.getInventory().addItem(item);

            // If player's inventory is full, drop items on the ground
            if (!leftover.isEmpty()) {
                for (ItemStack drop : leftover.values()) {
                    toPlayer.getWorld().dropItemNaturally(toPlayer.getLocation(), drop);
                }
                // Only notify about no space if message is configured
                if (!messageManager.getRawMessage("no-space-inventory").isEmpty()) {
                    messageManager.sendMessage(toPlayer, "no-space-inventory");
                }
            }
        }
    }

    // Money menu methods
    private void openAddMoneyMenu(Player player) {
        if (!activeTrades.containsKey(player.getUniqueId())) return;
        
        ActiveTrade trade = activeTrades.get(player.getUniqueId());
        // Set before opening: opening this menu closes the trade window, and onInventoryClose
        // skips ending the trade while the flag is set.
        trade.setAddingMoney(player.getUniqueId(), true);
        
        // onMoneyMenuClick and onInventoryClose recognise this menu by its title, so the strings must
        // stay identical.
        Inventory moneyInv = Bukkit.createInventory(null, 18, ChatColor.GOLD + "Enter Money Amount");
        
        // Create money buttons
        moneyInv.setItem(0, createMoneyOption(1, Material.GOLD_NUGGET));
        // Slots 0 to 4 match the preset amounts handled under the same slot numbers in
        // onMoneyMenuClick; moving a button means changing both places.
        moneyInv.setItem(1, createMoneyOption(10, Material.GOLD_NUGGET));
        moneyInv.setItem(2, createMoneyOption(100, Material.GOLD_INGOT));
        moneyInv.setItem(3, createMoneyOption(1000, Material.GOLD_INGOT));
        moneyInv.setItem(4, createMoneyOption(10000, Material.GOLD_BLOCK));
        
        // Custom amount button
        ItemStack customAmount = new ItemStack(Material.PAPER);
        ItemMeta customMeta = customAmount.getItemMeta();
        customMeta.setDisplayName(ChatColor.AQUA + "Custom Amount");
        List<String> customLore = new ArrayList<>();
        customLore.add(ChatColor.GRAY + "Click to enter a custom amount");
        customLore.add(ChatColor.GRAY + "You'll type the amount in chat");
        customMeta.setLore(customLore);
        customAmount.setItemMeta(customMeta);
        moneyInv.setItem(5, customAmount);
        
        // Reset button
        ItemStack reset = new ItemStack(Material.BARRIER);
        ItemMeta resetMeta = reset.getItemMeta();
        resetMeta.setDisplayName(ChatColor.RED + "Reset Amount");
        reset.setItemMeta(resetMeta);
        moneyInv.setItem(16, reset);
        
        // Confirm button
        ItemStack confirm = new ItemStack(Material.EMERALD);
        ItemMeta confirmMeta = confirm.getItemMeta();
        confirmMeta.setDisplayName(ChatColor.GREEN + "Confirm");
        List<String> confirmLore = new ArrayList<>();
        boolean isPlayerOne = player.getUniqueId().equals(trade.getPlayerOne());
        double currentMoney = isPlayerOne ? trade.getPlayerOneMoney() : trade.getPlayerTwoMoney();
        confirmLore.add(ChatColor.WHITE + "Current amount: " + format(currentMoney));
        confirmLore.add(ChatColor.WHITE + "Your balance: " + format(getBalance(player)));
        confirmMeta.setLore(confirmLore);
        confirm.setItemMeta(confirmMeta);
        // Slot 17 is also where updateMoneyConfirmItem looks for this button.
        moneyInv.setItem(17, confirm);
        
        player.openInventory(moneyInv);
    }

    /**
     * Labels the amount with the economy's own format; the click handler, not this item, decides
     * what is added.
     */
    private ItemStack createMoneyOption(int amount, Material material) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.GOLD + "Add " + format(amount));
        meta.setLore(Arrays.asList(ChatColor.GRAY + "Click to add this amount"));
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Recognises the menu by its title and cancels every click in that view, including clicks in
     * the player's own inventory; only slots 0 to 5, 16 and 17 of the menu do anything.
     */
    @EventHandler
    public void onMoneyMenuClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();
        
        String title = event.getView().getTitle();
        if (!title.equals(ChatColor.GOLD + "Enter Money Amount")) return;
        
        event.setCancelled(true);
        
        if (!activeTrades.containsKey(player.getUniqueId())) {
            player.closeInventory();
            return;
        }
        
        ActiveTrade trade = activeTrades.get(player.getUniqueId());
        boolean isPlayerOne = player.getUniqueId().equals(trade.getPlayerOne());
        int slot = event.getRawSlot();
        
        // Raw slots past the menu's 18 are the player's own inventory; the click was already
        // cancelled above.
        if (slot < 0 || slot >= event.getInventory().getSize()) return;
        
        // Read before the switch; addMoney adds the chosen preset to this value.
        double currentMoney = isPlayerOne ? trade.getPlayerOneMoney() : trade.getPlayerTwoMoney();
        double playerBalance = getBalance(player);
        
        switch (slot) {
            case 0: // Add 1
                addMoney(trade, player, isPlayerOne, currentMoney, 1);
                break;
            case 1: // Add 10
                addMoney(trade, player, isPlayerOne, currentMoney, 10);
                break;
            case 2: // Add 100
                addMoney(trade, player, isPlayerOne, currentMoney, 100);
                break;
            case 3: // Add 1000
                addMoney(trade, player, isPlayerOne, currentMoney, 1000);
                break;
            case 4: // Add 10000
                addMoney(trade, player, isPlayerOne, currentMoney, 10000);
                break;
            case 5: // Custom amount
                // Closing first fires onInventoryClose, which clears the flag and schedules a
                // reopen; the flag or waiting entry set next, in this same tick, makes that reopen
                // skip.
                player.closeInventory();

                if (bedrockFormManager != null && bedrockFormManager.isBedrockPlayer(player)) {
                    trade.setAddingMoney(player.getUniqueId(), true);
                    bedrockFormManager.sendMoneyInputForm(player);
                    break;
                }

                // Put player in waiting state for custom amount input
                awaitingCustomAmount.put(player.getUniqueId(), true);
                
                // Send detailed instructions
                messageManager.sendMessage(player, "custom-amount-header");
                messageManager.sendMessage(player, "custom-amount-title");
                messageManager.sendMessage(player, "custom-amount-instruction");
                messageManager.sendMessage(player, "custom-amount-balance", Placeholder.unparsed("amount", format(playerBalance)));
                messageManager.sendMessage(player, "custom-amount-current", Placeholder.unparsed("amount", format(currentMoney)));
                messageManager.sendMessage(player, "custom-amount-cancel");
                messageManager.sendMessage(player, "custom-amount-header");
                break;
            case 16: // Reset
                if (isPlayerOne) {
                    trade.setPlayerOneMoney(0);
                } else {
                    trade.setPlayerTwoMoney(0);
                }
                // Reset updates the confirm button's lore in place; the menu stays open. The offer
                // changed, so acceptance is cleared and both windows show it.
                updateMoneyConfirmItem(event.getInventory(), player, trade);
                trade.setPlayerOneAccepted(false);
                trade.setPlayerTwoAccepted(false);
                updateAcceptButtons(trade);
                updateTradeInfo(trade);
                break;
            case 17: // Confirm
                // Cleared before opening the trade window, so a later close of that window ends
                // the trade again.
                trade.setAddingMoney(player.getUniqueId(), false);
                // Reopen the trade inventory
                Inventory playerInventory = isPlayerOne ? trade.getPlayerOneInventory() : trade.getPlayerTwoInventory();
                player.openInventory(playerInventory);
                // Reset accepted status when money changes
                updateTradeInfo(trade);
                trade.resetAcceptance();
                break;
        }
    }

    /**
     * Adds a preset on top of the current offer: an offer of 95 plus 10 against a balance of 100
     * gives 105 and is refused with not-enough-money, leaving the offer at 95. The result must
     * also stay within economy.max-amount.
     */
    private void addMoney(ActiveTrade trade, Player player, boolean isPlayerOne, double currentMoney, double amount) {
        double playerBalance = getBalance(player);
        double newAmount = currentMoney + amount;

        if (newAmount > playerBalance) {
            messageManager.sendMessage(player, "not-enough-money");
            return;
        }

        // Check against maximum amount limit
        double maxAmount = config.getDouble("economy.max-amount", 1000000.0);
        if (newAmount > maxAmount) {
            messageManager.sendMessage(player, "amount-exceeds-max", Placeholder.unparsed("amount", format(maxAmount)));
            return;
        }

        if (isPlayerOne) {
            trade.setPlayerOneMoney(newAmount);
        } else {
            trade.setPlayerTwoMoney(newAmount);
        }

        // The menu is still open, so the top inventory is the money menu whose slot 17 gets the
        // new figures.
        updateMoneyConfirmItem(player.getOpenInventory().getTopInventory(), player, trade);
        // The offer changed, so acceptance is cleared and both windows show it.
        trade.setPlayerOneAccepted(false);
        trade.setPlayerTwoAccepted(false);
        updateAcceptButtons(trade);
        updateTradeInfo(trade);
    }

    /**
     * Rewrites the lore of the stack read from slot 17 with the current offer and balance; an
     * empty slot is left alone.
     */
    private void updateMoneyConfirmItem(Inventory inv, Player player, ActiveTrade trade) {
        boolean isPlayerOne = player.getUniqueId().equals(trade.getPlayerOne());
        double currentMoney = isPlayerOne ? trade.getPlayerOneMoney() : trade.getPlayerTwoMoney();

        ItemStack confirm = inv.getItem(17);
        if (confirm != null) {
            ItemMeta meta = confirm.getItemMeta();
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.WHITE + "Current amount: " + format(currentMoney));
            lore.add(ChatColor.WHITE + "Your balance: " + format(getBalance(player)));
            meta.setLore(lore);
            confirm.setItemMeta(meta);
        }
    }

    /**
     * Overwrites the info slots in both windows with a fixed paper item, so after the first change
     * the config's info item and lore are replaced by this built-in one.
     */
    private void updateTradeInfo(ActiveTrade trade) {
        // Update information in both player's inventories
        updateTradeInfoInInventory(trade.getPlayerOneInventory(), trade);
        updateTradeInfoInInventory(trade.getPlayerTwoInventory(), trade);
    }
    
    /**
     * The lore lists both offers when economy is on and both acceptance states; it stays empty
     * while either player is offline.
     */
    private void updateTradeInfoInInventory(Inventory inv, ActiveTrade trade) {
        ItemStack infoItem = new ItemStack(Material.PAPER);
        ItemMeta infoMeta = infoItem.getItemMeta();
        infoMeta.setDisplayName(ChatColor.GOLD + "Trade Information");
        
        List<String> infoLore = new ArrayList<>();
        Player playerOne = Bukkit.getPlayer(trade.getPlayerOne());
        Player playerTwo = Bukkit.getPlayer(trade.getPlayerTwo());
        
        if (playerOne != null && playerTwo != null) {
            // Only show money information if economy is enabled
            if (isEconomyEnabled()) {
                infoLore.add(ChatColor.WHITE + playerOne.getName() + ChatColor.GRAY + " offers " +
                        ChatColor.GOLD + format(trade.getPlayerOneMoney()));
                infoLore.add(ChatColor.WHITE + playerTwo.getName() + ChatColor.GRAY + " offers " + 
                        ChatColor.GOLD + format(trade.getPlayerTwoMoney()));
                infoLore.add("");
            }
            infoLore.add(ChatColor.WHITE + playerOne.getName() + ChatColor.GRAY + " has " + 
                    (trade.isPlayerOneAccepted() ? ChatColor.GREEN + "accepted" : ChatColor.RED + "not accepted"));
            infoLore.add(ChatColor.WHITE + playerTwo.getName() + ChatColor.GRAY + " has " + 
                    (trade.isPlayerTwoAccepted() ? ChatColor.GREEN + "accepted" : ChatColor.RED + "not accepted"));
        }
        
        infoMeta.setLore(infoLore);
        infoItem.setItemMeta(infoMeta);
        
        // Place the info item in all specified slots
        for (int slot : infoSlots) {
            if (slot >= 0 && slot < inventorySize) {
                inv.setItem(slot, infoItem);
            }
        }
    }

    // Inner classes
    private class TradeRequest {
        /**
         * A request is never changed after creation and is compared by identity, which the expiry
         * task in sendTradeRequest relies on.
         */
        private final UUID sender;
        private final UUID target;
        private final long timestamp;

        public TradeRequest(UUID sender, UUID target) {
            this.sender = sender;
            this.target = target;
            this.timestamp = System.currentTimeMillis();
        }

        public UUID getSender() { return sender; }
        public UUID getTarget() { return target; }
        public long getTimestamp() { return timestamp; }
    }

    /**
     * Per-trade state shared by both players' map entries: the two participants and each one's
     * window, acceptance flag, money offer and money-menu flag. As a non-static inner class it
     * calls straight back into the plugin's window and ending methods.
     */
    private class ActiveTrade {
        private final UUID playerOne;
        private final UUID playerTwo;
        /**
         * Replaced whenever updateInventoryTitles rebuilds a window; handlers always fetch the
         * current window from here.
         */
        private Inventory playerOneInventory;
        private Inventory playerTwoInventory;
        private boolean playerOneAccepted;
        private boolean playerTwoAccepted;
        /**
         * Offers are only recorded here; money moves in completeTrade alone.
         */
        private double playerOneMoney;
        private double playerTwoMoney;
        /**
         * Whether each player is in the money menu or the Bedrock amount form, read by
         * onInventoryClose; an id not in the map reads as false.
         */
        private final Map<UUID, Boolean> addingMoney = new HashMap<>();

        public ActiveTrade(UUID playerOne, UUID playerTwo) {
            this.playerOne = playerOne;
            this.playerTwo = playerTwo;
            this.playerOneAccepted = false;
            this.playerTwoAccepted = false;
            this.playerOneMoney = 0;
            this.playerTwoMoney = 0;
            addingMoney.put(playerOne, false);
            addingMoney.put(playerTwo, false);
        }

        public UUID getPlayerOne() { return playerOne; }
        public UUID getPlayerTwo() { return playerTwo; }
        public Inventory getPlayerOneInventory() { return playerOneInventory; }
        public void setPlayerOneInventory(Inventory inventory) { this.playerOneInventory = inventory; }
        public Inventory getPlayerTwoInventory() { return playerTwoInventory; }
        public void setPlayerTwoInventory(Inventory inventory) { this.playerTwoInventory = inventory; }
        public boolean isPlayerOneAccepted() { return playerOneAccepted; }
        public void setPlayerOneAccepted(boolean accepted) { this.playerOneAccepted = accepted; }
        public boolean isPlayerTwoAccepted() { return playerTwoAccepted; }
        public void setPlayerTwoAccepted(boolean accepted) { this.playerTwoAccepted = accepted; }
        /**
         * Clears both flags, repaints the buttons, then rebuilds and reopens both windows through
         * updateInventoryTitles, so every caller also swaps the window of each online player.
         */
        public void resetAcceptance() { 
            this.playerOneAccepted = false; 
            this.playerTwoAccepted = false; 
            updateAcceptButtons(this);
            updateInventoryTitles(this);
        }
        public double getPlayerOneMoney() { return playerOneMoney; }
        public void setPlayerOneMoney(double amount) { this.playerOneMoney = amount; }
        public double getPlayerTwoMoney() { return playerTwoMoney; }
        public void setPlayerTwoMoney(double amount) { this.playerTwoMoney = amount; }
        public boolean isAddingMoney(UUID playerId) { return addingMoney.getOrDefault(playerId, false); }
        public void setAddingMoney(UUID playerId, boolean adding) { addingMoney.put(playerId, adding); }

        /**
         * Closes both windows before endTrade; the close handler sees the trade still mapped and
         * schedules a check, which then finds it removed by endTrade and does nothing.
         */
        public void cancelTrade(String reason) {
            Player p1 = Bukkit.getPlayer(playerOne);
            Player p2 = Bukkit.getPlayer(playerTwo);

            if (p1 != null && p1.isOnline()) {
                p1.closeInventory();
            }
            
            if (p2 != null && p2.isOnline()) {
                p2.closeInventory();
            }
            
            endTrade(this, reason);
        }
    }
    
    // Public getters for placeholder and database access
    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }
    
    public MessageManager getMessageManager() {
        return messageManager;
    }
    
    public boolean hasActiveTrade(UUID playerUuid) {
        return activeTrades.containsKey(playerUuid);
    }
    
    public boolean hasPendingTradeRequest(UUID playerUuid) {
        return tradeRequests.containsKey(playerUuid);
    }
    
    /**
     * True when the player's own acceptance flag is set; false when the player is not in a trade.
     */
    public boolean isPlayerConfirming(UUID playerUuid) {
        if (!activeTrades.containsKey(playerUuid)) {
            return false;
        }
        ActiveTrade trade = activeTrades.get(playerUuid);
        return playerUuid.equals(trade.getPlayerOne()) ? 
            trade.isPlayerOneAccepted() : trade.isPlayerTwoAccepted();
    }
    
    public int getInventorySize() {
        return inventorySize;
    }

    /**
     * Builds a window for a partner that exists only as a name: placeholders are replaced
     * literally instead of through MessageManager, and buttons use the materials and names cached
     * by loadConfig rather than createGuiItem. The window is not put in activeTrades here.
     */
    public Inventory createTradeInventoryForTest(Player viewer, String otherPlayerName, boolean isPlayerOne) {
        // Create a test inventory with a fake other player name
        String titleTemplate = messageManager.getRawMessage("gui-title");
        if (titleTemplate.isEmpty()) {
            titleTemplate = config.getString("gui.title", "&8IxneDex");
        }
        // Only these four literal tokens are replaced; any other placeholder stays as written in
        // the title.
        String title = titleTemplate
                .replace("%player%", viewer.getName())
                .replace("%sender%", otherPlayerName)
                .replace("%tradespire_is_confirming%", "false")
                .replace("%is-accepted%", "false");

        // Parse MiniMessage formatting if present
        if (title.contains("<") && title.contains(">")) {
            try {
                Component titleComponent = MiniMessage.miniMessage().deserialize(title);
                title = LegacyComponentSerializer.legacySection().serialize(titleComponent);
            } catch (Exception e) {
                // Fallback to legacy color codes if MiniMessage parsing fails
                title = ChatColor.translateAlternateColorCodes('&', title);
            }
        } else {
            title = ChatColor.translateAlternateColorCodes('&', title);
        }
        
        Inventory inv = Bukkit.createInventory(null, inventorySize, title);

        // Fill all slots with divider items if configured
        if (isItemEnabled("gui.items.divider")) {
            ItemStack divider = new ItemStack(dividerMaterial);
            ItemMeta dividerMeta = divider.getItemMeta();
            dividerMeta.setDisplayName(dividerName);
            divider.setItemMeta(dividerMeta);

            // If dividerSlots is empty, fill all slots except trade slots and specific item slots
            if (dividerSlots.isEmpty()) {
                for (int i = 0; i < inventorySize; i++) {
                    if (!leftSlots.contains(i) && !rightSlots.contains(i) &&
                            !selfWaitingSlots.contains(i) && !selfConfirmSlots.contains(i) &&
                            !otherWaitingSlots.contains(i) && !otherConfirmSlots.contains(i) &&
                            !addMoneySlots.contains(i) && !infoSlots.contains(i)) {
                        inv.setItem(i, divider);
                    }
                }
            } else {
                // Place divider items only in specified slots
                for (int slot : dividerSlots) {
                    if (slot >= 0 && slot < inventorySize) {
                        inv.setItem(slot, divider);
                    }
                }
            }
        }

        // Place waiting/confirm buttons
        if (isItemEnabled("gui.items.self-waiting-trade")) {
            ItemStack acceptButton = new ItemStack(acceptMaterial);
            ItemMeta acceptMeta = acceptButton.getItemMeta();
            acceptMeta.setDisplayName(acceptName);
            acceptButton.setItemMeta(acceptMeta);
            for (int slot : selfWaitingSlots) {
                if (slot >= 0 && slot < inventorySize) {
                    inv.setItem(slot, acceptButton);
                }
            }
        }

        if (isItemEnabled("gui.items.other-waiting-trade")) {
            ItemStack otherButton = new ItemStack(declineMaterial);
            ItemMeta otherMeta = otherButton.getItemMeta();
            otherMeta.setDisplayName(declineName.replace("%other-player%", otherPlayerName));
            otherButton.setItemMeta(otherMeta);
            for (int slot : otherWaitingSlots) {
                if (slot >= 0 && slot < inventorySize) {
                    inv.setItem(slot, otherButton);
                }
            }
        }

        // Create info item
        if (isItemEnabled("gui.items.info")) {
            ItemStack infoItem = new ItemStack(Material.PAPER);
            ItemMeta infoMeta = infoItem.getItemMeta();
            infoMeta.setDisplayName(ChatColor.GOLD + "Trade Information");
            List<String> infoLore = new ArrayList<>();
            infoLore.add(ChatColor.GRAY + "Testing trade with: " + ChatColor.YELLOW + otherPlayerName);
            infoLore.add(ChatColor.GRAY + "This is a fake player for testing");
            infoMeta.setLore(infoLore);
            infoItem.setItemMeta(infoMeta);

            // Place the info item in all specified slots
            for (int slot : infoSlots) {
                if (slot >= 0 && slot < inventorySize) {
                    inv.setItem(slot, infoItem);
                }
            }
        }

        return inv;
    }

    /**
     * The player's current money offer, or 0.0 outside a trade.
     */
    public double getTradeMoneyFor(Player player) {
        UUID playerId = player.getUniqueId();
        if (!activeTrades.containsKey(playerId)) {
            return 0.0;
        }

        ActiveTrade trade = activeTrades.get(playerId);
        return playerId.equals(trade.getPlayerOne())
            ? trade.getPlayerOneMoney()
            : trade.getPlayerTwoMoney();
    }

    /**
     * Form counterpart of onPlayerChat, with the same checks in the same order, but any rejected
     * value reopens the trade window instead of waiting for another try; the flag is cleared first
     * because the form has gone.
     */
    public void handleBedrockMoneyInput(Player player, String raw) {
        UUID playerId = player.getUniqueId();

        if (!activeTrades.containsKey(playerId)) {
            messageManager.sendMessage(player, "no-longer-in-trade");
            return;
        }

        ActiveTrade trade = activeTrades.get(playerId);
        trade.setAddingMoney(playerId, false);

        double amount;
        try {
            amount = Double.parseDouble(raw.trim());
        } catch (NumberFormatException e) {
            messageManager.sendMessage(player, "invalid-number");
            reopenTradeInventory(player);
            return;
        }

        if (amount < 0) {
            messageManager.sendMessage(player, "amount-negative");
            reopenTradeInventory(player);
            return;
        }

        if (amount > getBalance(player)) {
            messageManager.sendMessage(player, "insufficient-funds", Placeholder.unparsed("amount", format(getBalance(player))));
            reopenTradeInventory(player);
            return;
        }

        double maxAmount = config.getDouble("economy.max-amount", 1000000.0);
        if (amount > maxAmount) {
            messageManager.sendMessage(player, "amount-exceeds-max", Placeholder.unparsed("amount", format(maxAmount)));
            reopenTradeInventory(player);
            return;
        }

        boolean isPlayerOne = playerId.equals(trade.getPlayerOne());
        if (isPlayerOne) {
            trade.setPlayerOneMoney(amount);
        } else {
            trade.setPlayerTwoMoney(amount);
        }

        messageManager.sendMessage(player, "money-amount-set", Placeholder.unparsed("amount", format(amount)));

        // reopenTradeInventory opens the stored window, then resetAcceptance replaces it again
        // through updateInventoryTitles; updateTradeInfo runs in between so the copied windows
        // carry the new offer.
        reopenTradeInventory(player);
        updateTradeInfo(trade);
        trade.resetAcceptance();
    }

    /**
     * Clears the money flag and opens the stored window; used after Bedrock input and by
     * onInventoryClose when the money menu was closed with escape.
     */
    public void reopenTradeInventory(Player player) {
        UUID playerId = player.getUniqueId();
        if (!activeTrades.containsKey(playerId)) {
            return;
        }

        ActiveTrade trade = activeTrades.get(playerId);
        trade.setAddingMoney(playerId, false);
        boolean isPlayerOne = playerId.equals(trade.getPlayerOne());
        Inventory inv = isPlayerOne ? trade.getPlayerOneInventory() : trade.getPlayerTwoInventory();
        player.openInventory(inv);
    }
}
