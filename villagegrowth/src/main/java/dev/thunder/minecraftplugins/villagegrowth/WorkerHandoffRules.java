/*
 * Time and progress tests used to decide when a worker is stuck and when its task may pass to
 * another worker.
 */
package dev.thunder.minecraftplugins.villagegrowth;

import dev.thunder.minecraftplugins.villagememory.BlockPos;

final class WorkerHandoffRules {
  private WorkerHandoffRules() {
  }

  static boolean stuck(long nowMillis, long assignedMillis, long timeoutMillis) {
    // A negative timeout disables the check, and a zero timeout reports stuck immediately.
    return timeoutMillis >= 0L && nowMillis - assignedMillis >= timeoutMillis;
  }

  static boolean handoffAllowed(boolean enabled, int existingHandoffs, int maxHandoffs) {
    // A negative maximum counts as zero, which forbids any handoff.
    return enabled && existingHandoffs < Math.max(0, maxHandoffs);
  }

  static int nextHandoffCount(int existingHandoffs, int maxHandoffs) {
    // Increments the count and caps it at the maximum. With 2 existing and a maximum of 3 it gives
    // 3, and with 3 existing it stays 3.
    return Math.min(Math.max(0, existingHandoffs) + 1, Math.max(0, maxHandoffs));
  }

  static long cooldownUntil(long nowMillis, long cooldownMillis) {
    return nowMillis + Math.max(0L, cooldownMillis);
  }

  static boolean noPositionProgress(
      long nowMillis,
      long lastPathAttemptMillis,
      BlockPos lastKnownPosition,
      BlockPos currentPosition,
      long pathRefreshMillis
  ) {
    // Needs a recorded attempt time above zero and a known position equal to the current one, held
    // for at least the refresh interval.
    return lastPathAttemptMillis > 0L
        && lastKnownPosition != null
        && lastKnownPosition.equals(currentPosition)
        && nowMillis - lastPathAttemptMillis >= pathRefreshMillis;
  }

  static boolean noPlacementProgress(long nowMillis, long lastProgressMillis, long noPlacementTimeoutMillis) {
    // A negative timeout disables the check, and a zero progress time means progress was never
    // recorded.
    return noPlacementTimeoutMillis >= 0L
        && lastProgressMillis > 0L
        && nowMillis - lastProgressMillis >= noPlacementTimeoutMillis;
  }

  static boolean noApproachProgress(long nowMillis, long lastApproachProgressMillis, long noApproachProgressMillis, boolean inWorkRange) {
    // Never fires while the worker is within work range.
    return !inWorkRange
        && noApproachProgressMillis >= 0L
        && lastApproachProgressMillis > 0L
        && nowMillis - lastApproachProgressMillis >= noApproachProgressMillis;
  }

  static boolean distanceImproved(double previousDistanceSquared, double currentDistanceSquared, double minimumImprovementSquared) {
    // A non-finite previous distance always counts as improved. Otherwise the squared distance
    // must fall by the minimum: 100 to 90 with a minimum of 9 passes.
    return !Double.isFinite(previousDistanceSquared)
        || previousDistanceSquared - currentDistanceSquared >= Math.max(0.0D, minimumImprovementSquared);
  }

  static boolean retryLimitReached(int retries, int maxRetries) {
    // A maximum of zero or below means retries are unlimited.
    return maxRetries > 0 && retries >= maxRetries;
  }
}
