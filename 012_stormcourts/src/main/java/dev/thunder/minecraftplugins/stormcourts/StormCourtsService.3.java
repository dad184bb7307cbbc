package dev.thunder.minecraftplugins.stormcourts;

import dev.thunder.minecraftplugins.blockledger.ActionType;
import dev.thunder.minecraftplugins.blockledger.BlockLedgerApi;
import dev.thunder.minecraftplugins.blockledger.LedgerEntry;
import dev.thunder.minecraftplugins.blockledger.QueryParameters;
import dev.thunder.minecraftplugins.blockledger.RadiusFilter;
import dev.thunder.minecraftplugins.common.scheduler.PluginSchedulers;
import dev.thunder.minecraftplugins.npcs.NpcRecord;
import dev.thunder.minecraftplugins.npcs.NpcsApi;
import dev.thunder.minecraftplugins.stormcontracts.ContractListing;
import dev.thunder.minecraftplugins.stormcontracts.ContractObjective;
import dev.thunder.minecraftplugins.stormcontracts.ContractObjectiveType;
import dev.thunder.minecraftplugins.stormcontracts.ReviewMode;
import dev.thunder.minecraftplugins.stormcontracts.StormContractsApi;
import dev.thunder.minecraftplugins.stormeconomy.StormEconomyApi;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

public final class StormCourtsService implements StormCourtsApi {
    /**
     * Name-based UUIDs built from fixed strings stay the same across restarts, so link keys stored
     * on NPCs and audit actor IDs keep matching.
     */
    private static final UUID JAIL_GUARD_KEY = UUID.nameUUIDFromBytes("stormcourts:jail-guard".getBytes(StandardCharsets.UTF_8));
    private static final UUID SERVER_COURT_ACTOR_ID = UUID.nameUUIDFromBytes("stormcourts:server-court".getBytes(StandardCharsets.UTF_8));

    private final StormCourtsPlugin plugin;
    private StormCourtsSettings settings;
    private StormCourtsData data = new StormCourtsData();
    private final Map<UUID, BountyAssist> bountyAssists = new HashMap<>();
    private final Map<UUID, Long> creditedLinkedNpcKills = new HashMap<>();

    private record VillageContext(String id, String name, String worldName, int centerX, int centerY, int centerZ) {
        private VillageContext {
            id = CourtCase.normalizeId(id);
            name = name == null || name.isBlank() ? id : name.trim();
            worldName = worldName == null ? "" : worldName.trim();
        }
    }

    private record EvidenceScanRequest(UUID accuserId, String accuserName, StoredPosition origin, String reason, UUID targetId, String targetName) {
        private boolean matches(SuspectKey suspect) {
            // With no target ID and a blank name, the request is an open accusation and every
            // suspect matches. A target name of "" from autoAccuse means exactly that.
            if (targetId == null && targetName.isBlank()) {
                return true;
            }
            return (targetId != null && targetId.equals(suspect.playerId()))
                    || (!targetName.isBlank() && targetName.equalsIgnoreCase(suspect.name()));
        }
    }

    private record EvidenceScanResult(Map<SuspectKey, List<EvidenceHit>> hits, boolean blockLedgerChecked,
                                      boolean coreProtectChecked, List<String> issues) {
        /**
         * Unlike matches, a null ID with a blank name selects nothing here, so an open accusation
         * returns an empty list.
         */
        private List<EvidenceHit> hitsFor(UUID targetId, String targetName) {
            List<EvidenceHit> results = new ArrayList<>();
            for (Map.Entry<SuspectKey, List<EvidenceHit>> entry : hits.entrySet()) {
                if ((targetId != null && targetId.equals(entry.getKey().playerId()))
                        || (!targetName.isBlank() && targetName.equalsIgnoreCase(entry.getKey().name()))) {
                    results.addAll(entry.getValue());
                }
            }
            return results;
        }
    }

    private record SuspectKey(UUID playerId, String name) {
        private SuspectKey {
            // Entries without a name share the key "unknown". Because the name is part of
            // equality, one player logged under two names gets two separate keys.
            name = name == null || name.isBlank() ? "unknown" : name.trim();
        }
    }

    private record EvidenceHit(EvidenceType type, String reference, String summary) {
        private EvidenceHit {
            reference = reference == null ? "" : reference.trim();
            summary = summary == null ? "" : summary.trim();
        }
    }

    private record CoreProtectBridge(Object api, Method performLookup, Method parseResult) {
    }

    private record BountyAssist(UUID hunterId, String hunterName, long createdMillis) {
    }

    /**
     * Returns true only when the kill was credited. Every early return leaves the offense data and
     * the credited-kill map untouched.
     */
    public boolean recordLinkedNpcKill(Player attacker, Entity victim, double finalDamage) {
        if (!settings.enabled()
                || !settings.villageEnforcement().enabled()
                || attacker == null
                || victim == null
                || attacker.getUniqueId().equals(victim.getUniqueId())
                || !(victim instanceof LivingEntity livingVictim)
                || !shouldCreditLinkedNpcKill(livingVictim.getHealth(), finalDamage)) {
            return false;
        }
        // The victim may be the NPC entity itself or its fake player, so both UUIDs resolve to the
        // same record.
        Optional<NpcRecord> record = stormCourtsLinkedNpc(victim.getUniqueId());
        if (record.isEmpty()) {
            return false;
        }
        long nowMillis = System.currentTimeMillis();
        // Expired entries are dropped before the duplicate check, so a stale entry cannot block a
        // new kill.
        cleanupCreditedLinkedNpcKills(nowMillis);
        // Duplicates are keyed by the NPC record UUID rather than the victim entity UUID. A kill
        // reported through the fake player therefore still counts once.
        if (creditedLinkedNpcKills.containsKey(record.orElseThrow().uuid())) {
            return false;
        }
        PursuitMemberRole role = linkedNpcRole(record.orElseThrow());
        int points = linkedNpcKillPoints(role, settings);
        // A role worth no points is not remembered, so a later death of that NPC is judged afresh.
        if (points <= 0) {
            return false;
        }
        Optional<VillageContext> currentVillage = currentVillage(attacker, victim.getLocation());
        Optional<VillageOffenseRecord> offense = currentVillage
                .map(context -> data.villageOffenses().computeIfAbsent(
                        VillageOffenseRecord.key(attacker.getUniqueId(), context.id()),
                        ignored -> new VillageOffenseRecord(attacker.getUniqueId(), attacker.getName(), context.id(), context.name(), nowMillis)))
                .or(() -> activeWarrantOffense(attacker.getUniqueId(), activeWarrantFor(attacker.getUniqueId()), data.villageOffenses().values()));
        if (offense.isEmpty()) {
            return false;
        }
        applyLinkedNpcKillBounty(offense.orElseThrow(), attacker.getName(), points, nowMillis);
        ensureVillageCaseAndBounty(attacker, offense.orElseThrow(), "killed " + role.displayName(), nowMillis);
        // The kill is marked only after the bounty has been applied.
        creditedLinkedNpcKills.put(record.orElseThrow().uuid(), nowMillis);
        audit(SERVER_COURT_ACTOR_ID, "Village Court", "linked-npc-kill-bounty", offense.orElseThrow().caseId(),
                attacker.getName() + " killed " + role.displayName() + " for " + points + " points");
        markDirty();
        return true;
    }

    public void recordBountyAssist(Player hunter, Player target) {
        if (hunter == null || target == null || hunter.getUniqueId().equals(target.getUniqueId())) {
            return;
        }
        if (activeWarrantFor(target.getUniqueId()).isEmpty()) {
            return;
        }
        // There is one assist per target, and a later hunter replaces the earlier one. Assists are
        // stored only while the target has an active warrant.
        bountyAssists.put(target.getUniqueId(), new BountyAssist(hunter.getUniqueId(), hunter.getName(), System.currentTimeMillis()));
    }

    private Optional<NpcRecord> stormCourtsLinkedNpc(UUID entityId) {
        Optional<NpcsApi> api = npcs();
        if (api.isEmpty() || entityId == null) {
            return Optional.empty();
        }
        Optional<NpcRecord> direct = api.orElseThrow().npc(entityId)
                .filter(this::stormCourtsLinkedNpc);
        if (direct.isPresent()) {
            return direct;
        }
        // This is a linear scan over all NPCs, used only when the direct lookup finds no linked
        // NPC.
        for (NpcRecord record : api.orElseThrow().allNpcs()) {
            if (!stormCourtsLinkedNpc(record)) {
                continue;
            }
            if (record.uuid().equals(entityId)) {
                return Optional.of(record);
            }
            Optional<Player> fakePlayer = api.orElseThrow().fakePlayer(record.uuid());
            if (fakePlayer.map(OfflinePlayer::getUniqueId).filter(entityId::equals).isPresent()) {
                return Optional.of(record);
            }
        }
        return Optional.empty();
    }

    private boolean stormCourtsLinkedNpc(NpcRecord record) {
        return record.linked()
                && record.linkNamespace()
                .filter(namespace -> "stormcourts".equals(namespace))
                .isPresent();
    }

    private PursuitMemberRole linkedNpcRole(NpcRecord record) {
        // The jail-guard link key fixes the role whatever the NPC is named. An unrecognised name
        // also falls back to COURT_GUARD.
        if (record.linkKey().filter(JAIL_GUARD_KEY::equals).isPresent()) {
            return PursuitMemberRole.COURT_GUARD;
        }
        return PursuitMemberRole.fromDisplayName(record.name()).orElse(PursuitMemberRole.COURT_GUARD);
    }

    // Credited kills are remembered for ten seconds to avoid counting the same NPC death twice.
    private void cleanupCreditedLinkedNpcKills(long nowMillis) {
        // Removal needs an age strictly over 10 000 ms, so an entry exactly 10 000 ms old survives
        // this pass.
        creditedLinkedNpcKills.entrySet().removeIf(entry -> nowMillis - entry.getValue() > 10_000L);
    }

    public String bountySummary(UUID playerId) {
        // Records with zero or negative score are left out, and the rest are listed highest score
        // first.
        List<VillageOffenseRecord> offenses = data.villageOffenses().values().stream()
                .filter(candidate -> candidate.playerId().equals(playerId))
                .filter(candidate -> candidate.score() > 0)
                .sorted(Comparator.comparing(VillageOffenseRecord::score).reversed())
                .toList();
        if (offenses.isEmpty()) {
            return "No village bounties.";
        }
        Optional<StormEconomyApi> economy = economy();
        List<String> parts = new ArrayList<>();
        for (VillageOffenseRecord offense : offenses) {
            long fineMinor = villageFineMinor(offense, settings);
            parts.add(villageBountyLine(offense.villageName(), offense.score(), formatFineAmount(fineMinor, economy), settings));
        }
        return String.join("; ", parts);
    }

    public OperationResult clearBounties(CommandSender actor, UUID playerId, String playerName) {
        // Pursuits are cleared even when no bounty changed, but only a change is audited. The
        // actor must be non-null because its name is read.
        boolean changed = clearBountiesForPlayer(playerId);
        clearPursuitsForPlayer(playerId);
        if (changed) {
            audit(actorId(actor), actor.getName(), "bounty-clear", "", playerId.toString());
            return OperationResult.success("Cleared bounties for " + playerName + ".");
        }
        return OperationResult.success(playerName + " has no active village bounties.");
    }

    public String currentVillageBountySummary(Player player) {
        if (player == null) {
            return "Only players can check their current village bounty.";
        }
        Optional<VillageContext> village = currentVillage(player, player.getLocation());
        if (village.isEmpty()) {
            return "You are not standing in a tracked village.";
        }
        VillageContext context = village.orElseThrow();
        VillageOffenseRecord offense = data.villageOffenses().get(VillageOffenseRecord.key(player.getUniqueId(), context.id()));
        // A record whose score has dropped to zero or below is reported as no bounty.
        if (offense == null || offense.score() <= 0) {
            return "No bounty in " + context.name() + ".";
        }
        List<String> parts = new ArrayList<>();
        parts.add(villageBountyLine(context.name(), offense.score(), formatFineAmount(villageFineMinor(offense, settings), economy()), settings));
        if (!offense.caseId().isBlank()) {
            parts.add("case " + offense.caseId());
            if (activeWarrantForCase(offense.caseId()).isPresent()) {
                parts.add("warrant active");
            }
        }
        if (!offense.contractId().isBlank()) {
            parts.add("contract " + offense.contractId());
        }
        return String.join(", ", parts) + ".";
    }

    /**
     * The kind must be non-null. Any value other than "damage" or "theft" counts as an attack.
     */
    private void recordVillageOffense(Player player, Location location, String kind, int points, String politicsAction, String alignmentAction, String detail) {
        if (!settings.enabled() || !settings.villageEnforcement().enabled() || player == null || location == null) {
            return;
        }
        Optional<VillageContext> village = currentVillage(player, location);
        if (village.isEmpty()) {
            return;
        }
        VillageContext context = village.orElseThrow();
        long nowMillis = System.currentTimeMillis();
        VillageOffenseRecord offense = data.villageOffenses().computeIfAbsent(
                VillageOffenseRecord.key(player.getUniqueId(), context.id()),
                ignored -> new VillageOffenseRecord(player.getUniqueId(), player.getName(), context.id(), context.name(), nowMillis)
        );
        offense.setPlayerName(player.getName());
        offense.setVillageName(context.name());
        offense.setLastMillis(nowMillis);
        offense.addScore(points);
        if (kind.equals("damage")) {
            offense.incrementDamageCount();
        } else if (kind.equals("theft")) {
            offense.incrementTheftCount();
        } else {
            offense.incrementAttackCount();
        }

        // The politics weight is at least 1. For example, points of 0 or -3 still record a weight
        // of 1.
        recordPoliticsAction(player, context.id(), politicsAction, Math.max(1, points), detail);
        recordAlignmentAction(player, alignmentAction, context, location, detail);
        ensureVillageCaseAndBounty(player, offense, detail, nowMillis);
        markDirty();
    }

    /**
     * The NPC must actually die from this hit. For example, health 4.0 with damage 4.0 is
     * credited, but damage 3.5 is not. NaN, infinite or zero damage is never credited.
     */
    static boolean shouldCreditLinkedNpcKill(double health, double finalDamage) {
        return Double.isFinite(health)
                && Double.isFinite(finalDamage)
                && finalDamage > 0.0D
                && health - finalDamage <= 0.0D;
    }

    /**
     * If several offenses carry the warrant's case ID, the first in the collection's iteration
     * order wins.
     */
    static Optional<VillageOffenseRecord> activeWarrantOffense(UUID playerId, Optional<CourtWarrant> activeWarrant, Collection<VillageOffenseRecord> offenses) {
        if (playerId == null || activeWarrant.isEmpty() || offenses == null) {
            return Optional.empty();
        }
        CourtWarrant warrant = activeWarrant.orElseThrow();
        return offenses.stream()
                .filter(offense -> offense.playerId().equals(playerId))
                .filter(offense -> offense.caseId().equals(warrant.caseId()))
                .findFirst();
    }

    /**
     * This does not mark data dirty, so the caller must persist it.
     */
    static void applyLinkedNpcKillBounty(VillageOffenseRecord offense, String playerName, int points, long nowMillis) {
        offense.setPlayerName(playerName);
        offense.setLastMillis(nowMillis);
        offense.addScore(points);
        offense.incrementAttackCount();
    }

    private void ensureVillageCaseAndBounty(Player player, VillageOffenseRecord offense, String detail, long nowMillis) {
        // Nothing happens below the warrant threshold. At or above it, a case, a warrant and
        // possibly a contract are ensured on every call.
        if (offense.score() < settings.villageEnforcement().warrantThreshold()) {
            return;
        }
        CourtCase courtCase = offense.caseId().isBlank() ? null : data.cases().get(offense.caseId());
        // A missing or closed case is replaced by a new one. The new case's description already
        // carries the score, so no statement is added to it.
        if (courtCase == null || !courtCase.active()) {
            courtCase = createCaseRecord(
                    SERVER_COURT_ACTOR_ID,
                    "Village Court",
                    player.getUniqueId(),
                    player.getName(),
                    "Automatic village bounty in " + offense.villageName() + ": " + offense.score() + " offense points.",
                    nowMillis
            );
            offense.setCaseId(courtCase.id());
            emitCaseCreate(courtCase);
        } else if (evidenceCount(courtCase.id()) < settings.court().maxEvidencePerCase()) {
            addEvidenceInternal(
                    courtCase.id(),
                    EvidenceType.STATEMENT,
                    SERVER_COURT_ACTOR_ID,
                    "Village Court",
                    "Village bounty update for " + offense.villageName() + ": " + offense.score() + " points. Latest: " + detail,
                    "",
                    nowMillis
            );
        }

        // This issues at most one active warrant per case, so repeated offenses do not stack
        // warrants.
        if (activeWarrantForCase(courtCase.id()).isEmpty()) {
            issueWarrantRecord(
                    courtCase,
                    SERVER_COURT_ACTOR_ID,
                    "Village Court",
                    "Automatic village bounty reached " + offense.score() + " points in " + offense.villageName() + ".",
                    nowMillis
            );
            offense.setWarrantIssued(true);
            audit(SERVER_COURT_ACTOR_ID, "Village Court", "auto-warrant", courtCase.id(), offense.villageName());
        }
        ensureVillageContract(offense, player, nowMillis);
    }

    private void ensureVillageContract(VillageOffenseRecord offense, Player target, long nowMillis) {
        if (!settings.integrations().stormContracts()
                || !settings.villageEnforcement().contractBountiesEnabled()
                || offense.score() < settings.villageEnforcement().highBountyThreshold()) {
            return;
        }
        Optional<StormContractsApi> api = stormContracts();
        if (api.isEmpty()) {
            return;
        }
        if (activeBountyContractExists(api.orElseThrow(), offense)) {
            return;
        }
        long reward = bountyMinor(offense);
        // A bounty that works out to zero or less posts no contract.
        if (reward <= 0L) {
            return;
        }
        String title = "Bounty: " + target.getName();
        String description = offense.villageName() + " has posted a capture contract for " + target.getName()
                + ". Bring them to StormCourts alive; the court decides guilt.";
        List<ContractObjective> objectives = List.of(new ContractObjective(
                "capture",
                ContractObjectiveType.CAPTURE_PLAYER,
                target.getUniqueId().toString(),
                1.0D
        ));
        api.orElseThrow().postSystemContract(
                        villageActorId(offense.villageId()),
                        offense.villageName(),
                        title,
                        description,
                        ReviewMode.AUTO,
                        reward,
                        objectives,
                        settings.villageEnforcement().contractExpiryMillis()
                )
                .ifPresent(contractId -> {
                    offense.setContractId(contractId);
                    audit(SERVER_COURT_ACTOR_ID, "Village Court", "contract-bounty", offense.caseId(), contractId);
                });
    }

    private boolean activeBountyContractExists(StormContractsApi api, VillageOffenseRecord offense) {
        if (offense.contractId().isBlank()) {
            return false;
        }
        Optional<ContractListing> contract = api.contract(offense.contractId());
        if (contract.isPresent() && contract.orElseThrow().active()) {
            return true;
        }
        // A stale or inactive contract ID is cleared and persisted, so a fresh contract can be
        // posted for the same offense.
        offense.setContractId("");
        markDirty();
        return false;
    }

    /**
     * requestedTarget must be a non-null Optional. The returned success only means the scan was
     * started, and the case is opened later by applyAutoAccuse.
     */
    public OperationResult autoAccuse(Player accuser, Optional<OfflinePlayer> requestedTarget, String reason) {
        if (!settings.enabled()) {
            return OperationResult.failure("StormCourts is disabled.");
        }
        if (accuser == null) {
            return OperationResult.failure(settings.messages().playerOnly());
        }
        if (requestedTarget.isPresent()
                && requestedTarget.orElseThrow().getUniqueId().equals(accuser.getUniqueId())) {
            return OperationResult.failure("You must accuse another known player.");
        }
        // Only active cases count toward the per-accuser limit.
        long openCount = data.cases().values().stream()
                .filter(CourtCase::active)
                .filter(courtCase -> courtCase.accuserId().equals(accuser.getUniqueId()))
                .count();
        if (openCount >= settings.court().maxOpenCasesPerAccuser()) {
            return OperationResult.failure("You already have too many open court cases.");
        }
        EvidenceScanRequest request = new EvidenceScanRequest(
                accuser.getUniqueId(),
                accuser.getName(),
                StoredPosition.from(accuser.getLocation()),
                trim(reason, settings.court().playerStatementMaxLength()),
                requestedTarget.map(OfflinePlayer::getUniqueId).orElse(null),
                requestedTarget.map(player -> player.getName() == null ? player.getUniqueId().toString() : player.getName()).orElse("")
        );
        // Integration handles are looked up before the async task starts, and the task only uses
        // these captured values.
        Optional<BlockLedgerApi> blockLedger = blockLedger();
        Optional<CoreProtectBridge> coreProtect = coreProtect();
        // The scan runs asynchronously. Applying its result is scheduled separately through
        // PluginSchedulers.run.
        PluginSchedulers.runAsync(plugin, () -> {
            EvidenceScanResult scan = scanEvidence(request, blockLedger, coreProtect);
            PluginSchedulers.run(plugin, () -> applyAutoAccuse(request, scan));
        });
        return OperationResult.success("Evidence scan started around your location. I will open the case once BlockLedger/CoreProtect results are checked.");
    }

    private EvidenceScanResult scanEvidence(EvidenceScanRequest request, Optional<BlockLedgerApi> blockLedger, Optional<CoreProtectBridge> coreProtect) {
        Map<SuspectKey, List<EvidenceHit>> hits = new LinkedHashMap<>();
        Optional<Location> origin = request.origin().toLocation();
        // An unusable origin reports neither source as checked and returns a single issue.
        if (origin.isEmpty() || origin.orElseThrow().getWorld() == null) {
            return new EvidenceScanResult(hits, false, false, List.of("Invalid accusation location."));
        }
        List<String> issues = new ArrayList<>();
        boolean blockLedgerChecked = false;
        boolean coreProtectChecked = false;
        if (blockLedger.isPresent()) {
            // "Checked" means the source was present and queried. A failed lookup still counts as
            // checked, with the failure recorded in issues.
            blockLedgerChecked = true;
            scanBlockLedgerEvidence(request, origin.orElseThrow(), blockLedger.orElseThrow(), hits, issues);
        }
        if (coreProtect.isPresent()) {
            coreProtectChecked = true;
            scanCoreProtectEvidence(request, origin.orElseThrow(), coreProtect.orElseThrow(), hits, issues);
        }
        return new EvidenceScanResult(hits, blockLedgerChecked, coreProtectChecked, issues);
    }

    private void scanBlockLedgerEvidence(EvidenceScanRequest request, Location origin, BlockLedgerApi api,
                                         Map<SuspectKey, List<EvidenceHit>> hits, List<String> issues) {
        long nowMillis = System.currentTimeMillis();
        QueryParameters parameters = new QueryParameters(
                Set.of(),
                Math.max(0L, nowMillis - settings.court().autoEvidenceLookbackMillis()),
                nowMillis,
                RadiusFilter.nearby(
                        origin.getWorld().getName(),
                        origin.getBlockX(),
                        origin.getBlockY(),
                        origin.getBlockZ(),
                        settings.court().autoEvidenceRadius()
                ),
                EnumSet.of(
                        ActionType.BLOCK_BREAK,
                        ActionType.EXPLOSION,
                        ActionType.FIRE_IGNITE,
                        ActionType.FIRE_BURN,
                        ActionType.LIQUID_FLOW,
                        ActionType.BUCKET_EMPTY,
                        ActionType.CONTAINER_REMOVE,
                        ActionType.DISPENSE,
                        ActionType.ENTITY_CHANGE,
                        ActionType.PISTON
                ),
                Set.of(),
                Set.of(),
                Set.of(),
                1,
                settings.court().autoEvidenceMaxEntries()
        );
        try {
            for (LedgerEntry entry : api.lookup(parameters)) {
                // Entries with no user, and the accuser's own actions, are never evidence.
                if (entry.userId() == null || entry.userId().equals(request.accuserId())) {
                    continue;
                }
                SuspectKey suspect = new SuspectKey(entry.userId(), entry.userName());
                if (!request.matches(suspect)) {
                    continue;
                }
                // The LinkedHashMap keeps suspects in the order their first entry was returned.
                hits.computeIfAbsent(suspect, ignored -> new ArrayList<>()).add(new EvidenceHit(
                        EvidenceType.BLOCK_LEDGER_ENTRY,
                        Long.toString(entry.id()),
                        "BlockLedger " + entry.action().name() + " " + entry.targetType()
                                + " at " + entry.x() + "," + entry.y() + "," + entry.z()
                ));
            }
        } catch (SQLException exception) {
            issues.add("BlockLedger lookup failed: " + exception.getMessage());
        }
    }
}
