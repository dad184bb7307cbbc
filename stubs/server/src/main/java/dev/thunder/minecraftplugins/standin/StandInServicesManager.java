// Stand-in server: the services manager (APIs that plug-ins offer each other).
package dev.thunder.minecraftplugins.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

/** Providers of each service, highest priority first (equal priorities in order of registration). */
public final class StandInServicesManager implements ServicesManager
{
    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> providers = new LinkedHashMap<>();

    /**
     * Unlike Bukkit's services manager, which fires a ServiceRegisterEvent here and a
     * ServiceUnregisterEvent for each provider that unregisterAll drops, this stub fires no
     * service events.
     */
    @Override
    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority)
    {
        List<RegisteredServiceProvider<?>> registered = providers.computeIfAbsent(service, key -> new ArrayList<>());
        registered.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
        Collections.sort(registered);
    }

    @Override
    public synchronized void unregisterAll(Plugin plugin)
    {
        providers.values().forEach(registered -> registered.removeIf(provider -> provider.getPlugin() == plugin));
        providers.values().removeIf(List::isEmpty);
    }

    @Override
    public <T> T load(Class<T> service)
    {
        RegisteredServiceProvider<T> registration = getRegistration(service);
        return registration == null ? null : registration.getProvider();
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service)
    {
        List<RegisteredServiceProvider<?>> registered = providers.get(service);
        return registered == null ? null : (RegisteredServiceProvider<T>) registered.get(0);
    }

    @Override
    public synchronized Collection<Class<?>> getKnownServices()
    {
        return new ArrayList<>(providers.keySet());
    }
}
