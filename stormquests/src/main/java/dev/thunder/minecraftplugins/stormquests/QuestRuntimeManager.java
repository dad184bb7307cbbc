/*
 * Places and tracks the in-world pieces of a player's quest: generated target locations, tagged
 * chests, clue items and hostile mobs. prepareQuest fills a per-player, per-quest
 * QuestRuntimeRecord whose string metadata holds serialized locations ("location.", "container."),
 * player-facing hints ("hint.") and spawned mob UUIDs ("mobs"). The handle methods later read that
 * record, or the persistent-data tags written on blocks, items and entities, to credit objectives
 * through the plugin's service. Records live in the service's runtimeRecords map, so prepareQuest
 * must run before handleMove can credit visits. cleanup and cleanupAll remove the chests and mobs
 * that a record names.
 */
package dev.thunder.minecraftplugins.stormquests;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.TileState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class QuestRuntimeManager {
    private final StormQuestsPlugin plugin;
    /**
     * Persistent-data keys under the plugin's namespace; the same keys tag chests, clue items and
     * mobs so the handlers and cleanup can recognise them later.
     */
    private final NamespacedKey containerKey;
    private final NamespacedKey ownerKey;
    private final NamespacedKey questKey;
    private final NamespacedKey objectiveKey;
    private final NamespacedKey questItemKey;
    private final NamespacedKey mobKey;
    private final NamespacedKey creditedKey;

    public QuestRuntimeManager(StormQuestsPlugin plugin) {
        this.plugin = plugin;
        containerKey = new NamespacedKey(plugin, "quest_container");
        ownerKey = new NamespacedKey(plugin, "quest_owner");
        questKey = new NamespacedKey(plugin, "quest_id");
        objectiveKey = new NamespacedKey(plugin, "quest_objective");
        questItemKey = new NamespacedKey(plugin, "quest_item");
        mobKey = new NamespacedKey(plugin, "quest_mob");
        creditedKey = new NamespacedKey(plugin, "quest_item_credited");
    }

    /**
     * Calling this again reuses stored locations and chests, because ensureLocation and
     * ensureContainer return early when their metadata key already exists; only the hints are
     * rewritten.
     */
    public void prepareQuest(Player player, QuestDefinition quest) {
        QuestRuntimeRecord record = record(player.getUniqueId(), quest.id());
        boolean needsHostiles = false;
        // Holds the first VISIT_LOCATION or SEARCH_CONTAINER target in objective order; its stored
        // location anchors the hostile pack.
        String firstLocationTarget = "";
        for (QuestObjective objective : quest.objectives()) {
            if (objective.type() == ObjectiveType.VISIT_LOCATION) {
                Location location = ensureLocation(record, player.getLocation(), objective.target());
                if (firstLocationTarget.isBlank()) {
                    firstLocationTarget = objective.target();
                }
                record.metadata().put("hint." + objective.target(), hint(location));
            } else if (objective.type() == ObjectiveType.SEARCH_CONTAINER) {
                Location location = ensureLocation(record, player.getLocation(), objective.target());
                record.metadata().put("hint." + objective.target(), hint(location));
                ensureContainer(record, player.getUniqueId(), quest.id(), objective, location);
                if (firstLocationTarget.isBlank()) {
                    firstLocationTarget = objective.target();
                }
            } else if (objective.type() == ObjectiveType.KILL_ENTITY) {
                needsHostiles = true;
            }
        }
        // Mobs spawn only when the quest has a KILL_ENTITY objective and also a location objective
        // to anchor them.
        if (needsHostiles && !firstLocationTarget.isBlank()) {
            location(record, "location." + firstLocationTarget).ifPresent(anchor ->
                    ensureHostilePack(record, quest.id(), anchor));
        }
    }

    /**
     * Returns true if any credit call reported a change. Records are only looked up here, never
     * created, so a quest without a prepared record never gets visit credit.
     */
    public boolean handleMove(Player player, Location location) {
        boolean changed = false;
        for (QuestProgressSnapshot snapshot : plugin.service().activeQuests(player.getUniqueId())) {
            Optional<QuestDefinition> quest = plugin.service().quest(snapshot.questId());
            if (quest.isEmpty()) continue;
            QuestRuntimeRecord record = plugin.service().data().runtimeRecords()
                    .get(QuestRuntimeRecord.key(player.getUniqueId(), snapshot.questId()));
            if (record == null) continue;
            for (QuestObjective objective : quest.orElseThrow().objectives()) {
                if (objective.type() != ObjectiveType.VISIT_LOCATION) continue;
                double current = snapshot.progress().getOrDefault(objective.id(), 0.0);
                // Finished objectives are skipped so that standing inside the zone does not keep
                // crediting them.
                if (current >= objective.amount()) continue;
                Optional<Location> target = location(record, "location." + objective.target());
                // Compares squared distances: with a radius of 5, a player 3 blocks east and 4
                // north of the target is 25 away squared and is credited.
                if (target.isPresent() && sameWorld(location, target.orElseThrow())
                        && location.distanceSquared(target.orElseThrow()) <= squared(plugin.settings().runtime().visitRadiusBlocks())) {
                    changed |= plugin.service().credit(player, ObjectiveType.VISIT_LOCATION, objective.target(), 1);
                }
            }
        }
        return changed;
    }

    /**
     * Returns false only when the block is not a chest tagged by ensureContainer. Every tagged
     * chest returns true, and nothing is credited when it belongs to another player, its tags are
     * incomplete or the quest is not active.
     */
    public boolean handleContainerSearch(Player player, Block block) {
        if (!(block.getState() instanceof Chest chest)) return false;
        PersistentDataContainer data = chest.getPersistentDataContainer();
        if (!data.has(containerKey, PersistentDataType.INTEGER)) return false;
        String owner = data.get(ownerKey, PersistentDataType.STRING);
        if (owner != null && !owner.equals(player.getUniqueId().toString())) return true;
        String questId = data.get(questKey, PersistentDataType.STRING);
        String objectiveTarget = data.get(objectiveKey, PersistentDataType.STRING);
        if (questId == null || objectiveTarget == null) return true;
        Optional<QuestDefinition> quest = plugin.service().quest(questId);
        Optional<PlayerQuestState> state = plugin.service().state(player.getUniqueId(), questId);
        if (quest.isEmpty() || state.isEmpty() || state.orElseThrow().status() != QuestStatus.ACTIVE) return true;
        // One search credit, then one clue and one credit for each unfinished QUEST_ITEM
        // objective; the progress checked comes from the state read before this credit.
        boolean changed = plugin.service().credit(player, ObjectiveType.SEARCH_CONTAINER, objectiveTarget, 1);
        for (QuestObjective objective : quest.orElseThrow().objectives()) {
            if (objective.type() == ObjectiveType.QUEST_ITEM
                    && state.orElseThrow().progress().getOrDefault(objective.id(), 0.0) < objective.amount()) {
                giveQuestItem(player, quest.orElseThrow(), objective);
                changed |= plugin.service().credit(player, ObjectiveType.QUEST_ITEM, objective.target(), 1);
            }
        }
        player.sendMessage(MessageFormatter.component(plugin.settings().messages().prefix() + "&aYou found something useful for your quest."));
        return true;
    }

    /**
     * False means the stack is not a clue, lacks quest tags, or its quest is not active for this
     * player. True means another player's clue or an already credited clue, neither of which earns
     * anything, or a fresh clue credited by its stack amount.
     */
    public boolean handleQuestItemPickup(Player player, Item item) {
        ItemStack stack = item.getItemStack();
        ItemMeta meta = stack.getItemMeta();
        if (meta == null || !meta.getPersistentDataContainer().has(questItemKey, PersistentDataType.STRING)) return false;
        PersistentDataContainer data = meta.getPersistentDataContainer();
        String questId = data.get(questKey, PersistentDataType.STRING);
        String objectiveTarget = data.get(objectiveKey, PersistentDataType.STRING);
        String owner = data.get(ownerKey, PersistentDataType.STRING);
        if (owner != null && !owner.equals(player.getUniqueId().toString())) return true;
        if (questId == null || objectiveTarget == null) return false;
        if (plugin.service().state(player.getUniqueId(), questId)
                .filter(state -> state.status() == QuestStatus.ACTIVE).isEmpty()) return false;
        // Clues made by giveQuestItem carry creditedKey because the container search already
        // credited them; without this check a pickup would count them twice.
        if (data.has(creditedKey, PersistentDataType.INTEGER)) return true;
        plugin.service().credit(player, ObjectiveType.QUEST_ITEM, objectiveTarget, stack.getAmount());
        return true;
    }

    /**
     * Hints are written by prepareQuest; the result is empty when either the record or that
     * target's hint is absent.
     */
    public Optional<String> locationHint(UUID playerId, String questId, String target) {
        QuestRuntimeRecord record = plugin.service().data().runtimeRecords()
                .get(QuestRuntimeRecord.key(playerId, questId));
        if (record == null) return Optional.empty();
        return Optional.ofNullable(record.metadata().get("hint." + target));
    }

    public void cleanup(UUID playerId, String questId) {
        QuestRuntimeRecord removed = plugin.service().data().runtimeRecords()
                .remove(QuestRuntimeRecord.key(playerId, questId));
        if (removed != null) cleanupRecord(removed);
    }

    public int cleanupAll() {
        int cleaned = 0;
        // Iterates over a copy of the values and then clears the map; the count is records
        // processed, not blocks or mobs removed.
        for (QuestRuntimeRecord record : new ArrayList<>(plugin.service().data().runtimeRecords().values())) {
            cleanupRecord(record);
            cleaned++;
        }
        plugin.service().data().runtimeRecords().clear();
        return cleaned;
    }

    /**
     * True for any entity tagged by ensureHostilePack, whatever its quest or player.
     */
    public boolean isQuestMob(LivingEntity entity) {
        return entity.getPersistentDataContainer().has(mobKey, PersistentDataType.STRING);
    }

    /**
     * Creates the record on first use and stores it in the shared map, so handleMove and
     * locationHint find it later.
     */
    private QuestRuntimeRecord record(UUID playerId, String questId) {
        return plugin.service().data().runtimeRecords().computeIfAbsent(QuestRuntimeRecord.key(playerId, questId),
                ignored -> new QuestRuntimeRecord(playerId, questId));
    }

    /**
     * A target's location is generated only once. Later calls return the stored, block-centred
     * copy, so hints and visit checks stay on one spot even though the player has moved.
     */
    private Location ensureLocation(QuestRuntimeRecord record, Location origin, String target) {
        String key = "location." + target;
        Optional<Location> existing = location(record, key);
        if (existing.isPresent()) return existing.orElseThrow();
        Location generated = generatedLocation(origin, record.questId() + ":" + target);
        record.metadata().put(key, serialize(generated));
        return generated;
    }

    private void ensureContainer(QuestRuntimeRecord record, UUID playerId, String questId, QuestObjective objective, Location near) {
        String key = "container." + objective.target();
        // An existing container entry means a chest was already placed for this target. If no spot
        // is found, the key stays unset and a later call tries again.
        if (location(record, key).isPresent()) return;
        Optional<Location> container = containerLocation(near);
        if (container.isEmpty()) return;
        Block block = container.orElseThrow().getBlock();
        // Passing false skips physics updates when the chest is placed.
        block.setType(Material.CHEST, false);
        BlockState state = block.getState();
        if (state instanceof Chest chest) {
            PersistentDataContainer data = chest.getPersistentDataContainer();
            data.set(containerKey, PersistentDataType.INTEGER, 1);
            data.set(ownerKey, PersistentDataType.STRING, playerId.toString());
            data.set(questKey, PersistentDataType.STRING, questId);
            data.set(objectiveKey, PersistentDataType.STRING, objective.target());
            // Writes the tagged state back to the world, forced even if the block changed, and
            // again without physics.
            chest.update(true, false);
        }
        record.metadata().put(key, serialize(block.getLocation()));
    }

    private void ensureHostilePack(QuestRuntimeRecord record, String questId, Location near) {
        // One pack per record: an existing "mobs" entry stops a second spawn.
        if (record.metadata().containsKey("mobs")) return;
        int count = plugin.settings().runtime().hostilePackSize();
        if (count <= 0 || near.getWorld() == null) return;
        List<String> ids = new ArrayList<>();
        EntityType[] types = {EntityType.ZOMBIE, EntityType.SKELETON, EntityType.HUSK};
        for (int index = 0; index < count; index++) {
            // Spreads the mobs along X and pushes each one further out on Z: with count 3, offsets
            // are (-1.5, 2), (-0.5, 3), (0.5, 4), and the types cycle zombie, skeleton, husk.
            Location spawn = near.clone().add(index - count / 2.0, 0, 2 + index);
            spawn.setY(near.getWorld().getHighestBlockYAt(spawn) + 1.0);
            Entity entity = near.getWorld().spawnEntity(spawn, types[index % types.length]);
            if (entity instanceof LivingEntity living) {
                living.customName(Component.text("Quest Threat"));
                living.getPersistentDataContainer().set(mobKey, PersistentDataType.STRING, questId);
                ids.add(living.getUniqueId().toString());
            }
        }
        // UUIDs are stored comma-joined so that cleanupRecord can find and remove the mobs.
        if (!ids.isEmpty()) record.metadata().put("mobs", String.join(",", ids));
    }

    /**
     * Each clue gets a random UUID under questItemKey, so every clue's data differs from every
     * other clue's.
     */
    private void giveQuestItem(Player player, QuestDefinition quest, QuestObjective objective) {
        ItemStack item = new ItemStack(Material.PAPER);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(Component.text(quest.displayName() + " Clue"));
            meta.lore(List.of(Component.text("Quest item: " + friendlyTarget(objective.target()))));
            PersistentDataContainer data = meta.getPersistentDataContainer();
            data.set(questItemKey, PersistentDataType.STRING, UUID.randomUUID().toString());
            data.set(ownerKey, PersistentDataType.STRING, player.getUniqueId().toString());
            data.set(questKey, PersistentDataType.STRING, quest.id());
            data.set(objectiveKey, PersistentDataType.STRING, objective.target());
            // Clues handed out here are credited by the search itself.
            data.set(creditedKey, PersistentDataType.INTEGER, 1);
            item.setItemMeta(meta);
        }
        // addItem returns whatever did not fit, and that is dropped at the player's feet rather
        // than lost.
        Map<Integer, ItemStack> overflow = player.getInventory().addItem(item);
        overflow.values().forEach(leftover -> player.getWorld().dropItemNaturally(player.getLocation(), leftover));
    }

    /**
     * Only containers and mobs need removing from the world; location and hint entries are plain
     * text.
     */
    private void cleanupRecord(QuestRuntimeRecord record) {
        for (Map.Entry<String, String> entry : record.metadata().entrySet()) {
            if (entry.getKey().startsWith("container.")) {
                location(entry.getValue()).ifPresent(this::cleanupContainer);
            }
        }
        String mobs = record.metadata().get("mobs");
        if (mobs == null || mobs.isBlank()) return;
        for (String rawId : mobs.split(",")) {
            // Malformed UUID text throws IllegalArgumentException and is skipped by the catch.
            try {
                Entity entity = Bukkit.getEntity(UUID.fromString(rawId));
                // An entity is removed only if it still carries the quest mob tag.
                if (entity != null && entity.getPersistentDataContainer().has(mobKey, PersistentDataType.STRING)) {
                    entity.remove();
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    private void cleanupContainer(Location location) {
        // Containers in a missing world or an unloaded chunk are left in place.
        if (location.getWorld() == null || !location.getChunk().isLoaded()) return;
        Block block = location.getBlock();
        BlockState state = block.getState();
        // Only a block still tagged as a quest container is cleared, so other blocks now standing
        // on that spot stay.
        if (state instanceof TileState tile
                && tile.getPersistentDataContainer().has(containerKey, PersistentDataType.INTEGER)) {
            block.setType(Material.AIR, false);
        }
    }

    /**
     * Scans squares of radius 0 to 5 around the anchor, up to 11 by 11 columns, using the block
     * above each column's highest block. The first match wins, so the anchor's own column is tried
     * first.
     */
    private Optional<Location> containerLocation(Location near) {
        if (near.getWorld() == null) return Optional.empty();
        for (int radius = 0; radius <= 5; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    Location candidate = near.clone().add(dx, 0, dz);
                    candidate.setY(near.getWorld().getHighestBlockYAt(candidate) + 1.0);
                    Block block = candidate.getBlock();
                    // A spot qualifies when it is air or a low plant standing on a solid block.
                    if (replaceable(block.getType()) && block.getRelative(0, -1, 0).getType().isSolid()) {
                        return Optional.of(block.getLocation());
                    }
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Without a world there is nothing to measure height in, so the origin itself is returned.
     */
    private Location generatedLocation(Location origin, String seedText) {
        World world = origin.getWorld();
        if (world == null) return origin.clone();
        // The seed is a name-based UUID of the world name plus "questId:target", so the same
        // target in the same world always gets the same angle and distance from the origin.
        Random random = new Random(UUID.nameUUIDFromBytes((origin.getWorld().getName() + ":" + seedText)
                .getBytes(StandardCharsets.UTF_8)).getMostSignificantBits());
        double min = plugin.settings().runtime().generatedLocationMinDistanceBlocks();
        double max = plugin.settings().runtime().generatedLocationMaxDistanceBlocks();
        // With min 100, max 300 and a draw of 0.5, distance is 100 + 0.5 × 200 = 200; if max is
        // not above min, the span is 1, so the distance falls between min and min + 1.
        double distance = min + random.nextDouble() * Math.max(1.0, max - min);
        double angle = random.nextDouble() * Math.PI * 2.0;
        Location generated = origin.clone().add(Math.cos(angle) * distance, 0, Math.sin(angle) * distance);
        // One above the highest block puts the point on the surface.
        generated.setY(world.getHighestBlockYAt(generated) + 1.0);
        return generated;
    }

    private Optional<Location> location(QuestRuntimeRecord record, String key) {
        return Optional.ofNullable(record.metadata().get(key)).flatMap(this::location);
    }

    /**
     * Parses serialize's "world,x,y,z" form. It returns empty for blank text, a wrong field count,
     * an unknown world or non-integer numbers, and it adds 0.5 to X and Z to point at block
     * centres.
     */
    private Optional<Location> location(String raw) {
        if (raw == null || raw.isBlank()) return Optional.empty();
        // A limit of -1 keeps trailing empty fields, so "w,1,2," has four parts and then fails the
        // integer parse.
        String[] parts = raw.split(",", -1);
        if (parts.length != 4) return Optional.empty();
        World world = Bukkit.getWorld(parts[0]);
        if (world == null) return Optional.empty();
        try {
            return Optional.of(new Location(world, Integer.parseInt(parts[1]) + 0.5,
                    Integer.parseInt(parts[2]), Integer.parseInt(parts[3]) + 0.5));
        } catch (NumberFormatException exception) {
            return Optional.empty();
        }
    }

    /**
     * Keeps only block coordinates; fractions, yaw and pitch are dropped.
     */
    private String serialize(Location location) {
        World world = location.getWorld();
        return (world == null ? "" : world.getName()) + "," + location.getBlockX() + "," + location.getBlockY() + "," + location.getBlockZ();
    }

    /**
     * Player-facing text such as "world near 10, 64, -3".
     */
    private String hint(Location location) {
        World world = location.getWorld();
        return (world == null ? "unknown world" : world.getName()) + " near "
                + location.getBlockX() + ", " + location.getBlockY() + ", " + location.getBlockZ();
    }

    private boolean replaceable(Material material) {
        return material.isAir() || material == Material.SHORT_GRASS || material == Material.TALL_GRASS
                || material == Material.FERN || material == Material.LARGE_FERN || material == Material.DEAD_BUSH
                || material == Material.DANDELION || material == Material.POPPY || material == Material.AZURE_BLUET
                || material == Material.OXEYE_DAISY || material == Material.CORNFLOWER;
    }

    private boolean sameWorld(Location first, Location second) {
        return first.getWorld() != null && first.getWorld().equals(second.getWorld());
    }

    private double squared(double value) {
        return value * value;
    }

    /**
     * Replaces dashes and underscores with spaces and capitalises the first letter: "ancient_map"
     * becomes "Ancient map", and null becomes "Quest clue".
     */
    private String friendlyTarget(String target) {
        String normalized = target == null ? "quest clue" : target.replace('-', ' ').replace('_', ' ');
        return normalized.substring(0, 1).toUpperCase(Locale.ROOT) + normalized.substring(1);
    }
}
