/*
 * Immutable snapshot of one build job: where a template is placed and how it is rotated, its
 * ordered steps with a cursor into them, plus status and timestamps. Each with-method returns a
 * new copy with one aspect changed and updatedMillis set to the given time, while id and
 * createdMillis carry over unchanged.
 */
package dev.thunder.minecraftplugins.villagegrowth;

import java.util.List;

public record BuildProject(
        String id,
        String villageId,
        String templateId,
        BuildReason reason,
        String professionKey,
        String worldName,
        int originX,
        int originY,
        int originZ,
        Rotation rotation,
        List<BuildStep> steps,
        ProjectStatus status,
        int cursor,
        long createdMillis,
        long updatedMillis
) {
    /**
     * Only the status and updatedMillis change; the cursor and the steps are kept as they are.
     */
    public BuildProject withStatus(ProjectStatus newStatus, long nowMillis) {
        return new BuildProject(
                id,
                villageId,
                templateId,
                reason,
                professionKey,
                worldName,
                originX,
                originY,
                originZ,
                rotation,
                steps,
                newStatus,
                cursor,
                createdMillis,
                nowMillis
        );
    }

    public BuildProject withCursor(int newCursor, long nowMillis) {
        return new BuildProject(
                id,
                villageId,
                templateId,
                reason,
                professionKey,
                worldName,
                originX,
                originY,
                originZ,
                rotation,
                steps,
                status,
                newCursor,
                createdMillis,
                nowMillis
        );
    }

    /**
     * This is the only copier that copies its list, through List.copyOf, so later edits to the
     * caller's list do not reach the project. The cursor is replaced in the same call so it can be
     * set to suit the new step list.
     */
    public BuildProject withSteps(List<BuildStep> newSteps, int newCursor, long nowMillis) {
        return new BuildProject(
                id,
                villageId,
                templateId,
                reason,
                professionKey,
                worldName,
                originX,
                originY,
                originZ,
                rotation,
                List.copyOf(newSteps),
                status,
                newCursor,
                createdMillis,
                nowMillis
        );
    }

    /**
     * Moves the project to another village id while keeping the same project id, steps and cursor.
     */
    public BuildProject withVillageId(String newVillageId, long nowMillis) {
        return new BuildProject(
                id,
                newVillageId,
                templateId,
                reason,
                professionKey,
                worldName,
                originX,
                originY,
                originZ,
                rotation,
                steps,
                status,
                cursor,
                createdMillis,
                nowMillis
        );
    }

    /**
     * A null argument returns false even when professionKey is itself null.
     */
    public boolean targetsProfession(String profession) {
        return profession != null && profession.equals(professionKey);
    }
}
