/*
 * Contract for a CommandFoundryData backend: load, save, back up, and report description, health
 * and last failure.
 */
package dev.thunder.minecraftplugins.commandfoundry;

public interface CommandFoundryStorage {

    CommandFoundryData load();
    boolean save(CommandFoundryData data);
    boolean backup(CommandFoundryData data);
    String description();
    boolean healthy();
    String lastFailureMessage();
}
