package dev.thunder.minecraftplugins.villagegrowth;

import com.destroystokyo.paper.entity.Pathfinder;
import dev.thunder.minecraftplugins.common.integration.NpcTemporaryBlockBridge;
import dev.thunder.minecraftplugins.common.scheduler.PluginSchedulers;
import dev.thunder.minecraftplugins.villagegrowth.event.VillageGrowthProjectStartedEvent;
import dev.thunder.minecraftplugins.villagememory.BlockPos;
import dev.thunder.minecraftplugins.villagememory.RememberedBlockDataMatcher;
import dev.thunder.minecraftplugins.villagememory.VillageMemoryApi;
import dev.thunder.minecraftplugins.villagememory.VillageRecord;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public final class VillageGrowthService implements VillageGrowthApi {
    /**
     * Edges are sampled so each one gets roughly this many particles. A 100-block edge uses step
     * 3, about 34 points.
     */
    private static final int TEMPLATE_PREVIEW_MAX_GRID = 32;

    private final VillageGrowthPlugin plugin;
    private final VillageMemoryApi villageMemory;
    private VillageGrowthSettings settings;
    private VillageGrowthData data = new VillageGrowthData();
    private MaterialGroupResolver groupResolver;
    private TemplateExtractor templateExtractor;
    private CustomTemplateStore customTemplateStore;
    private final NamespacedKey templateWandKey;
    /**
     * Keyed by villager UUID, so a villager has at most one active boat ride.
     */
    private final Map<UUID, BoatTransport> boatTransports = new HashMap<>();
    private final Map<UUID, TemplateSelection> templateSelections = new HashMap<>();
    private final Map<UUID, BukkitTask> templatePreviewTasks = new HashMap<>();
    /**
     * Keyed by project id. Entries are rebuilt lazily by runtimeIndex and dropped by the
     * invalidate methods.
     */
    private final Map<String, ProjectRuntimeIndex> projectRuntimeIndexes = new HashMap<>();
    /**
     * Set after any change to stored templates or projects.
     */
    private boolean dirty;

    private record ProjectMaintenanceTask(String projectId, ProjectMaintenanceType type) {
    }

    private record BoatTransport(
            String villageId,
            UUID villagerUuid,
            UUID boatUuid,
            Location landing,
            long createdMillis) {
    }

    /**
     * Tasks may outlive their project. A removed project or one whose status is no longer active
     * is skipped silently.
     */
    private void processProjectMaintenance(ProjectMaintenanceTask task) {
        BuildProject project = data.projects().get(task.projectId());
        if (project == null
                || !activeProjectStatus(project.status())) {
            return;
        }
        switch (task.type()) {
            case REPAIR_ACCESS -> repairProjectAccessSteps(project);
            case NORMALIZE_TERRAIN -> normalizeActiveProjectTerrainSupportSteps(project);
            case NORMALIZE_CURSOR -> normalizeActiveProjectCursor(project);
            case PRUNE_UNSAFE_PATHS -> pruneUnsafePathSteps(project);
            default -> {
            }
        }
    }

    /**
     * Reuses the cached index only while it still matches the project. Otherwise it rebuilds the
     * index with the current support material and replaces the cache entry.
     */
    private ProjectRuntimeIndex runtimeIndex(BuildProject project) {
        ProjectRuntimeIndex current = projectRuntimeIndexes.get(project.id());
        if (current != null && current.matches(project)) {
            return current;
        }
        ProjectRuntimeIndex rebuilt = ProjectRuntimeIndex.from(project, projectSupportMaterial(project));
        projectRuntimeIndexes.put(project.id(), rebuilt);
        return rebuilt;
    }

    private void invalidateProjectRuntime(String projectId) {
        projectRuntimeIndexes.remove(projectId);
    }

    private void invalidateAllProjectRuntime() {
        projectRuntimeIndexes.clear();
    }

    /**
     * Runs once per scheduled tick for one ride. A missing or dead boat or villager ends the ride
     * without moving the villager; every other exit asks finishBoatTransport to walk the villager
     * to the landing.
     */
    private void tickTransportBoat(BoatTransport transport) {
        Entity boatEntity = Bukkit.getEntity(transport.boatUuid());
        Entity villagerEntity = Bukkit.getEntity(transport.villagerUuid());
        if (!(boatEntity instanceof Boat boat)
                || !(villagerEntity instanceof Villager villager)
                || !boat.isValid()
                || boat.isDead()
                || !villager.isValid()
                || villager.isDead()) {
            finishBoatTransport(transport, false);
            return;
        }

        long now = System.currentTimeMillis();
        // Rides that exceed maxRideMillis still end with the villager sent to the landing, so a
        // stuck boat cannot hold a worker forever.
        if (now - transport.createdMillis() >= settings.building().boats().maxRideMillis()) {
            finishBoatTransport(transport, true);
            return;
        }

        // The villager is put back in the boat each tick if it has dismounted.
        if (!boat.getPassengers().contains(villager)) {
            boat.addPassenger(villager);
        }

        Location boatLocation = boat.getLocation();
        if (boatLocation.getWorld() == null || !boatLocation.getWorld().equals(transport.landing().getWorld())) {
            finishBoatTransport(transport, true);
            return;
        }
        if (horizontalDistanceSquared(boatLocation, transport.landing())
                <= settings.building().boats().arrivalDistanceSquared()) {
            finishBoatTransport(transport, true);
            return;
        }

        // Y is zeroed so the boat is only pushed horizontally toward the landing.
        Vector direction = transport.landing().toVector().subtract(boatLocation.toVector());
        direction.setY(0.0D);
        // A squared length of 0.01 means within 0.1 blocks. The ride also ends here so that
        // normalize is never called on a near-zero vector.
        if (direction.lengthSquared() <= 0.01D) {
            finishBoatTransport(transport, true);
            return;
        }
        boat.setVelocity(direction.normalize().multiply(settings.building().boats().speedBlocksPerTick()));
        // Clears fall distance built up while riding, so no fall damage lands when the villager
        // leaves the boat.
        villager.setFallDistance(0.0F);
    }

    /**
     * The map entry is removed first, so this transport is not ticked again even if later steps
     * fail. The boat is removed whenever it still exists, with or without its passenger.
     */
    private void finishBoatTransport(BoatTransport transport, boolean moveVillagerToLanding) {
        boatTransports.remove(transport.villagerUuid());
        Entity boatEntity = Bukkit.getEntity(transport.boatUuid());
        Entity villagerEntity = Bukkit.getEntity(transport.villagerUuid());
        if (boatEntity != null) {
            if (villagerEntity != null) {
                boatEntity.removePassenger(villagerEntity);
            }
            boatEntity.remove();
        }
        if (moveVillagerToLanding
                && villagerEntity instanceof Villager villager
                && villager.isValid()
                && !villager.isDead()) {
            World world = transport.landing().getWorld();
            // The villager only paths to the landing when that block passes boatLandingStandable.
            // It cannot float on the way, so it will not walk back into water.
            if (world != null && boatLandingStandable(world.getBlockAt(transport.landing()))) {
                Pathfinder pathfinder = villager.getPathfinder();
                pathfinder.setCanOpenDoors(true);
                pathfinder.setCanPassDoors(true);
                pathfinder.setCanFloat(false);
                pathfinder.moveTo(transport.landing(), settings.building().workers().movementSpeed());
            }
            villager.setFallDistance(0.0F);
        }
    }

    /**
     * Returns how many templates were added. Templates whose id already exists, from any village,
     * are skipped. When copied templates require quality, invalid ones are logged at fine level
     * and dropped.
     */
    public int learnTemplates(String villageId, boolean replaceExisting) {
        Optional<VillageRecord> village = villageMemory.village(villageId);
        if (village.isEmpty()) {
            return 0;
        }
        if (replaceExisting) {
            // This village's own templates are dropped before existingIds is taken, so their ids
            // can be learned again.
            data.templates().entrySet().removeIf(entry -> entry.getValue().villageId().equals(village.orElseThrow().id()));
        }
        Set<String> existingIds = new HashSet<>(data.templates().keySet());
        int added = 0;
        for (GrowthTemplate template : templateExtractor.extract(
                village.orElseThrow(),
                villageMemory.rememberedBlocks(village.orElseThrow().id()))) {
            if (existingIds.contains(template.id())) {
                continue;
            }
            if (settings.templates().copied().requireQuality()) {
                TemplateQualityReport report = TemplateValidator.validate(template, settings.templates().validation());
                if (!report.valid()) {
                    plugin.getLogger().fine("Rejected copied VillageGrowth template " + template.id() + ": " + report.reason());
                    continue;
                }
            }
            data.templates().put(template.id(), template);
            added++;
        }
        // Saving is also needed after a replace that added nothing, because templates were
        // removed.
        if (added > 0 || replaceExisting) {
            dirty = true;
        }
        return added;
    }

    public BlockPos setTemplateSelection(Player player, int point, boolean useCurrentBlock) {
        // Looks at most 128 blocks ahead. With nothing in range, or when useCurrentBlock is set,
        // the block the player stands in is used.
        Block target = useCurrentBlock ? null : player.getTargetBlockExact(128);
        Block selected = target == null ? player.getLocation().getBlock() : target;
        return setTemplateSelection(player, point, selected);
    }

    public BlockPos setTemplateSelection(Player player, int point, Block selected) {
        BlockPos position = BlockPos.fromBlock(selected);
        TemplateSelection current = templateSelections.getOrDefault(
                player.getUniqueId(),
                new TemplateSelection(null, null));
        templateSelections.put(
                player.getUniqueId(),
                point == 1 ? current.withFirst(position) : current.withSecond(position));
        return position;
    }

    public Optional<TemplateSelection> templateSelection(Player player) {
        return Optional.ofNullable(templateSelections.get(player.getUniqueId()));
    }

    /**
     * Empty when there is no selection, the points are incomplete or in different worlds, or the
     * world is not loaded. An oversized result carries zero counts and its last flag set.
     */
    public Optional<TemplateSelectionSummary> templateSelectionSummary(Player player) {
        TemplateSelection selection = templateSelections.get(player.getUniqueId());
        if (selection == null || !selection.completeSameWorld()) {
            return Optional.empty();
        }
        World world = Bukkit.getWorld(selection.first().worldName());
        if (world == null) {
            return Optional.empty();
        }
        CustomTemplateCapture.Bounds bounds = CustomTemplateCapture.Bounds.between(
                selection.first().x(), selection.first().y(), selection.first().z(),
                selection.second().x(), selection.second().y(), selection.second().z());
        // Oversized selections are reported without scanning their blocks.
        if (bounds.volume() > settings.templates().custom().maxSelectionVolume()) {
            return Optional.of(new TemplateSelectionSummary(
                    world.getName(),
                    bounds,
                    Optional.empty(),
                    bounds.volume(),
                    0L,
                    0,
                    0,
                    Map.of(),
                    true));
        }
        CustomTemplateCapture.Analysis analysis = CustomTemplateCapture.analyze(
                bounds,
                sourceBlocks(world, bounds),
                settings.templates().custom());
        return Optional.of(new TemplateSelectionSummary(
                world.getName(),
                bounds,
                analysis.savedBounds(),
                bounds.volume(),
                analysis.savedBounds().map(CustomTemplateCapture.Bounds::volume).orElse(0L),
                analysis.capturableBlocks(),
                analysis.interiorAirClears(),
                Map.copyOf(analysis.keyMaterialCounts()),
                false));
    }

    /**
     * Finds a building around the player, replaces the player's pos1/pos2 with its bounds, and
     * starts a preview. The scan box is radius blocks each way horizontally and verticalRadius
     * vertically, clamped to the world height. For example, radius 16 at x=100 scans x 84..116.
     */
    public Optional<TemplateSelectionSummary> detectTemplateSelection(Player player) throws CustomTemplateException {
        if (!settings.templates().custom().enabled()) {
            throw new CustomTemplateException("Custom templates are disabled in the config.");
        }
        World world = player.getWorld();
        Location location = player.getLocation();
        int radius = settings.templates().custom().detectionRadiusBlocks();
        int verticalRadius = settings.templates().custom().detectionVerticalRadiusBlocks();
        CustomTemplateCapture.Bounds scanBounds = CustomTemplateCapture.Bounds.between(
                location.getBlockX() - radius,
                Math.max(world.getMinHeight(), location.getBlockY() - verticalRadius),
                location.getBlockZ() - radius,
                location.getBlockX() + radius,
                Math.min(world.getMaxHeight() - 1, location.getBlockY() + verticalRadius),
                location.getBlockZ() + radius);
        Optional<CustomTemplateDetector.Detection> detection = CustomTemplateDetector.detect(
                location.getBlockX(),
                location.getBlockY(),
                location.getBlockZ(),
                scanBounds,
                sourceBlocks(world, scanBounds),
                settings.templates().custom());
        if (detection.isEmpty()) {
            throw new CustomTemplateException("Could not detect connected building blocks nearby. Stand inside the building and try again.");
        }
        CustomTemplateCapture.Bounds detected = detection.orElseThrow().bounds();
        templateSelections.put(player.getUniqueId(), new TemplateSelection(
                new BlockPos(world.getName(), detected.minX(), detected.minY(), detected.minZ()),
                new BlockPos(world.getName(), detected.maxX(), detected.maxY(), detected.maxZ())));
        previewTemplateSelection(player);
        return templateSelectionSummary(player);
    }

    /**
     * The wand is recognised by its byte tag under templateWandKey, not by material or name, so
     * renaming it keeps it working.
     */
    public ItemStack templateSelectionWand() {
        ItemStack item = new ItemStack(Material.BLAZE_ROD);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(Component.text("VillageGrowth Template Selector", NamedTextColor.GREEN));
            meta.lore(List.of(
                    Component.text("Left-click a block to set pos1.", NamedTextColor.GRAY),
                    Component.text("Right-click a block to set pos2.", NamedTextColor.GRAY)));
            meta.getPersistentDataContainer().set(templateWandKey, PersistentDataType.BYTE, (byte) 1);
            item.setItemMeta(meta);
        }
        return item;
    }

    public boolean isTemplateSelectionWand(ItemStack item) {
        // Items without meta, or null, are never wands.
        if (item == null || !item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        return meta != null && meta.getPersistentDataContainer().has(templateWandKey, PersistentDataType.BYTE);
    }

    public void previewTemplateSelection(Player player) {
        Optional<TemplateSelectionSummary> summary = templateSelectionSummary(player);
        if (summary.isEmpty()) {
            return;
        }
        TemplateSelectionSummary value = summary.orElseThrow();
        startTemplatePreview(player, value.savedBounds().orElse(value.selectedBounds()));
    }

    public void cancelTemplatePreviews() {
        templatePreviewTasks.values().forEach(BukkitTask::cancel);
        templatePreviewTasks.clear();
    }

    /**
     * Reads every block in bounds, x then y then z, so the list size equals the volume. With
     * radius 16 and vertical radius 8 that is 33*33*17 = 18513 blocks. Callers must keep bounds
     * limited.
     */
    private List<CustomTemplateCapture.SourceBlock> sourceBlocks(World world, CustomTemplateCapture.Bounds bounds) {
        List<CustomTemplateCapture.SourceBlock> blocks = new ArrayList<>();
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
                for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                    Block block = world.getBlockAt(x, y, z);
                    // Temporary NPC blocks are captured as air.
                    if (npcTemporaryBlock(block)) {
                        blocks.add(new CustomTemplateCapture.SourceBlock(
                                x,
                                y,
                                z,
                                Material.AIR,
                                RememberedBlockDataMatcher.normalizedForStorage(Bukkit.createBlockData(Material.AIR).getAsString())));
                    } else {
                        blocks.add(new CustomTemplateCapture.SourceBlock(
                                x,
                                y,
                                z,
                                block.getType(),
                                RememberedBlockDataMatcher.normalizedForStorage(block.getBlockData().getAsString())));
                    }
                }
            }
        }
        return blocks;
    }

    private boolean npcTemporaryBlock(Block block) {
        return NpcTemporaryBlockBridge.isTemporaryNpcBlock(block.getLocation(), plugin.getLogger());
    }

    /**
     * Only one preview per player. The previous task is cancelled before a new one starts.
     */
    private void startTemplatePreview(Player player, CustomTemplateCapture.Bounds bounds) {
        BukkitTask existing = templatePreviewTasks.remove(player.getUniqueId());
        if (existing != null) {
            existing.cancel();
        }
        // A one-element array lets the timer lambda count down. At least one draw always happens.
        int[] remaining = {Math.max(1, settings.templates().custom().previewSeconds())};
        BukkitTask[] task = new BukkitTask[1];
        task[0] = PluginSchedulers.runTimer(plugin, () -> {
            if (!player.isOnline()) {
                BukkitTask current = templatePreviewTasks.remove(player.getUniqueId());
                if (current != null) {
                    current.cancel();
                }
                return;
            }
            drawTemplatePreview(player, bounds);
            remaining[0]--;
            if (remaining[0] <= 0) {
                BukkitTask current = templatePreviewTasks.remove(player.getUniqueId());
                if (current != null) {
                    current.cancel();
                }
            }
        }, 1L, 20L);
        templatePreviewTasks.put(player.getUniqueId(), task[0]);
    }

    private void drawTemplatePreview(Player player, CustomTemplateCapture.Bounds bounds) {
        int maxDimension = Math.max(bounds.sizeX(), Math.max(bounds.sizeY(), bounds.sizeZ()));
        // Larger selections draw sparser edges.
        int step = Math.max(1, maxDimension / TEMPLATE_PREVIEW_MAX_GRID);
        for (int x = bounds.minX(); x <= bounds.maxX(); x += step) {
            spawnPreviewParticle(player, x, bounds.minY(), bounds.minZ());
            spawnPreviewParticle(player, x, bounds.minY(), bounds.maxZ());
            spawnPreviewParticle(player, x, bounds.maxY(), bounds.minZ());
            spawnPreviewParticle(player, x, bounds.maxY(), bounds.maxZ());
        }
        for (int y = bounds.minY(); y <= bounds.maxY(); y += step) {
            spawnPreviewParticle(player, bounds.minX(), y, bounds.minZ());
            spawnPreviewParticle(player, bounds.minX(), y, bounds.maxZ());
            spawnPreviewParticle(player, bounds.maxX(), y, bounds.minZ());
            spawnPreviewParticle(player, bounds.maxX(), y, bounds.maxZ());
        }
        for (int z = bounds.minZ(); z <= bounds.maxZ(); z += step) {
            spawnPreviewParticle(player, bounds.minX(), bounds.minY(), z);
            spawnPreviewParticle(player, bounds.minX(), bounds.maxY(), z);
            spawnPreviewParticle(player, bounds.maxX(), bounds.minY(), z);
            spawnPreviewParticle(player, bounds.maxX(), bounds.maxY(), z);
        }
    }

    private void spawnPreviewParticle(Player player, int x, int y, int z) {
        // The 0.5 offsets put the particle at the block centre. The single particle has no spread
        // or speed.
        player.spawnParticle(Particle.END_ROD, x + 0.5D, y + 0.5D, z + 0.5D, 1, 0.0D, 0.0D, 0.0D, 0.0D);
    }

    public Collection<GrowthTemplate> customTemplates() {
        return data.templates().values().stream()
                .filter(GrowthTemplate::custom)
                .sorted(Comparator.comparing(GrowthTemplate::id))
                .toList();
    }

    /**
     * Matches the normalized name against either the id or the normalized display name. Names that
     * normalize to blank never match. If several templates match, the first in map iteration order
     * wins.
     */
    public Optional<GrowthTemplate> customTemplate(String rawName) {
        String normalized = customTemplateId(rawName);
        if (normalized.isBlank()) {
            return Optional.empty();
        }
        return data.templates().values().stream()
                .filter(GrowthTemplate::custom)
                .filter(template -> template.id().equals(normalized)
                        || customTemplateId(template.displayName()).equals(normalized))
                .findFirst();
    }

    /**
     * Checks run in order: feature enabled, usable name, complete same-world selection, loaded
     * world. A template with the same id replaces the stored one. The file is written before the
     * in-memory map is touched, so a failed save leaves the data unchanged.
     */
    public GrowthTemplate saveCustomTemplate(Player player, String rawName, Optional<String> rawCategory)
            throws CustomTemplateException {
        if (!settings.templates().custom().enabled()) {
            throw new CustomTemplateException("Custom templates are disabled in the config.");
        }
        String id = customTemplateId(rawName);
        if (id.isBlank()) {
            throw new CustomTemplateException("Template name must contain letters or numbers.");
        }
        TemplateSelection selection = templateSelections.get(player.getUniqueId());
        if (selection == null || !selection.completeSameWorld()) {
            throw new CustomTemplateException("Set pos1 and pos2 in the same world first.");
        }
        World world = Bukkit.getWorld(selection.first().worldName());
        if (world == null) {
            throw new CustomTemplateException("Selection world is not loaded.");
        }
        CustomTemplateCapture.Bounds bounds = CustomTemplateCapture.Bounds.between(
                selection.first().x(), selection.first().y(), selection.first().z(),
                selection.second().x(), selection.second().y(), selection.second().z());
        // An explicit category is normalized. Without one, the category is derived from the
        // normalized id.
        String category = rawCategory
                .map(CustomTemplateCategories::normalizeCategory)
                .orElseGet(() -> CustomTemplateCategories.categoryForName(id));
        GrowthTemplate template = CustomTemplateCapture.captureWorld(
                id,
                customTemplateDisplayName(rawName),
                category,
                "",
                world,
                bounds,
                groupResolver,
                settings.templates().custom(),
                System.currentTimeMillis());
        if (!customTemplateStore.save(template)) {
            throw new CustomTemplateException("Template file could not be saved. Check console.");
        }
        data.templates().put(template.id(), template);
        refreshProjectsForTemplate(template);
        dirty = true;
        return template;
    }

    public boolean forgetCustomTemplate(String rawName) {
        Optional<GrowthTemplate> template = customTemplate(rawName);
        if (template.isEmpty()) {
            return false;
        }
        // The store's delete result is not checked. The in-memory template is removed regardless.
        customTemplateStore.delete(template.orElseThrow().id());
        data.templates().remove(template.orElseThrow().id());
        dirty = true;
        return true;
    }

    @Override
    public Optional<BuildProject> forceCustomBuild(String villageId, String rawTemplateName) {
        Optional<VillageRecord> village = villageMemory.village(villageId);
        Optional<GrowthTemplate> template = customTemplate(rawTemplateName);
        if (village.isEmpty()
                || template.isEmpty()
                || blockedWorld(village.orElseThrow().worldName())) {
            return Optional.empty();
        }
        // Reconciled first so the warehouseKnown check below sees the current record.
        reconcileWarehouseRecord(village.orElseThrow());
        if (template.orElseThrow().id().equals(settings.building().warehouse().templateId())
                && warehouseKnown(village.orElseThrow().id())) {
            return Optional.empty();
        }
        if (projects(village.orElseThrow().id()).stream()
                .anyMatch(candidate -> candidate.reason() == BuildReason.CUSTOM_TEMPLATE
                        && candidate.templateId().equals(template.orElseThrow().id()))) {
            return Optional.empty();
        }
        initializeStockpile(village.orElseThrow().id());
        GrowthDemand demand = new GrowthDemand(BuildReason.CUSTOM_TEMPLATE, Optional.empty());
        Optional<BuildProject> project = createProject(
                village.orElseThrow(),
                template.orElseThrow().withVillageId(village.orElseThrow().id()),
                demand,
                metrics(village.orElseThrow()));
        // The project is stored and registered before the started event fires, so listeners can
        // look it up.
        project.ifPresent(value -> {
            data.projects().put(value.id(), value);
            registerProjectVillagePart(value, false);
            plugin.getServer().getPluginManager().callEvent(
                    new VillageGrowthProjectStartedEvent(value.id(), value.villageId(), value.reason()));
            dirty = true;
        });
        return project;
    }

    @Override
    public Optional<BuildProject> forcePlan(String villageId, Optional<String> profession) {
        Optional<VillageRecord> village = villageMemory.village(villageId);
        if (village.isEmpty()
                || blockedWorld(village.orElseThrow().worldName())) {
            return Optional.empty();
        }
        initializeStockpile(village.orElseThrow().id());
        learnTemplates(village.orElseThrow().id(), false);
        BuildReason reason = profession.isPresent() ? BuildReason.MISSING_PROFESSION : BuildReason.NEED_BEDS;
        return planVillage(village.orElseThrow(), reason, profession, true);
    }

    @Override
    public Collection<VillageGrowthStatus> villageStatuses() {
        return visibleVillages()
                .map(this::status)
                .toList();
    }

    @Override
    public Collection<VillageGrowthSummary> villageSummaries() {
        return visibleVillages()
                .map(this::summary)
                .toList();
    }

    @Override
    public Optional<VillageGrowthStatus> nearestStatus(Player player) {
        return villageMemory.nearestVillage(player)
                .filter(village -> !blockedWorld(village.worldName()))
                .map(this::status);
    }

    /**
     * Tries the player's current village, then a village or worksite at the location, then a
     * village owning a project there. Blocked worlds are filtered out after the first hit.
     */
    public Optional<VillageGrowthStatus> currentStatus(Player player) {
        return villageMemory.currentVillage(player)
                .or(() -> villageMemory.currentOrWorksiteVillage(player.getLocation()))
                .or(() -> projectVillageAt(player.getLocation()))
                .filter(village -> !blockedWorld(village.worldName()))
                .map(this::status);
    }

    public Optional<VillageGrowthStatus> status(String villageId) {
        return villageMemory.village(villageId)
                .filter(village -> !blockedWorld(village.worldName()))
                .map(this::status);
    }

}
