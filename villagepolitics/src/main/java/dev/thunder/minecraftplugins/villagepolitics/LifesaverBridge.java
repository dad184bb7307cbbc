/*
 * Sends a protection announcement to an optional service without a compile-time dependency,
 * reaching its types through reflection. bind looks up three service classes, two constructors and
 * one method and stores them in fields. announceVillageDefense then uses those handles to build a
 * victim for the village and an announcement naming the player, and invokes the service. Until
 * bind has filled every field, or while the service is unavailable, announcing does nothing.
 */
package dev.thunder.minecraftplugins.villagepolitics;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.entity.Player;

final class LifesaverBridge extends OptionalServiceBridge {
    private Method announceExternalProtection;
    private Constructor<?> announcementConstructor;
    private Constructor<?> victimConstructor;
    private Class<?> kindClass;

    LifesaverBridge(Logger logger) {
        super("Lifesaver", "dev.thunder.minecraftplugins.lifesaver.LifesaverApi", logger);
    }

    @Override
    protected void bind(Class<?> serviceClass, Object serviceProvider) throws ReflectiveOperationException {
        kindClass = Class.forName("dev.thunder.minecraftplugins.lifesaver.AnnouncementKind");
        Class<?> victimClass = Class.forName("dev.thunder.minecraftplugins.lifesaver.ProtectionVictim");
        Class<?> announcementClass = Class.forName("dev.thunder.minecraftplugins.lifesaver.ProtectionAnnouncement");
        victimConstructor = victimClass.getConstructor(UUID.class, String.class);
        // The parameter types must match the service's constructor exactly and in this order; a
        // failed lookup propagates out of bind as ReflectiveOperationException.
        announcementConstructor = announcementClass.getConstructor(kindClass, UUID.class, String.class,
                List.class, UUID.class, String.class, String.class);
        announceExternalProtection = serviceClass.getMethod("announceExternalProtection", announcementClass, Collection.class);
    }

    void announceVillageDefense(Player player, PoliticsVillageState village) {
        if (!available() || announceExternalProtection == null || announcementConstructor == null
                || victimConstructor == null || kindClass == null) {
            return;
        }
        try {
            // A missing constant makes the call a silent no-op rather than a logged failure.
            Object kind = enumConstant(kindClass, "PROTECTION");
            if (kind == null) {
                return;
            }
            // Stable pseudo-UUID so the village can be treated as a protected victim
            UUID villageUuid = UUID.nameUUIDFromBytes(("village:" + village.id()).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            Object victim = victimConstructor.newInstance(villageUuid, village.name());
            Object announcement = announcementConstructor.newInstance(kind, player.getUniqueId(), player.getName(),
                    List.of(victim), null, "", "village threat");
            // With no provider present, orElseThrow raises NoSuchElementException, which the
            // RuntimeException catch logs. The affected list names both the player and the
            // village.
            announceExternalProtection.invoke(provider().orElseThrow(), announcement, List.of(player.getUniqueId(), villageUuid));
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException | RuntimeException exception) {
            logger().log(Level.WARNING, displayName() + " bridge call failed.", exception);
        }
    }

    /**
     * Returns null when the class is not an enum, since getEnumConstants then yields null, or when
     * no constant has exactly this case-sensitive name.
     */
    private static Object enumConstant(Class<?> enumClass, String name) {
        Object[] constants = enumClass.getEnumConstants();
        if (constants == null) {
            return null;
        }
        for (Object constant : constants) {
            if (constant instanceof Enum<?> enumConstant && enumConstant.name().equals(name)) {
                return constant;
            }
        }
        return null;
    }
}
