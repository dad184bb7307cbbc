package dev.thunder.minecraftplugins.villagegrowth;

import dev.thunder.minecraftplugins.common.villager.VillagerMovementProgressTracker;
import dev.thunder.minecraftplugins.villagegrowth.internals.VillageGrowthInternals;
import dev.thunder.minecraftplugins.villagememory.VillageMemoryApi;
import dev.thunder.minecraftplugins.villagememory.VillagePart;
import dev.thunder.minecraftplugins.villagememory.VillageRecord;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class VillageGrowthService implements VillageGrowthApi {
    private final VillageMemoryApi villageMemory;
    private VillageGrowthSettings settings;
    private VillageGrowthData data = new VillageGrowthData();
    private VillageGrowthInternals internals;
    private final Map<UUID, WorkerAssignment> workers = new HashMap<>();
    private final VillagerMovementProgressTracker villagerMovementProgress = new VillagerMovementProgressTracker();
    private final Map<UUID, Long> workerDangerCooldowns = new HashMap<>();
    private final Map<UUID, String> inventoryDepositVillagers = new HashMap<>();
    private final Map<UUID, Long> inventoryDepositCooldowns = new HashMap<>();
    private final Map<UUID, ResourceCollectionAssignment> resourceCollectors = new HashMap<>();
    private final Map<UUID, ResourceCargo> resourceCollectionCargo = new HashMap<>();
    private final Map<UUID, Long> recentResourceDrops = new HashMap<>();
    private final Map<UUID, Long> recentResourceDropGraceUntil = new HashMap<>();
    private final Map<UUID, Long> resourceCollectionPathCooldowns = new HashMap<>();
    private final Map<UUID, String> resourceCollectionFailureReasons = new HashMap<>();
    private final Map<String, String> resourceCollectionDiagnostics = new HashMap<>();
    private final Map<UUID, VillagerShelterAssignment> villagerShelters = new HashMap<>();
    private long lastVillagerInventoryDepositMillis;
    private long lastResourceCollectionMillis;
    private boolean dirty;

    /**
     * Returns how many items were actually taken, from 0 to amount. A non-positive amount or a
     * material that is not breeding food returns 0 and changes nothing. Warehouse inventories are
     * drained slot by slot first. When the material has no configured group, the "food"
     * inventories are used. Example: amount 10, matching stacks of 4 and 3, stockpile 5 with this
     * material as the group representative: 7 come from the stacks, 3 from the stockpile leaving
     * 2, and 10 is returned.
     */
    private int withdrawBreedingFoodFromWarehouse(String villageId, Material material, int amount) {
        if (amount <= 0 || !VillagerBreedingFoodRules.breedingFood(material)) {
            return 0;
        }
        int remaining = amount;
        Optional<String> group = configuredResourceGroup(material);
        for (Inventory inventory : warehouseWithdrawalInventories(villageId, group.orElse("food"))) {
            ItemStack[] contents = inventory.getContents();
            for (int slot = 0; slot < contents.length && remaining > 0; slot++) {
                ItemStack stack = contents[slot];
                if (stack == null || stack.getType() != material || stack.getAmount() <= 0) {
                    continue;
                }
                int take = Math.min(remaining, stack.getAmount());
                stack.setAmount(stack.getAmount() - take);
                inventory.setItem(slot, stack.getAmount() <= 0 ? null : stack);
                remaining -= take;
            }
            if (remaining <= 0) {
                break;
            }
        }
        // The rest may come from the group's stockpile when this material represents its group
        if (remaining > 0 && group.isPresent()
            && settings.resources().groupRepresentatives().get(group.get()) == material) {
            // INFINITE mode covers whatever is still missing without lowering the stockpile.
            if (settings.resources().mode() == ResourceMode.INFINITE) {
                remaining = 0;
            } else {
                Map<String, Integer> stockpile = data.stockpile(villageId);
                // A negative stockpile entry counts as nothing available.
                int available = Math.max(0, stockpile.getOrDefault(group.get(), 0));
                int take = Math.min(remaining, available);
                if (take > 0) {
                    stockpile.put(group.get(), available - take);
                    remaining -= take;
                    dirty = true;
                }
            }
        }
        int withdrawn = amount - remaining;
        if (withdrawn > 0) {
            // Any withdrawal, including a stockpile-only one, invalidates the cached warehouse
            // resources.
            invalidateWarehouseResourceCache(villageId);
        }
        return withdrawn;
    }

    /**
     * Deposits are rate limited, and the timestamp only advances when a cycle actually runs.
     * Villagers already depositing are handled first, so they use the budget before new ones are
     * dispatched. Only villagers whose processing returns true count toward the limit.
     */
    private void tickVillagerInventoryDeposits(long nowMillis) {
        VillageGrowthSettings.Logistics logistics = settings.building().logistics();
        if (!logistics.villagerInventoryDepositEnabled()) {
            return;
        }
        if (settings.building().warehouse().storageEnabled() && ResourceCollectionRules.logisticsCollectionEnabledForMode(settings.resources().mode(), logistics.collectWhenResourceModeInfinite())) {
            if (nowMillis - lastVillagerInventoryDepositMillis < logistics.villagerInventoryDepositIntervalMillis()) {
                return;
            }
        } else {
            return;
        }
        lastVillagerInventoryDepositMillis = nowMillis;
        pruneInventoryDepositVillagers();
        pruneInventoryDepositCooldowns(nowMillis);
        int processed = processActiveInventoryDepositors(nowMillis, logistics.villagerInventoryDepositMaxVillagersPerCycle());
        if (processed >= logistics.villagerInventoryDepositMaxVillagersPerCycle()) {
            return;
        }
        for (VillageRecord village : villageMemory.villages()) {
            if (processed >= logistics.villagerInventoryDepositMaxVillagersPerCycle()) {
                return;
            }
            if (paused(village.id()) || blockedWorld(village.worldName()) || !data.warehouses().containsKey(village.id())) {
                continue;
            }
            VillageWorkerCensus census = workerCensus(village);
            boolean belowBedCapacity = belowBedCapacity(village, census);
            for (Villager villager : census.villagers().values()) {
                if (processed >= logistics.villagerInventoryDepositMaxVillagersPerCycle()) {
                    return;
                }
                // While a village is below bed capacity, villagers reserved for homes are not sent
                // off to deposit.
                if (belowBedCapacity && census.homeReserved().contains(villager.getUniqueId())) {
                    continue;
                }
                if (inventoryDepositVillagers.containsKey(villager.getUniqueId()) || !shouldDispatchInventoryDepositor(village.id(), villager)) {
                    continue;
                }
                // The villager is registered before processing, so it stays registered even when
                // processing returns false.
                inventoryDepositVillagers.put(villager.getUniqueId(), village.id());
                processed += processInventoryDepositor(village.id(), villager, nowMillis) ? 1 : 0;
            }
        }
    }

    /**
     * When collection is switched off, storage is disabled or the resource mode forbids it, every
     * active collector is released on each tick. That happens before the interval check, so it
     * applies at once.
     */
    private void tickResourceCollection(long nowMillis) {
        VillageGrowthSettings.Logistics logistics = settings.building().logistics();
        if (!logistics.resourceCollectionEnabled()) {
            // The keys are copied first because clearResourceCollector removes from this map.
            resourceCollectors.keySet().stream().toList().forEach(this::clearResourceCollector);
            return;
        }
        if (!settings.building().warehouse().storageEnabled()
            || !ResourceCollectionRules.logisticsCollectionEnabledForMode(settings.resources().mode(), logistics.collectWhenResourceModeInfinite())) {
            resourceCollectors.keySet().stream().toList().forEach(this::clearResourceCollector);
            return;
        }
        if (nowMillis - lastResourceCollectionMillis < logistics.resourceCollectionIntervalMillis()) {
            return;
        }
        lastResourceCollectionMillis = nowMillis;
        pruneResourceCollectionRuntime(nowMillis);
        int processed = processActiveResourceCollectors(nowMillis, logistics.resourceCollectionMaxVillagersPerCycle());
        if (processed >= logistics.resourceCollectionMaxVillagersPerCycle()) {
            return;
        }
        // There are two budgets: villagers processed and item candidates. The item budget shrinks
        // by the number of candidates returned, not by the entities examined.
        int remainingItemScans = logistics.resourceCollectionMaxItemsPerCycle();
        // Built once and shared across all villages, so one item is never handed to two collectors
        // in the same cycle.
        Set<UUID> assignedItems = assignedResourceItemIds();
        for (VillageRecord village : villageMemory.villages()) {
            if (processed >= logistics.resourceCollectionMaxVillagersPerCycle() || remainingItemScans <= 0) {
                return;
            }
            if (paused(village.id()) || blockedWorld(village.worldName()) || !data.warehouses().containsKey(village.id())) {
                continue;
            }
            List<Villager> collectors = resourceCollectorVillagers(village, nowMillis, logistics.resourceCollectionMaxVillagersPerCycle() - processed);
            if (collectors.isEmpty()) {
                // Diagnostics hold only the latest cycle for each village.
                resourceCollectionDiagnostics.put(village.id(), "collectors=0 recentDrops=" + recentResourceDrops.size());
                continue;
            }
            List<ResourceItemCandidate> candidates = resourceCollectionCandidates(village, collectors, assignedItems, remainingItemScans, nowMillis);
            remainingItemScans -= candidates.size();
            resourceCollectionDiagnostics.put(village.id(), "collectors=" + collectors.size()
                + " candidates=" + candidates.size()
                + " recentDrops=" + recentResourceDrops.size()
                + " assignedItems=" + assignedItems.size());
            if (candidates.isEmpty()) {
                continue;
            }
            // Collectors, nearest to the warehouse first, are paired one to one with candidates in
            // priority order. Leftover collectors or candidates wait for a later cycle.
            int candidateIndex = 0;
            for (Villager villager : collectors) {
                if (processed >= logistics.resourceCollectionMaxVillagersPerCycle() || candidateIndex >= candidates.size()) {
                    break;
                }
                ResourceItemCandidate candidate = candidates.get(candidateIndex++);
                assignedItems.add(candidate.item().getUniqueId());
                // The assignment is stored before processing because processResourceCollector may
                // remove it again when it fails.
                resourceCollectors.put(villager.getUniqueId(), new ResourceCollectionAssignment(
                    village.id(), candidate.item().getUniqueId(), candidate.group(), nowMillis, 0L));
                if (processResourceCollector(villager.getUniqueId(), resourceCollectors.get(villager.getUniqueId()), nowMillis)) {
                    processed++;
                }
            }
        }
    }

    /**
     * Iterates over a copy because processing can clear entries. Only collectors that return true
     * count toward the limit.
     */
    private int processActiveResourceCollectors(long nowMillis, int limit) {
        int processed = 0;
        for (Map.Entry<UUID, ResourceCollectionAssignment> entry : new ArrayList<>(resourceCollectors.entrySet())) {
            if (processed >= limit) {
                break;
            }
            if (processResourceCollector(entry.getKey(), entry.getValue(), nowMillis)) {
                processed++;
            }
        }
        return processed;
    }

    /**
     * Returns false only when the assignment has been dropped. Every false path clears the
     * collector and records a reason. True means the villager is still on its way or was at the
     * item this cycle.
     */
    private boolean processResourceCollector(UUID villagerId, ResourceCollectionAssignment assignment, long nowMillis) {
        Optional<VillageRecord> village = villageMemory.village(assignment.villageId());
        Optional<Villager> villager = villager(villagerId);
        if (villager.isEmpty() || village.isEmpty() || paused(assignment.villageId()) || blockedWorld(village.get().worldName())
            || ResourceCollectionRules.assignmentExpired(nowMillis, assignment.assignedMillis(), settings.building().logistics().resourceCollectionTimeoutMillis())) {
            failResourceCollection(villagerId, "assignment expired or unavailable");
            return false;
        }
        Villager collector = villager.get();
        if (!resourceCollectorEligible(assignment.villageId(), collector, nowMillis)) {
            failResourceCollection(villagerId, "collector busy or unsafe");
            return false;
        }
        Item item = Bukkit.getEntity(assignment.itemId()) instanceof Item found ? found : null;
        if (item == null || !resourceItemStillCollectible(assignment, item)) {
            failResourceCollection(villagerId, "item missing or no longer collectible");
            return false;
        }
        if (!sameWorld(collector.getLocation(), item.getLocation())) {
            failResourceCollection(villagerId, "item in another world");
            return false;
        }
        double arrivalDistance = settings.building().logistics().resourceCollectionArrivalDistanceBlocks();
        if (collector.getLocation().distanceSquared(item.getLocation()) <= arrivalDistance * arrivalDistance) {
            if (collectResourceItem(assignment.villageId(), assignment.group(), item, collector, nowMillis)) {
                clearResourceCollector(villagerId);
                dispatchInventoryDepositIfReady(assignment.villageId(), collector, nowMillis);
                return true;
            }
            failResourceCollection(villagerId, "pickup failed");
            // A failed pickup still counts toward the per-cycle limit, even though the assignment
            // is cleared.
            return true;
        }
        // Paths and stall checks run only once per refresh interval. A new assignment has
        // lastPathMillis 0, so its first call repaths right away.
        if (nowMillis - assignment.lastPathMillis() >= settings.building().logistics().resourceCollectionPathRefreshMillis()) {
            if (observeVillagerMovementProgress(collector, item.getLocation(), nowMillis).stalled()
                && !recoverLogisticsMovementStall(collector, villageMemory.village(assignment.villageId()))) {
                // The cooldown is keyed by the item, not the villager, and lasts until now plus
                // the failure cooldown.
                resourceCollectionPathCooldowns.put(item.getUniqueId(), nowMillis + settings.building().logistics().resourceCollectionPathFailureCooldownMillis());
                failResourceCollection(villagerId, "collector stuck");
                return false;
            }
            resourceCollectors.put(villagerId, assignment.withLastPathMillis(nowMillis));
            markCollectTarget(collector, item);
            if (!moveVillagerToLocation(collector, item.getLocation())) {
                resourceCollectionPathCooldowns.put(item.getUniqueId(), nowMillis + settings.building().logistics().resourceCollectionPathFailureCooldownMillis());
                failResourceCollection(villagerId, "item unreachable");
                return false;
            }
            showLogisticsDebugParticle(item.getLocation());
        }
        return true;
    }

    /**
     * Also resets movement tracking and releases logistics control if the villager is still
     * loaded. Any carried cargo is left untouched.
     */
    private void clearResourceCollector(UUID villagerId) {
        resourceCollectors.remove(villagerId);
        villagerMovementProgress.clear(villagerId);
        villager(villagerId).ifPresent(internals::clearLogisticsControl);
    }

    /**
     * The reason outlives the assignment and is overwritten by the villager's next failure.
     */
    private void failResourceCollection(UUID villagerId, String reason) {
        clearResourceCollector(villagerId);
        resourceCollectionFailureReasons.put(villagerId, reason);
    }

    /**
     * Recent drops are dropped once expired or once the entity is no longer an item. The grace map
     * is pruned afterwards, so it never outlives its recent-drop entry. Expired cargo is dropped
     * at the villager if that villager is loaded, and removed either way.
     */
    private void pruneResourceCollectionRuntime(long nowMillis) {
        recentResourceDrops.entrySet().removeIf(entry -> entry.getValue() <= nowMillis || !(Bukkit.getEntity(entry.getKey()) instanceof Item));
        recentResourceDropGraceUntil.keySet().removeIf(id -> !recentResourceDrops.containsKey(id));
        resourceCollectionPathCooldowns.entrySet().removeIf(entry -> entry.getValue() <= nowMillis);
        for (Map.Entry<UUID, ResourceCargo> entry : new ArrayList<>(resourceCollectionCargo.entrySet())) {
            if (!ResourceCollectionRules.cargoExpired(nowMillis, entry.getValue().acquiredMillis(), settings.building().logistics().resourceCollectionCargoTimeoutMillis())) {
                continue;
            }
            villager(entry.getKey()).ifPresent(villager -> dropResourceCargo(villager, entry.getValue()));
            resourceCollectionCargo.remove(entry.getKey());
        }
    }

    /**
     * Drops in stacks no larger than the material's max stack size. For example, 150 of a 64-stack
     * material drops 64, 64 and 22. A non-positive amount or a missing world drops nothing.
     */
    private void dropResourceCargo(Villager villager, ResourceCargo cargo) {
        if (cargo.amount() <= 0 || villager.getLocation().getWorld() == null) {
            return;
        }
        int remaining = cargo.amount();
        while (remaining > 0) {
            int amount = Math.min(remaining, cargo.material().getMaxStackSize());
            villager.getLocation().getWorld().dropItemNaturally(villager.getLocation(), new ItemStack(cargo.material(), amount));
            remaining -= amount;
        }
    }

    private void dropResourceCargo(Villager villager) {
        // Removing first means the same cargo can never be dropped twice.
        ResourceCargo cargo = resourceCollectionCargo.remove(villager.getUniqueId());
        if (cargo != null) {
            dropResourceCargo(villager, cargo);
        }
    }

    private Set<UUID> assignedResourceItemIds() {
        Set<UUID> assigned = new HashSet<>();
        resourceCollectors.values().forEach(assignment -> assigned.add(assignment.itemId()));
        return assigned;
    }

    /**
     * The pool starts with census villagers, and scans add to it. The LinkedHashMap keeps
     * first-seen order, and putIfAbsent keeps one entry per villager. Area scans stop once the
     * pool reaches max(limit*4, limit+4): 8 for limit 2, 20 for limit 5. Without a loaded world or
     * a warehouse location, only census villagers are considered.
     */
    private List<Villager> resourceCollectorVillagers(VillageRecord village, long nowMillis, int limit) {
        Location warehouse = warehouseLocation(data.warehouses().get(village.id()));
        Map<UUID, Villager> candidates = new LinkedHashMap<>(workerCensus(village).villagers());
        World world = Bukkit.getWorld(village.worldName());
        if (world != null && warehouse != null) {
            for (VillagePart part : workerScanParts(village, null)) {
                scanVillagers(world, new Location(world, part.centerX() + 0.5, part.centerY(), part.centerZ() + 0.5),
                    Math.max(part.radius(), settings.building().logistics().resourceCollectionRadiusBlocks()),
                    Math.max(part.verticalRadius(), settings.building().logistics().resourceCollectionVerticalRadiusBlocks()),
                    nowMillis).forEach(villager -> candidates.putIfAbsent(villager.getUniqueId(), villager));
                if (candidates.size() >= Math.max(limit * 4, limit + 4)) {
                    break;
                }
            }
            // The warehouse scan always runs, even after the cap is reached, and reaches at least
            // 16 blocks vertically.
            scanVillagers(world, warehouse, settings.building().workers().homeLeashRadiusBlocks(), Math.max(16, village.verticalRadius()), nowMillis)
                .forEach(villager -> candidates.putIfAbsent(villager.getUniqueId(), villager));
            for (UUID itemId : recentResourceDrops.keySet()) {
                if (!(Bukkit.getEntity(itemId) instanceof Item item) || item.getLocation().getWorld() == null || !item.getLocation().getWorld().equals(world)) {
                    continue;
                }
                // Around recent drops the scan is capped at 12 blocks across and 8 blocks up or
                // down.
                scanVillagers(world, item.getLocation(),
                    Math.min(12, settings.building().logistics().resourceCollectionRadiusBlocks()),
                    Math.min(8, settings.building().logistics().resourceCollectionVerticalRadiusBlocks()),
                    nowMillis).forEach(villager -> candidates.putIfAbsent(villager.getUniqueId(), villager));
                if (candidates.size() >= Math.max(limit * 4, limit + 4)) {
                    break;
                }
            }
        }
        return candidates.values().stream()
            .filter(villager -> resourceCollectorEligible(village.id(), villager, nowMillis))
            .sorted(Comparator.comparingDouble(villager ->
                warehouse == null || !sameWorld(villager.getLocation(), warehouse) ? Double.MAX_VALUE : villager.getLocation().distanceSquared(warehouse)))
            .limit(Math.max(0, limit))
            .toList();
    }

    private boolean resourceCollectorEligible(String villageId, Villager villager, long nowMillis) {
        // A villager carrying enough to deposit is not eligible to collect unless its deposit
        // cooldown is active, so depositing comes first.
        if (ResourceCollectionRules.shouldDepositCargoOrInventory(
                depositableInventoryItemCount(villageId, villager),
                resourceCargoAmount(villager.getUniqueId(), villageId),
                settings.building().logistics().villagerInventoryDepositMinItems())
            && !WarehouseInventoryDepositRules.cooldownActive(nowMillis, inventoryDepositCooldowns.get(villager.getUniqueId()))) {
            return false;
        }
        return ResourceCollectionRules.villagerEligible(
            villager.isValid(),
            villager.isDead(),
            villager.isAdult(),
            originAllowsVillage(villageId, villager),
            workers.containsKey(villager.getUniqueId()),
            activeLogisticsVillager(villager.getUniqueId()),
            inventoryDepositVillagers.containsKey(villager.getUniqueId()) || villagerShelters.containsKey(villager.getUniqueId()),
            villager.isSleeping(),
            villager.getTrader() != null,
            villager.isInsideVehicle(),
            villager.isLeashed(),
            unsafeEntityLocation(villager.getLocation()),
            WorkerSafetyRules.cooldownActive(nowMillis, workerDangerCooldowns.get(villager.getUniqueId())),
            hostileNearby(villager.getLocation(), settings.building().workers().hostileDetectionRadiusBlocks())
        );
    }

    /**
     * Returns nothing when the world is unloaded, the warehouse is unknown or the limit is not
     * positive. Recent drops are examined before area scans, so fresh drops take candidate slots
     * first. Items found twice keep their first candidate. The result is ordered by
     * ResourceCollectionRules.candidatePriority.
     */
    private List<ResourceItemCandidate> resourceCollectionCandidates(
        VillageRecord village,
        List<Villager> collectors,
        Set<UUID> assignedItems,
        int limit,
        long nowMillis
    ) {
        World world = Bukkit.getWorld(village.worldName());
        Location warehouse = warehouseLocation(data.warehouses().get(village.id()));
        if (world == null || warehouse == null || limit <= 0) {
            return List.of();
        }
        Map<String, Integer> shortages = shortages(village.id());
        Map<UUID, ResourceItemCandidate> candidates = new LinkedHashMap<>();
        for (UUID itemId : new ArrayList<>(recentResourceDrops.keySet())) {
            if (candidates.size() >= limit) {
                break;
            }
            if (!(Bukkit.getEntity(itemId) instanceof Item item)) {
                continue;
            }
            resourceCollectionCandidate(village.id(), warehouse, shortages, assignedItems, item, nowMillis)
                .ifPresent(candidate -> candidates.putIfAbsent(item.getUniqueId(), candidate));
        }
        for (Location center : resourceCollectionCenters(village, warehouse, collectors)) {
            if (candidates.size() >= limit) {
                break;
            }
            // Centers in unloaded chunks are skipped rather than scanned.
            if (!loadedChunk(center)) {
                continue;
            }
            for (Item item : world.getNearbyEntitiesByType(Item.class, center,
                settings.building().logistics().resourceCollectionRadiusBlocks(),
                settings.building().logistics().resourceCollectionVerticalRadiusBlocks(),
                settings.building().logistics().resourceCollectionRadiusBlocks())) {
                if (candidates.size() >= limit) {
                    break;
                }
                resourceCollectionCandidate(village.id(), warehouse, shortages, assignedItems, item, nowMillis)
                    .ifPresent(candidate -> candidates.putIfAbsent(item.getUniqueId(), candidate));
            }
        }
        return candidates.values().stream()
            .sorted((left, right) -> ResourceCollectionRules.candidatePriority().compare(
                new ResourceCollectionRules.Candidate(left.item().getUniqueId(), left.group(), left.shortage(), left.distanceSquared()),
                new ResourceCollectionRules.Candidate(right.item().getUniqueId(), right.group(), right.shortage(), right.distanceSquared())
            ))
            .toList();
    }

    private record ResourceItemCandidate(Item item, String group, int shortage, double distanceSquared) {
    }

    private record ResourceCollectionAssignment(String villageId, UUID itemId, String group, long assignedMillis, long lastPathMillis) {
        ResourceCollectionAssignment withLastPathMillis(long millis) {
            return new ResourceCollectionAssignment(villageId, itemId, group, assignedMillis, millis);
        }
    }

    private record ResourceCargo(String villageId, String group, Material material, int amount, long acquiredMillis) {
        /**
         * Cargo holds one village, group and material at a time. A different village, group or
         * material replaces the cargo outright: the old amount is discarded and the timer
         * restarts. A matching merge keeps the original acquiredMillis, so the cargo timeout
         * counts from the first pickup. Negative additions count as 0.
         */
        ResourceCargo merge(String newVillageId, String newGroup, Material newMaterial, int addedAmount, long nowMillis) {
            if (!villageId.equals(newVillageId) || !group.equals(newGroup) || material != newMaterial) {
                return new ResourceCargo(newVillageId, newGroup, newMaterial, Math.max(0, addedAmount), nowMillis);
            }
            return new ResourceCargo(villageId, group, material, amount + Math.max(0, addedAmount), acquiredMillis);
        }
    }

    private record VillageWorkerCensus(
        String villageId,
        long createdMillis,
        int population,
        int babies,
        int adults,
        Map<UUID, Villager> villagers,
        List<Villager> growthCandidates,
        Set<UUID> homeReserved,
        Map<String, Integer> workerExclusions
    ) {
    }
}
