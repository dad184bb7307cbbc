/*
 * Contract for loading, saving and backing up village memory data, and for reporting storage
 * health.
 */
package dev.thunder.minecraftplugins.villagememory;

import java.io.File;

public interface VillageMemoryStorage {

    VillageMemoryData load();

    boolean save(VillageMemoryData data);

    File backup(VillageMemoryData data);

    String description();

    boolean healthy();

    String lastFailureMessage();
}
