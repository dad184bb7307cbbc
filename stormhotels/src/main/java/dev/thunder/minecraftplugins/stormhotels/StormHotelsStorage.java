package dev.thunder.minecraftplugins.stormhotels;

/**
 * Storage backend for {@link StormHotelsData}.
 */
public interface StormHotelsStorage {

    /**
     * Returns the stored snapshot that the save and backup methods write.
     */
    StormHotelsData load();

    /** Persists the snapshot; returns whether it succeeded. */
    boolean save(StormHotelsData data);

    /** Writes a backup of the snapshot; returns whether it succeeded. */
    boolean backup(StormHotelsData data);

    String description();

    /**
     * Paired with lastFailureMessage, which describes the most recent failure.
     */
    boolean healthy();

    String lastFailureMessage();
}
