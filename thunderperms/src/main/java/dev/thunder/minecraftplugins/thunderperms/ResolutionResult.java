/*
 * Immutable outcome of resolving one permission node for a user. It holds the value, the source
 * and assignment it came from, and the ranking numbers; describe() joins them into one readable
 * line.
 */
package dev.thunder.minecraftplugins.thunderperms;

public record ResolutionResult(
        boolean value,
        String sourceType,
        String sourceName,
        PermissionAssignment assignment,
        int specificity,
        int worldSpecificity,
        long priority) {

    public String describe() {
        return value + " from " + sourceType + ":" + sourceName
                + " via " + assignment.describe()
                + " specificity:" + specificity
                + " world-specificity:" + worldSpecificity
                + " priority:" + priority;
    }
}
