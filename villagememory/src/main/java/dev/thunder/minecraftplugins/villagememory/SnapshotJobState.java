/*
 * States a snapshot job can be in.
 */
package dev.thunder.minecraftplugins.villagememory;

public enum SnapshotJobState {
    IDLE,
    QUEUED,
    RUNNING,
    COMPLETED,
    FAILED
}
