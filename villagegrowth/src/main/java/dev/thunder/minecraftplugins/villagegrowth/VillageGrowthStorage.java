package dev.thunder.minecraftplugins.villagegrowth;

import java.io.File;

/**
 * Persistence backend for growth data; backup returns null on failure.
 */
public interface VillageGrowthStorage {
    VillageGrowthData load();

    boolean save(VillageGrowthData data);

    File backup(VillageGrowthData data);

    String description();

    boolean healthy();
}
