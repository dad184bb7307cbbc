/*
 * Decides when a villager's lock to a village or project should be released.
 */
package dev.thunder.minecraftplugins.villagegrowth;

final class WorkerLockRules {
  private WorkerLockRules() {
  }

  /**
   * With a project lock, the lock clears if the project's status is missing or inactive, its
   * village is null, unknown or different from the locked village, or the runtime worker is no
   * longer active. Without a project, it clears only when the locked village differs from the
   * current one, so a null locked village never clears.
   */
  static boolean shouldClearLock(
      String currentVillageId,
      String lockedVillageId,
      String lockedProjectId,
      ProjectStatus lockedProjectStatus,
      String lockedProjectVillageId,
      boolean lockedProjectVillageKnown,
      boolean runtimeWorkerActive
  ) {
    if (lockedProjectId != null) {
      return lockedProjectStatus == null
          || !activeProjectStatus(lockedProjectStatus)
          || lockedProjectVillageId == null
          || (lockedVillageId != null && !lockedVillageId.equals(lockedProjectVillageId))
          || !lockedProjectVillageKnown
          || !runtimeWorkerActive;
    }
    return lockedVillageId != null && !lockedVillageId.equals(currentVillageId);
  }

  /**
   * Only the scouting, queued and active states keep a project lock.
   */
  static boolean activeProjectStatus(ProjectStatus status) {
    return status == ProjectStatus.SCOUTING
        || status == ProjectStatus.QUEUED
        || status == ProjectStatus.ACTIVE;
  }
}
