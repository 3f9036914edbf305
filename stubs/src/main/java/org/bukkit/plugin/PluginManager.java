// Stand-in for the Bukkit API's PluginManager: the server's plugins by name, and the listeners'
// event handlers.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {

	private final Map<String, Plugin> plugins = new LinkedHashMap<>();
	private final List<Handler> handlers = new ArrayList<>();

	public Plugin getPlugin(String name) {
		return plugins.get(name);
	}

	public void addPlugin(Plugin plugin) {
		plugins.put(plugin.getName(), plugin);
	}

	// Every public @EventHandler method that takes one event, in order of name.
	public void registerEvents(Listener listener, Plugin plugin) {
		Arrays.stream(listener.getClass().getMethods())
				.filter(method -> method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
						&& Event.class.isAssignableFrom(method.getParameterTypes()[0]))
				.sorted(Comparator.comparing(Method::getName))
				.forEach(method -> handlers.add(new Handler(listener, method, plugin)));
	}

	// Each handler whose parameter type the event has is called; one that throws is logged and
	// the rest still run.
	public void callEvent(Event event) {
		for (Handler handler : new ArrayList<>(handlers)) {
			if (handler.method.getParameterTypes()[0].isInstance(event)) {
				try {
					handler.method.invoke(handler.listener, event);
				} catch (ReflectiveOperationException e) {
					Bukkit.getServer().error("Could not pass event " + event.getClass().getSimpleName() + " to " + handler.plugin.getName(), e);
				}
			}
		}
	}

	private static final class Handler {

		private final Listener listener;
		private final Method method;
		private final Plugin plugin;

		private Handler(Listener listener, Method method, Plugin plugin) {
			this.listener = listener;
			this.method = method;
			this.plugin = plugin;
		}
	}
}
