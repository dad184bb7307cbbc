/*
 * Small checks that decide when worker cooldowns apply, when support blocks expire, when a
 * scaffold is needed and when a column is rejected.
 */
package dev.thunder.minecraftplugins.villagegrowth;

final class WorkerSafetyRules {
  private WorkerSafetyRules() {
  }

  static boolean cooldownActive(long nowMillis, Long cooldownUntilMillis) {
    // A null cooldown means none is active.
    return cooldownUntilMillis != null && cooldownUntilMillis > nowMillis;
  }

  static boolean supportExpired(long nowMillis, long placedMillis, long expireAfterMillis) {
    // An expiry of zero or below means supports never expire.
    return expireAfterMillis > 0L && nowMillis - placedMillis >= expireAfterMillis;
  }

  /**
   * A scaffold is needed if the target is at least minHeight above where the worker stands or
   * above the ground. Integer.MIN_VALUE marks an unknown ground and skips the second test.
   */
  static boolean targetNeedsScaffold(int targetY, int standingY, int groundY, int minHeight) {
    if (targetY - standingY >= minHeight) {
      return true;
    }
    return groundY != Integer.MIN_VALUE && targetY - groundY >= minHeight;
  }

  static boolean rejectColumn(int failures, int maxFailures) {
    // A maximum below 1 counts as 1, so a single failure rejects the column.
    return failures >= Math.max(1, maxFailures);
  }
}
