/*
 * Reaches an optional growth service through reflection: bind looks up six methods on the service
 * type, and each wrapper invokes one of them on the current provider. Every wrapper first checks
 * availability and its cached Method. It turns unavailability, an unexpected return type or a
 * thrown exception into a neutral result (false or an empty map) and logs only the exceptions.
 * Calls that return Boolean succeed on true, forcePlan and forceCustomBuild succeed on a present
 * Optional, and resources and shortages are filtered into String-to-Integer maps.
 */
package dev.thunder.minecraftplugins.villagepolitics;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

final class VillageGrowthBridge extends OptionalServiceBridge {
    private Method pause;
    private Method forcePlan;
    private Method forceCustomBuild;
    private Method resources;
    private Method shortages;
    private Method transferVillageResources;

    VillageGrowthBridge(Logger logger) {
        super("VillageGrowth", "dev.thunder.minecraftplugins.villagegrowth.VillageGrowthApi", logger);
    }

    @Override
    protected void bind(Class<?> type, Object service) throws ReflectiveOperationException {
        // A missing signature throws NoSuchMethodException out of bind after the fields above it
        // are already assigned; the primitive boolean.class and int.class must match the service's
        // parameters exactly.
        pause = type.getMethod("pause", String.class, boolean.class);
        forcePlan = type.getMethod("forcePlan", String.class, Optional.class);
        forceCustomBuild = type.getMethod("forceCustomBuild", String.class, String.class);
        resources = type.getMethod("resources", String.class);
        shortages = type.getMethod("shortages", String.class);
        transferVillageResources = type.getMethod("transferVillageResources", String.class, String.class, String.class, int.class, String.class);
    }

    boolean pause(String villageId, boolean paused) {
        if (!available() || pause == null) {
            return false;
        }
        try {
            Object result = pause.invoke(provider().orElseThrow(), villageId, paused);
            return result instanceof Boolean value && value;
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException exception) {
            logger().log(Level.WARNING, displayName() + " bridge call failed.", exception);
            return false;
        }
    }

    boolean forcePlan(String villageId, Optional<String> profession) {
        return optionalPresent(forcePlan, villageId, profession);
    }

    boolean forceCustomBuild(String villageId, String buildId) {
        return optionalPresent(forceCustomBuild, villageId, buildId);
    }

    boolean transferVillageResources(String sourceVillageId, String targetVillageId, String materialGroup, int amount, String reason) {
        if (!available() || transferVillageResources == null) {
            return false;
        }
        try {
            Object result = transferVillageResources.invoke(provider().orElseThrow(), sourceVillageId, targetVillageId, materialGroup, amount, reason);
            return result instanceof Boolean value && value;
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException exception) {
            logger().log(Level.WARNING, displayName() + " bridge call failed.", exception);
            return false;
        }
    }

    Map<String, Integer> resources(String villageId) {
        return map(resources, villageId);
    }

    Map<String, Integer> shortages(String villageId) {
        return map(shortages, villageId);
    }

    private boolean optionalPresent(Method method, Object... arguments) {
        if (!available() || method == null) {
            return false;
        }
        try {
            // The varargs array spreads into the target's parameters, so the argument count and
            // order must match the bound method, for example (villageId, profession) for
            // forcePlan.
            Object result = method.invoke(provider().orElseThrow(), arguments);
            return result instanceof Optional<?> optional && optional.isPresent();
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException exception) {
            logger().log(Level.WARNING, displayName() + " bridge call failed.", exception);
            return false;
        }
    }

    private Map<String, Integer> map(Method method, String villageId) {
        if (!available() || method == null) {
            return Map.of();
        }
        try {
            Object result = method.invoke(provider().orElseThrow(), villageId);
            if (!(result instanceof Map<?, ?> raw)) {
                return Map.of();
            }
            LinkedHashMap<String, Integer> values = new LinkedHashMap<>();
            raw.forEach((key, value) -> {
                // Entries with other key or value types, nulls included, are dropped; for example
                // {wood=12, stone="x"} keeps only wood=12.
                if (key instanceof String group && value instanceof Integer amount) {
                    values.put(group, amount);
                }
            });
            // Map.copyOf gives an unmodifiable map with unspecified iteration order, so the
            // insertion order of values is lost; it also rejects nulls, which the filter above
            // already excludes.
            return Map.copyOf(values);
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException exception) {
            logger().log(Level.WARNING, displayName() + " bridge call failed.", exception);
            return Map.of();
        }
    }
}
