/*
 * Wraps an optional external service reached by reflection and exposes one yes/no check on a pair
 * of UUIDs. bind caches the looked-up method, and conflictBlocked calls it on the current
 * provider. Unavailability, a missing method or a failed call all give false.
 */
package dev.thunder.minecraftplugins.villagepolitics;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

final class TeamworkBridge extends OptionalServiceBridge {
    private Method isConflictBlocked;

    TeamworkBridge(Logger logger) {
        super("Teamwork", "dev.thunder.minecraftplugins.teamwork.TeamworkApi", logger);
    }

    @Override
    protected void bind(Class<?> type, Object service) throws ReflectiveOperationException {
        // The signature must be exactly (UUID, UUID), or getMethod throws NoSuchMethodException
        // out of bind.
        isConflictBlocked = type.getMethod("isConflictBlocked", UUID.class, UUID.class);
    }

    boolean conflictBlocked(UUID first, UUID second) {
        if (!available() || isConflictBlocked == null) {
            return false;
        }
        try {
            Object result = isConflictBlocked.invoke(provider().orElseThrow(), first, second);
            // Only a Boolean true counts; null or any other return value gives false.
            return result instanceof Boolean value && value;
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException exception) {
            logger().log(Level.WARNING, displayName() + " bridge call failed.", exception);
            return false;
        }
    }
}
