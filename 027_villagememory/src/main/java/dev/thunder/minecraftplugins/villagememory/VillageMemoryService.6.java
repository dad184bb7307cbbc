package dev.thunder.minecraftplugins.villagememory;

import dev.thunder.minecraftplugins.common.chunk.PluginChunkTicketManager;
import dev.thunder.minecraftplugins.common.scaffold.ScaffoldRoutePhase;
import dev.thunder.minecraftplugins.common.scheduler.PluginSchedulers;
import dev.thunder.minecraftplugins.common.villager.VillagerMovementProgressTracker;

import io.papermc.paper.event.player.PlayerTradeEvent;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MenuType;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.inventory.view.MerchantView;
import org.bukkit.persistence.PersistentDataType;

/**
 * Keeps per-village memory in sync with the world: learns and captures village blocks, scores
 * player repair, damage and theft, sells repair supplies through villager trades, and drives
 * repairs each tick.
 */
public final class VillageMemoryService implements VillageMemoryApi {
    private final VillageMemoryPlugin plugin;
    private VillageMemoryData data = new VillageMemoryData();
    private final StormQuestsBridge stormQuestsBridge;
    private final NamespacedKey repairVillageKey;
    private final NamespacedKey repairGroupKey;
    private final NamespacedKey repairAmountKey;
    /**
     * One repair job per villager, keyed by the villager's UUID, so a villager can never hold jobs
     * for two villages at once.
     */
    private final Map<UUID, RepairJob> repairJobs = new HashMap<>();
    private final VillagerMovementProgressTracker repairMovementProgress = new VillagerMovementProgressTracker();
    /**
     * Per-village offset into the damaged list for direct repair. It grows by the number of blocks
     * repaired, so each cycle starts further along the list.
     */
    private final Map<String, Integer> repairCursors = new HashMap<>();
    private final Deque<IncrementalSnapshotJob> snapshotQueue = new ArrayDeque<>();
    private IncrementalSnapshotJob activeSnapshotJob;
    private final Map<String, Long> repairProgressMillis = new HashMap<>();
    private final Map<String, Long> repairStallWarnings = new HashMap<>();
    private final Map<String, Long> repairAutoRecoveryMillis = new HashMap<>();
    /**
     * Cleared whenever a remembered block is added, so summaries never outlive the remembered set
     * they were built from.
     */
    private final Map<GrowthBlockingDamageSummaryKey, GrowthBlockingDamageSummaryCache>
            growthBlockingDamageSummaryCache = new HashMap<>();
    private final PluginChunkTicketManager chunkTicketManager;
    /**
     * Set whenever persisted data changes.
     */
    private boolean dirty;

    /**
     * Runtime state of one worker's assignment, stored in repairJobs under the worker's UUID.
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
     * Pruning runs before the enabled check so timed entries still expire while repair is switched
     * off.
     */
    public void tickRepairs() {
        expireTemporarySupports();
        pruneDangerCooldowns();
        pruneBlockedPathRepairTargets();
        pruneRejectedScaffoldColumns();
        if (!plugin.settings().enabled() || !plugin.settings().repair().enabled()) {
            // With repair off, every chunk ticket is released and movement tracking is dropped, so
            // nothing stays loaded for idle villages.
            chunkTicketManager.releaseAll();
            repairMovementProgress.clear();
            return;
        }
        promoteStableLearnCandidates();
        pruneRepairWorkerRosters();
        // Drops movement progress for villagers that no longer hold a job.
        repairMovementProgress.retainAll(repairJobs.keySet());
        reconcileChunkTickets();
        // Iterates a copy, so changes to the village map during a repair pass cannot disturb the
        // loop.
        for (VillageRecord village : List.copyOf(data.villages().values())) {
            if (!managedWorld(village) && !village.paused() && survivingVillagers(village) > 0) {
                repairVillage(village);
            }
        }
    }

    /**
     * Replaces this villager's repair trades with current shortages. Its ordinary trades are kept,
     * and at most maxTradesPerVillager repair trades are added, in shortage map order. With a cap
     * of 2 and 3 shortages, only the first 2 appear.
     */
    public void refreshVillagerTrades(AbstractVillager villager) {
        // In infinite mode, or with a cap of 0 or less, the recipe list is left exactly as it is.
        if (plugin.settings().resources().mode() == ResourceMode.INFINITE
                || plugin.settings().resources().maxTradesPerVillager() <= 0) {
            return;
        }
        Optional<VillageRecord> village = nearestVillage(villager.getLocation(), plugin.settings().detection().villageRadiusBlocks());
        if (village.isEmpty()) {
            // Outside any village the villager must not keep stale repair trades.
            stripRepairTrades(villager);
            return;
        }
        Map<String, Integer> shortages = shortages(village.orElseThrow().id());
        List<MerchantRecipe> recipes = new ArrayList<>(villager.getRecipes().stream().filter(recipe -> !isRepairRecipe(recipe)).toList());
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
     * Only for a villager with no trades at all. It opens a separate merchant menu holding the
     * repair recipes and returns true only when that menu was opened.
     */
    public boolean openRepairTradeIfNeeded(Player player, AbstractVillager villager) {
        if (plugin.settings().resources().mode() == ResourceMode.INFINITE
                || plugin.settings().resources().maxTradesPerVillager() <= 0
                || !villager.getRecipes().isEmpty()) {
            return false;
        }
        Optional<VillageRecord> village = nearestVillage(villager.getLocation(), plugin.settings().detection().villageRadiusBlocks());
        if (village.isEmpty()) {
            return false;
        }
        List<MerchantRecipe> recipes = repairRecipes(village.orElseThrow());
        if (recipes.isEmpty()) {
            return false;
        }
        MerchantView view = (MerchantView) MenuType.MERCHANT.create(player, Component.text("Village Repair Requests", NamedTextColor.GREEN));
        view.getMerchant().setRecipes(recipes);
        player.openInventory(view);
        return true;
    }

    public void stripRepairTrades(AbstractVillager villager) {
        List<MerchantRecipe> recipes = villager.getRecipes().stream().filter(recipe -> !isRepairRecipe(recipe)).toList();
        // Writes back only when at least one repair recipe was removed.
        if (recipes.size() != villager.getRecipes().size()) {
            villager.setRecipes(recipes);
        }
    }

    /**
     * Returns true only when the trade was a repair trade whose result carries village, group and
     * amount data, and the village still exists. Otherwise nothing is credited.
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
        VillageRecord village = data.villages().get(villageId);
        if (village == null) {
            return false;
        }
        addStock(villageId, group, amount);
        recordPositive(event.getPlayer(), village, "VILLAGE_SUPPLY", amount, "Supplied " + amount + " " + group + " resource(s).");
        stormQuestsBridge.credit(event.getPlayer(), village, amount.intValue());
        audit(villageId, event.getPlayer(), "supply", "Supplied " + amount + " " + group + " via villager trade.");
        // Receipt removal goes through the scheduler instead of running inside the trade event.
        PluginSchedulers.run(plugin, () -> removeRepairReceipts(event.getPlayer().getInventory()));
        dirty = true;
        return true;
    }

    /**
     * A placement counts as a repair only if it restores a remembered block with matching block
     * data. Placements on unremembered positions may become stable-learn candidates instead.
     */
    public void recordPlacedBlock(Player player, Block block) {
        if (managedWorld(block.getWorld().getName())) {
            return;
        }
        Optional<RememberedBlock> remembered = activeRememberedAt(BlockPos.fromBlock(block));
        if (remembered.isEmpty()) {
            maybeQueueStableLearn(player, block);
            return;
        }
        VillageRecord village = data.villages().get(remembered.orElseThrow().villageId());
        if (village == null || !RememberedBlockDataMatcher.matches(
                remembered.orElseThrow().blockData(),
                block.getBlockData().getAsString())) {
            return;
        }
        recordPositive(player, village, "VILLAGE_REPAIR", 1, "Repaired a remembered village block.");
        stormQuestsBridge.credit(player, village, 1.0);
        audit(village.id(), player, "repair_place", remembered.orElseThrow().materialKey());
    }

    /**
     * Breaking an unremembered block can still count as village damage once it is captured as an
     * observed baseline here.
     */
    public void recordBrokenBlock(Player player, Block block) {
        if (managedWorld(block.getWorld().getName())) {
            return;
        }
        BlockPos position = BlockPos.fromBlock(block);
        Optional<RememberedBlock> remembered = activeRememberedAt(position);
        if (remembered.isEmpty()) {
            recordObservedDamageBaseline(player, block, "break").ifPresent(observed -> {
                VillageRecord observedVillage = data.villages().get(observed.villageId());
                if (observedVillage != null) {
                    recordHarm(
                            player,
                            observedVillage,
                            "VILLAGE_DAMAGE",
                            "Damaged observed village block " + observed.materialKey() + ".");
                    audit(
                            observedVillage.id(),
                            player,
                            "damage_observed",
                            observed.materialKey());
                }
            });
            // A broken candidate can no longer be learned, so it is dropped in both branches.
            if (data.stableLearnCandidates().remove(position) != null) {
                dirty = true;
            }
            return;
        }
        if (data.stableLearnCandidates().remove(position) != null) {
            dirty = true;
        }
        VillageRecord village = data.villages().get(remembered.orElseThrow().villageId());
        if (village == null) {
            return;
        }
        recordHarm(player, village, "VILLAGE_DAMAGE", "Damaged remembered village block " + remembered.orElseThrow().materialKey() + ".");
        audit(village.id(), player, "damage", remembered.orElseThrow().materialKey());
    }

    /**
     * Captures a baseline without an actor and records no harm.
     */
    public void recordObservedEnvironmentalDamage(Block block, String source) {
        recordObservedDamageBaseline(null, block, source);
    }

    /**
     * Remembers a block just before it is damaged, if it is a snapshot candidate inside a known
     * village and passes the trust rules. Returns the captured block, or empty when nothing was
     * captured.
     */
    private Optional<RememberedBlock> recordObservedDamageBaseline(Player actor, Block block, String source) {
        BlockPos position = BlockPos.fromBlock(block);
        boolean managedWorld = managedWorld(block.getWorld().getName());
        Optional<RememberedBlock> activeRemembered = activeRememberedAt(position);
        Optional<VillageRecord> village = managedWorld ? Optional.empty() : villageContaining(position);
        Optional<SnapshotCandidate> candidate = village
                .filter(ignored -> !managedWorld)
                .flatMap(value -> snapshotCandidate(value, block, System.currentTimeMillis()));
        if (village.isEmpty() || candidate.isEmpty()) {
            return Optional.empty();
        }
        boolean trusted = ObservedDamageCaptureRules.trustedUnrememberedStructure(
                true,
                managedWorld,
                activeRemembered.isPresent(),
                playerPlacedStableCandidate(position, block),
                true,
                trustedPartSource(village.orElseThrow().id(), position),
                nearbyRememberedStructureCount(village.orElseThrow().id(), position, 6));
        if (!trusted) {
            return Optional.empty();
        }
        RememberedBlock remembered = candidate.orElseThrow().rememberedBlock();
        data.rememberedBlocks()
                .computeIfAbsent(remembered.villageId(), ignored -> new LinkedHashMap<>())
                .putIfAbsent(remembered.position(), remembered);
        // A captured block is remembered now, so its learn candidate is no longer needed.
        data.stableLearnCandidates().remove(remembered.position());
        // The damage source is passed through safeId, which falls back to "observed", before it
        // goes into the audit text.
        String safeSource = VillageMemorySettings.safeId(source, "observed");
        audit(remembered.villageId(), actor, "observed_damage_baseline",
                "Captured " + remembered.materialKey() + " before " + safeSource + " damage.");
        growthBlockingDamageSummaryCache.clear();
        dirty = true;
        return Optional.of(remembered);
    }

    /**
     * Decides whether to guard a block that is not captured yet. Blocks already remembered are not
     * protected through this path.
     */
    public boolean shouldProtectUncapturedVillageBlock(Block block) {
        boolean managedWorld = managedWorld(block.getWorld().getName());
        if (!plugin.settings().enabled() || managedWorld) {
            return false;
        }
        BlockPos position = BlockPos.fromBlock(block);
        if (activeRememberedAt(position).isPresent()) {
            return false;
        }
        Optional<VillageRecord> village = villageContaining(position);
        if (village.isPresent()) {
            return VillageBlockProtectionRules.protectPendingSnapshotBlock(
                    plugin.settings().enabled(),
                    managedWorld,
                    false,
                    playerPlacedStableCandidate(position, block),
                    true,
                    pendingSnapshotAt(village.orElseThrow().id(), position),
                    snapshotCandidate(village.orElseThrow(), block, System.currentTimeMillis()).isPresent());
        }
        // Outside any known village, a structure-like block near enough loaded villagers is
        // protected, and detection is requested so a village record can form.
        if (likelyVillageStructureBlock(block) && nearLoadedVillagers(block)) {
            requestVillageDetectionSoon();
            return true;
        }
        return false;
    }

    private boolean playerPlacedStableCandidate(BlockPos position, Block block) {
        StableLearnCandidate candidate = data.stableLearnCandidates().get(position);
        return candidate != null
                && RememberedBlockDataMatcher.matches(candidate.blockData(), block.getBlockData().getAsString());
    }

    /**
     * Trusted only when a part covering the position came from detection or from a "growth-"
     * source.
     */
    private boolean trustedPartSource(String villageId, BlockPos position) {
        return partsFor(villageId).stream()
                .filter(part -> part.contains(position))
                .map(VillagePart::source)
                .anyMatch(source -> source.startsWith("growth-") || "detected".equals(source));
    }

    /**
     * Counts within a cylinder: |dy| <= radius and dx² + dz² <= radius². With radius 6, dx=4, dz=4
     * gives 32 and is counted, while dx=5, dz=4 gives 41 and is not.
     */
    private int nearbyRememberedStructureCount(
            String villageId,
            BlockPos position,
            int radius) {
        int count = 0;
        int radiusSquared = radius * radius;
        for (RememberedBlock remembered : data.rememberedBlocks()
                .getOrDefault(villageId, Map.of())
                .values()) {
            BlockPos other = remembered.position();
            if (!position.worldName().equals(other.worldName())
                    || Math.abs(position.y() - other.y()) > radius
                    || !restorableRememberedBlock(remembered)) {
                continue;
            }
            int dx = position.x() - other.x();
            int dz = position.z() - other.z();
            if (dx * dx + dz * dz <= radiusSquared) {
                count++;
            }
        }
        return count;
    }

    /**
     * A position is pending if a snapshot of the village is queued or running, or if any part
     * containing it has never been snapshotted (lastSnapshotMillis <= 0).
     */
    private boolean pendingSnapshotAt(String villageId, BlockPos position) {
        if (snapshotQueuedOrRunning(villageId)) {
            return true;
        }
        return partsFor(villageId).stream()
                .filter(part -> part.contains(position))
                .anyMatch(part -> part.lastSnapshotMillis() <= 0L);
    }

    private boolean snapshotQueuedOrRunning(String villageId) {
        return (activeSnapshotJob != null && activeSnapshotJob.villageId.equals(villageId))
                || snapshotQueue.stream().anyMatch(job -> job.villageId.equals(villageId));
    }

    private boolean likelyVillageStructureBlock(Block block) {
        if (!eligibleSnapshotBlock(block.getType())) {
            return false;
        }
        // With terrain filtering on, a tree-like log next to leaves is treated as terrain, not
        // structure.
        return !plugin.settings().snapshot().terrainFiltering()
                || !SnapshotBlockClassifier.isTreeLikeLog(block.getType()) || !nearLeaves(block);
    }

    /**
     * Scans loaded entities in a box around the block centre and stops as soon as minVillagers
     * villagers are found. At least one villager is always needed, because the check runs only
     * after a villager is counted.
     */
    private boolean nearLoadedVillagers(Block block) {
        Location center = block.getLocation().add(0.5, 0.5, 0.5);
        int horizontalRadius = plugin.settings().detection().clusterRadiusBlocks();
        int verticalRadius = plugin.settings().detection().verticalRadiusBlocks();
        long villagers = 0L;
        for (Entity entity : block.getWorld().getNearbyEntities(center, horizontalRadius, verticalRadius, horizontalRadius)) {
            if (entity instanceof Villager) {
                villagers++;
                if (villagers >= plugin.settings().detection().minVillagers()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Theft counts only for a remembered block that lies inside a known village.
     */
    public void recordContainerTheft(Player player, Block block, String detail) {
        if (managedWorld(block.getWorld().getName())) {
            return;
        }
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

    private void repairVillage(VillageRecord village) {
        Collection<RememberedBlock> rememberedBlocks = data.rememberedBlocks().getOrDefault(village.id(), Map.of()).values();
        List<RememberedBlock> damaged = damagedRememberedBlocks(rememberedBlocks);
        cleanupTemporarySupports(village, damaged);
        // Once nothing is damaged, jobs, the stall clock and the warning state are cleared
        // together.
        if (damaged.isEmpty()) {
            clearVillageRepairJobs(village.id());
            repairProgressMillis.remove(village.id());
            repairStallWarnings.remove(village.id());
            return;
        }
        // The stall clock starts when damage is first seen and is reset only by actual progress.
        repairProgressMillis.putIfAbsent(village.id(), System.currentTimeMillis());
        // Path blocks are repaired directly before worker handling, so routes can be restored even
        // when workers are in use.
        repairPathInfrastructureDirectly(village, damaged);
        if (plugin.settings().repair().workers().villagerWorkers()) {
            List<RememberedBlock> workerDamaged = workerRepairCandidates(damaged);
            if (workerDamaged.isEmpty()) {
                clearVillageRepairJobs(village.id());
                return;
            }
            repairVillageWithWorkers(village, workerDamaged);
            maybeAutoRecoverRepair(village, workerDamaged);
            logRepairStall(village, workerDamaged);
            return;
        }
        // Rotation by the cursor keeps blocks at the head of the list from taking every cycle's
        // budget.
        repairVillageDirectly(village, RepairPlanner.rotate(damaged, repairCursors.getOrDefault(village.id(), 0)));
        logRepairStall(village, damaged);
    }

    private void recordRepairProgress(String villageId) {
        repairProgressMillis.put(villageId, System.currentTimeMillis());
        repairStallWarnings.remove(villageId);
    }

    /**
     * Warns once damage has gone unrepaired for stallWarningMillis, then at most once per
     * stallWarningMillis. With 60000 ms, a 90 s stall warns, and the next warning comes no sooner
     * than 60 s later.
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
                + " blocker=" + workerBlockerStatus(village.id())
                + ".");
    }

    private void repairPathInfrastructureDirectly(
            VillageRecord village,
            List<RememberedBlock> damaged) {
        int repaired = 0;
        long now = System.currentTimeMillis();
        for (RememberedBlock rememberedBlock : damaged) {
            // The blocksPerCycle budget counts only successful placements.
            if (repaired >= plugin.settings().repair().blocksPerCycle()) {
                break;
            }
            if (!pathRepairTarget(rememberedBlock)
                    || blockedPathRepairTarget(rememberedBlock, now)
                    || !consumeResource(village.id(), rememberedBlock.materialGroup())) {
                continue;
            }
            if (applyRememberedBlock(rememberedBlock)) {
                repaired++;
            } else {
                if (plugin.settings().resources().mode() != ResourceMode.INFINITE) {
                    addStock(village.id(), rememberedBlock.materialGroup(), 1);
                }
                // A failed path target is marked blocked, so later cycles skip it instead of
                // paying for it again.
                markBlockedPathRepairTarget(rememberedBlock.position());
            }
        }
        if (repaired > 0) {
            repairCursors.merge(village.id(), repaired, Integer::sum);
            recordRepairProgress(village.id());
            audit(village.id(), null, "path_repair", "Villagers repaired " + repaired + " path block(s).");
            dirty = true;
        }
    }

    private void repairVillageDirectly(VillageRecord village, List<RememberedBlock> damaged) {
        int repaired = 0;
        long now = System.currentTimeMillis();
        for (RememberedBlock rememberedBlock : damaged) {
            if (repaired >= plugin.settings().repair().blocksPerCycle()) {
                break;
            }
            if (blockedPathRepairTarget(rememberedBlock, now)
                    || !consumeResource(village.id(), rememberedBlock.materialGroup())) {
                continue;
            }
            if (applyRememberedBlock(rememberedBlock)) {
                repaired++;
            } else {
                if (plugin.settings().resources().mode() != ResourceMode.INFINITE) {
                    addStock(village.id(), rememberedBlock.materialGroup(), 1);
                }
                // Only path targets are marked blocked. Other failed blocks are retried on the
                // next cycle.
                if (pathRepairTarget(rememberedBlock)) {
                    markBlockedPathRepairTarget(rememberedBlock.position());
                }
            }
        }
        if (repaired > 0) {
            repairCursors.merge(village.id(), repaired, Integer::sum);
            recordRepairProgress(village.id());
            audit(village.id(), null, "auto_repair", "Villagers repaired " + repaired + " block(s).");
            dirty = true;
        }
    }

    private void repairVillageWithWorkers(VillageRecord village, List<RememberedBlock> damaged) {
        List<Villager> workers = availableWorkers(village, damaged);
        if (workers.isEmpty()) {
            clearVillageRepairJobs(village.id());
            return;
        }
        Set<BlockPos> damagedPositions = damagedPositions(damaged);
        Set<UUID> workerIds = new HashSet<>(workers.stream().map(Villager::getUniqueId).toList());
        int maxWorkers = Math.min(plugin.settings().repair().workers().maxActiveWorkersPerVillage(), workers.size());
        // Drops this village's jobs whose target is no longer damaged or whose villager is no
        // longer an available worker.
        repairJobs.entrySet().stream()
                .filter(entry -> entry.getValue().villageId().equals(village.id()))
                .filter(entry -> !damagedPositions.contains(entry.getValue().target()) || !workerIds.contains(entry.getKey()))
                .map(Map.Entry::getKey)
                .toList()
                .forEach(this::removeRepairJob);
        pruneExcessRepairJobs(village.id(), maxWorkers);
        int handled = 0;
        for (Villager villager : workers) {
            RepairJob job = repairJobs.get(villager.getUniqueId());
            if (job != null && job.villageId().equals(village.id())
                    && damagedPositions.contains(job.target())) {
                // A worker counts toward the cap if its tick succeeded or it still holds its job.
                if (tickWorker(village, villager, job, damaged)
                        || repairJobs.containsKey(villager.getUniqueId())) {
                    handled++;
                }
            }
        }
        // New jobs go only to workers without any job, and only until the number of handled
        // workers reaches maxWorkers.
        for (Villager villager : workers) {
            if (handled >= maxWorkers) {
                break;
            }
            if (repairJobs.containsKey(villager.getUniqueId())) {
                continue;
            }
            RepairJob job = assignRepairJob(village, damaged, villager);
            if (job != null && (tickWorker(village, villager, job, damaged)
                    || repairJobs.containsKey(villager.getUniqueId()))) {
                handled++;
            }
        }
    }

    // Resets the village's repair runtime when the recovery rules judge the worker repair as stuck.
    private void maybeAutoRecoverRepair(VillageRecord village, List<RememberedBlock> damaged) {
        long now = System.currentTimeMillis();
        if (!VillageMemoryRecoveryRules.shouldAutoRecoverRepair(
                damaged.size(),
                activeWorkerCount(village.id()),
                repairLastProgressAgeMillis(village.id()),
                routeBlockedTargetCount(village.id()),
                dangerPausedTargetCount(village.id()),
                workerHandoffCooldownCount(village.id()),
                shortages(village.id()).size(),
                now - repairAutoRecoveryMillis.getOrDefault(village.id(), 0L))) {
            return;
        }
        recoverVillage(village.id(), false)
                .ifPresent(result -> plugin.getLogger().info("VillageMemory auto-recovered repair runtime for "
                        + village.id() + "; cleared=" + result.totalCleared()
                        + " reason=" + result.afterReason() + "."));
    }

}
