/*
 * Holds the in-memory economy state: player and bank accounts, transaction history, reward
 * cooldowns, per-player settings, material worth and a schema version. The getters return the live
 * mutable collections, so callers change the state directly through them. Insertion-ordered maps
 * keep iteration order the same as the order entries were added.
 */
package dev.thunder.minecraftplugins.stormeconomy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;

public final class EconomyData {
    private final Map<UUID, PlayerAccount> players = new LinkedHashMap<>();

    private final Map<String, BankAccount> banks = new LinkedHashMap<>();

    /**
     * Transactions stay in the order they were appended.
     */
    private final List<TransactionRecord> transactions = new ArrayList<>();

    private final Map<String, Long> rewardCooldowns = new LinkedHashMap<>();

    private final Map<UUID, PlayerEconomySettings> playerSettings = new LinkedHashMap<>();

    private final Map<Material, Long> materialWorth = new LinkedHashMap<>();

    private int schemaVersion = 1;

    public Map<UUID, PlayerAccount> players() {
        return players;
    }

    public Map<String, BankAccount> banks() {
        return banks;
    }

    public List<TransactionRecord> transactions() {
        return transactions;
    }

    public Map<String, Long> rewardCooldowns() {
        return rewardCooldowns;
    }

    public Map<UUID, PlayerEconomySettings> playerSettings() {
        return playerSettings;
    }

    public Map<Material, Long> materialWorth() {
        return materialWorth;
    }

    public int schemaVersion() {
        return schemaVersion;
    }

    /**
     * The version is clamped to at least 1, so passing 0 or -5 stores 1.
     */
    public void setSchemaVersion(int schemaVersion) {
        this.schemaVersion = Math.max(1, schemaVersion);
    }
}
