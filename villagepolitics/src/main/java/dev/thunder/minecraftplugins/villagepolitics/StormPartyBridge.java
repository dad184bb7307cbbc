/*
 * Asks the StormParty service, by reflection, which players near an earner may receive a share.
 * shareTargets returns an empty list when the service is unavailable or unbound, when the range is
 * not positive, or when the call fails or returns something other than a List.
 */
package dev.thunder.minecraftplugins.villagepolitics;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

final class StormPartyBridge extends OptionalServiceBridge {
    private Method eligibleNearbyShareTargets;

    StormPartyBridge(Logger logger) {
        super("StormParty", "dev.thunder.minecraftplugins.stormparty.StormPartyApi", logger);
    }

    @Override
    protected void bind(Class<?> serviceClass, Object provider) throws ReflectiveOperationException {
        eligibleNearbyShareTargets = serviceClass.getMethod("eligibleNearbyShareTargets", UUID.class, double.class);
    }

    List<UUID> shareTargets(UUID earnerId, double rangeBlocks) {
        if (!available() || eligibleNearbyShareTargets == null || rangeBlocks <= 0.0D) {
            return List.of();
        }
        try {
            Object value = eligibleNearbyShareTargets.invoke(provider().orElseThrow(), earnerId, rangeBlocks);
            // Non-UUID elements are dropped instead of failing the whole list, and toList returns
            // an unmodifiable list.
            if (value instanceof List<?> values) {
                return values.stream()
                        .filter(UUID.class::isInstance)
                        .map(UUID.class::cast)
                        .toList();
            }
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException exception) {
            logger().log(Level.WARNING, displayName() + " bridge call failed.", exception);
        }
        return List.of();
    }
}
