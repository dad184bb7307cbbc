/*
 * Asks the CommandFoundry plugin, through reflection and the Bukkit services manager, whether a
 * player is vanished, so this plugin does not need that API at compile time. The API class and
 * method are looked up once and cached. Every failure path answers false, and only the first
 * failure is logged.
 */
package dev.thunder.minecraftplugins.npcs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;

final class CommandFoundryVanishBridge {
    private static final String PLUGIN_NAME = "CommandFoundry";
    private static final String API_CLASS_NAME = "dev.thunder.minecraftplugins.commandfoundry.CommandFoundryApi";

    private final NPCsPlugin plugin;
    /**
     * warnedUnavailable limits the warning to one log entry per bridge; resolved records that a
     * lookup was attempted, whether or not it succeeded.
     */
    private boolean warnedUnavailable;
    private boolean resolved;
    private Class<?> apiClass;
    private Method isVanishedMethod;

    CommandFoundryVanishBridge(NPCsPlugin plugin) {
        this.plugin = plugin;
    }

    boolean isVanished(UUID playerId) {
        if (playerId == null || !Bukkit.getPluginManager().isPluginEnabled(PLUGIN_NAME)) {
            return false;
        }
        if (!resolve()) {
            return false;
        }

        // The service registration is fetched on every call, so a provider registered after
        // resolution is still found.
        RegisteredServiceProvider<?> provider = Bukkit.getServicesManager().getRegistration(apiClass);
        if (provider == null) {
            return false;
        }
        try {
            return Boolean.TRUE.equals(isVanishedMethod.invoke(provider.getProvider(), playerId));
        } catch (IllegalAccessException | InvocationTargetException exception) {
            warnOnce(exception);
            return false;
        }
    }

    private boolean resolve() {
        if (resolved) {
            // After one failed attempt the class is not looked up again for the lifetime of this
            // bridge.
            return apiClass != null && isVanishedMethod != null;
        }
        try {
            apiClass = Class.forName(API_CLASS_NAME);
            isVanishedMethod = apiClass.getMethod("isVanished", UUID.class);
            resolved = true;
            return true;
        } catch (ClassNotFoundException | NoSuchMethodException exception) {
            resolved = true;
            warnOnce(exception);
            return false;
        }
    }

    private void warnOnce(ReflectiveOperationException exception) {
        if (warnedUnavailable) {
            return;
        }
        warnedUnavailable = true;
        plugin.getLogger().log(
                Level.WARNING,
                "CommandFoundry vanish integration is unavailable; NPCs may target vanished players.",
                exception
        );
    }
}
