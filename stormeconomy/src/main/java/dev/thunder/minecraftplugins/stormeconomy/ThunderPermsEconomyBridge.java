/*
 * Permission bridge that uses the ThunderPerms plugin API through reflection when that plugin is
 * enabled, and falls back otherwise. refresh() finds the API class through the plugin's class
 * loader, takes the provider registered under that class in the Bukkit services manager, and looks
 * up two methods on it. hasPermission falls back to Bukkit's own check, and resolve returns empty,
 * whenever the API or the method is missing or the call fails.
 */
package dev.thunder.minecraftplugins.stormeconomy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class ThunderPermsEconomyBridge implements StormEconomyPermissionBridge {

    private final Logger logger;
    /**
     * Provider object and its reflected methods. These stay null until refresh() attaches
     * successfully.
     */
    private Object thunderPermsApi;
    private Method hasPermission;
    private Method resolveWithWorld;

    public ThunderPermsEconomyBridge(Logger logger) {
        this.logger = logger;
        refresh();
    }

    public void refresh() {
        // Clearing all three first means a refresh that returns early or fails leaves the bridge
        // in fallback mode rather than holding stale handles.
        thunderPermsApi = null;
        hasPermission = null;
        resolveWithWorld = null;
        try {
            Plugin thunderPerms = Bukkit.getPluginManager().getPlugin("ThunderPerms");
            if (thunderPerms == null || !thunderPerms.isEnabled()) {
                return;
            }
            // Loading through ThunderPerms' own class loader lets the API class resolve even
            // though this plugin does not link against it directly.
            Class<?> apiClass = Class.forName(
                    "dev.thunder.minecraftplugins.thunderperms.ThunderPermsApi",
                    true,
                    thunderPerms.getClass().getClassLoader());
            RegisteredServiceProvider<?> registration = Bukkit.getServicesManager().getRegistration(apiClass);
            if (registration == null) {
                return;
            }
            thunderPermsApi = registration.getProvider();
            // If either lookup throws, thunderPermsApi is already set but a method stays null.
            // That is why each call checks both before invoking.
            hasPermission = apiClass.getMethod("hasPermission", CommandSender.class, String.class);
            resolveWithWorld = apiClass.getMethod("resolve", UUID.class, String.class, String.class);
        } catch (ReflectiveOperationException exception) {
            logger.log(Level.WARNING, "Unable to attach StormEconomy to ThunderPerms API.", exception);
        }
    }

    /**
     * This reports only that a provider was found. It does not report whether both methods were
     * resolved.
     */
    public boolean thunderPermsAvailable() {
        return thunderPermsApi != null;
    }

    @Override
    public boolean hasPermission(CommandSender sender, String permission) {
        if (thunderPermsApi != null && this.hasPermission != null) {
            try {
                // A null or non-Boolean result counts as false. A failed call logs a warning and
                // falls through to the Bukkit check.
                return Boolean.TRUE.equals(this.hasPermission.invoke(thunderPermsApi, sender, permission));
            } catch (IllegalAccessException | InvocationTargetException exception) {
                logger.log(Level.WARNING, "ThunderPerms permission check failed. Falling back to Bukkit permissions.", exception);
            }
        }
        return sender.hasPermission(permission);
    }

    @Override
    public Optional<Boolean> resolve(UUID playerId, String permission, String worldName) {
        if (thunderPermsApi != null && this.resolveWithWorld != null) {
            try {
                // A null world name is sent as an empty string.
                Object result = this.resolveWithWorld.invoke(thunderPermsApi, playerId, permission, worldName == null ? "" : worldName);
                // Only an Optional holding a Boolean is passed through. Any other result,
                // including an empty Optional, yields empty.
                if (result instanceof Optional<?> optional && optional.isPresent() && optional.get() instanceof Boolean value) {
                    return Optional.of(value);
                }
            } catch (IllegalAccessException | InvocationTargetException exception) {
                logger.log(Level.WARNING, "ThunderPerms permission resolution failed.", exception);
            }
        }
        return Optional.empty();
    }
}
