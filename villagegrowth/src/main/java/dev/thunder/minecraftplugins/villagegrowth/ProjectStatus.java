/*
 * Lists the lifecycle states a build project can report.
 */
package dev.thunder.minecraftplugins.villagegrowth;

public enum ProjectStatus {
    SCOUTING, QUEUED, ACTIVE, COMPLETED, CANCELLED
}
