/*
 * Reports a player's defense of a village to an optional Accolades service through reflection, so
 * this code needs none of that service's classes at compile time. The base class calls bind once a
 * provider is registered, and bind looks up the kind enum, two constructors and the record method.
 * announceVillageDefense then builds a participant for the village and an announcement for the
 * player, and passes both to that method. Each call returns quietly when any handle is missing,
 * and it logs a warning when a reflective call throws.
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

final class AccoladesBridge extends OptionalServiceBridge {
    private Method recordExternalAccolade;
    private Constructor<?> announcementConstructor;
    private Constructor<?> victimConstructor;
    private Class<?> kindClass;

    AccoladesBridge(Logger logger) {
        super("Accolades", "dev.thunder.minecraftplugins.accolades.AccoladesApi", logger);
    }

    @Override
    protected void bind(Class<?> apiClass, Object provider) throws ReflectiveOperationException {
        kindClass = Class.forName("dev.thunder.minecraftplugins.accolades.AccoladeKind");
        Class<?> victimClass = Class.forName("dev.thunder.minecraftplugins.accolades.AccoladeParticipant");
        Class<?> announcementClass = Class.forName("dev.thunder.minecraftplugins.accolades.AccoladeAnnouncement");
        victimConstructor = victimClass.getConstructor(UUID.class, String.class);
        announcementConstructor = announcementClass.getConstructor(kindClass, UUID.class, String.class, List.class,
                UUID.class, String.class, String.class);
        recordExternalAccolade = apiClass.getMethod("recordExternalAccolade", announcementClass, Collection.class);
    }

    void announceVillageDefense(Player player, PoliticsVillageState village) {
        if (!available() || recordExternalAccolade == null || announcementConstructor == null
                || victimConstructor == null || kindClass == null) {
            return;
        }
        try {
            Object kind = enumConstant(kindClass, "PROTECTION");
            if (kind == null) {
                return;
            }
            // The village gets a name-based UUID built from "village:" plus its id, so the same
            // village always maps to the same participant UUID across calls.
            UUID villageUuid = UUID.nameUUIDFromBytes(("village:" + village.id()).getBytes(StandardCharsets.UTF_8));
            Object victim = victimConstructor.newInstance(villageUuid, village.name());
            // The arguments follow the constructor order fixed in bind: the kind, the player's id
            // and name, a one-element participant list, null, an empty string and the text
            // "village threat".
            Object announcement = announcementConstructor.newInstance(kind, player.getUniqueId(), player.getName(),
                    List.of(victim), null, "", "village threat");
            // provider() is present here because available() was checked above. The collection
            // passed alongside the announcement holds both the player's UUID and the village's
            // UUID.
            recordExternalAccolade.invoke(provider().orElseThrow(), announcement,
                    List.of(player.getUniqueId(), villageUuid));
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException | RuntimeException exception) {
            logger().log(Level.WARNING, displayName() + " bridge call failed.", exception);
        }
    }

    /**
     * Returns the constant whose name matches exactly, or null if the class is not an enum or has
     * no such constant. On null the caller skips the announcement.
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
