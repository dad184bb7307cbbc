/*
 * Reasons a worker can be blocked, each with a fixed hyphenated label.
 */
package dev.thunder.minecraftplugins.villagememory;

enum WorkerBlockerReason {
    HOSTILE_DANGER("hostile-danger"),
    UNSAFE_WORK_LOCATION("unsafe-work-location"),
    WORKER_STUCK("worker-stuck"),
    TARGET_BLOCKED("target-blocked");

    private final String label;

    WorkerBlockerReason(String label) {
        this.label = label;
    }

    String label() {
        return label;
    }
}
