/*
 * Enumerates the reasons a worker can be blocked, each with a hyphenated label returned by
 * label().
 */
package dev.thunder.minecraftplugins.villagegrowth;

enum WorkerBlockerReason {
  HOSTILE_DANGER("hostile-danger"),
  UNSAFE_WORK_LOCATION("unsafe-work-location"),
  WORKER_STUCK("worker-stuck"),
  TARGET_BLOCKED("target-blocked");

  private final String label;

  WorkerBlockerReason(final String label) {
    this.label = label;
  }

  String label() {
    return this.label;
  }
}
