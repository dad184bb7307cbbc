/*
 * Decides whether a newly seen villager may take work.
 */
package dev.thunder.minecraftplugins.villagegrowth;

final class WorkerCandidateRules {
  private WorkerCandidateRules() {
  }

  static boolean passesFirstSeenGrace(
      boolean activeWorkWaiting,
      boolean alreadyWorking,
      long nowMillis,
      long firstSeenMillis,
      long graceMillis
  ) {
    // A villager qualifies at once if work is waiting or it is already working, and otherwise once
    // the grace period since it was first seen has passed. A negative grace counts as zero.
    return activeWorkWaiting || alreadyWorking || nowMillis - firstSeenMillis >= Math.max(0L, graceMillis);
  }
}
