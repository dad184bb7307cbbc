/*
 * Turns a player's threat score from an optional external service into a multiplier for reputation
 * gains. bind caches the snapshot method and the score accessor of the snapshot type, and
 * reputationMultiplier calls them in that order. It falls back to the neutral 1.0 when the
 * service, a method, a snapshot or a numeric score is missing, or when a call fails.
 */
package dev.thunder.minecraftplugins.villagepolitics;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.entity.Player;

final class ThreatMeterBridge extends OptionalServiceBridge {
    private Method snapshot;
    private Method score;

    ThreatMeterBridge(Logger logger) {
        super("ThreatMeter", "com.thunder.threatmeter.ThreatMeterApi", logger);
    }

    @Override
    protected void bind(Class<?> type, Object service) throws ReflectiveOperationException {
        snapshot = type.getMethod("snapshot", Player.class);
        // Class.forName resolves through this class's own loader, so the snapshot type must be
        // visible to it.
        Class<?> snapshotType = Class.forName("com.thunder.threatmeter.ThreatSnapshot");
        score = snapshotType.getMethod("score");
    }

    double reputationMultiplier(Player player, VillagePoliticsSettings.Reputation reputation, int delta) {
        // Zero or negative deltas are never scaled, so only gains can be boosted.
        if (!available() || delta <= 0 || snapshot == null || score == null) {
            return 1.0D;
        }
        try {
            Object result = snapshot.invoke(provider().orElseThrow(), player);
            if (!(result instanceof Optional<?> optional) || optional.isEmpty()) {
                return 1.0D;
            }
            Object snapshot = optional.orElseThrow();
            Object value = score.invoke(snapshot);
            // Example: with threatHighScore 80, a score of 92.5 returns threatPositiveMultiplier,
            // while 79.9 or a non-Number score returns 1.0.
            if (value instanceof Number number && number.doubleValue() >= reputation.threatHighScore()) {
                return reputation.threatPositiveMultiplier();
            }
            return 1.0D;
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException exception) {
            logger().log(Level.WARNING, displayName() + " bridge call failed.", exception);
            return 1.0D;
        }
    }
}
