/*
 * Backend contract for loading and saving contract data, with health state reporting the most
 * recent failure.
 */
package dev.thunder.minecraftplugins.stormcontracts;

public interface StormContractsStorage {
    StormContractsData load();

    boolean save(StormContractsData data);

    boolean backup(StormContractsData data);

    String description();

    boolean healthy();

    String lastFailureMessage();
}
