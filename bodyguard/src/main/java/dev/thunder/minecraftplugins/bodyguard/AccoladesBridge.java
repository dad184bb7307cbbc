/*
 * Sends a bodyguard protection or save event to the Accolades plugin using reflection only, so
 * this plugin needs none of Accolades' types to load or run. `announce` finds the enabled
 * Accolades plugin and loads four of its API types through that plugin's class loader. It then
 * looks up the registered API service, builds a participant and an announcement, and invokes
 * `recordExternalAccolade`. A reflective or linkage failure returns false and is logged once per
 * bridge instance.
 */
package dev.thunder.minecraftplugins.bodyguard;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class AccoladesBridge {
    /**
     * Simple class names are appended to this prefix, so it must match the package Accolades
     * actually uses.
     */
    private static final String PACKAGE = "dev.thunder.minecraftplugins.accolades";

    private final Plugin ownerPlugin;
    /**
     * Set after the first warning and never reset, so repeated failures do not flood the log.
     */
    private boolean failureLogged;

    public AccoladesBridge(Plugin ownerPlugin) {
        this.ownerPlugin = ownerPlugin;
    }

    /**
     * Calls the Accolades API reflectively; dependent types appear only when a
     * compatible Accolades provider is present at runtime.
     */
    public boolean announce(RecentThreat threat, BodyguardRecord bodyguard, Collection<UUID> cooldownSubjects) {
        try {
            Plugin accolades = Bukkit.getPluginManager().getPlugin("Accolades");
            // Accolades being absent or disabled is a normal case, so it returns false without
            // logging.
            if (accolades == null || !accolades.isEnabled()) {
                return false;
            }
            // The Accolades types are loaded through Accolades' own class loader, because this
            // plugin's loader may not see them.
            ClassLoader loader = accolades.getClass().getClassLoader();
            Class<?> apiClass = Class.forName(PACKAGE + ".AccoladesApi", true, loader);
            Class<?> kindClass = Class.forName(PACKAGE + ".AccoladeKind", true, loader);
            Class<?> victimClass = Class.forName(PACKAGE + ".AccoladeParticipant", true, loader);
            Class<?> announcementClass = Class.forName(PACKAGE + ".AccoladeAnnouncement", true, loader);

            // Returns null when no provider is registered for the API type, which again counts as
            // "not sent" rather than as an error.
            RegisteredServiceProvider<?> registration = Bukkit.getServicesManager().getRegistration(apiClass);
            if (registration == null) {
                return false;
            }
            // A critical threat maps to the SAVE constant, and any other threat maps to
            // PROTECTION.
            Object kind = enumValue(kindClass, threat.critical() ? "SAVE" : "PROTECTION");
            Constructor<?> victimConstructor = victimClass.getConstructor(UUID.class, String.class);
            Object victim = victimConstructor.newInstance(threat.ownerId(), threat.ownerName());
            // The parameter types must match the announcement constructor exactly, in this order:
            // kind, guard owner id, guard name, participant list, attacker id, attacker name,
            // attacker type.
            Constructor<?> announcementConstructor = announcementClass.getConstructor(
                    kindClass, UUID.class, String.class, List.class, UUID.class, String.class, String.class);
            Object announcement = announcementConstructor.newInstance(
                    kind, bodyguard.ownerId(), bodyguard.name(), List.of(victim),
                    threat.attackerId(), threat.attackerName(), threat.attackerType());
            Method method = apiClass.getMethod("recordExternalAccolade", announcementClass, Collection.class);
            // A null or non-Boolean return value counts as false.
            return Boolean.TRUE.equals(method.invoke(registration.getProvider(), announcement, cooldownSubjects));
        } catch (ReflectiveOperationException | LinkageError exception) {
            if (!failureLogged) {
                ownerPlugin.getLogger().log(Level.WARNING, "Unable to send Bodyguard event to Accolades.", exception);
                failureLogged = true;
            }
            return false;
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private Object enumValue(Class<?> enumClass, String name) {
        // The raw cast is needed because `Enum.valueOf` requires a concrete enum type;
        // `asSubclass` throws ClassCastException if the loaded class is not an enum.
        return Enum.valueOf(enumClass.asSubclass(Enum.class), name);
    }
}
