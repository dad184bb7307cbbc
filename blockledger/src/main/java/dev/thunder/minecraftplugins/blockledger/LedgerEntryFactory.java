package dev.thunder.minecraftplugins.blockledger;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Builds ledger rows from Bukkit objects for the listener. Every row names its actor through an
 * attribution: a player acting directly, or a cause that may trace back to a player. Block, item
 * and container rows carry exact reconstruction evidence.
 */
public final class LedgerEntryFactory {
    public LedgerEntryFactory() {
    }

    /**
     * A block change of the given target type. The tile snapshots before and after are kept
     * together in targetData, where rollback reads them; the before scene holds the blocks around
     * the changed one.
     */
    LedgerEntry block(ActionType action, AttributionTracker.Attribution actor, Player player, Block block,
            String targetType, String beforeData, String afterData, String tileBefore, String tileAfter, String metadata,
            BlockLedgerSettings settings) {
        BlockLedgerSettings.ReconstructionSettings reconstruction = settings.reconstruction();
        LedgerEntry entry = entry(action, actor, block.getLocation(), targetType,
                tileBefore.isBlank() && tileAfter.isBlank() ? "" : TileStateSnapshotCodec.combine(tileBefore, tileAfter),
                beforeData, afterData, metadata, settings);
        return entry.withReconstruction(ReconstructionMetadata.VERSION, true,
                ReconstructionMetadata.blockScene(block, beforeData, tileBefore, reconstruction.contextRadius(),
                        reconstruction.contextVerticalRadius(), reconstruction.maxContextBlocks()),
                ReconstructionMetadata.blockScene(afterData, tileAfter),
                actor(player, actor, block.getLocation()),
                ReconstructionMetadata.hints(action, "", "", entry.metadata()));
    }

    /**
     * An item moved by a player: the item is the after data of an add and the before data of a
     * removal, which is where container rollback looks for it.
     */
    LedgerEntry item(ActionType action, AttributionTracker.Attribution actor, Player player, Location location,
            ItemStack item, boolean added, String metadata, BlockLedgerSettings settings) {
        String encoded = ItemStackCodec.encode(item);
        LedgerEntry entry = entry(action, actor, location, item.getType().key().asMinimalString(),
                ItemStackCodec.readable(item), added ? "" : encoded, added ? encoded : "", metadata, settings);
        return entry.withReconstruction(ReconstructionMetadata.VERSION, true,
                ReconstructionMetadata.itemScene(added ? "" : encoded), ReconstructionMetadata.itemScene(added ? encoded : ""),
                actor(player, actor, location), ReconstructionMetadata.hints(action, "", encoded, entry.metadata()));
    }

    /**
     * One item type put into or taken out of a container, with the container's contents before and
     * after (after may be unknown).
     */
    LedgerEntry container(ActionType action, AttributionTracker.Attribution actor, Player player, Block block, ItemStack item,
            InventorySnapshot before, InventorySnapshot after, BlockLedgerSettings settings) {
        boolean added = action == ActionType.CONTAINER_ADD;
        String encoded = ItemStackCodec.encode(item);
        LedgerEntry entry = entry(action, actor, block.getLocation(), item.getType().key().asMinimalString(),
                ItemStackCodec.readable(item), added ? "" : encoded, added ? encoded : "",
                "container=" + block.getType().key().asMinimalString(), settings);
        BlockLedgerSettings.ReconstructionSettings reconstruction = settings.reconstruction();
        return entry.withReconstruction(ReconstructionMetadata.VERSION, true,
                ReconstructionMetadata.containerScene(before, block, reconstruction.contextRadius(),
                        reconstruction.contextVerticalRadius(), reconstruction.maxContextBlocks()),
                ReconstructionMetadata.containerScene(after),
                actor(player, actor, block.getLocation()),
                ReconstructionMetadata.hints(action, "", encoded, entry.metadata()));
    }

    /**
     * An entity change; the snapshots are what rollback spawns again or removes.
     */
    LedgerEntry entity(ActionType action, AttributionTracker.Attribution actor, Entity entity, String beforeSnapshot,
            String afterSnapshot, String metadata, BlockLedgerSettings settings) {
        return entry(action, actor, entity.getLocation(), entity.getType().key().asMinimalString(),
                entity.getUniqueId().toString(), beforeSnapshot, afterSnapshot, metadata, settings);
    }

    /**
     * A player's own activity (chat, commands, sessions, deaths, interactions), at the player.
     */
    LedgerEntry player(ActionType action, Player player, String targetType, String targetData, String metadata,
            BlockLedgerSettings settings) {
        return entry(action, direct(player), player.getLocation(), targetType, targetData, "", "", metadata, settings);
    }

    static AttributionTracker.Attribution direct(Player player) {
        return AttributionTracker.Attribution.player(player.getUniqueId(), player.getName(), "player", "direct",
                "player", "direct", System.currentTimeMillis());
    }

    /**
     * A row at a place. The row's user is the responsible player, or "#cause" for the environment. Attribution
     * details go into the metadata when verbose metadata is on, and always into the structured
     * metadata.
     */
    LedgerEntry entry(ActionType action, AttributionTracker.Attribution actor, Location location,
            String targetType, String targetData, String beforeData, String afterData, String metadata,
            BlockLedgerSettings settings) {
        boolean direct = actor.hasPlayer() && actor.chainDepth() == 0 && actor.confidence().equals("direct");
        // The cause is appended to the row's own metadata, which keeps its "; " separators.
        String fullMetadata = direct || !settings.logging().attribution().enabled()
                || !settings.logging().attribution().verboseMetadata() ? metadata
                : ForensicMetadata.merge(metadata, actor.metadata(""));
        UUID userId = actor.hasPlayer() ? actor.playerId() : null;
        String userName = actor.hasPlayer() ? actor.playerName() : "#" + actor.causeType();
        LedgerEntry entry = new LedgerEntry(0L, System.currentTimeMillis(), action, userId, userName,
                location.getWorld().getName(), location.getBlockX(), location.getBlockY(), location.getBlockZ(),
                targetType, targetData, beforeData, afterData, fullMetadata, false);
        return entry.withForensics(actor.actorType(), actor.causeType(), entry.sourcePlugin(), entry.worldUuid(),
                entry.materialKey(), entry.entityKey(), entry.itemKey(), entry.sessionId(), entry.caseId(),
                entry.rollbackBatchId(), entry.reversible(), entry.redacted(),
                settings.logging().attribution().enabled() ? actor.structuredMetadata() : "");
    }

    private static String actor(Player player, AttributionTracker.Attribution attribution, Location location) {
        return player != null ? ReconstructionMetadata.actor(player, location)
                : ReconstructionMetadata.actor(attribution, location);
    }
}
