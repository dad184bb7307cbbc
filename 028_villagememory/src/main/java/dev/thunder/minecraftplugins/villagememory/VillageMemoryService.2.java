/*
 * Keeps the plugin's village memory in one in-memory VillageMemoryData and serves it through
 * VillageMemoryApi. rescanLoadedVillages is the main write path: it turns villager clusters into
 * new or updated village records and parts, tags villagers with their origin village, then folds
 * connected villages into the oldest one. Queries and containment checks use village parts when
 * parts detection is enabled, and otherwise use each record's center and radii. Methods that
 * change the village layout bump the topology revision and set the dirty flag, which save and
 * saveIfDirty clear by persisting through the storage object.
 */
package dev.thunder.minecraftplugins.villagememory;
import dev.thunder.minecraftplugins.common.chunk.PluginChunkTicketManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.persistence.PersistentDataType;

public final class VillageMemoryService implements VillageMemoryApi {
	private final VillageMemoryPlugin plugin;
	private VillageMemoryStorage storage;
	private final StormQuestsBridge stormQuestsBridge;
	private final NamespacedKey originVillageKey;
	private final PluginChunkTicketManager chunkTicketManager;
	/**
	 * Starts empty and is read and mutated in place by every method below; save and backup hand
	 * this same object to storage.
	 */
	private VillageMemoryData data = new VillageMemoryData();
	/**
	 * Set by every change to the village layout and cleared only when storage reports a successful
	 * save, so a failed save is retried by the next saveIfDirty.
	 */
	private boolean dirty;

	/**
	 * One group of detected villagers: the rounded center, how many villagers it holds, their ids,
	 * and how many of them carry each origin-village tag.
	 */
	private record Cluster(String worldName, int centerX, int centerY, int centerZ, int villagers,
			List<UUID> villagerIds, Map<String, Integer> originVillageCounts) {}

	/**
	 * Sorting by discovery time, then id, makes the earliest village the survivor that absorbs
	 * later ones. After a merge the compare index is not advanced, because removing the duplicate
	 * shifts the next village into that slot. Returns the number of villages absorbed.
	 */
	private int mergeOverlappingVillages() {
		List<VillageRecord> villages = new ArrayList<>(this.data.villages().values().stream()
				.sorted(Comparator.comparingLong(VillageRecord::discoveredMillis).thenComparing(VillageRecord::id))
				.toList());
		int merged = 0;
		for (int index = 0; index < villages.size(); index++) {
			VillageRecord survivor = villages.get(index);
			for (int compare = index + 1; compare < villages.size();) {
				VillageRecord duplicate = villages.get(compare);
				if (!connectedVillageFootprints(survivor, duplicate)) {
					compare++;
					continue;
				}
				survivor = mergeVillageRecords(survivor, duplicate);
				// The survivor is stored before mergeVillageData runs, because remapping villager
				// origins accepts only ids already present in the village map.
				this.data.villages().put(survivor.id(), survivor);
				this.data.villages().remove(duplicate.id());
				mergeVillageData(survivor.id(), duplicate.id());
				villages.set(index, survivor);
				villages.remove(compare);
				this.stormQuestsBridge.removeVillageQuest(duplicate.id());
				this.stormQuestsBridge.upsertVillageQuest(survivor);
				// A null player in the audit call records the merge as a system action rather than
				// a player action.
				audit(survivor.id(), null, "merge", "Merged connected village " + duplicate.id() + ".");
				merged++;
			}
		}
		if (merged > 0) {
			this.data.bumpTopologyRevision(System.currentTimeMillis());
			this.dirty = true;
		}
		return merged;
	}

	/**
	 * Decides whether two villages form one footprint. Villages in different worlds never connect.
	 * With parts enabled, any pair of parts whose centers lie within the link distance connects
	 * them; a village with no parts never connects this way. Squared distances are compared in
	 * long to avoid a square root and int overflow. For example, a 32-block link gives a threshold
	 * of 1024, so parts 30 blocks apart (900) connect.
	 */
	private boolean connectedVillageFootprints(VillageRecord first, VillageRecord second) {
		if (!first.worldName().equals(second.worldName()))
			return false;
		if (this.plugin.settings().detection().parts().enabled()) {
			long threshold = (long) this.plugin.settings().detection().parts().maxLinkDistanceBlocks()
					* this.plugin.settings().detection().parts().maxLinkDistanceBlocks();
			for (VillagePart firstPart : partsFor(first.id())) {
				for (VillagePart secondPart : partsFor(second.id())) {
					if (firstPart.horizontalDistanceSquared(secondPart.centerX(), secondPart.centerZ())
							<= threshold) {
						return true;
					}
				}
			}
			return false;
		}
		// Without parts, the check first looks at remembered-block boxes, passing 1 as the margin
		// to touches, and then falls back to the circles overlapping.
		Optional<VillageBounds> firstBounds = rememberedBounds(first.id());
		Optional<VillageBounds> secondBounds = rememberedBounds(second.id());
		if (firstBounds.isPresent() && secondBounds.isPresent()
				&& firstBounds.orElseThrow().touches(secondBounds.orElseThrow(), 1)) {
			return true;
		}
		// Example: radii 40 and 30 with centers 60 apart on X and 10 on Z give 3600 + 100 = 3700,
		// which is at most 70 squared (4900), so the villages connect.
		long dx = (long) first.centerX() - second.centerX();
		long dz = (long) first.centerZ() - second.centerZ();
		long threshold = (long) first.radius() + second.radius();
		return dx * dx + dz * dz <= threshold * threshold;
	}

	/**
	 * The result keeps the survivor's id, name and world. Its center is the middle of the combined
	 * bounds, computed in float so that an odd span rounds instead of truncating; for example,
	 * minX -41 and maxX 90 give 24.5, which rounds to 25.
	 */
	private VillageRecord mergeVillageRecords(VillageRecord survivor, VillageRecord duplicate) {
		VillageBounds bounds = combinedBounds(survivor, duplicate);
		int centerX = Math.round((bounds.minX() + bounds.maxX()) / 2.0F);
		int centerY = Math.round((bounds.minY() + bounds.maxY()) / 2.0F);
		int centerZ = Math.round((bounds.minZ() + bounds.maxZ()) / 2.0F);
		double horizontalDistance = Math.sqrt(Math.pow((double) survivor.centerX() - duplicate.centerX(), 2)
				+ Math.pow((double) survivor.centerZ() - duplicate.centerZ(), 2));
		// The radius is the largest of: both old radii, the footprint reach plus 8 blocks of
		// padding, and half the center distance plus the smaller radius (centers 60 apart with
		// radii 40 and 30 give 30 + 30 = 60). It is capped at 256 horizontally and 128 vertically.
		int footprintRadius = bounds.horizontalRadiusFrom(centerX, centerZ) + 8;
		int mergedRadius = Math.max(Math.max(Math.max(survivor.radius(), duplicate.radius()), footprintRadius),
				(int) Math.ceil(horizontalDistance / 2.0D + Math.min(survivor.radius(), duplicate.radius())));
		return new VillageRecord(survivor.id(), survivor.name(), survivor.worldName(), centerX, centerY, centerZ,
				Math.min(256, mergedRadius),
				Math.min(128,
						Math.max(Math.max(survivor.verticalRadius(), duplicate.verticalRadius()),
								bounds.verticalRadiusFrom(centerY) + 4)),
				survivor.paused() && duplicate.paused(),
				Math.min(survivor.discoveredMillis(), duplicate.discoveredMillis()),
				Math.max(survivor.lastSnapshotMillis(), duplicate.lastSnapshotMillis()));
	}

	/**
	 * Starts from the square extent of both records' radii, then widens it to cover every
	 * remembered block of either village, so blocks learned outside the old radius stay inside the
	 * merged village.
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
			for (BlockPos position : this.data.rememberedBlocks().getOrDefault(villageId, Map.of()).keySet()) {
				bounds = bounds.include(position);
			}
		}
		return bounds;
	}

	/**
	 * Empty when the village has no remembered blocks; otherwise the first position seeds a
	 * one-block box that each later position widens.
	 */
	private Optional<VillageBounds> rememberedBounds(String villageId) {
		Map<BlockPos, RememberedBlock> blocks = this.data.rememberedBlocks().getOrDefault(villageId, Map.of());
		VillageBounds bounds = null;
		for (BlockPos position : blocks.keySet()) {
			bounds = bounds == null
					? new VillageBounds(position.x(), position.y(), position.z(), position.x(), position.y(),
							position.z())
					: bounds.include(position);
		}
		return Optional.ofNullable(bounds);
	}

	/**
	 * Moves everything owned by the duplicate id onto the survivor. Remembered blocks are
	 * re-created with the survivor id, and at a shared position the duplicate's block overwrites
	 * the survivor's. Parts receive fresh ids from uniquePartId so they cannot collide with the
	 * survivor's parts. Stockpile amounts are summed per group, and temporary supports are
	 * reassigned in place.
	 */
	private void mergeVillageData(String survivorId, String duplicateId) {
		Map<BlockPos, RememberedBlock> survivorBlocks = this.data.rememberedBlocks().computeIfAbsent(survivorId,
				ignored -> new LinkedHashMap<>());
		this.data.rememberedBlocks().getOrDefault(duplicateId, Map.of()).values().forEach(block -> survivorBlocks
				.put(block.position(), new RememberedBlock(survivorId, block.position(), block.materialKey(),
						block.blockData(), block.materialGroup(), block.learnedMillis())));
		this.data.rememberedBlocks().remove(duplicateId);

		Map<String, VillagePart> survivorParts = this.data.parts(survivorId);
		this.data.villageParts().getOrDefault(duplicateId, Map.of()).values().forEach(part -> {
			VillagePart moved = new VillagePart(uniquePartId(survivorId, part.centerX(), part.centerZ()), survivorId,
					part.worldName(), part.centerX(), part.centerY(), part.centerZ(), part.radius(),
					part.verticalRadius(), part.discoveredMillis(), part.lastSnapshotMillis(), part.source());
			survivorParts.put(moved.id(), moved);
		});
		this.data.villageParts().remove(duplicateId);

		this.data.stockpile(duplicateId)
				.forEach((group, amount) -> this.data.stockpile(survivorId).merge(group, amount, Integer::sum));
		this.data.stockpiles().remove(duplicateId);
		this.data.temporarySupports().replaceAll((position, support) -> support.villageId().equals(duplicateId)
				? new TemporarySupport(survivorId, position, support.materialKey(), support.placedMillis())
				: support);
		// Moved contributions are collected before removeIf and merged back afterwards. Their map key
		// comes from record.key() on a record whose village id has changed, so they cannot be
		// rewritten in place while the map is being iterated.
		List<ContributionRecord> movedContributions = this.data.contributions().values().stream()
				.filter(record -> record.villageId().equals(duplicateId))
				.map(record -> new ContributionRecord(survivorId, record.playerId(), record.playerName(),
						record.action(), record.dayKey(), record.amount(), record.lastMillis()))
				.toList();
		this.data.contributions().entrySet().removeIf(entry -> entry.getValue().villageId().equals(duplicateId));
		// A moved contribution whose key already exists is combined with it: amounts are added and
		// the later lastMillis is kept.
		movedContributions.forEach(record -> this.data.contributions().merge(record.key(), record,
				(kept, moved) -> new ContributionRecord(kept.villageId(), kept.playerId(), kept.playerName(),
						kept.action(), kept.dayKey(), kept.amount() + moved.amount(),
						Math.max(kept.lastMillis(), moved.lastMillis()))));
		remapLoadedVillagerOrigins(duplicateId, survivorId);
	}

	/**
	 * Only villagers in loaded worlds and loaded chunks are reached, because getEntitiesByClass
	 * returns loaded entities only; other villagers keep the old origin tag.
	 */
	private void remapLoadedVillagerOrigins(String duplicateId, String survivorId) {
		if (!this.plugin.settings().detection().originTracking().enabled()) {
			return;
		}
		for (World world : Bukkit.getWorlds()) {
			for (Villager villager : world.getEntitiesByClass(Villager.class)) {
				remapVillagerOrigin(villager, duplicateId, survivorId);
			}
		}
	}

	/**
	 * Returns the storage result, so callers can report a failed write while the dirty flag stays
	 * set.
	 */
	public boolean save() {
		boolean saved = this.storage.save(this.data);
		if (saved) {
			this.dirty = false;
		}
		return saved;
	}

	public void releaseChunkTickets() {
		this.chunkTicketManager.releaseAll();
	}

	public void saveIfDirty() {
		if (this.dirty) {
			save();
		}
	}

	/**
	 * Writes the current data through storage without touching the dirty flag.
	 */
	public File backup() {
		return this.storage.backup(this.data);
	}

	/**
	 * Handles each cluster in turn. A cluster below the minimum villager count is skipped.
	 * Otherwise a single agreed origin village in the same world is used when it lies within link
	 * distance, and the nearest existing village is used when it does not. If neither exists and
	 * the origin rules call for suppression, no village is created. Returns the number of records
	 * that changed, plus the number of merges.
	 */
	public int rescanLoadedVillages() {
		long now = System.currentTimeMillis();
		List<Cluster> clusters = detectClusters();
		int changed = 0;
		for (Cluster cluster : clusters) {
			if (cluster.villagers() < this.plugin.settings().detection().minVillagers()) {
				continue;
			}
			Optional<String> originId = VillageOriginRules.singleOrigin(cluster.originVillageCounts());
			Optional<VillageRecord> knownOrigin = originId.map(this.data.villages()::get)
					.filter(candidate -> candidate.worldName().equals(cluster.worldName()));
			Optional<VillageRecord> originExisting = knownOrigin
					.filter(candidate -> originWithinLinkDistance(candidate, cluster));
			Optional<VillageRecord> existing = originExisting.or(
					() -> nearestExistingVillage(cluster.worldName(), cluster.centerX(), cluster.centerY(),
							cluster.centerZ()));
			if (existing.isEmpty() && VillageOriginRules.shouldSuppressNewVillage(
					this.plugin.settings().detection().originTracking().enabled(), originId.isPresent(),
					knownOrigin.isPresent())) {
				continue;
			}
			// The part is built before the record, because with parts enabled the record is
			// derived from the village's part set that includes this updated part.
			VillagePart part = existing.map(candidate -> detectedPartFor(candidate, cluster, now)).orElse(null);
			VillageRecord village = existing.map(value -> this.plugin.settings().detection().parts().enabled()
					? villageFromParts(value, withUpdatedPart(value.id(), part).values())
					: new VillageRecord(value.id(), value.name(), value.worldName(), cluster.centerX(),
							cluster.centerY(), cluster.centerZ(), value.radius(), value.verticalRadius(),
							value.paused(), value.discoveredMillis(), value.lastSnapshotMillis())).orElseGet(
							() -> new VillageRecord(uniqueVillageId(cluster.worldName(), cluster.centerX(),
									cluster.centerZ()), "Village " + (this.data.villages().size() + 1),
									cluster.worldName(), cluster.centerX(), cluster.centerY(), cluster.centerZ(),
									this.plugin.settings().detection().villageRadiusBlocks(),
									this.plugin.settings().detection().verticalRadiusBlocks(), false, now, 0L));
			// previous is null for a new village, so a new village always counts as changed below.
			VillageRecord previous = this.data.villages().put(village.id(), village);
			if (this.plugin.settings().detection().parts().enabled()) {
				// A newly created village had no candidate part, so its first part is derived from
				// the new record itself.
				VillagePart detected = part == null ? detectedPartFor(village, cluster, now) : part;
				this.data.parts(village.id()).put(detected.id(), detected);
			}
			tagClusterVillagers(village, cluster);
			initializeStockpile(village.id());
			this.stormQuestsBridge.upsertVillageQuest(village);
			// Record equality compares every component, so re-detecting an unchanged village does
			// not count as a change.
			if (!village.equals(previous)) {
				changed++;
			}
		}
		if (changed > 0) {
			this.data.bumpTopologyRevision(now);
			this.dirty = true;
		}
		// The merge runs after the revision bump and bumps the revision again on its own if any
		// villages were merged.
		changed += mergeOverlappingVillages();
		return changed;
	}

	@Override
	public Collection<VillageRecord> villages() {
		// Returns a new list sorted by id, independent of the map's iteration order.
		return this.data.villages().values().stream().sorted(Comparator.comparing(VillageRecord::id)).toList();
	}

	@Override
	public Optional<VillageRecord> village(String villageId) {
		return Optional.ofNullable(this.data.villages().get(VillageMemorySettings.safeId(villageId, "")));
	}

	@Override
	public Optional<VillageRecord> nearestVillage(Player player) {
		return nearestVillage(player.getLocation());
	}

	@Override
	public Optional<VillageRecord> nearestVillage(Location location) {
		// Integer.MAX_VALUE squared still fits in a long, so this acts as an unlimited search.
		return nearestVillage(location, Integer.MAX_VALUE);
	}

	@Override
	public Optional<VillageRecord> currentVillage(Player player) {
		return currentVillage(player.getLocation());
	}

	/**
	 * Among the villages that contain the block, picks the one whose center is nearest in 3D; a
	 * location with no world yields empty.
	 */
	@Override
	public Optional<VillageRecord> currentVillage(Location location) {
		if (location.getWorld() == null)
			return Optional.empty();
		String worldName = location.getWorld().getName();
		BlockPos position = new BlockPos(worldName, location.getBlockX(), location.getBlockY(),
				location.getBlockZ());
		return this.data.villages().values().stream().filter(village -> village.worldName().equals(worldName))
				.filter(village -> containsVillagePosition(village.id(), position)).min(Comparator
						.comparingLong(village -> position.distanceSquared(village.centerX(), village.centerY(),
								village.centerZ())));
	}

	/**
	 * With parts enabled, distance is horizontal to a village's closest part, and villages without
	 * parts are never returned. Otherwise distance is 3D to the record's center. The limit is
	 * squared in long to avoid int overflow.
	 */
	public Optional<VillageRecord> nearestVillage(Location location, int maxDistanceBlocks) {
		if (location.getWorld() == null)
			return Optional.empty();
		String worldName = location.getWorld().getName();
		long maxDistanceSquared = (long) maxDistanceBlocks * maxDistanceBlocks;
		if (this.plugin.settings().detection().parts().enabled()) {
			return this.data.villages().values().stream().filter(village -> village.worldName().equals(worldName))
					.filter(village -> partsFor(village.id()).stream()
							.anyMatch(part -> part.horizontalDistanceSquared(location.getBlockX(), location.getBlockZ())
									<= maxDistanceSquared))
					.min(Comparator.comparingLong(village -> partsFor(village.id()).stream()
							.mapToLong(part -> part.horizontalDistanceSquared(location.getBlockX(), location.getBlockZ()))
							.min().orElse(Long.MAX_VALUE)));
		}
		return this.data.villages().values().stream().filter(village -> village.worldName().equals(worldName))
				.filter(village -> new BlockPos(worldName, location.getBlockX(), location.getBlockY(),
						location.getBlockZ()).distanceSquared(village.centerX(), village.centerY(),
								village.centerZ()) <= maxDistanceSquared)
				.min(Comparator
						.comparingLong(village -> new BlockPos(worldName, location.getBlockX(), location.getBlockY(),
								location.getBlockZ()).distanceSquared(village.centerX(), village.centerY(),
										village.centerZ())));
	}

	@Override
	public Collection<VillagePart> villageParts(String villageId) {
		return partsFor(VillageMemorySettings.safeId(villageId, "")).stream()
				.sorted(Comparator.comparing(VillagePart::id)).toList();
	}

	@Override
	public Optional<VillagePart> nearestVillagePart(Location location) {
		if (location.getWorld() == null)
			return Optional.empty();
		String worldName = location.getWorld().getName();
		BlockPos position = new BlockPos(worldName, location.getBlockX(), location.getBlockY(),
				location.getBlockZ());
		// Searches parts of all villages in the location's world with no distance limit, using 3D
		// distance to each part's center.
		return this.data.villageParts().values().stream().flatMap(parts -> parts.values().stream())
				.filter(part -> part.worldName().equals(worldName))
				.min(Comparator
						.comparingLong(part -> position.distanceSquared(part.centerX(), part.centerY(), part.centerZ())));
	}

	@Override
	public boolean containsVillagePosition(String villageId, BlockPos position) {
		String normalized = VillageMemorySettings.safeId(villageId, "");
		if (this.plugin.settings().detection().parts().enabled()) {
			return partsFor(normalized).stream().anyMatch(part -> part.contains(position));
		}
		VillageRecord village = this.data.villages().get(normalized);
		return village != null && village.contains(position);
	}

	@Override
	public Optional<String> villagerOrigin(Villager villager) {
		// The origin is a string in the villager's persistent data container; a blank value is
		// treated the same as no tag.
		String origin = villager.getPersistentDataContainer().get(this.originVillageKey, PersistentDataType.STRING);
		if (origin != null && !origin.isBlank())
			return Optional.of(VillageMemorySettings.safeId(origin, ""));
		return Optional.empty();
	}

	@Override
	public boolean tagVillagerOrigin(Villager villager, String villageId) {
		if (!this.plugin.settings().detection().originTracking().enabled()) {
			return false;
		}
		String normalized = VillageMemorySettings.safeId(villageId, "");
		if (!this.data.villages().containsKey(normalized)) {
			return false;
		}
		String existing = villagerOrigin(villager).orElse(null);
		if (!VillageOriginRules.shouldWriteOrigin(existing, normalized)) {
			return false;
		}
		villager.getPersistentDataContainer().set(this.originVillageKey, PersistentDataType.STRING, normalized);
		return true;
	}

	@Override
	public boolean remapVillagerOrigin(Villager villager, String oldVillageId, String newVillageId) {
		if (!this.plugin.settings().detection().originTracking().enabled()) {
			return false;
		}
		String oldNormalized = VillageMemorySettings.safeId(oldVillageId, "");
		String newNormalized = VillageMemorySettings.safeId(newVillageId, "");
		if (!this.data.villages().containsKey(newNormalized)) {
			return false;
		}
		if (villagerOrigin(villager).filter(oldNormalized::equals).isEmpty()) {
			return false;
		}
		villager.getPersistentDataContainer().set(this.originVillageKey, PersistentDataType.STRING, newNormalized);
		return true;
	}

	@Override
	public Optional<VillageRecord> currentOrWorksiteVillage(Location location) {
		return currentVillage(location);
	}

	@Override
	public boolean upsertExternalVillagePart(String villageId, String externalId, BlockPos center, int radius,
			int verticalRadius, String source) {
		if (!this.plugin.settings().detection().parts().enabled()) {
			return false;
		}
		String normalized = VillageMemorySettings.safeId(villageId, "");
		VillageRecord village = this.data.villages().get(normalized);
		if (village == null || !village.worldName().equals(center.worldName())) {
			return false;
		}
		String partId = externalPartId(normalized, externalId, source);
		Map<String, VillagePart> parts = this.data.parts(normalized);
		VillagePart current = parts.get(partId);
		long now = System.currentTimeMillis();
		int clampedRadius = Math.max(1,
				Math.min(this.plugin.settings().detection().parts().maxPartRadiusBlocks(), radius));
		int clampedVerticalRadius = Math.max(1,
				Math.min(this.plugin.settings().detection().verticalRadiusBlocks(), verticalRadius));
		VillagePart updated = new VillagePart(partId, normalized, center.worldName(), center.x(), center.y(),
				center.z(), clampedRadius, clampedVerticalRadius, current == null ? now : current.discoveredMillis(),
				current == null ? 0L : current.lastSnapshotMillis(), VillageMemorySettings.safeId(source, "external"));
		if (updated.equals(current)) {
			return false;
		}
		parts.put(partId, updated);
		// The village record is rebuilt from its full part set so that its center and radii follow
		// the new part.
		this.data.villages().put(normalized, villageFromParts(village, parts.values()));
		this.data.bumpTopologyRevision(now);
		audit(normalized, null, "external_part", "Updated village part " + partId + " from " + updated.source() + ".");
		this.dirty = true;
		return true;
	}

	@Override
	public boolean removeExternalVillagePart(String villageId, String externalId, String source) {
		String normalized = VillageMemorySettings.safeId(villageId, "");
		VillageRecord village = this.data.villages().get(normalized);
		if (village == null) {
			return false;
		}
		String partId = externalPartId(normalized, externalId, source);
		Map<String, VillagePart> parts = this.data.parts(normalized);
		if (parts.remove(partId) == null) {
			return false;
		}
		this.data.villages().put(normalized, villageFromParts(village, parts.values()));
		this.data.bumpTopologyRevision(System.currentTimeMillis());
		audit(normalized, null, "external_part_remove", "Removed village part " + partId + ".");
		this.dirty = true;
		return true;
	}

	@Override
	public Map<BlockPos, RememberedBlock> rememberedBlocks(String villageId) {
		// Returns an immutable copy, so callers cannot change stored memory through the result.
		return Map.copyOf(this.data.rememberedBlocks()
				.getOrDefault(VillageMemorySettings.safeId(villageId, ""), Map.of()));
	}

	@Override
	public Map<String, Integer> resources(String villageId) {
		return Map.copyOf(this.data.stockpile(VillageMemorySettings.safeId(villageId, "")));
	}

	@Override
	public Map<String, Integer> shortages(String villageId) {
		VillageRecord village = this.data.villages().get(VillageMemorySettings.safeId(villageId, ""));
		if (village == null || this.plugin.settings().resources().mode() == ResourceMode.INFINITE) {
			return Map.of();
		}
		Map<String, Integer> needed = damagedCountsByGroup(village);
		Map<String, Integer> stock = this.data.stockpile(village.id());
		Map<String, Integer> shortages = new LinkedHashMap<>();
		needed.forEach((group, amount) -> {
			int missing = amount - stock.getOrDefault(group, 0);
			if (missing > 0) {
				shortages.put(group, missing);
			}
		});
		return shortages;
	}

}
