package dev.thunder.minecraftplugins.villagegrowth;

import dev.thunder.minecraftplugins.villagegrowth.internals.VillageGrowthInternals;
import dev.thunder.minecraftplugins.villagememory.BlockPos;
import dev.thunder.minecraftplugins.villagememory.VillageMemoryApi;
import dev.thunder.minecraftplugins.villagememory.VillageRecord;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Population, capacity and recovery state is held in memory maps keyed by village id or villager
 * UUID.
 */
public final class VillageGrowthService implements VillageGrowthApi {
    private final VillageMemoryApi villageMemory;
    private VillageGrowthSettings settings;
    private VillageGrowthData data = new VillageGrowthData();
    private VillageGrowthInternals internals;
    private final Map<String, VillageWorkerCensus> censusCache = new HashMap<>();
    private final Map<String, Long> projectAutoRecoveryMillis = new HashMap<>();
    private final Map<String, WorkerAssignmentAttempt> workerAssignmentDiagnostics = new HashMap<>();
    private final Map<UUID, VillagerPopulationObservation> populationObservations = new HashMap<>();
    private final Map<String, Deque<PopulationEvent>> populationEvents = new HashMap<>();
    private final Map<String, Integer> populationDeathCounts = new HashMap<>();
    private final Map<String, Integer> populationTransformCounts = new HashMap<>();
    private final Map<String, Integer> populationRescueCounts = new HashMap<>();

    /**
     * Effective beds count planned beds as if already built.
     */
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

    /**
     * Immutable record: seen and inactive return copies that keep the first-seen time and villager
     * id.
     */
    private record VillagerPopulationObservation(
            String villageId,
            UUID villagerId,
            long firstSeenMillis,
            long lastSeenMillis,
            BlockPos lastLocation,
            boolean alive
    ) {
        VillagerPopulationObservation seen(BlockPos position, long nowMillis) {
            return new VillagerPopulationObservation(villageId, villagerId, firstSeenMillis, nowMillis, position, true);
        }

        VillagerPopulationObservation inactive(BlockPos position, long nowMillis) {
            return new VillagerPopulationObservation(villageId, villagerId, firstSeenMillis, nowMillis, position, false);
        }
    }

    private record PopulationEvent(long millis, String type, String detail) {
        String summary() {
            return type + " " + detail;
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

    /**
     * Villages in blocked worlds are left out of the listing.
     */
    public Collection<VillagePopulationStatus> populationStatuses() {
        return visibleVillages()
                .map(this::populationStatus)
                .toList();
    }

    public Optional<VillagePopulationStatus> populationStatus(String villageId) {
        return villageMemory.village(villageId)
                .filter(village -> !blockedWorld(village.worldName()))
                .map(this::populationStatus);
    }

    /**
     * Returns true only when the damage should be cancelled. Villagers outside a protected village
     * are never handled here.
     */
    public boolean handleProtectedVillagerDamage(Villager villager, Entity damager, EntityDamageEvent.DamageCause cause, double finalDamage) {
        Optional<VillageRecord> village = protectedVillageFor(villager);
        if (village.isEmpty()) {
            return false;
        }
        Entity attacker = attackingEntity(damager);
        boolean playerDamage = attacker instanceof Player;
        // Player damage is let through only for players holding the admin villager-damage
        // permission, subject to the protection rules.
        boolean adminBypass = attacker instanceof Player player
                && player.hasPermission("villagegrowth.admin.villager-damage");
        // A null attacker means environmental damage, which never counts as hostile.
        boolean hostileDamage = attacker != null && hostileVillagerThreat(attacker);
        boolean cancel = VillagerDamageProtectionRules.shouldCancel(
                true,
                adminBypass,
                playerDamage,
                hostileDamage,
                cause,
                finalDamage,
                villager.getHealth()
        );
        if (!cancel) {
            return false;
        }
        // Damage state is cleared only once cancellation is decided; damage that is let through is
        // left untouched.
        clearVillagerDamageState(villager);
        // A rescue runs only for damage that is being cancelled, and only for rescue causes or
        // when the villager stands somewhere unsafe.
        if (VillagerDamageProtectionRules.rescueCause(cause)
                || unsafeEntityLocation(villager.getLocation())) {
            rescueProtectedVillager(village.orElseThrow(), villager, cause.name().toLowerCase(Locale.ROOT));
        }
        if (hostileDamage && attacker != null) {
            handleBlockedHostileVillagerAttack(attacker, villager);
        }
        // Only blocked damage is logged; damage that is allowed to land leaves no population
        // event.
        recordPopulationEvent(village.orElseThrow().id(), "damage-blocked", shortUuid(villager.getUniqueId())
                + " cause=" + cause.name().toLowerCase(Locale.ROOT)
                + " source=" + (attacker == null ? "environment" : attacker.getType().name().toLowerCase(Locale.ROOT))
                + " at " + formatLocation(villager.getLocation()));
        return true;
    }

    public void recordVillagerDeath(Villager villager) {
        // Falls back to the last observed village, so a death outside the protected area is still
        // attributed to the village the villager was last seen in.
        Optional<VillageRecord> village = protectedVillageFor(villager)
                .or(() -> observedVillage(villager.getUniqueId()));
        if (village.isEmpty()) {
            return;
        }
        String villageId = village.orElseThrow().id();
        populationDeathCounts.merge(villageId, 1, Integer::sum);
        Location location = villager.getLocation();
        EntityDamageEvent damage = villager.getLastDamageCause();
        String cause = damage == null ? "unknown" : damage.getCause().name().toLowerCase(Locale.ROOT);
        // Only villagers that already have an observation are marked inactive. The death is still
        // counted and logged when no observation exists.
        populationObservations.computeIfPresent(
                villager.getUniqueId(),
                (id, observation) -> observation.inactive(BlockPos.fromLocation(location), System.currentTimeMillis())
        );
        recordPopulationEvent(villageId, "death", shortUuid(villager.getUniqueId())
                + " cause=" + cause
                + " at " + formatLocation(location));
    }

    public void recordVillagerTransform(Villager villager, EntityTransformEvent.TransformReason reason) {
        Optional<VillageRecord> village = protectedVillageFor(villager)
                .or(() -> observedVillage(villager.getUniqueId()));
        if (village.isEmpty()) {
            return;
        }
        String villageId = village.orElseThrow().id();
        populationTransformCounts.merge(villageId, 1, Integer::sum);
        Location location = villager.getLocation();
        populationObservations.computeIfPresent(
                villager.getUniqueId(),
                (id, observation) -> observation.inactive(BlockPos.fromLocation(location), System.currentTimeMillis())
        );
        recordPopulationEvent(villageId, "transform", shortUuid(villager.getUniqueId())
                + " reason=" + reason.name().toLowerCase(Locale.ROOT)
                + " at " + formatLocation(location));
    }

    private Stream<VillageRecord> visibleVillages() {
        return villageMemory.villages().stream()
                .filter(village -> !blockedWorld(village.worldName()));
    }

    private VillagePopulationStatus populationStatus(VillageRecord village) {
        VillageWorkerCensus census = workerCensus(village);
        VillageMetrics metrics = metrics(village);
        Set<UUID> loaded = census.villagers().keySet();
        // Counts observations still marked alive, including villagers whose chunks are not loaded.
        int lastSeen = (int) populationObservations.values().stream()
                .filter(observation -> observation.villageId().equals(village.id()))
                .filter(VillagerPopulationObservation::alive)
                .count();
        // Villagers still marked alive but not present among the loaded entities.
        int missing = (int) populationObservations.values().stream()
                .filter(observation -> observation.villageId().equals(village.id()))
                .filter(VillagerPopulationObservation::alive)
                .filter(observation -> !loaded.contains(observation.villagerId()))
                .count();
        // The newest five events come first. The default empty deque is not stored, so reading a
        // status never creates an entry.
        List<String> recentEvents = populationEvents.getOrDefault(village.id(), new ArrayDeque<>()).stream()
                .sorted(Comparator.comparingLong(PopulationEvent::millis).reversed())
                .limit(5)
                .map(PopulationEvent::summary)
                .toList();
        // The observed population is never reported below the loaded count, because unloaded
        // villagers still marked alive add to it.
        return new VillagePopulationStatus(
                village.id(),
                village.worldName(),
                census.population(),
                Math.max(census.population(), lastSeen),
                missing,
                populationDeathCounts.getOrDefault(village.id(), 0),
                populationTransformCounts.getOrDefault(village.id(), 0),
                populationRescueCounts.getOrDefault(village.id(), 0),
                census.babies(),
                metrics.beds(),
                metrics.effectiveBeds(),
                breedingReadyAdults(census),
                breedingFoodItems(village.id(), census),
                populationBlockers(village, census, metrics),
                recentEvents
        );
    }

    private List<String> populationBlockers(VillageRecord village, VillageWorkerCensus census, VillageMetrics metrics) {
        List<String> blockers = new ArrayList<>();
        // Growth can be paused in this service or on the village record itself; either one blocks.
        if (paused(village.id()) || village.paused()) {
            blockers.add("paused");
        }
        if (blockedWorld(village.worldName())) {
            blockers.add("world-blocked");
        }
        // Only adults in the loaded census count here; unloaded villagers still marked alive do
        // not.
        if (census.adults() < 2) {
            blockers.add("fewer-than-two-loaded-adults");
        }
        // With 4 effective beds and 4 villagers there is no free bed; at least one bed more than
        // the population is needed.
        if (metrics.effectiveBeds() <= census.population()) {
            blockers.add("no-free-beds");
        }
        if (census.babies() > 0) {
            blockers.add("baby-already-present");
        }
        // Food counts as insufficient only when both conditions hold: fewer than two adults
        // already carry enough food, and the total food (warehouse, stockpile and carried) is
        // below twice the bread threshold.
        if (breedingReadyAdults(census) < 2
                && breedingFoodItems(village.id(), census) < VillagerBreedingFoodRules.threshold(Material.BREAD) * 2) {
            blockers.add("insufficient-breeding-food");
        }
        if (!data.warehouses().containsKey(village.id())) {
            blockers.add("warehouse-missing");
        }
        // A single "-" stands for "no blockers", so the list is never empty.
        if (blockers.isEmpty()) {
            blockers.add("-");
        }
        return List.copyOf(blockers);
    }

    private int breedingReadyAdults(VillageWorkerCensus census) {
        int ready = 0;
        for (Villager villager : census.villagers().values()) {
            if (villager.isAdult()
                    && VillagerBreedingFoodRules.ready(breedingFoodCarried(villager))) {
                ready++;
            }
        }
        return ready;
    }

    private int breedingFoodItems(String villageId, VillageWorkerCensus census) {
        int total = warehouseBreedingFoodItems(villageId);
        for (Villager villager : census.villagers().values()) {
            total += breedingFoodCarried(villager).values().stream()
                    .mapToInt(Integer::intValue)
                    .sum();
        }
        return total;
    }

    private int warehouseBreedingFoodItems(String villageId) {
        int total = virtualBreedingFoodItems(villageId);
        for (Inventory inventory : warehouseInventories(villageId)) {
            for (ItemStack item : inventory.getContents()) {
                if (item != null && VillagerBreedingFoodRules.breedingFood(item.getType())) {
                    // Negative stack amounts count as zero.
                    total += Math.max(0, item.getAmount());
                }
            }
        }
        return total;
    }

    // Breeding food held in the stockpile of the resource group that bread belongs to.
    private int virtualBreedingFoodItems(String villageId) {
        Optional<String> group = configuredResourceGroup(Material.BREAD);
        if (group.isEmpty()) {
            return 0;
        }
        Material representative = settings.resources().groupRepresentatives().get(group.orElseThrow());
        if (!VillagerBreedingFoodRules.breedingFood(representative)) {
            return 0;
        }
        if (settings.resources().mode() == ResourceMode.INFINITE) {
            // Infinite mode reports exactly twice the bread threshold. That is just enough to keep
            // the insufficient-breeding-food blocker off, because that check uses a strict
            // less-than.
            return VillagerBreedingFoodRules.threshold(Material.BREAD) * 2;
        }
        // A negative stockpile entry counts as zero.
        return Math.max(0, data.stockpile(villageId).getOrDefault(group.orElseThrow(), 0));
    }

    private Map<Material, Integer> breedingFoodCarried(Villager villager) {
        Map<Material, Integer> food = new EnumMap<>(Material.class);
        for (VillageGrowthInternals.VillagerInventorySlot slot : internals.villagerInventory(villager)) {
            ItemStack item = slot.item();
            if (item != null && VillagerBreedingFoodRules.breedingFood(item.getType())) {
                food.merge(item.getType(), Math.max(0, item.getAmount()), Integer::sum);
            }
        }
        return food;
    }

    private void recordPopulationSeen(String villageId, Villager villager, long nowMillis) {
        BlockPos position = BlockPos.fromLocation(villager.getLocation());
        populationObservations.compute(
                villager.getUniqueId(),
                (id, previous) -> {
                    // The first-seen time is kept only while the villager stays in the same
                    // village. If it turns up under another village id, a fresh observation
                    // replaces the old one.
                    if (previous != null && previous.villageId().equals(villageId)) {
                        return previous.seen(position, nowMillis);
                    }
                    return new VillagerPopulationObservation(villageId, villager.getUniqueId(), nowMillis, nowMillis, position, true);
                }
        );
    }

    // Keeps only the 20 most recent events per village.
    private void recordPopulationEvent(String villageId, String type, String detail) {
        Deque<PopulationEvent> events = populationEvents.computeIfAbsent(villageId, ignored -> new ArrayDeque<>());
        events.addLast(new PopulationEvent(System.currentTimeMillis(), type, detail));
        // Oldest events are dropped first, so each village keeps at most 20.
        while (events.size() > 20) {
            events.removeFirst();
        }
    }

    private Optional<VillageRecord> observedVillage(UUID villagerId) {
        VillagerPopulationObservation observation = populationObservations.get(villagerId);
        if (observation == null) {
            return Optional.empty();
        }
        return villageMemory.village(observation.villageId());
    }

    private boolean belowBedCapacity(VillageRecord village, VillageWorkerCensus census) {
        return belowBedCapacity(village, census.population());
    }

    private boolean belowBedCapacity(VillageRecord village, int loadedPopulation) {
        VillageCapacitySnapshot capacity = capacity(village);
        return capacityExceedsPopulation(
                capacity.realBeds(),
                capacity.plannedBeds(),
                loadedPopulation,
                lastSeenPopulation(village.id())
        );
    }

    private VillageGrowthSummary summary(VillageRecord village) {
        VillageCapacitySnapshot capacity = capacity(village);
        return new VillageGrowthSummary(
                village.id(),
                village.worldName(),
                village.centerX(),
                village.centerY(),
                village.centerZ(),
                lightweightPopulation(village.id()),
                capacity.realBeds(),
                capacity.realProfessions().size(),
                completedHouseBuildings(village.id()),
                completedBuildings(village.id()),
                capacity.activeProjects(),
                capacity.queuedProjects(),
                paused(village.id())
        );
    }

    // Population estimate from the cached census and observations, without a fresh census.
    private int lightweightPopulation(String villageId) {
        // Without a cached census, the loaded population counts as zero and the estimate rests on
        // observations alone.
        VillageWorkerCensus cached = censusCache.get(villageId);
        int loadedPopulation = cached == null ? 0 : cached.population();
        return Math.max(loadedPopulation, lastSeenPopulation(villageId));
    }

    private int lastSeenPopulation(String villageId) {
        return (int) populationObservations.values().stream()
                .filter(observation -> observation.villageId().equals(villageId))
                .filter(VillagerPopulationObservation::alive)
                .count();
    }

    /**
     * Negative inputs count as zero, and beds must strictly exceed the larger of the two
     * population figures. Example: 3 real beds and 2 planned beds against 4 loaded and 6 last-seen
     * villagers gives 5 > 6, so there is no spare capacity.
     */
    static boolean capacityExceedsPopulation(int realBeds, int plannedBeds, int loadedPopulation, int lastSeenPopulation) {
        return Math.max(0, realBeds) + Math.max(0, plannedBeds)
                > Math.max(Math.max(0, loadedPopulation), Math.max(0, lastSeenPopulation));
    }

    public Optional<RecoveryResult> recoverVillage(String villageId, boolean hard) {
        Optional<VillageRecord> village = villageMemory.village(villageId);
        if (village.isEmpty()) {
            return Optional.empty();
        }
        VillageRecord record = village.orElseThrow();
        // In a hard recovery, all active workers are counted before clearVillageWorkers removes
        // them, so the count reflects what was dropped. In a soft recovery, only the invalid
        // workers it clears are counted.
        int clearedWorkers = hard ? activeWorkerCount(record.id()) : clearInvalidVillageWorkers(record.id());
        if (hard) {
            clearVillageWorkers(record.id());
        }
        int clearedLocks = clearLoadedProjectWorkerLocks(record, hard);
        int clearedDanger = clearGrowthDangerCooldowns(record, hard);
        int clearedRoutes = clearGrowthRouteCooldowns(record);
        int clearedHandoffs = clearGrowthHandoffCooldowns(record);
        int clearedBlockers = clearGrowthBlockers(record, hard) + clearGrowthTargetRetries(record, hard);
        int clearedShelters = clearGrowthShelters(record, hard);
        int clearedLogistics = clearGrowthLogistics(record, hard);
        int refreshed = refreshActiveProjectRuntime(record.id());
        // Dropping the cached census forces the next census of this village to be rebuilt from
        // loaded entities.
        censusCache.remove(record.id());
        // Diagnostic keys start with the village id followed by "|". Matching on that prefix
        // avoids removing entries for another village whose id merely starts with this one.
        workerAssignmentDiagnostics.keySet().removeIf(key -> key.startsWith(record.id() + "|"));
        // Active projects get a fresh auto-recovery timestamp, measured from this manual recovery.
        projects(record.id()).stream()
                .filter(project -> activeProjectStatus(project.status()))
                .forEach(project -> projectAutoRecoveryMillis.put(project.id(), System.currentTimeMillis()));
        // The reason is read after every cooldown, lock and cache has been cleared, so it
        // describes the state after recovery.
        String reason = status(record.id())
                .map(VillageGrowthStatus::noWorkReason)
                .orElse("unknown-village");
        return Optional.of(new RecoveryResult(
                record.id(),
                hard,
                clearedWorkers,
                clearedLocks,
                clearedDanger,
                clearedRoutes,
                clearedHandoffs,
                clearedBlockers,
                clearedShelters,
                clearedLogistics,
                refreshed,
                reason
        ));
    }

    @Override
    public Optional<Location> warehouseAccessLocation(String villageId) {
        // Empty when warehouseLocation yields null for this village's warehouse entry.
        return Optional.ofNullable(warehouseLocation(data.warehouses().get(villageId)));
    }

    @Override
    public Collection<Location> warehouseContainerLocations(String villageId) {
        VillageWarehouse warehouse = data.warehouses().get(villageId);
        if (warehouse == null) {
            return List.of();
        }
        // Containers whose world is not loaded or does not exist are left out, not returned with a
        // null world.
        return warehouse.containers().stream()
                .map(position -> {
                    World world = Bukkit.getWorld(position.worldName());
                    if (world == null) {
                        return null;
                    }
                    return new Location(world, position.x(), position.y(), position.z());
                })
                .filter(Objects::nonNull)
                .toList();
    }

    public Optional<VillageRecord> villageRecord(String villageId) {
        return villageMemory.village(villageId);
    }

    public boolean containsVillagePosition(String villageId, BlockPos position) {
        return villageMemory.containsVillagePosition(villageId, position);
    }

    // Finds the village of the nearest non-cancelled project whose worksite contains the location.
    private Optional<VillageRecord> projectVillageAt(Location location) {
        // A location without a world cannot match any project.
        if (location.getWorld() == null) {
            return Optional.empty();
        }
        if (blockedWorld(location.getWorld().getName())) {
            return Optional.empty();
        }
        BlockPos position = BlockPos.fromLocation(location);
        // Cancelled projects are excluded, but completed ones still match. When several worksites
        // contain the position, the project whose active-part center is nearest by squared
        // distance wins.
        return data.projects().values().stream()
                .filter(project -> project.status() != ProjectStatus.CANCELLED)
                .filter(project -> project.worldName().equals(position.worldName()))
                .filter(project -> !blockedWorld(project.worldName()))
                .filter(project -> GrowthWorksiteParts.contains(
                        project,
                        position,
                        settings.building().worksites().partRadiusBlocks(),
                        settings.building().worksites().verticalRadiusBlocks()
                ))
                .min(Comparator.comparingLong(project -> GrowthWorksiteParts.active(
                        project,
                        settings.building().worksites().partRadiusBlocks(),
                        settings.building().worksites().verticalRadiusBlocks()
                ).center().distanceSquared(position.x(), position.y(), position.z())))
                .flatMap(project -> villageMemory.village(project.villageId()));
    }

    private void registerKnownProjectVillageParts() {
        if (!settings.building().worksites().registerVillageParts()) {
            return;
        }
        for (BuildProject project : data.projects().values()) {
            if (project.status() == ProjectStatus.CANCELLED) {
                continue;
            }
            // Completed projects register their completed part and all other non-cancelled
            // projects their active part. Nothing is registered when the setting is off.
            registerProjectVillagePart(project, project.status() == ProjectStatus.COMPLETED);
        }
    }

    private void registerProjectVillagePart(BuildProject project, boolean completed) {
        if (!settings.building().worksites().registerVillageParts()) {
            return;
        }
        GrowthWorksiteParts.Registration registration = completed
                ? GrowthWorksiteParts.completed(project, settings.building().worksites().partRadiusBlocks(), settings.building().worksites().verticalRadiusBlocks())
                : GrowthWorksiteParts.active(project, settings.building().worksites().partRadiusBlocks(), settings.building().worksites().verticalRadiusBlocks());
        villageMemory.upsertExternalVillagePart(
                project.villageId(),
                registration.externalId(),
                registration.center(),
                registration.radius(),
                registration.verticalRadius(),
                registration.source()
        );
    }

    // Removes both the active and the completed registration of the project.
    private void removeProjectVillagePart(BuildProject project) {
        if (!settings.building().worksites().registerVillageParts()) {
            return;
        }
        GrowthWorksiteParts.Registration activeRegistration = GrowthWorksiteParts.active(
                project,
                settings.building().worksites().partRadiusBlocks(),
                settings.building().worksites().verticalRadiusBlocks()
        );
        villageMemory.removeExternalVillagePart(project.villageId(), activeRegistration.externalId(), activeRegistration.source());
        GrowthWorksiteParts.Registration completedRegistration = GrowthWorksiteParts.completed(
                project,
                settings.building().worksites().partRadiusBlocks(),
                settings.building().worksites().verticalRadiusBlocks()
        );
        villageMemory.removeExternalVillagePart(project.villageId(), completedRegistration.externalId(), completedRegistration.source());
    }

    @Override
    public Collection<GrowthTemplate> templates(String villageId) {
        // Custom templates are offered to every village; the rest only to the village they belong
        // to.
        return data.templates().values().stream()
                .filter(template -> template.custom() || template.villageId().equals(villageId))
                .sorted(Comparator.comparing(GrowthTemplate::id))
                .toList();
    }

    public Collection<GrowthTemplate> allTemplates() {
        return data.templates().values().stream()
                .sorted(Comparator.comparing(GrowthTemplate::id))
                .toList();
    }

    @Override
    public Collection<BuildProject> projects(String villageId) {
        // Only active statuses in visible worlds are returned, oldest first.
        return data.projects().values().stream()
                .filter(project -> project.villageId().equals(villageId))
                .filter(project -> !blockedWorld(project.worldName()))
                .filter(project -> activeProjectStatus(project.status()))
                .sorted(Comparator.comparing(BuildProject::createdMillis))
                .toList();
    }

    public Collection<BuildProject> allProjects() {
        return data.projects().values().stream()
                .filter(project -> !blockedWorld(project.worldName()))
                .filter(project -> activeProjectStatus(project.status()))
                .sorted(Comparator.comparing(BuildProject::createdMillis))
                .toList();
    }

    @Override
    public Map<String, Integer> resources(String villageId) {
        // Stockpile and warehouse counts are summed per resource group. The returned map is
        // unmodifiable and has no defined iteration order.
        Map<String, Integer> resources = new LinkedHashMap<>(data.stockpile(villageId));
        warehouseResourceCounts(villageId).forEach((group, amount) -> resources.merge(group, amount, Integer::sum));
        return Map.copyOf(resources);
    }

    @Override
    public Map<String, Integer> shortages(String villageId) {
        // Infinite mode never reports shortages, whatever the projects need.
        if (settings.resources().mode() == ResourceMode.INFINITE) {
            return Map.of();
        }
        Map<String, Integer> needed = neededResources(villageId);
        Map<String, Integer> stock = resources(villageId);
        Map<String, Integer> shortages = new LinkedHashMap<>();
        needed.forEach((group, amount) -> {
            // Groups missing from stock count as zero, and only positive gaps are kept. Example:
            // 10 needed with 4 in stock gives a shortage of 6.
            int missing = amount - stock.getOrDefault(group, 0);
            if (missing > 0) {
                shortages.put(group, missing);
            }
        });
        return shortages;
    }
}
