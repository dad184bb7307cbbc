/*
 * Persistence contract for DeathOfficeData: load, save and backup, plus a description, a health
 * flag and the last failure message.
 */
package dev.thunder.minecraftplugins.deathsoffice;

public interface DeathsOfficeStorage {
    DeathOfficeData load();

    boolean save(DeathOfficeData data);

    boolean backup(DeathOfficeData data);

    String description();

    boolean healthy();

    String lastFailureMessage();
}
