/*
 * Detects bursts of ledger activity for each actor and alert type using sliding time windows, and
 * keeps raised alerts in memory. observe classifies an entry, appends its timestamp to that
 * actor's window, drops expired timestamps, and raises an alert when the window size equals the
 * configured threshold. Alerts are stored by id, fired as BlockLedgerAlertEvent, listed newest
 * first, acknowledged by replacement and pruned only after acknowledgement. None of this state is
 * persisted; it lasts only as long as the instance.
 */
package dev.thunder.minecraftplugins.blockledger;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public final class BlockLedgerAlertManager {
    private final BlockLedgerPlugin plugin;
    /**
     * Keys take the form type:lowercased-actor, so each alert type gets its own counter per
     * player, and name case does not split one player's counts.
     */
    private final Map<String, Deque<Long>> windows = new HashMap<>();
    private final Map<String, BlockLedgerAlert> alerts = new HashMap<>();
    private boolean muted;

    public BlockLedgerAlertManager(BlockLedgerPlugin plugin) {
        this.plugin = plugin;
    }

    public void observe(LedgerEntry entry) {
        if (muted || !plugin.settings().alerts().enabled()) {
            return;
        }

        // Actions with no alert type stop here and never touch a window.
        String type = alertType(entry).orElse("");
        if (type.isBlank()) {
            return;
        }

        long now = System.currentTimeMillis();
        long windowMillis = plugin.settings().alerts().windowSeconds() * 1000L;
        String actor = entry.userName().toLowerCase(Locale.ROOT);
        String key = type + ":" + actor;
        Deque<Long> timestamps = windows.computeIfAbsent(key, ignored -> new ArrayDeque<>());
        // The new timestamp is added before trimming, so it always counts toward the window.
        timestamps.addLast(now);

        // The test is strict, so a timestamp exactly windowMillis old survives. For example, with
        // a 10 s window, events at 0 ms and 10000 ms both count.
        while (!timestamps.isEmpty() && now - timestamps.peekFirst() > windowMillis) {
            timestamps.removeFirst();
        }

        int threshold = threshold(type);
        // Equality rather than >= fires once per burst. With threshold 5, the fifth event in the
        // window alerts and later ones do not, until the window falls below 5 and fills again. A
        // threshold of 0 or less never fires, because the window always holds at least one
        // timestamp here.
        if (timestamps.size() != threshold) {
            return;
        }

        // The suffix is alerts.size() + 1 in base 36, so with 10 stored alerts it is "b". The
        // prefix is the current time in base 36.
        String id = Long.toUnsignedString(now, 36) + "-" + Integer.toUnsignedString(alerts.size() + 1, 36);
        BlockLedgerAlert alert = new BlockLedgerAlert(
                id,
                type,
                entry.userName(),
                type + " threshold hit by " + entry.userName()
                        + " (" + timestamps.size() + " events in "
                        + plugin.settings().alerts().windowSeconds() + "s)",
                now,
                false
        );
        alerts.put(alert.id(), alert);
        plugin.getServer().getPluginManager().callEvent(new BlockLedgerAlertEvent(alert));
    }

    public List<BlockLedgerAlert> alerts() {
        // Sorted newest first by timestamp, and returned as an unmodifiable list.
        return alerts.values().stream()
                .sorted(Comparator.comparingLong(BlockLedgerAlert::timestampMillis).reversed())
                .toList();
    }

    public Optional<BlockLedgerAlert> acknowledge(String id) {
        BlockLedgerAlert alert = alerts.get(id);
        if (alert == null) {
            return Optional.empty();
        }
        // Records are immutable, so acknowledgement stores a copy with the flag set under the same
        // id.
        BlockLedgerAlert acknowledged = new BlockLedgerAlert(
                alert.id(),
                alert.type(),
                alert.actor(),
                alert.message(),
                alert.timestampMillis(),
                true
        );
        alerts.put(id, acknowledged);
        return Optional.of(acknowledged);
    }

    /**
     * Only acknowledged alerts older than the cutoff are removed; unacknowledged ones stay at any
     * age. Ids are collected first because removing from the map while iterating values() would
     * throw ConcurrentModificationException.
     */
    public void clearOld(long olderThanMillis) {
        List<String> expired = new ArrayList<>();
        for (BlockLedgerAlert alert : alerts.values()) {
            if (alert.acknowledged() && alert.timestampMillis() < olderThanMillis) {
                expired.add(alert.id());
            }
        }
        expired.forEach(alerts::remove);
    }

    public boolean muted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    /**
     * Bypasses the muted flag, the enabled setting and the windows, yet stores and fires the alert
     * like a real one.
     */
    public BlockLedgerAlert testAlert(String actor) {
        long now = System.currentTimeMillis();
        BlockLedgerAlert alert = new BlockLedgerAlert(
                "test-" + Long.toUnsignedString(now, 36),
                "test",
                actor,
                "Test alert generated by staff.",
                now,
                false
        );
        alerts.put(alert.id(), alert);
        plugin.getServer().getPluginManager().callEvent(new BlockLedgerAlertEvent(alert));
        return alert;
    }

    private Optional<String> alertType(LedgerEntry entry) {
        return switch (entry.action()) {
            case BLOCK_BREAK, BLOCK_PLACE, PHYSICS_CHANGE, BLOCK_NATURAL_BREAK -> Optional.of("mass-block");
            case EXPLOSION -> Optional.of("explosion");
            // A causeType that contains "lava" maps to lava; any other cause counts as water.
            case LIQUID_FLOW, BUCKET_EMPTY -> Optional.of(entry.causeType().contains("lava") ? "lava" : "water");
            case FIRE_IGNITE, FIRE_BURN -> Optional.of("fire");
            case CONTAINER_REMOVE -> Optional.of("container-theft");
            case ENTITY_DEATH, ENTITY_KILL -> Optional.of("entity-harm");
            default -> Optional.empty();
        };
    }

    /**
     * mass-block, and any type not listed here, falls back to the block-change threshold.
     */
    private int threshold(String type) {
        return switch (type) {
            case "explosion" -> plugin.settings().alerts().explosionThreshold();
            case "lava", "water", "fire" -> plugin.settings().alerts().hazardThreshold();
            case "container-theft" -> plugin.settings().alerts().containerRemoveThreshold();
            case "entity-harm" -> plugin.settings().alerts().entityHarmThreshold();
            default -> plugin.settings().alerts().blockChangeThreshold();
        };
    }
}
