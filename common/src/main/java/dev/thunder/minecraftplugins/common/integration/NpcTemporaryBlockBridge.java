/*
 * Reports whether a location holds a temporary NPC block. It finds a registered service whose
 * class name matches the NPCs API and calls that service's isTemporaryNpcBlock(Location)
 * reflectively, so this module needs no compile-time link to it. The provider and method are
 * cached together for five seconds, and an empty result is cached too. Any lookup or invocation
 * failure yields false.
 */
package dev.thunder.minecraftplugins.common.integration;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.plugin.RegisteredServiceProvider;

/** Optional bridge to the NPCs service, looked up by class name and called reflectively. */
public final class NpcTemporaryBlockBridge {
    private static final String NPCS_API_CLASS = "dev.thunder.minecraftplugins.npcs.NpcsApi";
    private static final long SERVICE_LOOKUP_CACHE_MILLIS = 5_000L;
    /**
     * Volatile so that a cache written by one thread is seen whole by other threads; concurrent
     * lookups may each rebuild it.
     */
    private static volatile ServiceCache cachedService;

    private NpcTemporaryBlockBridge() {
    }

    public static boolean isTemporaryNpcBlock(Location location, Logger logger) {
        if (location == null || location.getWorld() == null) {
            return false;
        }
        Optional<ServiceAccess> service = service(logger);
        if (service.isEmpty()) {
            return false;
        }
        try {
            // Only a Boolean TRUE result counts; a null or non-Boolean return gives false.
            return Boolean.TRUE.equals(service.orElseThrow().method().invoke(service.orElseThrow().service(), location));
        } catch (IllegalAccessException | InvocationTargetException exception) {
            if (logger != null) {
                logger.log(Level.FINE, "Could not query NPC temporary block state.", exception);
            }
            return false;
        }
    }

    private static Optional<ServiceAccess> service(Logger log) {
        long now = System.currentTimeMillis();
        ServiceCache cached = cachedService;
        // Example: a cache made at 1000 ms is reused at 6000 ms (5000 ≤ 5000), while a call at
        // 6001 ms looks the service up again.
        if (cached != null && now - cached.createdMillis() <= SERVICE_LOOKUP_CACHE_MILLIS) {
            return cached.access();
        }
        // Services are matched by class name, so the API class is never referenced directly here.
        // If the first match's provider lacks the method, the result is empty.
        Optional<ServiceAccess> access = Bukkit.getServicesManager().getKnownServices().stream()
            .filter(service -> service.getName().equals(NPCS_API_CLASS))
            .findFirst()
            .map(Bukkit.getServicesManager()::getRegistration)
            .map(RegisteredServiceProvider::getProvider)
            .flatMap(provider -> temporaryBlockMethod(provider, log).map(method -> new ServiceAccess(provider, method)));
        cachedService = new ServiceCache(access, now);
        return access;
    }

    private static Optional<Method> temporaryBlockMethod(Object provider, Logger log) {
        try {
            return Optional.of(provider.getClass().getMethod("isTemporaryNpcBlock", Location.class));
        } catch (NoSuchMethodException exception) {
            if (log != null) {
                log.fine("NPCs service does not expose isTemporaryNpcBlock(Location).");
            }
            return Optional.empty();
        }
    }

    private record ServiceAccess(Object service, Method method) {
    }

    private record ServiceCache(Optional<ServiceAccess> access, long createdMillis) {
    }
}
