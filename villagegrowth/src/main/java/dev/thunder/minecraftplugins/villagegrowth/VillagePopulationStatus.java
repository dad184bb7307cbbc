package dev.thunder.minecraftplugins.villagegrowth;

import java.util.List;

/**
 * Population view of one village: loaded and last-seen counts, losses, beds and breeding readiness.
 */
public record VillagePopulationStatus(String villageId, String worldName, int loadedPopulation,
        int lastSeenPopulation, int unloadedOrMissingVillagers, int deaths, int transforms, int rescues, int babies,
        int beds, int effectiveBeds, int breedingReadyAdults, int breedingFoodItems, List<String> blockers,
        List<String> recentEvents) {
}
