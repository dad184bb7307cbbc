/*
 * Checks whether a block is at, or inside a box around, a position remembered by a VillageMemory
 * service. That service is found by its class name among Bukkit's registered services and is
 * called only through reflection. rememberedNearby asks it for villages, keeps those in the
 * block's world, fetches each village's remembered-block map, and tests the map keys with
 * containsPosition and positionMatches. A missing service, a missing method, an unexpected return
 * type or a failing call all end in false, so the block is treated as not remembered.
 */
package dev.thunder.minecraftplugins.npcs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.plugin.RegisteredServiceProvider;

final class VillageMemoryBlockGuard {
    private static final String API_CLASS = "dev.thunder.minecraftplugins.villagememory.VillageMemoryApi";

    private VillageMemoryBlockGuard() {
    }

    /**
     * With all ranges at zero, only a key at the block's exact coordinates can match.
     */
    static boolean remembered(Block block, Logger logger) {
        return rememberedNearby(block, 0, 0, 0, logger);
    }

    static boolean rememberedNearby(Block block, int horizontalRadius, int verticalBelow, int verticalAbove,
            Logger logger) {
        if (block == null || block.getWorld() == null) {
            return false;
        }
        Optional<Object> service = service();
        if (service.isEmpty()) {
            return false;
        }
        try {
            // The methods are looked up on the provider's runtime class. A missing method returns
            // false without logging, while invocation failures are logged at FINE.
            Method villagesMethod = service.orElseThrow().getClass().getMethod("villages");
            Method rememberedBlocksMethod = service.orElseThrow().getClass().getMethod("rememberedBlocks",
                    String.class);
            Object villages = villagesMethod.invoke(service.orElseThrow());
            if (!(villages instanceof Collection<?> collection)) {
                return false;
            }
            for (Object village : collection) {
                String id = stringMethod(village, "id");
                String worldName = stringMethod(village, "worldName");
                // A village whose id is blank, including when the id call fails, is skipped before
                // rememberedBlocks is invoked, as is a village in another world.
                if (id.isBlank() || !block.getWorld().getName().equals(worldName)) {
                    continue;
                }
                Object remembered = rememberedBlocksMethod.invoke(service.orElseThrow(), id);
                // Only the map's keys are inspected; values are ignored. Negative ranges are
                // clamped to zero.
                if (remembered instanceof Map<?, ?> map && containsPosition(map, block,
                        Math.max(0, horizontalRadius), Math.max(0, verticalBelow), Math.max(0, verticalAbove))) {
                    return true;
                }
            }
            return false;
        } catch (NoSuchMethodException exception) {
            return false;
        } catch (IllegalAccessException | InvocationTargetException exception) {
            if (logger != null) {
                logger.log(Level.FINE, "Could not query VillageMemory remembered blocks.", exception);
            }
            return false;
        }
    }

    private static boolean containsPosition(Map<?, ?> remembered, Block block, int horizontalRadius, int verticalBelow,
            int verticalAbove) {
        for (Object key : remembered.keySet()) {
            if (positionMatches(key, block, horizontalRadius, verticalBelow, verticalAbove)) {
                return true;
            }
        }
        return false;
    }

    private static boolean positionMatches(Object position, Block block, int horizontalRadius, int verticalBelow,
            int verticalAbove) {
        try {
            int x = integerMethod(position, "x");
            int y = integerMethod(position, "y");
            int z = integerMethod(position, "z");
            // Horizontally this is a square of half-width horizontalRadius; vertically the range
            // can differ below and above. Example: a block at Y 64 with 2 below and 1 above
            // matches keys with Y from 62 to 65.
            return block.getWorld().getName().equals(stringMethod(position, "worldName"))
                    && Math.abs(x - block.getX()) <= horizontalRadius
                    && y >= block.getY() - verticalBelow
                    && y <= block.getY() + verticalAbove
                    && Math.abs(z - block.getZ()) <= horizontalRadius;
        } catch (ReflectiveOperationException exception) {
            // A key that lacks x, y or z accessors simply does not match, so scanning continues
            // with the next key.
            return false;
        }
    }

    // Finds the VillageMemory API provider by its class name among the registered services.
    private static Optional<Object> service() {
        // Takes the first known service type whose name equals API_CLASS. If Bukkit has no
        // registration for that type, the mapping yields an empty Optional.
        return Bukkit.getServicesManager().getKnownServices().stream()
                .filter(type -> type.getName().equals(API_CLASS))
                .findFirst()
                .map(Bukkit.getServicesManager()::getRegistration)
                .map(RegisteredServiceProvider::getProvider);
    }

    private static String stringMethod(Object target, String name) {
        try {
            Object value = target.getClass().getMethod(name).invoke(target);
            // A null result and any reflective failure both become an empty string, which the
            // village loop treats as a blank id.
            return value == null ? "" : value.toString();
        } catch (ReflectiveOperationException exception) {
            return "";
        }
    }

    private static int integerMethod(Object target, String name) throws ReflectiveOperationException {
        Object value = target.getClass().getMethod(name).invoke(target);
        // A non-numeric result becomes Integer.MIN_VALUE instead of throwing.
        return value instanceof Number number ? number.intValue() : Integer.MIN_VALUE;
    }
}
