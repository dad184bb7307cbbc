package dev.thunder.minecraftplugins.villagegrowth;
import dev.thunder.minecraftplugins.common.scheduler.PluginSchedulers;
import dev.thunder.minecraftplugins.villagememory.BlockPos;
import dev.thunder.minecraftplugins.villagememory.VillageMemoryApi;
import dev.thunder.minecraftplugins.villagememory.VillageRecord;

import io.papermc.paper.event.player.PlayerTradeEvent;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Vehicle;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MenuType;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.inventory.view.MerchantView;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

/**
 * Implements VillageGrowthApi over the persisted growth data: village stockpiles, growth trades,
 * temporary supports and tick-by-tick cleanup jobs. Any method that changes saved data sets the
 * dirty flag; saveIfDirty only writes when that flag is set.
 */
public final class VillageGrowthService implements VillageGrowthApi {
    private final VillageGrowthPlugin plugin;
    private final VillageMemoryApi villageMemory;
    private VillageGrowthStorage storage;
    private VillageGrowthSettings settings;
    private VillageGrowthData data = new VillageGrowthData();
    private CustomTemplateStore customTemplateStore;
    private final NamespacedKey growthVillageKey;
    private final NamespacedKey growthGroupKey;
    private final NamespacedKey growthAmountKey;
    private final NamespacedKey transportBoatKey;
    private final Map<BlockPos, Long> recentSupportRemovals = new HashMap<>();
    private final Map<UUID, Long> recentResourceDrops = new HashMap<>();
    private final Map<UUID, Long> recentResourceDropGraceUntil = new HashMap<>();
    private CleanupJob cleanupJob;
    private CleanupJobStatus lastCleanupStatus;
    private BukkitTask cleanupTask;
    /**
     * Set by every data change; saveIfDirty uses it to skip needless saves.
     */
    private boolean dirty;

    /**
     * Keyed by village id and invalidated whenever that village's stockpile or warehouse contents
     * change.
     */
    private final Map<String, WarehouseResourceSnapshot> warehouseResourceCache = new HashMap<>();

    private enum CleanupWorkResult {
        CLEANED,
        NO_CHANGE,
        SKIPPED_UNLOADED
    }

    @Override
    public boolean grantVillageResources(String villageId, String source, Map<String, Integer> groups) {
        Optional<VillageRecord> village = villageMemory.village(villageId).filter(record -> !blockedWorld(record.worldName()));
        if (village.isEmpty() || groups == null || groups.isEmpty() || settings.resources().mode() == ResourceMode.INFINITE) {
            return false;
        }
        String safeSource = VillageGrowthSettings.safeId(source, "external");
        // Only groups that ResourceGrantRules accepts against the known groups are credited.
        Map<String, Integer> acceptedGroups = ResourceGrantRules.acceptedGroups(groups, knownResourceGroups());
        // Counts units, not groups. Example: {wood=3, stone=2} gives 5.
        int accepted = 0;
        for (Map.Entry<String, Integer> entry : acceptedGroups.entrySet()) {
            data.stockpile(village.orElseThrow().id()).merge(entry.getKey(), entry.getValue(), Integer::sum);
            accepted += entry.getValue();
        }
        if (accepted <= 0) {
            return false;
        }
        invalidateWarehouseResourceCache(village.orElseThrow().id());
        dirty = true;
        plugin.getLogger().info("VillageGrowth accepted " + accepted + " grouped resource(s) for village " + village.orElseThrow().id() + " from " + safeSource + ".");
        return true;
    }

    @Override
    public boolean transferVillageResources(String sourceVillageId, String destinationVillageId, String materialGroup, int amount, String source) {
        // An empty default makes missing or unusable ids blank, so they are rejected below. So is
        // a transfer from a village to itself.
        String safeSourceId = VillageGrowthSettings.safeId(sourceVillageId, "");
        String safeDestinationId = VillageGrowthSettings.safeId(destinationVillageId, "");
        String safeGroup = VillageGrowthSettings.safeId(materialGroup, "");
        if (safeSourceId.isBlank() || safeDestinationId.isBlank() || safeSourceId.equals(safeDestinationId) || safeGroup.isBlank() || amount <= 0
                || settings.resources().mode() == ResourceMode.INFINITE) {
            return false;
        }
        if (!knownResourceGroups().contains(safeGroup)) {
            return false;
        }
        Optional<VillageRecord> sourceVillage = villageMemory.village(safeSourceId).filter(record -> !blockedWorld(record.worldName()));
        Optional<VillageRecord> destinationVillage = villageMemory.village(safeDestinationId).filter(record -> !blockedWorld(record.worldName()));
        // The balance check uses resources(), which counts warehouse stock too. Because of that,
        // the stockpile alone may hold less than the amount, and the rest comes from the warehouse
        // below.
        if (sourceVillage.isEmpty() || destinationVillage.isEmpty()
                || resources(safeSourceId).getOrDefault(safeGroup, 0) < amount) {
            return false;
        }
        // The stockpile is drained before the warehouse. Example: amount 10 with 4 stockpiled
        // takes 4 and removes that key, then withdraws 6 from the warehouse.
        int remaining = amount;
        int moved = 0;
        Map<String, Integer> sourceStockpile = data.stockpile(safeSourceId);
        int stocked = sourceStockpile.getOrDefault(safeGroup, 0);
        if (stocked > 0) {
            int taken = Math.min(stocked, remaining);
            int left = stocked - taken;
            if (left > 0) {
                sourceStockpile.put(safeGroup, left);
            } else {
                sourceStockpile.remove(safeGroup);
            }
            remaining -= taken;
            moved += taken;
        }
        if (remaining > 0) {
            int withdrawn = withdrawFromWarehouse(safeSourceId, safeGroup, remaining);
            remaining -= withdrawn;
            moved += withdrawn;
        }
        // Partial transfer. Units already taken go back into the source stockpile, not the
        // warehouse. Units withdrawn from the warehouse stay in the stockpile, and the call
        // returns false.
        if (moved != amount) {
            if (moved > 0) {
                data.stockpile(safeSourceId).merge(safeGroup, moved, Integer::sum);
                invalidateWarehouseResourceCache(safeSourceId);
            }
            return false;
        }
        data.stockpile(safeDestinationId).merge(safeGroup, moved, Integer::sum);
        invalidateWarehouseResourceCache(safeSourceId);
        invalidateWarehouseResourceCache(safeDestinationId);
        dirty = true;
        plugin.getLogger().info("VillageGrowth transferred " + moved + " " + safeGroup + " resource(s) from "
                + safeSourceId + " to " + safeDestinationId + " from " + VillageGrowthSettings.safeId(source, "external") + ".");
        return true;
    }

    /**
     * The union of configured groups, representative groups and every group still held in any
     * stockpile. A group dropped from the config therefore stays known while stock remains.
     * LinkedHashSet keeps that order and drops duplicates.
     */
    private Set<String> knownResourceGroups() {
        Set<String> groups = new LinkedHashSet<>(settings.resources().groups().keySet());
        groups.addAll(settings.resources().groupRepresentatives().keySet());
        data.stockpiles().values().forEach(stockpile -> groups.addAll(stockpile.keySet()));
        return groups;
    }

    @Override
    public boolean pause(String villageId, boolean paused) {
        if (villageMemory.village(villageId).isEmpty()) {
            return false;
        }
        data.pausedVillages().put(villageId, paused);
        if (paused) {
            clearVillageWorkers(villageId);
        }
        dirty = true;
        return true;
    }

    public boolean forgetTemplate(String templateId) {
        GrowthTemplate template = data.templates().remove(templateId);
        if (template == null) {
            return false;
        }
        // Custom templates are also deleted from the custom template store, not only from the
        // data.
        if (template.custom()) {
            customTemplateStore.delete(template.id());
        }
        dirty = true;
        return true;
    }

    /**
     * Negative or zero amounts are ignored. The warehouse takes what it can first, and the rest
     * goes to the stockpile. Example: 64 with 40 stored leaves 24 stockpiled.
     */
    public void addStock(String villageId, String group, int amount) {
        String normalized = VillageGrowthSettings.normalizeGroup(group);
        int safeAmount = Math.max(0, amount);
        if (safeAmount <= 0) {
            return;
        }
        int stored = depositRepresentativeStockToWarehouse(villageId, normalized, safeAmount);
        int remaining = safeAmount - stored;
        if (remaining > 0) {
            data.stockpile(villageId).merge(normalized, remaining, Integer::sum);
        }
        dirty = true;
    }

    @Override
    public String storageDescription() {
        return storage.description();
    }

    @Override
    public boolean storageHealthy() {
        return storage.healthy() && villageMemory.storageHealthy();
    }

    public boolean dirty() {
        return dirty;
    }

    /**
     * Keeps every non-growth recipe and rebuilds the growth recipes. At most maxTradesPerVillager
     * shortages are added, in the map's iteration order. A villager with no nearby village loses
     * its growth trades.
     */
    public void refreshGrowthTrades(AbstractVillager villager) {
        if (settings.resources().mode() == ResourceMode.INFINITE || settings.resources().maxTradesPerVillager() <= 0) {
            return;
        }
        Optional<VillageRecord> village = villageMemory.nearestVillage(villager.getLocation());
        if (village.isEmpty()) {
            stripGrowthTrades(villager);
            return;
        }
        Map<String, Integer> shortages = shortages(village.orElseThrow().id());
        List<MerchantRecipe> recipes = new ArrayList<>(villager.getRecipes().stream().filter(recipe -> !isGrowthRecipe(recipe)).toList());
        int added = 0;
        for (Map.Entry<String, Integer> shortage : shortages.entrySet()) {
            if (added >= settings.resources().maxTradesPerVillager()) {
                break;
            }
            recipes.add(growthRecipe(village.orElseThrow(), shortage.getKey(), shortage.getValue()));
            added++;
        }
        villager.setRecipes(recipes);
    }

    /**
     * Only for villagers with no recipes at all. The requests open in a separate merchant view, so
     * the villager's own recipes are never changed.
     */
    public boolean openGrowthTradeIfNeeded(Player player, AbstractVillager villager) {
        if (settings.resources().mode() == ResourceMode.INFINITE || settings.resources().maxTradesPerVillager() <= 0
                || !villager.getRecipes().isEmpty()) {
            return false;
        }
        Optional<VillageRecord> village = villageMemory.nearestVillage(villager.getLocation());
        if (village.isEmpty()) {
            return false;
        }
        List<MerchantRecipe> recipes = growthRecipes(village.orElseThrow());
        if (recipes.isEmpty()) {
            return false;
        }
        MerchantView view = MenuType.MERCHANT.create(player, Component.text("Village Resource Requests", NamedTextColor.GREEN));
        view.getMerchant().setRecipes(recipes);
        player.openInventory(view);
        return true;
    }

    public void stripGrowthTrades(AbstractVillager villager) {
        List<MerchantRecipe> recipes = villager.getRecipes().stream().filter(recipe -> !isGrowthRecipe(recipe)).toList();
        if (recipes.size() != villager.getRecipes().size()) {
            villager.setRecipes(recipes);
        }
    }

    /**
     * Village, group and amount come from the result item's persistent data. If any is missing, or
     * the village is unknown, the trade is not handled here.
     */
    public boolean handleGrowthTrade(PlayerTradeEvent event) {
        MerchantRecipe recipe = event.getTrade();
        if (!isGrowthRecipe(recipe)) {
            return false;
        }
        ItemStack result = recipe.getResult();
        String villageId = result.getPersistentDataContainer().get(growthVillageKey, PersistentDataType.STRING);
        String group = result.getPersistentDataContainer().get(growthGroupKey, PersistentDataType.STRING);
        Integer amount = result.getPersistentDataContainer().get(growthAmountKey, PersistentDataType.INTEGER);
        if (villageId == null || group == null || amount == null || villageMemory.village(villageId).isEmpty()) {
            return false;
        }
        addStock(villageId, group, amount);
        // Receipt removal is handed to the scheduler instead of running inside the trade event.
        PluginSchedulers.run(plugin, () -> removeGrowthReceipts(event.getPlayer().getInventory()));
        return true;
    }

    public boolean collectSupplyPickup(Villager villager, Item item) {
        if (!ResourceCollectionRules.logisticsCollectionEnabledForMode(settings.resources().mode(),
                settings.building().logistics().collectWhenResourceModeInfinite()) || !villager.isValid() || villager.isDead()) {
            return false;
        }
        Optional<VillageRecord> village = villageMemory.nearestVillage(villager.getLocation());
        if (village.isEmpty()) {
            return false;
        }
        ItemStack stack = item.getItemStack();
        Optional<String> group = configuredResourceGroup(stack.getType());
        if (group.isEmpty()) {
            return false;
        }
        if (!collectResourceItem(village.orElseThrow().id(), group.orElseThrow(), item, villager, System.currentTimeMillis())) {
            return false;
        }
        dispatchInventoryDepositIfReady(village.orElseThrow().id(), villager, System.currentTimeMillis());
        return true;
    }

    @Override
    public void recordResourceDrop(Item item) {
        if (item == null || !item.isValid() || item.isDead() || item.getItemStack() == null) {
            return;
        }
        if (configuredResourceGroup(item.getItemStack().getType()).isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        recentResourceDrops.put(item.getUniqueId(), now + settings.building().logistics().resourceCollectionRecentDropTrackingMillis());
        recentResourceDropGraceUntil.put(item.getUniqueId(), now + settings.building().logistics().resourceCollectionPlayerGraceMillis());
    }

    /**
     * Group material sets are checked before representatives. The first match in map iteration
     * order wins.
     */
    private Optional<String> configuredResourceGroup(org.bukkit.Material material) {
        for (Map.Entry<String, Set<org.bukkit.Material>> entry : settings.resources().groups().entrySet()) {
            if (entry.getValue().contains(material)) {
                return Optional.of(entry.getKey());
            }
        }
        for (Map.Entry<String, org.bukkit.Material> entry : settings.resources().groupRepresentatives().entrySet()) {
            if (entry.getValue() == material) {
                return Optional.of(entry.getKey());
            }
        }
        return Optional.empty();
    }

    public boolean protectOwnedSupports() {
        return settings.building().scaffolding().protectOwned();
    }

    public boolean removeSupportDrops() {
        return settings.building().scaffolding().dropPolicy() == SupportDropPolicy.REMOVE;
    }

    public boolean isOwnedTransportBoat(Entity entity) {
        return entity instanceof Vehicle
                && Boolean.TRUE.equals(entity.getPersistentDataContainer().get(transportBoatKey, PersistentDataType.BOOLEAN));
    }

    public boolean isOwnedSupport(Block block) {
        return data.temporarySupports().containsKey(BlockPos.fromBlock(block));
    }

    public boolean removeOwnedSupport(Block block) {
        BlockPos position = BlockPos.fromBlock(block);
        if (!data.temporarySupports().containsKey(position)) {
            return false;
        }
        removeTemporarySupport(position);
        return true;
    }

    /**
     * Applies only under the REMOVE drop policy, and only to the scaffolding or ladder material.
     * Expired removals are pruned first, so only current supports and recent removals within the
     * orphan item radius protect an item.
     */
    public boolean isProtectedSupportItem(Location location, Material material) {
        if (!removeSupportDrops()) {
            return false;
        }
        pruneRecentSupportRemovals();
        if (material != settings.building().scaffolding().material() && material != settings.building().scaffolding().ladderMaterial()) return false;
        BlockPos itemPosition = BlockPos.fromLocation(location);
        return data.temporarySupports().keySet().stream().anyMatch(position -> nearbySameWorld(position, itemPosition, settings.cleanup().orphanItemRadiusSquared()))
                || recentSupportRemovals.keySet().stream().anyMatch(position -> nearbySameWorld(position, itemPosition, settings.cleanup().orphanItemRadiusSquared()));
    }

    public CleanupResult cleanupSupports() {
        // Copied because removing a support changes the support map during the loop. Only CLEANED
        // results are counted.
        List<BlockPos> supports = new ArrayList<>(data.temporarySupports().keySet());
        int removed = 0;
        for (BlockPos support : supports) {
            if (removeTemporarySupport(support, settings.cleanup().loadUnloadedChunks()) == CleanupWorkResult.CLEANED) {
                removed++;
            }
        }
        int removedItems = cleanupOrphanItems();
        return new CleanupResult(0, 0, removed, removedItems);
    }

    /**
     * Returns the running job's status instead of starting a second job. Projects are cancelled
     * while the job is created. If nothing is left to roll back, the completion steps run at once,
     * and only when projects were cancelled.
     */
    public CleanupJobStatus cleanupBlockedWorldGrowth() {
        if (cleanupJob != null) {
            return cleanupJob.status(true);
        }
        CleanupJob job = createBlockedWorldCleanupJob();
        boolean hasWork = job.hasWork();
        CleanupJobStatus status = job.status(hasWork);
        lastCleanupStatus = status;
        if (!hasWork) {
            if (status.cancelledProjects() > 0) {
                plugin.getLogger().info("VillageGrowth blocked-world cleanup cancelled " + status.cancelledProjects() + " project(s).");
                afterBlockedWorldCleanupComplete();
            }
            saveIfDirty();
            return status;
        }
        cleanupJob = job;
        plugin.getLogger().info("VillageGrowth blocked-world cleanup started: cancelledProjects=" + status.cancelledProjects()
                + " queuedBlocks=" + status.totalBlockTargets() + " queuedSupports=" + status.totalSupports() + ".");
        ensureCleanupTask();
        return status;
    }

    public boolean hasBlockedWorldGrowthRecords() {
        Set<String> loadedWorldNames = loadedWorldNames();
        // Projects count in any blocked world. Placed blocks and supports count only in worlds
        // that are loaded.
        return blockedWorldProjects(data.projects().values(), settings.safety()).findAny().isPresent()
                || blockedWorldLoadedPlacedBlocks(data.placedBlocks().values(), settings.safety(), loadedWorldNames).findAny().isPresent()
                || blockedWorldLoadedSupports(data.temporarySupports().keySet(), settings.safety(), loadedWorldNames).findAny().isPresent();
    }

    public CleanupJobStatus startRollbackCleanup() {
        if (cleanupJob != null) {
            return cleanupJob.status(true);
        }
        cleanupJob = createRollbackCleanupJob();
        lastCleanupStatus = cleanupJob.status(true);
        ensureCleanupTask();
        return lastCleanupStatus;
    }

    public Optional<CleanupJobStatus> cleanupJobStatus() {
        if (cleanupJob != null) {
            return Optional.of(cleanupJob.status(true));
        }
        return Optional.ofNullable(lastCleanupStatus);
    }

    /**
     * Unlike stopCleanupJob, this logs, saves and leaves the final status in place. Completion
     * hooks are skipped because the job is cancelled.
     */
    public boolean cancelCleanupJob() {
        if (cleanupJob == null) {
            return false;
        }
        cleanupJob.cancel();
        finishCleanupJob();
        return true;
    }

    /**
     * Halts without logging, saving or running completion hooks, and keeps the job's last status.
     */
    public void stopCleanupJob() {
        if (cleanupTask != null) {
            cleanupTask.cancel();
            cleanupTask = null;
        }
        if (cleanupJob != null) {
            cleanupJob.cancel();
            lastCleanupStatus = cleanupJob.status(false);
            cleanupJob = null;
        }
    }

    /**
     * Cancels every active project and clears all warehouses and the warehouse cache right away.
     * Blocks, steps, supports and loaded item chunks are then queued for tick-by-tick rollback.
     */
    private CleanupJob createRollbackCleanupJob() {
        int cancelled = 0;
        long now = System.currentTimeMillis();
        for (BuildProject project : new ArrayList<>(data.projects().values())) {
            if (activeProjectStatus(project.status())) {
                clearProjectRuntimeState(project);
                data.projects().put(project.id(), project.withStatus(ProjectStatus.CANCELLED, now));
                removeProjectVillagePart(project);
                cancelled++;
            }
        }
        int warehousesBefore = data.warehouses().size();
        data.warehouses().clear();
        warehouseResourceCache.clear();
        List<GrowthPlacedBlock> placedBlocks = new ArrayList<>(data.placedBlocks().values());
        // Collected after cancellation, so steps of the projects just cancelled are included.
        List<BuildStep> knownSteps = data.projects().values().stream().flatMap(project -> project.steps().stream()).toList();
        List<BlockPos> supports = new ArrayList<>(data.temporarySupports().keySet());
        CleanupJob job = new CleanupJob("rollback", cancelled, placedBlocks, knownSteps, supports, loadedItemChunks(),
                settings.cleanup().loadUnloadedChunks(), true, now);
        // Data is marked dirty only when something actually changed or is queued.
        if (cancelled > 0 || warehousesBefore > 0 || job.hasWork()) {
            dirty = true;
        }
        clearRollbackRuntimeCaches();
        return job;
    }

    private CleanupJob createBlockedWorldCleanupJob() {
        int cancelled = 0;
        long now = System.currentTimeMillis();
        List<BuildProject> blockedProjects = blockedWorldProjects(data.projects().values(), settings.safety()).toList();
        for (BuildProject project : blockedProjects) {
            clearProjectRuntimeState(project);
            data.projects().put(project.id(), project.withStatus(ProjectStatus.CANCELLED, now));
            removeProjectVillagePart(project);
            cancelled++;
        }
        Set<String> loadedWorldNames = loadedWorldNames();
        List<GrowthPlacedBlock> placedBlocks = blockedWorldLoadedPlacedBlocks(data.placedBlocks().values(), settings.safety(), loadedWorldNames).toList();
        List<BlockPos> supports = blockedWorldLoadedSupports(data.temporarySupports().keySet(), settings.safety(), loadedWorldNames).toList();
        CleanupJob job = new CleanupJob("blocked-world", cancelled, placedBlocks, List.of(), supports,
                new ArrayDeque<>(), true, false, now);
        if (cancelled > 0 || job.hasWork()) {
            dirty = true;
        }
        return job;
    }

    /**
     * Keeps a single repeating task that starts on the next tick and runs every tick.
     */
    private void ensureCleanupTask() {
        if (cleanupTask != null && !cleanupTask.isCancelled()) {
            return;
        }
        cleanupTask = PluginSchedulers.runTimer(plugin, this::tickCleanupJob, 1L, 1L);
    }

    /**
     * The timer cancels itself once no job remains.
     */
    private void tickCleanupJob() {
        if (cleanupJob == null) {
            if (cleanupTask != null) {
                cleanupTask.cancel();
                cleanupTask = null;
            }
            return;
        }
        // Each tick is bounded by both a block count and a nanosecond budget from the cleanup
        // settings.
        boolean complete = cleanupJob.tick(settings.cleanup().rollbackBlocksPerTick(),
                settings.cleanup().maxNanosPerTick());
        lastCleanupStatus = cleanupJob.status(!complete);
        if (complete) {
            finishCleanupJob();
        }
    }

    /**
     * Clears cleanupJob and cancels the timer before the completion hooks run. Anything the hooks
     * start is then not turned away by the "job already running" checks, and ensureCleanupTask
     * creates a fresh timer.
     */
    private void finishCleanupJob() {
        if (cleanupJob == null) {
            return;
        }
        lastCleanupStatus = cleanupJob.status(false);
        CleanupJobStatus status = lastCleanupStatus;
        cleanupJob = null;
        if (cleanupTask != null) {
            cleanupTask.cancel();
            cleanupTask = null;
        }
        plugin.getLogger().info("VillageGrowth " + status.type() + " cleanup " + (status.cancelled() ? "cancelled" : "complete")
                + ": cancelledProjects=" + status.cancelledProjects()
                + " rolledBackBlocks=" + status.rolledBackBlocks()
                + " skippedUnloadedBlocks=" + status.skippedUnloadedBlocks()
                + " removedSupports=" + status.removedSupports()
                + " skippedUnloadedSupports=" + status.skippedUnloadedSupports()
                + " removedItems=" + status.removedItems() + ".");
        // Completion hooks run only for jobs that finished and were not cancelled. Each hook is
        // chosen by the job's type string, so these names must match the ones passed to the
        // CleanupJob constructors.
        if (!status.cancelled() && "rollback".equals(status.type())) {
            afterRollbackCleanupComplete();
        }
        if (!status.cancelled() && "blocked-world".equals(status.type())) {
            afterBlockedWorldCleanupComplete();
        }
        if (!status.cancelled() && "target-blocked-replan".equals(status.type())) {
            afterTargetBlockedReplanCleanupComplete();
        }
        if (!status.cancelled() && "orphan-project".equals(status.type())) {
            afterOrphanProjectCleanupComplete();
        }
        saveIfDirty();
    }

    private void afterRollbackCleanupComplete() {
        clearRollbackRuntimeCaches();
        rebuildWorksiteAnchors();
        scanAndPlan();
    }

    private void afterBlockedWorldCleanupComplete() {
        rebuildWorksiteAnchors();
        scanAndPlan();
    }

    private void afterTargetBlockedReplanCleanupComplete() {
        rebuildWorksiteAnchors();
        scanAndPlan();
    }

    private void afterOrphanProjectCleanupComplete() {
        rebuildWorksiteAnchors();
        scanAndPlan();
    }

}
