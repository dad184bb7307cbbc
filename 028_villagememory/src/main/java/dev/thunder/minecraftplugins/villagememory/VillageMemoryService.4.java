/*
 * Keeps each village's remembered blocks and uses them to repair damage, charge and credit shared
 * resource stock, and log player help or harm. tickRepairs drives the repair path: it prunes
 * transient state, then runs repairVillage for each village that is not paused and has villagers
 * left. repairVillage restores path blocks directly first, then either hands the remaining targets
 * to villager workers or places them directly. The persisted data is shared with trade and
 * block-event handlers, and any change made here sets dirty. The status queries only read
 * repairJobs and the timing maps, which are filled during ticks.
 */
package dev.thunder.minecraftplugins.villagememory;
import dev.thunder.minecraftplugins.common.chunk.PluginChunkTicketManager;
import dev.thunder.minecraftplugins.common.scaffold.ScaffoldRoutePhase;
import dev.thunder.minecraftplugins.common.scheduler.PluginSchedulers;

import io.papermc.paper.event.player.PlayerTradeEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MenuType;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.inventory.view.MerchantView;
import org.bukkit.persistence.PersistentDataType;

public final class VillageMemoryService implements VillageMemoryApi {

    private final VillageMemoryPlugin plugin;
    /**
     * Not final; every lookup in this class reads through this field, so all of them see whichever
     * VillageMemoryData instance it holds.
     */
    private VillageMemoryData data = new VillageMemoryData();
    private final StormQuestsBridge stormQuestsBridge;
    /**
     * This key and the two below tag a repair trade's result item with village id, material group
     * and amount. handleRepairTrade rejects the trade unless all three can be read back.
     */
    private final NamespacedKey repairVillageKey;
    private final NamespacedKey repairGroupKey;
    private final NamespacedKey repairAmountKey;
    /**
     * One job per worker UUID. A village can have several entries, which activeWorkerCount counts.
     */
    private final Map<UUID, RepairJob> repairJobs = new HashMap<>();
    /**
     * Per-village offset passed to RepairPlanner.rotate for direct repair. It is advanced by the
     * number of path blocks repaired, so two cycles of 2 repairs each raise it from 0 to 4.
     */
    private final Map<String, Integer> repairCursors = new HashMap<>();
    /**
     * Free-text snapshot state per village. Villages with no entry report "none".
     */
    private final Map<String, String> snapshotStatus = new HashMap<>();
    private final Map<String, VillageSnapshotStatus> snapshotJobStatuses = new HashMap<>();
    /**
     * Positions of supports removed recently, with a long value per position.
     * pruneRecentSupportRemovals trims the map before isProtectedSupportItem reads it.
     */
    private final Map<BlockPos, Long> recentSupportRemovals = new HashMap<>();
    /**
     * Per-target long values checked with WorkerSafetyRules.cooldownActive. An active entry counts
     * as a danger-paused target.
     */
    private final Map<BlockPos, Long> targetDangerCooldowns = new HashMap<>();
    /**
     * Time of the last repair progress per village. It is set once when damage first appears,
     * refreshed by recordRepairProgress, and removed when the village has no damage.
     */
    private final Map<String, Long> repairProgressMillis = new HashMap<>();
    /**
     * Time of the last stall log per village. Warnings for one village are spaced at least
     * stallWarningMillis apart.
     */
    private final Map<String, Long> repairStallWarnings = new HashMap<>();
    private final PluginChunkTicketManager chunkTicketManager;
    /**
     * Returned unchanged by expiredSupportCleanupCount().
     */
    private long expiredSupportCleanupCount;
    /**
     * Set to true after every change this code makes to data.
     */
    private boolean dirty;

    /**
     * Immutable view of one worker's assignment. assignedMillis picks the oldest job as the
     * village's reported worker, with the UUID breaking ties.
     */
    private record RepairJob(
            String villageId,
            BlockPos target,
            BlockPos lastKnownPosition,
            long assignedMillis,
            long lastPathAttemptMillis,
            int pathFailures,
            ScaffoldRoutePhase routePhase) {
    }

    /**
     * Imports blocks supplied by another source for a known village. A block is skipped when its
     * village id differs from the normalized id, when its world differs from the village's world,
     * or when restorableRememberedBlock rejects it. Kept blocks are stored with normalized block
     * data and group and the current time. put replaces any entry at the same position, so a
     * replacement also counts as added. Example: three blocks with one in another world return 2.
     * An unknown village or an empty collection returns 0 without auditing.
     */
    @Override
    public int rememberExternalBlocks(String villageId, String source, Collection<RememberedBlock> blocks) {
        String normalizedVillageId = VillageMemorySettings.safeId(villageId, "");
        VillageRecord village = data.villages().get(normalizedVillageId);
        if (village == null || blocks.isEmpty()) {
            return 0;
        }
        // In a LinkedHashMap, putting a key that already exists keeps its original position in
        // iteration order.
        Map<BlockPos, RememberedBlock> remembered = data.rememberedBlocks()
                .computeIfAbsent(normalizedVillageId, ignored -> new LinkedHashMap<>());
        long now = System.currentTimeMillis();
        int added = 0;
        for (RememberedBlock block : blocks) {
            if (!normalizedVillageId.equals(block.villageId())
                    || !village.worldName().equals(block.position().worldName())
                    || !restorableRememberedBlock(block)) {
                continue;
            }
            remembered.put(block.position(), new RememberedBlock(
                    normalizedVillageId,
                    block.position(),
                    block.materialKey(),
                    RememberedBlockDataMatcher.normalizedForStorage(block.blockData()),
                    VillageMemorySettings.normalizeGroup(block.materialGroup()),
                    now));
            added++;
        }
        // The audit entry and the dirty flag only happen when at least one block was stored.
        if (added > 0) {
            String safeSource = VillageMemorySettings.safeId(source, "external");
            audit(normalizedVillageId, null, "external_remember", "Remembered " + added
                    + " external block(s) from " + safeSource + ".");
            dirty = true;
        }
        return added;
    }

    /**
     * An unknown village counts as 0 remembered blocks. It reports capped only when
     * maxBlocksPerVillage is 0 or less.
     */
    public boolean snapshotCapped(String villageId) {
        String normalized = VillageMemorySettings.safeId(villageId, "");
        return data.rememberedBlocks().getOrDefault(normalized, Map.of()).size()
                >= plugin.settings().snapshot().maxBlocksPerVillage();
    }

    public int activeWorkerCount(String villageId) {
        String normalized = VillageMemorySettings.safeId(villageId, "");
        return (int) repairJobs.values().stream().filter(job -> job.villageId().equals(normalized)).count();
    }

    /**
     * Uses the same oldest-job selection as the two methods below and returns "-" when the village
     * has no worker.
     */
    public String activeWorkerId(String villageId) {
        String normalized = VillageMemorySettings.safeId(villageId, "");
        return repairJobs.entrySet().stream()
                .filter(entry -> entry.getValue().villageId().equals(normalized))
                .min(Comparator.comparingLong((Map.Entry<UUID, RepairJob> entry) -> entry.getValue().assignedMillis())
                        .thenComparing(Map.Entry::getKey))
                .map(entry -> entry.getKey().toString())
                .orElse("-");
    }

    public String activeWorkerRoutePhase(String villageId) {
        String normalized = VillageMemorySettings.safeId(villageId, "");
        return repairJobs.entrySet().stream()
                .filter(entry -> entry.getValue().villageId().equals(normalized))
                .min(Comparator.comparingLong((Map.Entry<UUID, RepairJob> entry) -> entry.getValue().assignedMillis())
                        .thenComparing(Map.Entry::getKey))
                .map(entry -> entry.getValue().routePhase().name())
                .orElse("-");
    }

    @Override
    public String activeRepairStatus(String villageId) {
        String normalized = VillageMemorySettings.safeId(villageId, "");
        return repairJobs.entrySet().stream()
                .filter(entry -> entry.getValue().villageId().equals(normalized))
                .min(Comparator.comparingLong((Map.Entry<UUID, RepairJob> entry) -> entry.getValue().assignedMillis())
                        .thenComparing(Map.Entry::getKey))
                .map(entry -> {
                    RepairJob job = entry.getValue();
                    String material = rememberedAt(job.target())
                            .map(RememberedBlock::materialKey)
                            .orElse("unknown");
                    return "worker=" + shortUuid(entry.getKey())
                            + " target=" + material + "@" + job.target().x() + "," + job.target().y() + "," + job.target().z()
                            + " phase=" + job.routePhase().name();
                })
                .orElse("-");
    }

    /**
     * With no recorded progress, the default is read after the first clock call, so the difference
     * is zero or negative and max clamps it to 0.
     */
    public long repairLastProgressAgeMillis(String villageId) {
        String normalized = VillageMemorySettings.safeId(villageId, "");
        return Math.max(0L,
                System.currentTimeMillis() - repairProgressMillis.getOrDefault(normalized, System.currentTimeMillis()));
    }

    /**
     * Checks run in order and the first match wins. A paused village with damage reports
     * "village-paused", and an active worker reports "worker-active" even if the world is missing.
     * "awaiting-worker-assignment" is returned only when none of the checks match.
     */
    public String repairNoWorkReason(String villageId) {
        String normalized = VillageMemorySettings.safeId(villageId, "");
        VillageRecord village = data.villages().get(normalized);
        if (village == null) {
            return "unknown-village";
        }
        if (village.paused()) {
            return "village-paused";
        }
        Collection<RememberedBlock> remembered = data.rememberedBlocks()
                .getOrDefault(normalized, Map.of()).values();
        List<RememberedBlock> damaged = damagedRememberedBlocks(remembered);
        if (damaged.isEmpty()) {
            return "no-damage";
        }
        if (!plugin.settings().repair().workers().villagerWorkers()) {
            return "direct-repair-mode";
        }
        if (activeWorkerCount(normalized) > 0) {
            return "worker-active";
        }
        World world = Bukkit.getWorld(village.worldName());
        if (world == null) {
            return "world-missing";
        }
        // Workers are only looked for once a world exists and the village is in villager-worker
        // mode.
        boolean loadedCandidate = !availableWorkers(village, damaged).isEmpty();
        if (!loadedCandidate) {
            return "no-loaded-worker-candidate";
        }
        if (routeBlockedTargetCount(normalized) > 0) {
            return "route-blocked-target";
        }
        if (dangerPausedTargetCount(normalized) > 0) {
            return "hostile-danger-paused";
        }
        if (workerHandoffCooldownCount(normalized) > 0) {
            return "worker-handoff-cooldown";
        }
        return "awaiting-worker-assignment";
    }

    public int ticketedChunkCount(String villageId) {
        return chunkTicketManager.ticketedCount(VillageMemorySettings.safeId(villageId, ""));
    }

    public int pendingChunkReleaseCount(String villageId) {
        return chunkTicketManager.pendingReleaseCount(VillageMemorySettings.safeId(villageId, ""));
    }

    /**
     * Reports the count from the ticket manager's last snapshot and is not split by village.
     */
    public int chunkTicketCapDeniedCount() {
        return chunkTicketManager.lastSnapshot().capDeniedChunks();
    }

    public int temporarySupportCount(String villageId) {
        String normalized = VillageMemorySettings.safeId(villageId, "");
        return (int) data.temporarySupports().values().stream()
                .filter(support -> support.villageId().equals(normalized))
                .count();
    }

    /**
     * Counts cooldowns that are still active and whose position containsVillagePosition places in
     * this village. An unknown village gives 0.
     */
    public int dangerPausedTargetCount(String villageId) {
        VillageRecord village = data.villages().get(VillageMemorySettings.safeId(villageId, ""));
        if (village == null) {
            return 0;
        }
        long now = System.currentTimeMillis();
        return (int) targetDangerCooldowns.entrySet().stream()
                .filter(entry -> WorkerSafetyRules.cooldownActive(now, entry.getValue()))
                .filter(entry -> containsVillagePosition(village.id(), entry.getKey()))
                .count();
    }

    public long expiredSupportCleanupCount() {
        return expiredSupportCleanupCount;
    }

    public boolean protectOwnedSupports() {
        return plugin.settings().repair().scaffolding().protectOwned();
    }

    /**
     * Constant true, so the early return in isProtectedSupportItem never fires.
     */
    public boolean removeSupportDrops() {
        return true;
    }

    public boolean isOwnedSupport(Block block) {
        return data.temporarySupports().containsKey(BlockPos.fromBlock(block));
    }

    /**
     * Returns false when the position is not a tracked temporary support. Otherwise it removes the
     * support through removeTemporarySupport.
     */
    public boolean removeOwnedSupport(Block block) {
        BlockPos position = BlockPos.fromBlock(block);
        if (!data.temporarySupports().containsKey(position)) {
            return false;
        }
        removeTemporarySupport(position);
        return true;
    }

    /**
     * Only items of the configured scaffold or ladder material can match. They are protected when
     * they lie near a live temporary support or a recent removal in the same world.
     */
    public boolean isProtectedSupportItem(Location location, Material material) {
        if (!removeSupportDrops()) {
            return false;
        }
        // Stale removals are pruned first so they cannot match.
        pruneRecentSupportRemovals();
        if (material != plugin.settings().repair().scaffolding().material()
                && material != plugin.settings().repair().scaffolding().ladderMaterial()) {
            return false;
        }
        BlockPos itemPosition = BlockPos.fromLocation(location);
        // A 12-block radius passed as its square, 144. An item 10 blocks away has a squared
        // distance of 100.
        double radiusSquared = 12.0 * 12.0;
        return data.temporarySupports().keySet().stream()
                .anyMatch(position -> nearbySameWorld(position, itemPosition, radiusSquared))
                || recentSupportRemovals.keySet().stream()
                .anyMatch(position -> nearbySameWorld(position, itemPosition, radiusSquared));
    }

    public String snapshotStatus(String villageId) {
        return snapshotStatus.getOrDefault(VillageMemorySettings.safeId(villageId, ""), "none");
    }

    /**
     * When no job status is stored, an idle status is built from the text status, which may itself
     * be "none".
     */
    @Override
    public VillageSnapshotStatus snapshotJobStatus(String villageId) {
        String normalized = VillageMemorySettings.safeId(villageId, "");
        return snapshotJobStatuses.getOrDefault(normalized, VillageSnapshotStatus.idle(normalized, snapshotStatus(normalized)));
    }

    @Override
    public long topologyRevision() {
        return data.topologyRevision();
    }

    /**
     * Gives the lower-cased state name followed by key=value fields, with the free-text message
     * last.
     */
    private String formatSnapshotStatus(VillageSnapshotStatus status) {
        return status.state().name().toLowerCase(Locale.ROOT)
                + " part=" + status.activePartId()
                + " scanned=" + status.scannedBlocks()
                + " candidates=" + status.candidateBlocks()
                + " selected=" + status.selectedBlocks()
                + " capped=" + status.capped()
                + " skipped-unloaded-chunks=" + status.skippedUnloadedChunks()
                + " " + status.message();
    }

    /**
     * The four prune and expire steps run even when the plugin or repair is disabled, so that
     * state keeps clearing. A disabled run then releases every chunk ticket and stops before any
     * repair.
     */
    public void tickRepairs() {
        expireTemporarySupports();
        pruneDangerCooldowns();
        pruneBlockedPathRepairTargets();
        pruneRejectedScaffoldColumns();
        if (!plugin.settings().enabled() || !plugin.settings().repair().enabled()) {
            chunkTicketManager.releaseAll();
            return;
        }
        promoteStableLearnCandidates();
        pruneRepairWorkerRosters();
        reconcileChunkTickets();
        // Loops over a copy, so changes to the village map during repairVillage do not disturb the
        // loop.
        for (VillageRecord village : List.copyOf(data.villages().values())) {
            if (village.paused() || survivingVillagers(village) <= 0) {
                continue;
            }
            repairVillage(village);
        }
    }

    /**
     * Leaves recipes alone in infinite-resource mode or when the per-villager cap is 0 or less.
     * With no village in range, only the repair recipes are removed. Otherwise the old repair
     * recipes are dropped and one is appended per shortage until the cap is reached. Example: a
     * cap of 2 and 3 shortages add the first 2 in the map's iteration order.
     */
    public void refreshVillagerTrades(AbstractVillager villager) {
        if (plugin.settings().resources().mode() == ResourceMode.INFINITE
                || plugin.settings().resources().maxTradesPerVillager() <= 0) {
            return;
        }
        Optional<VillageRecord> village = nearestVillage(
                villager.getLocation(), plugin.settings().detection().villageRadiusBlocks());
        if (village.isEmpty()) {
            stripRepairTrades(villager);
            return;
        }
        Map<String, Integer> shortages = shortages(village.orElseThrow().id());
        List<MerchantRecipe> recipes = new ArrayList<>(villager.getRecipes().stream()
                .filter(recipe -> !isRepairRecipe(recipe))
                .toList());
        int added = 0;
        for (Map.Entry<String, Integer> shortage : shortages.entrySet()) {
            if (added >= plugin.settings().resources().maxTradesPerVillager()) {
                break;
            }
            recipes.add(repairRecipe(village.orElseThrow(), shortage.getKey(), shortage.getValue()));
            added++;
        }
        villager.setRecipes(recipes);
    }

    /**
     * Only villagers with no recipes at all are served. They get a new merchant view listing the
     * nearest village's repair recipes. It returns false without opening anything when resources
     * are infinite, the cap is 0 or less, no village is in range, or there are no recipes.
     */
    public boolean openRepairTradeIfNeeded(Player player, AbstractVillager villager) {
        if (plugin.settings().resources().mode() == ResourceMode.INFINITE
                || plugin.settings().resources().maxTradesPerVillager() <= 0
                || !villager.getRecipes().isEmpty()) {
            return false;
        }
        Optional<VillageRecord> village = nearestVillage(
                villager.getLocation(), plugin.settings().detection().villageRadiusBlocks());
        if (village.isEmpty()) {
            return false;
        }
        List<MerchantRecipe> recipes = repairRecipes(village.orElseThrow());
        if (recipes.isEmpty()) {
            return false;
        }
        MerchantView view = (MerchantView) MenuType.MERCHANT.create(
                player,
                Component.text("Village Repair Requests", NamedTextColor.GREEN));
        view.getMerchant().setRecipes(recipes);
        player.openInventory(view);
        return true;
    }

    public void stripRepairTrades(AbstractVillager villager) {
        List<MerchantRecipe> recipes = villager.getRecipes().stream()
                .filter(recipe -> !isRepairRecipe(recipe))
                .toList();
        // Writes recipes back only when something was actually removed.
        if (recipes.size() != villager.getRecipes().size()) {
            villager.setRecipes(recipes);
        }
    }

    /**
     * Works only on recipes that isRepairRecipe accepts. The village id, group and amount come
     * from the result item's persistent data, and a missing value or an unknown village returns
     * false. A valid trade adds stock, records positive standing, credits the quest bridge by the
     * amount and audits the supply.
     */
    public boolean handleRepairTrade(PlayerTradeEvent event) {
        MerchantRecipe recipe = event.getTrade();
        if (!isRepairRecipe(recipe)) {
            return false;
        }
        ItemStack result = recipe.getResult();
        String villageId = result.getPersistentDataContainer().get(repairVillageKey, PersistentDataType.STRING);
        String group = result.getPersistentDataContainer().get(repairGroupKey, PersistentDataType.STRING);
        Integer amount = result.getPersistentDataContainer().get(repairAmountKey, PersistentDataType.INTEGER);
        if (villageId == null || group == null || amount == null) {
            return false;
        }
        // The village id from the item is used as stored, without safeId.
        VillageRecord village = data.villages().get(villageId);
        if (village == null) {
            return false;
        }
        addStock(villageId, group, amount);
        recordPositive(event.getPlayer(), village, "VILLAGE_SUPPLY", amount, "Supplied " + amount + " " + group + " resource(s).");
        stormQuestsBridge.credit(event.getPlayer(), village, amount.intValue());
        audit(villageId, event.getPlayer(), "supply", "Supplied " + amount + " " + group + " via villager trade.");
        // Receipt cleanup is handed to PluginSchedulers.run instead of running inline in the
        // event.
        PluginSchedulers.run(plugin, () -> removeRepairReceipts(event.getPlayer().getInventory()));
        dirty = true;
        return true;
    }

    /**
     * A placement at a position that is not remembered may be queued for stable learning.
     * Otherwise it earns credit only when RememberedBlockDataMatcher matches the placed data, and
     * the credit is 1 point and 1.0 quest progress.
     */
    public void recordPlacedBlock(Player player, Block block) {
        Optional<RememberedBlock> remembered = activeRememberedAt(BlockPos.fromBlock(block));
        if (remembered.isEmpty()) {
            maybeQueueStableLearn(player, block);
            return;
        }
        VillageRecord village = data.villages().get(remembered.orElseThrow().villageId());
        if (village == null || !RememberedBlockDataMatcher.matches(
                remembered.orElseThrow().blockData(), block.getBlockData().getAsString())) {
            return;
        }
        recordPositive(player, village, "VILLAGE_REPAIR", 1, "Repaired a remembered village block.");
        stormQuestsBridge.credit(player, village, 1.0);
        audit(village.id(), player, "repair_place", remembered.orElseThrow().materialKey());
    }

    /**
     * Records harm only for active remembered blocks whose village still exists.
     */
    public void recordBrokenBlock(Player player, Block block) {
        Optional<RememberedBlock> remembered = activeRememberedAt(BlockPos.fromBlock(block));
        if (remembered.isEmpty()) {
            return;
        }
        VillageRecord village = data.villages().get(remembered.orElseThrow().villageId());
        if (village == null) {
            return;
        }
        recordHarm(player, village, "VILLAGE_DAMAGE",
                "Damaged remembered village block " + remembered.orElseThrow().materialKey() + ".");
        audit(village.id(), player, "damage", remembered.orElseThrow().materialKey());
    }

    /**
     * The village comes from villageContaining, not from the remembered block's own village id.
     * Both lookups must succeed before harm is recorded.
     */
    public void recordContainerTheft(Player player, Block block, String detail) {
        Optional<VillageRecord> village = villageContaining(BlockPos.fromBlock(block));
        if (village.isEmpty()) {
            return;
        }
        Optional<RememberedBlock> remembered = activeRememberedAt(BlockPos.fromBlock(block));
        if (remembered.isEmpty()) {
            return;
        }
        recordHarm(player, village.orElseThrow(), "VILLAGE_THEFT", detail);
        audit(village.orElseThrow().id(), player, "theft", detail);
    }

    /**
     * Cleans up temporary supports against the current damaged list before anything else runs.
     */
    private void repairVillage(VillageRecord village) {
        Collection<RememberedBlock> rememberedBlocks = data.rememberedBlocks()
                .getOrDefault(village.id(), Map.of())
                .values();
        List<RememberedBlock> damaged = damagedRememberedBlocks(rememberedBlocks);
        cleanupTemporarySupports(village, damaged);
        // No damage ends all jobs and clears the stall clock, so the next damage starts timing
        // fresh.
        if (damaged.isEmpty()) {
            clearVillageRepairJobs(village.id());
            repairProgressMillis.remove(village.id());
            repairStallWarnings.remove(village.id());
            return;
        }
        // putIfAbsent starts the stall clock on the first damaged tick without resetting it on
        // later ticks.
        repairProgressMillis.putIfAbsent(village.id(), System.currentTimeMillis());
        // Path blocks are repaired directly in both modes, ahead of worker or direct repair.
        repairPathInfrastructureDirectly(village, damaged);
        if (plugin.settings().repair().workers().villagerWorkers()) {
            List<RememberedBlock> workerDamaged = workerRepairCandidates(damaged);
            // With no worker candidates, existing jobs are cleared and no stall is logged.
            if (workerDamaged.isEmpty()) {
                clearVillageRepairJobs(village.id());
                return;
            }
            repairVillageWithWorkers(village, workerDamaged);
            logRepairStall(village, workerDamaged);
            return;
        }
        // Direct mode rotates the damaged list by the village's cursor, which path repairs also
        // advance.
        repairVillageDirectly(village, RepairPlanner.rotate(
                damaged, repairCursors.getOrDefault(village.id(), 0)));
        logRepairStall(village, damaged);
    }

    /**
     * Clearing the warning time lets the next stall warn as soon as its age passes the threshold
     * again.
     */
    private void recordRepairProgress(String villageId) {
        repairProgressMillis.put(villageId, System.currentTimeMillis());
        repairStallWarnings.remove(villageId);
    }

    /**
     * Two throttles apply: the time since progress must reach stallWarningMillis, and so must the
     * time since the last warning. Example: with a threshold of 60000, 90 s without progress but a
     * warning 30 s ago stays silent. A first warning passes because the default last time is 0.
     * The reported target is the first block in the list given.
     */
    private void logRepairStall(VillageRecord village, List<RememberedBlock> damaged) {
        if (!plugin.settings().repair().diagnostics().progressLogEnabled() || damaged.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        long age = repairLastProgressAgeMillis(village.id());
        if (age < plugin.settings().repair().diagnostics().stallWarningMillis()) {
            return;
        }
        long lastWarning = repairStallWarnings.getOrDefault(village.id(), 0L);
        if (now - lastWarning < plugin.settings().repair().diagnostics().stallWarningMillis()) {
            return;
        }
        repairStallWarnings.put(village.id(), now);
        RememberedBlock top = damaged.get(0);
        plugin.getLogger().info("VillageMemory stalled repair village=" + village.id()
                + " ageMs=" + age
                + " damaged=" + damaged.size()
                + " target=" + top.materialKey() + "@" + top.position().x() + "," + top.position().y() + "," + top.position().z()
                + " worker=" + activeWorkerId(village.id())
                + " reason=" + repairNoWorkReason(village.id())
                + " blocker=" + workerBlockerStatus(village.id()) + ".");
    }

    /**
     * Repairs up to blocksPerCycle path blocks in list order. Only successful placements count
     * toward the cap, so with a cap of 2 and the second target failing, the first and third are
     * placed and the loop stops at the fourth.
     */
    private void repairPathInfrastructureDirectly(VillageRecord village, List<RememberedBlock> damaged) {
        int repaired = 0;
        long now = System.currentTimeMillis();
        for (RememberedBlock rememberedBlock : damaged) {
            if (repaired >= plugin.settings().repair().blocksPerCycle()) {
                break;
            }
            // consumeResource comes last, so stock is only taken for unblocked path targets.
            if (!pathRepairTarget(rememberedBlock)
                    || blockedPathRepairTarget(rememberedBlock, now)
                    || !consumeResource(village.id(), rememberedBlock.materialGroup())) {
                continue;
            }
            if (applyRememberedBlock(rememberedBlock)) {
                repaired++;
            } else {
                // Refund the consumed resource when the block could not be placed.
                if (plugin.settings().resources().mode() != ResourceMode.INFINITE) {
                    addStock(village.id(), rememberedBlock.materialGroup(), 1);
                }
                // Marking the failed target blocked makes later cycles skip it until it is pruned.
                markBlockedPathRepairTarget(rememberedBlock.position());
            }
        }
        if (repaired > 0) {
            // Any success advances the shared rotation cursor, resets the stall clock and marks
            // data dirty.
            repairCursors.merge(village.id(), repaired, Integer::sum);
            recordRepairProgress(village.id());
            audit(village.id(), null, "path_repair", "Villagers repaired " + repaired + " path block(s).");
            dirty = true;
        }
    }

}
