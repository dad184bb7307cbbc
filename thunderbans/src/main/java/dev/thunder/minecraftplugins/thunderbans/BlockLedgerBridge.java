/*
 * Gives optional access to a BlockLedger API found through the Bukkit services manager, used to
 * check, create and assess cases for ban evidence. Each method looks the service up again, so the
 * bridge works whether or not BlockLedger is loaded. An absent service becomes false or an empty
 * Optional. A thrown SQLException is logged as a warning and handled the same way.
 */
package dev.thunder.minecraftplugins.thunderbans;

import dev.thunder.minecraftplugins.blockledger.BlockLedgerApi;
import dev.thunder.minecraftplugins.blockledger.BlockLedgerCase;
import dev.thunder.minecraftplugins.blockledger.BlockLedgerEvidenceAssessment;

import java.sql.SQLException;
import java.util.Optional;

import org.bukkit.command.CommandSender;

final class BlockLedgerBridge {
    private final ThunderBansPlugin plugin;

    BlockLedgerBridge(ThunderBansPlugin plugin) {
        this.plugin = plugin;
    }

    boolean available() {
        return api().isPresent();
    }

    /**
     * A null or blank id returns false before any lookup is made.
     */
    boolean caseExists(String caseId) {
        if (caseId == null || caseId.isBlank()) {
            return false;
        }
        Optional<BlockLedgerApi> api = api();
        if (api.isEmpty()) {
            return false;
        }
        try {
            return api.orElseThrow().caseById(caseId).isPresent();
        } catch (SQLException exception) {
            plugin.getLogger().warning("BlockLedger case lookup failed while attaching ThunderBans evidence.");
            return false;
        }
    }

    /**
     * Returns the new case's id, or empty when BlockLedger is absent or case creation throws
     * SQLException.
     */
    Optional<String> createCase(String title, CommandSender creator) {
        Optional<BlockLedgerApi> api = api();
        if (api.isEmpty()) {
            return Optional.empty();
        }
        try {
            BlockLedgerCase ledgerCase = api.orElseThrow().createCase(title, creator);
            return Optional.of(ledgerCase.id());
        } catch (SQLException exception) {
            plugin.getLogger().warning("BlockLedger case creation failed for ThunderBans.");
            return Optional.empty();
        }
    }

    Optional<BlockLedgerEvidenceAssessment> assessCase(String caseId) {
        if (caseId == null || caseId.isBlank()) {
            return Optional.empty();
        }
        Optional<BlockLedgerApi> api = api();
        if (api.isEmpty()) {
            return Optional.empty();
        }
        try {
            return Optional.of(api.orElseThrow().assessCaseEvidence(caseId));
        } catch (SQLException exception) {
            plugin.getLogger().warning("BlockLedger staged-evidence assessment failed for ThunderBans.");
            return Optional.empty();
        }
    }

    /**
     * Catching NoClassDefFoundError covers a server where the BlockLedger classes cannot be
     * loaded, so callers get an empty Optional instead of an error.
     */
    private Optional<BlockLedgerApi> api() {
        try {
            return Optional.ofNullable(plugin.getServer().getServicesManager().load(BlockLedgerApi.class));
        } catch (NoClassDefFoundError ignored) {
            return Optional.empty();
        }
    }
}
