package dev.thunder.minecraftplugins.villagegrowth;
import dev.thunder.minecraftplugins.common.scaffold.ScaffoldRoutePhase;
import dev.thunder.minecraftplugins.villagememory.BlockPos;
import dev.thunder.minecraftplugins.villagememory.RememberedBlockDataMatcher;
import dev.thunder.minecraftplugins.villagememory.VillageMemoryApi;
import dev.thunder.minecraftplugins.villagememory.VillageRecord;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.MultipleFacing;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Villager;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.persistence.PersistentDataType;

public final class VillageGrowthService implements VillageGrowthApi {
    private static final List<BlockFace> HORIZONTAL_FACES = List.of(
            BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST);

    private final VillageMemoryApi villageMemory;
    private VillageGrowthSettings settings;
    private VillageGrowthData data = new VillageGrowthData();
    private MaterialGroupResolver groupResolver;
    private final NamespacedKey growthTradeKey;
    private final NamespacedKey growthVillageKey;
    private final NamespacedKey growthGroupKey;
    private final NamespacedKey growthAmountKey;
    private final NamespacedKey workerVillageKey;
    private final NamespacedKey workerProjectKey;
    private final Map<UUID, WorkerAssignment> workers = new HashMap<>();
    private final Map<UUID, String> villagerWorksites = new HashMap<>();
    private final Map<String, LinkedHashSet<UUID>> projectWorkerRosters = new HashMap<>();

    /**
     * A worksite equal to the village id itself counts as assigned locally. Otherwise the worksite
     * project must belong to this village and be active.
     */
    private boolean assignedToActiveWorksite(String villageId, UUID villagerId) {
        String worksite = villagerWorksites.get(villagerId);
        if (worksite == null) {
            return false;
        }
        if (worksite.equals(villageId)) {
            return true;
        }
        BuildProject project = data.projects().get(worksite);
        return project != null && project.villageId().equals(villageId)
                && activeProjectStatus(project.status());
    }

    private void reconcileLoadedWorkerLock(String villageId, Villager villager) {
        String lockedVillage = villager.getPersistentDataContainer()
                .get(workerVillageKey, PersistentDataType.STRING);
        String lockedProject = villager.getPersistentDataContainer()
                .get(workerProjectKey, PersistentDataType.STRING);
        if (lockedVillage == null && lockedProject == null) {
            return;
        }
        BuildProject locked = lockedProject == null ? null : data.projects().get(lockedProject);
        boolean lockedVillageKnown = locked != null && villageMemory.village(locked.villageId()).isPresent();
        WorkerAssignment runtime = workers.get(villager.getUniqueId());
        // The runtime assignment counts only if it is for the same project as the stored lock and
        // still passes assignmentValid.
        boolean runtimeActive = runtime != null && lockedProject != null
                && runtime.projectId().equals(lockedProject)
                && assignmentValid(runtime);
        if (!WorkerLockRules.shouldClearLock(
                villageId, lockedVillage, lockedProject,
                locked == null ? null : locked.status(),
                locked == null ? null : locked.villageId(),
                lockedVillageKnown,
                runtimeActive)) {
            return;
        }
        UUID villagerId = villager.getUniqueId();
        // On a stale lock, every trace is dropped: the stored keys, the runtime worker, the
        // worksite, and membership in every project roster.
        clearProjectWorkerLock(villager);
        removeWorker(villagerId);
        villagerWorksites.remove(villagerId);
        projectWorkerRosters.values().forEach(roster -> roster.remove(villagerId));
        if (lockedProject != null) {
            setWorkerAssignmentDiagnostic(
                    villageId, lockedProject, "stale-lock-cleared", null);
        }
    }

    /**
     * Free when the villager has no worksite, works at home, or already serves this project. Also
     * free when its worksite project is missing or no longer active.
     */
    private boolean workerAvailableForProject(UUID villagerId, String villageId, String projectId) {
        String worksite = villagerWorksites.get(villagerId);
        if (worksite == null || worksite.equals(villageId) || worksite.equals(projectId)) {
            return true;
        }
        BuildProject active = data.projects().get(worksite);
        return active == null || !activeProjectStatus(active.status());
    }

    private boolean projectWorkerEligible(
            String villageId, String projectId, WorkerRole role, Villager villager) {
        return projectWorkerIneligibility(villageId, projectId, role, villager).isEmpty();
    }

    /**
     * The first failing check wins. Its reason string becomes the diagnostic, and Optional.empty
     * means eligible.
     */
    private Optional<String> projectWorkerIneligibility(
            String villageId, String projectId, WorkerRole role, Villager villager) {
        UUID villagerId = villager.getUniqueId();
        String lockedProject = villager.getPersistentDataContainer()
                .get(workerProjectKey, PersistentDataType.STRING);
        if (lockedProject != null && !lockedProject.equals(projectId)) {
            BuildProject locked = data.projects().get(lockedProject);
            if (locked != null && activeProjectStatus(locked.status())) {
                return Optional.of("active-project-lock");
            }
            // Side effect: a lock on a missing or inactive project is cleared even if a later
            // check rejects this villager.
            clearProjectWorkerLock(villager);
        }
        if (!originAllowsVillage(villageId, villager)) {
            return Optional.of("origin-village-lock");
        }
        LinkedHashSet<UUID> roster = projectWorkerRosters.get(projectId);
        // Existing members pass before the size check, so a roster already over a lowered limit
        // keeps its members here. Pruning is what trims them.
        if (roster != null && roster.contains(villagerId)) {
            return Optional.empty();
        }
        if (roster != null && roster.size() >= projectRosterLimit(role)) {
            return Optional.of("roster-full");
        }
        String lockedVillage = villager.getPersistentDataContainer()
                .get(workerVillageKey, PersistentDataType.STRING);
        // A village lock from another village blocks the villager. No lock, or a lock for this
        // village, allows it.
        return lockedVillage == null || lockedVillage.equals(villageId)
                ? Optional.empty()
                : Optional.of("village-lock");
    }

    private int projectRosterLimit(WorkerRole role) {
        int configured = switch (role) {
            case RESERVED_HOME -> 0;
            case LOCAL_BUILDER -> settings.building().workers().maxLocalBuildersPerVillage();
            case SCOUT -> settings.building().workers().maxScoutsPerVillage();
            case BUILDER -> settings.building().workers().maxRemoteBuildersPerVillage();
        };
        // Clamps the role's own limit to the per-village active-worker cap and never goes below 0.
        // For example, a local-builder limit of 3 with an active cap of 2 gives 2, and a negative
        // setting gives 0. RESERVED_HOME is always 0, so no roster can admit that role.
        return Math.max(0, Math.min(configured, settings.building().workers().maxActiveWorkersPerVillage()));
    }

    /**
     * Joins the roster before the stored lock is written. It also drops inventory-depositor and
     * resource-collector duties, so the villager holds only this job.
     */
    private void lockProjectWorker(String villageId, String projectId, Villager villager) {
        projectWorkerRosters.computeIfAbsent(projectId, ignored -> new LinkedHashSet<>())
                .add(villager.getUniqueId());
        clearInventoryDepositor(villager.getUniqueId());
        clearResourceCollector(villager.getUniqueId());
        if (settings.building().workers().persistOriginVillage()) {
            villageMemory.tagVillagerOrigin(villager, villageId);
        }
        villager.getPersistentDataContainer().set(
                workerVillageKey, PersistentDataType.STRING, villageId);
        villager.getPersistentDataContainer().set(
                workerProjectKey, PersistentDataType.STRING, projectId);
    }

    private void releaseProjectRoster(String projectId) {
        LinkedHashSet<UUID> roster = projectWorkerRosters.remove(projectId);
        if (roster == null) {
            return;
        }
        for (UUID villagerId : roster) {
            removeWorker(villagerId);
            Entity entity = Bukkit.getEntity(villagerId);
            // Only loaded, live villagers lose their stored lock here. An unloaded villager keeps
            // it until reconcileLoadedWorkerLock judges it stale.
            if (entity instanceof Villager villager && villager.isValid() && !villager.isDead()) {
                clearProjectWorkerLock(villager);
            }
        }
    }

    private void clearProjectWorkerLock(Villager villager) {
        villager.getPersistentDataContainer().remove(workerVillageKey);
        villager.getPersistentDataContainer().remove(workerProjectKey);
    }

    private void pruneProjectWorkerRosters() {
        // Iterates over a copy of the keys because releaseProjectRoster removes entries from the
        // map during the loop.
        for (String projectId : new ArrayList<>(projectWorkerRosters.keySet())) {
            BuildProject project = data.projects().get(projectId);
            if (project == null || !activeProjectStatus(project.status())) {
                releaseProjectRoster(projectId);
                continue;
            }
            LinkedHashSet<UUID> roster = projectWorkerRosters.get(projectId);
            if (roster == null) {
                continue;
            }
            roster.removeIf(villagerId -> {
                Entity entity = Bukkit.getEntity(villagerId);
                return !(entity instanceof Villager villager)
                        || !villager.isValid()
                        || villager.isDead();
            });
            var village = villageMemory.village(project.villageId()).orElse(null);
            WorkerRole role = village == null ? null : roleForProject(village, project);
            // If the village record is gone, the limit is 0, so the whole roster is released even
            // though the project is still active.
            int rosterLimit = role == null ? 0 : projectRosterLimit(role);
            // Release everyone beyond the current roster limit, keeping the earliest joiners.
            roster.stream().skip(rosterLimit).toList()
                    .forEach(villagerId -> releaseProjectWorker(projectId, villagerId));
        }
    }

    private void releaseProjectWorker(String projectId, UUID villagerId) {
        LinkedHashSet<UUID> roster = projectWorkerRosters.get(projectId);
        if (roster != null) {
            roster.remove(villagerId);
        }
        removeWorker(villagerId);
        Entity entity = Bukkit.getEntity(villagerId);
        if (!(entity instanceof Villager villager) || !villager.isValid() || villager.isDead()) {
            return;
        }
        String lockedProject = villager.getPersistentDataContainer()
                .get(workerProjectKey, PersistentDataType.STRING);
        // Clears the stored lock only if it still names this project, so a villager already locked
        // to another project keeps that lock.
        if (projectId.equals(lockedProject)) {
            clearProjectWorkerLock(villager);
        }
    }

    /**
     * Lower is better: 0 for the same project, 1 for home village or no worksite, 2 for a worksite
     * elsewhere.
     */
    private int worksitePreference(UUID villagerId, String projectId, String villageId) {
        String worksite = villagerWorksites.get(villagerId);
        if (projectId.equals(worksite)) {
            return 0;
        }
        return villageId.equals(worksite) || worksite == null ? 1 : 2;
    }

    private int workerPreference(Villager villager) {
        // Jobless and nitwit villagers rank 0, ahead of villagers with a profession.
        return villager.getProfession() == Villager.Profession.NONE
                || villager.getProfession() == Villager.Profession.NITWIT ? 0 : 1;
    }

    private double distanceSquared(org.bukkit.Location first, org.bukkit.Location second) {
        if (first.getWorld() == null || second.getWorld() == null
                || !first.getWorld().equals(second.getWorld())) {
            // A missing or different world gives Double.MAX_VALUE, so such candidates sort after
            // every same-world one.
            return Double.MAX_VALUE;
        }
        double dx = first.getX() - second.getX();
        double dy = first.getY() - second.getY();
        double dz = first.getZ() - second.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    private double distanceSquared(
            org.bukkit.Location location, BlockPos position) {
        // Worlds are matched by name, because BlockPos carries only a world name.
        if (location.getWorld() == null || !location.getWorld().getName().equals(position.worldName())) {
            return Double.MAX_VALUE;
        }
        // Adding 0.5 measures to the block's centre rather than its corner.
        double dx = location.getX() - (position.x() + 0.5D);
        double dy = location.getY() - (position.y() + 0.5D);
        double dz = location.getZ() - (position.z() + 0.5D);
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Unknown villages count as not paused.
     */
    private boolean paused(String villageId) {
        return data.pausedVillages().getOrDefault(villageId, false);
    }

    public boolean isBlockedWorld(String worldName) {
        return blockedWorld(worldName);
    }

    private boolean blockedWorld(String worldName) {
        return settings.safety().blocksWorld(worldName);
    }

    /**
     * Names are normalized the same way blockedLoadedWorld normalizes its input, so the set lookup
     * matches.
     */
    private Set<String> loadedWorldNames() {
        return Bukkit.getWorlds().stream()
                .map(WorldInfo::getName)
                .map(VillageGrowthSettings::normalizeWorldName)
                .collect(java.util.stream.Collectors.toUnmodifiableSet());
    }

    static Stream<BuildProject> blockedWorldProjects(
            Collection<BuildProject> projects,
            VillageGrowthSettings.Safety safety) {
        // Cancelled projects are never reported as blocked.
        return projects.stream()
                .filter(project -> project.status() != ProjectStatus.CANCELLED)
                .filter(project -> safety.blocksWorld(project.worldName()));
    }

    /**
     * Only blocks in blocked worlds that are currently loaded are returned. Unloaded worlds are
     * left untouched.
     */
    static Stream<GrowthPlacedBlock> blockedWorldLoadedPlacedBlocks(
            Collection<GrowthPlacedBlock> placedBlocks,
            VillageGrowthSettings.Safety safety,
            Set<String> loadedWorldNames) {
        return placedBlocks.stream()
                .filter(placedBlock -> blockedLoadedWorld(
                        safety, loadedWorldNames, placedBlock.position().worldName()));
    }

    static Stream<BlockPos> blockedWorldLoadedSupports(
            Collection<BlockPos> supports,
            VillageGrowthSettings.Safety safety,
            Set<String> loadedWorldNames) {
        return supports.stream()
                .filter(position -> blockedLoadedWorld(
                        safety, loadedWorldNames, position.worldName()));
    }

    private static boolean blockedLoadedWorld(
            VillageGrowthSettings.Safety safety,
            Set<String> loadedWorldNames,
            String worldName) {
        return safety.blocksWorld(worldName)
                && loadedWorldNames.contains(VillageGrowthSettings.normalizeWorldName(worldName));
    }

    private org.bukkit.Location blockCenter(BlockPos position) {
        World world = Bukkit.getWorld(position.worldName());
        // Null when the world is not loaded.
        if (world == null) {
            return null;
        }
        return new org.bukkit.Location(world, position.x() + 0.5D, position.y() + 0.5D, position.z() + 0.5D);
    }

    private void reconcileWindowConnectionsAndNeighbors(Block block) {
        // Only a pane or bar triggers the work. Neighbours are then reconciled only if they are
        // plugin-owned windows.
        if (!connectableWindowMaterial(block.getType())) {
            return;
        }
        reconcileWindowConnections(block);
        for (BlockFace face : HORIZONTAL_FACES) {
            Block neighbor = block.getRelative(face);
            if (!pluginOwnedWindowBlock(neighbor)) {
                continue;
            }
            reconcileWindowConnections(neighbor);
        }
    }

    private boolean reconcileWindowConnections(Block block) {
        org.bukkit.block.data.BlockData blockData = block.getBlockData();
        if (!(blockData instanceof MultipleFacing facing)
                || !connectableWindowMaterial(blockData.getMaterial())) {
            return false;
        }
        boolean changed = false;
        for (BlockFace face : HORIZONTAL_FACES) {
            boolean connected = windowConnectsTo(block, face);
            if (facing.hasFace(face) == connected) {
                continue;
            }
            facing.setFace(face, connected);
            changed = true;
        }
        if (changed) {
            // Writes only when a face actually changed, and without physics, so neighbouring
            // blocks get no update from this write.
            block.setBlockData(facing, false);
        }
        return changed;
    }

    private boolean windowConnectsTo(Block block, BlockFace face) {
        Block neighbor = block.getRelative(face);
        // Plugin-placed panes and bars always join each other. Anything else joins only when its
        // face toward this block is sturdy at the centre.
        if (pluginOwnedWindowBlock(neighbor)) {
            return true;
        }
        return neighbor.getBlockData().isFaceSturdy(
                face.getOppositeFace(), org.bukkit.block.BlockSupport.CENTER);
    }

    private boolean pluginOwnedWindowBlock(Block block) {
        if (!connectableWindowMaterial(block.getType())) {
            return false;
        }
        // A recorded placement counts only while the block still matches the remembered data, so a
        // replaced or altered block is treated as foreign.
        GrowthPlacedBlock placed = data.placedBlocks().get(BlockPos.fromBlock(block));
        return placed != null
                && RememberedBlockDataMatcher.matches(
                        placed.placedBlockData(), block.getBlockData().getAsString());
    }

    private static boolean connectableWindowMaterial(Material material) {
        String name = material.name();
        // Any material whose name ends in _BARS or _PANE counts as connectable.
        return name.endsWith("_BARS") || name.endsWith("_PANE");
    }

    private void refreshNeighborPhysics(Block block) {
        for (BlockFace face : List.of(
                BlockFace.UP, BlockFace.DOWN, BlockFace.NORTH, BlockFace.SOUTH,
                BlockFace.EAST, BlockFace.WEST)) {
            Block neighbor = block.getRelative(face);
            if (neighbor.getType() != Material.WATER && neighbor.getType() != Material.LAVA) {
                continue;
            }
            // Re-setting a fluid's own data with physics on makes adjacent water or lava
            // re-evaluate its flow after this block changed.
            neighbor.setBlockData(neighbor.getBlockData(), true);
        }
    }

    private MerchantRecipe growthRecipe(VillageRecord village, String group, int shortage) {
        // Offers between 1 and 64 items, capped by the configured trade amount and the shortage.
        // For example, tradeAmount 16 with shortage 40 gives 16, tradeAmount 100 with shortage 200
        // gives 64, and shortage 0 still gives 1.
        int amount = Math.max(1, Math.min(settings.resources().tradeAmount(), Math.min(64, shortage)));
        ItemStack result = new ItemStack(Material.PAPER);
        result.editMeta(meta -> {
            meta.displayName(Component.text(settings.resources().receiptName(), NamedTextColor.GREEN));
            meta.lore(java.util.List.of(Component.text("Village: " + village.name(), NamedTextColor.GRAY)));
        });
        result.editPersistentDataContainer(container -> {
            container.set(growthTradeKey, PersistentDataType.BOOLEAN, true);
            container.set(growthVillageKey, PersistentDataType.STRING, village.id());
            container.set(growthGroupKey, PersistentDataType.STRING, group);
            container.set(growthAmountKey, PersistentDataType.INTEGER, amount);
        });
        // Zero uses so far and a 999_999 use cap make the trade effectively unlimited. No
        // experience reward, 0 villager XP and a 0 price multiplier keep the price from drifting.
        MerchantRecipe recipe = new MerchantRecipe(result, 0, 999_999, false, 0, 0F);
        recipe.addIngredient(new ItemStack(groupResolver.representative(group), amount));
        return recipe;
    }

    private List<MerchantRecipe> growthRecipes(VillageRecord village) {
        List<MerchantRecipe> recipes = new ArrayList<>();
        for (Map.Entry<String, Integer> shortage : shortages(village.id()).entrySet()) {
            // Stops at the per-villager cap. The map's iteration order decides which shortages get
            // an offer.
            if (recipes.size() >= settings.resources().maxTradesPerVillager()) {
                break;
            }
            recipes.add(growthRecipe(village, shortage.getKey(), shortage.getValue()));
        }
        return recipes;
    }

    private boolean isGrowthRecipe(MerchantRecipe recipe) {
        ItemStack result = recipe.getResult();
        Boolean marker = result.getPersistentDataContainer()
                .get(growthTradeKey, PersistentDataType.BOOLEAN);
        // A missing marker reads as null and counts as not a receipt.
        return Boolean.TRUE.equals(marker);
    }

    private void removeGrowthReceipts(Inventory inventory) {
        ItemStack[] contents = inventory.getContents();
        boolean changed = false;
        // Indexed loop because removal goes through setItem by slot. Empty slots are null.
        for (int index = 0; index < contents.length; index++) {
            ItemStack item = contents[index];
            if (item == null) {
                continue;
            }
            if (Boolean.TRUE.equals(item.getPersistentDataContainer()
                    .get(growthTradeKey, PersistentDataType.BOOLEAN))) {
                inventory.setItem(index, null);
                changed = true;
            }
        }
        // Viewers get one message per call, however many receipts were removed.
        if (changed) {
            inventory.getViewers().forEach(viewer -> viewer.sendMessage(Component.text(
                    "Village growth supplies delivered.", NamedTextColor.GREEN)));
        }
    }

    private String uniqueProjectId(String villageId, BuildReason reason, long nowMillis) {
        // Example: village "oak", reason FARM_EXPANSION and time 1000 give
        // "oak-farm-expansion-1000". Collisions get "-2", "-3" and so on.
        String base = villageId + "-" + reason.name().toLowerCase(Locale.ROOT).replace('_', '-')
                + "-" + nowMillis;
        String candidate = base;
        int suffix = 2;
        while (data.projects().containsKey(candidate)) {
            candidate = base + "-" + suffix++;
        }
        return candidate;
    }

    private String customTemplateId(String rawName) {
        if (rawName == null) {
            return "";
        }
        // Example: "  My Big House!! " becomes "my-big-house". Runs of non-alphanumerics become
        // one dash, and edge dashes are stripped. A null name gives "".
        String id = rawName.trim().toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "-");
        while (id.startsWith("-")) {
            id = id.substring(1);
        }
        while (id.endsWith("-")) {
            id = id.substring(0, id.length() - 1);
        }
        // Cuts to 63 characters, then strips again because the cut can end on a dash.
        if (id.length() > 63) {
            id = id.substring(0, 63);
            while (id.endsWith("-")) {
                id = id.substring(0, id.length() - 1);
            }
        }
        return VillageGrowthSettings.safeId(id, "");
    }

    private String customTemplateDisplayName(String rawName) {
        // Control characters are removed. A blank result falls back to "Custom Template", and
        // names are cut to 64 characters.
        String name = rawName == null ? "" : rawName.trim()
                .replaceAll("\\p{Cntrl}", "");
        if (name.isBlank()) {
            return "Custom Template";
        }
        return name.length() <= 64 ? name : name.substring(0, 64);
    }

    private record BuildSite(int originX, int originY, int originZ, Rotation rotation) {}

    private record GeneratedProjectRefresh(BuildProject project, int recoveredBlocks) {}

    private record GeneratedProjectRefreshResult(int projects, int recoveredBlocks) {}

    /**
     * An empty value carries 0, so callers must check present before using value.
     */
    private record OptionalIntY(boolean present, int value) {
        private static OptionalIntY of(int value) {
            return new OptionalIntY(true, value);
        }

        private static OptionalIntY empty() {
            return new OptionalIntY(false, 0);
        }
    }

    private record BoatRoute(org.bukkit.Location launch, org.bukkit.Location landing) {}

    private record BoatTransport(
            String villageId,
            UUID villagerUuid,
            UUID boatUuid,
            org.bukkit.Location landing,
            long createdMillis) {}

    private record WorkTarget(org.bukkit.Location location, ScaffoldRoutePhase phase) {}

    private record WorkerSelection(
            Villager villager, WorkerAssignmentDiagnostics diagnostics) {
        private static WorkerSelection selected(Villager villager) {
            return new WorkerSelection(villager, WorkerAssignmentDiagnostics.NONE);
        }

        private static WorkerSelection blocked(String reason) {
            return new WorkerSelection(null, WorkerAssignmentDiagnostics.blocked(reason));
        }
    }

    private record WorkerAssignmentResult(
            WorkerAssignment assignment, WorkerAssignmentDiagnostics diagnostics) {
        private static WorkerAssignmentResult assigned(WorkerAssignment assignment) {
            return new WorkerAssignmentResult(assignment, WorkerAssignmentDiagnostics.NONE);
        }

        private static WorkerAssignmentResult blocked(String reason) {
            return new WorkerAssignmentResult(null, WorkerAssignmentDiagnostics.blocked(reason));
        }
    }

    private record VillageWorkerCensus(
            String villageId, long createdMillis, int population, int babies,
            int adults, Map<UUID, Villager> villagers,
            List<Villager> growthCandidates, Set<UUID> homeReserved,
            Map<String, Integer> workerExclusions) {}

    private record ProjectDiagnostics(
            String projectId, String reason, String templateId,
            int steps, int matchingSteps, int physicalSteps,
            int placedBlocks, int unloadedSteps, int blockedSteps,
            int pathBacklog, int completionChecked, int completionTotal,
            String origin, int centerDistance, String currentTarget,
            String currentTargetChunkState,
            long lastProgressAgeMillis) {
        private static ProjectDiagnostics empty() {
            return new ProjectDiagnostics(
                    "-", "-", "-", 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    "-", -1, "-", "-", 0L);
        }
    }

    private record WorkerDiagnostics(String workerId, String routePhase) {
        private static WorkerDiagnostics empty() {
            return new WorkerDiagnostics("-", "-");
        }
    }

    /**
     * Uses the caller's map as is, so tryUse decrements are visible to whoever built it. Roles
     * absent from the map have a budget of 0.
     */
    private static final class RoleBudget {
        private final EnumMap<WorkerRole, Integer> remaining;

        private RoleBudget(EnumMap<WorkerRole, Integer> remaining) {
            this.remaining = remaining;
        }

        private boolean canUse(WorkerRole role) {
            return remaining.getOrDefault(role, 0) > 0;
        }

        private boolean tryUse(WorkerRole role) {
            int value = remaining.getOrDefault(role, 0);
            if (value <= 0) {
                return false;
            }
            remaining.put(role, value - 1);
            return true;
        }
    }
}
