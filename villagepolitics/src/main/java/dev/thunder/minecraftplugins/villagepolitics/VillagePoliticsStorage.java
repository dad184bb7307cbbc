/*
 * Persistence contract for VillagePoliticsData: load, save, file backup, and reporting of health
 * and the last failure.
 */
package dev.thunder.minecraftplugins.villagepolitics;

import java.io.File;

public interface VillagePoliticsStorage {
    VillagePoliticsData load();

    boolean save(VillagePoliticsData data);

    File backup(VillagePoliticsData data);

    String description();

    boolean healthy();

    String lastFailureMessage();
}
