/*
 * Stores a blocker's reason, cooldown end, last worker and handoff count; it is active only while
 * now is before that end.
 */
package dev.thunder.minecraftplugins.villagememory;

import java.util.UUID;

record WorkerBlockerStatus(
        WorkerBlockerReason reason,
        long cooldownUntilMillis,
        UUID lastWorkerId,
        int handoffs
) {
    boolean active(long nowMillis) {
        return cooldownUntilMillis > nowMillis;
    }
}
