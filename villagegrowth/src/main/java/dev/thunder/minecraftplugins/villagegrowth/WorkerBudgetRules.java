/*
 * Sizes the pool of villagers free for growth work and splits it into scouts, remote builders and
 * local builders.
 */
package dev.thunder.minecraftplugins.villagegrowth;

final class WorkerBudgetRules {
  private WorkerBudgetRules() {
  }

  /**
   * total is the smallest of the per-village cap, adults minus the home reserve, and the growth
   * candidates. Remote roles are filled first, scouts then remote builders, but only at or above
   * the remote-growth population. Local builders get population divided by the divisor, at least 1
   * once population exceeds the reserve, capped by their maximum and by what remains. For example,
   * 6 adults, a reserve of 2, 10 candidates and a cap of 5 give a total of 4. Scouts capped at 1
   * and remote builders at 2 leave 1, so local builders are 1. A zero divisor throws
   * ArithmeticException.
   */
  static Budget calculate(
      int population,
      int adults,
      int growthCandidates,
      VillageGrowthSettings.Population populationSettings,
      VillageGrowthSettings.Workers workerSettings
  ) {
    int growthPool = Math.max(0, adults - populationSettings.homeReserveVillagers());
    int available = Math.min(growthPool, Math.max(0, growthCandidates));
    int total = Math.min(workerSettings.maxActiveWorkersPerVillage(), available);
    if (total <= 0) {
      return new Budget(0, 0, 0);
    }
    int assigned = 0;
    int scouts = 0;
    int remoteBuilders = 0;
    if (population >= populationSettings.minimumPopulationForRemoteGrowth()) {
      scouts = Math.min(workerSettings.maxScoutsPerVillage(), total - assigned);
      assigned += scouts;
      remoteBuilders = Math.min(workerSettings.maxRemoteBuildersPerVillage(), total - assigned);
      assigned += remoteBuilders;
    }
    int localBuilders = Math.max(0, population / populationSettings.localBuilderPopulationDivisor());
    if (population > populationSettings.homeReserveVillagers() && localBuilders == 0) {
      localBuilders = 1;
    }
    localBuilders = Math.min(workerSettings.maxLocalBuildersPerVillage(), localBuilders);
    localBuilders = Math.min(localBuilders, total - assigned);
    return new Budget(scouts, remoteBuilders, localBuilders);
  }

  /**
   * Uses the same pool as calculate without splitting it by role. When work is waiting but the
   * reserve takes every adult, it still allows one worker if there are candidates.
   */
  static int activeWorkPool(
      int adults,
      int growthCandidates,
      boolean activeWorkWaiting,
      VillageGrowthSettings.Population populationSettings,
      VillageGrowthSettings.Workers workerSettings
  ) {
    int growthPool = Math.max(0, adults - populationSettings.homeReserveVillagers());
    if (activeWorkWaiting && growthPool == 0 && growthCandidates > 0) {
      growthPool = 1;
    }
    return Math.min(workerSettings.maxActiveWorkersPerVillage(), Math.min(growthPool, Math.max(0, growthCandidates)));
  }

  record Budget(int scouts, int remoteBuilders, int localBuilders) {
    int forRole(WorkerRole role) {
      return switch (role) {
        case SCOUT -> this.scouts;
        case BUILDER -> this.remoteBuilders;
        case LOCAL_BUILDER -> this.localBuilders;
        // Reserved villagers never get a work slot.
        case RESERVED_HOME -> 0;
      };
    }
  }
}
