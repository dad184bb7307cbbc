package dev.thunder.minecraftplugins.villagegrowth;

import dev.thunder.minecraftplugins.common.villager.VillagerMovementProgressTracker;
import dev.thunder.minecraftplugins.villagegrowth.internals.PaperVillageGrowthInternals;
import dev.thunder.minecraftplugins.villagegrowth.internals.VillageGrowthInternals;
import dev.thunder.minecraftplugins.villagememory.VillageMemoryApi;
import dev.thunder.minecraftplugins.villagememory.VillageRecord;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.ItemStack;

public final class VillageGrowthService implements VillageGrowthApi {
    private record ResourceCollectionAssignment(
        String villageId,
        UUID itemId,
        String group,
        long assignedMillis,
        long lastPathMillis
    ) {
        /**
         * Returns a copy in which only the path time changes.
         */
        ResourceCollectionAssignment withLastPathMillis(long millis) {
            return new ResourceCollectionAssignment(villageId, itemId, group, assignedMillis, millis);
        }
    }

    private record ResourceCargo(
        String villageId,
        String group,
        Material material,
        int amount,
        long acquiredMillis
    ) {
        /**
         * The amount and acquired time are kept only when village, group and material all match.
         * Otherwise the cargo is replaced. Example: 10 wheat merged with 5 wheat gives 15 with the
         * old time. Negative additions count as 0.
         */
        ResourceCargo merge(String newVillageId, String newGroup, Material newMaterial, int addedAmount, long nowMillis) {
            if (!villageId.equals(newVillageId) || !group.equals(newGroup) || material != newMaterial) {
                return new ResourceCargo(newVillageId, newGroup, newMaterial, Math.max(0, addedAmount), nowMillis);
            }
            return new ResourceCargo(
                villageId,
                group,
                material,
                amount + Math.max(0, addedAmount),
                acquiredMillis
            );
        }
    }

    private final VillageMemoryApi villageMemory;
    private VillageGrowthSettings settings;
    private VillageGrowthData data = new VillageGrowthData();
    private VillageGrowthInternals internals;
    /**
     * Most maps are keyed by villager UUID. recentResourceDrops, recentResourceDropGraceUntil and
     * resourceCollectionPathCooldowns are keyed by item UUID.
     */
    private final Map<UUID, WorkerAssignment> workers = new HashMap<>();
    private final VillagerMovementProgressTracker villagerMovementProgress = new VillagerMovementProgressTracker();
    private final Map<UUID, String> inventoryDepositVillagers = new HashMap<>();
    private final Map<UUID, Long> inventoryDepositPathAttempts = new HashMap<>();
    private final Map<UUID, Long> inventoryDepositCooldowns = new HashMap<>();
    private final Map<UUID, String> inventoryDepositFailureReasons = new HashMap<>();
    private final Map<UUID, Long> inventoryDepositUnsafeRouteMillis = new HashMap<>();
    private final Map<UUID, ResourceCargo> resourceCollectionCargo = new HashMap<>();
    private final Map<UUID, Long> recentResourceDrops = new HashMap<>();
    private final Map<UUID, Long> recentResourceDropGraceUntil = new HashMap<>();
    private final Map<UUID, Long> resourceCollectionPathCooldowns = new HashMap<>();
    private final Map<UUID, String> resourceCollectionFailureReasons = new HashMap<>();
    private final Map<UUID, VillagerShelterAssignment> villagerShelters = new HashMap<>();
    private boolean dirty;

    /**
     * Expired cooldowns go first so that their failure reasons are removed in the same pass. An
     * unsafe-route time is kept while the villager still has a cooldown or is an active depositor.
     */
    private void pruneInventoryDepositCooldowns(long nowMillis) {
        inventoryDepositCooldowns.entrySet().removeIf(entry -> entry.getValue() <= nowMillis);
        inventoryDepositFailureReasons.keySet().removeIf(id -> !inventoryDepositCooldowns.containsKey(id));
        inventoryDepositUnsafeRouteMillis.keySet().removeIf(id -> !inventoryDepositCooldowns.containsKey(id)
            && !inventoryDepositVillagers.containsKey(id));
    }

    private int activeInventoryDepositors(String villageId) {
        return (int) inventoryDepositVillagers.values().stream()
            .filter(villageId::equals)
            .count();
    }

    /**
     * Iterates over a copy because clearing or failing a depositor removes entries from
     * inventoryDepositVillagers. Only steps that return true count toward the limit, so missing or
     * failed villagers do not use up the budget.
     */
    private int processActiveInventoryDepositors(long nowMillis, int limit) {
        int processed = 0;
        for (Map.Entry<UUID, String> entry : new ArrayList<>(inventoryDepositVillagers.entrySet())) {
            if (processed >= limit) {
                break;
            }

            Optional<Villager> villager = villager(entry.getKey());
            if (villager.isEmpty()) {
                clearInventoryDepositor(entry.getKey());
                continue;
            }
            if (processInventoryDepositor(entry.getValue(), villager.orElseThrow(), nowMillis)) {
                processed++;
            }
        }
        return processed;
    }

    /**
     * Runs one step for an active depositor. Returns true when it deposited or is still heading to
     * the warehouse. Returns false when the depositor was cleared. The checks run in this order:
     * validity, warehouse location, route safety, arrival, then pathing.
     */
    private boolean processInventoryDepositor(String villageId, Villager villager, long nowMillis) {
        if (!depositorStillValid(villageId, villager)) {
            clearInventoryDepositor(villager.getUniqueId());
            return false;
        }

        VillageWarehouse warehouse = data.warehouses().get(villageId);
        Location warehouseLocation = warehouseLocation(warehouse);
        if (warehouseLocation == null) {
            failInventoryDeposit(villager.getUniqueId(), nowMillis, "missing warehouse access");
            return false;
        }

        if (!warehouseRouteAllowed(villager.getLocation(), warehouseLocation)) {
            inventoryDepositUnsafeRouteMillis.putIfAbsent(villager.getUniqueId(), nowMillis);
            recoverLogisticsMovementStall(villager, villageMemory.village(villageId));
            failInventoryDeposit(villager.getUniqueId(), nowMillis, "unsafe warehouse route");
            return false;
        }

        // The world is compared first because distanceSquared throws when the two locations are in
        // different worlds.
        if (villager.getLocation().getWorld() != null
            && villager.getLocation().getWorld().equals(warehouseLocation.getWorld())
            && villager.getLocation().distanceSquared(warehouseLocation)
            <= settings.building().logistics().villagerInventoryDepositArrivalDistanceSquared()) {
            int stored = depositVillagerInventoryToWarehouse(villageId, villager)
                + depositResourceCargoToWarehouse(villageId, villager);
            // When neither inventory nor cargo stores anything, the cargo is dropped at the
            // villager and a failure cooldown starts.
            if (stored <= 0) {
                dropResourceCargo(villager);
                failInventoryDeposit(villager.getUniqueId(), nowMillis, "warehouse full");
                return false;
            }
            succeedInventoryDeposit(villager.getUniqueId(), nowMillis);
            return true;
        }

        // Path refresh happens at most every 2000 ms, even when pathRefreshMillis is set lower.
        // Example: 500 gives a 2000 ms interval. A villager with no recorded attempt paths at
        // once. The timestamp is stored before moving, so a failed attempt also counts.
        long lastPath = inventoryDepositPathAttempts.getOrDefault(villager.getUniqueId(), 0L);
        if (nowMillis - lastPath >= Math.max(2000L, settings.building().workers().pathRefreshMillis())) {
            inventoryDepositPathAttempts.put(villager.getUniqueId(), nowMillis);
            if (!moveLogisticsVillager(villager, warehouse)) {
                inventoryDepositUnsafeRouteMillis.putIfAbsent(villager.getUniqueId(), nowMillis);
                failInventoryDeposit(villager.getUniqueId(), nowMillis, "warehouse unreachable");
                return false;
            }
            showLogisticsDebugParticle(warehouseLocation);
        }
        return true;
    }

    /**
     * Stays true only for a living adult that has no worker, logistics, collector or shelter role,
     * whose origin allows the village, and whose village has a warehouse with enough to deposit.
     */
    private boolean depositorStillValid(String villageId, Villager villager) {
        return villager.isValid()
            && !villager.isDead()
            && villager.isAdult()
            && !workers.containsKey(villager.getUniqueId())
            && !activeLogisticsVillager(villager.getUniqueId())
            && !activeResourceCollector(villager.getUniqueId())
            && !villagerShelters.containsKey(villager.getUniqueId())
            && originAllowsVillage(villageId, villager)
            && data.warehouses().containsKey(villageId)
            && ResourceCollectionRules.shouldDepositCargoOrInventory(
            depositableInventoryItemCount(villageId, villager),
            resourceCargoAmount(villager.getUniqueId(), villageId),
            settings.building().logistics().villagerInventoryDepositMinItems()
        );
    }

    /**
     * Reads the wall clock directly for the cooldown check instead of taking a passed-in time.
     */
    private boolean shouldDispatchInventoryDepositor(String villageId, Villager villager) {
        return WarehouseInventoryDepositRules.shouldDispatch(
            settings.building().logistics().villagerInventoryDepositEnabled(),
            data.warehouses().containsKey(villageId),
            workers.containsKey(villager.getUniqueId())
                || activeLogisticsVillager(villager.getUniqueId())
                || activeResourceCollector(villager.getUniqueId()),
            villager.isSleeping(),
            villager.getTrader() != null,
            settings.building().logistics().villagerInventoryDepositRequireFull(),
            WarehouseInventoryDepositRules.fullEnough(
                villager.getInventory().getContents(),
                settings.building().logistics().villagerInventoryDepositFullEmptySlots()
            ),
            depositableInventoryItemCount(villageId, villager),
            resourceCargoAmount(villager.getUniqueId(), villageId),
            settings.building().logistics().villagerInventoryDepositMinItems(),
            WarehouseInventoryDepositRules.cooldownActive(
                System.currentTimeMillis(),
                inventoryDepositCooldowns.get(villager.getUniqueId())
            ),
            activeInventoryDepositors(villageId),
            settings.building().logistics().villagerInventoryDepositMaxActivePerVillage()
        );
    }

    /**
     * The reserve map is consumed across stacks, so it is held back only once in total. Example:
     * with a bread reserve of 5 and two stacks of 3, the first stack keeps 3 and the second keeps
     * 2.
     */
    private int depositableInventoryItemCount(String villageId, Villager villager) {
        int total = 0;
        Map<Material, Integer> reserve = breedingFoodReserve(villageId);
        for (VillageGrowthInternals.VillagerInventorySlot slot : internals.villagerInventory(villager)) {
            ItemStack item = slot.item();
            if (item == null || item.getType().isAir() || item.getAmount() <= 0) {
                continue;
            }
            if (configuredResourceGroup(item.getType()).isEmpty()) {
                continue;
            }
            int keep = Math.min(item.getAmount(), reserve.getOrDefault(item.getType(), 0));
            if (keep > 0) {
                reserve.put(item.getType(), reserve.getOrDefault(item.getType(), 0) - keep);
            }
            total += VillagerBreedingFoodRules.depositableAfterReserve(item.getType(), item.getAmount(), keep);
        }
        return total;
    }


    /**
     * Returns a new mutable map on every call because callers decrement it. An empty map means
     * nothing is held back.
     */
    private Map<Material, Integer> breedingFoodReserve(String villageId) {
        if (!breedingInventoryReserveNeeded(villageId)) {
            return new EnumMap<>(Material.class);
        }
        Map<Material, Integer> reserve = new EnumMap<>(Material.class);
        for (Material material : List.of(
            Material.BREAD,
            Material.CARROT,
            Material.POTATO,
            Material.BEETROOT
        )) {
            reserve.put(material, VillagerBreedingFoodRules.threshold(material));
        }
        return reserve;
    }

    private boolean breedingInventoryReserveNeeded(String villageId) {
        VillageRecord village = villageMemory.village(villageId).orElse(null);
        if (village == null) {
            return false;
        }
        VillageMetrics metrics = metrics(village);
        return VillagerBreedingFoodRules.breedingNeeded(
            metrics.population(),
            metrics.babies(),
            metrics.effectiveBeds()
        );
    }

    /**
     * Cargo counts only when it belongs to the same village. Negative amounts count as 0.
     */
    private int resourceCargoAmount(UUID villagerId, String villageId) {
        ResourceCargo cargo = resourceCollectionCargo.get(villagerId);
        if (cargo != null && cargo.villageId().equals(villageId)) {
            return Math.max(0, cargo.amount());
        }
        return 0;
    }

    /**
     * Moves configured resource items from the villager into the warehouse and holds back the
     * breeding food reserve. Every stack in a resource group counts toward the per-villager stack
     * limit, including a stack that is held back completely.
     */
    private int depositVillagerInventoryToWarehouse(String villageId, Villager villager) {
        int storedTotal = 0;
        int inspectedStacks = 0;
        Map<Material, Integer> reserve = breedingFoodReserve(villageId);
        for (VillageGrowthInternals.VillagerInventorySlot slot : internals.villagerInventory(villager)) {
            if (inspectedStacks >= settings.building().logistics().villagerInventoryDepositMaxStacksPerVillager()) {
                break;
            }
            ItemStack item = slot.item();
            if (item == null || item.getType().isAir() || item.getAmount() <= 0) {
                continue;
            }
            Optional<String> group = configuredResourceGroup(item.getType());
            if (group.isEmpty()) {
                continue;
            }
            inspectedStacks++;
            int keep = Math.min(item.getAmount(), reserve.getOrDefault(item.getType(), 0));
            if (keep > 0) {
                reserve.put(item.getType(), reserve.getOrDefault(item.getType(), 0) - keep);
            }
            int offerAmount = VillagerBreedingFoodRules.depositableAfterReserve(item.getType(), item.getAmount(), keep);
            if (offerAmount <= 0) {
                continue;
            }
            ItemStack offered = item.clone();
            offered.setAmount(offerAmount);
            int stored = depositItemToWarehouse(villageId, group.orElseThrow(), offered, villager);
            if (stored <= 0) {
                continue;
            }
            // The new amount is the stack minus what was stored, so any reserved part stays in the
            // slot. Example: 20 carrots with 4 kept and 16 stored leaves 4. The slot is written
            // back through internals.
            int remaining = item.getAmount() - stored;
            if (remaining <= 0) {
                internals.setVillagerInventorySlot(villager, slot.slot(), null);
            } else {
                item.setAmount(remaining);
                internals.setVillagerInventorySlot(villager, slot.slot(), item);
            }
            storedTotal += stored;
        }
        if (storedTotal > 0) {
            dirty = true;
        }
        return storedTotal;
    }

    /**
     * Cargo is offered in pieces no larger than the material's max stack size, and offering stops
     * at the first piece that stores nothing. Example: 150 cobblestone is offered as 64, then 64,
     * then 22. If the second offer stores only 30, the next offer is 56. Whatever is left stays as
     * cargo and keeps its original acquired time.
     */
    private int depositResourceCargoToWarehouse(String villageId, Villager villager) {
        ResourceCargo cargo = resourceCollectionCargo.get(villager.getUniqueId());
        if (cargo == null || !cargo.villageId().equals(villageId) || cargo.amount() <= 0) {
            return 0;
        }

        int remainingToOffer = cargo.amount();
        int stored = 0;
        while (remainingToOffer > 0) {
            int amount = Math.min(remainingToOffer, cargo.material().getMaxStackSize());
            ItemStack offered = new ItemStack(cargo.material(), amount);
            int storedThisStack = depositItemToWarehouse(villageId, cargo.group(), offered, villager);
            if (storedThisStack <= 0) {
                break;
            }
            stored += storedThisStack;
            remainingToOffer -= storedThisStack;
        }

        int remaining = cargo.amount() - stored;
        if (remaining <= 0) {
            resourceCollectionCargo.remove(villager.getUniqueId());
        } else {
            resourceCollectionCargo.put(villager.getUniqueId(), new ResourceCargo(
                cargo.villageId(),
                cargo.group(),
                cargo.material(),
                remaining,
                cargo.acquiredMillis()
            ));
        }
        return stored;
    }

    /**
     * The villager is registered before its first step so the step runs right away. A failing
     * first step clears the registration again.
     */
    private void dispatchInventoryDepositIfReady(String villageId, Villager villager, long nowMillis) {
        if (inventoryDepositVillagers.containsKey(villager.getUniqueId())) {
            return;
        }
        if (!shouldDispatchInventoryDepositor(villageId, villager)) {
            return;
        }
        inventoryDepositVillagers.put(villager.getUniqueId(), villageId);
        processInventoryDepositor(villageId, villager, nowMillis);
    }

    /**
     * Leaves cooldowns and failure reasons in place so that dispatch still respects them
     * afterwards.
     */
    private void clearInventoryDepositor(UUID villagerId) {
        inventoryDepositVillagers.remove(villagerId);
        inventoryDepositPathAttempts.remove(villagerId);
        villagerMovementProgress.clear(villagerId);
        villager(villagerId).ifPresent(internals::clearLogisticsControl);
    }

    /**
     * The failure reason is kept until pruning removes the cooldown it belongs to.
     */
    private void failInventoryDeposit(UUID villagerId, long nowMillis, String reason) {
        clearInventoryDepositor(villagerId);
        inventoryDepositUnsafeRouteMillis.remove(villagerId);
        inventoryDepositCooldowns.put(
            villagerId,
            nowMillis + settings.building().logistics().villagerInventoryDepositFailedCooldownMillis()
        );
        inventoryDepositFailureReasons.put(villagerId, reason);
    }

    private void succeedInventoryDeposit(UUID villagerId, long nowMillis) {
        clearInventoryDepositor(villagerId);
        inventoryDepositUnsafeRouteMillis.remove(villagerId);
        inventoryDepositCooldowns.put(
            villagerId,
            nowMillis + settings.building().logistics().villagerInventoryDepositSuccessCooldownMillis()
        );
        inventoryDepositFailureReasons.remove(villagerId);
    }

    /**
     * Uses block Y for the vertical check. Example: a villager at 64 and a warehouse at 72 with a
     * limit of 6 is refused.
     */
    private boolean warehouseRouteAllowed(Location from, Location to) {
        if (!sameWorld(from, to)) {
            return false;
        }
        if (Math.abs(from.getBlockY() - to.getBlockY()) > settings.building().safety().maxShelterTargetVerticalDifferenceBlocks()) {
            return false;
        }
        return !unsafeEntityLocation(from) && !unsafeEntityLocation(to);
    }

    /**
     * Removes depositors whose villager is gone or no longer valid and releases their logistics
     * control. Any leftover path timestamps are then dropped.
     */
    private void pruneInventoryDepositVillagers() {
        inventoryDepositVillagers.entrySet().removeIf(entry -> {
            boolean remove = villager(entry.getKey())
                .map(villager -> !depositorStillValid(entry.getValue(), villager))
                .orElse(true);
            if (remove) {
                inventoryDepositPathAttempts.remove(entry.getKey());
                villager(entry.getKey()).ifPresent(internals::clearLogisticsControl);
            }
            return remove;
        });
        inventoryDepositPathAttempts.keySet().removeIf(id -> !inventoryDepositVillagers.containsKey(id));
    }

    /**
     * Centres keep insertion order and are deduplicated by block. Parts are filtered by the
     * village's world name but are placed in the warehouse's world. At most 8 parts and at most
     * the per-cycle collector limit are used.
     */
    private List<Location> resourceCollectionCenters(VillageRecord village, Location warehouse, List<Villager> collectors) {
        World world = warehouse.getWorld();
        if (world == null) {
            return List.of();
        }

        Map<String, Location> centers = new LinkedHashMap<>();
        villageMemory.villageParts(village.id()).stream()
            .filter(part -> part.worldName().equals(village.worldName()))
            .limit(8)
            .forEach(part -> addResourceCollectionCenter(
                centers,
                new Location(world, part.centerX() + 0.5, part.centerY(), part.centerZ() + 0.5)
            ));
        for (BuildProject project : projects(village.id())) {
            if (activeProjectStatus(project.status())) {
                projectCenter(project).ifPresent(location -> addResourceCollectionCenter(centers, location));
            }
        }
        addResourceCollectionCenter(centers, warehouse);
        collectors.stream()
            .map(Entity::getLocation)
            .filter(location -> location.getWorld() != null && location.getWorld().equals(world))
            .limit(settings.building().logistics().resourceCollectionMaxVillagersPerCycle())
            .forEach(location -> addResourceCollectionCenter(centers, location));
        if (centers.isEmpty()) {
            addResourceCollectionCenter(
                centers,
                new Location(world, village.centerX() + 0.5, village.centerY(), village.centerZ() + 0.5)
            );
        }
        return List.copyOf(centers.values());
    }

    /**
     * The first location wins for each block, so the same block reached with a +0.5 offset is not
     * added twice.
     */
    private void addResourceCollectionCenter(Map<String, Location> centers, Location location) {
        if (location.getWorld() == null) {
            return;
        }
        String key = location.getWorld().getName()
            + ":" + location.getBlockX()
            + ":" + location.getBlockY()
            + ":" + location.getBlockZ();
        centers.putIfAbsent(key, location);
    }

    private record ResourceItemCandidate(Item item, String group, int shortage, double distanceSquared) {
    }

    /**
     * The item path cooldown is checked before the collection rules. A group with no shortage gets
     * 0.
     */
    private Optional<ResourceItemCandidate> resourceCollectionCandidate(
        String villageId,
        Location warehouse,
        Map<String, Integer> shortages,
        Set<UUID> assignedItems,
        Item item,
        long nowMillis
    ) {
        ItemStack stack = item.getItemStack();
        Optional<String> group = stack == null ? Optional.empty() : configuredResourceGroup(stack.getType());
        if (WorkerSafetyRules.cooldownActive(
            nowMillis,
            resourceCollectionPathCooldowns.get(item.getUniqueId())
        )) {
            return Optional.empty();
        }
        if (!ResourceCollectionRules.itemCollectible(
            settings.building().logistics().resourceCollectionEnabled(),
            item.isValid(),
            item.isDead(),
            isProtectedSupportItem(item.getLocation(), stack == null ? Material.AIR : stack.getType()),
            assignedItems.contains(item.getUniqueId()),
            group.isPresent() && data.warehouses().containsKey(villageId),
            item.getTicksLived(),
            resourceCollectionGraceMillis(item, nowMillis)
        )) {
            return Optional.empty();
        }
        // Same-world is required before distanceSquared.
        if (stack == null || stack.getAmount() <= 0 || !sameWorld(item.getLocation(), warehouse)) {
            return Optional.empty();
        }
        return Optional.of(new ResourceItemCandidate(
            item,
            group.orElseThrow(),
            shortages.getOrDefault(group.orElseThrow(), 0),
            item.getLocation().distanceSquared(warehouse)
        ));
    }

    /**
     * Passes false for "assigned" because the item belongs to this assignment. The item's group
     * must still match the assigned group.
     */
    private boolean resourceItemStillCollectible(ResourceCollectionAssignment assignment, Item item) {
        ItemStack stack = item.getItemStack();
        Optional<String> group = stack == null ? Optional.empty() : configuredResourceGroup(stack.getType());
        return ResourceCollectionRules.itemCollectible(
            settings.building().logistics().resourceCollectionEnabled(),
            item.isValid(),
            item.isDead(),
            isProtectedSupportItem(item.getLocation(), stack == null ? Material.AIR : stack.getType()),
            false,
            group.filter(assignment.group()::equals).isPresent() && data.warehouses().containsKey(assignment.villageId()),
            item.getTicksLived(),
            resourceCollectionGraceMillis(item, System.currentTimeMillis())
        ) && stack != null && stack.getAmount() > 0;
    }

    /**
     * Returns 0 only after a recorded grace deadline has passed. Items with no record get the full
     * player grace.
     */
    private long resourceCollectionGraceMillis(Item item, long nowMillis) {
        Long graceUntil = recentResourceDropGraceUntil.get(item.getUniqueId());
        if (graceUntil != null && graceUntil <= nowMillis) {
            return 0L;
        }
        return settings.building().logistics().resourceCollectionPlayerGraceMillis();
    }

    /**
     * A pickup splits into an inventory part and a cargo part. A failure with a blank reason is
     * recorded as "pickup failed".
     */
    private boolean collectResourceItem(String villageId, String group, Item item, Villager villager, long nowMillis) {
        ItemStack stack = item.getItemStack();
        if (stack == null || stack.getAmount() <= 0 || configuredResourceGroup(stack.getType()).filter(group::equals).isEmpty()) {
            return false;
        }

        VillageGrowthInternals.PickupResult result = settings.building().logistics().forceResourcePickupEnabled()
            ? internals.forcePickup(villager, item)
            : new PaperVillageGrowthInternals().forcePickup(villager, item);
        int carried = result.inventoryAmount();
        int cargoAmount = result.cargoAmount();
        if (cargoAmount > 0) {
            UUID villagerId = villager.getUniqueId();
            ResourceCargo currentCargo = resourceCollectionCargo.get(villagerId);
            // Cargo for another village, group or material is dropped before the new cargo
            // replaces it.
            if (currentCargo != null
                && (!currentCargo.villageId().equals(villageId)
                || !currentCargo.group().equals(group)
                || currentCargo.material() != stack.getType())) {
                dropResourceCargo(villager, currentCargo);
            }
            // A mismatched cargo starts fresh and is stamped now. A matching cargo adds the new
            // amount and keeps its acquired time.
            ResourceCargo merged = currentCargo == null
                || !currentCargo.villageId().equals(villageId)
                || !currentCargo.group().equals(group)
                || currentCargo.material() != stack.getType()
                ? new ResourceCargo(villageId, group, stack.getType(), cargoAmount, nowMillis)
                : currentCargo.merge(villageId, group, stack.getType(), cargoAmount, nowMillis);
            resourceCollectionCargo.put(villagerId, merged);
            carried += cargoAmount;
        }

        if (carried <= 0) {
            resourceCollectionFailureReasons.put(
                villager.getUniqueId(),
                result.failureReason().isBlank() ? "pickup failed" : result.failureReason()
            );
            return false;
        }
        item.getWorld().playSound(item.getLocation(), Sound.ENTITY_ITEM_PICKUP, 0.35F, 1.2F);
        recentResourceDrops.remove(item.getUniqueId());
        resourceCollectionFailureReasons.remove(villager.getUniqueId());
        return true;
    }

    /**
     * Block coordinates shift by 4 to get the 16-block chunk. Example: x -1 maps to chunk -1 and x
     * 31 to chunk 1.
     */
    private boolean loadedChunk(Location location) {
        World world = location.getWorld();
        return world != null && world.isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    /**
     * Returns false when the first world is null or the worlds differ.
     */
    private boolean sameWorld(Location first, Location second) {
        return first.getWorld() != null && first.getWorld().equals(second.getWorld());
    }

}
