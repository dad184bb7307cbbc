package dev.thunder.minecraftplugins.stormcourts;
import dev.thunder.minecraftplugins.blockledger.BlockLedgerApi;
import dev.thunder.minecraftplugins.blockledger.BlockLedgerReconstructionResult;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.persistence.PersistentDataType;

public final class StormCourtsService implements StormCourtsApi {
  private StormCourtsSettings settings;
  private StormCourtsData data = new StormCourtsData();
  private final StormCourtsRuntimeIndexes runtimeIndexes = new StormCourtsRuntimeIndexes();
  private CourtWorldLayout courtLayout;
  private final NamespacedKey bountyHunterTargetKey;
  private boolean spawningMobPrisoner;
  private final Map<UUID, Long> jailSleepCreditMillis = new HashMap<>();
  private final Map<String, String> reconstructionSessionsByCase = new HashMap<>();

  private record ReconstructionQueueResult(boolean queued, String message) {
    private ReconstructionQueueResult {
      // A null message becomes an empty string, so callers can hand it straight to OperationResult
      // without a null check.
      message = message == null ? "" : message;
    }
  }


  public OperationResult villagerVerdict(CommandSender actor, String caseId) {
    Optional<CourtCase> found = findCase(caseId);
    if (found.isEmpty()) {
      return OperationResult.failure(settings.messages().caseNotFound());
    }
    if (!settings.court().villagerFallbackEnabled()) {
      return OperationResult.failure("Villager judge fallback is disabled.");
    }
    CourtCase courtCase = found.orElseThrow();
    TrialVote verdict = villagerDecision(courtCase);
    applyVerdict(courtCase, verdict, System.currentTimeMillis());
    audit(actorId(actor), actor.getName(), "villager-verdict", courtCase.id(), verdict.name());
    markDirty();
    return OperationResult.success("Villager judge verdict for " + courtCase.id() + ": " + verdict.name() + ".");
  }

  public OperationResult vote(Player juror, String caseId, TrialVote vote) {
    Optional<CourtCase> found = findCase(caseId);
    if (found.isEmpty()) {
      return OperationResult.failure(settings.messages().caseNotFound());
    }
    CourtCase courtCase = found.orElseThrow();
    if (!courtCase.jurors().containsKey(juror.getUniqueId())) {
      return OperationResult.failure("You are not assigned as a juror for that case.");
    }
    // A juror voting again overwrites their earlier vote.
    courtCase.juryVotes().put(juror.getUniqueId(), vote);
    courtCase.setUpdatedMillis(System.currentTimeMillis());
    // The majority is measured against the configured jury size, not the number of votes cast.
    // Once a majority exists, the verdict is applied again on every later vote.
    Optional<TrialVote> majority = CourtRules.majorityVerdict(courtCase.juryVotes(), settings.court().jurySize());
    majority.ifPresent(verdict -> applyVerdict(courtCase, verdict, System.currentTimeMillis()));
    audit(juror.getUniqueId(), juror.getName(), "jury-vote", courtCase.id(), vote.name());
    markDirty();
    return OperationResult.success("Vote recorded for " + courtCase.id() + ".");
  }

  public OperationResult issueWarrant(CommandSender issuer, String caseId, String reason) {
    Optional<CourtCase> found = findCase(caseId);
    if (found.isEmpty()) {
      return OperationResult.failure(settings.messages().caseNotFound());
    }
    if (!canIssueWarrant(issuer, found.orElseThrow())) {
      return OperationResult.failure("Only clean-record player judges or court staff can issue warrants.");
    }
    long now = System.currentTimeMillis();
    CourtCase courtCase = found.orElseThrow();
    // A case can have at most one active warrant.
    if (activeWarrantForCase(courtCase.id()).isPresent()) {
      return OperationResult.failure("That case already has an active warrant.");
    }
    CourtWarrant warrant = issueWarrantRecord(courtCase, actorId(issuer), actorName(issuer), reason, now);
    audit(actorId(issuer), actorName(issuer), "warrant-issue", courtCase.id(), warrant.reason());
    markDirty();
    return OperationResult.success("Warrant issued for " + courtCase.accusedName() + ".");
  }

  private CourtWarrant issueWarrantRecord(CourtCase courtCase, UUID issuerId, String issuerName, String reason, long now) {
    CourtWarrant warrant = new CourtWarrant(UUID.randomUUID(), courtCase.id(), courtCase.accusedId(), courtCase.accusedName(),
        issuerId, issuerName, reason, now, now + settings.warrants().activeDurationMillis());
    data.warrants().put(warrant.id(), warrant);
    runtimeIndexes.upsertWarrant(warrant, now);
    // Issuing a warrant moves the case to AWAITING_TRIAL whatever its earlier status.
    courtCase.setStatus(CourtCaseStatus.AWAITING_TRIAL);
    courtCase.setUpdatedMillis(now);
    markDirty();
    return warrant;
  }

  public OperationResult revokeWarrant(CommandSender actor, String caseId) {
    Optional<CourtWarrant> found = activeWarrantForCase(caseId);
    if (found.isEmpty()) {
      return OperationResult.failure("No active warrant found for that case.");
    }
    found.orElseThrow().setStatus(WarrantStatus.REVOKED);
    runtimeIndexes.removeWarrant(found.orElseThrow().id());
    removePursuitNpc(found.orElseThrow().id());
    audit(actorId(actor), actor.getName(), "warrant-revoke", CourtCase.normalizeId(caseId), found.orElseThrow().id().toString());
    markDirty();
    return OperationResult.success("Warrant revoked.");
  }

  public OperationResult sentence(
      CommandSender actor,
      String caseId,
      SentenceType type,
      List<String> args
  ) {
    Optional<CourtCase> found = findCase(caseId);
    if (found.isEmpty()) {
      return OperationResult.failure(settings.messages().caseNotFound());
    }
    CourtCase courtCase = found.orElseThrow();
    // Holders of stormcourts.admin.sentence may sentence a case in any status, not only a guilty
    // one.
    if (courtCase.status() != CourtCaseStatus.GUILTY && !actor.hasPermission("stormcourts.admin.sentence")) {
      return OperationResult.failure("A guilty verdict is required before sentencing.");
    }
    long now = System.currentTimeMillis();
    CourtSentence sentence = new CourtSentence(
        UUID.randomUUID(),
        courtCase.id(),
        courtCase.accusedId(),
        courtCase.accusedName(),
        type,
        now
    );
    sentence.setActor(actorId(actor), actorName(actor));
    OperationResult configured = configureSentence(sentence, actor, args, now);
    if (!configured.success()) {
      return configured;
    }
    // The sentence is stored and indexed only after both configuration and application succeed, so
    // a failure leaves no record behind.
    OperationResult applied = applySentence(sentence, actor);
    if (!applied.success()) {
      return applied;
    }
    data.sentences().put(sentence.id(), sentence);
    runtimeIndexes.upsertSentence(sentence, now);
    // Fines and restitution leave the case status as it was, for example GUILTY. Every other
    // sentence type closes the case as SENTENCED.
    if (type != SentenceType.FINE && type != SentenceType.RESTITUTION) {
      courtCase.setStatus(CourtCaseStatus.SENTENCED);
    }
    courtCase.setUpdatedMillis(now);
    // A conviction is recorded on the profile for every sentence type, fines included.
    profile(courtCase.accusedId(), courtCase.accusedName()).recordConviction(now);
    audit(actorId(actor), actorName(actor), "sentence", courtCase.id(), sentence.type().name() + ":" + sentence.reason());
    markDirty();
    emitSentence(sentence);
    return OperationResult.success(sentenceAppliedMessage(sentence, applied));
  }

  public OperationResult reverseSentence(CommandSender actor, UUID sentenceId) {
    CourtSentence sentence = data.sentences().get(sentenceId);
    if (sentence == null) {
      return OperationResult.failure("Sentence not found.");
    }
    if (sentence.status() == SentenceStatus.REVERSED) {
      return OperationResult.failure("Sentence is already reversed.");
    }
    Player target = Bukkit.getPlayer(sentence.targetId());
    if (sentence.type() == SentenceType.JAIL) {
      // Jail sentences are released whether or not the target is online. Seized inventory is
      // restored only when the target is online right now.
      releasePrisoner(sentence.targetId(), true);
    } else if (sentence.type() == SentenceType.INVENTORY_SEIZURE && target != null) {
      restoreEscrow(target, sentence);
    } else if (sentence.type() == SentenceType.PERMISSION_RESTRICTION) {
      thunderPerms().ifPresent(api -> api.unsetUserPermission(sentence.targetId(), sentence.value(), ""));
    }
    sentence.setStatus(SentenceStatus.REVERSED);
    runtimeIndexes.removeSentence(sentence.id());
    findCase(sentence.caseId()).ifPresent(courtCase -> {
      courtCase.setStatus(CourtCaseStatus.REVERSED);
      // A zero deadline clears any pending trial deadline on the reversed case.
      courtCase.setTrialDeadlineMillis(0L);
      courtCase.setUpdatedMillis(System.currentTimeMillis());
    });
    // Reversal also revokes every active warrant and clears every bounty on the target, not only
    // those tied to this case.
    revokeActiveWarrantsForPlayer(sentence.targetId());
    clearBountiesForPlayer(sentence.targetId());
    audit(actorId(actor), actor.getName(), "sentence-reverse", sentence.caseId(), sentence.id().toString());
    markDirty();
    return OperationResult.success("Sentence reversed.");
  }

  public OperationResult reverseActiveSentence(CommandSender actor, UUID targetId, String name) {
    PrisonerRecord prisoner = data.prisoners().get(targetId);
    // The sentence linked to the prisoner record takes priority. Otherwise the newest ACTIVE or
    // PENDING_CELL sentence for the target is chosen by creation time.
    if (prisoner != null && prisoner.sentenceId() != null) {
      CourtSentence sentence = data.sentences().get(prisoner.sentenceId());
      if (sentence != null && sentence.status() != SentenceStatus.REVERSED) {
        return reverseSentence(actor, sentence.id());
      }
    }
    Optional<CourtSentence> sentence = runtimeIndexes.activeSentenceIdsForTarget(targetId).stream()
        .map(data.sentences()::get)
        .filter(value -> value != null
            && (value.status() == SentenceStatus.ACTIVE || value.status() == SentenceStatus.PENDING_CELL))
        .max(Comparator.comparingLong(CourtSentence::createdMillis));
    if (sentence.isEmpty()) {
      return OperationResult.failure("No active sentence found for " + name + ".");
    }
    return reverseSentence(actor, sentence.orElseThrow().id());
  }

  public OperationResult startReconstruction(CommandSender actor, String caseId) {
    if (!settings.reconstruction().enabled()) {
      return OperationResult.failure("Court reconstruction is disabled.");
    }
    Optional<CourtCase> found = findCase(caseId);
    if (found.isEmpty()) {
      return OperationResult.failure("Case not found.");
    }
    // A LinkedHashSet keeps the audience order and stops the actor from being added twice if they
    // are already in the audience.
    LinkedHashSet<UUID> viewers = new LinkedHashSet<>(reconstructionAudienceIds(found.orElseThrow()));
    playerFromSender(actor)
        .map(OfflinePlayer::getUniqueId)
        .ifPresent(viewers::add);
    ReconstructionQueueResult queued = queueCaseReconstruction(found.orElseThrow(), viewers, Optional.of(actor));
    return queued.queued() ? OperationResult.success(queued.message()) : OperationResult.failure(queued.message());
  }

  public OperationResult stopReconstruction(CommandSender actor, String caseOrSessionId) {
    Optional<BlockLedgerApi> api = blockLedger();
    if (api.isEmpty()) {
      return OperationResult.failure("BlockLedger is unavailable.");
    }
    String normalizedCaseId = CourtCase.normalizeId(caseOrSessionId);
    // The argument may be a case id or a raw session id. If no session is mapped for the
    // normalized case id, the argument itself is passed on as the session id.
    String sessionId = reconstructionSessionsByCase.getOrDefault(normalizedCaseId, caseOrSessionId);
    BlockLedgerReconstructionResult result = api.orElseThrow().stopReconstruction(sessionId);
    if (!result.success()) {
      return OperationResult.failure(result.message());
    }
    // Every case mapped to this session is unlinked, not only the one that was named.
    reconstructionSessionsByCase.values().removeIf(sessionId::equals);
    audit(actorId(actor), actorName(actor), "reconstruction-stop", normalizedCaseId, sessionId);
    return OperationResult.success(result.message().isBlank() ? "Reconstruction stopped." : result.message());
  }

  public OperationResult joinReconstruction(Player player, String caseOrSessionId) {
    String normalizedCaseId = CourtCase.normalizeId(caseOrSessionId);
    // If a session already exists for the case, the player joins it as a viewer. Otherwise a new
    // reconstruction is queued for this player alone.
    String existingSessionId = reconstructionSessionsByCase.get(normalizedCaseId);
    if (existingSessionId != null) {
      Optional<BlockLedgerApi> api = blockLedger();
      if (api.isEmpty()) {
        return OperationResult.failure("BlockLedger is unavailable.");
      }
      BlockLedgerReconstructionResult result = api.orElseThrow().viewReconstruction(existingSessionId, player);
      return result.success()
          ? OperationResult.success(result.message().isBlank() ? "Viewing reconstruction." : result.message())
          : OperationResult.failure(result.message());
    }
    Optional<CourtCase> found = findCase(normalizedCaseId);
    if (found.isEmpty()) {
      return OperationResult.failure("Case not found.");
    }
    ReconstructionQueueResult queued =
        queueCaseReconstruction(found.orElseThrow(), List.of(player.getUniqueId()), Optional.of(player));
    return queued.queued() ? OperationResult.success(queued.message()) : OperationResult.failure(queued.message());
  }

  public OperationResult leaveReconstruction(Player player) {
    // Falls back to the first world's spawn when the court spawn cannot be resolved to a location.
    Location returnLocation = courtLayout.spawn().toLocation()
        .orElseGet(() -> Bukkit.getWorlds().getFirst().getSpawnLocation());
    player.teleport(returnLocation);
    return OperationResult.success("Left reconstruction viewing area.");
  }

  public void handleJoin(Player player) {
    profile(player.getUniqueId(), player.getName()).setPlayerName(player.getName());
    PrisonerRecord prisoner = data.prisoners().get(player.getUniqueId());
    if (prisoner != null) {
      CourtSentence sentence = prisoner.sentenceId() == null ? null : data.sentences().get(prisoner.sentenceId());
      long now = System.currentTimeMillis();
      // A release that falls due while the prisoner is offline is handled here on join. The
      // reversed flag is passed through when the linked sentence was reversed.
      if (prisonerReleaseDue(prisoner, sentence, now)) {
        releasePrisoner(player.getUniqueId(), sentence != null && sentence.status() == SentenceStatus.REVERSED);
      } else {
        teleportToAssignment(player, prisoner);
      }
      // Prisoners return early, so they skip the custody-world eject and village tracking below.
      return;
    }
    // A player with no prisoner record who logs in inside a custody world is sent to the main
    // spawn unless they hold the bypass permission.
    if (isManagedCustodyWorld(player.getLocation()) && !player.hasPermission("stormcourts.admin.bypass")) {
      player.teleport(Bukkit.getWorlds().getFirst().getSpawnLocation());
      player.sendMessage(message("&aYour court custody record has ended. You have been returned to spawn."));
    }
    rememberPlayerVillage(player);
  }

  public void handleJailSleepStart(Player player) {
    long now = System.currentTimeMillis();
    if (!settings.enabled() || player == null) {
      return;
    }
    PrisonerRecord prisoner = data.prisoners().get(player.getUniqueId());
    if (canAccrueJailSleepCredit(player, prisoner, false)) {
      // Only the sleep start time is stored here. Credit is worked out from it when sleep stops.
      jailSleepCreditMillis.put(player.getUniqueId(), now);
    }
  }

  public void handleJailSleepStop(Player player) {
    if (player == null) {
      return;
    }
    // Credit must be applied before the start time is removed, or the elapsed sleep is lost.
    applyJailSleepCredit(player.getUniqueId(), player, System.currentTimeMillis(), false);
    jailSleepCreditMillis.remove(player.getUniqueId());
  }

  public boolean shouldForceJailBedSleep(Player player, Location bedLocation) {
    if (player == null) {
      return false;
    }
    PrisonerRecord prisoner = data.prisoners().get(player.getUniqueId());
    return jailBedSleepAllowed(
        settings.enabled(),
        prisoner != null,
        prisoner == null ? null : prisoner.assignmentType(),
        bedInsideAssignment(prisoner, bedLocation)
    );
  }

  public boolean forceJailBedSleep(Player player, Location bedLocation) {
    if (!shouldForceJailBedSleep(player, bedLocation)) {
      return false;
    }
    boolean sleeping = player.sleep(bedLocation, true);
    // sleep may return false even though the player is already asleep. That case still counts as
    // success.
    if (!sleeping && !player.isSleeping()) {
      return false;
    }
    handleJailSleepStart(player);
    return true;
  }

  public boolean shouldPreventJailBedRespawn(Player player, Location spawnLocation) {
    if (player == null) {
      return false;
    }
    return jailBedRespawnBlocked(
        data.prisoners().containsKey(player.getUniqueId()),
        isManagedCustodyWorld(player.getLocation()),
        isManagedCustodyWorld(spawnLocation)
    );
  }

  static boolean jailBedSleepAllowed(
      boolean enabled,
      boolean prisonerPresent,
      JailAssignmentType assignmentType,
      boolean bedInsideAssignment
  ) {
    // Forced bed sleep applies only to CELL assignments, and only when the bed lies inside the
    // prisoner's assignment.
    return enabled
        && prisonerPresent
        && assignmentType == JailAssignmentType.CELL
        && bedInsideAssignment;
  }

  static boolean jailBedRespawnBlocked(
      boolean prisonerPresent,
      boolean playerInCustodyWorld,
      boolean spawnInCustodyWorld
  ) {
    // A prisoner's respawn point is blocked when either the player or the new spawn is in a
    // custody world.
    return prisonerPresent && (playerInCustodyWorld || spawnInCustodyWorld);
  }

  public boolean shouldRestrictCommand(Player player, String command) {
    if (player.hasPermission("stormcourts.admin.bypass")) {
      return false;
    }
    // Any prisoner record counts here, whatever its assignment type.
    boolean jailedOrCuffed = data.prisoners().containsKey(player.getUniqueId());
    if (jailedOrCuffed && settings.jail().restrictCommands()) {
      // The command is lowercased with Locale.ROOT, so allowed-command entries must be lowercase
      // to match.
      return !settings.jail().allowedCommands().contains(command.toLowerCase(Locale.ROOT));
    }
    return false;
  }

  public boolean shouldCancelBuild(Player player, Location location) {
    return location != null
        && isManagedCustodyWorld(location)
        && (player == null || !player.hasPermission("stormcourts.admin.bypass"));
  }

  public boolean shouldCancelManagedWorldCreatureSpawn(Entity entity, CreatureSpawnEvent.SpawnReason reason) {
    // The spawn reason does not affect the outcome.
    return shouldCancelManagedWorldEntitySpawn(entity);
  }

  public boolean shouldCancelManagedWorldEntitySpawn(Entity entity) {
    // While spawningMobPrisoner is set, hostile spawns in custody worlds are let through.
    return entity != null
        && isHostileMob(entity)
        && !spawningMobPrisoner
        && isManagedCustodyWorld(entity.getWorld());
  }

  public boolean shouldCancelManagedWorldTarget(Entity entity, Entity target) {
    return target instanceof Player
        && entity != null
        && isManagedCustodyWorld(entity.getWorld())
        && (isMobPrisoner(entity) || isHostileMob(entity));
  }

  public boolean shouldCancelManagedWorldMobDamage(Entity damager, Entity victim) {
    if (!(victim instanceof Player) || damager == null || !isManagedCustodyWorld(victim.getLocation())) {
      return false;
    }
    Entity source = damageSource(damager);
    // Damage whose resolved source is a player is never cancelled here. A hostile damager still
    // counts even when the resolved source is not hostile.
    return source != null
        && !(source instanceof Player)
        && isManagedCustodyWorld(source.getWorld())
        && (isMobPrisoner(source) || isHostileMob(source) || isHostileMob(damager));
  }

  public boolean shouldCancelBountyProjectileDamage(Entity damager, Entity victim) {
    if (!(damager instanceof Projectile projectile) || !(victim instanceof Player player)) {
      return false;
    }
    String targetId = projectile.getPersistentDataContainer().get(bountyHunterTargetKey, PersistentDataType.STRING);
    if (targetId == null || targetId.isBlank()) {
      return false;
    }
    // Only projectiles carrying a bounty target tag are affected. The hit is cancelled when it
    // strikes anyone other than the tagged player, or when the tagged player no longer has an
    // active warrant.
    return !targetId.equals(player.getUniqueId().toString()) || activeWarrantFor(player.getUniqueId()).isEmpty();
  }

  public boolean shouldCancelManagedWorldExplosion(Location location) {
    return location != null && isManagedCustodyWorld(location);
  }

  public boolean shouldCancelTeleport(Player player, Location to) {
    if (player == null || player.hasPermission("stormcourts.admin.bypass")) {
      return false;
    }
    PrisonerRecord prisoner = data.prisoners().get(player.getUniqueId());
    // A null destination counts as leaving the assignment bounds.
    return prisoner != null && (to == null || !assignmentBounds(prisoner).contains(to));
  }

  public boolean shouldCancelChat(Player player) {
    return activeSentence(player.getUniqueId(), SentenceType.MUTE).isPresent();
  }

  public boolean shouldCancelMove(Player player, Location to) {
    if (player == null || player.hasPermission("stormcourts.admin.bypass")) {
      return false;
    }
    PrisonerRecord prisoner = data.prisoners().get(player.getUniqueId());
    // A prisoner stepping outside the bounds is teleported back and the move is cancelled. The
    // freeze check applies only when the prisoner stays inside the bounds, or when there is no
    // prisoner record.
    if (prisoner != null && (to == null || !assignmentBounds(prisoner).contains(to))) {
      teleportToAssignment(player, prisoner);
      return true;
    }
    return activeSentence(player.getUniqueId(), SentenceType.FREEZE).isPresent();
  }

  public Optional<CourtWarrant> activeWarrantFor(UUID playerId) {
    long now = System.currentTimeMillis();
    // Index entries whose warrant is missing or no longer active are pruned while scanning. The
    // first active warrant found is returned, so any later entries are left for a later call.
    for (UUID warrantId : runtimeIndexes.activeWarrantIdsForTarget(playerId)) {
      CourtWarrant warrant = data.warrants().get(warrantId);
      if (warrant != null && warrant.active(now)) {
        return Optional.of(warrant);
      }
      runtimeIndexes.removeWarrant(warrantId);
    }
    return Optional.empty();
  }

  public boolean interceptDeathForCapture(Player player) {
    Optional<CourtWarrant> warrant = activeWarrantFor(player.getUniqueId());
    if (warrant.isEmpty()) {
      return false;
    }
    // With an active warrant, death is replaced by capture.
    capture(player, warrant.orElseThrow(), "combat arrest");
    return true;
  }

  public double captureHealthThreshold() {
    return settings.warrants().captureHealthThreshold();
  }

  public void recordVillageDamage(Player player, Location location, String detail) {
    recordVillageDamage(player, location, null, detail);
  }

  public void recordVillageDamage(Player player, Location location, Material material, String detail) {
    // Ignored materials are skipped only when the material is known. A null material is always
    // recorded.
    if (material != null && settings.villageEnforcement().ignoredDamageMaterials().contains(material)) {
      return;
    }
    recordVillageOffense(player, location, "damage", settings.villageEnforcement().damagePoints(),
        "BLOCK_DAMAGE", "VILLAGE_DAMAGE", detail);
  }

  public void recordVillageTheft(Player player, Location location, int itemCount, String detail) {
    // Counts below 1 are treated as 1. Points scale with the count, e.g. 3 theft points × 4 items
    // = 12.
    int amount = Math.max(1, itemCount);
    recordVillageOffense(player, location, "theft", settings.villageEnforcement().theftPoints() * amount,
        "THEFT", "VILLAGE_THEFT", detail + " x" + amount);
  }

  public void recordVillageAttack(Player player, Location location, boolean golem, String detail) {
    recordVillageOffense(player, location, "attack",
        golem ? settings.villageEnforcement().golemAttackPoints() : settings.villageEnforcement().villagerAttackPoints(),
        golem ? "GOLEM_ATTACK" : "VILLAGER_ATTACK",
        golem ? "DAMAGED_VILLAGE_GOLEM" : "ATTACKED_VILLAGER",
        detail);
  }

}
