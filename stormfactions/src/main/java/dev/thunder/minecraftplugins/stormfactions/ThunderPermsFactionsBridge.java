/*
 * Routes permission checks to the ThunderPerms plugin's API when that plugin is enabled and has
 * registered the API as a Bukkit service, otherwise to the sender's Bukkit permissions. refresh
 * looks the API up by reflection through ThunderPerms' class loader, and it is the only place the
 * lookup happens, so the bridge does not notice ThunderPerms starting later until refresh runs
 * again.
 */
package dev.thunder.minecraftplugins.stormfactions;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class ThunderPermsFactionsBridge implements StormFactionsPermissionBridge {
    private final Logger logger;
    private boolean enabled;
    private Object thunderPermsApi;
    private Method hasPermission;

    public ThunderPermsFactionsBridge(Logger logger, boolean enabled) {
        this.logger = logger;
        refresh(enabled);
    }

    /**
     * Clears any previous attachment first, so a disabled bridge or a failed lookup leaves checks
     * on the Bukkit fallback.
     */
    public void refresh(boolean enabled) {
        this.enabled = enabled;
        this.thunderPermsApi = null;
        this.hasPermission = null;
        if (!enabled) {
            return;
        }
        try {
            Plugin thunderPerms = Bukkit.getPluginManager().getPlugin("ThunderPerms");
            if (thunderPerms == null || !thunderPerms.isEnabled()) {
                return;
            }
            Class<?> apiClass = Class.forName(
                "dev.thunder.minecraftplugins.thunderperms.ThunderPermsApi",
                true,
                thunderPerms.getClass().getClassLoader()
            );
            RegisteredServiceProvider<?> registration = Bukkit.getServicesManager()
                .getRegistration(apiClass);
            if (registration == null) {
                return;
            }
            this.thunderPermsApi = registration.getProvider();
            this.hasPermission = apiClass.getMethod("hasPermission", CommandSender.class, String.class);
        } catch (ReflectiveOperationException exception) {
            logger.log(Level.WARNING, "Unable to attach StormFactions to ThunderPerms API.", exception);
        }
    }

    public boolean thunderPermsAvailable() {
        return enabled && thunderPermsApi != null;
    }

    @Override
    public boolean hasPermission(CommandSender sender, String permission) {
        if (thunderPermsApi == null || hasPermission == null) {
            return sender.hasPermission(permission);
        }
        try {
            // A null or non-Boolean result counts as denied; a reflective call failure falls back
            // to Bukkit.
            return Boolean.TRUE.equals(hasPermission.invoke(thunderPermsApi, sender, permission));
        } catch (IllegalAccessException | InvocationTargetException exception) {
            logger.log(Level.WARNING, "ThunderPerms permission check failed. Falling back to Bukkit permissions.", exception);
            return sender.hasPermission(permission);
        }
    }
}
