/*
 * Persistence contract for plugin data: load, save and backup, plus health and last-failure
 * reporting.
 */
package dev.thunder.minecraftplugins.stormcourts;

public interface StormCourtsStorage {
    StormCourtsData load();

    boolean save(StormCourtsData data);

    boolean backup(StormCourtsData data);

    String description();

    boolean healthy();

    String lastFailureMessage();
}
