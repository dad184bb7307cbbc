/*
 * Pairs each persistence choice with whether data is kept across restarts and which storage
 * backend it uses.
 */
package dev.thunder.minecraftplugins.teamwork;

import dev.thunder.minecraftplugins.common.storage.StorageBackend;

public enum PersistenceMode {
    /**
     * Memory-only still names the YAML backend, so only persistent() shows whether data is
     * actually stored.
     */
    MEMORY_ONLY(false, StorageBackend.YAML),
    YAML_WITH_DECAY(true, StorageBackend.YAML),
    SQLITE_WITH_DECAY(true, StorageBackend.SQLITE),
    MYSQL_WITH_DECAY(true, StorageBackend.MYSQL),
    MARIADB_WITH_DECAY(true, StorageBackend.MARIADB);

    private final boolean persistent;
    private final StorageBackend storageBackend;

    PersistenceMode(final boolean persistent, final StorageBackend storageBackend) {
        this.persistent = persistent;
        this.storageBackend = storageBackend;
    }

    public boolean persistent() {
        return persistent;
    }

    public StorageBackend storageBackend() {
        return storageBackend;
    }
}
