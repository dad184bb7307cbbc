package dev.thunder.minecraftplugins.villagememory;
import dev.thunder.minecraftplugins.common.chunk.PluginChunkTicketManager;
import dev.thunder.minecraftplugins.common.integration.NpcTemporaryBlockBridge;
import dev.thunder.minecraftplugins.common.scheduler.PluginSchedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public final class VillageMemoryService implements VillageMemoryApi {
    private static final long QUICK_RESCAN_COOLDOWN_MILLIS = 5_000L;
    private static final String STORMCOURTS_PLUGIN = "StormCourts";
    private static final String JUSTAPRANKBRO_PLUGIN = "JustAPrankBro";

    private final VillageMemoryPlugin plugin;
    private VillageMemoryStorage storage;
    private final StormQuestsBridge stormQuestsBridge;
    private final NamespacedKey originVillageKey;
    private final PluginChunkTicketManager chunkTicketManager;

    private VillageMemoryData data = new VillageMemoryData();
    private long nextQuickRescanMillis;
    private boolean quickRescanScheduled;
    private boolean dirty;
    /**
     * Until the first refresh, only the fallback names count as managed.
     */
    private Set<String> managedWorldNames = ManagedWorldRegistry.fallbackWorldNames();

    private record Cluster(
            String worldName,
            int centerX,
            int centerY,
            int centerZ,
            int villagers,
            List<UUID> villagerIds,
            Map<String, Integer> originVillageCounts
    ) {}

    /**
     * True if any remembered block fails the restorable check. A village with no remembered blocks
     * is never stale.
     */
    private boolean hasStaleRememberedBlocks(VillageRecord village) {
        Map<BlockPos, RememberedBlock> blocks = data.rememberedBlocks().getOrDefault(village.id(), Map.of());
        return blocks.values().stream().anyMatch(block -> !restorableRememberedBlock(block));
    }

    /**
     * Merges villages whose footprints connect, skipping managed worlds. Sorting by discovery time
     * and then id makes the oldest village the survivor, so its id and name are kept.
     */
    private int mergeOverlappingVillages() {
        List<VillageRecord> villages = new ArrayList<>(data.villages().values().stream()
                .filter(village -> !managedWorld(village))
                .sorted(Comparator.comparingLong(VillageRecord::discoveredMillis).thenComparing(VillageRecord::id))
                .toList());
        int merged = 0;
        for (int i = 0; i < villages.size(); i++) {
            VillageRecord survivor = villages.get(i);
            // j advances only when there is no merge. After a merge, removing index j shifts the
            // next candidate into that slot.
            for (int j = i + 1; j < villages.size();) {
                VillageRecord other = villages.get(j);
                if (!connectedVillageFootprints(survivor, other)) {
                    j += 1;
                    continue;
                }
                // The merged record must be built before mergeVillageData runs. combinedBounds
                // still reads the duplicate's remembered blocks, and mergeVillageData removes
                // them.
                survivor = mergeVillageRecords(survivor, other);
                data.villages().put(survivor.id(), survivor);
                data.villages().remove(other.id());
                mergeVillageData(survivor.id(), other.id());
                // Writing the grown survivor back at index i stops later outer passes from
                // comparing against its pre-merge footprint.
                villages.set(i, survivor);
                villages.remove(j);
                stormQuestsBridge.removeVillageQuest(other.id());
                stormQuestsBridge.upsertVillageQuest(survivor);
                audit(survivor.id(), null, "merge", "Merged connected village " + other.id() + ".");
                merged++;
            }
        }
        // The topology revision is bumped once per pass, not once per merge, and only when
        // something merged.
        if (merged > 0) {
            data.bumpTopologyRevision(System.currentTimeMillis());
            dirty = true;
        }
        return merged;
    }

    /**
     * Villages in different worlds never connect. With parts enabled, only part-to-part horizontal
     * distance counts, so a village with no parts never connects.
     */
    private boolean connectedVillageFootprints(VillageRecord first, VillageRecord second) {
        if (!first.worldName().equals(second.worldName())) {
            return false;
        }
        if (plugin.settings().detection().parts().enabled()) {
            // Squared in long so a large configured distance cannot overflow int. For example, 48
            // gives 2304.
            long maxLink = (long) plugin.settings().detection().parts().maxLinkDistanceBlocks()
                    * plugin.settings().detection().parts().maxLinkDistanceBlocks();
            for (VillagePart firstPart : partsFor(first.id())) {
                for (VillagePart secondPart : partsFor(second.id())) {
                    if (firstPart.horizontalDistanceSquared(secondPart.centerX(), secondPart.centerZ()) <= maxLink) {
                        return true;
                    }
                }
            }
            return false;
        }
        Optional<VillageBounds> firstBounds = rememberedBounds(first.id());
        Optional<VillageBounds> secondBounds = rememberedBounds(second.id());
        // Remembered-block boxes are tried first. This runs only when both villages have
        // remembered blocks.
        if (firstBounds.isPresent() && secondBounds.isPresent()
                && firstBounds.orElseThrow().touches(secondBounds.orElseThrow(), 1)) {
            return true;
        }
        // Fallback circle test: centers within the sum of radii. For radii 40 and 30 with centers
        // 60 apart, 3600 <= 4900, so they connect.
        long dx = (long) first.centerX() - second.centerX();
        long dz = (long) first.centerZ() - second.centerZ();
        long radiusSum = (long) first.radius() + second.radius();
        return dx * dx + dz * dz <= radiusSum * radiusSum;
    }

    /**
     * The center is the midpoint of the combined bounds. The radius is the largest of the two
     * radii, the bounds radius plus 8, and half the center distance plus the smaller radius. For
     * radii 48 and 32 with centers 60 apart, the last term is 30 + 32 = 62.
     */
    private VillageRecord mergeVillageRecords(VillageRecord survivor, VillageRecord duplicate) {
        VillageBounds bounds = combinedBounds(survivor, duplicate);
        // Math.round rounds halves up, so a midpoint of -2.5 becomes -2.
        int centerX = Math.round((bounds.minX() + bounds.maxX()) / 2.0F);
        int centerY = Math.round((bounds.minY() + bounds.maxY()) / 2.0F);
        int centerZ = Math.round((bounds.minZ() + bounds.maxZ()) / 2.0F);
        double centerDistance = Math.sqrt(Math.pow((double) survivor.centerX() - duplicate.centerX(), 2)
                + Math.pow((double) survivor.centerZ() - duplicate.centerZ(), 2));
        int radiusFromBounds = bounds.horizontalRadiusFrom(centerX, centerZ) + 8;
        int mergedRadius = Math.max(Math.max(Math.max(survivor.radius(), duplicate.radius()), radiusFromBounds),
                (int) Math.ceil(centerDistance / 2.0D + Math.min(survivor.radius(), duplicate.radius())));
        return new VillageRecord(
                survivor.id(),
                survivor.name(),
                survivor.worldName(),
                centerX,
                centerY,
                centerZ,
                Math.min(256, mergedRadius),
                Math.min(128,
                        Math.max(Math.max(survivor.verticalRadius(), duplicate.verticalRadius()),
                                bounds.verticalRadiusFrom(centerY) + 4)),
                survivor.paused() && duplicate.paused(),
                Math.min(survivor.discoveredMillis(), duplicate.discoveredMillis()),
                Math.max(survivor.lastSnapshotMillis(), duplicate.lastSnapshotMillis())
        );
    }

    /**
     * Starts from the box around both villages' cylinders, then grows it to cover every remembered
     * block of either village.
     */
    private VillageBounds combinedBounds(VillageRecord first, VillageRecord second) {
        VillageBounds bounds = new VillageBounds(
                Math.min(first.centerX() - first.radius(), second.centerX() - second.radius()),
                Math.min(first.centerY() - first.verticalRadius(), second.centerY() - second.verticalRadius()),
                Math.min(first.centerZ() - first.radius(), second.centerZ() - second.radius()),
                Math.max(first.centerX() + first.radius(), second.centerX() + second.radius()),
                Math.max(first.centerY() + first.verticalRadius(), second.centerY() + second.verticalRadius()),
                Math.max(first.centerZ() + first.radius(), second.centerZ() + second.radius()));
        for (String villageId : List.of(first.id(), second.id())) {
            for (BlockPos position : data.rememberedBlocks().getOrDefault(villageId, Map.of()).keySet()) {
                bounds = bounds.include(position);
            }
        }
        return bounds;
    }

    /**
     * Empty when the village has no remembered blocks. Otherwise it is the tightest box around
     * them.
     */
    private Optional<VillageBounds> rememberedBounds(String villageId) {
        Map<BlockPos, RememberedBlock> blocks = data.rememberedBlocks().getOrDefault(villageId, Map.of());
        VillageBounds bounds = null;
        for (BlockPos position : blocks.keySet()) {
            bounds = bounds == null
                    ? new VillageBounds(position.x(), position.y(), position.z(), position.x(), position.y(), position.z())
                    : bounds.include(position);
        }
        return Optional.ofNullable(bounds);
    }

    /**
     * Moves everything keyed by the duplicate id onto the survivor, then drops the duplicate's
     * entries.
     */
    private void mergeVillageData(String survivorId, String duplicateId) {
        Map<BlockPos, RememberedBlock> blocks = data.rememberedBlocks().computeIfAbsent(survivorId, ignored -> new LinkedHashMap<>());
        for (RememberedBlock remembered : data.rememberedBlocks().getOrDefault(duplicateId, Map.of()).values()) {
            // A duplicate block at a position the survivor already remembers replaces the
            // survivor's entry.
            blocks.put(remembered.position(), new RememberedBlock(
                    survivorId,
                    remembered.position(),
                    remembered.materialKey(),
                    remembered.blockData(),
                    remembered.materialGroup(),
                    remembered.learnedMillis()));
        }
        data.rememberedBlocks().remove(duplicateId);

        Map<String, VillagePart> parts = data.parts(survivorId);
        for (VillagePart part : data.villageParts().getOrDefault(duplicateId, Map.of()).values()) {
            VillagePart moved = new VillagePart(
                    uniquePartId(survivorId, part.centerX(), part.centerZ()),
                    survivorId,
                    part.worldName(),
                    part.centerX(),
                    part.centerY(),
                    part.centerZ(),
                    part.radius(),
                    part.verticalRadius(),
                    part.discoveredMillis(),
                    part.lastSnapshotMillis(),
                    part.source());
            parts.put(moved.id(), moved);
        }
        data.villageParts().remove(duplicateId);

        for (Map.Entry<String, Integer> entry : data.stockpile(duplicateId).entrySet()) {
            // Stockpile counts for the same key are added together, not replaced.
            data.stockpile(survivorId).merge(entry.getKey(), entry.getValue(), Integer::sum);
        }
        data.stockpiles().remove(duplicateId);
        data.temporarySupports().replaceAll((key, support) -> support.villageId().equals(duplicateId)
                ? new TemporarySupport(survivorId, key, support.materialKey(), support.placedMillis())
                : support);
        // Collected into a list before removeIf so the map is not changed while it is being
        // streamed. Entries are removed and re-put because the key comes from the record, and the
        // record now carries the survivor id.
        List<ContributionRecord> contributions = data.contributions().values().stream()
                .filter(record -> record.villageId().equals(duplicateId))
                .map(record -> new ContributionRecord(
                        survivorId,
                        record.playerId(),
                        record.playerName(),
                        record.action(),
                        record.dayKey(),
                        record.amount(),
                        record.lastMillis()))
                .toList();
        data.contributions().entrySet().removeIf(entry -> entry.getValue().villageId().equals(duplicateId));
        contributions.forEach(record -> data.contributions().put(record.key(), record));
        remapLoadedVillagerOrigins(duplicateId, survivorId);
    }

    /**
     * Only villagers in loaded chunks are visited, and every villager in every loaded world is
     * checked. Does nothing when origin tracking is off.
     */
    private void remapLoadedVillagerOrigins(String oldVillageId, String newVillageId) {
        if (!plugin.settings().detection().originTracking().enabled()) {
            return;
        }
        for (World world : Bukkit.getWorlds()) {
            for (Villager villager : world.getEntitiesByClass(Villager.class)) {
                remapVillagerOrigin(villager, oldVillageId, newVillageId);
            }
        }
    }

    /**
     * dirty is cleared only on a successful save, so saveIfDirty tries again after a failure.
     */
    public boolean save() {
        boolean saved = storage.save(data);
        if (saved) {
            dirty = false;
        }
        return saved;
    }

    public void releaseChunkTickets() {
        chunkTicketManager.releaseAll();
    }

    /**
     * Managed worlds come from this plugin's settings plus world names read from two other
     * plugins' configs. A plugin that is not installed adds none.
     */
    private void refreshManagedWorldRegistry() {
        Set<String> refreshed = ManagedWorldRegistry.build(
                plugin.settings().detection().managedWorlds(),
                configuredWorldNames(STORMCOURTS_PLUGIN, "court-world.world-name", "jail.world-name"),
                configuredWorldNames(JUSTAPRANKBRO_PLUGIN, "scene-world.name"));
        if (!refreshed.equals(managedWorldNames)) {
            managedWorldNames = refreshed;
        }
    }

    /**
     * Null or blank config values are skipped.
     */
    private List<String> configuredWorldNames(String pluginName, String... paths) {
        Plugin dependency = Bukkit.getPluginManager().getPlugin(pluginName);
        if (dependency == null) {
            return List.of();
        }
        List<String> names = new ArrayList<>();
        for (String path : paths) {
            String name = dependency.getConfig().getString(path);
            if (name != null && !name.isBlank()) {
                names.add(name);
            }
        }
        return names;
    }

    private boolean managedWorld(String worldName) {
        return ManagedWorldRegistry.blocksWorld(managedWorldNames, worldName);
    }

    private boolean managedWorld(VillageRecord village) {
        return managedWorld(village.worldName());
    }

    private boolean managedWorld(BlockPos position) {
        return managedWorld(position.worldName());
    }

    private boolean npcTemporaryBlock(Block block) {
        return NpcTemporaryBlockBridge.isTemporaryNpcBlock(block.getLocation(), plugin.getLogger());
    }

    /**
     * Block coordinates shift right by 4 to get chunk coordinates, which floors for negatives: x =
     * -1 is chunk -1. An unloaded world or chunk counts as not temporary, so the chunk is never
     * loaded just to check.
     */
    private boolean npcTemporaryBlock(BlockPos position) {
        World world = Bukkit.getWorld(position.worldName());
        return world != null
                && world.isChunkLoaded(position.x() >> 4, position.z() >> 4)
                && NpcTemporaryBlockBridge.isTemporaryNpcBlock(
                        new Location(world, position.x(), position.y(), position.z()), plugin.getLogger());
    }

    public void saveIfDirty() {
        if (dirty) {
            save();
        }
    }

    public File backup() {
        return storage.backup(data);
    }

    /**
     * The registry is refreshed and managed-world villages pruned before detection, so a world
     * that just became managed gets no village this pass.
     */
    public int rescanLoadedVillages() {
        refreshManagedWorldRegistry();
        int changed = pruneManagedWorldVillages("rescan");
        long now = System.currentTimeMillis();
        List<Cluster> clusters = detectClusters();
        for (Cluster cluster : clusters) {
            if (managedWorld(cluster.worldName())
                    || cluster.villagers() < plugin.settings().detection().minVillagers()) {
                continue;
            }
            // An origin village counts only if it is in the cluster's world. It is preferred over
            // the nearest village only while within link distance.
            Optional<String> originVillageId = VillageOriginRules.singleOrigin(cluster.originVillageCounts());
            Optional<VillageRecord> originVillage = originVillageId
                    .map(data.villages()::get)
                    .filter(village -> village.worldName().equals(cluster.worldName()));
            Optional<VillageRecord> existing = originVillage.filter(village -> originWithinLinkDistance(village, cluster))
                    .or(() -> nearestExistingVillage(cluster.worldName(), cluster.centerX(), cluster.centerY(), cluster.centerZ()));
            // A cluster with no matching village can be kept from founding a new one.
            // VillageOriginRules decides this from the origin-tracking state.
            if (existing.isEmpty() && VillageOriginRules.shouldSuppressNewVillage(
                    plugin.settings().detection().originTracking().enabled(),
                    originVillageId.isPresent(),
                    originVillage.isPresent())) {
                continue;
            }
            VillagePart detectedPart = existing.map(village -> detectedPartFor(village, cluster, now)).orElse(null);
            // With parts enabled, the village is rebuilt from all its parts including the freshly
            // detected one. Otherwise only its center moves to the cluster and the radius stays.
            VillageRecord village = existing.map(found -> plugin.settings().detection().parts().enabled()
                            ? villageFromParts(found, withUpdatedPart(found.id(), detectedPart).values())
                            : new VillageRecord(
                            found.id(),
                            found.name(),
                            found.worldName(),
                            cluster.centerX(),
                            cluster.centerY(),
                            cluster.centerZ(),
                            found.radius(),
                            found.verticalRadius(),
                            found.paused(),
                            found.discoveredMillis(),
                            found.lastSnapshotMillis()))
                    .orElseGet(() -> new VillageRecord(
                            uniqueVillageId(cluster.worldName(), cluster.centerX(), cluster.centerZ()),
                            "Village " + (data.villages().size() + 1),
                            cluster.worldName(),
                            cluster.centerX(),
                            cluster.centerY(),
                            cluster.centerZ(),
                            plugin.settings().detection().villageRadiusBlocks(),
                            plugin.settings().detection().verticalRadiusBlocks(),
                            false,
                            now,
                            0L));
            // put returns the previous record, so changed counts only villages whose record
            // actually differs.
            VillageRecord old = data.villages().put(village.id(), village);
            if (plugin.settings().detection().parts().enabled()) {
                // A brand-new village has no detectedPart yet, so its first part is derived from
                // the new record.
                VillagePart part = detectedPart == null ? detectedPartFor(village, cluster, now) : detectedPart;
                data.parts(village.id()).put(part.id(), part);
            }
            tagClusterVillagers(village, cluster);
            initializeStockpile(village.id());
            stormQuestsBridge.upsertVillageQuest(village);
            if (!village.equals(old)) {
                changed += 1;
            }
        }
        // Topology is bumped for detection changes before merging. The merge pass bumps again on
        // its own.
        if (changed > 0) {
            data.bumpTopologyRevision(now);
            dirty = true;
        }
        changed += mergeOverlappingVillages();
        queueBootstrapSnapshotsForLoadedVillages();
        return changed;
    }

    /**
     * Debounced: at most one scan pending, and no new one within 5 seconds of the last scheduling.
     * 20 ticks is about one second at the normal tick rate.
     */
    public void requestVillageDetectionSoon() {
        if (!plugin.settings().enabled() || !plugin.settings().detection().autoScan()) {
            return;
        }
        long now = System.currentTimeMillis();
        if (quickRescanScheduled || now < nextQuickRescanMillis) {
            return;
        }
        quickRescanScheduled = true;
        nextQuickRescanMillis = now + QUICK_RESCAN_COOLDOWN_MILLIS;
        PluginSchedulers.runLater(plugin, () -> {
            // The flag is cleared first so a disabled plugin or a failing rescan does not block
            // later requests.
            quickRescanScheduled = false;
            if (!plugin.isEnabled()) {
                return;
            }
            rescanLoadedVillages();
            queueBootstrapSnapshotsForLoadedVillages();
        }, 20L);
    }

    @Override
    public Collection<VillageRecord> villages() {
        // Sorted by id for a stable order. Villages in managed worlds are hidden from every public
        // lookup.
        return data.villages().values().stream()
                .filter(village -> !managedWorld(village))
                .sorted(Comparator.comparing(VillageRecord::id)).toList();
    }

    @Override
    public Optional<VillageRecord> village(String villageId) {
        return Optional.ofNullable(data.villages().get(VillageMemorySettings.safeId(villageId, "")))
                .filter(village -> !managedWorld(village));
    }

    @Override
    public Optional<VillageRecord> nearestVillage(Player player) {
        return nearestVillage(player.getLocation());
    }

    @Override
    public Optional<VillageRecord> nearestVillage(Location location) {
        // Integer.MAX_VALUE squared in long is about 4.6e18, below Long.MAX_VALUE, so the search
        // is effectively unbounded.
        return nearestVillage(location, Integer.MAX_VALUE);
    }

    @Override
    public Optional<VillageRecord> currentVillage(Player player) {
        return currentVillage(player.getLocation());
    }

    @Override
    public Optional<VillageRecord> currentVillage(Location location) {
        if (location.getWorld() == null) {
            return Optional.empty();
        }
        String worldName = location.getWorld().getName();
        if (managedWorld(worldName)) {
            return Optional.empty();
        }
        BlockPos position = new BlockPos(worldName, location.getBlockX(), location.getBlockY(), location.getBlockZ());
        // Among villages containing the position, the one with the closest center in 3D wins.
        return data.villages().values().stream()
                .filter(village -> village.worldName().equals(worldName))
                .filter(village -> !managedWorld(village))
                .filter(village -> containsVillagePosition(village.id(), position))
                .min(Comparator.comparingLong(village -> position.distanceSquared(village.centerX(), village.centerY(), village.centerZ())));
    }

    public Optional<VillageRecord> nearestVillage(Location location, int maxDistanceBlocks) {
        if (location.getWorld() == null) {
            return Optional.empty();
        }
        String worldName = location.getWorld().getName();
        if (managedWorld(worldName)) {
            return Optional.empty();
        }
        long maxDistanceSquared = (long) maxDistanceBlocks * maxDistanceBlocks;
        // With parts enabled, distance is horizontal to the nearest part center, and villages
        // without parts never match. Otherwise it is 3D distance to the village center.
        if (plugin.settings().detection().parts().enabled()) {
            return data.villages().values().stream()
                    .filter(village -> village.worldName().equals(worldName))
                    .filter(village -> !managedWorld(village))
                    .filter(village -> partsFor(village.id()).stream()
                            .anyMatch(part -> part.horizontalDistanceSquared(location.getBlockX(), location.getBlockZ()) <= maxDistanceSquared))
                    .min(Comparator.comparingLong(village -> partsFor(village.id()).stream()
                            .mapToLong(part -> part.horizontalDistanceSquared(location.getBlockX(), location.getBlockZ()))
                            .min()
                            .orElse(Long.MAX_VALUE)));
        }
        return data.villages().values().stream()
                .filter(village -> village.worldName().equals(worldName))
                .filter(village -> !managedWorld(village))
                .filter(village -> new BlockPos(worldName, location.getBlockX(), location.getBlockY(), location.getBlockZ())
                        .distanceSquared(village.centerX(), village.centerY(), village.centerZ()) <= maxDistanceSquared)
                .min(Comparator.comparingLong(village -> new BlockPos(worldName, location.getBlockX(), location.getBlockY(), location.getBlockZ())
                        .distanceSquared(village.centerX(), village.centerY(), village.centerZ())));
    }

    @Override
    public Collection<VillagePart> villageParts(String villageId) {
        String normalized = VillageMemorySettings.safeId(villageId, "");
        VillageRecord village = data.villages().get(normalized);
        if (village == null || managedWorld(village)) {
            return List.of();
        }
        return partsFor(normalized).stream()
                .filter(part -> !managedWorld(part.worldName()))
                .sorted(Comparator.comparing(VillagePart::id))
                .toList();
    }

    @Override
    public Optional<VillagePart> nearestVillagePart(Location location) {
        if (location.getWorld() == null) {
            return Optional.empty();
        }
        String worldName = location.getWorld().getName();
        if (managedWorld(worldName)) {
            return Optional.empty();
        }
        BlockPos position = new BlockPos(worldName, location.getBlockX(), location.getBlockY(), location.getBlockZ());
        // Not capped by distance. Parts are skipped when their village record no longer exists.
        return data.villageParts().values().stream()
                .flatMap(parts -> parts.values().stream())
                .filter(part -> part.worldName().equals(worldName))
                .filter(part -> data.villages().containsKey(part.villageId()))
                .min(Comparator.comparingLong(part -> position.distanceSquared(part.centerX(), part.centerY(), part.centerZ())));
    }

    @Override
    public boolean containsVillagePosition(String villageId, BlockPos position) {
        String normalized = VillageMemorySettings.safeId(villageId, "");
        if (managedWorld(position)) {
            return false;
        }
        VillageRecord village = data.villages().get(normalized);
        if (village == null || managedWorld(village)) {
            return false;
        }
        // With parts enabled, only parts decide containment and the village's own radius is
        // ignored.
        if (plugin.settings().detection().parts().enabled()) {
            return partsFor(normalized).stream().anyMatch(part -> part.contains(position));
        }
        return village != null && village.contains(position);
    }

    @Override
    public Optional<String> villagerOrigin(Villager villager) {
        String value = villager.getPersistentDataContainer().get(originVillageKey, PersistentDataType.STRING);
        if (value == null || value.isBlank()) {
            return Optional.empty();
        }
        String normalized = VillageMemorySettings.safeId(value, "");
        VillageRecord village = data.villages().get(normalized);
        // A tag naming an unknown or managed-world village reads as no origin, but the tag itself
        // is left in place.
        return village == null || managedWorld(village) ? Optional.empty() : Optional.of(normalized);
    }

    @Override
    public boolean tagVillagerOrigin(Villager villager, String villageId) {
        if (!plugin.settings().detection().originTracking().enabled()) {
            return false;
        }
        String normalized = VillageMemorySettings.safeId(villageId, "");
        VillageRecord village = data.villages().get(normalized);
        if (village == null || managedWorld(village)
                || managedWorld(villager.getWorld().getName())) {
            return false;
        }
        String existingOrigin = villagerOrigin(villager).orElse(null);
        boolean existingVillageKnown = existingOrigin == null || data.villages().containsKey(existingOrigin);
        // VillageOriginRules decides whether an existing tag may be overwritten.
        if (!VillageOriginRules.shouldWriteOrigin(existingOrigin, normalized, existingVillageKnown)) {
            return false;
        }
        villager.getPersistentDataContainer().set(originVillageKey, PersistentDataType.STRING, normalized);
        return true;
    }

    @Override
    public boolean remapVillagerOrigin(Villager villager, String oldVillageId, String newVillageId) {
        if (!plugin.settings().detection().originTracking().enabled()) {
            return false;
        }
        String oldNormalized = VillageMemorySettings.safeId(oldVillageId, "");
        String newNormalized = VillageMemorySettings.safeId(newVillageId, "");
        VillageRecord village = data.villages().get(newNormalized);
        // Rewritten only when the villager's current origin is exactly the old id and the new
        // village is known.
        if (village == null || managedWorld(village)
                || managedWorld(villager.getWorld().getName())
                || villagerOrigin(villager).filter(oldNormalized::equals).isEmpty()) {
            return false;
        }
        villager.getPersistentDataContainer().set(originVillageKey, PersistentDataType.STRING, newNormalized);
        return true;
    }

    @Override
    public Optional<VillageRecord> currentOrWorksiteVillage(Location location) {
        return currentVillage(location);
    }

}
