// Stand-in of the Paper server API.
package io.papermc.paper.registry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Registry;

public interface RegistryAccess
{
    static RegistryAccess registryAccess()
    {
        return Holder.ACCESS;
    }

    <T> Registry<T> getRegistry(RegistryKey<T> key);

    final class Holder
    {
        private static final Map<RegistryKey<?>, Registry<?>> REGISTRIES = new ConcurrentHashMap<>();
        private static final RegistryAccess ACCESS = new RegistryAccess()
        {
            @Override
            @SuppressWarnings("unchecked")
            public <T> Registry<T> getRegistry(RegistryKey<T> key)
            {
                // Registries are made on first request and cached here; Paper returns the server's
                // own registries.
                return (Registry<T>) REGISTRIES.computeIfAbsent(key,
                        ignored -> new Registry.SimpleRegistry<>(((RegistryKey.TypeKey<T>) key).type()));
            }
        };

        private Holder()
        {
        }
    }
}
