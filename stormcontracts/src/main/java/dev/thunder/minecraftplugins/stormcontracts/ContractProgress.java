/*
 * Mutable progress of one player on one contract: a map of numeric progress values and a list of
 * delivered item payloads, both returned live for in-place updates, plus a tracked timestamp. key
 * builds the string that identifies this player and contract pair, and the static form lets
 * callers build the same key without an instance.
 */
package dev.thunder.minecraftplugins.stormcontracts;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class ContractProgress {
    private final UUID playerId;
    private final String contractId;
    /**
     * Insertion-ordered, so iterating the live map follows the order entries were first put.
     */
    private final Map<String, Double> progress = new LinkedHashMap<>();
    private final List<String> deliveredItemPayloads = new ArrayList<>();
    private long trackedMillis;

    public ContractProgress(UUID playerId, String contractId, long trackedMillis) {
        this.playerId = playerId;
        this.contractId = StormContractsValidation.normalizeId(contractId);
        // Unlike the setters in the listing and claim classes, the timestamp is stored as given
        // with no clamping.
        this.trackedMillis = trackedMillis;
    }

    public UUID playerId() {
        return playerId;
    }

    public String contractId() {
        return contractId;
    }

    public Map<String, Double> progress() {
        return progress;
    }

    public List<String> deliveredItemPayloads() {
        return deliveredItemPayloads;
    }

    public long trackedMillis() {
        return trackedMillis;
    }

    public void setTrackedMillis(long trackedMillis) {
        this.trackedMillis = trackedMillis;
    }

    public String key() {
        return key(playerId, contractId);
    }

    /**
     * The player UUID, a colon, then the normalized contract id, so the instance and static forms
     * yield the same key for the same pair.
     */
    public static String key(UUID playerId, String contractId) {
        return playerId + ":" + StormContractsValidation.normalizeId(contractId);
    }
}
