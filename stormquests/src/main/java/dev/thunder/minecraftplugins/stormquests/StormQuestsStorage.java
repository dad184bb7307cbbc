package dev.thunder.minecraftplugins.stormquests;

/** Persistence backend for quest state. */
public interface StormQuestsStorage {
    StormQuestsData load();

    /**
     * The boolean result lets a caller react to a failed write without an exception.
     */
    boolean save(StormQuestsData data);

    /** Writes a backup snapshot of the given data. */
    boolean backup(StormQuestsData data);

    String description();

    /** Whether the backend is currently considered healthy. */
    boolean healthy();

    String lastFailureMessage();
}
