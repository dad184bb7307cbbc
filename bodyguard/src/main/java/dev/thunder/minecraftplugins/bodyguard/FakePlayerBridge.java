/*
 * Connects bodyguard controllers to fake players provided by the NPCs plugin, using reflection
 * only, so this class has no compile-time link to that plugin. On first use, api() finds the
 * NpcsApi service through Bukkit's services manager, looks up five methods by name and parameter
 * types, and caches the provider together with those Method handles. Each public operation calls
 * api() first and returns false, empty or nothing when the API is absent. Every call passes the
 * fixed "bodyguard" namespace and the controller UUID as the link key. A failed invocation logs a
 * warning and clears the cache, so the next call repeats the whole lookup.
 */
package dev.thunder.minecraftplugins.bodyguard;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class FakePlayerBridge {
    private static final String NPCS_PLUGIN_NAME = "NPCs";
    private static final String NAMESPACE = "bodyguard";

    private final BodyguardPlugin plugin;
    /**
     * Stays null until api() resolves the provider, and becomes null again after any failure. The
     * five Method fields are set and cleared together with it.
     */
    private Object cachedApi;
    private Method ensureMethod;
    private Method moveMethod;
    private Method stepMethod;
    private Method linkedFakePlayerMethod;
    private Method removeMethod;
    /**
     * Limits the missing-method warning to one message until a later lookup fully succeeds.
     */
    private boolean warningLogged;

    public FakePlayerBridge(BodyguardPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean available() {
        return api() != null;
    }

    /**
     * Returns true only when the NPCs method returns Boolean true. Any other result, including
     * null or a non-Boolean, gives false.
     */
    public boolean ensure(UUID controllerId, String name, Location location) {
        Object api = api();
        if (api == null || ensureMethod == null) {
            return false;
        }
        try {
            Object result = ensureMethod.invoke(api, NAMESPACE, controllerId, name, location);
            return result instanceof Boolean created && created;
        } catch (IllegalAccessException | InvocationTargetException exception) {
            logBridgeFailure("create or update fake-player bodyguard", exception);
            clearCache();
            return false;
        }
    }

    public void move(UUID controllerId, Location location) {
        Object api = api();
        if (api == null || moveMethod == null) {
            return;
        }
        try {
            moveMethod.invoke(api, NAMESPACE, controllerId, location);
        } catch (IllegalAccessException | InvocationTargetException exception) {
            logBridgeFailure("move fake-player bodyguard", exception);
            clearCache();
        }
    }

    public boolean stepToward(UUID controllerId, Location location, double stepBlocks, double stopDistance) {
        Object api = api();
        if (api == null || stepMethod == null) {
            return false;
        }
        try {
            Object result = stepMethod.invoke(api, NAMESPACE, controllerId, location, stepBlocks, stopDistance);
            return result instanceof Boolean moved && moved;
        } catch (IllegalAccessException | InvocationTargetException exception) {
            logBridgeFailure("step fake-player bodyguard", exception);
            clearCache();
            return false;
        }
    }

    /**
     * Expects the NPCs method to return an Optional holding a Player and returns that player's
     * current location. Anything else, including an empty Optional, gives Optional.empty().
     */
    public Optional<Location> location(UUID controllerId) {
        Object api = api();
        if (api == null || linkedFakePlayerMethod == null) {
            return Optional.empty();
        }
        try {
            Object result = linkedFakePlayerMethod.invoke(api, NAMESPACE, controllerId);
            if (!(result instanceof Optional<?> optional)) {
                return Optional.empty();
            }
            return optional.orElse(null) instanceof Player player ? Optional.of(player.getLocation()) : Optional.empty();
        } catch (IllegalAccessException | InvocationTargetException exception) {
            logBridgeFailure("locate fake-player bodyguard", exception);
            clearCache();
            return Optional.empty();
        }
    }

    public void remove(UUID controllerId) {
        Object api = api();
        if (api == null || removeMethod == null) {
            return;
        }
        try {
            removeMethod.invoke(api, NAMESPACE, controllerId);
        } catch (IllegalAccessException | InvocationTargetException exception) {
            logBridgeFailure("remove fake-player bodyguard", exception);
            clearCache();
        }
    }

    /**
     * While nothing is cached, every call repeats the class and service lookup. So a provider
     * registered later is picked up, and a missing class or registration simply returns null
     * without any warning.
     */
    private Object api() {
        if (cachedApi != null) {
            return cachedApi;
        }
        try {
            Class<?> apiClass = Class.forName("dev.thunder.minecraftplugins.npcs.NpcsApi");
            RegisteredServiceProvider<?> registration = Bukkit.getServicesManager().getRegistration(apiClass);
            if (registration == null) {
                return null;
            }
            // The provider is cached before its methods are resolved. If any lookup fails,
            // clearCache below undoes this so a half-resolved provider is never returned.
            cachedApi = registration.getProvider();
            ensureMethod = cachedApi.getClass().getMethod("ensureLinkedFakePlayer", String.class, UUID.class, String.class, Location.class);
            moveMethod = cachedApi.getClass().getMethod("moveLinked", String.class, UUID.class, Location.class);
            stepMethod = cachedApi.getClass().getMethod("stepLinkedToward", String.class, UUID.class, Location.class, double.class, double.class);
            linkedFakePlayerMethod = cachedApi.getClass().getMethod("linkedFakePlayer", String.class, UUID.class);
            removeMethod = cachedApi.getClass().getMethod("removeLinked", String.class, UUID.class);
            // Resetting the flag here lets a later signature mismatch, for example after the
            // provider changes, log its warning again.
            warningLogged = false;
            return cachedApi;
        } catch (ClassNotFoundException exception) {
            return null;
        } catch (NoSuchMethodException exception) {
            if (!warningLogged) {
                plugin.getLogger().warning("NPCs is installed, but its Bodyguard bridge API is unavailable.");
                warningLogged = true;
            }
            clearCache();
            return null;
        }
    }

    /**
     * Leaves warningLogged unchanged, so clearing after a failed invocation does not bring back
     * the missing-method warning.
     */
    private void clearCache() {
        cachedApi = null;
        ensureMethod = null;
        moveMethod = null;
        stepMethod = null;
        linkedFakePlayerMethod = null;
        removeMethod = null;
    }

    /**
     * Attaches the exception to the log record so its stack trace appears alongside the message.
     */
    private void logBridgeFailure(String action, ReflectiveOperationException exception) {
        plugin.getLogger().log(Level.WARNING, "Could not " + action + " through NPCs.", exception);
    }
}
