// Stand-in for the Bukkit API's ServicesManager: one provider for each service class.
package org.bukkit.plugin;

import java.util.HashMap;
import java.util.Map;

public class ServicesManager {

	private final Map<Class<?>, RegisteredServiceProvider<?>> providers = new HashMap<>();

	public <T> void register(Class<T> service, T provider, Plugin plugin) {
		providers.put(service, new RegisteredServiceProvider<>(provider));
	}

	// Null while no plugin has registered a provider.
	@SuppressWarnings("unchecked")
	public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
		return (RegisteredServiceProvider<T>) providers.get(service);
	}
}
