/*
 * Answers StormParty permission checks through the ThunderPerms plugin when it is attached, and
 * otherwise through the sender's own Bukkit permissions. ThunderPerms is found by reflection,
 * through that plugin's class loader and its Bukkit service registration. refresh can be called
 * again, as a reload does; it clears the cached provider and method first, so turning the
 * integration off reverts checks to Bukkit.
 */
package dev.thunder.minecraftplugins.stormparty;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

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
     * Leaves both fields null when the integration is off, when ThunderPerms is absent or not
     * enabled, or when it registered no API provider; only reflective failures are logged.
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
            RegisteredServiceProvider<?> registration = Bukkit.getServicesManager().getRegistration(apiClass);
            if (registration == null) {
                return;
            }
            this.thunderPermsApi = registration.getProvider();
            this.hasPermission = apiClass.getMethod("hasPermission", CommandSender.class, String.class);
        } catch (ReflectiveOperationException exception) {
            logger.log(Level.WARNING, "Unable to attach StormParty to ThunderPerms API.", exception);
        }
    }

    public boolean thunderPermsAvailable() {
        return enabled && thunderPermsApi != null;
    }

    @Override
    public boolean hasPermission(CommandSender sender, String permission) {
        // Both the provider and the method handle must be present; otherwise, or when the
        // reflective call throws, the check falls through to sender.hasPermission. A null or
        // non-Boolean return from ThunderPerms counts as denied.
        if (thunderPermsApi != null && hasPermission != null) {
            try {
                return Boolean.TRUE.equals(hasPermission.invoke(thunderPermsApi, sender, permission));
            } catch (IllegalAccessException | InvocationTargetException exception) {
                logger.log(Level.WARNING, "ThunderPerms permission check failed. Falling back to Bukkit permissions.", exception);
            }
        }
        return sender.hasPermission(permission);
    }
}
