package dev.thunder.minecraftplugins.villagegrowth;

import dev.thunder.minecraftplugins.common.chunk.ChunkKey;
import dev.thunder.minecraftplugins.common.chunk.PluginChunkTicketManager;
import dev.thunder.minecraftplugins.villagememory.BlockPos;
import dev.thunder.minecraftplugins.villagememory.RememberedBlock;
import dev.thunder.minecraftplugins.villagememory.RememberedBlockDataMatcher;
import dev.thunder.minecraftplugins.villagememory.SnapshotBlockClassifier;
import dev.thunder.minecraftplugins.villagememory.VillageMemoryApi;
import dev.thunder.minecraftplugins.villagememory.VillageRecord;
import java.util.Comparator;
import java.util.HashMap;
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
import org.bukkit.entity.Villager;

/**
 * All state lives in unsynchronized HashMaps, so every call must come from a single thread.
 */
public final class VillageGrowthService implements VillageGrowthApi {
    private final VillageMemoryApi villageMemory;
    private final PluginChunkTicketManager chunkTicketManager;
    private VillageGrowthData data = new VillageGrowthData();
    private final Map<UUID, WorkerAssignment> workers = new HashMap<>();
    private final Map<UUID, WorkerProgressWatch> workerProgressWatches = new HashMap<>();
    private final Map<BlockPos, Integer> targetRetryCounts = new HashMap<>();
    private final Map<BlockPos, Long> targetRetrySkipUntil = new HashMap<>();
    private final Map<BlockPos, WorkerBlockerStatus> targetBlockerStatuses = new HashMap<>();
    private final Map<String, GrowthBlockingDamageSnapshot> growthBlockingDamageCache = new HashMap<>();
    private final Map<String, VillageMetricsSnapshot> metricsCache = new HashMap<>();
    private final Map<String, WorkerAssignmentAttempt> workerAssignmentDiagnostics = new HashMap<>();
    private final Map<String, String> planningBlockers = new HashMap<>();

    private record GrowthBlockingDamageSnapshot(boolean pause, long createdMillis) {
    }

    private record VillageMetricsSnapshot(VillageMetrics metrics, long createdMillis) {
    }

    private record WorkerAssignmentAttempt(String reason, int candidates, int activeWorkers, long millis) {
    }

    private record VillageWorkerCensus(String villageId, long createdMillis, int population, int babies, int adults, Map<UUID, Villager> villagers, List<Villager> growthCandidates, Set<UUID> homeReserved, Map<String, Integer> workerExclusions) {
    }

    /**
     * "-" marks an absent text value. A centerDistance of -1 means the village record was not
     * found.
     */
    private record ProjectDiagnostics(String projectId, String reason, String templateId, int steps, int matchingSteps, int physicalSteps, int placedBlocks, int unloadedSteps, int blockedSteps, int pathBacklog, int completionChecked, int completionTotal, String origin, int centerDistance, String currentTarget, String currentTargetChunkState, long lastProgressAgeMillis) {
        private static ProjectDiagnostics empty() {
            return new ProjectDiagnostics("-", "-", "-", 0, 0, 0, 0, 0, 0, 0, 0, 0, "-", -1, "-", "-", 0L);
        }
    }

    private record WorkerDiagnostics(String workerId, String routePhase) {
        private static WorkerDiagnostics empty() {
            return new WorkerDiagnostics("-", "-");
        }
    }

    /**
     * Returns "-" when there is no worker and "no-watch" unless both the assignment and its
     * progress watch exist.
     */
    private String workerWatchdogStatus(WorkerDiagnostics diagnostics) {
        if ("-".equals(diagnostics.workerId())) {
            return "-";
        }
        UUID villagerId;
        try {
            villagerId = UUID.fromString(diagnostics.workerId());
        } catch (IllegalArgumentException exception) {
            return "invalid-worker-id";
        }
        WorkerAssignment assignment = workers.get(villagerId);
        WorkerProgressWatch watch = workerProgressWatches.get(villagerId);
        if (assignment == null || watch == null) {
            return "no-watch";
        }
        long now = System.currentTimeMillis();
        // The ages are clamped at zero so a clock step backwards never shows a negative duration.
        long targetAge = Math.max(0L, now - watch.targetAssignedMillis());
        long noPlacementAge = Math.max(0L, now - watch.lastProgressMillis());
        long approachIdle = Math.max(0L, now - watch.lastApproachProgressMillis());
        // This reads 0 when the target has no skip entry or its skip has passed.
        long skipRemaining = Math.max(0L, targetRetrySkipUntil.getOrDefault(assignment.target(), 0L) - now);
        // A non-finite last distance is reported as -1.00.
        double distance = Double.isFinite(watch.lastDistanceSquared()) ? Math.sqrt(Math.max(0.0D, watch.lastDistanceSquared())) : -1.0D;
        return "targetAge=" + targetAge + "ms"
                + " noPlacement=" + noPlacementAge + "ms"
                + " approachIdle=" + approachIdle + "ms"
                + " distance=" + String.format(Locale.ROOT, "%.2f", distance)
                + " target=" + assignment.target().x() + "," + assignment.target().y() + "," + assignment.target().z()
                + " work=" + watch.workTarget()
                + " path=" + watch.lastPathResult()
                + " placement=" + watch.lastPlacementResult()
                + " retries=" + targetRetryCounts.getOrDefault(assignment.target(), 0)
                + " skipMs=" + skipRemaining;
    }

    private String workerBlockerStatus(VillageRecord village, String projectId) {
        long now = System.currentTimeMillis();
        // Exactly one blocker is reported. The lowest reason ordinal wins, and ties break on x,
        // then y, then z, so the choice does not depend on HashMap iteration order. A project id
        // of "-" matches blockers from any project.
        return targetBlockerStatuses.entrySet().stream()
                .filter(entry -> entry.getValue().active(now))
                .filter(entry -> villageMemory.containsVillagePosition(village.id(), entry.getKey()))
                .filter(entry -> "-".equals(projectId) || projectContainsTarget(projectId, entry.getKey()))
                .min(Comparator.comparing((Map.Entry<BlockPos, WorkerBlockerStatus> entry) -> entry.getValue().reason().ordinal())
                        .thenComparing(entry -> entry.getKey().x())
                        .thenComparing(entry -> entry.getKey().y())
                        .thenComparing(entry -> entry.getKey().z()))
                .map(entry -> formatWorkerBlocker(entry.getKey(), entry.getValue(), now))
                .orElse("-");
    }

    /**
     * Uses the same filters as workerBlockerStatus, so the count and the reported blocker describe
     * the same set. Change both together.
     */
    private int activeProjectBlockerCount(VillageRecord village, String projectId, long nowMillis) {
        return (int) targetBlockerStatuses.entrySet().stream()
                .filter(entry -> entry.getValue().active(nowMillis))
                .filter(entry -> villageMemory.containsVillagePosition(village.id(), entry.getKey()))
                .filter(entry -> "-".equals(projectId) || projectContainsTarget(projectId, entry.getKey()))
                .count();
    }

    private boolean projectContainsTarget(String projectId, BlockPos position) {
        BuildProject project = data.projects().get(projectId);
        return project != null && project.steps().stream().anyMatch(step -> step.position().equals(position));
    }

    private String formatWorkerBlocker(BlockPos position, WorkerBlockerStatus status, long nowMillis) {
        String material = data.projects().values().stream()
                .flatMap(project -> project.steps().stream())
                .filter(step -> step.position().equals(position))
                .map(BuildStep::materialKey)
                .findFirst()
                .orElse("unknown");
        // Rounds the remaining cooldown up to whole seconds: 1500 ms left shows 2s and 1 ms left
        // shows 1s. An expired cooldown gives a negative or zero quotient, so the clamp shows 0s.
        long remainingSeconds = Math.max(0L, (status.cooldownUntilMillis() - nowMillis + 999L) / 1000L);
        return status.reason().label()
                + " " + material + "@" + position.x() + "," + position.y() + "," + position.z()
                + " cooldown=" + remainingSeconds + "s"
                + " last-worker=" + shortUuid(status.lastWorkerId())
                + " handoffs=" + status.handoffs();
    }

    private String shortUuid(UUID uuid) {
        if (uuid == null) {
            return "-";
        }
        String value = uuid.toString();
        // Keeps the first 8 characters of the UUID string, which is its first hex group.
        return value.substring(0, Math.min(8, value.length()));
    }

    private String formatLocation(Location location) {
        if (location == null || location.getWorld() == null) {
            return "-";
        }
        return location.getWorld().getName()
                + "@" + location.getBlockX()
                + "," + location.getBlockY()
                + "," + location.getBlockZ();
    }

    private ProjectDiagnostics projectDiagnostics(String villageId) {
        BuildProject project = focusedProject(projects(villageId).stream().toList()).orElse(null);
        if (project == null) {
            return ProjectDiagnostics.empty();
        }
        int matching = 0;
        int unloaded = 0;
        int blocked = 0;
        int pathBacklog = 0;
        int physicalSteps = 0;
        String target = "-";
        String targetChunkState = "-";
        for (BuildStep step : project.steps()) {
            PlacementState state = placementState(step);
            if (physicalBuildStep(step)) {
                physicalSteps++;
            }
            if (state == PlacementState.MATCHING) {
                matching++;
            } else if (state == PlacementState.UNLOADED) {
                unloaded++;
            } else if (state == PlacementState.BLOCKED) {
                blocked++;
            }
            if (GrowthStepRules.fastLanePathStep(step) && state != PlacementState.MATCHING) {
                pathBacklog++;
            }
            // The reported target is the first non-matching step in step order.
            if ("-".equals(target) && state != PlacementState.MATCHING) {
                target = step.materialKey() + "@" + step.position().x() + "," + step.position().y() + "," + step.position().z() + " " + state;
                targetChunkState = chunkLoadState(step.position());
            }
        }
        int placedBlocks = placedBlockCount(project);
        ProjectRuntimeIndex index = runtimeIndex(project);
        return new ProjectDiagnostics(project.id(), project.reason().name(), project.templateId(), project.steps().size(), matching, physicalSteps, placedBlocks, unloaded, blocked, pathBacklog, index.completionCheckedInPass(), index.completionTotalSteps(), project.originX() + "," + project.originY() + "," + project.originZ(), projectCenterDistance(villageId, project), target, targetChunkState, Math.max(0L, System.currentTimeMillis() - project.updatedMillis()));
    }

    private boolean physicalBuildStep(BuildStep step) {
        return ProjectProgressRules.physicalBuildStep(step);
    }

    /**
     * Counts only physical blocks that are still present in the world.
     */
    private int placedBlockCount(BuildProject project) {
        return ProjectProgressRules.countCurrentPhysicalPlacedBlocks(
                project,
                data.placedBlocks().values(),
                this::placedBlockStillPresent
        );
    }

    private int placedBlockRecordCount(String projectId) {
        // Counts every stored record for the project, including blocks that are no longer present.
        return (int) data.placedBlocks().values().stream().filter(block -> block.projectId().equals(projectId)).count();
    }

    private int projectCenterDistance(String villageId, BuildProject project) {
        Optional<VillageRecord> village = villageMemory.village(villageId);
        if (village.isEmpty()) {
            return -1;
        }
        GrowthTemplate template = data.templates().get(project.templateId());
        // The center is the origin plus half the rotated footprint, using integer division, so a
        // size of 7 adds 3. Without a template, the origin is used as is.
        int projectCenterX = template == null ? project.originX() : project.originX() + project.rotation().rotatedSizeX(template.sizeX(), template.sizeZ()) / 2;
        int projectCenterZ = template == null ? project.originZ() : project.originZ() + project.rotation().rotatedSizeZ(template.sizeX(), template.sizeZ()) / 2;
        int dx = projectCenterX - village.get().centerX();
        int dz = projectCenterZ - village.get().centerZ();
        // Squares are taken in double so large coordinate gaps cannot overflow int. For example,
        // dx = 3 and dz = 4 gives 5.
        return (int) Math.round(Math.sqrt((double) dx * dx + (double) dz * dz));
    }

    private String chunkLoadState(BlockPos position) {
        World world = Bukkit.getWorld(position.worldName());
        if (world == null) {
            return "world-missing";
        }
        ChunkKey key = chunkKey(position);
        // Shifting by 4 turns a block coordinate into a chunk coordinate and rounds toward
        // negative infinity. So x = -1 maps to chunk -1, where dividing by 16 would give 0.
        boolean loaded = world.isChunkLoaded(position.x() >> 4, position.z() >> 4);
        if (loaded) {
            // Returns one of the loaded/unloaded states combined with whether this plugin holds a
            // ticket for the chunk.
            return chunkTicketManager.ticketed(key) ? "loaded-ticketed" : "loaded";
        }
        return chunkTicketManager.ticketed(key) ? "unloaded-ticketed" : "unloaded-not-ticketed";
    }

    /**
     * The first matching condition decides the reason. A paused village or a blocked world
     * outranks damage, project, and worker state, so reorder these checks with care.
     */
    private String noWorkReason(VillageRecord village, VillageWorkerCensus census, ProjectDiagnostics projectDiagnostics, WorkerDiagnostics workerDiagnostics) {
        if (paused(village.id())) {
            return "village-paused";
        }
        if (blockedWorld(village.worldName())) {
            return "world-blocked";
        }
        Map<String, Integer> blockingDamage = villageMemory.growthBlockingDamageSummary(village.id(), 1);
        if (!blockingDamage.isEmpty()) {
            if (growthBlockingDamageShouldPause(village)) {
                return "paused-by-villagememory-repair " + blockingDamage + " repair=" + villageMemory.activeRepairStatus(village.id());
            }
            return "continuing-after-stale-villagememory-blocker " + blockingDamage;
        }
        if ("-".equals(projectDiagnostics.projectId())) {
            String planningBlocker = planningBlockerStatus(village.id());
            return "-".equals(planningBlocker) ? "no-active-project" : "no-active-project planning-blocker=" + planningBlocker;
        }
        String assignmentStatus = workerAssignmentStatus(village.id(), projectDiagnostics.projectId());
        // While a worker exists, an assignment reason is shown only when it is something other
        // than "worker-assigned".
        if (!"-".equals(workerDiagnostics.workerId())) {
            return !"-".equals(assignmentStatus) && !"worker-assigned".equals(assignmentStatus)
                    ? assignmentStatus : "worker-active";
        }
        // Unloaded steps only explain idleness while the project still has steps that do not
        // match.
        if (projectDiagnostics.unloadedSteps() > 0 && projectDiagnostics.matchingSteps() < projectDiagnostics.steps()) {
            return "waiting-for-loaded-target " + projectDiagnostics.currentTargetChunkState();
        }
        if (census.growthCandidates().isEmpty()) {
            return "no-loaded-worker-candidate";
        }
        BuildProject project = data.projects().get(projectDiagnostics.projectId());
        if (project != null) {
            String resourceShortage = resourceShortageDiagnostic(project);
            // "no-build-step" means there is no shortage to report, so the checks below still
            // apply.
            if (!"no-build-step".equals(resourceShortage)) {
                return resourceShortage;
            }
        }
        if (!"-".equals(assignmentStatus)) {
            return "worker-assigned".equals(assignmentStatus) ? "awaiting-worker-assignment" : assignmentStatus;
        }
        if (projectDiagnostics.blockedSteps() > 0) {
            return "blocked-target";
        }
        return "awaiting-worker-assignment";
    }

    private boolean growthBlockingDamageShouldPause(VillageRecord village) {
        long now = System.currentTimeMillis();
        GrowthBlockingDamageSnapshot cached = growthBlockingDamageCache.get(village.id());
        // The pause decision is reused for up to 5000 ms inclusive, so a change in village memory
        // can take that long to show.
        if (cached != null && now - cached.createdMillis() <= 5000L) {
            return cached.pause();
        }
        boolean pause = computeGrowthBlockingDamageShouldPause(village, now);
        growthBlockingDamageCache.put(village.id(), new GrowthBlockingDamageSnapshot(pause, now));
        return pause;
    }

    /**
     * The checks run in a fixed order and the first decisive one wins. Memory-side damage pauses
     * growth only when it is not inside the focused project, no grace or stale-repair rule lets
     * growth continue, and there is a shortage, an active repair, no focused project, or a focused
     * project updated in the last 60000 ms.
     */
    private boolean computeGrowthBlockingDamageShouldPause(VillageRecord village, long now) {
        if (villageMemory.growthBlockingDamagedBlockCount(village.id()) <= 0) {
            return false;
        }
        BuildProject focused = focusedProject(projects(village.id()).stream().toList()).orElse(null);
        if (focused != null && activeProjectCoversGrowthBlockingDamage(village, focused)) {
            return false;
        }
        // The 60000 ms grace and the 120000 ms stale limit below are the only thresholds passed to
        // the recovery rules.
        if (repairPriorityGraceElapsed(focused)) {
            return false;
        }
        if (staleVillageMemoryRepairBlocker(village, focused)) {
            return false;
        }
        if (!villageMemory.shortages(village.id()).isEmpty()) {
            return true;
        }
        if (!"-".equals(villageMemory.activeRepairStatus(village.id()))) {
            return true;
        }
        if (focused == null) {
            return true;
        }
        return now - focused.updatedMillis() < 60000L;
    }

    private boolean repairPriorityGraceElapsed(BuildProject focused) {
        return VillageGrowthRecoveryRules.shouldContinueAfterRepairPriorityGrace(
                focused != null,
                focused == null ? 0L : System.currentTimeMillis() - focused.updatedMillis(),
                60000L
        );
    }

    private boolean staleVillageMemoryRepairBlocker(VillageRecord village, BuildProject focused) {
        return VillageGrowthRecoveryRules.shouldContinueAfterStaleMemoryRepair(
                focused != null,
                focused == null ? 0L : System.currentTimeMillis() - focused.updatedMillis(),
                villageMemory.repairLastProgressAgeMillis(village.id()),
                120000L
        );
    }

    private boolean activeProjectCoversGrowthBlockingDamage(VillageRecord village, BuildProject project) {
        Set<BlockPos> projectPositions = project.steps().stream()
                .map(BuildStep::position)
                .collect(Collectors.toSet());
        int blockingDamage = 0;
        for (RememberedBlock remembered : villageMemory.rememberedBlocks(village.id()).values()) {
            if (!growthBlockingRememberedDamage(remembered)) {
                continue;
            }
            blockingDamage++;
            if (!projectPositions.contains(remembered.position())) {
                return false;
            }
        }
        // If no blocking damage is counted, the project does not cover it, so an undamaged village
        // never takes the "covered" branch. Any damaged position outside the project's steps
        // returns false at once.
        return blockingDamage > 0;
    }

    private boolean growthBlockingRememberedDamage(RememberedBlock remembered) {
        // An unknown material key is treated as AIR before it is classified.
        Material material = MaterialKeys.material(remembered.materialKey()).orElse(Material.AIR);
        if (SnapshotBlockClassifier.isLowValueTerrainRepairTarget(material)) {
            return false;
        }
        World world = Bukkit.getWorld(remembered.position().worldName());
        // Blocks in unloaded chunks or missing worlds never count as damage, so the block read
        // below only touches loaded chunks.
        if (world == null || !world.isChunkLoaded(remembered.position().x() >> 4, remembered.position().z() >> 4)) {
            return false;
        }
        String currentBlockData = world.getBlockAt(remembered.position().x(), remembered.position().y(), remembered.position().z()).getBlockData().getAsString();
        return !RememberedBlockDataMatcher.matches(remembered.blockData(), currentBlockData);
    }

    private void setWorkerAssignmentDiagnostic(String villageId, String projectId, WorkerAssignmentDiagnostics diagnostics) {
        setWorkerAssignmentDiagnostic(villageId, projectId, diagnostics, null);
    }

    /**
     * A null diagnostic or a "-" reason clears the stored entry instead of recording one.
     */
    private void setWorkerAssignmentDiagnostic(String villageId, String projectId, WorkerAssignmentDiagnostics diagnostics, VillageWorkerCensus census) {
        if (diagnostics == null || "-".equals(diagnostics.reason())) {
            clearWorkerAssignmentDiagnostic(villageId, projectId);
            return;
        }
        setWorkerAssignmentDiagnostic(villageId, projectId, diagnostics.reason(), census);
    }

    private void setWorkerAssignmentDiagnostic(String villageId, String projectId, String reason, VillageWorkerCensus census) {
        if (reason == null || reason.isBlank() || "-".equals(reason)) {
            clearWorkerAssignmentDiagnostic(villageId, projectId);
            return;
        }
        workerAssignmentDiagnostics.put(
                workerDiagnosticKey(villageId, projectId),
                new WorkerAssignmentAttempt(reason, census == null ? -1 : census.growthCandidates().size(), activeWorkerCount(villageId), System.currentTimeMillis())
        );
    }

    private void clearWorkerAssignmentDiagnostic(String villageId, String projectId) {
        workerAssignmentDiagnostics.remove(workerDiagnosticKey(villageId, projectId));
    }

    private String workerAssignmentStatus(String villageId, String projectId) {
        if ("-".equals(projectId)) {
            // With no project id, this returns the first entry for the village in HashMap order.
            // When several projects have entries, which one is returned is not fixed.
            String prefix = villageId + "|";
            return workerAssignmentDiagnostics.entrySet().stream()
                    .filter(entry -> entry.getKey().startsWith(prefix))
                    .map(entry -> entry.getValue().reason())
                    .findFirst()
                    .orElse("-");
        }
        WorkerAssignmentAttempt attempt = workerAssignmentDiagnostics.get(workerDiagnosticKey(villageId, projectId));
        return attempt == null ? "-" : attempt.reason();
    }

    private long workerAssignmentAgeMillis(String villageId, String projectId) {
        WorkerAssignmentAttempt attempt = workerAssignmentAttempt(villageId, projectId);
        return attempt == null ? -1L : Math.max(0L, System.currentTimeMillis() - attempt.millis());
    }

    private WorkerAssignmentAttempt workerAssignmentAttempt(String villageId, String projectId) {
        if (!"-".equals(projectId)) {
            return workerAssignmentDiagnostics.get(workerDiagnosticKey(villageId, projectId));
        }
        String prefix = villageId + "|";
        return workerAssignmentDiagnostics.entrySet().stream()
                .filter(entry -> entry.getKey().startsWith(prefix))
                .map(Map.Entry::getValue)
                .findFirst()
                .orElse(null);
    }

    /**
     * The "villageId|projectId" format must stay in step with the prefix scans in
     * workerAssignmentStatus and workerAssignmentAttempt.
     */
    private String workerDiagnosticKey(String villageId, String projectId) {
        return villageId + "|" + projectId;
    }

    private void setPlanningBlocker(String villageId, String reason) {
        if (reason == null || reason.isBlank() || "-".equals(reason)) {
            clearPlanningBlocker(villageId);
            return;
        }
        planningBlockers.put(villageId, reason);
    }

    private void clearPlanningBlocker(String villageId) {
        planningBlockers.remove(villageId);
    }

    private String planningBlockerStatus(String villageId) {
        return planningBlockers.getOrDefault(villageId, "-");
    }

    private VillageMetrics metrics(VillageRecord village) {
        long now = System.currentTimeMillis();
        VillageMetricsSnapshot cached = metricsCache.get(village.id());
        // Metrics are reused for up to 5000 ms inclusive per village.
        if (cached != null && now - cached.createdMillis() <= 5000L) {
            return cached.metrics();
        }
        VillageMetrics metrics = computeMetrics(village);
        metricsCache.put(village.id(), new VillageMetricsSnapshot(metrics, now));
        return metrics;
    }

}
