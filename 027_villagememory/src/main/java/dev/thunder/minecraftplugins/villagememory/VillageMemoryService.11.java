package dev.thunder.minecraftplugins.villagememory;
import dev.thunder.minecraftplugins.common.scaffold.ScaffoldRoutePhase;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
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
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.entity.memory.MemoryKey;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.persistence.PersistentDataType;

public final class VillageMemoryService implements VillageMemoryApi {
    private final VillageMemoryPlugin plugin;
    private VillageMemoryData data = new VillageMemoryData();
    private MaterialGroupResolver groupResolver;
    private final AlignmentBridge alignmentBridge;
    private final org.bukkit.NamespacedKey repairTradeKey;
    private final org.bukkit.NamespacedKey repairVillageKey;
    private final org.bukkit.NamespacedKey repairGroupKey;
    private final org.bukkit.NamespacedKey repairAmountKey;
    private final Map<String, Long> recentHarm = new HashMap<>();
    private final Map<String, Long> negativeCooldowns = new HashMap<>();
    private final Map<BlockPos, Long> recentSupportRemovals = new HashMap<>();
    private final Map<UUID, Long> workerDangerCooldowns = new HashMap<>();
    private final Map<BlockPos, Long> targetDangerCooldowns = new HashMap<>();
    private final Map<BlockPos, HostileEvidence> targetDangerEvidence = new HashMap<>();
    private final Map<BlockPos, Long> targetRouteBlockedCooldowns = new HashMap<>();
    private final Map<HandoffKey, Long> workerHandoffCooldowns = new HashMap<>();
    private final Map<BlockPos, WorkerBlockerStatus> targetBlockerStatuses = new HashMap<>();
    private final Map<BlockPos, Long> blockedPathRepairTargets = new HashMap<>();
    private final Map<String, Long> rejectedScaffoldColumns = new HashMap<>();
    private boolean dirty;

    private void pruneRecentSupportRemovals() {
        // Support removals older than 10 seconds are forgotten.
        long cutoffMillis = System.currentTimeMillis() - 10_000L;
        recentSupportRemovals.entrySet().removeIf(entry -> entry.getValue() < cutoffMillis);
    }

    private void pruneDangerCooldowns() {
        long now = System.currentTimeMillis();
        workerDangerCooldowns.entrySet().removeIf(entry -> !WorkerSafetyRules.cooldownActive(now, entry.getValue()));
        // This runs before the evidence and blocker-status passes below, which read
        // targetDangerCooldowns. Entries whose hostile evidence no longer holds are removed even
        // if their time has not run out.
        targetDangerCooldowns.entrySet().removeIf(
            entry -> !WorkerSafetyRules.cooldownActive(now, entry.getValue())
                || !dangerEvidenceStillValid(entry.getKey()));
        // Evidence is kept only for positions that still have a live danger cooldown, so the two
        // maps shrink together.
        targetDangerEvidence.keySet().removeIf(position -> !targetDangerCooldowns.containsKey(position));
        targetRouteBlockedCooldowns.entrySet().removeIf(
            entry -> !WorkerSafetyRules.cooldownActive(now, entry.getValue()));
        workerHandoffCooldowns.entrySet().removeIf(
            entry -> !WorkerSafetyRules.cooldownActive(now, entry.getValue()));
        // && binds tighter than ||, so a status is dropped when it has expired, or when it is a
        // hostile-danger block whose target no longer has a danger cooldown. Non-hostile reasons
        // outlive the danger map.
        targetBlockerStatuses.entrySet().removeIf(entry ->
            !entry.getValue().active(now)
                || entry.getValue().reason() == WorkerBlockerReason.HOSTILE_DANGER
                && !targetDangerCooldowns.containsKey(entry.getKey()));
    }

    private void pruneBlockedPathRepairTargets() {
        long now = System.currentTimeMillis();
        blockedPathRepairTargets.entrySet().removeIf(
            entry -> !WorkerSafetyRules.cooldownActive(now, entry.getValue()));
    }

    private void pruneRejectedScaffoldColumns() {
        long now = System.currentTimeMillis();
        rejectedScaffoldColumns.entrySet().removeIf(
            entry -> !WorkerSafetyRules.cooldownActive(now, entry.getValue()));
    }

    private RememberedBlock rememberedBlock(String villageId, Block block, long nowMillis) {
        String materialKey = block.getType().key().asMinimalString();
        return new RememberedBlock(
            villageId,
            BlockPos.fromBlock(block),
            materialKey,
            RememberedBlockDataMatcher.normalizedForStorage(block.getBlockData().getAsString()),
            groupResolver.groupFor(block.getType()),
            nowMillis
        );
    }

    private int survivingVillagers(VillageRecord village) {
        World world = Bukkit.getWorld(village.worldName());
        if (world == null) {
            return 0;
        }
        Set<UUID> villagers = new HashSet<>();
        // Parts can overlap, so villagers are deduplicated by UUID. Each part is searched as a box
        // centered on the block middle, with the horizontal radius on x and z and its own vertical
        // radius on y.
        for (VillagePart part : partsFor(village.id())) {
            Location center = new Location(
                world,
                part.centerX() + 0.5,
                part.centerY(),
                part.centerZ() + 0.5
            );
            for (Villager villager : world.getNearbyEntitiesByType(
                Villager.class,
                center,
                part.radius(),
                part.verticalRadius(),
                part.radius()
            )) {
                villagers.add(villager.getUniqueId());
            }
        }
        return villagers.size();
    }

    private List<Cluster> detectClusters() {
        List<ClusterAccumulator> accumulators = new ArrayList<>();
        for (World world : Bukkit.getWorlds()) {
            if (managedWorld(world.getName())) {
                continue;
            }
            for (Villager villager : world.getEntitiesByClass(Villager.class)) {
                List<Location> anchors = villagerAnchors(villager);
                if (anchors.isEmpty()) {
                    anchors.add(villager.getLocation());
                }
                // Each villager is placed at the mean of its anchors instead of its raw position,
                // so a wandering villager still groups with its village.
                Location primary = averageLocation(world, anchors);
                Optional<String> origin = villagerOrigin(villager);
                // A villager joins the first cluster in the same world whose current centroid lies
                // within clusterRadiusBlocks. Which cluster that is can depend on the order
                // villagers are visited. The radius is squared as a long to avoid int overflow.
                Optional<ClusterAccumulator> existing = accumulators.stream()
                    .filter(cluster -> cluster.worldName().equals(world.getName()))
                    .filter(cluster -> cluster.distanceSquared(primary)
                        <= (long) plugin.settings().detection().clusterRadiusBlocks()
                        * plugin.settings().detection().clusterRadiusBlocks())
                    .findFirst();
                if (existing.isPresent()) {
                    existing.orElseThrow().add(primary, villager.getUniqueId(), origin, 1);
                } else {
                    accumulators.add(new ClusterAccumulator(
                        world.getName(),
                        primary,
                        villager.getUniqueId(),
                        origin
                    ));
                }
            }
        }
        return accumulators.stream().map(ClusterAccumulator::cluster).toList();
    }

    /**
     * Home, job site and meeting point count only when they are in the villager's own world. The
     * current position is always added last, so the list is never empty and the average leans
     * toward where the villager stands.
     */
    private List<Location> villagerAnchors(Villager villager) {
        List<Location> anchors = new ArrayList<>();
        addAnchor(anchors, villager.getLocation(), villager.getMemory(MemoryKey.HOME));
        addAnchor(anchors, villager.getLocation(), villager.getMemory(MemoryKey.JOB_SITE));
        addAnchor(anchors, villager.getLocation(), villager.getMemory(MemoryKey.MEETING_POINT));
        anchors.add(villager.getLocation());
        return anchors;
    }

    private void addAnchor(List<Location> anchors, Location villagerLocation, Location memoryLocation) {
        if (memoryLocation != null
            && memoryLocation.getWorld() != null
            && villagerLocation.getWorld() != null
            && memoryLocation.getWorld().equals(villagerLocation.getWorld())) {
            anchors.add(memoryLocation);
        }
    }

    /**
     * Dividing by at least 1 keeps an empty list from dividing by zero; it yields 0, 0, 0 in the
     * given world.
     */
    private Location averageLocation(World world, List<Location> locations) {
        double x = 0.0;
        double y = 0.0;
        double z = 0.0;
        for (Location location : locations) {
            x += location.getX();
            y += location.getY();
            z += location.getZ();
        }
        int size = Math.max(1, locations.size());
        return new Location(world, x / size, y / size, z / size);
    }

    private Optional<VillageRecord> nearestExistingVillage(
        String worldName,
        int centerX,
        int centerY,
        int centerZ
    ) {
        if (managedWorld(worldName)) {
            return Optional.empty();
        }
        if (plugin.settings().detection().parts().enabled()) {
            long radiusSquared = (long) plugin.settings().detection().parts().maxLinkDistanceBlocks()
                * plugin.settings().detection().parts().maxLinkDistanceBlocks();
            // In parts mode, a village matches when any of its parts is within
            // maxLinkDistanceBlocks horizontally. The village whose closest part is nearest wins,
            // and villages with no parts sort last.
            return data.villages().values().stream()
                .filter(village -> village.worldName().equals(worldName))
                .filter(village -> !managedWorld(village))
                .filter(village -> partsFor(village.id()).stream().anyMatch(part ->
                    part.horizontalDistanceSquared(centerX, centerZ) <= radiusSquared))
                .min(java.util.Comparator.comparingLong(village -> partsFor(village.id()).stream()
                    .mapToLong(part -> part.horizontalDistanceSquared(centerX, centerZ))
                    .min()
                    .orElse(Long.MAX_VALUE)));
        }
        long radiusSquared = (long) plugin.settings().detection().clusterRadiusBlocks()
            * plugin.settings().detection().clusterRadiusBlocks();
        // Without parts, the test is a full 3D distance to the stored village center. The first
        // match in map iteration order is returned, not the nearest.
        return data.villages().values().stream()
            .filter(village -> village.worldName().equals(worldName))
            .filter(village -> !managedWorld(village))
            .filter(village -> new BlockPos(worldName, centerX, centerY, centerZ)
                .distanceSquared(village.centerX(), village.centerY(), village.centerZ())
                <= radiusSquared)
            .findFirst();
    }

    private boolean originWithinLinkDistance(VillageRecord village, Cluster cluster) {
        long radiusSquared = (long) plugin.settings().detection().originTracking().maxLinkDistanceBlocks()
            * plugin.settings().detection().originTracking().maxLinkDistanceBlocks();
        // In parts mode only horizontal distance to any part counts. Otherwise height is included,
        // measured against the single village center.
        if (plugin.settings().detection().parts().enabled()) {
            return partsFor(village.id()).stream().anyMatch(part ->
                part.horizontalDistanceSquared(cluster.centerX(), cluster.centerZ())
                    <= radiusSquared);
        }
        return new BlockPos(cluster.worldName(), cluster.centerX(), cluster.centerY(), cluster.centerZ())
            .distanceSquared(village.centerX(), village.centerY(), village.centerZ())
            <= radiusSquared;
    }

    private void tagClusterVillagers(VillageRecord village, Cluster cluster) {
        if (!plugin.settings().detection().originTracking().enabled()) {
            return;
        }
        for (UUID villagerId : cluster.villagerIds()) {
            Entity entity = Bukkit.getEntity(villagerId);
            // Only loaded, living villagers are tagged. An id with no loaded entity fails the
            // instanceof check.
            if (entity instanceof Villager villager && villager.isValid() && !villager.isDead()) {
                tagVillagerOrigin(villager, village.id());
            }
        }
    }

    /**
     * An existing part within splitGapBlocks horizontally is recentered on the cluster and keeps
     * its last snapshot time. Otherwise a new part starts with a snapshot time of 0. Either way
     * the radius is capped by both maxPartRadiusBlocks and villageRadiusBlocks.
     */
    private VillagePart detectedPartFor(VillageRecord village, Cluster cluster, long nowMillis) {
        java.util.Optional<VillagePart> existing = partsFor(village.id()).stream()
            .filter(part -> part.worldName().equals(cluster.worldName()))
            .filter(part -> part.horizontalDistanceSquared(cluster.centerX(), cluster.centerZ())
                <= (long) plugin.settings().detection().parts().splitGapBlocks()
                * plugin.settings().detection().parts().splitGapBlocks())
            .min(java.util.Comparator.comparingLong(part -> part.horizontalDistanceSquared(
                cluster.centerX(),
                cluster.centerZ()
            )));
        int radius = Math.min(
            plugin.settings().detection().parts().maxPartRadiusBlocks(),
            plugin.settings().detection().villageRadiusBlocks()
        );
        if (existing.isPresent()) {
            return existing.orElseThrow().withCenter(
                cluster.centerX(),
                cluster.centerY(),
                cluster.centerZ(),
                radius,
                plugin.settings().detection().verticalRadiusBlocks(),
                existing.orElseThrow().lastSnapshotMillis()
            );
        }
        return new VillagePart(
            uniquePartId(village.id(), cluster.centerX(), cluster.centerZ()),
            village.id(),
            cluster.worldName(),
            cluster.centerX(),
            cluster.centerY(),
            cluster.centerZ(),
            radius,
            plugin.settings().detection().verticalRadiusBlocks(),
            nowMillis,
            0L,
            "detected"
        );
    }

    /**
     * This works on a copy, so the stored parts stay unchanged until the caller writes the map
     * back. A null part returns the copy as it was.
     */
    private Map<String, VillagePart> withUpdatedPart(String villageId, VillagePart part) {
        Map<String, VillagePart> parts = new LinkedHashMap<>(data.parts(villageId));
        if (part != null) {
            parts.put(part.id(), part);
        }
        return parts;
    }

    /**
     * When no stored parts exist, one part is built from the village record itself. An unknown
     * village id yields an empty list.
     */
    private Collection<VillagePart> partsFor(String villageId) {
        Map<String, VillagePart> fromData = data.villageParts().get(villageId);
        VillageRecord village = data.villages().get(villageId);
        if (fromData != null && !fromData.isEmpty()) {
            return fromData.values();
        }
        return village == null ? List.of() : List.of(VillagePart.fromVillage(village, "legacy-fallback"));
    }

    /**
     * Ids come from chunk coordinates, so centerX 100 and centerZ -35 give "-part-6--3", since >>
     * floors negatives. Collisions get -2, -3 and so on appended.
     */
    private String uniquePartId(String villageId, int centerX, int centerZ) {
        String base = VillageMemorySettings.safeId(
            villageId + "-part-" + (centerX >> 4) + "-" + (centerZ >> 4),
            villageId + "-part"
        );
        String candidate = base;
        int suffix = 2;
        Map<String, VillagePart> parts = data.villageParts().getOrDefault(villageId, Map.of());
        while (parts.containsKey(candidate)) {
            candidate = base + "-" + suffix++;
        }
        return candidate;
    }

    /**
     * The name-based UUID is deterministic, so the same village and external id always map to the
     * same part id.
     */
    private String externalPartId(String villageId, String externalId, String source) {
        String stableInput = villageId + "|" + (externalId == null ? "" : externalId);
        return "external-" + java.util.UUID.nameUUIDFromBytes(stableInput.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Locale.ROOT keeps the lowercase world name the same regardless of server locale. The
     * chunk-based base name gets a numeric suffix if it is already taken.
     */
    private String uniqueVillageId(String worldName, int centerX, int centerZ) {
        String base = VillageMemorySettings.safeId(
            "village-" + worldName.toLowerCase(Locale.ROOT) + "-" + (centerX >> 4) + "-" + (centerZ >> 4),
            "village"
        );
        String candidate = base;
        int suffix = 2;
        while (data.villages().containsKey(candidate)) {
            candidate = base + "-" + suffix++;
        }
        return candidate;
    }

    private MerchantRecipe repairRecipe(VillageRecord village, String group, int shortage) {
        // The trade amount is the smallest of the configured tradeAmount, one stack of 64, and the
        // shortage, but never below 1. With tradeAmount 16: a shortage of 40 gives 16, and a
        // shortage of 0 gives 1.
        int amount = Math.max(1, Math.min(
            plugin.settings().resources().tradeAmount(),
            Math.min(64, shortage)
        ));
        ItemStack result = new ItemStack(Material.PAPER);
        result.editMeta(meta -> {
            meta.displayName(Component.text(plugin.settings().resources().receiptName(), NamedTextColor.GREEN));
            meta.lore(List.of(Component.text("Village: " + village.name(), NamedTextColor.GRAY)));
        });
        // These tags are what isRepairRecipe and removeRepairReceipts look for. The receipt's name
        // and lore play no part in recognizing it.
        result.editPersistentDataContainer(container -> {
            container.set(repairTradeKey, PersistentDataType.BOOLEAN, true);
            container.set(repairVillageKey, PersistentDataType.STRING, village.id());
            container.set(repairGroupKey, PersistentDataType.STRING, group);
            container.set(repairAmountKey, PersistentDataType.INTEGER, amount);
        });
        // The maximum uses value is set very high so the trade practically never locks. A price
        // multiplier of 0 keeps demand and reputation from changing the cost.
        MerchantRecipe recipe = new MerchantRecipe(result, 0, 999_999, false, 0, 0.0F);
        recipe.addIngredient(new ItemStack(groupResolver.representative(group), amount));
        return recipe;
    }

    private List<MerchantRecipe> repairRecipes(VillageRecord village) {
        List<MerchantRecipe> recipes = new ArrayList<>();
        // Once maxTradesPerVillager is reached, the remaining shortages get no trade, so their
        // iteration order decides which groups are offered.
        for (Map.Entry<String, Integer> shortage : shortages(village.id()).entrySet()) {
            if (recipes.size() >= plugin.settings().resources().maxTradesPerVillager()) {
                break;
            }
            recipes.add(repairRecipe(village, shortage.getKey(), shortage.getValue()));
        }
        return recipes;
    }

    private boolean isRepairRecipe(MerchantRecipe recipe) {
        ItemStack result = recipe.getResult();
        Boolean marker = result.getPersistentDataContainer().get(repairTradeKey, PersistentDataType.BOOLEAN);
        return Boolean.TRUE.equals(marker);
    }

    private void removeRepairReceipts(Inventory inventory) {
        ItemStack[] contents = inventory.getContents();
        boolean changed = false;
        // Slots are cleared by index on the live inventory while scanning the copied contents
        // array. Viewers are told only when at least one receipt was removed.
        for (int index = 0; index < contents.length; index++) {
            ItemStack item = contents[index];
            if (item == null) {
                continue;
            }
            if (Boolean.TRUE.equals(item.getPersistentDataContainer().get(
                repairTradeKey,
                PersistentDataType.BOOLEAN
            ))) {
                inventory.setItem(index, null);
                changed = true;
            }
        }
        if (changed) {
            inventory.getViewers().forEach(viewer -> viewer.sendMessage(
                Component.text("Village repair supplies delivered.", NamedTextColor.GREEN)
            ));
        }
    }

    private void recordPositive(Player player, VillageRecord village, String action, int amount, String detail) {
        long now = System.currentTimeMillis();
        // Any harm inside the recent-harm window blocks positive credit for that player and
        // village entirely.
        if (recentHarm(player, village, now)) {
            return;
        }
        // Daily caps are keyed by the UTC date, so they reset at UTC midnight, not at local time.
        String day = LocalDate.now(ZoneOffset.UTC).toString();
        ContributionKey key = new ContributionKey(village.id(), player.getUniqueId(), action, day);
        ContributionRecord current = data.contributions().getOrDefault(
            key,
            new ContributionRecord(village.id(), player.getUniqueId(), player.getName(), action, day, 0, now)
        );
        int allowed = ContributionLimiter.allowedAmount(
            current.amount(),
            amount,
            plugin.settings().alignment().positiveDailyCapPerVillage()
        );
        if (allowed <= 0) {
            return;
        }
        ContributionRecord updated = data.contributions().getOrDefault(
            key,
            new ContributionRecord(village.id(), player.getUniqueId(), player.getName(), action, day, 0, now)
        ).withAddedAmount(allowed, player.getName(), now);
        data.contributions().put(key, updated);
        alignmentBridge.record(player, action, village, detail, true);
        dirty = true;
    }

    private void recordHarm(Player player, VillageRecord village, String action, String detail) {
        long now = System.currentTimeMillis();
        // The harm timestamp is refreshed on every harmful act, even when the negative record
        // below is suppressed by its cooldown.
        recentHarm.put(harmKey(player.getUniqueId(), village.id()), now);
        // The cooldown is tracked per player, village and action. With no prior entry, latest is
        // 0, so the first harm is always recorded.
        String cooldownKey = harmKey(player.getUniqueId(), village.id()) + ":" + action;
        long latest = negativeCooldowns.getOrDefault(cooldownKey, 0L);
        if (now - latest >= plugin.settings().alignment().negativeCooldownMillis()) {
            alignmentBridge.record(player, action, village, detail, true);
            negativeCooldowns.put(cooldownKey, now);
        }
    }

    private boolean recentHarm(Player player, VillageRecord village, long nowMillis) {
        Long timestamp = recentHarm.get(harmKey(player.getUniqueId(), village.id()));
        // The window is inclusive: harm exactly recentHarmWindowMillis old still counts.
        return timestamp != null && nowMillis - timestamp <= plugin.settings().alignment().recentHarmWindowMillis();
    }

    private String harmKey(UUID playerId, String villageId) {
        return playerId + ":" + villageId;
    }

    /**
     * A null actor is stored as "system" with no UUID. Action and detail are cut to 64 and 1,000
     * characters.
     */
    private void audit(String villageId, Player actor, String action, String detail) {
        data.audits().add(new VillageAuditRecord(
            UUID.randomUUID(),
            villageId,
            actor == null ? null : actor.getUniqueId(),
            actor == null ? "system" : actor.getName(),
            trim(action, 64),
            trim(detail, 1_000),
            System.currentTimeMillis()
        ));
        // Keep only the most recent audit entries.
        while (data.audits().size() > 10_000) {
            data.audits().removeFirst();
        }
    }

    /**
     * A null value becomes an empty string, so stored audit fields are never null.
     */
    private static String trim(String value, int maxLength) {
        if (value == null) {
            return "";
        }
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }

    private record Cluster(
        String worldName,
        int centerX,
        int centerY,
        int centerZ,
        int villagers,
        List<UUID> villagerIds,
        Map<String, Integer> originVillageCounts
    ) {
    }

    private record WorkTarget(Location location, ScaffoldRoutePhase phase) {
    }

    private record VillageBounds(
            int minX,
            int minY,
            int minZ,
            int maxX,
            int maxY,
            int maxZ) {

        private VillageBounds include(BlockPos position) {
            return new VillageBounds(
                    Math.min(minX, position.x()),
                    Math.min(minY, position.y()),
                    Math.min(minZ, position.z()),
                    Math.max(maxX, position.x()),
                    Math.max(maxY, position.y()),
                    Math.max(maxZ, position.z()));
        }

        /**
         * This is a box overlap test widened by gap on every axis. For example, maxX 10 and
         * other.minX 13 touch when gap is 3.
         */
        private boolean touches(VillageBounds other, int gap) {
            return minX <= other.maxX + gap
                    && maxX + gap >= other.minX
                    && minY <= other.maxY + gap
                    && maxY + gap >= other.minY
                    && minZ <= other.maxZ + gap
                    && maxZ + gap >= other.minZ;
        }

        /**
         * This is the distance to the farthest corner, rounded up. Corners offset by 3 and 4 give
         * 5.
         */
        private int horizontalRadiusFrom(int centerX, int centerZ) {
            int maxDistanceSquared = 0;
            for (int x : List.of(minX, maxX)) {
                for (int z : List.of(minZ, maxZ)) {
                    int dx = x - centerX;
                    int dz = z - centerZ;
                    maxDistanceSquared = Math.max(maxDistanceSquared, dx * dx + dz * dz);
                }
            }
            return (int) Math.ceil(Math.sqrt(maxDistanceSquared));
        }

        private int verticalRadiusFrom(int centerY) {
            return Math.max(Math.abs(minY - centerY), Math.abs(maxY - centerY));
        }
    }

    private static final class ClusterAccumulator {
        private final String worldName;
        private double x;
        private double y;
        private double z;
        private int villagers;
        private final List<UUID> villagerIds = new ArrayList<>();
        private final Map<String, Integer> originVillageCounts = new LinkedHashMap<>();

        private ClusterAccumulator(String worldName, Location initialLocation, UUID villagerId,
                Optional<String> originVillageId) {
            this.worldName = worldName;
            this.x = initialLocation.getX();
            this.y = initialLocation.getY();
            this.z = initialLocation.getZ();
            this.villagers = 1;
            this.villagerIds.add(villagerId);
            originVillageId.ifPresent(origin -> originVillageCounts.merge(origin, 1, Integer::sum));
        }

        private String worldName() {
            return worldName;
        }

        /**
         * The fields hold coordinate sums, so dividing by villagers gives the running centroid.
         * For example, x sums of 30 over 3 villagers put the centroid at 10. Each axis difference
         * is rounded to a whole block before squaring.
         */
        private long distanceSquared(Location location) {
            long dx = Math.round(location.getX() - x / villagers);
            long dy = Math.round(location.getY() - y / villagers);
            long dz = Math.round(location.getZ() - z / villagers);
            return dx * dx + dy * dy + dz * dz;
        }

        /**
         * Positions are added to the sums rather than averaged here. The centroid is only computed
         * when read, so adding members in any order gives the same result.
         */
        private void add(Location location, UUID villagerId, Optional<String> originVillageId, int villagerCount) {
            x += location.getX();
            y += location.getY();
            z += location.getZ();
            villagers += villagerCount;
            villagerIds.add(villagerId);
            originVillageId.ifPresent(origin -> originVillageCounts.merge(origin, villagerCount, Integer::sum));
        }

        private Cluster cluster() {
            return new Cluster(
                worldName,
                (int) Math.round(x / villagers),
                (int) Math.round(y / villagers),
                (int) Math.round(z / villagers),
                villagers,
                List.copyOf(villagerIds),
                Map.copyOf(originVillageCounts)
            );
        }
    }
}
