package dev.thunder.minecraftplugins.villagegrowth;
import dev.thunder.minecraftplugins.common.villager.VillagerMovementProgressTracker;
import dev.thunder.minecraftplugins.villagememory.BlockPos;
import dev.thunder.minecraftplugins.villagememory.VillageMemoryApi;
import dev.thunder.minecraftplugins.villagememory.VillagePart;
import dev.thunder.minecraftplugins.villagememory.VillageRecord;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.type.Door;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.entity.memory.MemoryKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public final class VillageGrowthService implements VillageGrowthApi {
    private final VillageMemoryApi villageMemory;
    private VillageGrowthSettings settings;
    private VillageGrowthData data = new VillageGrowthData();
    private final Map<UUID, WorkerAssignment> workers = new HashMap<>();
    private final VillagerMovementProgressTracker villagerMovementProgress = new VillagerMovementProgressTracker();
    private final Map<UUID, Long> workerDangerCooldowns = new HashMap<>();
    private final Map<UUID, Long> villagerFirstSeen = new HashMap<>();
    private final Map<String, VillageWorkerCensus> censusCache = new HashMap<>();
    private final Map<UUID, String> inventoryDepositVillagers = new HashMap<>();
    private final Map<UUID, ResourceCollectionAssignment> resourceCollectors = new HashMap<>();
    private final Map<UUID, Long> resourceCollectionPathCooldowns = new HashMap<>();
    private final Map<UUID, VillagerShelterAssignment> villagerShelters = new HashMap<>();
    private final Map<BlockPos, DoorCloseTask> pendingDoorCloses = new HashMap<>();
    private boolean dirty;

    /**
     * The deadline is wall-clock milliseconds, compared against the now passed to
     * tickDoorCloseTasks.
     */
    private record DoorCloseTask(
            BlockPos position,
            long closeAfterMillis) {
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
            Map<String, Integer> workerExclusions) {
    }

    private void releaseVillagerForShelter(
            UUID villagerId,
            long nowMillis) {
        removeWorker(villagerId);
        clearInventoryDepositor(villagerId);
        clearResourceCollector(villagerId);
        // Iterating over a copy keeps the loop unaffected by the puts made inside it.
        for (WarehouseLogisticsTransfer transfer : new ArrayList<>(data.logisticsTransfers().values()))
            if (villagerId.equals(transfer.villagerId())
                    && transfer.status() == WarehouseTransferStatus.IN_TRANSIT) {
                // In-transit transfers stay in the map with a null villager and the current time,
                // and dirty marks the change for saving.
                data.logisticsTransfers().put(transfer.id(), transfer.withVillager(null, nowMillis));
                dirty = true;
            }
    }

    /**
     * Shelters are tried in this order: near the home memory within 6 blocks, then the nearest
     * completed house or bed project within 8, then the warehouse if enabled, and last the village
     * centre.
     */
    private Optional<Location> shelterTarget(VillageRecord village,
                                             Villager villager) {
        World world = Bukkit.getWorld(village.worldName());
        if (world == null)
            return Optional.empty();
        // A villager with no home memory gets null here, and safeShelterNear then returns empty.
        Location home = villager.getMemory(MemoryKey.HOME);
        Optional<Location> homeTarget = safeShelterNear(world, home, 6);
        if (homeTarget.isPresent())
            return homeTarget;
        Optional<Location> houseTarget = projects(village.id()).stream()
                .filter(project -> project.status() == ProjectStatus.COMPLETED)
                .filter(project -> project.reason() == BuildReason.NEED_BEDS
                        || project.templateId().toLowerCase(Locale.ROOT).contains("house"))
                .map(this::projectCenter)
                .flatMap(Optional::stream)
                .map(location -> safeShelterNear(world, location, 8))
                .flatMap(Optional::stream)
                .min(Comparator.comparingDouble(location -> distanceSquared(villager.getLocation(), location)));
        if (houseTarget.isPresent())
            return houseTarget;
        if (settings.building().safety().warehouseAsShelterEnabled()) {
            // warehouseLocation may give null. Passing true lets the shelter rules treat this as a
            // warehouse target.
            Optional<Location> warehouseTarget = Optional.ofNullable(warehouseLocation(data.warehouses().get(village.id())))
                    .flatMap(location -> safeShelterNear(world, location,
                            settings.building().logistics().warehouseAccessSearchRadiusBlocks(), true));
            if (warehouseTarget.isPresent())
                return warehouseTarget;
        }
        return safeShelterNear(world, new Location(world, village.centerX() + 0.5,
                        village.centerY(), village.centerZ() + 0.5),
                settings.building().safety().shelterSearchRadiusBlocks(), false);
    }

    private Optional<Location> safeShelterNear(World world,
                                               Location anchor,
                                               int radius) {
        return safeShelterNear(world, anchor, radius, false);
    }

    private Optional<Location> safeShelterNear(World world,
                                               Location anchor,
                                               int radius,
                                               boolean warehouseTarget) {
        // An anchor that is null or in another world gives no shelter.
        if (anchor == null || anchor.getWorld() == null || !anchor.getWorld().equals(world))
            return Optional.empty();
        Location safe = nearestSafeLocation(world, anchor.getBlockX(), anchor.getBlockY(),
                anchor.getBlockZ(), radius);
        if (safe == null)
            return Optional.empty();
        // The vertical gap is measured from the anchor. An anchor at y 64 and a spot at y 70 gives
        // 6.
        if (!VillagerSafetyRules.shelterTargetAllowed(
                warehouseTarget,
                settings.building().safety().warehouseAsShelterEnabled(),
                Math.abs(anchor.getBlockY() - safe.getBlockY()),
                settings.building().safety().maxShelterTargetVerticalDifferenceBlocks())) {
            return Optional.empty();
        }
        // A spot with a hostile inside the minimum distance is rejected, not moved.
        return shelterHostileNearby(safe,
                settings.building().safety().minimumHostileDistanceBlocks())
                ? Optional.empty() : Optional.of(safe);
    }

    /**
     * Returns null when the village world is unloaded or the villager is in another world. With no
     * hostile, it falls back to the village centre within at most 24 blocks.
     */
    private Location fleeTarget(VillageRecord village,
                                Villager villager) {
        World world = Bukkit.getWorld(village.worldName());
        if (world == null || villager.getLocation().getWorld() == null
                || !villager.getLocation().getWorld().equals(world)) {
            return null;
        }
        Entity hostile = nearestHostile(villager.getLocation(),
                settings.building().safety().hostileAlertRadiusBlocks())
                .orElse(null);
        if (hostile == null) {
            return nearestSafeLocation(world, village.centerX(), village.centerY(),
                    village.centerZ(), Math.min(24, village.radius()));
        }
        Vector away = villager.getLocation().toVector().subtract(hostile.getLocation().toVector());
        // A villager closer than 0.1 blocks to the hostile gives a near-zero vector, and
        // normalizing it would produce NaN. Forcing x to 1 gives it a direction.
        if (away.lengthSquared() < 0.01)
            away.setX(1.0);
        // The flee distance is at least 8 blocks. A minimum hostile distance of 5 gives 8, and one
        // of 12 gives 12.
        away.normalize().multiply(Math.max(8,
                settings.building().safety().minimumHostileDistanceBlocks()));
        Location target = villager.getLocation().clone().add(away);
        return nearestSafeLocation(world, target.getBlockX(), target.getBlockY(),
                target.getBlockZ(), 12);
    }

    private Optional<Entity> nearestHostile(Location location,
                                            int radius) {
        World world = location.getWorld();
        // A radius of zero or less turns off hostile detection.
        if (world == null || radius <= 0)
            return Optional.empty();
        // The search box is a cube, but the hostile returned is the nearest by straight-line
        // distance.
        return world.getNearbyEntities(location, radius, radius, radius).stream()
                .filter(this::configuredHostile)
                .min(Comparator.comparingDouble(entity -> distanceSquared(location,
                        entity.getLocation())));
    }

    private Set<BlockPos> closedWoodenDoorsNear(Location target,
                                                int radius) {
        if (!settings.building().safety().closeDoorsBehindVillagers()
                || target.getWorld() == null) {
            return Set.of();
        }
        World world = target.getWorld();
        Set<BlockPos> doors = new LinkedHashSet<>();
        // The cube scanned has (2r+1)² × 5 blocks. A radius of 3 checks 245 blocks.
        for (int dx = -radius; dx <= radius; dx++)
            for (int dy = -2; dy <= 2; dy++)
                for (int dz = -radius; dz <= radius; dz++) {
                    Block block = world.getBlockAt(target.getBlockX() + dx,
                            target.getBlockY() + dy, target.getBlockZ() + dz);
                    closedWoodenDoorBase(block).ifPresent(doors::add);
                }
        // Set.copyOf drops the LinkedHashSet's scan order, so callers must not rely on the order
        // of the returned doors.
        return Set.copyOf(doors);
    }

    private Optional<BlockPos> closedWoodenDoorBase(Block block) {
        if (!woodenDoorMaterial(block.getType())
                || !(block.getBlockData() instanceof Door door) || door.isOpen()) {
            return Optional.empty();
        }
        // A top half maps to the block below it, so both halves of one door give the same
        // position.
        Block base = door.getHalf() == Bisected.Half.TOP
                ? block.getRelative(BlockFace.DOWN) : block;
        return Optional.of(BlockPos.fromBlock(base));
    }

    private boolean woodenDoorMaterial(Material material) {
        // Trapdoors end in "_TRAPDOOR", not "_DOOR", so they never match. Iron doors and copper
        // doors are excluded.
        return material.name().endsWith("_DOOR")
                && material != Material.IRON_DOOR
                && !material.name().contains("COPPER");
    }

    private void scheduleDoorCloses(VillagerShelterAssignment assignment,
                                    long nowMillis) {
        if (!settings.building().safety().closeDoorsBehindVillagers())
            return;
        // One server tick is 50 ms.
        long closeAfter = nowMillis + settings.building().safety().doorCloseDelayTicks() * 50L;
        for (BlockPos position : assignment.closeableDoors())
            pendingDoorCloses.putIfAbsent(position, new DoorCloseTask(position, closeAfter));
    }

    private void tickDoorCloseTasks(long nowMillis) {
        for (DoorCloseTask task : new ArrayList<>(pendingDoorCloses.values())) {
            if (nowMillis < task.closeAfterMillis())
                continue;
            // The task is removed before the close is tried, so a door skipped for an occupied
            // doorway or an unloaded chunk is not retried.
            pendingDoorCloses.remove(task.position());
            closeDoorIfSafe(task.position());
        }
    }

    private void closeDoorIfSafe(BlockPos position) {
        World world = Bukkit.getWorld(position.worldName());
        // Shifting by 4 turns block coordinates into chunk coordinates and rounds negatives down,
        // e.g. x = -17 gives chunk -2. Checking the chunk first avoids loading it just to close a
        // door.
        if (world == null
                || !world.isChunkLoaded(position.x() >> 4, position.z() >> 4)) {
            return;
        }
        Block block = world.getBlockAt(position.x(), position.y(), position.z());
        if (!woodenDoorMaterial(block.getType())
                || !(block.getBlockData() instanceof Door door)) {
            return;
        }
        if (!VillagerSafetyRules.shouldCloseDoor(
                settings.building().safety().closeDoorsBehindVillagers(), true,
                door.isOpen(), doorwayOccupied(block))) {
            return;
        }
        door.setOpen(false);
        block.setBlockData(door, true);
        // Each half of the door stores its own open state, so the upper half is closed separately.
        Block upper = block.getRelative(BlockFace.UP);
        if (upper.getBlockData() instanceof Door upperDoor
                && woodenDoorMaterial(upper.getType())) {
            upperDoor.setOpen(false);
            upper.setBlockData(upperDoor, true);
        }
    }

    private boolean doorwayOccupied(Block base) {
        // The box is 1.6 by 2.4 by 1.6 blocks, centred one block above the base, and covers both
        // door blocks. Only players and villagers block the close.
        Location center = base.getLocation().add(0.5, 1.0, 0.5);
        return base.getWorld().getNearbyEntities(center, 0.8, 1.2, 0.8).stream()
                .anyMatch(entity -> entity instanceof Player
                        || entity instanceof Villager);
    }

    private void clearShelter(Villager villager) {
        UUID villagerId = villager.getUniqueId();
        villagerShelters.remove(villagerId);
        villagerMovementProgress.clear(villagerId);
        markVillagerPanicking(villager, false);
    }

    private void markVillagerPanicking(Villager villager,
                                       boolean panicking) {
        // Setting these memories to null clears them rather than storing false.
        villager.setMemory(MemoryKey.IS_PANICKING,
                panicking ? Boolean.TRUE : null);
        villager.setMemory(MemoryKey.DANGER_DETECTED_RECENTLY,
                panicking ? Boolean.TRUE : null);
    }

    private VillageWorkerCensus workerCensus(VillageRecord village) {
        long now = System.currentTimeMillis();
        VillageWorkerCensus cached = censusCache.get(village.id());
        // Each census is reused until it is older than censusCacheMillis.
        if (cached != null
                && now - cached.createdMillis()
                <= settings.building().population().censusCacheMillis()) {
            return cached;
        }
        World world = Bukkit.getWorld(village.worldName());
        if (world == null) {
            // An unloaded world still caches an empty census, recording the cause as a
            // "world-missing" exclusion.
            VillageWorkerCensus empty = new VillageWorkerCensus(village.id(),
                    now, 0, 0, 0, Map.of(), List.of(), Set.of(),
                    Map.of("world-missing", 1));
            censusCache.put(village.id(), empty);
            return empty;
        }
        Map<UUID, Villager> scannedById = new LinkedHashMap<>();
        List<BuildProject> activeProjects = projects(village.id()).stream().toList();
        BuildProject focusedProject = focusedProject(activeProjects).orElse(null);
        boolean activeWorkWaiting = focusedProject != null
                && activeProjectStatus(focusedProject.status());
        // Scans may overlap. putIfAbsent keeps the first sighting, and the LinkedHashMap keeps
        // first-seen order.
        for (VillagePart part : workerScanParts(village, focusedProject)) {
            Location partCenter = new Location(world, part.centerX() + 0.5,
                    part.centerY(), part.centerZ() + 0.5);
            // The part radius is raised to at least the home leash radius.
            int partRadius = Math.max(part.radius(),
                    settings.building().workers().homeLeashRadiusBlocks());
            scanVillagers(world, partCenter, partRadius, part.verticalRadius(), now)
                    .forEach(villager -> scannedById.putIfAbsent(villager.getUniqueId(), villager));
        }
        // The whole village is scanned only when no part scan found anyone.
        if (scannedById.isEmpty()) {
            Location center = new Location(world, village.centerX() + 0.5,
                    village.centerY(), village.centerZ() + 0.5);
            int fallbackRadius = Math.max(settings.planning().maxVillageRadiusBlocks(),
                    settings.building().workers().homeLeashRadiusBlocks());
            scanVillagers(world, center, fallbackRadius, village.verticalRadius(), now)
                    .forEach(villager -> scannedById.put(villager.getUniqueId(), villager));
        }
        if (focusedProject != null) {
            projectCenter(focusedProject).ifPresent(focusedCenter ->
                    scanVillagers(world, focusedCenter,
                            settings.building().workers().homeLeashRadiusBlocks(),
                            village.verticalRadius(), now)
                            .forEach(villager -> scannedById.putIfAbsent(
                                    villager.getUniqueId(), villager)));
        }
        for (BuildProject project : data.projects().values()) {
            if (!project.villageId().equals(village.id())
                    || project.status() == ProjectStatus.CANCELLED
                    || !remoteProject(village, project)) {
                continue;
            }
            Optional<Location> projectCenter = projectCenter(project);
            if (projectCenter.isEmpty())
                continue;
            scanVillagers(world, projectCenter.orElseThrow(),
                    settings.building().workers().homeLeashRadiusBlocks(),
                    village.verticalRadius(), now)
                    .forEach(villager -> scannedById.putIfAbsent(villager.getUniqueId(), villager));
        }
        // Tracker entries survive while a villager holds any role, even if it was not scanned this
        // time.
        villagerMovementProgress.retainAll(activeMovementVillagerIds(scannedById.keySet()));
        scannedById.values().forEach(villager -> {
            if (shouldRescueUnsafeVillager(village, villager, now))
                rescueUnsafeWorker(villager, village);
        });
        List<Villager> scanned = List.copyOf(scannedById.values());
        int population = 0;
        int babies = 0;
        int adults = 0;
        List<Villager> reservable = new ArrayList<>();
        Map<UUID, Villager> villagers = new LinkedHashMap<>();
        // Villagers whose origin does not allow this village are left out of every count.
        // Residents outside every part and worksite are nudged home and not counted, unless a
        // passive-stall recovery is running.
        for (Villager villager : scanned) {
            reconcileLoadedWorkerLock(village.id(), villager);
            if (!originAllowsVillage(village.id(), villager))
                continue;
            villagers.put(villager.getUniqueId(), villager);
            boolean localResident = nearVillagePart(village.id(), villager.getLocation(), 0);
            boolean projectResident = !localResident
                    && nearKnownWorksite(village.id(), villager.getLocation(),
                    settings.building().workers().homeLeashRadiusBlocks());
            if ((localResident || projectResident)
                    && settings.building().workers().persistOriginVillage()) {
                villageMemory.tagVillagerOrigin(villager, village.id());
            }
            boolean recoveringPassiveStall = recoverPassiveOriginVillagerIfStuck(village, villager, now);
            if (!localResident && !projectResident) {
                if (recoveringPassiveStall)
                    continue;
                nudgeIdleOriginVillagerHome(village, villager, now);
                continue;
            }
            population++;
            recordPopulationSeen(village.id(), villager, now);
            if (villager.isAdult()) {
                adults++;
                // Only adults inside a village part can be reserved. Adults counted only through a
                // worksite still add to the population.
                if (localResident)
                    reservable.add(villager);
            } else {
                babies++;
            }
        }
        // Ties in distance are broken by UUID, so the same villagers are reserved on every scan.
        // The closest homeReserveVillagers residents are kept home.
        reservable.sort(Comparator
                .comparingDouble((Villager villager) -> distanceSquaredToVillagePart(village,
                        villager.getLocation()))
                .thenComparing(Entity::getUniqueId));
        Set<UUID> reserved = reservable.stream()
                .limit(settings.building().population().homeReserveVillagers())
                .map(Entity::getUniqueId)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        Map<String, Integer> workerExclusions = new LinkedHashMap<>();
        List<Villager> candidates = new ArrayList<>();
        // Candidates are drawn from every scanned villager. Origin mismatches are counted as an
        // exclusion reason.
        for (Villager villager : scanned) {
            Optional<String> exclusion = growthWorkerExclusionReason(village,
                    activeWorkWaiting, reserved, population, now, villager);
            if (exclusion.isPresent()) {
                workerExclusions.merge(exclusion.orElseThrow(), 1, Integer::sum);
                continue;
            }
            candidates.add(villager);
        }
        candidates.sort(Comparator
                .comparingInt(this::workerPreference)
                .thenComparing(Entity::getUniqueId));
        // Map.copyOf and Set.copyOf do not keep the LinkedHashMap or LinkedHashSet order, so only
        // the candidates list keeps its sorted order in the cached census.
        VillageWorkerCensus census = new VillageWorkerCensus(village.id(), now,
                population, babies, adults, Map.copyOf(villagers), List.copyOf(candidates),
                Set.copyOf(reserved), Map.copyOf(workerExclusions));
        censusCache.put(village.id(), census);
        return census;
    }

    private Set<UUID> activeMovementVillagerIds(
            Collection<UUID> scannedVillagers) {
        Set<UUID> activeIds = new HashSet<>(scannedVillagers);
        activeIds.addAll(workers.keySet());
        activeIds.addAll(villagerShelters.keySet());
        activeIds.addAll(inventoryDepositVillagers.keySet());
        activeIds.addAll(resourceCollectors.keySet());
        return activeIds;
    }

    /**
     * The first matching reason wins, so the order of checks decides which reason is counted.
     * Current workers skip the reserved-home, sleeping, danger-cooldown, logistics and too-far
     * checks.
     */
    private Optional<String> growthWorkerExclusionReason(
            VillageRecord village,
            boolean activeWorkWaiting,
            Set<UUID> reserved,
            int loadedPopulation,
            long now,
            Villager villager) {
        UUID villagerId = villager.getUniqueId();
        if (!villager.isAdult())
            return Optional.of("child");
        if (!originAllowsVillage(village.id(), villager))
            return Optional.of("origin-mismatch");
        if (villagerShelters.containsKey(villagerId))
            return Optional.of("sheltering");
        // Reserved villagers stay home when no work is waiting or when the loaded population is
        // below bed capacity. Once work is waiting and beds are full, they may be picked.
        if (!workers.containsKey(villagerId) && reserved.contains(villagerId)
                && (!activeWorkWaiting || belowBedCapacity(village, loadedPopulation))) {
            return Optional.of("reserved-home");
        }
        if (!workers.containsKey(villagerId) && villager.isSleeping())
            return Optional.of("sleeping");
        if (!WorkerCandidateRules.passesFirstSeenGrace(activeWorkWaiting,
                workers.containsKey(villagerId), now,
                villagerFirstSeen.getOrDefault(villagerId, now),
                settings.building().population().newVillagerGraceMillis())) {
            return Optional.of("new-villager-grace");
        }
        if (!workers.containsKey(villagerId)
                && WorkerSafetyRules.cooldownActive(now,
                workerDangerCooldowns.get(villagerId))) {
            if (hostileNearby(villager.getLocation(),
                    settings.building().workers().hostileDetectionRadiusBlocks())) {
                return Optional.of("danger-cooldown");
            }
            // The cooldown is ended early once no hostile is in detection range.
            workerDangerCooldowns.remove(villagerId);
        }
        if (!workers.containsKey(villagerId)
                && resourceLogisticsPriority(village.id(), villager, now)) {
            return Optional.of("logistics-priority");
        }
        if (!nearVillagePart(village.id(), villager.getLocation(),
                settings.building().workers().homeLeashRadiusBlocks())
                && !nearActiveProject(village.id(), villager.getLocation(),
                settings.building().workers().homeLeashRadiusBlocks())
                && !nearKnownWorksite(village.id(), villager.getLocation(),
                settings.building().workers().homeLeashRadiusBlocks())
                && !assignedToActiveWorksite(village.id(), villagerId)
                && !workers.containsKey(villagerId)) {
            return Optional.of("too-far");
        }
        return Optional.empty();
    }

    /**
     * True means the villager should stay on logistics instead of building. A focused project that
     * is short of workers always wins.
     */
    private boolean resourceLogisticsPriority(
            String villageId,
            Villager villager,
            long nowMillis) {
        VillageGrowthSettings.Logistics logistics = settings.building().logistics();
        if (!logistics.resourceCollectionEnabled()
                || !settings.building().warehouse().storageEnabled()
                || !data.warehouses().containsKey(villageId)
                || !ResourceCollectionRules.logisticsCollectionEnabledForMode(
                        settings.resources().mode(),
                        logistics.collectWhenResourceModeInfinite())) {
            return false;
        }
        if (constructionNeedsWorkerPriority(villageId))
            return false;
        // A villager carrying enough cargo or inventory to deposit is judged by its deposit and
        // collector state alone.
        if (ResourceCollectionRules.shouldDepositCargoOrInventory(
                depositableInventoryItemCount(villageId, villager),
                resourceCargoAmount(villager.getUniqueId(), villageId),
                logistics.villagerInventoryDepositMinItems())) {
            return VillageGrowthRecoveryRules.logisticsPriorityBlocksBuilder(
                    inventoryDepositVillagers.containsKey(villager.getUniqueId()),
                    activeResourceCollector(villager.getUniqueId()));
        }
        Location location = villager.getLocation();
        World world = location.getWorld();
        // Unloaded chunks are not searched for items.
        if (world == null || !loadedChunk(location))
            return false;
        // The horizontal search is capped at 6 blocks. A setting of 10 gives 6, and 4 gives 4. The
        // vertical reach is fixed at 3.
        double radius = Math.min(6.0, logistics.resourceCollectionRadiusBlocks());
        return VillageGrowthRecoveryRules.logisticsPriorityBlocksBuilder(
                false,
                activeResourceCollector(villager.getUniqueId()))
                && world.getNearbyEntitiesByType(Item.class, location,
                        radius, 3.0, radius).stream()
                .anyMatch(item -> nearbyResourceItemCollectible(
                        villageId, item, nowMillis));
    }

    /**
     * True only when the focused project is active, has a role, and has fewer workers than that
     * role's roster limit. An unknown village gives false.
     */
    private boolean constructionNeedsWorkerPriority(
            String villageId) {
        VillageRecord village = villageMemory.village(villageId).orElse(null);
        if (village == null)
            return false;
        BuildProject focusedProject = focusedProject(
                projects(villageId).stream().toList()).orElse(null);
        if (focusedProject == null
                || !activeProjectStatus(focusedProject.status())) {
            return false;
        }
        WorkerRole role = roleForProject(village, focusedProject);
        return role != null
                && activeProjectWorkerCount(focusedProject.id())
                < projectRosterLimit(role);
    }

    private boolean nearbyResourceItemCollectible(
            String villageId,
            Item item,
            long nowMillis) {
        ItemStack stack = item.getItemStack();
        // A null stack has no resource group, so it never counts as storable.
        Optional<String> group = stack == null ? Optional.empty()
                : configuredResourceGroup(stack.getType());
        // Items still on a path cooldown are skipped.
        return !WorkerSafetyRules.cooldownActive(nowMillis,
                resourceCollectionPathCooldowns.get(item.getUniqueId()))
                && ResourceCollectionRules.itemCollectible(
                settings.building().logistics().resourceCollectionEnabled(),
                item.isValid(),
                item.isDead(),
                stack != null && isProtectedSupportItem(item.getLocation(),
                        stack.getType()),
                assignedResourceItemIds().contains(item.getUniqueId()),
                group.isPresent() && data.warehouses().containsKey(villageId),
                item.getTicksLived(), 0L);
    }

}
