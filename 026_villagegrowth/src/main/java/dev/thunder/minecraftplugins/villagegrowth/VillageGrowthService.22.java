package dev.thunder.minecraftplugins.villagegrowth;
import dev.thunder.minecraftplugins.villagememory.BlockPos;
import dev.thunder.minecraftplugins.villagememory.RememberedBlock;
import dev.thunder.minecraftplugins.villagememory.RememberedBlockDataMatcher;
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
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.ItemStack;

/**
 * Growth service for remembered villages. It caches census and capacity results and spreads
 * physical block scans over ticks. It also drives warehouse logistics and breeding support. All
 * state here is plain maps with no locking, so it must only be touched from one thread.
 */
public final class VillageGrowthService implements VillageGrowthApi {
    private final VillageMemoryApi villageMemory;
    private VillageGrowthSettings settings;
    private VillageGrowthData data = new VillageGrowthData();
    private final Map<String, VillageMetricsSnapshot> metricsCache = new HashMap<>();
    private final Map<String, VillageCapacitySnapshot> capacityCache = new HashMap<>();
    private final Map<String, PhysicalCapacitySnapshot> physicalCapacityCache = new HashMap<>();
    private final LinkedHashSet<String> queuedPhysicalCapacityScans = new LinkedHashSet<>();
    private PhysicalCapacityScan activePhysicalCapacityScan;
    private final Map<UUID, Long> breedingFeedCooldowns = new HashMap<>();
    private long lastBreedingSupportMillis;
    private boolean dirty;

    /**
     * One village's villager census. homeReserved and workerExclusions are carried through for
     * callers; breeding support only reads population, babies, adults, villagers and homeReserved.
     */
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

    /**
     * Villagers seen in every village part count toward population. Babies and nitwits are not
     * counted as employed or unemployed adults. Professions also include job sites from the
     * capacity snapshot.
     */
    private VillageMetrics computeMetrics(VillageRecord village) {
        Set<String> realProfessions = new LinkedHashSet<>();
        Set<String> plannedProfessions = new LinkedHashSet<>();
        int population = 0;
        int babies = 0;
        int employedAdults = 0;
        int unemployedAdults = 0;
        org.bukkit.World world = Bukkit.getWorld(village.worldName());
        if (world != null) {
            Set<UUID> counted = new HashSet<>();
            List<VillagePart> parts = villageMemory.villageParts(village.id()).stream().toList();
            // A village with no recorded parts is still scanned once around its own center, so its
            // population is not read as zero.
            List<VillagePart> scanParts = parts.isEmpty()
                    ? List.of(VillagePart.fromVillage(village, "growth-fallback"))
                    : parts;
            for (VillagePart part : scanParts) {
                Location center = new Location(
                        world,
                        part.centerX() + 0.5D,
                        part.centerY(),
                        part.centerZ() + 0.5D
                );
                for (Villager villager : world.getNearbyEntitiesByType(
                        Villager.class,
                        center,
                        part.radius(),
                        part.verticalRadius(),
                        part.radius()
                )) {
                    // Adding the UUID first means a villager standing in overlapping parts is
                    // counted only once.
                    if (!counted.add(villager.getUniqueId()) || !villager.isValid() || villager.isDead()) {
                        continue;
                    }
                    population++;
                    if (!villager.isAdult()) {
                        babies++;
                    } else if (villager.getProfession() == Villager.Profession.NITWIT) {
                        // Nitwits cannot hold a job and are not part of the JobSite labor market.
                    } else if (villager.getProfession() == Villager.Profession.NONE) {
                        unemployedAdults++;
                    } else {
                        employedAdults++;
                        realProfessions.add(ProfessionJobSiteCatalog.key(villager.getProfession()));
                    }
                }
            }
        }

        VillageCapacitySnapshot capacity = capacity(village);
        realProfessions.addAll(capacity.realProfessions());
        plannedProfessions.addAll(capacity.plannedProfessions());
        Set<String> effectiveProfessions = new LinkedHashSet<>(realProfessions);
        effectiveProfessions.addAll(plannedProfessions);
        // Missing professions are every catalogued job site that is neither worked, present, nor
        // planned by a project.
        Set<String> missing = new LinkedHashSet<>(ProfessionJobSiteCatalog.jobSites().keySet());
        missing.removeAll(effectiveProfessions);

        return new VillageMetrics(
                population,
                babies,
                capacity.realBeds(),
                capacity.plannedBeds(),
                employedAdults,
                unemployedAdults,
                Set.copyOf(realProfessions),
                Set.copyOf(plannedProfessions),
                missing,
                capacity.activeProjects(),
                capacity.queuedProjects()
        );
    }

    /**
     * Capacity is cached for 5 seconds per village. The physical part underneath refreshes on its
     * own 30-second cycle.
     */
    private VillageCapacitySnapshot capacity(VillageRecord village) {
        long now = System.currentTimeMillis();
        VillageCapacitySnapshot cached = capacityCache.get(village.id());
        if (cached != null && now - cached.createdMillis() <= 5000L) {
            return cached;
        }

        // A set, so the same bed found in memory, in placed blocks and by the physical scan counts
        // only once.
        Set<BlockPos> realBedPositions = new LinkedHashSet<>();
        Set<String> realProfessions = new LinkedHashSet<>();
        int plannedBeds = 0;
        Set<String> plannedProfessions = new LinkedHashSet<>();
        for (RememberedBlock block : villageMemory.rememberedBlocks(village.id()).values()) {
            Material material = MaterialKeys.material(block.materialKey()).orElse(Material.AIR);
            // Only the foot half of a bed is counted, so a two-block bed counts as one.
            if (material.name().endsWith("_BED") && isBedFoot(block.blockData())) {
                realBedPositions.add(block.position());
            }
            ProfessionJobSiteCatalog.professionFor(material).ifPresent(realProfessions::add);
        }
        for (GrowthPlacedBlock block : data.placedBlocks().values()) {
            // Placed blocks count only while their chunk is loaded and the block there still
            // matches what was placed.
            if (block.villageId().equals(village.id()) && placedBlockStillPresent(block)) {
                Material material = MaterialKeys.material(block.materialKey()).orElse(Material.AIR);
                if (material.name().endsWith("_BED") && isBedFoot(block.placedBlockData())) {
                    realBedPositions.add(block.position());
                }
                ProfessionJobSiteCatalog.professionFor(material).ifPresent(realProfessions::add);
            }
        }
        // This may return an empty or stale snapshot while a fresh scan is only queued, so bed
        // counts can rise a few ticks later.
        PhysicalCapacitySnapshot physical = physicalCapacitySnapshot(village, now);
        realBedPositions.addAll(physical.realBedPositions());
        realProfessions.addAll(physical.realProfessions());

        int activeProjects = 0;
        int queuedProjects = 0;
        for (BuildProject project : projects(village.id())) {
            if (project.status() == ProjectStatus.QUEUED) {
                queuedProjects++;
            }
            // QUEUED is tallied before this filter, so it counts whether or not
            // activeProjectStatus accepts it.
            if (!activeProjectStatus(project.status())) {
                continue;
            }
            if (project.status() == ProjectStatus.SCOUTING
                    || project.status() == ProjectStatus.ACTIVE) {
                activeProjects++;
            }
            if (!project.professionKey().isBlank()) {
                ProfessionJobSiteCatalog.profession(project.professionKey()).ifPresent(plannedProfessions::add);
            }
            // Bed steps are matched by material key suffix in either case, foot half only, one per
            // planned bed.
            plannedBeds += (int) project.steps().stream()
                    .filter(step -> step.materialKey().endsWith("_bed") || step.materialKey().endsWith("_BED"))
                    .filter(step -> isBedFoot(step.blockData()))
                    .count();
        }

        VillageCapacitySnapshot snapshot = new VillageCapacitySnapshot(
                realBedPositions.size(),
                plannedBeds,
                Set.copyOf(realProfessions),
                Set.copyOf(plannedProfessions),
                activeProjects,
                queuedProjects,
                now
        );
        capacityCache.put(village.id(), snapshot);
        return snapshot;
    }

    private PhysicalCapacitySnapshot physicalCapacitySnapshot(VillageRecord village, long nowMillis) {
        PhysicalCapacitySnapshot cached = physicalCapacityCache.get(village.id());
        // A stale snapshot is still returned while its refresh is queued. With no snapshot, the
        // empty one is never stored, so the village is re-queued on every call until a scan
        // completes.
        if (cached == null || nowMillis - cached.completedMillis() > 30000L) {
            queuePhysicalCapacityScan(village.id());
        }
        return cached == null ? PhysicalCapacitySnapshot.empty() : cached;
    }

    private void queuePhysicalCapacityScan(String villageId) {
        // A village already being scanned is not queued again. The LinkedHashSet also drops
        // duplicate queue entries and keeps first-come order.
        if (activePhysicalCapacityScan != null && activePhysicalCapacityScan.villageId.equals(villageId)) {
            return;
        }
        queuedPhysicalCapacityScans.add(villageId);
    }

    /**
     * At most one village is scanned at a time, 2048 blocks per call. If the world is not loaded,
     * the scan is finished with whatever it has gathered.
     */
    private void tickPhysicalCapacityScans() {
        if (activePhysicalCapacityScan == null) {
            activePhysicalCapacityScan = nextPhysicalCapacityScan();
        }
        if (activePhysicalCapacityScan == null) {
            return;
        }
        var world = Bukkit.getWorld(activePhysicalCapacityScan.worldName);
        if (world == null
                || processPhysicalCapacityScan(activePhysicalCapacityScan, world, 2048)) {
            completePhysicalCapacityScan(activePhysicalCapacityScan);
            activePhysicalCapacityScan = null;
        }
    }

    private PhysicalCapacityScan nextPhysicalCapacityScan() {
        while (!queuedPhysicalCapacityScans.isEmpty()) {
            String villageId = queuedPhysicalCapacityScans.removeFirst();
            Optional<VillageRecord> village = villageMemory.village(villageId)
                    .filter(record -> !blockedWorld(record.worldName()));
            // A village that is gone or in a blocked world loses all of its cached snapshots and
            // is skipped.
            if (village.isEmpty()) {
                physicalCapacityCache.remove(villageId);
                capacityCache.remove(villageId);
                metricsCache.remove(villageId);
                continue;
            }
            VillageRecord record = village.orElseThrow();
            return new PhysicalCapacityScan(
                    record.id(),
                    record.worldName(),
                    physicalCensusParts(record, villageMemory.villageParts(record.id()))
            );
        }
        return null;
    }

    // Resumable scan: the cursor (x, y, z, partIndex) lives in the scan so work spreads over ticks.
    private boolean processPhysicalCapacityScan(PhysicalCapacityScan scan, org.bukkit.World world, int maxBlocks) {
        // Two limits apply: maxBlocks for this call, and 250000 blocks over the whole scan.
        // Reaching the total limit ends the scan with partial results.
        int processed = 0;
        while (processed < maxBlocks
                && scan.partIndex < scan.parts.size()
                && scan.scannedBlocks < 250000) {
            VillagePart part = scan.parts.get(scan.partIndex);
            if (!scan.partInitialized) {
                initializePhysicalCapacityScanPart(scan, world, part);
            }
            // The height clamp can leave an empty vertical range; that part is skipped.
            if (scan.maxY < scan.minY) {
                scan.partIndex++;
                scan.partInitialized = false;
                continue;
            }
            // The x/z box is square, but only columns inside the circle are read. With radius 2,
            // offset (2,0) gives 4 <= 4 and is inside; (2,1) gives 5 > 4 and is outside. Longs
            // keep the squares from overflowing.
            int radius = Math.max(0, part.radius());
            long radiusSquared = (long) radius * radius;
            while (scan.x <= scan.maxX
                    && processed < maxBlocks
                    && scan.scannedBlocks < 250000) {
                long dx = (long) scan.x - part.centerX();
                while (scan.z <= scan.maxZ
                        && processed < maxBlocks
                        && scan.scannedBlocks < 250000) {
                    long dz = (long) scan.z - part.centerZ();
                    // Columns in unloaded chunks are skipped rather than loaded. Their blocks are
                    // not counted and do not use up the budget.
                    if (dx * dx + dz * dz > radiusSquared || !world.isChunkLoaded(scan.x >> 4, scan.z >> 4)) {
                        scan.z++;
                        scan.y = scan.minY;
                        continue;
                    }
                    while (scan.y <= scan.maxY
                            && processed < maxBlocks
                            && scan.scannedBlocks < 250000) {
                        scan.scannedBlocks++;
                        processed++;
                        scanPhysicalCapacityBlock(scan, world, scan.x, scan.y, scan.z);
                        scan.y++;
                    }
                    // z advances only after a full column. Otherwise the next call resumes
                    // mid-column at the saved y.
                    if (scan.y > scan.maxY) {
                        scan.z++;
                        scan.y = scan.minY;
                    }
                }
                if (scan.z > scan.maxZ) {
                    scan.x++;
                    scan.z = scan.minZ;
                    scan.y = scan.minY;
                }
            }
            // A part is done only once x passes maxX. A call that ran out of budget earlier keeps
            // the same part and cursor.
            if (scan.x > scan.maxX) {
                scan.partIndex++;
                scan.partInitialized = false;
            }
        }
        return scan.partIndex >= scan.parts.size()
                || scan.scannedBlocks >= 250000;
    }

    private void initializePhysicalCapacityScanPart(
            PhysicalCapacityScan scan,
            org.bukkit.World world,
            VillagePart part
    ) {
        int radius = Math.max(0, part.radius());
        scan.minX = part.centerX() - radius;
        scan.maxX = part.centerX() + radius;
        // The vertical range is clamped to the world. getMaxHeight is exclusive, hence the minus
        // one.
        scan.minY = Math.max(world.getMinHeight(), part.centerY() - Math.max(0, part.verticalRadius()));
        scan.maxY = Math.min(world.getMaxHeight() - 1, part.centerY() + Math.max(0, part.verticalRadius()));
        scan.minZ = part.centerZ() - radius;
        scan.maxZ = part.centerZ() + radius;
        scan.x = scan.minX;
        scan.y = scan.minY;
        scan.z = scan.minZ;
        scan.partInitialized = true;
    }

    private void scanPhysicalCapacityBlock(
            PhysicalCapacityScan scan,
            org.bukkit.World world,
            int x,
            int y,
            int z
    ) {
        Block block = world.getBlockAt(x, y, z);
        Material material = block.getType();
        if (!capacityRelevantMaterial(material)) {
            return;
        }
        // Temporary NPC blocks are ignored, so they never count as beds or job sites.
        if (npcTemporaryBlock(block)) {
            return;
        }
        if (material.name().endsWith("_BED")
                && VillagePhysicalCensusRules.countsBedFoot(material, block.getBlockData().getAsString())) {
            scan.realBedPositions.add(new BlockPos(world.getName(), x, y, z));
        }
        ProfessionJobSiteCatalog.professionFor(material).ifPresent(scan.realProfessions::add);
    }

    private void completePhysicalCapacityScan(PhysicalCapacityScan scan) {
        physicalCapacityCache.put(scan.villageId, new PhysicalCapacitySnapshot(
                Set.copyOf(scan.realBedPositions),
                Set.copyOf(scan.realProfessions),
                System.currentTimeMillis()
        ));
        // Derived caches are dropped so the next read rebuilds them from the new snapshot.
        capacityCache.remove(scan.villageId);
        metricsCache.remove(scan.villageId);
    }

    static boolean capacityRelevantMaterial(Material material) {
        return material.name().endsWith("_BED")
                || ProfessionJobSiteCatalog.professionFor(material).isPresent();
    }

    /**
     * Parts from other worlds are dropped. Parts with identical geometry collapse to the first one
     * seen. The village core is added only if no part already has its exact geometry.
     */
    static List<VillagePart> physicalCensusParts(VillageRecord village, Collection<VillagePart> memoryParts) {
        Map<String, VillagePart> scanParts = new LinkedHashMap<>();
        for (VillagePart part : memoryParts) {
            if (part.worldName().equals(village.worldName())) {
                scanParts.put(physicalCensusPartKey(part), part);
            }
        }
        VillagePart core = VillagePart.fromVillage(village, "growth-physical-census");
        scanParts.putIfAbsent(physicalCensusPartKey(core), core);
        return List.copyOf(scanParts.values());
    }

    /**
     * The key is world plus center and radii only, so parts that differ only in name or id are
     * treated as one.
     */
    private static String physicalCensusPartKey(VillagePart part) {
        return part.worldName() + ":"
                + part.centerX() + ":"
                + part.centerY() + ":"
                + part.centerZ() + ":"
                + part.radius() + ":"
                + part.verticalRadius();
    }

    /**
     * Mutable cursor and results of one resumable scan. Bounds are reset for each part by
     * initializePhysicalCapacityScanPart.
     */
    private static final class PhysicalCapacityScan {
        private final String villageId;
        private final String worldName;
        private final List<VillagePart> parts;
        private final Set<BlockPos> realBedPositions = new LinkedHashSet<>();
        private final Set<String> realProfessions = new LinkedHashSet<>();
        private int partIndex;
        private int x;
        private int y;
        private int z;
        private int minX;
        private int maxX;
        private int minY;
        private int maxY;
        private int minZ;
        private int maxZ;
        private boolean partInitialized;
        private int scannedBlocks;

        private PhysicalCapacityScan(String villageId, String worldName, List<VillagePart> parts) {
            this.villageId = villageId;
            this.worldName = worldName;
            this.parts = parts;
        }
    }

    private record VillageCapacitySnapshot(
            int realBeds,
            int plannedBeds,
            Set<String> realProfessions,
            Set<String> plannedProfessions,
            int activeProjects,
            int queuedProjects,
            long createdMillis
    ) {
        int effectiveBeds() {
            return realBeds + plannedBeds;
        }
    }

    private record PhysicalCapacitySnapshot(
            Set<BlockPos> realBedPositions,
            Set<String> realProfessions,
            long completedMillis
    ) {
        /**
         * completedMillis 0 always reads as stale.
         */
        static PhysicalCapacitySnapshot empty() {
            return new PhysicalCapacitySnapshot(Set.of(), Set.of(), 0L);
        }
    }

    /**
     * A block in an unloaded chunk is treated as gone.
     */
    private boolean placedBlockStillPresent(GrowthPlacedBlock block) {
        var world = Bukkit.getWorld(block.position().worldName());
        if (world == null || !world.isChunkLoaded(block.position().x() >> 4, block.position().z() >> 4)) {
            return false;
        }
        return RememberedBlockDataMatcher.matches(
                block.placedBlockData(),
                world.getBlockAt(block.position().x(), block.position().y(), block.position().z())
                        .getBlockData()
                        .getAsString()
        );
    }

    private boolean isBedFoot(String blockData) {
        // Block data that is null or lacks part=head counts as a bed foot.
        return blockData == null || !blockData.contains("part=head");
    }

    /**
     * One unit per step that still needs placing, grouped by material group. Clearing steps need
     * no material.
     */
    private Map<String, Integer> neededResources(String villageId) {
        Map<String, Integer> needed = new LinkedHashMap<>();
        for (BuildProject project : projects(villageId)) {
            for (BuildStep step : project.steps()) {
                if (!"clear".equals(step.materialGroup()) && needsPlacement(step)) {
                    needed.merge(step.materialGroup(), 1, Integer::sum);
                }
            }
        }
        return needed;
    }

    private void tickLogistics() {
        if (!settings.building().warehouse().storageEnabled()) {
            return;
        }
        long now = System.currentTimeMillis();
        tickBreedingSupport(now);
        tickVillagerInventoryDeposits(now);
        tickResourceCollection(now);
        // Breeding, deposits and collection run whenever storage is enabled. Transfers also need
        // logistics on and a resource mode other than INFINITE.
        if (!settings.building().logistics().enabled() || settings.resources().mode() == ResourceMode.INFINITE) {
            return;
        }

        // Iterates a copy because tickLogisticsTransfer puts updated transfers back into the map.
        for (WarehouseLogisticsTransfer transfer : new ArrayList<>(data.logisticsTransfers().values())) {
            if (transfer.status() != WarehouseTransferStatus.IN_TRANSIT) {
                continue;
            }
            tickLogisticsTransfer(transfer, now);
        }
        // Finished transfers are kept for 60 seconds after their last update, then removed.
        data.logisticsTransfers().entrySet().removeIf(entry ->
                entry.getValue().status() != WarehouseTransferStatus.IN_TRANSIT
                        && now - entry.getValue().updatedMillis() > 60000L);

        if (activeTransferCount() >= settings.building().logistics().maxActiveTransfersTotal()) {
            return;
        }
        for (VillageRecord destination : villageMemory.villages()) {
            // Checked again for each village because queueing adds transfers.
            if (activeTransferCount() >= settings.building().logistics().maxActiveTransfersTotal()) {
                return;
            }
            if (!data.warehouses().containsKey(destination.id())
                    || activeTransferCount(destination.id()) >= settings.building().logistics().maxActiveTransfersPerVillage()) {
                continue;
            }
            Map<String, Integer> shortages = shortages(destination.id());
            for (Map.Entry<String, Integer> shortage : shortages.entrySet()) {
                // At most one shortage per destination is queued per tick.
                if (queueLogisticsTransfer(destination, shortage.getKey(), shortage.getValue(), now)) {
                    break;
                }
            }
        }
    }

    private void tickLogisticsTransfer(WarehouseLogisticsTransfer transfer, long nowMillis) {
        // The timeout counts from creation, not from the last update, so waiting for a villager
        // also uses it up.
        if (nowMillis - transfer.createdMillis() > settings.building().logistics().transferTimeoutMillis()) {
            refundLogisticsTransfer(transfer, nowMillis);
            return;
        }
        VillageWarehouse destination = data.warehouses().get(transfer.destinationVillageId());
        if (destination == null) {
            refundLogisticsTransfer(transfer, nowMillis);
            return;
        }
        Villager villager = transfer.villagerId() == null ? null : villager(transfer.villagerId()).orElse(null);
        // If no villager can be assigned, the transfer simply waits; only the timeout ends it.
        if (villager == null) {
            Optional<Villager> assigned = logisticsVillager(transfer.sourceVillageId());
            if (assigned.isEmpty()) {
                return;
            }
            // Assignment is saved before moving. Arrival is checked on a later tick.
            data.logisticsTransfers().put(transfer.id(), transfer.withVillager(assigned.orElseThrow().getUniqueId(), nowMillis));
            moveLogisticsVillager(assigned.orElseThrow(), destination);
            dirty = true;
            return;
        }
        if (!villager.isValid() || villager.isDead()) {
            refundLogisticsTransfer(transfer, nowMillis);
            return;
        }
        Location destinationLocation = warehouseLocation(destination);
        if (destinationLocation == null) {
            refundLogisticsTransfer(transfer, nowMillis);
            return;
        }
        // Arrival means the same world and within 4 blocks, since 16 is 4 squared.
        if (villager.getLocation().getWorld() != null
                && villager.getLocation().getWorld().equals(destinationLocation.getWorld())
                && villager.getLocation().distanceSquared(destinationLocation) <= 16.0) {
            completeLogisticsTransfer(transfer, nowMillis);
        } else {
            moveLogisticsVillager(villager, destination);
        }
    }

    private void tickBreedingSupport(long nowMillis) {
        // Runs at most once every 20 seconds. The timestamp is set before the work, so a slow pass
        // does not re-run at once.
        if (nowMillis - lastBreedingSupportMillis < 20000L) {
            return;
        }
        lastBreedingSupportMillis = nowMillis;
        breedingFeedCooldowns.entrySet().removeIf(entry -> entry.getValue() <= nowMillis);
        for (VillageRecord village : villageMemory.villages()) {
            if (paused(village.id())
                    || blockedWorld(village.worldName())
                    || !data.warehouses().containsKey(village.id())) {
                continue;
            }
            VillageWorkerCensus census = workerCensus(village);
            VillageCapacitySnapshot capacity = capacity(village);
            // Feeding happens only when breeding is needed, at least two adults exist, and fewer
            // than two are already ready.
            if (!VillagerBreedingFoodRules.breedingNeeded(census.population(), census.babies(), capacity.effectiveBeds())
                    || census.adults() < 2
                    || breedingReadyAdults(census) >= 2) {
                continue;
            }
            feedBreedingAdults(village, census, nowMillis, 2);
        }
    }

    private void feedBreedingAdults(
            VillageRecord village,
            VillageWorkerCensus census,
            long nowMillis,
            int limit
    ) {
        int fed = 0;
        // Home-reserved villagers come first, then by UUID for a stable order.
        List<Villager> adults = census.villagers().values().stream()
                .filter(Villager::isAdult)
                .filter(villager -> !villager.isSleeping())
                .filter(villager -> villager.getTrader() == null)
                .filter(villager -> !breedingFeedCooldowns.containsKey(villager.getUniqueId()))
                .filter(villager -> !VillagerBreedingFoodRules.ready(breedingFoodCarried(villager)))
                .sorted(Comparator.<Villager, Boolean>comparing(villager -> !census.homeReserved().contains(villager.getUniqueId()))
                        .thenComparing(Villager::getUniqueId))
                .toList();
        // The limit counts only villagers that actually took food. Those that took none do not use
        // up a slot.
        for (Villager villager : adults) {
            if (fed >= limit) {
                return;
            }
            int accepted = feedBreedingAdult(village.id(), villager);
            // The cooldown is set even when nothing was accepted, so a full inventory or empty
            // warehouse is not retried for 60 seconds.
            breedingFeedCooldowns.put(villager.getUniqueId(), nowMillis + 60000L);
            if (accepted > 0) {
                fed++;
                recordPopulationEvent(
                        village.id(),
                        "fed",
                        shortUuid(villager.getUniqueId())
                                + " food=" + accepted
                                + " at " + formatLocation(villager.getLocation())
                );
            }
        }
    }

    private int feedBreedingAdult(String villageId, Villager villager) {
        Map<Material, Integer> carried = breedingFoodCarried(villager);
        // Foods are tried in this fixed order. The first food the villager accepts ends the call,
        // so at most one food type is given per feeding.
        for (Material material : List.of(Material.BREAD, Material.CARROT, Material.POTATO, Material.BEETROOT)) {
            // Only the gap to the threshold is requested. If the threshold were 3 and 1 were
            // carried, 2 would be withdrawn.
            int needed = VillagerBreedingFoodRules.threshold(material) - carried.getOrDefault(material, 0);
            if (needed <= 0) {
                continue;
            }
            int withdrawn = withdrawBreedingFoodFromWarehouse(villageId, material, needed);
            if (withdrawn <= 0) {
                continue;
            }
            ItemStack stack = new ItemStack(material, withdrawn);
            // addItem returns what did not fit. That amount goes back to the warehouse when the
            // food maps to a configured resource group.
            Map<Integer, ItemStack> leftovers = villager.getInventory().addItem(stack);
            int leftover = leftovers.values().stream().mapToInt(ItemStack::getAmount).sum();
            if (leftover > 0) {
                configuredResourceGroup(material).ifPresent(group -> depositItemToWarehouse(
                        villageId,
                        group,
                        new ItemStack(material, leftover),
                        villager
                ));
            }
            int accepted = withdrawn - leftover;
            if (accepted > 0) {
                return accepted;
            }
        }
        return 0;
    }

}
