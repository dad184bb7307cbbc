/*
 * Holds one worker's assignment to a village project and tracks its path-finding progress. The
 * copy methods replace only progress fields, keeping the village, project, role, target and
 * assignedMillis unchanged.
 */
package dev.thunder.minecraftplugins.villagegrowth;

import dev.thunder.minecraftplugins.common.scaffold.ScaffoldRoutePhase;
import dev.thunder.minecraftplugins.villagememory.BlockPos;

public record WorkerAssignment(
    String villageId,
    String projectId,
    WorkerRole role,
    BlockPos target,
    BlockPos lastKnownPosition,
    long assignedMillis,
    long lastPathAttemptMillis,
    int pathFailures,
    ScaffoldRoutePhase routePhase
) {
  /**
   * Records the time of a path attempt and the new failure count, keeping the last known position
   * and route phase.
   */
  public WorkerAssignment withPathAttempt(long nowMillis, int newFailures) {
    return new WorkerAssignment(villageId, projectId, role, target, lastKnownPosition, assignedMillis, nowMillis, newFailures, routePhase);
  }

  /**
   * Also replaces the last known position, which noPositionProgress later compares with the
   * worker's current position.
   */
  public WorkerAssignment withPathAttempt(long nowMillis, int newFailures, BlockPos newLastKnownPosition) {
    return new WorkerAssignment(villageId, projectId, role, target, newLastKnownPosition, assignedMillis, nowMillis, newFailures, routePhase);
  }

  /**
   * Keeps the last attempt time and failure count, so updating the position alone does not reset
   * path timing.
   */
  public WorkerAssignment withLastKnownPosition(BlockPos newLastKnownPosition) {
    return new WorkerAssignment(villageId, projectId, role, target, newLastKnownPosition, assignedMillis, lastPathAttemptMillis, pathFailures, routePhase);
  }

  /**
   * Changes only the scaffold route phase.
   */
  public WorkerAssignment withRoutePhase(ScaffoldRoutePhase newRoutePhase) {
    return new WorkerAssignment(villageId, projectId, role, target, lastKnownPosition, assignedMillis, lastPathAttemptMillis, pathFailures, newRoutePhase);
  }
}
