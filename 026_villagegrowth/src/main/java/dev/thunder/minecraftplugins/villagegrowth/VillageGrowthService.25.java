package dev.thunder.minecraftplugins.villagegrowth;

import com.destroystokyo.paper.entity.Pathfinder;
import dev.thunder.minecraftplugins.common.scheduler.PluginSchedulers;
import dev.thunder.minecraftplugins.common.villager.VillagerMovementProgressTracker;
import dev.thunder.minecraftplugins.villagegrowth.internals.VillageGrowthInternals;
import dev.thunder.minecraftplugins.villagememory.BlockPos;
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
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.block.Lidded;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class VillageGrowthService implements VillageGrowthApi {
    /**
     * The order here decides which side of a container is tried first for access.
     */
    private static final List<BlockFace> HORIZONTAL_FACES = List.of(BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST,
            BlockFace.WEST);

    /**
     * Group counts for one warehouse, with the time they were read, for the one-second cache.
     */
    private record WarehouseResourceSnapshot(Map<String, Integer> counts, long createdMillis) {
    }

    private final VillageGrowthPlugin plugin;
    private VillageGrowthSettings settings;
    private final VillageMemoryApi villageMemory;
    private VillageGrowthData data = new VillageGrowthData();
    private VillageGrowthInternals internals;
    private final Map<UUID, WorkerAssignment> workers = new HashMap<>();
    private final VillagerMovementProgressTracker villagerMovementProgress = new VillagerMovementProgressTracker();
    private final Map<UUID, String> inventoryDepositVillagers = new HashMap<>();
    private final Map<UUID, ResourceCollectionAssignment> resourceCollectors = new HashMap<>();
    private final Map<UUID, VillagerShelterAssignment> villagerShelters = new HashMap<>();
    private final Map<String, WarehouseResourceSnapshot> warehouseResourceCache = new HashMap<>();
    /**
     * Set whenever stored growth data changes.
     */
    private boolean dirty;

    private boolean queueLogisticsTransfer(VillageRecord destination, String group, int shortage, long nowMillis) {
        if (shortage <= 0) {
            return false;
        }
        // The source is the richest other village that has a warehouse, is under its in-transit
        // cap and holds more of the group than the reserve. A village with no qualifying source
        // yields no transfer.
        VillageRecord source = villageMemory.villages().stream()
                .filter(village -> !village.id().equals(destination.id()))
                .filter(village -> data.warehouses().containsKey(village.id()))
                .filter(village -> activeTransferCount(village.id()) < settings.building().logistics().maxActiveTransfersPerVillage())
                .filter(village -> resources(village.id()).getOrDefault(group, 0)
                        > settings.building().logistics().sourceReservePerGroup())
                .max(java.util.Comparator.comparingInt(village -> resources(village.id()).getOrDefault(group, 0)))
                .orElse(null);
        if (source == null) {
            return false;
        }
        int surplus = resources(source.id()).getOrDefault(group, 0) - settings.building().logistics().sourceReservePerGroup();
        // The transfer is at most 64 items and never larger than the shortage or the surplus above
        // the reserve. For example, with a reserve of 32, a source holding 100 and a shortage of
        // 80: surplus is 68 and amount is min(64, 80, 68) = 64.
        int amount = Math.min(Math.min(64, shortage), surplus);
        if (amount <= 0) {
            return false;
        }
        // Items leave the source before the transfer is recorded, and the record carries what was
        // actually withdrawn. That can be less than amount when the chests hold less than the
        // cached count suggested.
        int withdrawn = withdrawFromWarehouse(source.id(), group, amount);
        if (withdrawn <= 0) {
            return false;
        }
        WarehouseLogisticsTransfer transfer = new WarehouseLogisticsTransfer(
                uniqueTransferId(source.id(), destination.id(), nowMillis),
                source.id(),
                destination.id(),
                group,
                withdrawn,
                WarehouseTransferStatus.IN_TRANSIT,
                null,
                nowMillis,
                nowMillis
        );
        data.logisticsTransfers().put(transfer.id(), transfer);
        dirty = true;
        return true;
    }

    private void completeLogisticsTransfer(WarehouseLogisticsTransfer transfer, long nowMillis) {
        int stored = depositRepresentativeStockToWarehouse(
                transfer.destinationVillageId(),
                transfer.materialGroup(),
                transfer.amount()
        );
        // Whatever the destination chests cannot hold is dropped at the warehouse. If no
        // representative item or location exists, it is added to the stockpile counter instead, so
        // the amount is never lost.
        int remaining = transfer.amount() - stored;
        if (remaining > 0) {
            dropRepresentativeStockAtWarehouse(
                    transfer.destinationVillageId(),
                    transfer.materialGroup(),
                    remaining
            );
        }
        // Finished transfers stay in the map with a new status rather than being removed. Their
        // ids therefore stay taken for uniqueTransferId.
        data.logisticsTransfers().put(
                transfer.id(),
                transfer.withStatus(WarehouseTransferStatus.COMPLETED, nowMillis)
        );
        dirty = true;
    }

    private void refundLogisticsTransfer(WarehouseLogisticsTransfer transfer, long nowMillis) {
        // The full transferred amount goes back to the source, whatever was withdrawn from its
        // chests.
        addStock(transfer.sourceVillageId(), transfer.materialGroup(), transfer.amount());
        data.logisticsTransfers().put(
                transfer.id(),
                transfer.withStatus(WarehouseTransferStatus.REFUNDED, nowMillis)
        );
        dirty = true;
    }

    private int activeTransferCount() {
        return (int) data.logisticsTransfers().values().stream()
                .filter(transfer -> transfer.status() == WarehouseTransferStatus.IN_TRANSIT)
                .count();
    }

    private int activeTransferCount(String villageId) {
        return (int) data.logisticsTransfers().values().stream()
                .filter(transfer -> transfer.status() == WarehouseTransferStatus.IN_TRANSIT)
                .filter(transfer -> transfer.sourceVillageId().equals(villageId)
                        || transfer.destinationVillageId().equals(villageId))
                .count();
    }

    private boolean activeLogisticsVillager(UUID villagerId) {
        return data.logisticsTransfers().values().stream()
                .filter(transfer -> transfer.status() == WarehouseTransferStatus.IN_TRANSIT)
                .anyMatch(transfer -> villagerId.equals(transfer.villagerId()));
    }

    private boolean activeResourceCollector(UUID villagerId) {
        return resourceCollectors.containsKey(villagerId);
    }

    private java.util.Optional<Villager> logisticsVillager(String villageId) {
        java.util.Optional<VillageRecord> village = villageMemory.village(villageId);
        if (village.isEmpty()) {
            return java.util.Optional.empty();
        }
        VillageRecord record = village.orElseThrow();
        World world = Bukkit.getWorld(record.worldName());
        if (world == null) {
            return java.util.Optional.empty();
        }
        long now = System.currentTimeMillis();
        // Insertion order plus putIfAbsent keeps each villager once, at its first sighting. This
        // order decides ties below.
        Map<UUID, Villager> candidates = new LinkedHashMap<>();
        for (VillagePart part : workerScanParts(record, null)) {
            Location center = new Location(
                    world,
                    part.centerX() + 0.5,
                    part.centerY(),
                    part.centerZ() + 0.5
            );
            // The scan reaches at least the home leash radius, even for small parts.
            int horizontalRadius = Math.max(
                    part.radius(),
                    settings.building().workers().homeLeashRadiusBlocks()
            );
            scanVillagers(world, center, horizontalRadius, part.verticalRadius(), now)
                    .forEach(villager -> candidates.putIfAbsent(villager.getUniqueId(), villager));
        }
        Location warehouse = warehouseLocation(data.warehouses().get(villageId));
        if (warehouse != null) {
            scanVillagers(
                    world,
                    warehouse,
                    settings.building().workers().homeLeashRadiusBlocks(),
                    Math.max(16, record.verticalRadius()),
                    now
            ).forEach(villager -> candidates.putIfAbsent(villager.getUniqueId(), villager));
        }
        return candidates.values().stream()
                .filter(villager -> villager.isValid() && !villager.isDead() && villager.isAdult())
                .filter(villager -> originAllowsVillage(villageId, villager))
                .filter(villager -> villageMemory.nearestVillage(villager.getLocation())
                        .map(nearest -> nearest.id().equals(villageId))
                        .orElse(false))
                .filter(villager -> !workers.containsKey(villager.getUniqueId()))
                .filter(villager -> !activeResourceCollector(villager.getUniqueId()))
                .filter(villager -> !inventoryDepositVillagers.containsKey(villager.getUniqueId()))
                .filter(villager -> !villagerShelters.containsKey(villager.getUniqueId()))
                .filter(villager -> data.logisticsTransfers().values().stream()
                        .noneMatch(transfer -> villager.getUniqueId().equals(transfer.villagerId())))
                .min(java.util.Comparator.comparingDouble(villager -> warehouse == null
                        ? Double.MAX_VALUE
                        : villager.getLocation().distanceSquared(warehouse)));
    }

    private java.util.Optional<Villager> villager(UUID villagerId) {
        Entity entity = Bukkit.getEntity(villagerId);
        return entity instanceof Villager villager
                ? java.util.Optional.of(villager)
                : java.util.Optional.empty();
    }

    private boolean moveLogisticsVillager(Villager villager, VillageWarehouse destination) {
        Location location = warehouseLocation(destination);
        if (location == null) {
            return false;
        }
        VillagerMovementProgressTracker.MovementProgress progress = observeVillagerMovementProgress(
                villager,
                location,
                System.currentTimeMillis()
        );
        // A stalled villager gets recovery instead of a fresh path to the same target.
        if (progress.stalled()) {
            return recoverLogisticsMovementStall(villager, villageMemory.village(destination.villageId()));
        }
        // The deposit target is marked before pathing so the internals keep steering toward it for
        // the control TTL.
        internals.markDepositTarget(
                villager,
                location,
                settings.building().workers().movementSpeed(),
                logisticsControlTtlTicks()
        );
        return moveVillagerToLocation(villager, location);
    }

    private boolean recoverLogisticsMovementStall(Villager villager, java.util.Optional<VillageRecord> village) {
        // Pathing and jumping are cleared before recovery so the old path cannot override it.
        villager.getPathfinder().stopPathfinding();
        villager.setJumping(false);
        int recoveryAttempts = villagerMovementProgress.recordRecovery(villager.getUniqueId());
        if (village.isPresent()
                && finalVillagerMovementRecovery(village.orElseThrow(), villager, recoveryAttempts)) {
            return true;
        }
        // Moving to nearby ground within 8 blocks is tried only on the first recovery attempt.
        return recoveryAttempts == 1 && moveVillagerToNearbySafeGround(villager, 8);
    }

    private void markCollectTarget(Villager villager, Item item) {
        internals.markCollectTarget(
                villager,
                item,
                settings.building().workers().movementSpeed(),
                logisticsControlTtlTicks()
        );
    }

    /**
     * Path refresh millis become ticks at 50 ms per tick, plus a 20-tick margin, clamped to
     * 20..600. For example, 5000 ms gives 100 + 20 = 120 ticks, and 60000 ms gives 1220, which is
     * capped at 600.
     */
    private int logisticsControlTtlTicks() {
        return (int) Math.max(
                20L,
                Math.min(
                        600L,
                        settings.building().logistics().resourceCollectionPathRefreshMillis() / 50L + 20L
                )
        );
    }

    private void showLogisticsDebugParticle(Location location) {
        if (!settings.building().logistics().debugPathParticles()
                || location.getWorld() == null
                || !settings.building().particles()) {
            return;
        }
        location.getWorld().spawnParticle(
                Particle.HAPPY_VILLAGER,
                location.clone().add(0.0, 0.25, 0.0),
                2,
                0.2,
                0.05,
                0.2,
                0.0
        );
    }

    private boolean moveVillagerToLocation(Villager villager, Location location) {
        return moveVillagerToLocation(villager, location, settings.building().workers().movementSpeed());
    }

    private boolean moveVillagerToLocation(Villager villager, Location location, double speed) {
        Pathfinder pathfinder = villager.getPathfinder();
        pathfinder.setCanOpenDoors(true);
        pathfinder.setCanPassDoors(true);
        // Floating is off, so paths that require swimming are not used.
        pathfinder.setCanFloat(false);
        Pathfinder.PathResult path = pathfinder.findPath(location);
        // No path, or a refused move, counts as failure.
        return path != null && pathfinder.moveTo(path, speed);
    }

    private Location warehouseLocation(VillageWarehouse warehouse) {
        if (warehouse == null) {
            return null;
        }
        World world = Bukkit.getWorld(warehouse.worldName());
        if (world == null) {
            return null;
        }
        // The first choice is standable ground beside the warehouse container nearest the origin.
        // Only containers in the warehouse's own world are used.
        Location containerAccess = warehouse.containers().stream()
                .filter(position -> position.worldName().equals(warehouse.worldName()))
                .map(position -> warehouseContainerAccess(world, position))
                .flatMap(java.util.Optional::stream)
                .min(java.util.Comparator.comparingDouble(location -> location.distanceSquared(
                        new Location(
                                world,
                                warehouse.originX() + 0.5,
                                warehouse.originY(),
                                warehouse.originZ() + 0.5
                        )
                )))
                .orElse(null);
        if (containerAccess != null) {
            return containerAccess;
        }
        Location safe = nearestSafeLocation(
                world,
                warehouse.originX(),
                warehouse.originY(),
                warehouse.originZ(),
                settings.building().logistics().warehouseAccessSearchRadiusBlocks()
        );
        if (safe != null) {
            return safe;
        }
        // As a last resort the origin block centre is returned, even if it is not safe to stand
        // on.
        return new Location(world, warehouse.originX() + 0.5, warehouse.originY(), warehouse.originZ() + 0.5);
    }

    private java.util.Optional<Location> warehouseContainerAccess(World world, BlockPos position) {
        // Only loaded chunks are inspected. The shift gives the chunk coordinate and floors
        // negatives, so -1 >> 4 = -1.
        if (!world.isChunkLoaded(position.x() >> 4, position.z() >> 4)) {
            return java.util.Optional.empty();
        }
        // Levels go from below to above, and faces follow HORIZONTAL_FACES order. The first
        // standable block wins, so lower spots are preferred.
        for (int dy = -1; dy <= 1; dy++) {
            for (BlockFace face : HORIZONTAL_FACES) {
                Block foot = world.getBlockAt(
                        position.x() + face.getModX(),
                        position.y() + dy,
                        position.z() + face.getModZ()
                );
                if (safeStandable(foot)) {
                    return java.util.Optional.of(foot.getLocation().add(0.5, 0.0, 0.5));
                }
            }
        }
        return java.util.Optional.empty();
    }

    private String uniqueTransferId(String sourceVillageId, String destinationVillageId, long nowMillis) {
        String base = VillageGrowthSettings.safeId(
                "transfer-" + sourceVillageId + "-" + destinationVillageId + "-" + nowMillis,
                "transfer"
        );
        // Ids go base, base-2, base-3 and so on. A suffix is needed when the same pair gets two
        // transfers in the same millisecond.
        String candidate = base;
        int suffix = 2;
        while (data.logisticsTransfers().containsKey(candidate)) {
            candidate = base + "-" + suffix++;
        }
        return candidate;
    }

    private Map<String, Integer> warehouseResourceCounts(String villageId) {
        long now = System.currentTimeMillis();
        WarehouseResourceSnapshot cached = warehouseResourceCache.get(villageId);
        // Counts are reused for up to 1000 ms. Deposits and withdrawals here drop the entry, but
        // other changes to the chests can show up to a second late.
        if (cached != null && now - cached.createdMillis() <= 1000L) {
            return cached.counts();
        }
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Inventory inventory : warehouseInventories(villageId)) {
            for (ItemStack item : inventory.getContents()) {
                if (item == null || item.getType().isAir()) {
                    continue;
                }
                configuredResourceGroup(item.getType())
                        .ifPresent(group -> counts.merge(group, item.getAmount(), Integer::sum));
            }
        }
        // An immutable copy is cached and returned, so callers cannot change the cached counts.
        Map<String, Integer> snapshot = Map.copyOf(counts);
        warehouseResourceCache.put(villageId, new WarehouseResourceSnapshot(snapshot, now));
        return snapshot;
    }

    private int depositRepresentativeStockToWarehouse(String villageId, String group, int amount) {
        if (amount <= 0) {
            return 0;
        }
        Material material = settings.resources().groupRepresentatives().get(group);
        // Without an item-type representative nothing is stored, and the caller handles the whole
        // amount.
        if (material == null || !material.isItem()) {
            return 0;
        }
        int remaining = amount;
        // The amount is stored in stacks of at most the material's max size. It stops as soon as
        // nothing fits, and returns the amount actually stored.
        while (remaining > 0) {
            ItemStack stack = new ItemStack(material, Math.min(remaining, material.getMaxStackSize()));
            int stored = depositItemToWarehouse(villageId, group, stack);
            if (stored <= 0) {
                break;
            }
            remaining -= stored;
        }
        return amount - remaining;
    }

    private void dropRepresentativeStockAtWarehouse(String villageId, String group, int amount) {
        if (amount <= 0) {
            return;
        }
        Material material = settings.resources().groupRepresentatives().get(group);
        VillageWarehouse warehouse = data.warehouses().get(villageId);
        Location location = warehouseLocation(warehouse);
        if (material != null
                && material.isItem()
                && location != null
                && location.getWorld() != null) {
            int remaining = amount;
            // Items are dropped in stacks no larger than the material's max size.
            while (remaining > 0) {
                int stackAmount = Math.min(remaining, material.getMaxStackSize());
                location.getWorld().dropItemNaturally(location, new ItemStack(material, stackAmount));
                remaining -= stackAmount;
            }
            return;
        }
        data.stockpile(villageId).merge(group, amount, Integer::sum);
    }

    private int depositItemToWarehouse(String villageId, String group, ItemStack stack) {
        return depositItemToWarehouse(villageId, group, stack, null);
    }

    private int depositItemToWarehouse(
            String villageId,
            String group,
            ItemStack stack,
            Villager villager
    ) {
        if (!settings.building().warehouse().storageEnabled()
                || stack == null
                || stack.getAmount() <= 0
                || data.warehouses().get(villageId) == null) {
            return 0;
        }
        int remaining = stack.getAmount();
        for (Inventory inventory : warehouseDepositInventories(villageId, group)) {
            if (remaining <= 0) {
                break;
            }
            // A clone is offered so addItem works on its own copy. The caller's stack is only
            // updated once, at the end, to the amount still left over.
            ItemStack offer = stack.clone();
            offer.setAmount(remaining);
            var leftovers = inventory.addItem(offer);
            int newRemaining = leftovers.values().stream().mapToInt(ItemStack::getAmount).sum();
            // Feedback plays only for a chest that took at least one item.
            if (newRemaining < remaining) {
                playWarehouseDepositFeedback(villager, inventory);
            }
            remaining = newRemaining;
        }
        int stored = stack.getAmount() - remaining;
        // The passed stack is reduced to what did not fit. Callers can keep or drop that
        // remainder.
        stack.setAmount(remaining);
        if (stored > 0) {
            invalidateWarehouseResourceCache(villageId);
            dirty = true;
        }
        return stored;
    }

    private void playWarehouseDepositFeedback(Villager villager, Inventory inventory) {
        if (!settings.building().warehouse().showDepositEffects()) {
            return;
        }
        Location location = inventory.getLocation();
        if (villager != null && villager.isValid()) {
            villager.swingMainHand();
        }
        if (location == null || location.getWorld() == null) {
            return;
        }
        Location center = location.clone().add(0.5, 0.6, 0.5);
        Block block = location.getBlock();
        if (block.getState() instanceof Lidded lidded) {
            lidded.open();
            // The lid closes after 20 ticks. The close rechecks the state, since the block may
            // have changed or closed meanwhile.
            PluginSchedulers.runLater(plugin, () -> closeWarehouseLid(block), 20L);
        }
        location.getWorld().playSound(center, Sound.ENTITY_ITEM_PICKUP, 0.45F, 1.1F);
        if (settings.building().particles()) {
            location.getWorld().spawnParticle(
                    Particle.HAPPY_VILLAGER,
                    center,
                    4,
                    0.25,
                    0.25,
                    0.25,
                    0.0
            );
        }
    }

    private void closeWarehouseLid(Block block) {
        if (block.getState() instanceof Lidded lidded && lidded.isOpen()) {
            lidded.close();
        }
    }

    private int withdrawFromWarehouse(String villageId, String group, int amount) {
        if (!settings.building().warehouse().storageEnabled() || amount <= 0) {
            return 0;
        }
        int remaining = amount;
        for (Inventory inventory : warehouseWithdrawalInventories(villageId, group)) {
            ItemStack[] contents = inventory.getContents();
            for (int slot = 0; slot < contents.length && remaining > 0; slot++) {
                ItemStack item = contents[slot];
                if (item == null || item.getType().isAir()) {
                    continue;
                }
                if (configuredResourceGroup(item.getType())
                        .filter(group::equals)
                        .isEmpty()) {
                    continue;
                }
                int take = Math.min(remaining, item.getAmount());
                item.setAmount(item.getAmount() - take);
                // An emptied slot is set to null rather than to a zero-amount stack.
                inventory.setItem(slot, item.getAmount() <= 0 ? null : item);
                remaining -= take;
            }
            if (remaining <= 0) {
                break;
            }
        }
        // The result may be less than requested. The stockpile counter is not touched here.
        int withdrawn = amount - remaining;
        if (withdrawn > 0) {
            invalidateWarehouseResourceCache(villageId);
        }
        return withdrawn;
    }

    private void invalidateWarehouseResourceCache(String villageId) {
        warehouseResourceCache.remove(villageId);
    }

    private List<Inventory> warehouseDepositInventories(String villageId, String group) {
        List<Inventory> matching = new ArrayList<>();
        List<Inventory> empty = new ArrayList<>();
        for (Inventory inventory : warehouseInventories(villageId)) {
            java.util.Optional<String> inventoryGroup = inventoryGroup(inventory);
            // Only chests dominated by this group, then chests with no configured group, are
            // offered. A chest dominated by another group is never filled, so deposits do not mix
            // into another group's chest.
            if (inventoryGroup.isPresent() && inventoryGroup.orElseThrow().equals(group)) {
                matching.add(inventory);
            } else if (inventoryGroup.isEmpty()) {
                empty.add(inventory);
            }
        }
        List<Inventory> ordered = new ArrayList<>(matching.size() + empty.size());
        ordered.addAll(matching);
        ordered.addAll(empty);
        return ordered;
    }

    private List<Inventory> warehouseWithdrawalInventories(String villageId, String group) {
        List<Inventory> matching = new ArrayList<>();
        List<Inventory> other = new ArrayList<>();
        // Withdrawal looks at every chest, matching ones first. Items of the group left in mixed
        // or foreign chests can still be taken.
        for (Inventory inventory : warehouseInventories(villageId)) {
            java.util.Optional<String> inventoryGroup = inventoryGroup(inventory);
            if (inventoryGroup.isPresent() && inventoryGroup.orElseThrow().equals(group)) {
                matching.add(inventory);
            } else {
                other.add(inventory);
            }
        }
        List<Inventory> ordered = new ArrayList<>(matching.size() + other.size());
        ordered.addAll(matching);
        ordered.addAll(other);
        return ordered;
    }

    private List<Inventory> warehouseInventories(String villageId) {
        VillageWarehouse warehouse = data.warehouses().get(villageId);
        if (warehouse == null || !settings.building().warehouse().storageEnabled()) {
            return List.of();
        }
        List<Inventory> inventories = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (BlockPos position : warehouse.containers()) {
            // The cap counts accepted inventories, in the order of warehouse.containers().
            // Containers past the cap are never used.
            if (inventories.size() >= settings.building().warehouse().maxChestsPerVillage()) {
                break;
            }
            World world = Bukkit.getWorld(position.worldName());
            if (world == null || !world.isChunkLoaded(position.x() >> 4, position.z() >> 4)) {
                continue;
            }
            Block block = world.getBlockAt(position.x(), position.y(), position.z());
            // A container must be registered with this warehouse and tagged for this village to
            // count.
            if (!ensureWarehouseContainerRegistered(warehouse, block)
                    || !warehouseContainerTagged(block, villageId)) {
                continue;
            }
            if (!(block.getState() instanceof Container container)) {
                continue;
            }
            Inventory inventory = container.getInventory();
            Location location = inventory.getLocation();
            // Inventories are keyed by block location, so one inventory reached from two container
            // positions is used only once.
            String key = location == null || location.getWorld() == null
                    ? position.worldName() + ":" + position.x() + ":" + position.y() + ":" + position.z()
                    : location.getWorld().getName() + ":" + location.getBlockX()
                            + ":" + location.getBlockY() + ":" + location.getBlockZ();
            if (seen.add(key)) {
                inventories.add(inventory);
            }
        }
        return inventories;
    }

    private java.util.Optional<String> inventoryGroup(Inventory inventory) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (ItemStack item : inventory.getContents()) {
            if (item == null || item.getType().isAir()) {
                continue;
            }
            configuredResourceGroup(item.getType())
                    .ifPresent(group -> counts.merge(group, item.getAmount(), Integer::sum));
        }
        // The group with the largest item count wins. On a tie, the group met first in slot order
        // is kept. An inventory with no configured items has no group.
        return counts.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey);
    }

    private boolean consumeResource(String villageId, String group) {
        // Clearing costs nothing, and infinite mode never spends stock.
        if ("clear".equals(group)) {
            return true;
        }
        if (settings.resources().mode() == ResourceMode.INFINITE) {
            return true;
        }
        String normalized = VillageGrowthSettings.normalizeGroup(group);
        // Exactly one item is taken, first from warehouse chests and otherwise from the stockpile
        // counter. False means neither had any.
        if (withdrawFromWarehouse(villageId, normalized, 1) > 0) {
            dirty = true;
            return true;
        }
        Map<String, Integer> stockpile = data.stockpile(villageId);
        int current = stockpile.getOrDefault(normalized, 0);
        if (current <= 0) {
            return false;
        }
        stockpile.put(normalized, current - 1);
        dirty = true;
        return true;
    }

    private void refundResource(String villageId, String group) {
        // The same exemptions as consumeResource apply, so nothing is refunded that was never
        // charged.
        if ("clear".equals(group) || settings.resources().mode() == ResourceMode.INFINITE) {
            return;
        }
        addStock(villageId, group, 1);
    }

}
