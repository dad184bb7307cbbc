package dev.thunder.minecraftplugins.stormcourts;
import dev.thunder.minecraftplugins.blockledger.BlockLedgerApi;
import dev.thunder.minecraftplugins.blockledger.BlockLedgerReconstructionResult;
import dev.thunder.minecraftplugins.blockledger.LedgerEntry;
import dev.thunder.minecraftplugins.common.scheduler.PluginSchedulers;
import dev.thunder.minecraftplugins.npcs.NpcsApi;
import dev.thunder.minecraftplugins.stormcontracts.StormContractsApi;
import dev.thunder.minecraftplugins.stormeconomy.StormEconomyApi;
import dev.thunder.minecraftplugins.thunderperms.ThunderPermsApi;
import dev.thunder.minecraftplugins.villagememory.VillageMemoryApi;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class StormCourtsService implements StormCourtsApi {
    /**
     * A name-based UUID from a fixed string, so the server court actor has the same id after every
     * restart and in every stored audit or sentence.
     */
    private static final UUID SERVER_COURT_ACTOR_ID = UUID.nameUUIDFromBytes("stormcourts:server-court"
            .getBytes(StandardCharsets.UTF_8));
    private final StormCourtsPlugin plugin;
    private StormCourtsSettings settings;
    private StormCourtsData data = new StormCourtsData();
    private final StormCourtsRuntimeIndexes runtimeIndexes = new StormCourtsRuntimeIndexes();
    private long lastVillageRecallMillis;
    private final Map<UUID, VillageContext> lastKnownVillageByPlayer = new HashMap<>();
    private final Map<String, String> reconstructionSessionsByCase = new HashMap<>();
    private NpcsApi cachedNpcsApi;
    private boolean cachedNpcsApiResolved;

    private ReconstructionQueueResult queueCaseReconstruction(CourtCase courtCase, Collection<UUID> viewerIds,
            Optional<CommandSender> requester) {
        if (!settings.reconstruction().enabled()) {
            return new ReconstructionQueueResult(false, "Court reconstruction is disabled.");
        }
        Optional<BlockLedgerApi> api = blockLedger();
        if (api.isEmpty()) {
            return new ReconstructionQueueResult(false, "BlockLedger is unavailable.");
        }
        List<CourtEvidence> evidence = reconstructionEvidence(courtCase.id());
        if (evidence.isEmpty()) {
            return new ReconstructionQueueResult(false,
                    "No BlockLedger reconstruction evidence is attached to this case.");
        }
        String caseId = courtCase.id();
        // The set drops duplicate viewers but keeps first-seen order. The copy freezes the list,
        // so changes the caller makes to its collection after queueing do not reach the async
        // task.
        List<UUID> viewerSnapshot = List.copyOf(new LinkedHashSet<>(viewerIds));
        // Only the BlockLedger lookup runs off the main thread. Starting the session, recording it
        // in reconstructionSessionsByCase, auditing and messaging players are all sent back
        // through PluginSchedulers.run.
        PluginSchedulers.runAsync(plugin, () -> {
            List<LedgerEntry> entries;
            BlockLedgerReconstructionResult lookupFailure;
            try {
                entries = loadReconstructionEntries(api.orElseThrow(), evidence);
                // An empty entry list is treated as a failure, not an empty session, so
                // startReconstruction never receives zero entries.
                lookupFailure = entries.isEmpty()
                        ? BlockLedgerReconstructionResult.failure("No BlockLedger evidence entries were found for this case.",
                        List.of()) : null;
            } catch (SQLException exception) {
                // Some SQLExceptions have no message, so the exception's simple class name is used
                // as the detail instead.
                String detail = exception.getMessage() == null ? exception.getClass().getSimpleName()
                        : exception.getMessage();
                PluginSchedulers.run(plugin,
                        () -> notifyReconstructionResult(caseId, viewerSnapshot, requester,
                        BlockLedgerReconstructionResult.failure("BlockLedger reconstruction lookup failed: " + detail,
                        List.of(detail))));
                return;
            }
            if (lookupFailure != null) {
                PluginSchedulers.run(plugin,
                        () -> notifyReconstructionResult(caseId, viewerSnapshot, requester, lookupFailure));
                return;
            }
            PluginSchedulers.run(plugin, () -> {
                BlockLedgerReconstructionResult result = api.orElseThrow()
                        .startReconstruction(entries, onlinePlayers(viewerSnapshot));
                if (result.success()) {
                    reconstructionSessionsByCase.put(caseId, result.sessionId());
                    // When there is no requester, the audit falls back to the server court actor
                    // id and the name "StormCourts".
                    audit((UUID) requester.map(StormCourtsService::actorIdOrServer).orElse(SERVER_COURT_ACTOR_ID),
                            (String) requester.map(StormCourtsService::actorName).orElse("StormCourts"),
                            "reconstruction-prepare", caseId, result.sessionId());
                }
                notifyReconstructionResult(caseId, viewerSnapshot, requester, result);
            });
        });
        // This returns queued=true before the lookup has run. Whether the reconstruction actually
        // starts is reported later by notifyReconstructionResult.
        return new ReconstructionQueueResult(true, "Reconstruction request queued for " + caseId + ".");
    }

    /**
     * Merges entries from whole ledger cases (up to 250 per case) with explicitly listed entry
     * ids. putIfAbsent keeps the first copy of each id, and ids <= 0 are dropped. The result is
     * sorted oldest first, ties broken by id, and capped at 250. For example, two cases returning
     * 250 entries each merge to 500, and only the oldest 250 are kept.
     */
    private List<LedgerEntry> loadReconstructionEntries(BlockLedgerApi api, Collection<CourtEvidence> evidence)
            throws SQLException {
        LinkedHashMap<Long, LedgerEntry> entries = new LinkedHashMap<>();
        LinkedHashSet<Long> entryIds = new LinkedHashSet<>();
        for (CourtEvidence item : evidence) {
            if (item.type() == EvidenceType.BLOCK_LEDGER_ENTRY) {
                entryIds.addAll(parseEntryIds(item.reference()));
                continue;
            }
            // A blank case reference is skipped rather than passed to caseEntries.
            if (item.type() == EvidenceType.BLOCK_LEDGER_CASE && !item.reference().isBlank()) {
                for (LedgerEntry entry : api.caseEntries(item.reference(), 250)) {
                    if (entry.id() > 0L) {
                        entries.putIfAbsent(entry.id(), entry);
                    }
                }
            }
        }
        // All explicit ids from every evidence item are fetched in one batched call after the
        // loop.
        if (!entryIds.isEmpty()) {
            for (LedgerEntry entry : api.entriesByIds(entryIds)) {
                if (entry.id() > 0L) {
                    entries.putIfAbsent(entry.id(), entry);
                }
            }
        }
        return entries.values().stream()
                .sorted(Comparator.comparingLong(LedgerEntry::timestampMillis).thenComparingLong(LedgerEntry::id))
                .limit(250L).toList();
    }

    private List<CourtEvidence> reconstructionEvidence(String caseId) {
        String normalized = CourtCase.normalizeId(caseId);
        return data.evidence().values().stream().filter(evidence -> evidence.caseId().equals(normalized))
                .filter(evidence -> evidence.type() == EvidenceType.BLOCK_LEDGER_CASE
                || evidence.type() == EvidenceType.BLOCK_LEDGER_ENTRY).toList();
    }

    private List<Player> onlinePlayers(Collection<UUID> playerIds) {
        return playerIds.stream().map(Bukkit::getPlayer).filter(player -> player != null && player.isOnline()).toList();
    }

    private void notifyReconstructionResult(String caseId, Collection<UUID> viewerIds,
            Optional<CommandSender> requester, BlockLedgerReconstructionResult result) {
        // A failure is suppressed only when nobody requested it and the failure policy is silent
        // or ignore. Successes are always announced, and a requester always hears about failures.
        if (!result.success() && requester.isEmpty() && !reconstructionWarningsEnabled()) {
            return;
        }
        String text = result.success()
                ? "Crime reconstruction preparing for " + caseId + ": " + result.sessionId()
                + ". BlockLedger will send a view link when it is ready."
                : "Crime reconstruction unavailable for " + caseId + ": "
                + fallback(result.message(), "BlockLedger returned no reason.");
        // Tracks who already got the message, so a requester who is also a viewer is told once.
        Set<UUID> notifiedPlayers = new HashSet<>();
        requester.ifPresent(sender -> {
            sender.sendMessage(message(text));
            playerFromSender(sender).map(OfflinePlayer::getUniqueId).ifPresent(notifiedPlayers::add);
        });
        for (Player player : onlinePlayers(viewerIds)) {
            if (notifiedPlayers.add(player.getUniqueId())) {
                player.sendMessage(message(text));
            }
        }
    }

    private boolean reconstructionWarningsEnabled() {
        String policy = settings.reconstruction().failurePolicy();
        // Compared case-insensitively. Any value other than silent or ignore leaves warnings on.
        return !policy.equalsIgnoreCase("silent") && !policy.equalsIgnoreCase("ignore");
    }

    /**
     * Splits on commas and whitespace. Non-numeric tokens are skipped without error and repeats
     * collapse, so "12, 40 x 12" gives {12, 40}.
     */
    private Set<Long> parseEntryIds(String reference) {
        LinkedHashSet<Long> ids = new LinkedHashSet<>();
        if (reference != null && !reference.isBlank()) {
            for (String token : reference.split("[,\\s]+")) {
                if (!token.isBlank()) {
                    try {
                        ids.add(Long.parseLong(token));
                    } catch (NumberFormatException e) {}
                }
            }
            return ids;
        }
        return ids;
    }

    private static void addIfPresent(Collection<UUID> ids, UUID playerId) {
        if (playerId != null) {
            ids.add(playerId);
        }
    }

    private static String fallback(String value, String fallback) {
        return value != null && !value.isBlank() ? value : fallback;
    }

    /**
     * Guilty outright when the linked offense score reaches the warrant threshold. Otherwise
     * guilty if any BlockLedger or CoreProtect evidence exists, or if statements come from at
     * least two distinct submitters.
     */
    private TrialVote villagerDecision(CourtCase courtCase) {
        if (offenseForCase(courtCase.id())
                .filter(offense -> offense.score() >= settings.villageEnforcement().warrantThreshold()).isPresent()) {
            return TrialVote.GUILTY;
        }
        List<CourtEvidence> entries = data.evidence().values().stream()
                .filter(evidence -> evidence.caseId().equals(courtCase.id())).toList();
        boolean ledgerEvidence = entries.stream()
                .anyMatch(evidence -> evidence.type() == EvidenceType.BLOCK_LEDGER_CASE
                || evidence.type() == EvidenceType.BLOCK_LEDGER_ENTRY
                || evidence.type() == EvidenceType.CORE_PROTECT_LOOKUP);
        long independentStatements = entries.stream().filter(evidence -> evidence.type() == EvidenceType.STATEMENT)
                .map(CourtEvidence::submitterId).distinct().count();
        // Distinct submitters are counted, not statements: three statements from one player count
        // as 1, so without ledger evidence the verdict is NOT_GUILTY.
        return !ledgerEvidence && independentStatements < 2L ? TrialVote.NOT_GUILTY : TrialVote.GUILTY;
    }

    /**
     * Any vote other than GUILTY sets status NOT_GUILTY. The release and cleanup steps below run
     * only for an explicit NOT_GUILTY vote.
     */
    private void applyVerdict(CourtCase courtCase, TrialVote vote, long nowMillis) {
        courtCase.setVerdict(vote);
        courtCase.setStatus(vote == TrialVote.GUILTY ? CourtCaseStatus.GUILTY : CourtCaseStatus.NOT_GUILTY);
        courtCase.setUpdatedMillis(nowMillis);
        if (vote == TrialVote.GUILTY) {
            applyVillageFineSentence(courtCase, nowMillis);
            return;
        }
        if (vote == TrialVote.NOT_GUILTY) {
            runtimeIndexes.activeWarrantIdsForCase(courtCase.id()).stream().map(data.warrants()::get)
                    .filter(warrant -> warrant != null).forEach(warrant -> {
                warrant.setStatus(WarrantStatus.REVOKED);
                runtimeIndexes.removeWarrant(warrant.id());
                removePursuitNpc(warrant.id());
            });
            releasePrisoner(courtCase.accusedId(), true);
            clearPursuitsForPlayer(courtCase.accusedId());
            if (settings.villageEnforcement().clearBountyOnNotGuilty()) {
                clearBountiesForCase(courtCase.id());
            }
            markDirty();
        }
    }

    /**
     * Fines at most once per case: no new fine while a non-reversed fine sentence exists. A
     * computed amount of zero or less records nothing.
     */
    private void applyVillageFineSentence(CourtCase courtCase, long nowMillis) {
        Optional<VillageOffenseRecord> offense = offenseForCase(courtCase.id());
        if (!offense.isEmpty() && !hasFineSentence(courtCase.id())) {
            long amountMinor = villageFineMinor(offense.orElseThrow(), settings);
            if (amountMinor <= 0L) {
                return;
            }
            CourtSentence sentence = new CourtSentence(UUID.randomUUID(), courtCase.id(), courtCase.accusedId(),
                    courtCase.accusedName(), SentenceType.FINE, nowMillis);
            sentence.setActor(SERVER_COURT_ACTOR_ID, "Village Court");
            sentence.setAmountMinor(amountMinor);
            sentence.setReason("Village fine for " + offense.orElseThrow().villageName() + " ("
                    + offense.orElseThrow().score() + " bounty points).");
            OperationResult applied = applyFine(sentence, SERVER_COURT_ACTOR_ID);
            // On a failed collection no sentence is stored, so hasFineSentence stays false and a
            // later verdict for the same case can try again.
            if (!applied.success()) {
                audit(SERVER_COURT_ACTOR_ID, "Village Court", "village-fine-failed", courtCase.id(), applied.message());
                Player accused = Bukkit.getPlayer(courtCase.accusedId());
                if (accused != null) {
                    accused.sendMessage(message("&cCourt fine could not be collected: " + applied.message()));
                }
                return;
            }
            // The sentence is stored and indexed only after the fine was collected.
            data.sentences().put(sentence.id(), sentence);
            runtimeIndexes.upsertSentence(sentence, nowMillis);
            audit(SERVER_COURT_ACTOR_ID, "Village Court", "village-fine-sentence", courtCase.id(),
                    sentence.id() + ":" + amountMinor);
            Player accused = Bukkit.getPlayer(courtCase.accusedId());
            if (accused != null) {
                accused.sendMessage(message("&cCourt fine collected for " + offense.orElseThrow().villageName() + ": "
                        + formatFineAmount(amountMinor, economy()) + "."));
            }
            markDirty();
            emitSentence(sentence);
            return;
        }
    }

    /**
     * Reversed fines do not count, so reversing a fine allows a new one for the same case.
     */
    private boolean hasFineSentence(String caseId) {
        String normalized = CourtCase.normalizeId(caseId);
        return data.sentences().values().stream()
                .anyMatch(sentence -> sentence.caseId().equals(normalized) && sentence.type() == SentenceType.FINE
                && sentence.status() != SentenceStatus.REVERSED);
    }

    private void addEvidenceInternal(String caseId, EvidenceType type, UUID submitterId, String submitterName,
            String text, String reference, long nowMillis) {
        CourtEvidence evidence = new CourtEvidence(UUID.randomUUID(), CourtCase.normalizeId(caseId), type, submitterId,
                submitterName, text, reference, nowMillis);
        data.evidence().put(evidence.id(), evidence);
    }

    private int evidenceCount(String caseId) {
        return (int) data.evidence().values().stream()
                .filter(evidence -> evidence.caseId().equals(CourtCase.normalizeId(caseId))).count();
    }

    /**
     * The name is stored only when the profile is first created; later calls with a different name
     * leave it unchanged.
     */
    private PlayerCourtProfile profile(UUID playerId, String playerName) {
        return (PlayerCourtProfile) data.profiles()
                .computeIfAbsent(playerId, ignored -> new PlayerCourtProfile(playerId, playerName));
    }

    private Optional<CourtCase> findCase(String caseId) {
        return Optional.ofNullable((CourtCase) data.cases().get(CourtCase.normalizeId(caseId)));
    }

    /**
     * Prunes the index as it goes: ids whose warrant is missing or no longer active are removed,
     * and the first still-active warrant is returned.
     */
    private Optional<CourtWarrant> activeWarrantForCase(String caseId) {
        long nowMillis = System.currentTimeMillis();
        for (UUID warrantId : runtimeIndexes.activeWarrantIdsForCase(caseId)) {
            CourtWarrant warrant = (CourtWarrant) data.warrants().get(warrantId);
            if (warrant != null && warrant.active(nowMillis)) {
                return Optional.of(warrant);
            }
            runtimeIndexes.removeWarrant(warrantId);
        }
        return Optional.empty();
    }

    /**
     * Only missing or inactive sentences are pruned. Active sentences of another type stay in the
     * index for later lookups.
     */
    private Optional<CourtSentence> activeSentence(UUID playerId, SentenceType type) {
        long nowMillis = System.currentTimeMillis();
        for (UUID sentenceId : runtimeIndexes.activeSentenceIdsForTarget(playerId)) {
            CourtSentence sentence = (CourtSentence) data.sentences().get(sentenceId);
            if (sentence != null && sentence.type() == type && sentence.active(nowMillis)) {
                return Optional.of(sentence);
            }
            if (sentence != null && sentence.active(nowMillis)) {
                continue;
            }
            runtimeIndexes.removeSentence(sentenceId);
        }
        return Optional.empty();
    }

    /**
     * Tries an exact online name first, then the value as a UUID string, then a cached offline
     * player by name. Any well-formed UUID resolves, even for a player who never joined.
     */
    private Optional<OfflinePlayer> resolveKnownPlayer(String value) {
        Player online = Bukkit.getPlayerExact(value);
        if (online != null) {
            return Optional.of(online);
        }
        try {
            return Optional.of(Bukkit.getOfflinePlayer(UUID.fromString(value)));
        } catch (IllegalArgumentException exception) {
            OfflinePlayer cached = Bukkit.getOfflinePlayerIfCached(value);
            return cached == null ? Optional.empty() : Optional.of(cached);
        }
    }

    /**
     * The lookup result is cached once, including absence, so an NpcsApi registered afterwards is
     * not picked up. The other integrations are looked up on every call.
     */
    private Optional<NpcsApi> npcs() {
        if (!settings.integrations().npcs()) {
            return Optional.empty();
        }
        if (cachedNpcsApiResolved) {
            return Optional.ofNullable(cachedNpcsApi);
        }
        RegisteredServiceProvider<NpcsApi> provider = Bukkit.getServicesManager().getRegistration(NpcsApi.class);
        cachedNpcsApi = provider == null ? null : (NpcsApi) provider.getProvider();
        cachedNpcsApiResolved = true;
        return Optional.ofNullable(cachedNpcsApi);
    }

    private Optional<StormEconomyApi> economy() {
        if (!settings.integrations().stormEconomy()) {
            return Optional.empty();
        }
        RegisteredServiceProvider<StormEconomyApi> provider = Bukkit.getServicesManager()
                .getRegistration(StormEconomyApi.class);
        return provider == null ? Optional.empty() : Optional.of((StormEconomyApi) provider.getProvider());
    }

    private Optional<ThunderPermsApi> thunderPerms() {
        if (!settings.integrations().thunderPerms()) {
            return Optional.empty();
        }
        RegisteredServiceProvider<ThunderPermsApi> provider = Bukkit.getServicesManager()
                .getRegistration(ThunderPermsApi.class);
        return provider == null ? Optional.empty() : Optional.of((ThunderPermsApi) provider.getProvider());
    }

    private Optional<BlockLedgerApi> blockLedger() {
        if (!settings.integrations().blockLedger()) {
            return Optional.empty();
        }
        RegisteredServiceProvider<BlockLedgerApi> provider = Bukkit.getServicesManager()
                .getRegistration(BlockLedgerApi.class);
        return provider == null ? Optional.empty() : Optional.of((BlockLedgerApi) provider.getProvider());
    }

    private Optional<StormContractsApi> stormContracts() {
        if (!settings.integrations().stormContracts()) {
            return Optional.empty();
        }
        RegisteredServiceProvider<StormContractsApi> provider = Bukkit.getServicesManager()
                .getRegistration(StormContractsApi.class);
        return provider == null ? Optional.empty() : Optional.of((StormContractsApi) provider.getProvider());
    }

    private Optional<VillageMemoryApi> villageMemory() {
        if (!settings.integrations().villageMemory()) {
            return Optional.empty();
        }
        RegisteredServiceProvider<VillageMemoryApi> provider = Bukkit.getServicesManager()
                .getRegistration(VillageMemoryApi.class);
        return provider == null ? Optional.empty() : Optional.of((VillageMemoryApi) provider.getProvider());
    }

    /**
     * CoreProtect is reached by reflection, so the method names and parameter lists must match its
     * API exactly. A mismatch logs a warning and yields empty; nothing is cached, so the warning
     * repeats on every call.
     */
    private Optional<CoreProtectBridge> coreProtect() {
        if (settings.integrations().coreProtect() && Bukkit.getPluginManager().isPluginEnabled("CoreProtect")) {
            try {
                Plugin coreProtectPlugin = Bukkit.getPluginManager().getPlugin("CoreProtect");
                if (coreProtectPlugin == null) {
                    return Optional.empty();
                }
                Object api = coreProtectPlugin.getClass().getMethod("getAPI").invoke(coreProtectPlugin);
                Method performLookup = api.getClass()
                        .getMethod("performLookup", int.class, List.class, List.class, List.class, List.class,
                        List.class, int.class, Location.class);
                Method parseResult = api.getClass().getMethod("parseResult", String[].class);
                return Optional.of(new CoreProtectBridge(api, performLookup, parseResult));
            } catch (ReflectiveOperationException exception) {
                plugin.getLogger()
                        .warning("CoreProtect integration is present but could not be attached: "
                        + exception.getMessage());
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

    /**
     * Runs at most once every 5000 ms: calls at 0, 3000 and 6000 ms only do work at 0 and 6000.
     */
    private void rememberOnlinePlayerVillages(long nowMillis) {
        if (nowMillis - lastVillageRecallMillis < 5000L) {
            return;
        }
        lastVillageRecallMillis = nowMillis;
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Prisoners are skipped so their remembered village stays the one from before
            // imprisonment.
            if (!data.prisoners().containsKey(player.getUniqueId())) {
                rememberPlayerVillage(player);
            }
        }
    }

    private Optional<VillageContext> rememberPlayerVillage(Player player) {
        if (player == null) {
            return Optional.empty();
        }
        Optional<VillageContext> village = currentVillage(player, player.getLocation());
        // Overwritten only while the player is inside a village. Leaving a village keeps the last
        // one.
        village.ifPresent(context -> lastKnownVillageByPlayer.put(player.getUniqueId(), context));
        return village;
    }

    /**
     * Release position priority: the offense's village, then the village the target is standing
     * in, then the last remembered village.
     */
    private Optional<StoredPosition> releaseReturnPosition(Player target, CourtWarrant warrant) {
        Optional<StoredPosition> warrantVillage = offenseForCase(warrant.caseId())
                .flatMap(offense -> villageContextById(offense.villageId())).flatMap(this::releasePositionForVillage);
        if (warrantVillage.isPresent()) {
            return warrantVillage;
        }
        Optional<StoredPosition> currentVillage = currentVillage(target, target.getLocation())
                .flatMap(this::releasePositionForVillage);
        if (currentVillage.isPresent()) {
            return currentVillage;
        }
        return Optional.ofNullable((VillageContext) lastKnownVillageByPlayer.get(target.getUniqueId()))
                .flatMap(this::releasePositionForVillage);
    }

    private Optional<VillageContext> villageContextById(String villageId) {
        if (villageId != null && !villageId.isBlank()) {
            return villageMemory().flatMap(api -> api.village(villageId))
                    .map(village -> new VillageContext(village.id(), village.name(), village.worldName(),
                    village.centerX(), village.centerY(), village.centerZ()));
        }
        return Optional.empty();
    }

    private Optional<StoredPosition> releasePositionForVillage(VillageContext context) {
        if (context != null && !context.worldName().isBlank()) {
            World world = Bukkit.getWorld(context.worldName());
            if (world == null) {
                return Optional.empty();
            }
            // Adding 0.5 centres the position on the block instead of its corner.
            Location center = new Location(world, context.centerX() + 0.5, context.centerY(), context.centerZ() + 0.5);
            Optional<Location> safe = safeStandingLocation(center);
            if (safe.isEmpty()) {
                Location surface = center.clone();
                // Falls back to one block above the highest block. If that spot is not safe
                // either, it is still used, so a known world always yields a position.
                surface.setY(world.getHighestBlockYAt(surface) + 1.0);
                safe = safeStandingLocation(surface).or(() -> Optional.of(surface));
            }
            return safe.map(StoredPosition::from);
        }
        return Optional.empty();
    }

    private record VillageContext(String id, String name, String worldName, int centerX, int centerY, int centerZ) {
        /**
         * A blank name falls back to the normalized id. A null world becomes an empty string,
         * which releasePositionForVillage rejects.
         */
        private VillageContext {
            id = CourtCase.normalizeId(id);
            name = name != null && !name.isBlank() ? name.trim() : id;
            worldName = worldName == null ? "" : worldName.trim();
        }
    }

    private record CoreProtectBridge(Object api, Method performLookup, Method parseResult) {}

    private record ReconstructionQueueResult(boolean queued, String message) {
        private ReconstructionQueueResult {
            // A null message becomes empty, so callers never receive null text.
            message = message == null ? "" : message;
        }
    }
}
