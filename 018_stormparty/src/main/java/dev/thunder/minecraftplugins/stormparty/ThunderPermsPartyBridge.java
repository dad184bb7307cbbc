/*
 * Answers permission checks through the ThunderPerms API when that API is registered as a Bukkit
 * service, and otherwise through the sender's own Bukkit permissions. The API class and its
 * hasPermission method are found by reflection from a class name. The constructor and refresh
 * cache the service object and method, and hasPermission reads that cache on every call.
 */
package dev.thunder.minecraftplugins.stormparty;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.RegisteredServiceProvider;

/** Optional ThunderPerms permission bridge. */
public final class ThunderPermsPartyBridge implements StormPartyPermissionBridge {
    private final Logger logger;
    private boolean enabled;
    private Object thunderPermsApi;
    private Method hasPermission;

    public ThunderPermsPartyBridge(Logger logger, boolean enabled) {
        this.logger = logger;
        this.enabled = enabled;
        refresh(enabled);
    }

    /**
     * Both cached fields are cleared before any lookup, so disabling or a failed lookup leaves no
     * earlier provider behind. A missing service registration returns quietly, while reflection
     * errors log a warning.
     */
    public void refresh(boolean enabled) {
        this.enabled = enabled;
        this.thunderPermsApi = null;
        this.hasPermission = null;
        if (!enabled) {
            return;
        }
        try {
            Class<?> apiClass = Class.forName("dev.thunder.minecraftplugins.thunderperms.ThunderPermsApi");
            RegisteredServiceProvider<?> registration = Bukkit.getServicesManager().getRegistration(apiClass);
            if (registration == null) {
                return;
            }
            thunderPermsApi = registration.getProvider();
            hasPermission = apiClass.getMethod("hasPermission", CommandSender.class, String.class);
        } catch (ReflectiveOperationException exception) {
            logger.log(Level.WARNING, "Unable to attach StormParty to ThunderPerms API.", exception);
        }
    }

    public boolean thunderPermsAvailable() {
        // hasPermission does not read the enabled flag, but refresh(false) nulls the cache, so a
        // disabled bridge still falls back to Bukkit.
        return enabled && thunderPermsApi != null;
    }

    @Override
    public boolean hasPermission(CommandSender sender, String permission) {
        if (thunderPermsApi == null || hasPermission == null) {
            return sender.hasPermission(permission);
        }
        try {
            // Boolean.TRUE.equals counts a null or non-Boolean result as denied.
            return Boolean.TRUE.equals(hasPermission.invoke(thunderPermsApi, sender, permission));
        } catch (IllegalAccessException | InvocationTargetException exception) {
            logger.log(Level.WARNING, "ThunderPerms permission check failed. Falling back to Bukkit permissions.", exception);
            return sender.hasPermission(permission);
        }
    }
}
