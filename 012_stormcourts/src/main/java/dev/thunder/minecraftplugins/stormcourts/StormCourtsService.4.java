package dev.thunder.minecraftplugins.stormcourts;
import dev.thunder.minecraftplugins.stormeconomy.EconomyResult;
import dev.thunder.minecraftplugins.stormeconomy.StormEconomyApi;
import dev.thunder.minecraftplugins.thunderperms.ThunderPermsApi;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class StormCourtsService implements StormCourtsApi {
    /**
     * A name-based UUID is the same on every start, so evidence and fines issued by the server
     * court carry one stable actor id across restarts.
     */
    private static final UUID SERVER_COURT_ACTOR_ID = UUID.nameUUIDFromBytes("stormcourts:server-court".getBytes(StandardCharsets.UTF_8));
    private final StormCourtsPlugin plugin;
    private StormCourtsSettings settings;
    private StormCourtsData data = new StormCourtsData();
    private final StormCourtsRuntimeIndexes runtimeIndexes = new StormCourtsRuntimeIndexes();
    private JailLayout layout;
    private final Map<UUID, Long> jailSleepCreditMillis = new HashMap<>();

    private record EvidenceScanRequest(UUID accuserId, String accuserName, StoredPosition origin, String reason, UUID targetId, String targetName) {
        private boolean matches(SuspectKey suspect) {
            if (targetId == null && targetName.isBlank()) {
                return true;
            }
            return (targetId != null && targetId.equals(suspect.playerId()))
                    || (!targetName.isBlank() && targetName.equalsIgnoreCase(suspect.name()));
        }
    }

    private record EvidenceScanResult(
            Map<SuspectKey, List<EvidenceHit>> hits,
            boolean blockLedgerChecked,
            boolean coreProtectChecked,
            List<String> issues
    ) {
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
            name = name == null || name.isBlank() ? "unknown" : name.trim();
        }
    }

    private record EvidenceHit(EvidenceType type, String reference, String summary) {
        private EvidenceHit {
            reference = reference == null ? "" : reference.trim();
            summary = summary == null ? "" : summary.trim();
        }
    }

    private record CoreProtectHit(String playerName, String action) {
        private CoreProtectHit {
            playerName = playerName == null ? "" : playerName.trim();
            action = action == null ? "lookup hit" : action.trim();
        }
    }

    private record CoreProtectBridge(Object api, Method performLookup, Method parseResult) {}

    private void scanCoreProtectEvidence(
            EvidenceScanRequest request,
            Location origin,
            CoreProtectBridge bridge,
            Map<SuspectKey, List<EvidenceHit>> hits,
            List<String> issues
    ) {
        // With no target name, the user filter list is empty and the lookup is not narrowed to one
        // user.
        List<String> users = request.targetName().isBlank() ? List.of() : List.of(request.targetName());
        try {
            Object raw = bridge.performLookup().invoke(
                    bridge.api(),
                    Math.max(1, (int) Math.min(Integer.MAX_VALUE, settings.court().autoEvidenceLookbackMillis() / 1000L)),
                    users,
                    List.of(),
                    List.of(),
                    List.of(),
                    List.of(0, 1, 2),
                    settings.court().autoEvidenceRadius(),
                    origin
            );
            // An unexpected result type ends the scan quietly, without adding an issue.
            if (!(raw instanceof List<?> rows)) {
                return;
            }
            int added = 0;
            for (Object row : rows) {
                if (!(row instanceof String[] values)) {
                    continue;
                }
                Optional<CoreProtectHit> hit = parseCoreProtectHit(bridge, values);
                // Rows naming the accuser are dropped by a case-insensitive name match, so nobody
                // is accused from their own actions.
                if (hit.isEmpty() || hit.orElseThrow().playerName().equalsIgnoreCase(request.accuserName())) {
                    continue;
                }
                // CoreProtect rows give only a name, so the key has no UUID. Record equality
                // compares the trimmed name exactly, so names differing only in case become
                // separate keys.
                SuspectKey suspect = new SuspectKey(null, hit.orElseThrow().playerName());
                if (!request.matches(suspect)) {
                    continue;
                }
                hits.computeIfAbsent(suspect, ignored -> new ArrayList<>())
                        .add(new EvidenceHit(EvidenceType.CORE_PROTECT_LOOKUP, String.join("|", values), "CoreProtect " + hit.orElseThrow().action()));
                added++;
                // The cap counts hits added in this call only. Rows that were skipped do not count
                // toward it.
                if (added >= settings.court().autoEvidenceMaxEntries()) {
                    return;
                }
            }
        } catch (IllegalAccessException | InvocationTargetException exception) {
            issues.add("CoreProtect lookup failed: " + exception.getMessage());
        }
    }

    private Optional<CoreProtectHit> parseCoreProtectHit(CoreProtectBridge bridge, String[] values) {
        try {
            // The array is wrapped in an Object[] so reflection passes the String[] as one
            // argument instead of spreading it over the parameter list.
            Object parsed = bridge.parseResult().invoke(bridge.api(), new Object[]{values});
            Method playerMethod = parsed.getClass().getMethod("getPlayer");
            Method actionMethod = parsed.getClass().getMethod("getActionString");
            Object player = playerMethod.invoke(parsed);
            Object action = actionMethod.invoke(parsed);
            // Users starting with '#' and blank or non-string users are not treated as players.
            if (!(player instanceof String playerName) || playerName.isBlank() || playerName.startsWith("#")) {
                return Optional.empty();
            }
            return Optional.of(new CoreProtectHit(playerName, action == null ? "lookup hit" : action.toString()));
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException exception) {
            // If the parsed object lacks the expected getters, the second column of the raw row is
            // taken as the player name and the whole row becomes the action text.
            if (values.length >= 2 && !values[1].isBlank() && !values[1].startsWith("#")) {
                return Optional.of(new CoreProtectHit(values[1], String.join(" ", values)));
            }
            return Optional.empty();
        }
    }

    private void applyAutoAccuse(EvidenceScanRequest request, EvidenceScanResult scan) {
        Player accuser = Bukkit.getPlayer(request.accuserId());
        if (request.targetId() != null) {
            OfflinePlayer target = Bukkit.getOfflinePlayer(request.targetId());
            // The server's known name is preferred, and the typed name is used only when the
            // server has none.
            CourtCase courtCase = createCaseRecord(request.accuserId(), request.accuserName(), target.getUniqueId(), target.getName() == null ? request.targetName() : target.getName(), request.reason(), System.currentTimeMillis());
            addExternalEvidence(courtCase, scan.hitsFor(request.targetId(), request.targetName()));
            emitCaseCreate(courtCase);
            // The count decides between "entry" and "entries". For example, 1 gives "1 evidence
            // entry" and 3 gives "3 evidence entries".
            sendAutoAccuseResult(accuser, "Case opened: " + courtCase.id() + " with " + evidenceCount(courtCase.id()) + " evidence entr" + (evidenceCount(courtCase.id()) == 1 ? "y" : "ies") + ".");
            return;
        }

        // Suspects with at least one hit are ranked by hit count, highest first, and only the
        // configured maximum are charged.
        List<Map.Entry<SuspectKey, List<EvidenceHit>>> suspects = scan.hits().entrySet().stream()
                .filter(entry -> !entry.getValue().isEmpty())
                .sorted(Comparator.comparingInt((Map.Entry<SuspectKey, List<EvidenceHit>> entry) -> entry.getValue().size()).reversed())
                .limit(settings.court().autoEvidenceMaxSuspects())
                .toList();
        if (suspects.isEmpty()) {
            sendAutoAccuseResult(accuser, "No accused player could be identified from BlockLedger/CoreProtect near your location.");
            return;
        }
        List<String> opened = new ArrayList<>();
        for (Map.Entry<SuspectKey, List<EvidenceHit>> entry : suspects) {
            Optional<OfflinePlayer> suspect = resolveSuspect(entry.getKey());
            // Unresolvable names are skipped. A suspect resolving to the accuser's own UUID is
            // also skipped, which catches cases the name check above missed.
            if (suspect.isEmpty() || suspect.orElseThrow().getUniqueId().equals(request.accuserId())) {
                continue;
            }
            CourtCase courtCase = createCaseRecord(request.accuserId(), request.accuserName(), suspect.orElseThrow().getUniqueId(), suspect.orElseThrow().getName() == null ? entry.getKey().name() : suspect.orElseThrow().getName(), request.reason(), System.currentTimeMillis());
            addExternalEvidence(courtCase, entry.getValue());
            emitCaseCreate(courtCase);
            opened.add(courtCase.id() + " vs " + courtCase.accusedName());
        }
        // Reached when every ranked suspect was skipped, even though hits existed.
        if (opened.isEmpty()) {
            sendAutoAccuseResult(accuser, "Evidence was found, but no suspect was cached as a known player.");
            return;
        }
        sendAutoAccuseResult(accuser, "Opened " + opened.size() + " auto accusation(s): " + String.join(", ", opened) + ".");
    }

    private void addExternalEvidence(CourtCase courtCase, List<EvidenceHit> hits) {
        int added = 0;
        long nowMillis = System.currentTimeMillis();
        for (EvidenceHit hit : hits) {
            // The per-case limit includes evidence already on the case, so a nearly full case
            // takes only the first few hits.
            if (evidenceCount(courtCase.id()) >= settings.court().maxEvidencePerCase()) {
                break;
            }
            // Offset each timestamp so the entries keep their order.
            addEvidenceInternal(
                    courtCase.id(),
                    hit.type(),
                    SERVER_COURT_ACTOR_ID,
                    hit.type() == EvidenceType.CORE_PROTECT_LOOKUP ? "CoreProtect" : "BlockLedger",
                    hit.summary(),
                    hit.reference(),
                    nowMillis + added
            );
            // The counter moves only for stored entries. For example, three hits at now=1000 are
            // stamped 1000, 1001 and 1002.
            added++;
        }
    }

    /**
     * A known UUID always resolves without a lookup. A name is matched against online players
     * first, then the local cache only. An uncached name yields empty.
     */
    private Optional<OfflinePlayer> resolveSuspect(SuspectKey suspect) {
        if (suspect.playerId() != null) {
            return Optional.of(Bukkit.getOfflinePlayer(suspect.playerId()));
        }
        if (suspect.name().isBlank()) {
            return Optional.empty();
        }
        Player online = Bukkit.getPlayerExact(suspect.name());
        if (online != null) {
            return Optional.of(online);
        }
        OfflinePlayer cached = Bukkit.getOfflinePlayerIfCached(suspect.name());
        return cached == null ? Optional.empty() : Optional.of(cached);
    }

    private void sendAutoAccuseResult(Player accuser, String text) {
        // If the accuser has logged off, the result message is dropped.
        if (accuser != null && accuser.isOnline()) {
            accuser.sendMessage(message("&e" + text));
        }
    }

    private OperationResult configureSentence(CourtSentence sentence, CommandSender actor, List<String> args, long nowMillis) {
        // Null args behave like no args, so every type falls back to its defaults.
        List<String> values = args == null ? List.of() : args;
        switch (sentence.type()) {
            case JAIL -> {
                long seconds = parseLong(values, 0).orElse(settings.sentences().defaultJailMillis() / 1000L);
                // Jail time is at least one second and at most maxJailMillis. For example, "0"
                // gives 1000 ms, and 86400 s with a 3_600_000 ms cap gives 3_600_000.
                long durationMillis = Math.min(settings.sentences().maxJailMillis(), Math.max(1L, seconds) * 1000L);
                sentence.setExpiresMillis(nowMillis + durationMillis);
                sentence.setReason(join(values, 1, "Jail sentence."));
            }
            case FINE -> {
                long amount = parseLong(values, 0).orElse(0L);
                // Amounts are in minor units and must be within 1..maxFineMinor inclusive.
                // Restitution below uses the same ceiling.
                if (amount <= 0L || amount > settings.sentences().maxFineMinor()) {
                    return OperationResult.failure("Fine amount is outside configured limits.");
                }
                sentence.setAmountMinor(amount);
                sentence.setReason(join(values, 1, "Court fine."));
            }
            case RESTITUTION -> {
                if (values.size() < 2) {
                    return OperationResult.failure("Usage: /court sentence <case> restitution <victim> <amount> [reason]");
                }
                OfflinePlayer victim = resolveKnownPlayer(values.get(0)).orElse(null);
                long amount = parseLong(values, 1).orElse(0L);
                if (victim == null || amount <= 0L || amount > settings.sentences().maxFineMinor()) {
                    return OperationResult.failure("Invalid restitution victim or amount.");
                }
                sentence.setVictim(victim.getUniqueId(), victim.getName() == null ? victim.getUniqueId().toString() : victim.getName());
                sentence.setAmountMinor(amount);
                sentence.setReason(join(values, 2, "Court restitution."));
            }
            case MUTE -> {
                long seconds = parseLong(values, 0).orElse(settings.sentences().defaultMuteMillis() / 1000L);
                sentence.setExpiresMillis(nowMillis + Math.max(1L, seconds) * 1000L);
                sentence.setReason(join(values, 1, "Court mute."));
            }
            case FREEZE -> {
                long seconds = parseLong(values, 0).orElse(settings.sentences().defaultFreezeMillis() / 1000L);
                sentence.setExpiresMillis(nowMillis + Math.max(1L, seconds) * 1000L);
                sentence.setReason(join(values, 1, "Court freeze."));
            }
            case PERMISSION_RESTRICTION -> {
                if (values.size() < 2) {
                    return OperationResult.failure("Usage: /court sentence <case> permission <node> <seconds> [reason]");
                }
                sentence.setValue(values.get(0));
                // A missing or non-numeric duration falls back to 300 seconds, then is floored at
                // one second.
                sentence.setExpiresMillis(nowMillis + Math.max(1L, parseLong(values, 1).orElse(300L)) * 1000L);
                sentence.setReason(join(values, 2, "Court permission restriction."));
            }
            case COMMUNITY_SERVICE -> {
                sentence.setValue(values.isEmpty() ? "community-service" : values.get(0));
                sentence.setReason(join(values, 1, "Court community service."));
            }
            case INVENTORY_SEIZURE -> {
                if (!settings.sentences().allowInventorySeizure()) {
                    return OperationResult.failure("Inventory seizure is disabled by config.");
                }
                sentence.setReason(join(values, 0, "Court inventory seizure."));
            }
            case REPUTATION -> {
                if (!settings.sentences().allowReputationPenalties()) {
                    return OperationResult.failure("Reputation penalties are disabled by config.");
                }
                // For reputation, exile and ban, all args form the value and the reason is fixed
                // text.
                sentence.setValue(join(values, 0, "reputation"));
                sentence.setReason("Court reputation penalty.");
            }
            case EXILE -> {
                if (!settings.sentences().allowExile()) {
                    return OperationResult.failure("Exile sentences are disabled by config.");
                }
                sentence.setValue(join(values, 0, "exile"));
                sentence.setReason("Court exile.");
            }
            case BAN -> {
                if (!settings.sentences().allowBan()) {
                    return OperationResult.failure("Ban sentences are disabled by config.");
                }
                sentence.setValue(join(values, 0, "ban"));
                sentence.setReason("Court ban.");
            }
        }
        // Every failure path returns before any field is set, so a rejected configuration leaves
        // the sentence unchanged and without an actor.
        sentence.setActor(actorId(actor), actorName(actor));
        return OperationResult.success("Configured.");
    }

    private OperationResult applySentence(CourtSentence sentence, CommandSender actor) {
        return switch (sentence.type()) {
            case JAIL -> jailSentence(sentence);
            case FINE -> applyFine(sentence, actor);
            case RESTITUTION -> applyRestitution(sentence, actor);
            // These types are only recorded here. No effect is applied at this point.
            case MUTE, FREEZE, COMMUNITY_SERVICE, REPUTATION, EXILE, BAN -> OperationResult.success("Recorded.");
            case PERMISSION_RESTRICTION -> applyPermissionRestriction(sentence);
            case INVENTORY_SEIZURE -> applyInventorySeizure(sentence);
        };
    }

    private OperationResult jailSentence(CourtSentence sentence) {
        // The old record is removed from both the data and the indexes before reassignment, so
        // re-jailing never leaves two index entries for one player.
        PrisonerRecord existing = data.prisoners().remove(sentence.targetId());
        if (existing != null) {
            runtimeIndexes.removePrisoner(existing);
            sentence.setAssignmentId(existing.cellId());
        }
        Player player = Bukkit.getPlayer(sentence.targetId());
        PrisonerRecord prisoner = assignPrisoner(
                sentence.targetId(),
                sentence.targetName(),
                sentence.caseId(),
                sentence.id(),
                sentence.expiresMillis(),
                existing != null && existing.returnPosition() != null ? existing.returnPosition() : player == null ? null : StoredPosition.from(player.getLocation())
        );
        sentence.setAssignmentId(prisoner.assignmentType() == JailAssignmentType.HOLDING ? "holding" : prisoner.cellId());
        // With no free cell the prisoner waits in holding and the sentence is marked as pending a
        // cell.
        if (prisoner.assignmentType() == JailAssignmentType.HOLDING) {
            sentence.setStatus(SentenceStatus.PENDING_CELL);
        }
        // An offline prisoner is recorded but not moved or messaged here.
        if (player != null) {
            teleportToAssignment(player, prisoner);
            sendJailSentenceDetails(player, sentence, prisoner);
        }
        return OperationResult.success("Jailed.");
    }

    private OperationResult applyFine(CourtSentence sentence, CommandSender actor) {
        return applyFine(sentence, actorIdOrServer(actor));
    }

    private OperationResult applyFine(CourtSentence sentence, UUID actorId) {
        Optional<StormEconomyApi> economy = economy();
        if (economy.isEmpty()) {
            return OperationResult.failure("StormEconomy is not available.");
        }
        // A missing actor is charged to the server court id.
        EconomyResult result = economy.orElseThrow().fine(sentence.targetId(), sentence.amountMinor(), actorId == null ? SERVER_COURT_ACTOR_ID : actorId, "StormCourts case " + sentence.caseId());
        if (!result.success()) {
            return OperationResult.failure(result.message());
        }
        // The sentence completes only when the economy reports success. Otherwise its status stays
        // unchanged.
        sentence.setStatus(SentenceStatus.COMPLETED);
        return OperationResult.success(result.message());
    }

    private OperationResult applyRestitution(CourtSentence sentence, CommandSender actor) {
        Optional<StormEconomyApi> economy = economy();
        if (economy.isEmpty() || sentence.victimId() == null) {
            return OperationResult.failure("StormEconomy or restitution victim is not available.");
        }
        EconomyResult result = economy.orElseThrow().restitute(sentence.targetId(), sentence.victimId(), sentence.victimName(), sentence.amountMinor(), actorIdOrServer(actor), sentence.caseId());
        if (!result.success()) {
            return OperationResult.failure(result.message());
        }
        sentence.setStatus(SentenceStatus.COMPLETED);
        return OperationResult.success(result.message());
    }

    private static String sentenceAppliedMessage(CourtSentence sentence, OperationResult applied) {
        if (sentence.type() == SentenceType.FINE || sentence.type() == SentenceType.RESTITUTION) {
            return "Sentence applied: " + sentence.id() + ". StormEconomy: " + applied.message();
        }
        return "Sentence applied: " + sentence.id() + ".";
    }

    private OperationResult applyPermissionRestriction(CourtSentence sentence) {
        Optional<ThunderPermsApi> permissions = thunderPerms();
        if (permissions.isEmpty()) {
            return OperationResult.failure("ThunderPerms is not available.");
        }
        // The node is set to false with the sentence expiry, so the restriction lapses at
        // expiresMillis.
        boolean applied = permissions.orElseThrow().setUserPermission(sentence.targetId(), sentence.targetName(), sentence.value(), false, sentence.expiresMillis(), "");
        return applied ? OperationResult.success("Permission restricted.") : OperationResult.failure("Permission restriction failed.");
    }

    private OperationResult applyInventorySeizure(CourtSentence sentence) {
        Player player = Bukkit.getPlayer(sentence.targetId());
        if (player == null) {
            return OperationResult.failure("Inventory seizure requires the player to be online.");
        }
        for (ItemStack item : player.getInventory().getContents()) {
            String payload = ItemStackCodec.encode(item, plugin.getLogger());
            // Only non-blank payloads go into escrow.
            if (!payload.isBlank()) {
                sentence.escrowPayloads().add(payload);
            }
        }
        player.getInventory().clear();
        return OperationResult.success("Inventory seized into sentence escrow.");
    }

    private void restoreEscrow(Player player, CourtSentence sentence) {
        for (String payload : sentence.escrowPayloads()) {
            ItemStackCodec.decode(payload, plugin.getLogger()).ifPresent(item -> {
                // Items that do not fit are dropped at the player's feet rather than lost.
                Map<Integer, ItemStack> overflow = player.getInventory().addItem(item);
                overflow.values().forEach(leftover -> player.getWorld().dropItemNaturally(player.getLocation(), leftover));
            });
        }
        // Escrow is emptied after restoring so a second restore cannot duplicate items.
        sentence.escrowPayloads().clear();
    }

    private PrisonerRecord assignPrisoner(UUID playerId, String playerName, String caseId, UUID sentenceId, long releaseMillis, StoredPosition returnPosition) {
        Set<String> occupied = occupiedCells();
        // The first unoccupied cell in layout order is taken. With none free, the prisoner goes to
        // HOLDING with an empty cell id.
        Optional<JailCell> openCell = layout.cells().stream().filter(cell -> !occupied.contains(cell.id())).findFirst();
        PrisonerRecord prisoner = new PrisonerRecord(
                playerId,
                playerName,
                caseId,
                sentenceId,
                openCell.isPresent() ? JailAssignmentType.CELL : JailAssignmentType.HOLDING,
                openCell.map(JailCell::id).orElse(""),
                System.currentTimeMillis(),
                releaseMillis
        );
        prisoner.setReturnPosition(returnPosition);
        // put replaces any older record, and the indexes drop the old one before the new one is
        // added so both stay in step.
        PrisonerRecord previous = data.prisoners().put(playerId, prisoner);
        if (previous != null) {
            runtimeIndexes.removePrisoner(previous);
        }
        runtimeIndexes.addPrisoner(prisoner);
        return prisoner;
    }

    private PrisonerRecord assignCourtHolding(UUID playerId, String playerName, String caseId, StoredPosition returnPosition) {
        // Court holding has no sentence and a release time of 0, so it is not a timed release.
        PrisonerRecord prisoner = new PrisonerRecord(
                playerId,
                playerName,
                caseId,
                null,
                JailAssignmentType.COURT_HOLDING,
                "",
                System.currentTimeMillis(),
                0L
        );
        prisoner.setReturnPosition(returnPosition);
        PrisonerRecord previous = data.prisoners().put(playerId, prisoner);
        if (previous != null) {
            runtimeIndexes.removePrisoner(previous);
        }
        runtimeIndexes.addPrisoner(prisoner);
        return prisoner;
    }

    private boolean releasePrisoner(UUID playerId, boolean reversed) {
        PrisonerRecord prisoner = data.prisoners().get(playerId);
        if (prisoner == null) {
            return false;
        }
        // Sleep credit is dropped even when the release cannot finish.
        jailSleepCreditMillis.remove(playerId);
        Player player = Bukkit.getPlayer(playerId);
        // An offline prisoner keeps the record and gets false, the same as for an unknown player.
        // Only the save is flagged.
        if (player == null) {
            markDirty();
            return false;
        }
        data.prisoners().remove(playerId);
        runtimeIndexes.removePrisoner(prisoner);
        Optional<Location> returnLocation = prisoner.returnPosition() == null ? Optional.empty() : prisoner.returnPosition().toLocation();
        // Without a usable return position the player goes to the first world's spawn.
        player.teleport(returnLocation.orElseGet(() -> Bukkit.getWorlds().getFirst().getSpawnLocation()));
        String releaseMessage = prisoner.assignmentType() == JailAssignmentType.COURT_HOLDING
                ? "&aYou are free to leave court custody."
                : reversed ? "&aYour court sentence was reversed." : "&aYour jail sentence has ended.";
        player.sendMessage(message(releaseMessage));
        completeReleasedPrisonerSentence(prisoner, reversed);
        clearPursuitsForPlayer(playerId);
        // A reversal always clears bounties. A normal release clears them only when the config
        // says so.
        if (reversed || settings.villageEnforcement().clearBountyOnRelease()) {
            clearBountiesForPlayer(playerId);
        }
        markDirty();
        return true;
    }
}
