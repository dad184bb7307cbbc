/*
 * Detects villager clusters in every loaded world, links them to stored villages and their parts,
 * and builds paper-receipt repair trades from material shortages. It also records player
 * contributions against a daily cap and harm against per-action cooldowns. The `data` model holds
 * villages, parts, contributions and audits, and the methods here read and change it in place.
 * Cooldown and harm maps live only in memory, keyed by player/village strings, worker UUIDs or
 * block positions. They are trimmed by the prune methods, which test each stored time with
 * `WorkerSafetyRules.cooldownActive` against one captured clock reading.
 */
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

/**
 * All state below sits in plain HashMaps and fields with no locking, so every call reads and
 * writes them directly.
 */
public final class VillageMemoryService implements VillageMemoryApi {
    private final VillageMemoryPlugin plugin;
    private final AlignmentBridge alignmentBridge;
    /**
     * The four keys tag a repair receipt's persistent data: a boolean marker, the village id, the
     * material group and the traded amount.
     */
    private final NamespacedKey repairTradeKey;
    private final NamespacedKey repairVillageKey;
    private final NamespacedKey repairGroupKey;
    private final NamespacedKey repairAmountKey;
    /**
     * Keyed by `harmKey` ("playerUUID:villageId"), holding the millisecond time of the latest
     * harm; `recordPositive` refuses contributions while it is within the recent-harm window.
     */
    private final Map<String, Long> recentHarm = new HashMap<>();
    /**
     * Keyed by `harmKey` plus ":" and the action, holding the last time a negative event was
     * forwarded to the alignment bridge.
     */
    private final Map<String, Long> negativeCooldowns = new HashMap<>();
    private final Map<String, Long> rejectedScaffoldColumns = new HashMap<>();
    /**
     * Set to true by `recordPositive` once a contribution is stored; nothing here clears it.
     */
    private boolean dirty;

    private VillageMemoryData data = new VillageMemoryData();

    /**
     * Not final and not set here, yet `rememberedBlock` and `repairRecipe` call it, so it must be
     * assigned before either runs.
     */
    private MaterialGroupResolver groupResolver;
    /**
     * Cooldowns per worker, per target block, for blocked routes and per handoff;
     * `pruneDangerCooldowns` trims all of these together.
     */
    private final Map<UUID, Long> workerDangerCooldowns = new HashMap<>();
    private final Map<BlockPos, Long> targetDangerCooldowns = new HashMap<>();
    private final Map<BlockPos, Long> targetRouteBlockedCooldowns = new HashMap<>();
    private final Map<HandoffKey, Long> workerHandoffCooldowns = new HashMap<>();
    private final Map<BlockPos, WorkerBlockerStatus> targetBlockerStatuses = new HashMap<>();
    private final Map<BlockPos, Long> blockedPathRepairTargets = new HashMap<>();

    /**
     * Reads the clock once so every map is judged at the same instant; blocker statuses use their
     * own `active(now)` test rather than `cooldownActive`.
     */
    private void pruneDangerCooldowns() {
        long now = System.currentTimeMillis();
        workerDangerCooldowns.entrySet().removeIf(entry -> !WorkerSafetyRules.cooldownActive(now, entry.getValue()));
        targetDangerCooldowns.entrySet().removeIf(entry -> !WorkerSafetyRules.cooldownActive(now, entry.getValue()));
        targetRouteBlockedCooldowns.entrySet()
                .removeIf(entry -> !WorkerSafetyRules.cooldownActive(now, entry.getValue()));
        workerHandoffCooldowns.entrySet().removeIf(entry -> !WorkerSafetyRules.cooldownActive(now, entry.getValue()));
        targetBlockerStatuses.entrySet().removeIf(entry -> !entry.getValue().active(now));
    }

    private void pruneBlockedPathRepairTargets() {
        long now = System.currentTimeMillis();
        blockedPathRepairTargets.entrySet().removeIf(entry -> !WorkerSafetyRules.cooldownActive(now, entry.getValue()));
    }

    private void pruneRejectedScaffoldColumns() {
        long now = System.currentTimeMillis();
        rejectedScaffoldColumns.entrySet().removeIf(entry -> !WorkerSafetyRules.cooldownActive(now, entry.getValue()));
    }

    /**
     * Snapshots a block for the village: its material key in minimal form (no namespace for
     * built-in materials), normalized block-data string, resolved material group and the given
     * time.
     */
    private RememberedBlock rememberedBlock(String villageId, Block block, long nowMillis) {
        String materialKey = block.getType().key().asMinimalString();
        return new RememberedBlock(
                villageId,
                BlockPos.fromBlock(block),
                materialKey,
                RememberedBlockDataMatcher.normalizedForStorage(block.getBlockData().getAsString()),
                groupResolver.groupFor(block.getType()),
                nowMillis);
    }

    /**
     * Counts distinct villagers across all parts of the village; the UUID set keeps a villager
     * standing where two parts overlap from being counted twice. It returns 0 when the village's
     * world is not loaded.
     */
    private int survivingVillagers(VillageRecord village) {
        World world = Bukkit.getWorld(village.worldName());
        if (world == null) {
            return 0;
        }
        Set<UUID> villagers = new HashSet<>();
        for (VillagePart part : partsFor(village.id())) {
            // X and Z are moved by 0.5 to the block's center, while Y stays at the block's floor.
            Location center = new Location(
                    world,
                    part.centerX() + 0.5D,
                    part.centerY(),
                    part.centerZ() + 0.5D);
            for (Villager villager : world.getNearbyEntitiesByType(
                    Villager.class, center, part.radius(), part.verticalRadius(), part.radius())) {
                villagers.add(villager.getUniqueId());
            }
        }
        return villagers.size();
    }

    /**
     * Greedy single pass: each villager joins the first cluster in the same world whose running
     * mean lies within the cluster radius, and otherwise starts a new cluster. The result
     * therefore depends on entity iteration order. The squared radius is computed in long, so a
     * 32-block radius compares against 1024.
     */
    private List<Cluster> detectClusters() {
        List<ClusterAccumulator> accumulators = new ArrayList<>();
        for (World world : Bukkit.getWorlds()) {
            for (Villager villager : world.getEntitiesByClass(Villager.class)) {
                List<Location> anchors = villagerAnchors(villager);
                if (anchors.isEmpty()) {
                    anchors.add(villager.getLocation());
                }
                // The villager's position is the mean of its anchors; a home at (0,64,0) and a
                // villager standing at (10,64,0) give (5,64,0).
                Location primary = averageLocation(world, anchors);
                Optional<String> origin = villagerOrigin(villager);
                Optional<ClusterAccumulator> existing = accumulators.stream()
                        .filter(cluster -> cluster.worldName().equals(world.getName()))
                        .filter(cluster -> cluster.distanceSquared(primary) <= (long) plugin.settings()
                                .detection()
                                .clusterRadiusBlocks()
                                * plugin.settings().detection().clusterRadiusBlocks())
                        .findFirst();
                if (existing.isPresent()) {
                    existing.orElseThrow().add(primary, villager.getUniqueId(), origin, 1);
                } else {
                    accumulators.add(new ClusterAccumulator(world.getName(), primary, villager.getUniqueId(), origin));
                }
            }
        }
        return accumulators.stream().map(ClusterAccumulator::cluster).toList();
    }

    /**
     * Collects home, job site and meeting point memories that sit in the villager's world, then
     * the current location. The list is never empty, and with all three memories present the
     * villager's own spot weighs one quarter of the mean.
     */
    private List<Location> villagerAnchors(Villager villager) {
        List<Location> anchors = new ArrayList<>();
        addAnchor(anchors, villager.getLocation(), villager.getMemory(MemoryKey.HOME));
        addAnchor(anchors, villager.getLocation(), villager.getMemory(MemoryKey.JOB_SITE));
        addAnchor(anchors, villager.getLocation(), villager.getMemory(MemoryKey.MEETING_POINT));
        anchors.add(villager.getLocation());
        return anchors;
    }

    /**
     * Skips memories that are unset, have no world, or lie in a different world than the villager,
     * because averaging across worlds would give a meaningless point.
     */
    private void addAnchor(List<Location> anchors, Location villagerLocation, Location memoryLocation) {
        if (memoryLocation == null || memoryLocation.getWorld() == null || villagerLocation.getWorld() == null) {
            return;
        }
        if (memoryLocation.getWorld().equals(villagerLocation.getWorld())) {
            anchors.add(memoryLocation);
        }
    }

    /**
     * Dividing by at least 1 avoids division by zero, so an empty list yields (0,0,0) in the given
     * world.
     */
    private Location averageLocation(World world, List<Location> locations) {
        double x = 0;
        double y = 0;
        double z = 0;
        for (Location location : locations) {
            x += location.getX();
            y += location.getY();
            z += location.getZ();
        }
        int size = Math.max(1, locations.size());
        return new Location(world, x / size, y / size, z / size);
    }

    /**
     * With parts enabled, a village matches when any of its parts lies horizontally within the
     * part link distance, and the village whose closest part is nearest wins; centerY is ignored
     * in this mode. Without parts, the 3D distance to the village center must be within the
     * cluster radius, and the first match in map order is returned rather than the nearest.
     */
    private Optional<VillageRecord> nearestExistingVillage(
            String worldName, int centerX, int centerY, int centerZ) {
        if (plugin.settings().detection().parts().enabled()) {
            long radiusSquared = (long) plugin.settings().detection().parts().maxLinkDistanceBlocks()
                    * plugin.settings().detection().parts().maxLinkDistanceBlocks();
            return data.villages().values().stream()
                    .filter(village -> village.worldName().equals(worldName))
                    .filter(village -> partsFor(village.id()).stream()
                            .anyMatch(part -> part.horizontalDistanceSquared(centerX, centerZ) <= radiusSquared))
                    .min(Comparator.comparingLong(village -> partsFor(village.id()).stream()
                            .mapToLong(part -> part.horizontalDistanceSquared(centerX, centerZ))
                            .min()
                            .orElse(Long.MAX_VALUE)));
        }
        long radiusSquared = (long) plugin.settings().detection().clusterRadiusBlocks()
                * plugin.settings().detection().clusterRadiusBlocks();
        return data.villages().values().stream()
                .filter(village -> village.worldName().equals(worldName))
                .filter(village -> new BlockPos(worldName, centerX, centerY, centerZ).distanceSquared(
                                village.centerX(), village.centerY(), village.centerZ())
                        <= radiusSquared)
                .findFirst();
    }

    /**
     * Uses the origin-tracking link distance instead of the detection radii: horizontal distance
     * to any part when parts are enabled, otherwise 3D distance to the village center.
     */
    private boolean originWithinLinkDistance(VillageRecord village, Cluster cluster) {
        long radiusSquared = (long) plugin.settings().detection().originTracking().maxLinkDistanceBlocks()
                * plugin.settings().detection().originTracking().maxLinkDistanceBlocks();
        if (plugin.settings().detection().parts().enabled()) {
            return partsFor(village.id()).stream()
                    .anyMatch(part -> part.horizontalDistanceSquared(
                                    cluster.centerX(), cluster.centerZ())
                            <= radiusSquared);
        }
        return new BlockPos(cluster.worldName(), cluster.centerX(), cluster.centerY(), cluster.centerZ())
                .distanceSquared(village.centerX(), village.centerY(), village.centerZ())
                <= radiusSquared;
    }

    /**
     * A cluster holds only UUIDs, so each villager is looked up again. Unloaded, invalid or dead
     * ones are skipped, and nothing happens while origin tracking is off.
     */
    private void tagClusterVillagers(VillageRecord village, Cluster cluster) {
        if (!plugin.settings().detection().originTracking().enabled()) {
            return;
        }
        for (UUID villagerId : cluster.villagerIds()) {
            Entity entity = Bukkit.getEntity(villagerId);
            if (entity instanceof Villager villager && villager.isValid() && !villager.isDead()) {
                tagVillagerOrigin(villager, village.id());
            }
        }
    }

    /**
     * Reuses the nearest same-world part within the split gap, re-centering it on the cluster but
     * keeping its last snapshot time; otherwise it creates a new "detected" part stamped with
     * `nowMillis` and a zero snapshot time.
     */
    private VillagePart detectedPartFor(VillageRecord village, Cluster cluster, long nowMillis) {
        Optional<VillagePart> existing = partsFor(village.id()).stream()
                .filter(part -> part.worldName().equals(cluster.worldName()))
                .filter(part -> part.horizontalDistanceSquared(cluster.centerX(), cluster.centerZ())
                        <= (long) plugin.settings().detection().parts().splitGapBlocks()
                                * plugin.settings().detection().parts().splitGapBlocks())
                .min(Comparator.comparingLong(
                        part -> part.horizontalDistanceSquared(cluster.centerX(), cluster.centerZ())));
        // The radius is the larger of the village and cluster radii, capped by the part maximum;
        // with 48, 32 and a cap of 40 it becomes 40.
        int radius = Math.min(
                plugin.settings().detection().parts().maxPartRadiusBlocks(),
                Math.max(
                        plugin.settings().detection().villageRadiusBlocks(),
                        plugin.settings().detection().clusterRadiusBlocks()));
        if (existing.isPresent()) {
            return existing.orElseThrow().withCenter(
                    cluster.centerX(),
                    cluster.centerY(),
                    cluster.centerZ(),
                    radius,
                    plugin.settings().detection().verticalRadiusBlocks(),
                    existing.orElseThrow().lastSnapshotMillis());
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
                "detected");
    }

    /**
     * Works on a copy, so `data` is untouched until the caller stores the map. A null part returns
     * the copy unchanged, and a part with an existing id replaces that entry in its original
     * position.
     */
    private Map<String, VillagePart> withUpdatedPart(String villageId, VillagePart part) {
        Map<String, VillagePart> parts = new LinkedHashMap<>(data.parts(villageId));
        if (part != null) {
            parts.put(part.id(), part);
        }
        return parts;
    }

    /**
     * Stored parts win. Otherwise a single "legacy-fallback" part is built from the village record
     * without being stored, and an unknown village yields an empty list.
     */
    private Collection<VillagePart> partsFor(String villageId) {
        Map<String, VillagePart> parts = data.villageParts().get(villageId);
        VillageRecord village = data.villages().get(villageId);
        if (parts != null && !parts.isEmpty()) {
            return parts.values();
        }
        return village == null
                ? List.of()
                : List.of(VillagePart.fromVillage(village, "legacy-fallback"));
    }

    private String uniquePartId(String villageId, int centerX, int centerZ) {
        // `>> 4` turns block coordinates into chunk coordinates with floor division, so 17 gives 1
        // and -1 gives -1; clashes with existing part ids get "-2", "-3" and so on.
        String base = VillageMemorySettings.safeId(villageId + "-part-" + (centerX >> 4) + "-" + (centerZ >> 4),
                villageId + "-part");
        String candidate = base;
        int suffix = 2;
        Map<String, VillagePart> parts = data.villageParts().getOrDefault(villageId, Map.of());
        while (parts.containsKey(candidate)) {
            candidate = base + "-" + suffix++;
        }
        return candidate;
    }

    /**
     * A name-based UUID from "villageId|externalId" makes the id deterministic: the same pair
     * always maps to the same part id, and a null external id is hashed as empty.
     */
    private String externalPartId(String villageId, String externalId, String source) {
        String stableInput = villageId + "|" + (externalId == null ? "" : externalId);
        return "external-" + UUID.nameUUIDFromBytes(stableInput.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Same chunk-coordinate scheme as part ids, with the world name lowercased under `Locale.ROOT`
     * so the result does not change with the server locale.
     */
    private String uniqueVillageId(String worldName, int centerX, int centerZ) {
        String base = VillageMemorySettings.safeId(
                "village-" + worldName.toLowerCase(Locale.ROOT) + "-"
                        + (centerX >> 4) + "-" + (centerZ >> 4),
                "village");
        String candidate = base;
        int suffix = 2;
        while (data.villages().containsKey(candidate)) {
            candidate = base + "-" + suffix++;
        }
        return candidate;
    }

    private MerchantRecipe repairRecipe(VillageRecord village, String group, int shortage) {
        // The amount is the shortage clamped to both the configured trade amount and 64, but at
        // least 1; a trade amount of 16 with a shortage of 5 gives 5, and a shortage of 0 gives 1.
        int amount = Math.max(1,
                Math.min(plugin.settings().resources().tradeAmount(), Math.min(64, shortage)));
        ItemStack result = new ItemStack(Material.PAPER);
        result.editMeta(meta -> {
            meta.displayName(Component.text(plugin.settings().resources().receiptName(), NamedTextColor.GREEN));
            meta.lore(List.of(Component.text("Village: " + village.name(), NamedTextColor.GRAY)));
        });
        result.editPersistentDataContainer(container -> {
            container.set(repairTradeKey, PersistentDataType.BOOLEAN, true);
            container.set(repairVillageKey, PersistentDataType.STRING, village.id());
            container.set(repairGroupKey, PersistentDataType.STRING, group);
            container.set(repairAmountKey, PersistentDataType.INTEGER, amount);
        });
        // The arguments are 0 uses, 999,999 max uses, no experience reward, 0 villager experience
        // and a 0 price multiplier, so the trade effectively never locks and is never repriced.
        MerchantRecipe recipe = new MerchantRecipe(result, 0, 999_999, false, 0, 0.0F);
        recipe.addIngredient(new ItemStack(groupResolver.representative(group), amount));
        return recipe;
    }

    /**
     * One trade per shortage in the order `shortages` returns them, stopping at the per-villager
     * cap; a cap of 0 yields no trades.
     */
    private List<MerchantRecipe> repairRecipes(VillageRecord village) {
        List<MerchantRecipe> recipes = new ArrayList<>();
        for (Map.Entry<String, Integer> shortage : shortages(village.id()).entrySet()) {
            if (recipes.size() >= plugin.settings().resources().maxTradesPerVillager()) {
                break;
            }
            recipes.add(repairRecipe(village, shortage.getKey(), shortage.getValue()));
        }
        return recipes;
    }

    /**
     * `Boolean.TRUE.equals` also treats a missing tag (null) as not a repair receipt.
     */
    private boolean isRepairRecipe(MerchantRecipe recipe) {
        ItemStack result = recipe.getResult();
        Boolean marker = result.getPersistentDataContainer().get(repairTradeKey, PersistentDataType.BOOLEAN);
        return Boolean.TRUE.equals(marker);
    }

    /**
     * Empties every slot holding a tagged receipt, then sends each viewer a single message, and
     * only if at least one receipt was removed.
     */
    private void removeRepairReceipts(Inventory inventory) {
        ItemStack[] contents = inventory.getContents();
        boolean changed = false;
        for (int index = 0; index < contents.length; index++) {
            ItemStack item = contents[index];
            if (item != null && Boolean.TRUE.equals(item.getPersistentDataContainer()
                    .get(repairTradeKey, PersistentDataType.BOOLEAN))) {
                inventory.setItem(index, null);
                changed = true;
            }
        }
        if (changed) {
            inventory.getViewers()
                    .forEach(viewer -> viewer.sendMessage(Component.text(
                            "Village repair supplies delivered.",
                            NamedTextColor.GREEN)));
        }
    }

    /**
     * A contribution is dropped while the player has recent harm against this village, or when the
     * limiter allows nothing more for this village, player, action and day. Otherwise the allowed
     * part is added to the day's record and forwarded to the alignment bridge.
     */
    private void recordPositive(
            Player player, VillageRecord village, String action, int amount, String detail) {
        long now = System.currentTimeMillis();
        if (recentHarm(player, village, now)) {
            return;
        }
        // The day key uses the UTC date, so daily caps reset at the same moment whatever the
        // server's time zone.
        String day = LocalDate.now(ZoneOffset.UTC).toString();
        ContributionKey key = new ContributionKey(village.id(), player.getUniqueId(), action, day);
        int current = data.contributions()
                .getOrDefault(
                        key,
                        new ContributionRecord(
                                village.id(), player.getUniqueId(), player.getName(), action, day, 0, now))
                .amount();
        int allowed = ContributionLimiter.allowedAmount(
                current, amount, plugin.settings().alignment().positiveDailyCapPerVillage());
        if (allowed <= 0) {
            return;
        }
        ContributionRecord updated = data.contributions()
                .getOrDefault(
                        key,
                        new ContributionRecord(
                                village.id(), player.getUniqueId(), player.getName(), action, day, 0, now))
                .withAddedAmount(allowed, player.getName(), now);
        data.contributions().put(key, updated);
        alignmentBridge.record(player, action, village, detail, true);
        dirty = true;
    }

    /**
     * Every harm refreshes the recent-harm time, which blocks positive contributions, but it
     * reaches the alignment bridge only after the per-action cooldown has passed. With a 60000 ms
     * cooldown, a harm at 1000 and another at 50000, the second is not forwarded and the cooldown
     * time stays at 1000. A first harm always passes because a missing entry reads as 0.
     */
    private void recordHarm(
            Player player, VillageRecord village, String action, String detail) {
        long now = System.currentTimeMillis();
        recentHarm.put(harmKey(player.getUniqueId(), village.id()), now);
        String cooldownKey = harmKey(player.getUniqueId(), village.id()) + ":" + action;
        long latest = negativeCooldowns.getOrDefault(cooldownKey, 0L);
        if (now - latest >= plugin.settings().alignment().negativeCooldownMillis()) {
            alignmentBridge.record(player, action, village, detail, true);
            negativeCooldowns.put(cooldownKey, now);
        }
    }

    /**
     * The window is inclusive: a harm exactly `recentHarmWindowMillis` ago still counts.
     */
    private boolean recentHarm(Player player, VillageRecord village, long nowMillis) {
        Long timestamp = recentHarm.get(harmKey(player.getUniqueId(), village.id()));
        return timestamp != null
                && nowMillis - timestamp <= plugin.settings().alignment().recentHarmWindowMillis();
    }

    private String harmKey(UUID playerId, String villageId) {
        return playerId + ":" + villageId;
    }

    /**
     * A null actor is recorded as "system" with no UUID. Action and detail are cut to 64 and 1000
     * characters, and the log keeps at most 10,000 entries by dropping the oldest from the front.
     */
    private void audit(String villageId, Player actor, String action, String detail) {
        data.audits()
                .add(new VillageAuditRecord(
                        UUID.randomUUID(),
                        villageId,
                        actor == null ? null : actor.getUniqueId(),
                        actor == null ? "system" : actor.getName(),
                        trim(action, 64),
                        trim(detail, 1000),
                        System.currentTimeMillis()));
        while (data.audits().size() > 10_000) {
            data.audits().removeFirst();
        }
    }

    /**
     * Null becomes an empty string; longer values are cut to their first `maxLength` characters.
     */
    private static String trim(String value, int maxLength) {
        if (value == null) {
            return "";
        }
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }

    /**
     * Snapshot produced by `ClusterAccumulator.cluster()`: centers are rounded means, and origin
     * counts give how many villagers carried each origin tag.
     */
    private record Cluster(
            String worldName,
            int centerX,
            int centerY,
            int centerZ,
            int villagers,
            List<UUID> villagerIds,
            Map<String, Integer> originVillageCounts) {}

    private record WorkTarget(Location location, ScaffoldRoutePhase phase) {}

    /**
     * Axis-aligned box with inclusive bounds; `include` returns a new box grown just enough to
     * contain the position.
     */
    private record VillageBounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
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
         * Overlap test on every axis after padding by `gap`; x ranges 0..10 and 13..20 with a gap
         * of 3 touch, since 10 + 3 reaches 13.
         */
        private boolean touches(VillageBounds other, int gap) {
            return minX <= other.maxX() + gap
                    && maxX + gap >= other.minX()
                    && minY <= other.maxY() + gap
                    && maxY + gap >= other.minY()
                    && minZ <= other.maxZ() + gap
                    && maxZ + gap >= other.minZ();
        }

        // Distance from the center to the farthest horizontal corner, rounded up.
        private int horizontalRadiusFrom(int centerX, int centerZ) {
            int maxDistanceSquared = 0;
            for (int x : List.of(minX, maxX)) {
                for (int z : List.of(minZ, maxZ)) {
                    int dx = x - centerX;
                    int dz = z - centerZ;
                    maxDistanceSquared = Math.max(maxDistanceSquared, dx * dx + dz * dz);
                }
            }
            // For center (0,0) and a box from -5 to 5 on both axes, the farthest corner gives 50,
            // whose root of about 7.07 rounds up to 8.
            return (int) Math.ceil(Math.sqrt(maxDistanceSquared));
        }

        /**
         * The larger distance from the center to the top or bottom; bounds 60..80 around 64 give
         * 16.
         */
        private int verticalRadiusFrom(int centerY) {
            return Math.max(Math.abs(minY - centerY), Math.abs(maxY - centerY));
        }
    }

    /**
     * Keeps coordinate sums and a villager count so that the mean is available at any time as sum
     * divided by count.
     */
    private static final class ClusterAccumulator {
        private final String worldName;
        private double x;
        private double y;
        private double z;
        private int villagers;
        private final List<UUID> villagerIds = new ArrayList<>();
        private final Map<String, Integer> originVillageCounts = new LinkedHashMap<>();

        private ClusterAccumulator(
                String worldName,
                Location initialLocation,
                UUID villagerId,
                Optional<String> originVillageId) {
            this.worldName = worldName;
            this.x = initialLocation.getX();
            this.y = initialLocation.getY();
            this.z = initialLocation.getZ();
            this.villagers = 1;
            this.villagerIds.add(villagerId);
            // Only villagers carrying an origin tag add to the origin counts.
            originVillageId.ifPresent(origin -> originVillageCounts.merge(origin, 1, Integer::sum));
        }

        private String worldName() {
            return worldName;
        }

        /**
         * Distance to the current mean, with each axis rounded to a whole number before squaring;
         * sums of x=20 over 2 villagers give a mean of 10, so x=13.4 contributes round(3.4)=3,
         * squared to 9.
         */
        private long distanceSquared(Location location) {
            long dx = Math.round(location.getX() - x / villagers);
            long dy = Math.round(location.getY() - y / villagers);
            long dz = Math.round(location.getZ() - z / villagers);
            return dx * dx + dy * dy + dz * dz;
        }

        /**
         * Adds the location once to the sums, while the villager count and the origin count both
         * grow by `villagerCount`.
         */
        private void add(Location location, UUID villagerId, Optional<String> originVillageId, int villagerCount) {
            x += location.getX();
            y += location.getY();
            z += location.getZ();
            villagers += villagerCount;
            villagerIds.add(villagerId);
            originVillageId.ifPresent(origin -> originVillageCounts.merge(origin, villagerCount, Integer::sum));
        }

        /**
         * Produces immutable copies; `Map.copyOf` does not keep the insertion order of the origin
         * counts.
         */
        private Cluster cluster() {
            return new Cluster(
                    worldName,
                    (int) Math.round(x / villagers),
                    (int) Math.round(y / villagers),
                    (int) Math.round(z / villagers),
                    villagers,
                    List.copyOf(villagerIds),
                    Map.copyOf(originVillageCounts));
        }
    }
}
