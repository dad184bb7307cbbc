/*
 * Connects the quest system to an NPC service and to village services looked up by class name in
 * the Bukkit services manager. A periodic tick rescans eligible villages, places one NPC per
 * unlocked village role on safe ground, and merges each village's generated quests into the quest
 * data. Per player it keeps the current or remembered village and drives the lost-villager escort
 * NPC. Clicks on NPCs linked under this plugin's namespace credit objectives, take item deliveries
 * and open quest prompts. Concurrent maps and a time-limited village cache hold the shared state,
 * and clearVillageCache or purgeQuestNpcs reset it. Entity work is handed to location or entity
 * schedulers.
 */
package dev.thunder.minecraftplugins.stormquests;

import dev.thunder.minecraftplugins.common.scheduler.PluginSchedulers;
import dev.thunder.minecraftplugins.npcs.NpcRecord;
import dev.thunder.minecraftplugins.npcs.NpcRole;
import dev.thunder.minecraftplugins.npcs.NpcsApi;
import dev.thunder.minecraftplugins.npcs.TraderOffer;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Owns no NPC entities itself: every NPC is addressed through the NPC service by this plugin's
 * namespace plus a UUID link key. Keys for village roles come from VillageQuestIds, and keys for
 * escorts and legacy NPCs come from name-based UUIDs built in this class. Because of that, the
 * same NPC keeps the same key across restarts.
 */
public final class StormQuestsNpcBridge {
    /**
     * Namespace passed to every linked-NPC call, removed wholesale by purgeQuestNpcs, part of the
     * escort and legacy key seeds, and passed as the source tag when granting village resources.
     */
    private static final String NAMESPACE = "stormquests";
    /**
     * Ids whose keys, built by legacyKey, are removed on each ensurePremadeNpcs call so that older
     * global NPCs do not linger.
     */
    private static final Set<String> LEGACY_NPCS = Set.of(
            "village-elder", "village-quartermaster", "village-artisan", "village-warden",
            "village-trader", "guild-smith", "herbalist", "lost-villager"
    );
    /**
     * World names where quest NPCs are refused. questNpcWorldAllowed matches these exactly after
     * trimming and lowercasing, then also rejects any name that contains similar fragments.
     */
    private static final Set<String> BLOCKED_QUEST_NPC_WORLDS = Set.of(
            "stormcourts_court", "stormcourts_jail", "crimereconstruction", "crime_reconstruction",
            "crime-reconstruction", "justaprankbro_scenes"
    );
    /**
     * Fixed quest ids. canAcceptQuest requires a nearby eligible village for every id here except
     * newcomers-first-steps. visibleOnBoard hides all of them when the hide-legacy setting is on.
     */
    private static final Set<String> BUILT_IN_QUESTS = Set.of(
            "newcomers-first-steps", "lost-villager-escort", "village-supplies", "smiths-restock",
            "herbalist-satchel", "community-lanterns", "watch-at-the-gate", "trusted-hands",
            "danger-at-the-crossing", "coin-for-the-coffer", "charter-at-the-crossroads",
            "homeward-bound", "supply-the-banner", "ledger-at-the-gate", "noticeboard-bounty",
            "missing-cart", "old-watchtower", "bell-clapper", "iron-ledger", "mason-measure",
            "herbalist-field-cache", "quartermasters-route", "fishermans-warning", "scribe-lost-pages",
            "warden-boundary", "pilgrims-token", "brewers-bitter-cask", "hunters-trail",
            "farmstead-at-dusk", "mask-at-the-hedgerow", "buried-strongbox", "lanterns-for-the-road",
            "the-wounded-courier", "smoke-over-the-hill"
    );
    /**
     * Forty names, picked by a hash modulo the list size. Reordering or resizing the list changes
     * every NPC's name, and ensureLinkedNpcPresent then removes and respawns each live NPC whose
     * name no longer matches.
     */
    private static final List<String> GIVEN_NAMES = List.of(
            "Aldren", "Brenna", "Corvin", "Dalia", "Elric", "Fenna", "Garron", "Hilda",
            "Isolde", "Joric", "Kael", "Lysa", "Merrin", "Nessa", "Orin", "Petra",
            "Rowan", "Selma", "Tavin", "Ulric", "Valen", "Willa", "Ysolda", "Cedric",
            "Maelin", "Brunna", "Toren", "Elowen", "Hroth", "Mira", "Osric", "Runa",
            "Thane", "Varyn", "Edda", "Calder", "Ansel", "Maren", "Soren", "Liora"
    );
    /**
     * Distance handed to each stepLinkedToward call, so the escort's speed is this value times the
     * rate at which tick runs.
     */
    private static final double ESCORT_STEP_BLOCKS = 0.65D;
    /**
     * An escort further than this from its follow point, or in another world, is teleported rather
     * than walked.
     */
    private static final double ESCORT_TELEPORT_DISTANCE_BLOCKS = 32.0D;
    /**
     * A village NPC further than this from its spawn point, or in another world, is moved back by
     * ensureLinkedNpcPresent.
     */
    private static final double VILLAGE_NPC_RESTORE_DISTANCE_BLOCKS = 96.0D;
    private final StormQuestsPlugin plugin;
    /**
     * Player UUID to escort link key. The key is derived from the player id, so re-putting it each
     * tick is harmless. statusLines reports the size of this map.
     */
    private final Map<UUID, UUID> escortKeys = new ConcurrentHashMap<>();
    /**
     * Link key to the quest-side NPC id used for crediting. Entries are added before the scheduled
     * spawn runs and removed if the placement fails there, so for a short time an entry can exist
     * for an NPC that has not been placed yet. roleSpawnedForVillage searches the values of this
     * map.
     */
    private final Map<UUID, String> linkedNpcIds = new ConcurrentHashMap<>();
    /**
     * Last village seen near each player. rememberedVillage reads it so that quests keep their
     * village while the player is outside the discovery radius.
     */
    private final Map<UUID, EligibleVillage> playerVillages = new ConcurrentHashMap<>();
    /**
     * Last NPC click per player, used by recentInteraction to debounce repeated clicks.
     */
    private final Map<UUID, InteractionStamp> recentInteractions = new ConcurrentHashMap<>();
    /**
     * Village ids whose NPCs have been spawned since the last reset. The log line is written once
     * per id, and decodeNpcId rebuilds link keys from these ids.
     */
    private final Set<String> spawnedVillages = ConcurrentHashMap.newKeySet();
    /**
     * Immutable snapshot returned by eligibleVillages until eligibleVillageCacheExpiresMillis has
     * passed.
     */
    private volatile List<EligibleVillage> cachedEligibleVillages = List.of();
    /**
     * Setting this to zero makes the next non-forced eligibleVillages call query the village
     * service again.
     */
    private volatile long eligibleVillageCacheExpiresMillis;
    /**
     * tick rescans once the current time reaches this value. Zero forces a scan on the next tick.
     */
    private volatile long nextVillageScanMillis;
    private volatile int lastEligibleVillageCount;
    /**
     * Shown by statusLines. It is written by eligibleVillages and by the inner bridge during each
     * scan.
     */
    private volatile String lastVillageGrowthStatus = "not checked";

    public StormQuestsNpcBridge(StormQuestsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Only removes legacy NPCs and always returns false. The village role NPCs are created by tick
     * and scanAndSpawnNow instead.
     */
    public boolean ensurePremadeNpcs() {
        cleanupLegacyGlobalNpcs();
        return false;
    }

    /**
     * Does nothing unless the NPC service is registered and both default-quest seeding and village
     * quest NPCs are enabled. The village scan runs at most once per configured interval, while
     * the per-player work runs on every call.
     */
    public void tick() {
        NpcsApi api = api();
        if (api == null || !plugin.settings().premadeQuests().seedDefaults() || !plugin.settings().villageQuestNpcs().enabled()) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now >= nextVillageScanMillis) {
            scanAndSpawnNow();
            // Ticks become milliseconds at 50 ms per tick. For example, an interval of 200 ticks
            // sets the next scan 10 000 ms later.
            nextVillageScanMillis = now + plugin.settings().premadeQuests().npcScanIntervalTicks() * 50L;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            // On a regionized runtime each player is handled on that player's entity scheduler,
            // with removeEscort passed as the second callback. Otherwise the player is handled
            // directly on the calling thread.
            if (PluginSchedulers.regionizedRuntime()) {
                PluginSchedulers.runAtEntity(plugin, player, () -> tickPlayer(api, player), () -> removeEscort(player.getUniqueId()));
            } else {
                tickPlayer(api, player);
            }
        }
    }

    /**
     * Forces a fresh village list, places role NPCs in every eligible village, then syncs quests.
     * The return value counts roles for which an anchor was found; the scheduled task that follows
     * can still remove an NPC if the surface check fails there.
     */
    public int scanAndSpawnNow() {
        NpcsApi api = api();
        if (api == null) {
            lastVillageGrowthStatus = "NPCs API unavailable";
            return 0;
        }
        List<EligibleVillage> villages = eligibleVillages(true);
        int spawned = 0;
        for (EligibleVillage village : villages) {
            spawned += spawnVillageNpcs(api, village);
        }
        // Runs after spawning because referral targets depend on roleSpawnedForVillage, which
        // reads the linkedNpcIds entries that spawnVillageNpcs just wrote.
        syncVillageQuests(villages);
        return spawned;
    }

    /**
     * Removes every NPC linked under the namespace and clears the village and escort state. The
     * next scan is pushed out by one interval so that tick does not respawn everything at once.
     * recentInteractions is left untouched. Returns the count reported by the NPC service.
     */
    public int purgeQuestNpcs() {
        NpcsApi api = api();
        if (api == null) {
            return 0;
        }
        int removed = api.removeLinkedNamespace(NAMESPACE);
        escortKeys.clear();
        linkedNpcIds.clear();
        playerVillages.clear();
        spawnedVillages.clear();
        cachedEligibleVillages = List.of();
        eligibleVillageCacheExpiresMillis = 0L;
        // With an interval of zero or less, nextScanAfterPurgeMillis still waits one tick (50 ms).
        nextVillageScanMillis = nextScanAfterPurgeMillis(System.currentTimeMillis(),
                plugin.settings().premadeQuests().npcScanIntervalTicks());
        return removed;
    }

    /**
     * Pushes a freshly computed offer list to each trader NPC linked under this namespace that has
     * a link key. traderOffers is rebuilt for every trader, so a quest completed during the loop
     * can show up for later traders. Counts only the NPCs for which the service reported success.
     */
    public int refreshTraderOffers() {
        NpcsApi api = api();
        if (api == null) {
            return 0;
        }
        int refreshed = 0;
        for (NpcRecord record : api.allNpcs()) {
            if (record.linkNamespace().filter(NAMESPACE::equals).isEmpty() || record.role() != NpcRole.TRADER || record.linkKey().isEmpty()) {
                continue;
            }
            if (api.setLinkedTraderOffers(NAMESPACE, record.linkKey().orElseThrow(), traderOffers())) {
                refreshed++;
            }
        }
        return refreshed;
    }

    /**
     * Lines use ampersand color codes. The escort and cached-village counts read the live
     * concurrent collections, so they are a snapshot at the time of the call.
     */
    public List<String> statusLines() {
        return List.of(
                "&dStormQuests NPCs",
                "&7VillageGrowth: &f" + lastVillageGrowthStatus,
                "&7Eligible quest villages: &f" + lastEligibleVillageCount,
                "&7Spawned village keys cached: &f" + spawnedVillages.size(),
                "&7Active escort NPCs: &f" + escortKeys.size()
        );
    }

    /**
     * Reacts only to the escort quest. The lost villager is spawned at a fixed point derived from
     * the player's current or remembered village, and the chat message names the compass direction
     * from the village anchor to that point.
     */
    public void onQuestAccepted(Player player, QuestDefinition quest) {
        if (!quest.id().equals("lost-villager-escort")) {
            return;
        }
        NpcsApi api = api();
        if (api == null) {
            return;
        }
        Optional<EligibleVillage> village = currentVillage(player);
        if (village.isEmpty()) {
            player.sendMessage(MessageFormatter.component(plugin.settings().messages().prefix() + "&eFind an occupied VillageGrowth village with a completed house and speak with its elder to begin the search."));
            return;
        }
        Location lostLocation = lostLocation(village.orElseThrow());
        spawnLostVillager(api, player, lostLocation);
        player.sendMessage(MessageFormatter.component(plugin.settings().messages().prefix() + "&eThe elder points "
                + direction(village.orElseThrow().anchor(), lostLocation)
                + ". Search beyond the village, then bring food before leading the villager home."));
    }

    /**
     * Checks run in this order: generated village quest ids get the village, role and favor
     * checks; newcomers-first-steps and any id outside the built-in set pass at once; every
     * remaining built-in quest needs a nearby eligible village, which is then remembered for the
     * player.
     */
    public OperationResult canAcceptQuest(Player player, QuestDefinition quest) {
        Optional<VillageQuestIds.GeneratedQuestId> generated = VillageQuestIds.parseQuestId(quest.id());
        if (generated.isPresent()) {
            return canAcceptGeneratedQuest(player, generated.orElseThrow());
        }
        if (quest.id().equals("newcomers-first-steps")) {
            return OperationResult.success("");
        }
        if (!BUILT_IN_QUESTS.contains(quest.id())) {
            return OperationResult.success("");
        }
        Optional<EligibleVillage> discovered = currentVillage(player);
        if (discovered.isPresent()) {
            playerVillages.put(player.getUniqueId(), discovered.orElseThrow());
            return OperationResult.success("");
        }
        return OperationResult.failure("Find an occupied VillageGrowth village with at least one completed house and speak with its quest NPC before accepting that quest.");
    }

    /**
     * Returns false for entities that the NPC service does not know, that are not linked under
     * this namespace, or whose quest id cannot be resolved. A debounced repeat click returns true
     * without crediting anything. Generated role NPCs always show their role prompt. Other NPCs
     * show the generic prompt only when neither the interact credit nor a delivery did anything.
     */
    public boolean handleInteract(Player player, Entity entity) {
        NpcsApi api = api();
        if (api == null) {
            return false;
        }
        Optional<NpcRecord> record = api.npc(entity.getUniqueId());
        if (record.isEmpty() || record.orElseThrow().linkNamespace().filter(NAMESPACE::equals).isEmpty()) {
            return false;
        }
        Optional<String> npcId = npcId(record.orElseThrow());
        if (npcId.isEmpty()) {
            return false;
        }
        String id = npcId.orElseThrow();
        // The debounce key is the NPC record's UUID. Clicking a different NPC inside the
        // half-second window is still handled.
        if (recentInteraction(player.getUniqueId(), record.orElseThrow().uuid(), System.currentTimeMillis())) {
            return true;
        }
        boolean handled = plugin.service().credit(player, ObjectiveType.NPC_INTERACT, id, 1.0D);
        // Uses a non-short-circuit OR so that deliveries are always attempted, even when the
        // interact credit already succeeded.
        handled |= handleDeliveries(player, id);
        Optional<VillageQuestIds.GeneratedNpcTarget> generated = VillageQuestIds.parseNpcTarget(id);
        if (generated.isPresent()) {
            showVillageRolePrompt(player, generated.orElseThrow());
            handled = true;
        } else if (!handled) {
            showQuestPrompt(player, id);
            handled = true;
        }
        return handled;
    }

    /**
     * Unlike purgeQuestNpcs this leaves existing NPCs and escort keys in place. Zeroing both
     * timestamps makes the next tick rescan and refill the maps immediately.
     */
    public void clearVillageCache() {
        playerVillages.clear();
        spawnedVillages.clear();
        linkedNpcIds.clear();
        cachedEligibleVillages = List.of();
        eligibleVillageCacheExpiresMillis = 0L;
        nextVillageScanMillis = 0L;
    }

    /**
     * The village found here is remembered before the escort logic runs, so a player standing in a
     * village keeps it as their escort destination.
     */
    private void tickPlayer(NpcsApi api, Player player) {
        Optional<EligibleVillage> current = currentVillage(player);
        current.ifPresent(village -> playerVillages.put(player.getUniqueId(), village));
        tickLostVillager(api, player, current.or(() -> rememberedVillage(player)));
    }

    /**
     * Walks the escort through its stages. With no active quest the escort is removed. When the
     * escort objective is already met it is also removed. Until the interact objective is met, the
     * NPC is kept at its lost spot. After that it follows the player, and once every other
     * objective is done and the player is within the village radius of the elder anchor, the
     * escort objective is credited.
     */
    private void tickLostVillager(NpcsApi api, Player player, Optional<EligibleVillage> nearbyVillage) {
        Optional<PlayerQuestState> escort = activeLostVillagerState(player);
        if (escort.isEmpty()) {
            removeEscort(player.getUniqueId());
            return;
        }
        PlayerQuestState state = escort.orElseThrow();
        // A missing quest definition leaves any existing escort alone rather than removing it.
        QuestDefinition quest = plugin.service().quest("lost-villager-escort").orElse(null);
        if (quest == null) {
            return;
        }
        if (objectiveComplete(state, quest, ObjectiveType.NPC_ESCORT)) {
            removeEscort(player.getUniqueId());
            return;
        }
        if (!objectiveComplete(state, quest, ObjectiveType.NPC_INTERACT)) {
            // Re-ensured on every tick so that a despawned or moved lost villager returns to its
            // spot. Without a known village nothing is spawned.
            nearbyVillage.ifPresent(village -> spawnLostVillager(api, player, lostLocation(village)));
            return;
        }
        Location followLocation = followLocation(player);
        // The key and id are re-put on every tick so that clicks on the escort keep resolving to
        // lost-villager after any cache clear.
        UUID escortKey = escortKey(player.getUniqueId());
        escortKeys.put(player.getUniqueId(), escortKey);
        linkedNpcIds.put(escortKey, "lost-villager");
        // Movement runs on the scheduler that owns the follow point. followLocation is computed
        // beforehand from the player's position on the current thread.
        PluginSchedulers.runAtLocation(plugin, followLocation, () -> {
            Location surface = surface(followLocation);
            moveLinkedNpcToward(api, escortKey, displayName("lost-villager", player.getUniqueId().toString()), surface,
                    plugin.settings().premadeQuests().escortFollowDistanceBlocks());
            configureLostVillager(api, escortKey);
        });
        // The return-home credit needs a known village and every non-escort objective complete.
        // The NPC keeps following until both are true.
        if (nearbyVillage.isEmpty() || !objectivesBeforeEscortComplete(state, quest)) {
            return;
        }
        Location elder = anchor("village-elder", nearbyVillage.orElseThrow());
        // The elder anchor is the village anchor plus the configured offset for village-elder, or
        // the bare anchor when no offset is configured. The distance is compared squared, against
        // the village radius squared.
        if (sameWorld(player.getLocation(), elder)
                && player.getLocation().distanceSquared(elder) <= squared(plugin.settings().premadeQuests().villageRadiusBlocks())
                && plugin.service().credit(player, ObjectiveType.NPC_ESCORT, "lost-villager", 1.0D)) {
            removeEscort(player.getUniqueId());
            player.sendMessage(MessageFormatter.component(plugin.settings().messages().prefix() + "&aThe lost villager is safely back at the village. Report to the elder when the whole quest is ready."));
        }
    }

    /**
     * Visits every role in order, not only the unlocked ones, so that NPCs for roles that are
     * locked or have no usable anchor get removed. The shared used list keeps each new placement
     * at least the minimum spacing away from the ones already chosen in this village. Anchors are
     * picked on the calling thread; spawning and configuration happen in tasks scheduled at each
     * anchor.
     */
    private int spawnVillageNpcs(NpcsApi api, EligibleVillage village) {
        List<VillageQuestRole> roles = unlockedRoles(village);
        int touched = 0;
        List<Location> used = new ArrayList<>();
        for (VillageQuestRole role : VillageQuestRole.ordered()) {
            UUID key = VillageQuestIds.npcKey(NAMESPACE, village.id(), role);
            if (!roles.contains(role)) {
                linkedNpcIds.remove(key);
                api.removeLinked(NAMESPACE, key);
                continue;
            }
            Optional<Location> anchor = roleAnchor(role, village, used);
            if (anchor.isEmpty()) {
                linkedNpcIds.remove(key);
                api.removeLinked(NAMESPACE, key);
                continue;
            }
            Location spawn = anchor.orElseThrow();
            String npcTarget = VillageQuestIds.npcTarget(village.id(), role);
            // Registered before the scheduled task runs so that roleSpawnedForVillage and the
            // referral lookups in the same scan already see this role.
            linkedNpcIds.put(key, npcTarget);
            PluginSchedulers.runAtLocation(plugin, spawn, () -> {
                // Re-checks the ground on the thread that owns the anchor, because the block state
                // may have changed since roleAnchor picked it. If no safe ground remains, the link
                // and the NPC are dropped.
                Optional<Location> surface = questNpcSurface(spawn, village.anchor());
                if (surface.isEmpty()) {
                    linkedNpcIds.remove(key);
                    api.removeLinked(NAMESPACE, key);
                    return;
                }
                String name = displayName(role, village.id());
                // Role, protection, patrol, glow, equipment and trader offers are applied only
                // when the NPC is present after the call, so a failed spawn is left unconfigured.
                if (ensureLinkedNpcPresent(api, key, name, surface.orElseThrow())) {
                    api.setLinkedRole(NAMESPACE, key, npcRole(role));
                    api.setLinkedProtection(NAMESPACE, key, true, plugin.settings().premadeQuests().npcRespawnDelayTicks());
                    api.setLinkedPatrolRadius(NAMESPACE, key, surface.orElseThrow(), plugin.settings().villageQuestNpcs().patrolRadiusBlocks());
                    api.setLinkedGlowing(NAMESPACE, key, true);
                    api.setLinkedEquipment(NAMESPACE, key, equipment(role));
                    if (role == VillageQuestRole.TRADER) {
                        api.setLinkedTraderOffers(NAMESPACE, key, traderOffers());
                    }
                }
            });
            touched++;
        }
        // Logs only the first time a village id is added. Clearing spawnedVillages makes the line
        // appear again on the next scan.
        if (spawnedVillages.add(village.id())) {
            plugin.getLogger().info("StormQuests spawned quest NPCs for village " + village.id()
                    + " with " + village.population() + " villager(s), " + village.completedHouseBuildings()
                    + " completed house(s), " + village.completedBuildings() + " completed building(s), and "
                    + touched + " safely placed village-specific quest role(s).");
        }
        return touched;
    }

    /**
     * Generates the quests for each unlocked role and stores only those that differ from the
     * stored definition. A save is requested once per call, and only if something changed. Nothing
     * is ever removed here, so quests for roles that later lock stay in the data.
     */
    private void syncVillageQuests(List<EligibleVillage> villages) {
        if (!plugin.settings().villageQuestNpcs().enabled()) {
            return;
        }
        boolean changed = false;
        for (EligibleVillage village : villages) {
            List<VillageQuestRole> roles = unlockedRoles(village);
            for (VillageQuestRole role : roles) {
                Optional<String> referralTarget = referralTarget(villages, village, role, roles);
                // Each quest is generated with the referral computed just above, so a change in
                // which administrators exist in other villages also counts as a change.
                for (QuestDefinition quest : VillageQuestContent.questsFor(village.id(), village.name(), role, referralTarget)) {
                    QuestDefinition existing = plugin.service().data().quests().get(quest.id());
                    if (VillageQuestContent.sameQuest(existing, quest)) {
                        continue;
                    }
                    plugin.service().data().quests().put(quest.id(), quest);
                    changed = true;
                }
            }
        }
        if (changed) {
            plugin.service().requestSave();
        }
    }

    /**
     * Quests that are not generated stay visible unless legacy hiding applies. A generated quest
     * is visible only while the player's current village has the same hash as the one in the quest
     * id and that role's NPC is registered there.
     */
    public boolean visibleOnBoard(Player player, QuestDefinition quest) {
        if (quest == null) {
            return false;
        }
        if (plugin.settings().villageQuestNpcs().hideLegacyVillageQuests() && BUILT_IN_QUESTS.contains(quest.id())) {
            return false;
        }
        Optional<VillageQuestIds.GeneratedQuestId> generated = VillageQuestIds.parseQuestId(quest.id());
        if (generated.isEmpty()) {
            return true;
        }
        return currentVillage(player)
                .filter(village -> VillageQuestIds.villageHash(village.id()).equals(generated.orElseThrow().villageHash()))
                .filter(village -> roleSpawnedForVillage(village, generated.orElseThrow().role()))
                .isPresent();
    }

    /**
     * Looks the village up with a forced refresh so that a completion just after a village change
     * still finds it. Both resource grants are attempted, and the player is told if either one
     * reported success.
     */
    public void onQuestCompleted(Player player, QuestDefinition quest) {
        Optional<VillageQuestIds.GeneratedQuestId> generated = VillageQuestIds.parseQuestId(quest.id());
        if (generated.isEmpty()) {
            return;
        }
        Optional<EligibleVillage> village = villageByHash(generated.orElseThrow().villageHash(), true);
        if (village.isEmpty()) {
            return;
        }
        Map<String, Integer> benefits = VillageQuestContent.benefitGroups(generated.orElseThrow().role());
        boolean granted = grantVillageMemoryResources(player, village.orElseThrow().id(), benefits);
        granted |= grantVillageGrowthResources(village.orElseThrow().id(), benefits);
        if (granted) {
            player.sendMessage(MessageFormatter.component(plugin.settings().messages().prefix() + "&a"
                    + village.orElseThrow().name() + " received useful supplies from your work."));
        }
    }

    /**
     * Fails unless the player's current village matches the hash in the quest id, the role's NPC
     * is registered there, and, when favor is enabled, the player's favor reaches the role's
     * minimum.
     */
    private OperationResult canAcceptGeneratedQuest(Player player, VillageQuestIds.GeneratedQuestId generated) {
        Optional<EligibleVillage> village = currentVillage(player)
                .filter(candidate -> VillageQuestIds.villageHash(candidate.id()).equals(generated.villageHash()));
        if (village.isEmpty()) {
            return OperationResult.failure("Speak with that village's " + generated.role().displayName() + " to accept this quest.");
        }
        if (!roleSpawnedForVillage(village.orElseThrow(), generated.role())) {
            return OperationResult.failure("That specialist is not available in this village yet.");
        }
        int favor = favor(player.getUniqueId(), village.orElseThrow().id());
        if (plugin.settings().villageQuestNpcs().favor().enabled()
                && favor < generated.role().minimumFavor()) {
            return OperationResult.failure("Earn more favor with " + village.orElseThrow().name()
                    + " before working with the " + generated.role().displayName() + ".");
        }
        return OperationResult.success("");
    }

    /**
     * Takes roles in their fixed order, keeps those unlocked by population, houses and buildings,
     * and stops at min(maxRolesPerVillage, max(1, npcCap)). For example, a setting of 6 with an
     * npcCap of 0 allows one role, and a setting of 6 with an npcCap of 4 allows four.
     */
    private List<VillageQuestRole> unlockedRoles(EligibleVillage village) {
        int limit = Math.min(plugin.settings().villageQuestNpcs().maxRolesPerVillage(), Math.max(1, village.npcCap()));
        return VillageQuestRole.ordered().stream()
                .filter(role -> role.spawnUnlocked(village.population(), village.completedHouseBuildings(), village.completedBuildings()))
                .limit(limit)
                .toList();
    }

    /**
     * Both conditions are needed: a role can be unlocked but have no placed NPC, and a stale link
     * can survive after a role locks.
     */
    private boolean roleSpawnedForVillage(EligibleVillage village, VillageQuestRole role) {
        return unlockedRoles(village).contains(role)
                && linkedNpcIds.containsValue(VillageQuestIds.npcTarget(village.id(), role));
    }

    /**
     * First tries the role's referral role in the same village, if that NPC is registered. The
     * setting local-only stops there. Otherwise it picks the first other village with a registered
     * administrator; any-eligible allows any world, while every other setting value requires the
     * same world.
     */
    private Optional<String> referralTarget(List<EligibleVillage> villages, EligibleVillage village, VillageQuestRole role, List<VillageQuestRole> currentRoles) {
        Optional<VillageQuestRole> localReferral = VillageQuestRole.parse(role.referralRole())
                .filter(currentRoles::contains)
                .filter(candidate -> roleSpawnedForVillage(village, candidate));
        if (localReferral.isPresent()) {
            return Optional.of(VillageQuestIds.npcTarget(village.id(), localReferral.orElseThrow()));
        }
        if (plugin.settings().villageQuestNpcs().crossVillageReferrals().equals("local-only")) {
            return Optional.empty();
        }
        return villages.stream()
                .filter(other -> !other.id().equals(village.id()))
                .filter(other -> plugin.settings().villageQuestNpcs().crossVillageReferrals().equals("any-eligible") || sameWorld(village.anchor(), other.anchor()))
                .filter(other -> roleSpawnedForVillage(other, VillageQuestRole.ADMINISTRATOR))
                .findFirst()
                .map(other -> VillageQuestIds.npcTarget(other.id(), VillageQuestRole.ADMINISTRATOR));
    }

    /**
     * Returns the first candidate that has safe ground nearby and is spaced from earlier picks,
     * and records it in used. Candidates are tested in the order placementCandidates gives them.
     */
    private Optional<Location> roleAnchor(VillageQuestRole role, EligibleVillage village, List<Location> used) {
        for (Location candidate : placementCandidates(role, village)) {
            Optional<Location> surface = questNpcSurface(candidate, village.anchor());
            if (surface.isPresent() && spacedFrom(surface.orElseThrow(), used)) {
                used.add(surface.orElseThrow());
                return surface;
            }
        }
        return Optional.empty();
    }

    /**
     * Lists the village part anchors first, rotated to a start index taken from the role key's
     * hash. For example, with 3 parts and a hash mod 3 of 2, the order is 2, 0, 1. Eight points on
     * a ring follow at a distance of 10 plus 2 per role ordinal, capped by the search radius but
     * never under 8. For example, ordinal 3 with radius 24 gives 16, and radius 5 gives 8.
     */
    private List<Location> placementCandidates(VillageQuestRole role, EligibleVillage village) {
        List<Location> candidates = new ArrayList<>();
        if (!village.partAnchors().isEmpty()) {
            int start = Math.floorMod(role.key().hashCode(), village.partAnchors().size());
            for (int index = 0; index < village.partAnchors().size(); index++) {
                candidates.add(village.partAnchors().get((start + index) % village.partAnchors().size()).clone());
            }
        }
        int searchRadius = plugin.settings().villageQuestNpcs().placementSearchRadiusBlocks();
        double baseDistance = Math.max(8.0D, Math.min(searchRadius, 10.0D + role.ordinal() * 2.0D));
        // Fallback ring of eight points around the village anchor, rotated per role.
        for (int index = 0; index < 8; index++) {
            // Angles are 45 degrees apart, offset by the role hash. floorMod keeps a negative hash
            // inside 0 to 359 degrees.
            double angle = Math.toRadians(Math.floorMod(role.key().hashCode() + index * 45, 360));
            candidates.add(village.anchor().clone().add(
                    Math.cos(angle) * baseDistance,
                    0.0D,
                    Math.sin(angle) * baseDistance
            ));
        }
        return candidates;
    }

    /**
     * NPCs in other worlds are ignored, which also avoids cross-world distance calls. Distances
     * are compared squared. For example, a spacing of 4 rejects anything closer than 16 squared
     * blocks.
     */
    private boolean spacedFrom(Location candidate, List<Location> used) {
        double minimum = plugin.settings().villageQuestNpcs().minSpacingBlocks();
        double minimumSquared = minimum * minimum;
        return used.stream()
                .filter(other -> sameWorld(candidate, other))
                .noneMatch(other -> candidate.distanceSquared(other) < minimumSquared);
    }

    /**
     * Delivery objective targets have the form npcId:material. For every active quest objective
     * aimed at this NPC that is not yet complete, as many matching items as are still needed are
     * taken from the inventory and the amount taken is credited. Unknown materials are skipped.
     */
    private boolean handleDeliveries(Player player, String npcId) {
        boolean delivered = false;
        for (QuestProgressSnapshot snapshot : plugin.service().activeQuests(player.getUniqueId())) {
            Optional<QuestDefinition> quest = plugin.service().quest(snapshot.questId());
            if (quest.isEmpty()) {
                continue;
            }
            for (QuestObjective objective : quest.orElseThrow().objectives()) {
                if (objective.type() != ObjectiveType.NPC_DELIVER_ITEM || !objective.target().startsWith(npcId + ":")) {
                    continue;
                }
                double current = snapshot.progress().getOrDefault(objective.id(), 0.0D);
                if (current >= objective.amount()) {
                    continue;
                }
                String materialName = objective.target().substring(npcId.length() + 1);
                Material material = Material.matchMaterial(materialName);
                if (material == null) {
                    continue;
                }
                // Fractional progress rounds up. For example, an amount of 5 with 2.5 already
                // credited asks for 3 items.
                int needed = (int) Math.ceil(objective.amount() - current);
                int removed = removeUpTo(player.getInventory(), material, needed);
                if (removed > 0) {
                    plugin.service().credit(player, ObjectiveType.NPC_DELIVER_ITEM, objective.target(), removed);
                    player.sendMessage(MessageFormatter.component(plugin.settings().messages().prefix() + "&aDelivered " + removed + " " + material.key().asMinimalString() + "."));
                    delivered = true;
                }
            }
        }
        return delivered;
    }

    /**
     * Uses the cached village list without forcing a refresh. A village found within the discovery
     * radius also replaces the player's remembered village.
     */
    private Optional<EligibleVillage> currentVillage(Player player) {
        Optional<EligibleVillage> discovered = nearestEligible(player.getLocation(),
                plugin.settings().premadeQuests().villageDiscoveryRadiusBlocks(), false);
        discovered.ifPresent(village -> playerVillages.put(player.getUniqueId(), village));
        return discovered.or(() -> rememberedVillage(player));
    }

    /**
     * Returns the nearest eligible village in the same world whose anchor is inside the radius. A
     * location without a world yields nothing.
     */
    private Optional<EligibleVillage> nearestEligible(Location location, double radius, boolean forceRefresh) {
        if (location.getWorld() == null) {
            return Optional.empty();
        }
        double radiusSquared = radius * radius;
        return eligibleVillages(forceRefresh).stream()
                .filter(village -> sameWorld(location, village.anchor()))
                .filter(village -> location.distanceSquared(village.anchor()) <= radiusSquared)
                .min(Comparator.comparingDouble(village -> location.distanceSquared(village.anchor())));
    }

    /**
     * Returns the first village whose id hashes to the given value, so two ids with the same hash
     * would resolve to the earlier one in the list.
     */
    private Optional<EligibleVillage> villageByHash(String villageHash, boolean forceRefresh) {
        return eligibleVillages(forceRefresh).stream()
                .filter(village -> VillageQuestIds.villageHash(village.id()).equals(villageHash))
                .findFirst();
    }

    /**
     * Collects every stored quest state for this player and lets the content class compute favor
     * for the village. This scans all players' states on each call.
     */
    private int favor(UUID playerId, String villageId) {
        return VillageQuestContent.favorFor(plugin.service().data().playerStates().values().stream()
                .filter(state -> state.playerId().equals(playerId))
                .toList(), villageId);
    }

    /**
     * Serves the snapshot until it expires. Otherwise it queries the village service and caches
     * the result, including an empty result when the service is missing, so that a missing service
     * is not looked up again on every call. The cache lifetime converts ticks to milliseconds at
     * 50 ms each.
     */
    private List<EligibleVillage> eligibleVillages(boolean forceRefresh) {
        long now = System.currentTimeMillis();
        if (!forceRefresh && now < eligibleVillageCacheExpiresMillis) {
            return cachedEligibleVillages;
        }
        Optional<VillageGrowthBridge> bridge = villageGrowth();
        if (bridge.isEmpty()) {
            lastVillageGrowthStatus = "VillageGrowth API unavailable";
            lastEligibleVillageCount = 0;
            cachedEligibleVillages = List.of();
            eligibleVillageCacheExpiresMillis = now + plugin.settings().performance().eligibleVillageCacheTicks() * 50L;
            return cachedEligibleVillages;
        }
        cachedEligibleVillages = List.copyOf(bridge.orElseThrow().eligibleVillages());
        lastEligibleVillageCount = cachedEligibleVillages.size();
        // The bridge's status() returns the status field that eligibleVillages just wrote, so this
        // keeps that value.
        lastVillageGrowthStatus = bridge.orElseThrow().status();
        eligibleVillageCacheExpiresMillis = now + plugin.settings().performance().eligibleVillageCacheTicks() * 50L;
        return cachedEligibleVillages;
    }

    /**
     * Keeps the remembered village only while the player is in the same world and within the
     * lost-villager distance plus the discovery radius. For example, 48 plus 64 allows 112 blocks,
     * which covers walking out to the lost villager and back.
     */
    private Optional<EligibleVillage> rememberedVillage(Player player) {
        EligibleVillage village = playerVillages.get(player.getUniqueId());
        if (village == null || !sameWorld(player.getLocation(), village.anchor())) {
            return Optional.empty();
        }
        double maxDistance = plugin.settings().premadeQuests().lostVillagerDistanceBlocks()
                + plugin.settings().premadeQuests().villageDiscoveryRadiusBlocks();
        return player.getLocation().distanceSquared(village.anchor()) <= squared(maxDistance)
                ? Optional.of(village)
                : Optional.empty();
    }

    /**
     * Registers the escort key before scheduling, so clicks resolve to lost-villager even before
     * the NPC exists. The spawn point is lifted to the highest block plus one on the owning
     * region's thread.
     */
    private void spawnLostVillager(NpcsApi api, Player player, Location location) {
        UUID key = escortKey(player.getUniqueId());
        escortKeys.put(player.getUniqueId(), key);
        linkedNpcIds.put(key, "lost-villager");
        PluginSchedulers.runAtLocation(plugin, location, () -> {
            Location surface = surface(location);
            ensureLinkedNpcPresent(api, key, displayName("lost-villager", player.getUniqueId().toString()), surface);
            configureLostVillager(api, key);
        });
    }

    /**
     * An NPC with a different profile name is removed and spawned again, because the name cannot
     * be changed in place. Otherwise the NPC is spawned, moved back or kept. Returns true when the
     * NPC was kept or moved, or else the service's spawn result.
     */
    private boolean ensureLinkedNpcPresent(NpcsApi api, UUID key, String name, Location spawn) {
        Optional<Player> live = liveLinkedNpc(api, key);
        if (live.map(Player::getName).filter(current -> !current.equalsIgnoreCase(name)).isPresent()) {
            api.removeLinked(NAMESPACE, key);
            return api.ensureLinkedFakePlayer(NAMESPACE, key, name, spawn);
        }
        // The distance stays at the maximum value when the NPC is dead or in another world,
        // because Bukkit's distanceSquared throws for locations in different worlds.
        boolean sameWorld = live.map(player -> sameWorld(player.getLocation(), spawn)).orElse(false);
        double distanceSquared = live.filter(player -> sameWorld)
                .map(player -> player.getLocation().distanceSquared(spawn))
                .orElse(Double.MAX_VALUE);
        return switch (linkedNpcPresenceAction(live.isPresent(), sameWorld, distanceSquared,
                VILLAGE_NPC_RESTORE_DISTANCE_BLOCKS)) {
            case KEEP -> true;
            case RESTORE -> {
                api.moveLinked(NAMESPACE, key, spawn);
                yield true;
            }
            case SPAWN -> api.ensureLinkedFakePlayer(NAMESPACE, key, name, spawn);
        };
    }

    /**
     * Pure decision helper. For example, a restore distance of 96 gives a squared threshold of
     * 9216: an NPC 90 blocks away (8100) is kept, and one 100 blocks away (10000) is moved back.
     */
    static LinkedNpcPresenceAction linkedNpcPresenceAction(boolean live, boolean sameWorld,
            double distanceSquared, double restoreDistance) {
        if (!live) {
            return LinkedNpcPresenceAction.SPAWN;
        }
        return sameWorld && distanceSquared <= squared(restoreDistance)
                ? LinkedNpcPresenceAction.KEEP
                : LinkedNpcPresenceAction.RESTORE;
    }

    /**
     * Spawns a missing escort, teleports one that is far away or in another world, steps one that
     * is beyond the follow distance, and otherwise only turns it to face the target.
     */
    private void moveLinkedNpcToward(NpcsApi api, UUID key, String name, Location target, double followDistance) {
        Optional<Player> live = liveLinkedNpc(api, key);
        boolean sameWorld = live.map(player -> sameWorld(player.getLocation(), target)).orElse(false);
        double distanceSquared = live.filter(player -> sameWorld)
                .map(player -> player.getLocation().distanceSquared(target))
                .orElse(Double.MAX_VALUE);
        LinkedNpcMovementAction action = linkedNpcMovementAction(live.isPresent(), sameWorld,
                distanceSquared, followDistance, ESCORT_TELEPORT_DISTANCE_BLOCKS);
        switch (action) {
            case SPAWN -> api.ensureLinkedFakePlayer(NAMESPACE, key, name, target);
            case TELEPORT -> api.moveLinked(NAMESPACE, key, target);
            case STEP -> {
                // Stepping stops within max(0.75, 0.35 × followDistance) of the target. For
                // example, a follow distance of 3 stops at 1.05. When the service reports that no
                // step was made, the NPC at least faces the player.
                if (!api.stepLinkedToward(NAMESPACE, key, target, ESCORT_STEP_BLOCKS,
                        Math.max(0.75D, followDistance * 0.35D))) {
                    api.faceLinkedToward(NAMESPACE, key, target);
                }
            }
            case FACE -> api.faceLinkedToward(NAMESPACE, key, target);
        }
    }

    /**
     * A linked fake player that is invalid or dead counts as absent, which leads the callers to
     * spawn it again.
     */
    private Optional<Player> liveLinkedNpc(NpcsApi api, UUID key) {
        return api.linkedFakePlayer(NAMESPACE, key)
                .filter(Entity::isValid)
                .filter(player -> !player.isDead());
    }

    /**
     * Applied on every escort tick and spawn so that a respawned NPC gets its protection, glow and
     * equipment back.
     */
    private void configureLostVillager(NpcsApi api, UUID key) {
        api.setLinkedProtection(NAMESPACE, key, true, plugin.settings().premadeQuests().npcRespawnDelayTicks());
        api.setLinkedGlowing(NAMESPACE, key, true);
        api.setLinkedEquipment(NAMESPACE, key, equipment("lost-villager"));
    }

    /**
     * An escort exists only while the quest state is ACTIVE. Completed or abandoned states lead
     * tickLostVillager to remove it.
     */
    private Optional<PlayerQuestState> activeLostVillagerState(Player player) {
        return plugin.service().state(player.getUniqueId(), "lost-villager-escort")
                .filter(state -> state.status() == QuestStatus.ACTIVE);
    }

    /**
     * The 0.0001 tolerance absorbs floating-point drift in the credited progress. A quest with no
     * objective of this type counts as complete, because allMatch on an empty stream is true.
     */
    private boolean objectiveComplete(PlayerQuestState state, QuestDefinition quest, ObjectiveType type) {
        return quest.objectives().stream()
                .filter(objective -> objective.type() == type)
                .allMatch(objective -> state.progress().getOrDefault(objective.id(), 0.0D) + 0.0001D >= objective.amount());
    }

    /**
     * Every objective other than the escort must be complete before the escort can be credited at
     * the village.
     */
    private boolean objectivesBeforeEscortComplete(PlayerQuestState state, QuestDefinition quest) {
        return quest.objectives().stream()
                .filter(objective -> objective.type() != ObjectiveType.NPC_ESCORT)
                .allMatch(objective -> state.progress().getOrDefault(objective.id(), 0.0D) + 0.0001D >= objective.amount());
    }

    /**
     * Resolves in three steps: the linkedNpcIds entry, then a match against the escort keys, then
     * a recomputation of village role keys. The later steps cover links made before a cache clear.
     */
    private Optional<String> npcId(NpcRecord record) {
        Optional<UUID> linkKey = record.linkKey();
        if (linkKey.isEmpty()) {
            return Optional.empty();
        }
        String mapped = linkedNpcIds.get(linkKey.orElseThrow());
        if (mapped != null) {
            return Optional.of(mapped);
        }
        for (Map.Entry<UUID, UUID> entry : escortKeys.entrySet()) {
            if (entry.getValue().equals(linkKey.orElseThrow())) {
                return Optional.of("lost-villager");
            }
        }
        return decodeNpcId(record);
    }

    /**
     * Recomputes the key of every role in every spawned village and compares each with the
     * record's key. The cost grows with roles times villages, and the lookup finds nothing once
     * spawnedVillages is cleared.
     */
    private Optional<String> decodeNpcId(NpcRecord record) {
        Optional<UUID> key = record.linkKey();
        if (key.isEmpty()) {
            return Optional.empty();
        }
        for (VillageQuestRole role : VillageQuestRole.ordered()) {
            for (String villageId : spawnedVillages) {
                if (VillageQuestIds.npcKey(NAMESPACE, villageId, role).equals(key.orElseThrow())) {
                    return Optional.of(VillageQuestIds.npcTarget(villageId, role));
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Bukkit yaw 0 faces +Z. With yaw 0 the angle is 180 degrees, giving x = sin(-π)·d = 0 and z =
     * cos(π)·d = -d, which is a point d blocks behind the player.
     */
    private Location followLocation(Player player) {
        Location location = player.getLocation().clone();
        double distance = plugin.settings().premadeQuests().escortFollowDistanceBlocks();
        // Point behind the player, opposite to where they are facing.
        double radians = Math.toRadians(location.getYaw() + 180.0F);
        location.add(Math.sin(-radians) * distance, 0.0D, Math.cos(radians) * distance);
        return location;
    }

    /**
     * Uses the configured per-NPC offset from the village anchor, and a zero offset when none is
     * set for the id.
     */
    private Location anchor(String npcId, EligibleVillage village) {
        StormQuestsSettings.AnchorOffset offset = plugin.settings().premadeQuests().anchorOffsets()
                .getOrDefault(npcId, new StormQuestsSettings.AnchorOffset(0.0D, 0.0D, 0.0D));
        return village.anchor().clone().add(offset.x(), offset.y(), offset.z());
    }

    /**
     * The angle is the village id's hash modulo 360 degrees, so each village always sends its lost
     * villager to the same spot at the configured distance.
     */
    private Location lostLocation(EligibleVillage village) {
        double angle = Math.toRadians(Math.floorMod(village.id().hashCode(), 360));
        double distance = plugin.settings().premadeQuests().lostVillagerDistanceBlocks();
        return village.anchor().clone().add(Math.cos(angle) * distance, 0.0D, Math.sin(angle) * distance);
    }

    /**
     * Puts the feet one block above the highest block in the column. If the world is missing, or
     * the lookup throws, the original Y is kept.
     */
    private Location surface(Location location) {
        Location surface = location.clone();
        World world = surface.getWorld();
        if (world == null) {
            return surface;
        }
        try {
            surface.setY(world.getHighestBlockYAt(surface) + 1.0D);
        } catch (RuntimeException ignored) {
        }
        return surface;
    }

    /**
     * Searches within 8 columns for standable ground from 3 above to 5 below the anchor's block Y.
     * If none is found it falls back to the top of the column at the requested spot.
     */
    private Location villageSurface(Location requested, Location anchor) {
        World world = requested.getWorld();
        if (world == null) {
            return requested.clone();
        }
        int anchorY = (int) Math.floor(anchor.getY());
        Optional<Location> nearbyGround = nearestStandableNearY(requested, anchorY, 8, 3, 5);
        return nearbyGround.orElseGet(() -> surface(requested));
    }

    /**
     * The reference height is the lower of the requested point and the anchor. That keeps
     * placements from drifting onto roofs above the village floor. Unlike villageSurface there is
     * no fallback: without safe ground the result is empty.
     */
    private Optional<Location> questNpcSurface(Location requested, Location anchor) {
        World world = requested.getWorld();
        if (world == null) {
            return Optional.empty();
        }
        int referenceY = (int) Math.floor(Math.min(requested.getY(), anchor.getY()));
        return nearestQuestNpcStandableNearY(requested, referenceY, 8, 3, 5);
    }

    /**
     * Rings grow outward by Chebyshev distance, so the nearest column wins. Each ring r above zero
     * has 8r columns, and a radius of 8 covers a 17 by 17 area. Unloaded chunks are skipped, so
     * the search never forces a chunk to load.
     */
    private Optional<Location> nearestQuestNpcStandableNearY(Location center, int feetY, int radius, int up, int down) {
        World world = center.getWorld();
        if (world == null) {
            return Optional.empty();
        }
        // Search outward ring by ring, skipping columns in unloaded chunks.
        for (int r = 0; r <= radius; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // The loop walks the full square but keeps only the cells on the ring's edge,
                    // since inner cells were tried in earlier rings.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) {
                        continue;
                    }
                    int x = center.getBlockX() + dx;
                    int z = center.getBlockZ() + dz;
                    // An arithmetic shift by 4 gives the chunk coordinate, including for negative
                    // values. For example, x = -1 is in chunk -1.
                    if (!world.isChunkLoaded(x >> 4, z >> 4)) {
                        continue;
                    }
                    // Tries the highest candidate first, so in a column with several floors the
                    // upper one within range wins.
                    for (int dy = up; dy >= -down; dy--) {
                        int candidateY = feetY + dy;
                        if (!canQuestNpcStandAt(world, x, candidateY, z, feetY)) {
                            continue;
                        }
                        Location result = center.clone();
                        result.setX(x + 0.5D);
                        result.setY(candidateY);
                        result.setZ(z + 0.5D);
                        return Optional.of(result);
                    }
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Same ring search as the quest NPC version, but without the chunk-loaded check, the ground
     * material filter or the Y window.
     */
    private Optional<Location> nearestStandableNearY(Location center, int feetY, int radius, int up, int down) {
        World world = center.getWorld();
        if (world == null) {
            return Optional.empty();
        }
        for (int r = 0; r <= radius; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) {
                        continue;
                    }
                    int x = center.getBlockX() + dx;
                    int z = center.getBlockZ() + dz;
                    for (int dy = up; dy >= -down; dy--) {
                        int candidateY = feetY + dy;
                        if (!canStandAt(world, x, candidateY, z)) {
                            continue;
                        }
                        Location result = center.clone();
                        result.setX(x + 0.5D);
                        result.setY(candidateY);
                        result.setZ(z + 0.5D);
                        return Optional.of(result);
                    }
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Needs solid, non-liquid ground with two passable, non-liquid blocks above it. Feet at the
     * world's minimum height, or heads at or above its maximum, are refused.
     */
    private boolean canStandAt(World world, int x, int feetY, int z) {
        if (feetY <= world.getMinHeight() || feetY + 1 >= world.getMaxHeight()) {
            return false;
        }
        Block ground = world.getBlockAt(x, feetY - 1, z);
        Block feet = world.getBlockAt(x, feetY, z);
        Block head = world.getBlockAt(x, feetY + 1, z);
        return !ground.isPassable()
                && !ground.isLiquid()
                && feet.isPassable()
                && !feet.isLiquid()
                && head.isPassable()
                && !head.isLiquid();
    }

    /**
     * Adds the allowed Y window and the ground material filter to the checks made by canStandAt.
     */
    private boolean canQuestNpcStandAt(World world, int x, int feetY, int z, int referenceY) {
        if (!questNpcYAllowed(feetY, referenceY) || feetY <= world.getMinHeight() || feetY + 1 >= world.getMaxHeight()) {
            return false;
        }
        Block ground = world.getBlockAt(x, feetY - 1, z);
        Block feet = world.getBlockAt(x, feetY, z);
        Block head = world.getBlockAt(x, feetY + 1, z);
        return safeQuestNpcGround(ground.getType())
                && !ground.isPassable()
                && !ground.isLiquid()
                && feet.isPassable()
                && !feet.isLiquid()
                && head.isPassable()
                && !head.isLiquid();
    }

    /**
     * Null and every air material are refused before the name check.
     */
    static boolean safeQuestNpcGround(Material material) {
        return material != null
                && !material.isAir()
                && safeQuestNpcGroundName(material.name());
    }

    /**
     * Works on the enum name so it can be tested without a server. Stairs, slabs, fences, gates,
     * walls, trapdoors, doors, ladders, scaffolding and iron bars are refused. A blank name is
     * also refused, and a null name counts as blank.
     */
    static boolean safeQuestNpcGroundName(String materialName) {
        String name = materialName == null ? "" : materialName;
        if (name.endsWith("_STAIRS")
                || name.endsWith("_SLAB")
                || name.endsWith("_FENCE")
                || name.endsWith("_FENCE_GATE")
                || name.endsWith("_WALL")
                || name.endsWith("_TRAPDOOR")
                || name.endsWith("_DOOR")
                || name.isBlank()
                || name.endsWith("_AIR")) {
            return false;
        }
        return !name.equals("LADDER")
                && !name.equals("SCAFFOLDING")
                && !name.equals("IRON_BARS");
    }

    /**
     * The window runs from 5 below to 3 above the reference. For example, a reference of 64 allows
     * feet at 59 through 67, which matches the 3-up, 5-down span used by questNpcSurface.
     */
    static boolean questNpcYAllowed(int feetY, int referenceY) {
        return feetY >= referenceY - 5 && feetY <= referenceY + 3;
    }

    // Debounces repeated clicks on the same NPC within half a second; stale stamps expire after five seconds.
    private boolean recentInteraction(UUID playerId, UUID npcId, long nowMillis) {
        // The previous stamp is read before the cleanup, so an entry that is about to be pruned
        // can still be compared, though after more than five seconds it fails the half-second test
        // anyway.
        InteractionStamp previous = recentInteractions.get(playerId);
        // Prunes the stamps of all players on each click, which keeps the map limited to recently
        // active players.
        recentInteractions.entrySet().removeIf(entry -> nowMillis - entry.getValue().millis > 5000L);
        // A repeat click also refreshes the stamp, so clicking continuously stays debounced until
        // a 500 ms gap appears.
        if (previous != null && previous.npcId.equals(npcId) && nowMillis - previous.millis < 500L) {
            recentInteractions.put(playerId, new InteractionStamp(npcId, nowMillis));
            return true;
        }
        recentInteractions.put(playerId, new InteractionStamp(npcId, nowMillis));
        return false;
    }

    /**
     * Removing the key first means a second call does nothing. If the NPC service is gone, the key
     * is dropped without removing the NPC.
     */
    private void removeEscort(UUID playerId) {
        UUID key = escortKeys.remove(playerId);
        NpcsApi api = api();
        if (key != null && api != null) {
            removeLinked(api, key);
        }
    }

    /**
     * Silently skipped when the NPC service is not registered.
     */
    private void cleanupLegacyGlobalNpcs() {
        NpcsApi api = api();
        if (api == null) {
            return;
        }
        for (String npcId : LEGACY_NPCS) {
            removeLinked(api, legacyKey(npcId));
        }
    }

    /**
     * When the NPC's location is known, removal runs on that location's scheduler; otherwise it is
     * called directly. The id mapping is dropped at once, so clicks stop resolving even before the
     * removal runs.
     */
    private void removeLinked(NpcsApi api, UUID key) {
        Optional<NpcRecord> record = api.linkedNpc(NAMESPACE, key);
        if (record.isPresent()) {
            PluginSchedulers.runAtLocation(plugin, record.orElseThrow().location(), () -> api.removeLinked(NAMESPACE, key));
        } else {
            api.removeLinked(NAMESPACE, key);
        }
        linkedNpcIds.remove(key);
    }

    /**
     * Only the lost-villager id maps to a quest here. Every other id, and a disabled escort quest,
     * gets the "no quests" message. Otherwise details open for the first listed quest.
     */
    private void showQuestPrompt(Player player, String npcId) {
        List<String> quests = (npcId.equals("lost-villager") ? List.of("lost-villager-escort") : List.<String>of())
                .stream()
                .filter(questId -> plugin.service().quest(questId).map(QuestDefinition::enabled).orElse(false))
                .toList();
        if (quests.isEmpty()) {
            player.sendMessage(MessageFormatter.component(plugin.settings().messages().prefix() + "&7This villager has no quests right now."));
            return;
        }
        if (quests.size() == 1) {
            player.sendMessage(questPrompt("Quest available.", quests.getFirst()));
            plugin.gui().openQuestDetails(player, quests.getFirst());
            return;
        }
        player.sendMessage(questPrompt("Quest available.", quests.getFirst()));
        plugin.gui().openQuestDetails(player, quests.getFirst());
    }

    /**
     * Uses the cached village list, so a village that has just become eligible may show the
     * "waiting" message until the cache expires. Low favor stops before any quest is offered.
     * Otherwise the first quest the player can accept is opened; if there is none, the first
     * active one is; if neither exists, the player is told so.
     */
    private void showVillageRolePrompt(Player player, VillageQuestIds.GeneratedNpcTarget target) {
        Optional<EligibleVillage> village = villageByHash(target.villageHash(), false);
        if (village.isEmpty()) {
            player.sendMessage(MessageFormatter.component(plugin.settings().messages().prefix() + "&7This specialist is waiting for their village records to refresh."));
            return;
        }
        int favor = favor(player.getUniqueId(), village.orElseThrow().id());
        String rank = plugin.settings().villageQuestNpcs().favor().enabled()
                ? " &7Favor: &f" + favor + " &8(" + VillageQuestContent.favorRank(favor) + ")" : "";
        String specialistName = displayName(target.role(), village.orElseThrow().id())
                + " the " + target.role().displayName();
        player.sendMessage(MessageFormatter.component(plugin.settings().messages().prefix() + "&e" + specialistName
                + " &7of &f" + village.orElseThrow().name() + rank));
        if (plugin.settings().villageQuestNpcs().favor().enabled()
                && favor < target.role().minimumFavor()) {
            player.sendMessage(MessageFormatter.component(plugin.settings().messages().prefix()
                    + "&7This specialist wants you to prove yourself locally first. Speak with the Administrator or Farmer."));
            return;
        }
        // Generated with no referral, because only the ids are needed here. The stored definitions
        // are then looked up by id to check whether they are enabled.
        List<String> questIds = VillageQuestContent.questsFor(village.orElseThrow().id(), village.orElseThrow().name(), target.role(), Optional.empty()).stream()
                .map(QuestDefinition::id)
                .filter(questId -> plugin.service().quest(questId).map(QuestDefinition::enabled).orElse(false))
                .toList();
        Optional<String> available = questIds.stream()
                .filter(questId -> plugin.service().quest(questId)
                        .map(quest -> plugin.service().questAvailability(player, quest).acceptable())
                        .orElse(false))
                .findFirst();
        if (available.isPresent()) {
            player.sendMessage(questPrompt("Quest available from " + specialistName + ".", available.orElseThrow()));
            plugin.gui().openQuestDetails(player, available.orElseThrow());
            return;
        }
        Optional<String> active = questIds.stream()
                .filter(questId -> plugin.service().state(player.getUniqueId(), questId)
                        .filter(state -> state.status() == QuestStatus.ACTIVE)
                        .isPresent())
                .findFirst();
        if (active.isPresent()) {
            player.sendMessage(questPrompt("Continue your work with " + specialistName + ".", active.orElseThrow()));
            plugin.gui().openQuestDetails(player, active.orElseThrow());
            return;
        }
        player.sendMessage(MessageFormatter.component(plugin.settings().messages().prefix() + "&7They have no new work for you right now. Try another specialist in this village."));
    }

    /**
     * The prefix and label are followed by three clickable buttons that run the accept, info and
     * board commands for the quest.
     */
    private Component questPrompt(String label, String questId) {
        return MessageFormatter.component(plugin.settings().messages().prefix() + "&e" + label + " ")
                .append(clickable("&a[Accept]", "/quest accept " + questId, "Accept " + questId))
                .append(Component.text(" "))
                .append(clickable("&b[Info]", "/quest info " + questId, "Show quest details"))
                .append(Component.text(" "))
                .append(clickable("&d[Board]", "/quests", "Open the quest board"));
    }

    /**
     * The click runs the command as the player. Hovering shows the plain text.
     */
    private Component clickable(String text, String command, String hover) {
        return MessageFormatter.component(text)
                .clickEvent(ClickEvent.runCommand(command))
                .hoverEvent(HoverEvent.showText(Component.text(hover)));
    }

    /**
     * Warriors and archers become guards, traders become traders, and every other role is neutral.
     */
    private NpcRole npcRole(VillageQuestRole role) {
        return switch (role) {
            case WARRIOR, ARCHER -> NpcRole.GUARD;
            case TRADER -> NpcRole.TRADER;
            default -> NpcRole.NEUTRAL;
        };
    }

    /**
     * A role without a case here gets an empty map, so it spawns with no equipment.
     */
    private Map<EquipmentSlot, ItemStack> equipment(VillageQuestRole role) {
        EnumMap<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
        switch (role) {
            case ADMINISTRATOR -> {
                equipment.put(EquipmentSlot.HAND, new ItemStack(Material.WRITABLE_BOOK));
                equipment.put(EquipmentSlot.CHEST, new ItemStack(Material.LEATHER_CHESTPLATE));
            }
            case TRADER -> {
                equipment.put(EquipmentSlot.HAND, new ItemStack(Material.EMERALD));
                equipment.put(EquipmentSlot.OFF_HAND, new ItemStack(Material.CHEST));
                equipment.put(EquipmentSlot.CHEST, new ItemStack(Material.LEATHER_CHESTPLATE));
            }
            case FARMER -> {
                equipment.put(EquipmentSlot.HAND, new ItemStack(Material.IRON_HOE));
                equipment.put(EquipmentSlot.OFF_HAND, new ItemStack(Material.WHEAT));
                equipment.put(EquipmentSlot.FEET, new ItemStack(Material.LEATHER_BOOTS));
            }
            case COOK -> {
                equipment.put(EquipmentSlot.HAND, new ItemStack(Material.BREAD));
                equipment.put(EquipmentSlot.OFF_HAND, new ItemStack(Material.COOKED_BEEF));
                equipment.put(EquipmentSlot.CHEST, new ItemStack(Material.LEATHER_CHESTPLATE));
            }
            case BUILDER -> {
                equipment.put(EquipmentSlot.HAND, new ItemStack(Material.IRON_PICKAXE));
                equipment.put(EquipmentSlot.OFF_HAND, new ItemStack(Material.COBBLESTONE));
                equipment.put(EquipmentSlot.HEAD, new ItemStack(Material.LEATHER_HELMET));
                equipment.put(EquipmentSlot.CHEST, new ItemStack(Material.LEATHER_CHESTPLATE));
            }
            case HEALER -> {
                equipment.put(EquipmentSlot.HAND, new ItemStack(Material.POTION));
                equipment.put(EquipmentSlot.OFF_HAND, new ItemStack(Material.GOLDEN_CARROT));
                equipment.put(EquipmentSlot.CHEST, new ItemStack(Material.LEATHER_CHESTPLATE));
            }
            case WARRIOR -> {
                equipment.put(EquipmentSlot.HAND, new ItemStack(Material.IRON_SWORD));
                equipment.put(EquipmentSlot.OFF_HAND, new ItemStack(Material.SHIELD));
                equipment.put(EquipmentSlot.HEAD, new ItemStack(Material.IRON_HELMET));
                equipment.put(EquipmentSlot.CHEST, new ItemStack(Material.IRON_CHESTPLATE));
                equipment.put(EquipmentSlot.LEGS, new ItemStack(Material.IRON_LEGGINGS));
                equipment.put(EquipmentSlot.FEET, new ItemStack(Material.IRON_BOOTS));
            }
            case ARCHER -> {
                equipment.put(EquipmentSlot.HAND, new ItemStack(Material.BOW));
                equipment.put(EquipmentSlot.OFF_HAND, new ItemStack(Material.ARROW));
                equipment.put(EquipmentSlot.HEAD, new ItemStack(Material.CHAINMAIL_HELMET));
                equipment.put(EquipmentSlot.CHEST, new ItemStack(Material.CHAINMAIL_CHESTPLATE));
            }
        }
        return equipment;
    }

    /**
     * Any id other than lost-villager gets just a stick in the main hand.
     */
    private Map<EquipmentSlot, ItemStack> equipment(String npcId) {
        EnumMap<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
        switch (npcId) {
            case "lost-villager" -> {
                equipment.put(EquipmentSlot.HAND, new ItemStack(Material.MAP));
                equipment.put(EquipmentSlot.CHEST, new ItemStack(Material.LEATHER_CHESTPLATE));
            }
            default -> equipment.put(EquipmentSlot.HAND, new ItemStack(Material.STICK));
        }
        return equipment;
    }

    /**
     * Three base offers are always present. Further pairs unlock when any player on the server has
     * completed one of the listed quests. Offers that TraderOffer.parse rejects are dropped, and
     * the result is capped at 18 entries.
     */
    private List<TraderOffer> traderOffers() {
        List<TraderOffer> offers = new ArrayList<>();
        addOffer(offers, "bread", 8, "emerald", 1);
        addOffer(offers, "torch", 16, "emerald", 2);
        addOffer(offers, "arrow", 16, "emerald", 2);
        // Each unlock check scans every stored quest state, so building one list can take up to
        // eleven full scans.
        if (completedByAnyone("village-supplies") || completedByAnyone("quartermasters-route")) {
            addOffer(offers, "cooked_beef", 8, "emerald", 3);
            addOffer(offers, "coal", 16, "emerald", 2);
        }
        if (completedByAnyone("smiths-restock") || completedByAnyone("iron-ledger")) {
            addOffer(offers, "iron_ingot", 4, "emerald", 5);
            addOffer(offers, "shield", 1, "emerald", 8);
        }
        if (completedByAnyone("herbalist-satchel") || completedByAnyone("herbalist-field-cache")) {
            addOffer(offers, "golden_carrot", 4, "emerald", 4);
            addOffer(offers, "potion", 1, "emerald", 6);
        }
        if (completedByAnyone("old-watchtower") || completedByAnyone("hunters-trail") || completedByAnyone("smoke-over-the-hill")) {
            addOffer(offers, "bow", 1, "emerald", 7);
            addOffer(offers, "crossbow", 1, "emerald", 9);
        }
        if (completedByAnyone("lanterns-for-the-road") || completedByAnyone("community-lanterns")) {
            addOffer(offers, "lantern", 4, "emerald", 3);
        }
        return offers.stream().limit(18).toList();
    }

    private void addOffer(List<TraderOffer> offers, String result, int resultAmount, String price, int priceAmount) {
        TraderOffer.parse(result, resultAmount, price, priceAmount).ifPresent(offers::add);
    }

    /**
     * Counts only states whose status is COMPLETED, from any player.
     */
    private boolean completedByAnyone(String questId) {
        return plugin.service().data().playerStates().values().stream()
                .anyMatch(state -> state.questId().equals(questId) && state.status() == QuestStatus.COMPLETED);
    }

    /**
     * Role NPCs use a bare given name as their profile name. Chat text adds " the <role>" around
     * it.
     */
    private String displayName(VillageQuestRole role, String seed) {
        return deterministicRoleName(role, seed);
    }

    /**
     * The lost villager is titled Wayfarer and every other id Villager. The name is seeded by the
     * player UUID, so each player's escort has its own stable name.
     */
    private String displayName(String npcId, String seed) {
        String title = npcId.equals("lost-villager") ? "Wayfarer" : "Villager";
        return profileSafeName(title, seed, npcId);
    }

    // Player profile names are limited to 16 characters, so long titles get shortened.
    private String profileSafeName(String title, String seed, String key) {
        // The hash covers the seed plus the key. For example, Wayfarer_Isolde has 15 characters
        // and is kept, while a 12-character title with a 6-character name gives 19 and is cut to
        // the first four title characters, an underscore and the name.
        String given = GIVEN_NAMES.get(Math.floorMod((seed + ":" + key).hashCode(), GIVEN_NAMES.size()));
        String combined = title + "_" + given;
        if (combined.length() <= 16) {
            return combined;
        }
        return title.substring(0, Math.min(4, title.length())) + "_" + given;
    }

    /**
     * The seed hash sets a start index and each role ordinal adds 7. For example, start 10 with
     * ordinal 2 gives index 24, Maelin. Because 7 and 40 share no factor, roles whose ordinals
     * differ by less than 40 get different names in the same village. A null seed hashes as an
     * empty string.
     */
    static String deterministicRoleName(VillageQuestRole role, String seed) {
        int start = Math.floorMod((seed == null ? "" : seed).hashCode(), GIVEN_NAMES.size());
        int index = Math.floorMod(start + role.ordinal() * 7, GIVEN_NAMES.size());
        return GIVEN_NAMES.get(index);
    }

    /**
     * Returns a readable label only for generated role targets. When the plugin field is null the
     * bare role name is returned, and a village missing from the cache also falls back to the role
     * name.
     */
    public Optional<String> friendlyNpcTarget(String target) {
        Optional<VillageQuestIds.GeneratedNpcTarget> generated = VillageQuestIds.parseNpcTarget(target);
        if (generated.isEmpty()) {
            return Optional.empty();
        }
        VillageQuestRole role = generated.orElseThrow().role();
        if (plugin == null) {
            return Optional.of(role.displayName());
        }
        return villageByHash(generated.orElseThrow().villageHash(), false)
                .map(village -> displayName(role, village.id()) + " the " + role.displayName())
                .or(() -> Optional.of(role.displayName()));
    }

    /**
     * Pure decision helper. For example, with follow distance 3 and teleport distance 32, an NPC
     * at 40 blocks teleports, one at 10 steps and one at 2 only faces. Follow distances under 0.25
     * are raised to 0.25.
     */
    static LinkedNpcMovementAction linkedNpcMovementAction(boolean live, boolean sameWorld,
                                                           double distanceSquared, double followDistance,
                                                           double teleportDistance) {
        if (!live) {
            return LinkedNpcMovementAction.SPAWN;
        }
        if (!sameWorld || distanceSquared > squared(teleportDistance)) {
            return LinkedNpcMovementAction.TELEPORT;
        }
        return distanceSquared > squared(Math.max(0.25D, followDistance))
                ? LinkedNpcMovementAction.STEP
                : LinkedNpcMovementAction.FACE;
    }

    /**
     * Outcomes of linkedNpcMovementAction, handled one by one in moveLinkedNpcToward.
     */
    enum LinkedNpcMovementAction {
        SPAWN,
        TELEPORT,
        STEP,
        FACE
    }

    /**
     * Outcomes of linkedNpcPresenceAction, handled one by one in ensureLinkedNpcPresent.
     */
    enum LinkedNpcPresenceAction {
        SPAWN,
        RESTORE,
        KEEP
    }

    /**
     * Takes items from slots in content order until the amount is met, writes each changed slot
     * back, and clears slots that become empty. Returns how many items were actually removed,
     * which can be fewer than requested.
     */
    private int removeUpTo(Inventory inventory, Material material, int amount) {
        int remaining = amount;
        int removed = 0;
        ItemStack[] contents = inventory.getContents();
        for (int index = 0; index < contents.length && remaining > 0; index++) {
            ItemStack item = contents[index];
            if (item == null || item.getType() != material) {
                continue;
            }
            int taken = Math.min(remaining, item.getAmount());
            item.setAmount(item.getAmount() - taken);
            remaining -= taken;
            removed += taken;
            inventory.setItem(index, item.getAmount() <= 0 ? null : item);
        }
        return removed;
    }

    /**
     * Finds the village growth API class by its name among the registered services, so no
     * compile-time dependency on that plugin is needed. Returns empty when the service is not
     * registered.
     */
    private Optional<VillageGrowthBridge> villageGrowth() {
        Class<?> apiClass = Bukkit.getServicesManager().getKnownServices().stream()
                .filter(type -> type.getName().equals("dev.thunder.minecraftplugins.villagegrowth.VillageGrowthApi"))
                .findFirst()
                .orElse(null);
        if (apiClass == null) {
            return Optional.empty();
        }
        RegisteredServiceProvider<?> provider = Bukkit.getServicesManager().getRegistration(apiClass);
        return provider == null ? Optional.empty() : Optional.of(new VillageGrowthBridge(provider.getProvider()));
    }

    /**
     * Calls grantRepairResources(String, UUID, String, String, Map) by reflection. Only a Boolean
     * true counts as success. A missing method, an invocation failure or a runtime error is logged
     * as a warning and counts as false.
     */
    private boolean grantVillageMemoryResources(Player player, String villageId, Map<String, Integer> groups) {
        Object service = service("dev.thunder.minecraftplugins.villagememory.VillageMemoryApi").orElse(null);
        if (service == null) {
            return false;
        }
        try {
            Method method = service.getClass().getMethod("grantRepairResources", String.class, UUID.class, String.class, String.class, Map.class);
            Object result = method.invoke(service, villageId, player.getUniqueId(), player.getName(), NAMESPACE, groups);
            return Boolean.TRUE.equals(result);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            plugin.getLogger().warning("StormQuests could not grant VillageMemory resources: " + exception.getMessage());
            return false;
        }
    }

    /**
     * Calls grantVillageResources(String, String, Map) by reflection, with the same rules: only
     * true counts as success, and failures are logged and return false.
     */
    private boolean grantVillageGrowthResources(String villageId, Map<String, Integer> groups) {
        Object service = service("dev.thunder.minecraftplugins.villagegrowth.VillageGrowthApi").orElse(null);
        if (service == null) {
            return false;
        }
        try {
            Method method = service.getClass().getMethod("grantVillageResources", String.class, String.class, Map.class);
            Object result = method.invoke(service, villageId, NAMESPACE, groups);
            return Boolean.TRUE.equals(result);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            plugin.getLogger().warning("StormQuests could not grant VillageGrowth resources: " + exception.getMessage());
            return false;
        }
    }

    /**
     * Generic version of the lookup in villageGrowth. It returns the raw provider object, which
     * callers must use through reflection.
     */
    private Optional<Object> service(String apiClassName) {
        Class<?> apiClass = Bukkit.getServicesManager().getKnownServices().stream()
                .filter(type -> type.getName().equals(apiClassName))
                .findFirst()
                .orElse(null);
        if (apiClass == null) {
            return Optional.empty();
        }
        RegisteredServiceProvider<?> provider = Bukkit.getServicesManager().getRegistration(apiClass);
        return provider == null ? Optional.empty() : Optional.of(provider.getProvider());
    }

    /**
     * Returns false when the first location has no world, so callers never compute a distance
     * across worlds.
     */
    private boolean sameWorld(Location first, Location second) {
        return first.getWorld() != null && first.getWorld().equals(second.getWorld());
    }

    /**
     * In Minecraft, +X is east and +Z is south. An axis counts only if it is at least 0.4 times
     * the other axis. For example, dx 10 with dz 3 gives east, and dx 10 with dz 6 gives
     * south-east.
     */
    private String direction(Location from, Location to) {
        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        String eastWest = dx >= 0.0D ? "east" : "west";
        String northSouth = dz >= 0.0D ? "south" : "north";
        if (Math.abs(dx) < Math.abs(dz) * 0.4D) {
            return northSouth;
        }
        if (Math.abs(dz) < Math.abs(dx) * 0.4D) {
            return eastWest;
        }
        return northSouth + "-" + eastWest;
    }

    private static double squared(double value) {
        return value * value;
    }

    /**
     * A name-based UUID of the namespace, an escort marker and the player id, so each player
     * always gets the same escort key, including across restarts.
     */
    private UUID escortKey(UUID playerId) {
        return UUID.nameUUIDFromBytes((NAMESPACE + ":escort:" + playerId).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A name-based UUID of the namespace and the NPC id, used only to find and remove legacy NPCs.
     */
    private UUID legacyKey(String npcId) {
        return UUID.nameUUIDFromBytes((NAMESPACE + ":" + npcId).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Looked up on every call, so it follows the NPC service being registered or unregistered at
     * runtime. Returns null when the service is absent.
     */
    private NpcsApi api() {
        RegisteredServiceProvider<NpcsApi> provider = Bukkit.getServicesManager().getRegistration(NpcsApi.class);
        return provider == null ? null : provider.getProvider();
    }

    /**
     * At least one completed house is always required, even when the configured minimum is 0 or
     * negative. A negative population minimum counts as 0. A paused village is never eligible.
     */
    static boolean isQuestNpcEligible(boolean paused, int population, int minimumPopulation,
                                      int completedHouseBuildings, int minimumCompletedHouses) {
        return !paused
                && population >= Math.max(0, minimumPopulation)
                && completedHouseBuildings >= Math.max(1, minimumCompletedHouses);
    }

    /**
     * Allows two more NPCs than there are completed buildings, within the configured maximum. For
     * example, 3 buildings with a maximum of 8 give 5. With a maximum below 1 the result drops
     * below 1, which unlockedRoles raises back to one role.
     */
    static int villageNpcCap(int configuredMax, int completedBuildings) {
        return Math.min(configuredMax, Math.max(1, completedBuildings + 2));
    }

    /**
     * Null or blank names are refused. The substring checks also catch longer names that contain a
     * blocked fragment, including one hyphenated variant that is not in the exact-match set.
     */
    static boolean questNpcWorldAllowed(String worldName) {
        if (worldName == null || worldName.isBlank()) {
            return false;
        }
        String normalized = worldName.trim().toLowerCase(Locale.ROOT);
        if (BLOCKED_QUEST_NPC_WORLDS.contains(normalized)) {
            return false;
        }
        return !normalized.contains("stormcourts_court")
                && !normalized.contains("stormcourts_jail")
                && !normalized.contains("crimereconstruction")
                && !normalized.contains("crime_reconstruction")
                && !normalized.contains("crime-reconstruction")
                && !normalized.contains("justaprankbro_scenes")
                && !normalized.contains("justaprankbro-scenes");
    }

    /**
     * Centers x and z on the block. Y is used as given.
     */
    static Location villageCenterAnchor(World world, int centerX, int centerY, int centerZ) {
        return new Location(world, centerX + 0.5D, centerY, centerZ + 0.5D);
    }

    /**
     * For example, an interval of 0 ticks still delays the next scan by 50 ms, and 100 ticks
     * delays it by 5000 ms.
     */
    static long nextScanAfterPurgeMillis(long nowMillis, long scanIntervalTicks) {
        return nowMillis + Math.max(1L, scanIntervalTicks) * 50L;
    }

    /**
     * The NPC record UUID and click time used by recentInteraction.
     */
    private record InteractionStamp(UUID npcId, long millis) {
    }

    /**
     * Snapshot of one eligible village built during a scan. partAnchors come from the village
     * memory service and may be empty, in which case placement uses only the ring around the
     * anchor.
     */
    private record EligibleVillage(String id, String name, Location anchor, List<Location> partAnchors, int population,
                                   int completedHouseBuildings, int completedBuildings, int npcCap) {
    }

    /**
     * Reflective wrapper around the village growth provider. As an inner class it writes the outer
     * lastVillageGrowthStatus directly.
     */
    private final class VillageGrowthBridge {
        private final Object service;

        private VillageGrowthBridge(Object service) {
            this.service = service;
        }

        /**
         * Reads each village status by reflection and keeps the village only if it is eligible,
         * has an anchor in a loaded chunk of an allowed world, and then gathers its name and part
         * anchors. Any reflective or runtime failure abandons the whole scan and returns an empty
         * list.
         */
        List<EligibleVillage> eligibleVillages() {
            List<EligibleVillage> villages = new ArrayList<>();
            try {
                VillageGrowthRecords records = villageGrowthRecords();
                Object rawStatuses = records.records();
                if (!(rawStatuses instanceof Iterable<?> statuses)) {
                    lastVillageGrowthStatus = "VillageGrowth returned no statuses";
                    return List.of();
                }
                for (Object status : statuses) {
                    // The casts and unboxing throw if the service returns other types or nulls.
                    // Those errors are caught below as runtime exceptions.
                    String villageId = (String) method(status, "villageId").invoke(status);
                    boolean paused = (Boolean) method(status, "paused").invoke(status);
                    int population = (Integer) method(status, "population").invoke(status);
                    int completedHouses = completedHouseEvidence(status);
                    int completedBuildings = completedBuildingEvidence(status, completedHouses);
                    if (!isQuestNpcEligible(paused, population,
                            plugin.settings().premadeQuests().minimumVillageVillagers(),
                            completedHouses,
                            plugin.settings().premadeQuests().minimumCompletedHouses())) {
                        continue;
                    }
                    Optional<Location> anchor = anchorLocation(status);
                    if (anchor.isEmpty()) {
                        continue;
                    }
                    Location location = anchor.orElseThrow();
                    // A village whose center chunk is not loaded is skipped for this scan rather
                    // than loaded, and returns on a later scan once the chunk loads.
                    if (location.getWorld() == null
                            || !questNpcWorldAllowed(location.getWorld().getName())
                            || !location.getWorld().isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4)) {
                        continue;
                    }
                    // The cap is also limited to the number of defined roles, so a high configured
                    // maximum cannot ask for more NPCs than roles.
                    int npcCap = Math.min(VillageQuestRole.ordered().size(),
                            villageNpcCap(plugin.settings().premadeQuests().maxQuestNpcsPerVillage(), completedBuildings));
                    VillageMemoryDetails details = villageMemoryDetails(villageId, location);
                    villages.add(new EligibleVillage(villageId, details.name(), location.clone(),
                            details.partAnchors(), population, completedHouses, completedBuildings, npcCap));
                }
                lastVillageGrowthStatus = records.lightweight() ? "available-lightweight" : "available";
                return villages;
            } catch (ReflectiveOperationException | RuntimeException exception) {
                lastVillageGrowthStatus = "VillageGrowth bridge failed: " + exception.getMessage();
                return List.of();
            }
        }

        // Prefers the lightweight summaries and falls back to full statuses on older VillageGrowth versions.
        private VillageGrowthRecords villageGrowthRecords() throws ReflectiveOperationException {
            try {
                // The flag records which method answered, so the status reads
                // available-lightweight or available.
                return new VillageGrowthRecords(service.getClass().getMethod("villageSummaries").invoke(service), true);
            } catch (NoSuchMethodException exception) {
                return new VillageGrowthRecords(service.getClass().getMethod("villageStatuses").invoke(service), false);
            }
        }

        /**
         * Filters a fresh, uncached scan by world and radius and returns the nearest village, the
         * same way as the outer nearestEligible but bypassing the cache.
         */
        Optional<EligibleVillage> nearestEligible(Location location, double radius) {
            if (location.getWorld() == null) {
                return Optional.empty();
            }
            double radiusSquared = radius * radius;
            return eligibleVillages().stream()
                    .filter(village -> sameWorld(location, village.anchor()))
                    .filter(village -> location.distanceSquared(village.anchor()) <= radiusSquared)
                    .min(Comparator.comparingDouble(village -> location.distanceSquared(village.anchor())));
        }

        String status() {
            return lastVillageGrowthStatus;
        }

        /**
         * A missing or unknown world gives no anchor. Missing coordinate methods default to 0, 64
         * and 0.
         */
        private Optional<Location> anchorLocation(Object status) throws ReflectiveOperationException {
            String worldName = (String) method(status, "worldName").invoke(status);
            World world = Bukkit.getWorld(worldName);
            if (world == null) {
                return Optional.empty();
            }
            return Optional.of(villageCenterAnchor(
                    world,
                    intMethod(status, "centerX", 0),
                    intMethod(status, "centerY", 64),
                    intMethod(status, "centerZ", 0)
            ));
        }

        /**
         * Returns the fallback when the method is missing or fails, or when the value is not a
         * Number.
         */
        private int intMethod(Object target, String name, int fallback) {
            try {
                Object value = method(target, name).invoke(target);
                return value instanceof Number number ? number.intValue() : fallback;
            } catch (ReflectiveOperationException exception) {
                return fallback;
            }
        }

        /**
         * Any real bed counts as one completed house even when no house was built. For example, 0
         * built houses with 3 beds gives 1.
         */
        private int completedHouseEvidence(Object status) {
            int builtHouses = intMethod(status, "completedHouseBuildings", 0);
            int realBeds = intMethod(status, "realBeds", 0);
            return Math.max(builtHouses, realBeds > 0 ? 1 : 0);
        }

        /**
         * Uses the larger of the reported building count and houses plus professions. For example,
         * 2 reported buildings, 1 house and 3 professions give 4. If the count is missing, the
         * house count is used in its place.
         */
        private int completedBuildingEvidence(Object status, int completedHouses) {
            int growthBuildings = intMethod(status, "completedBuildings", completedHouses);
            int professionBuildings = intMethod(status, "realProfessions", 0);
            return Math.max(growthBuildings, completedHouses + professionBuildings);
        }

        /**
         * Only public no-argument methods are found, through getMethod on the runtime class.
         */
        private Method method(Object target, String name) throws NoSuchMethodException {
            return target.getClass().getMethod(name);
        }
    }

    /**
     * Raw collection returned by the village service, plus whether it came from the lightweight
     * summaries call.
     */
    private record VillageGrowthRecords(Object records, boolean lightweight) {
    }

    /**
     * Without the village memory service, or after any failure, the name is "Village " plus the id
     * and there are no part anchors. Parts in unknown or refused worlds are skipped, and missing
     * part coordinates fall back to the village anchor's block position.
     */
    private VillageMemoryDetails villageMemoryDetails(String villageId, Location fallbackAnchor) {
        Object service = service("dev.thunder.minecraftplugins.villagememory.VillageMemoryApi").orElse(null);
        if (service == null) {
            return new VillageMemoryDetails("Village " + villageId, List.of());
        }
        try {
            Optional<?> record = optionalResult(service.getClass().getMethod("village", String.class).invoke(service, villageId));
            String name = record.map(value -> stringMethod(value, "name", "Village " + villageId)).orElse("Village " + villageId);
            Object rawParts = service.getClass().getMethod("villageParts", String.class).invoke(service, villageId);
            List<Location> anchors = new ArrayList<>();
            if (rawParts instanceof Iterable<?> parts) {
                for (Object part : parts) {
                    String worldName = stringMethod(part, "worldName", fallbackAnchor.getWorld() == null ? "" : fallbackAnchor.getWorld().getName());
                    World world = Bukkit.getWorld(worldName);
                    if (world == null || !questNpcWorldAllowed(world.getName())) {
                        continue;
                    }
                    anchors.add(villageCenterAnchor(
                            world,
                            intMethod(part, "centerX", fallbackAnchor.getBlockX()),
                            intMethod(part, "centerY", fallbackAnchor.getBlockY()),
                            intMethod(part, "centerZ", fallbackAnchor.getBlockZ())
                    ));
                }
            }
            return new VillageMemoryDetails(name, List.copyOf(anchors));
        } catch (ReflectiveOperationException | RuntimeException exception) {
            return new VillageMemoryDetails("Village " + villageId, List.of());
        }
    }

    /**
     * Accepts either an Optional or a plain, possibly null, value from the reflective call.
     */
    private Optional<?> optionalResult(Object value) {
        return value instanceof Optional<?> optional ? optional : Optional.ofNullable(value);
    }

    /**
     * A blank or non-string result, or a missing method, returns the fallback.
     */
    private String stringMethod(Object target, String methodName, String fallback) {
        try {
            Object value = target.getClass().getMethod(methodName).invoke(target);
            return value instanceof String string && !string.isBlank() ? string : fallback;
        } catch (ReflectiveOperationException exception) {
            return fallback;
        }
    }

    /**
     * Same rules as the bridge's intMethod, used for the village memory part records.
     */
    private int intMethod(Object target, String methodName, int fallback) {
        try {
            Object value = target.getClass().getMethod(methodName).invoke(target);
            return value instanceof Number number ? number.intValue() : fallback;
        } catch (ReflectiveOperationException exception) {
            return fallback;
        }
    }

    /**
     * Display name and part anchors for one village, read from the village memory service.
     */
    private record VillageMemoryDetails(String name, List<Location> partAnchors) {
    }
}
