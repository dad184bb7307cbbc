/*
 * Saving is allowed for every project status except CANCELLED.
 */
package dev.thunder.minecraftplugins.villagegrowth;

final class ProjectPersistenceRules {
    private ProjectPersistenceRules() {
    }

    static boolean shouldPersistProject(ProjectStatus status) {
        return status != ProjectStatus.CANCELLED;
    }
}
