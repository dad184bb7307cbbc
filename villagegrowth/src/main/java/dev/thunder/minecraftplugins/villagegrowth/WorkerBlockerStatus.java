/*
 * Holds a blocker reason, its cooldown end, the last worker and the handoff count.
 */
package dev.thunder.minecraftplugins.villagegrowth;

import java.util.UUID;

record WorkerBlockerStatus(WorkerBlockerReason reason, long cooldownUntilMillis, UUID lastWorkerId, int handoffs) {
  boolean active(long nowMillis) {
    // Strict comparison: the blocker turns inactive at the exact cooldown end.
    return this.cooldownUntilMillis > nowMillis;
  }
}
