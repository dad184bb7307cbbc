package dev.thunder.minecraftplugins.stormcourts;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.persistence.PersistentDataType;

public final class StormCourtsService implements StormCourtsApi {
  private static final DateTimeFormatter RELEASE_TIME_FORMATTER = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm z");
  /**
   * This is a name-based UUID, so it is the same after every restart and villagerCourtAssigned can
   * recognise stored cases by equality.
   */
  private static final UUID VILLAGER_JUDGE_ID = UUID.nameUUIDFromBytes("stormcourts:villager-judge".getBytes(StandardCharsets.UTF_8));

  private StormCourtsSettings settings;
  private StormCourtsData data = new StormCourtsData();
  private final StormCourtsRuntimeIndexes runtimeIndexes = new StormCourtsRuntimeIndexes();
  private JailLayout layout;
  private CourtWorldLayout courtLayout;
  private World courtWorld;
  private final NamespacedKey courtNpcKey;
  private final Map<UUID, Long> jailSleepCreditMillis = new HashMap<>();

  private void completeReleasedPrisonerSentence(PrisonerRecord prisoner, boolean reversed) {
    if (prisoner.sentenceId() == null) {
      return;
    }
    CourtSentence sentence = data.sentences().get(prisoner.sentenceId());
    // A reversed sentence is never turned into COMPLETED.
    if (sentence == null || sentence.status() == SentenceStatus.REVERSED) {
      return;
    }
    sentence.setStatus(reversed ? SentenceStatus.REVERSED : SentenceStatus.COMPLETED);
    runtimeIndexes.removeSentence(sentence.id());
  }

  static boolean prisonerReleaseDue(PrisonerRecord prisoner, CourtSentence sentence, long nowMillis) {
    if (prisoner == null) {
      return false;
    }
    // Every finished sentence, including a reversed one, means release. A releaseMillis or
    // expiresMillis of 0 means no time is set.
    if (sentence != null && (sentence.status() == SentenceStatus.COMPLETED || sentence.status() == SentenceStatus.REVERSED)) {
      return true;
    }
    if (prisoner.releaseMillis() > 0L && nowMillis >= prisoner.releaseMillis()) {
      return true;
    }
    return sentence != null
        && (sentence.status() == SentenceStatus.ACTIVE || sentence.status() == SentenceStatus.PENDING_CELL)
        && sentence.expiresMillis() > 0L
        && nowMillis >= sentence.expiresMillis();
  }

  private void reassignHoldingPrisoners() {
    // This is a copy, so cells handed out earlier in this loop count as taken for later prisoners.
    Set<String> occupied = new HashSet<>(occupiedCells());
    for (UUID prisonerId : runtimeIndexes.prisonerIdsByAssignment(JailAssignmentType.HOLDING)) {
      PrisonerRecord prisoner = data.prisoners().get(prisonerId);
      if (prisoner == null || prisoner.assignmentType() != JailAssignmentType.HOLDING) {
        continue;
      }
      Optional<JailCell> openCell = layout.cells().stream().filter(cell -> !occupied.contains(cell.id())).findFirst();
      if (openCell.isEmpty()) {
        // Cells are only freed elsewhere, so once none is open no later prisoner can be placed
        // either.
        return;
      }
      // The index entry is removed before the assignment changes and added back afterwards, so the
      // index never holds the prisoner under the old holding assignment.
      runtimeIndexes.removePrisoner(prisoner);
      prisoner.setAssignmentType(JailAssignmentType.CELL);
      prisoner.setCellId(openCell.orElseThrow().id());
      runtimeIndexes.addPrisoner(prisoner);
      occupied.add(openCell.orElseThrow().id());
      CourtSentence sentence = prisoner.sentenceId() == null ? null : data.sentences().get(prisoner.sentenceId());
      if (sentence != null && sentence.status() == SentenceStatus.PENDING_CELL) {
        sentence.setStatus(SentenceStatus.ACTIVE);
        sentence.setAssignmentId(openCell.orElseThrow().id());
        runtimeIndexes.upsertSentence(sentence, System.currentTimeMillis());
      }
      Player player = Bukkit.getPlayer(prisoner.playerId());
      if (player != null) {
        teleportToAssignment(player, prisoner);
      }
      markDirty();
    }
  }

  private Set<String> occupiedCells() {
    return runtimeIndexes.occupiedCellIds();
  }

  private void teleportToAssignment(Player player, PrisonerRecord prisoner) {
    assignmentSpawn(prisoner).toLocation().ifPresent(player::teleport);
  }

  private void sendJailSentenceDetails(Player player, CourtSentence sentence, PrisonerRecord prisoner) {
    long nowMillis = System.currentTimeMillis();
    // A sentence with no expiry shows a duration of "0s" and "unknown" as its release time.
    long remainingMillis = sentence.expiresMillis() <= 0L ? 0L : Math.max(0L, sentence.expiresMillis() - nowMillis);
    player.sendMessage(message("&cJail sentence applied for case " + sentence.caseId() + "."));
    player.sendMessage(message("&eDuration: " + formatDuration(remainingMillis) + ". Release: " + formatReleaseTime(sentence.expiresMillis()) + "."));
    player.sendMessage(message("&eAssignment: " + assignmentDescription(prisoner) + "."));
  }

  private String assignmentDescription(PrisonerRecord prisoner) {
    if (prisoner == null) {
      return "holding";
    }
    return switch (prisoner.assignmentType()) {
      case CELL -> "cell " + prisoner.cellId();
      case COURT_HOLDING -> "court holding";
      case HOLDING -> "temporary jail holding";
    };
  }

  private String formatReleaseTime(long releaseMillis) {
    if (releaseMillis <= 0L) {
      return "unknown";
    }
    // The release time is shown in the server's default time zone, not the player's.
    return RELEASE_TIME_FORMATTER.format(Instant.ofEpochMilli(releaseMillis).atZone(ZoneId.systemDefault()));
  }

  private String formatDuration(long durationMillis) {
    // Rounds up to whole seconds, so 1,500 ms shows as "2s". Zero and negative input give "0s",
    // and 90,061,000 ms gives "1d 1h 1m 1s".
    long seconds = Math.max(0L, (durationMillis + 999L) / 1000L);
    long days = seconds / 86_400L;
    seconds %= 86_400L;
    long hours = seconds / 3_600L;
    seconds %= 3_600L;
    long minutes = seconds / 60L;
    seconds %= 60L;
    List<String> parts = new ArrayList<>();
    if (days > 0L) {
      parts.add(days + "d");
    }
    if (hours > 0L) {
      parts.add(hours + "h");
    }
    if (minutes > 0L) {
      parts.add(minutes + "m");
    }
    if (seconds > 0L || parts.isEmpty()) {
      parts.add(seconds + "s");
    }
    return String.join(" ", parts);
  }

  private CourtBounds assignmentBounds(PrisonerRecord prisoner) {
    // Court holding uses the court world layout. Every other assignment uses the jail layout.
    if (prisoner != null && prisoner.assignmentType() == JailAssignmentType.COURT_HOLDING) {
      return courtLayout.holdingBounds();
    }
    return layout.assignmentBounds(prisoner);
  }

  private StoredPosition assignmentSpawn(PrisonerRecord prisoner) {
    if (prisoner != null && prisoner.assignmentType() == JailAssignmentType.COURT_HOLDING) {
      return courtLayout.holdingSpawn();
    }
    return layout.assignmentSpawn(prisoner);
  }


  private boolean bedInsideAssignment(PrisonerRecord prisoner, Location bedLocation) {
    return prisoner != null && bedLocation != null && assignmentBounds(prisoner).contains(bedLocation);
  }


  private void tickVillagerCourtFallback(long nowMillis) {
    if (!settings.court().villagerFallbackEnabled()) {
      return;
    }
    for (UUID prisonerId : runtimeIndexes.prisonerIdsByAssignment(JailAssignmentType.COURT_HOLDING)) {
      PrisonerRecord prisoner = data.prisoners().get(prisonerId);
      if (prisoner == null || prisoner.assignmentType() != JailAssignmentType.COURT_HOLDING) {
        continue;
      }
      CourtCase courtCase = data.cases().get(prisoner.caseId());
      if (courtCase == null || !courtCase.active() || courtCase.status() == CourtCaseStatus.SENTENCED) {
        continue;
      }
      if (courtCase.status() != CourtCaseStatus.AWAITING_TRIAL && courtCase.status() != CourtCaseStatus.IN_TRIAL) {
        continue;
      }
      assignRoles(courtCase, nowMillis);
      boolean staffed = staffedCourtReady(courtCase);
      boolean deadlineExpired = courtCase.trialDeadlineMillis() > 0L && nowMillis >= courtCase.trialDeadlineMillis();
      // A court that is fully staffed by players is left alone until its trial deadline passes.
      if (staffed && !deadlineExpired) {
        continue;
      }
      if (!villagerCourtAssigned(courtCase)) {
        // The case is already in trial with player staff and time left, so the villagers do not
        // take over yet.
        if (courtCase.status() == CourtCaseStatus.IN_TRIAL && courtCase.trialDeadlineMillis() > nowMillis) {
          continue;
        }
        // Taking over only sets a deadline. The verdict comes on a later tick, once that deadline
        // has passed.
        long verdictAtMillis = nowMillis + settings.court().villagerHearingDelayMillis();
        assignVillagerCourt(courtCase, nowMillis, verdictAtMillis);
        ensureVillagerCourtVisuals(courtCase);
        announceVillagerHearing(courtCase, verdictAtMillis);
        markDirty();
        continue;
      }
      ensureVillagerCourtVisuals(courtCase);
      if (!deadlineExpired) {
        continue;
      }
      TrialVote verdict = villagerDecision(courtCase);
      applyVerdict(courtCase, verdict, nowMillis);
      audit(VILLAGER_JUDGE_ID, "Villager Judge", "villager-auto-verdict", courtCase.id(), verdict.name());
      announceVillagerVerdict(courtCase, verdict);
      if (verdict == TrialVote.GUILTY) {
        applyVillagerJailSentence(courtCase, nowMillis);
      }
      markDirty();
    }
  }

  private boolean staffedCourtReady(CourtCase courtCase) {
    return courtCase.judgeId() != null && courtCase.jurors().size() >= settings.court().jurySize();
  }

  private boolean villagerCourtAssigned(CourtCase courtCase) {
    return VILLAGER_JUDGE_ID.equals(courtCase.judgeId());
  }

  private void assignVillagerCourt(CourtCase courtCase, long nowMillis, long verdictAtMillis) {
    courtCase.assignJudge(VILLAGER_JUDGE_ID, "Villager Judge");
    for (int index = 0; index < settings.court().jurySize(); index++) {
      // putIfAbsent leaves existing juror entries and their names unchanged.
      courtCase.jurors().putIfAbsent(villagerJurorId(index), "Villager Juror " + (index + 1));
    }
    courtCase.setStatus(CourtCaseStatus.IN_TRIAL);
    courtCase.setTrialDeadlineMillis(verdictAtMillis);
    courtCase.setUpdatedMillis(nowMillis);
  }

  private void ensureVillagerCourtVisuals(CourtCase courtCase) {
    if (courtWorld == null) {
      return;
    }
    ensureCourtVillager("judge", "Villager Judge", courtLayout.judgeSpawn(), Villager.Profession.LIBRARIAN);
    for (int index = 0; index < settings.court().jurySize(); index++) {
      ensureCourtVillager("juror-" + index, "Villager Juror " + (index + 1), courtLayout.jurorSpawn(index), Villager.Profession.CARTOGRAPHER);
    }
    courtWorld.getPlayers().stream()
        .filter(player -> player.getUniqueId().equals(courtCase.accusedId()))
        .findFirst()
        .ifPresent(player -> player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_AMBIENT, 1.0F, 1.0F));
  }

  private void ensureCourtVillager(String key, String name, StoredPosition position, Villager.Profession profession) {
    Location target = position.toLocation().orElse(null);
    if (target == null || courtWorld == null) {
      return;
    }
    // Court villagers are found by the key stored in their data container, not by name. Extra
    // copies past the first are removed, so each role has at most one villager.
    List<Villager> matches = courtWorld.getEntitiesByClass(Villager.class).stream()
        .filter(villager -> key.equals(villager.getPersistentDataContainer().get(courtNpcKey, PersistentDataType.STRING)))
        .toList();
    for (int index = 1; index < matches.size(); index++) {
      matches.get(index).remove();
    }
    Villager villager = matches.isEmpty() ? courtWorld.spawn(target, Villager.class) : matches.getFirst();
    villager.getPersistentDataContainer().set(courtNpcKey, PersistentDataType.STRING, key);
    villager.customName(Component.text(name));
    villager.setCustomNameVisible(true);
    villager.setAdult();
    villager.setProfession(profession);
    villager.setAI(false);
    villager.setInvulnerable(true);
    villager.setSilent(false);
    villager.setCollidable(false);
    villager.setRemoveWhenFarAway(false);
    // The villager is only teleported when it has left its block, so calling this every tick does
    // not move it over and over.
    if (!sameBlock(villager.getLocation(), target)) {
      villager.teleport(target);
    }
  }

  private void announceVillagerHearing(CourtCase courtCase, long verdictAtMillis) {
    Player accused = Bukkit.getPlayer(courtCase.accusedId());
    if (accused == null) {
      return;
    }
    // Rounded up and at least 1, so the message never says "0 seconds".
    long seconds = Math.max(1L, (verdictAtMillis - System.currentTimeMillis() + 999L) / 1000L);
    accused.sendMessage(message("&eA Villager Judge and Villager Jury are hearing your case."));
    accused.sendMessage(message("&eVerdict in about " + seconds + " seconds. You must remain in court holding."));
  }

  private void announceVillagerVerdict(CourtCase courtCase, TrialVote verdict) {
    Player accused = Bukkit.getPlayer(courtCase.accusedId());
    if (accused == null) {
      return;
    }
    if (verdict == TrialVote.GUILTY) {
      accused.sendMessage(message("&cVillager verdict: guilty. You are being sentenced."));
    } else {
      accused.sendMessage(message("&aVillager verdict: not guilty. You are free to leave."));
    }
  }

  private void applyVillagerJailSentence(CourtCase courtCase, long nowMillis) {
    // A jail sentence for this case that has not been reversed blocks a second one, so repeated
    // verdict ticks cannot stack sentences.
    boolean existingSentence = data.sentences().values().stream()
        .anyMatch(sentence -> sentence.caseId().equals(courtCase.id())
            && sentence.type() == SentenceType.JAIL
            && sentence.status() != SentenceStatus.REVERSED);
    if (existingSentence) {
      return;
    }
    CourtSentence sentence = new CourtSentence(
        UUID.randomUUID(),
        courtCase.id(),
        courtCase.accusedId(),
        courtCase.accusedName(),
        SentenceType.JAIL,
        nowMillis);
    sentence.setActor(VILLAGER_JUDGE_ID, "Villager Judge");
    // The automatic length is capped by the configured maximum. For example, 30 minutes automatic
    // with a 10-minute maximum gives 10 minutes.
    sentence.setExpiresMillis(nowMillis + Math.min(settings.sentences().villagerAutoJailMillis(), settings.sentences().maxJailMillis()));
    sentence.setReason("Automatic villager jail sentence.");
    OperationResult applied = jailSentence(sentence);
    if (!applied.success()) {
      audit(VILLAGER_JUDGE_ID, "Villager Judge", "villager-auto-sentence-failed", courtCase.id(), applied.message());
      return;
    }
    // The sentence is stored and the case marked SENTENCED only after jailSentence succeeds. A
    // failure is audited and leaves the case status as it was.
    data.sentences().put(sentence.id(), sentence);
    runtimeIndexes.upsertSentence(sentence, nowMillis);
    courtCase.setStatus(CourtCaseStatus.SENTENCED);
    courtCase.setUpdatedMillis(nowMillis);
    profile(courtCase.accusedId(), courtCase.accusedName()).recordConviction(nowMillis);
    audit(VILLAGER_JUDGE_ID, "Villager Judge", "villager-auto-sentence", courtCase.id(), sentence.id().toString());
    emitSentence(sentence);
  }

  private void tickSentences(long nowMillis) {
    List<UUID> release = new ArrayList<>();
    for (UUID sentenceId : runtimeIndexes.dueSentenceIds(nowMillis)) {
      CourtSentence sentence = data.sentences().get(sentenceId);
      if (sentence == null) {
        runtimeIndexes.removeSentence(sentenceId);
        continue;
      }
      if ((sentence.status() != SentenceStatus.ACTIVE && sentence.status() != SentenceStatus.PENDING_CELL)
          || sentence.expiresMillis() <= 0L
          || nowMillis < sentence.expiresMillis()) {
        // An entry that is listed as due but is not actually expired, or is no longer active, is
        // put back in the index rather than acted on.
        runtimeIndexes.upsertSentence(sentence, nowMillis);
        continue;
      }
      sentence.setStatus(SentenceStatus.COMPLETED);
      runtimeIndexes.removeSentence(sentence.id());
      if (sentence.type() == SentenceType.JAIL) {
        release.add(sentence.targetId());
      } else if (sentence.type() == SentenceType.PERMISSION_RESTRICTION) {
        thunderPerms().ifPresent(api -> api.unsetUserPermission(sentence.targetId(), sentence.value(), ""));
      }
      markDirty();
    }
    // Prisoners are released only after the due list has been fully walked, so the release does
    // not run in the middle of the loop.
    release.forEach(playerId -> releasePrisoner(playerId, false));
  }

  private void tickJailSleepCredit(long nowMillis) {
    // With the feature off, all stored start times are dropped so nothing carries over if it is
    // turned back on.
    if (settings.sentences().jailSleepCreditMultiplier() <= 1.0D) {
      jailSleepCreditMillis.clear();
      return;
    }
    Set<UUID> sleepingPrisoners = new HashSet<>();
    for (UUID prisonerId : runtimeIndexes.prisonerIdsByAssignment(JailAssignmentType.CELL)) {
      if (applyJailSleepCredit(prisonerId, nowMillis, true)) {
        sleepingPrisoners.add(prisonerId);
      }
    }
    // Anyone not sleeping in a cell this tick loses their start time, so a later sleep starts
    // again with no credit for the time spent awake.
    jailSleepCreditMillis.keySet().removeIf(playerId -> !sleepingPrisoners.contains(playerId));
  }

  private boolean applyJailSleepCredit(UUID playerId, long nowMillis, boolean requireSleeping) {
    return applyJailSleepCredit(playerId, Bukkit.getPlayer(playerId), nowMillis, requireSleeping);
  }

  private boolean applyJailSleepCredit(UUID playerId, Player player, long nowMillis, boolean requireSleeping) {
    PrisonerRecord prisoner = data.prisoners().get(playerId);
    if (!canAccrueJailSleepCredit(player, prisoner, requireSleeping)) {
      jailSleepCreditMillis.remove(playerId);
      return false;
    }
    CourtSentence sentence = data.sentences().get(prisoner.sentenceId());
    if (!canReduceJailSentence(sentence, nowMillis)) {
      jailSleepCreditMillis.remove(playerId);
      return false;
    }
    // The first qualifying tick only records a start time and grants nothing; credit is paid from
    // the second tick on, for the time between the two.
    Long lastCreditMillis = jailSleepCreditMillis.put(playerId, nowMillis);
    if (lastCreditMillis == null) {
      return true;
    }
    // The gap since the last credited tick is capped at 10,000 ms, so a stalled server or a long
    // pause between ticks cannot grant a large jump; a clock that moves backwards gives 0.
    long elapsedMillis = Math.min(10_000L, Math.max(0L, nowMillis - lastCreditMillis));
    long extraCreditMillis = jailSleepExtraCreditMillis(elapsedMillis, settings.sentences().jailSleepCreditMultiplier());
    if (extraCreditMillis <= 0L) {
      return true;
    }
    long reducedExpiryMillis = reducedJailExpiryMillis(nowMillis, sentence.expiresMillis(), extraCreditMillis);
    if (reducedExpiryMillis >= sentence.expiresMillis()) {
      return true;
    }
    sentence.setExpiresMillis(reducedExpiryMillis);
    // The prisoner release time is kept equal to the sentence expiry, because prisonerReleaseDue
    // checks both.
    prisoner.setReleaseMillis(reducedExpiryMillis);
    runtimeIndexes.upsertSentence(sentence, nowMillis);
    markDirty();
    return true;
  }

  /**
   * When requireSleeping is false, a prisoner earns credit just by being inside their own cell in
   * the jail world, without being asleep.
   */
  private boolean canAccrueJailSleepCredit(Player player, PrisonerRecord prisoner, boolean requireSleeping) {
    return player != null
        && prisoner != null
        && prisoner.assignmentType() == JailAssignmentType.CELL
        && prisoner.sentenceId() != null
        && (!requireSleeping || player.isSleeping())
        && player.getWorld() != null
        && settings.jail().worldName().equals(player.getWorld().getName())
        && assignmentBounds(prisoner).contains(player.getLocation());
  }

  private boolean canReduceJailSentence(CourtSentence sentence, long nowMillis) {
    return sentence != null
        && sentence.type() == SentenceType.JAIL
        && (sentence.status() == SentenceStatus.ACTIVE || sentence.status() == SentenceStatus.PENDING_CELL)
        && sentence.expiresMillis() > nowMillis;
  }

  static long jailSleepExtraCreditMillis(long elapsedMillis, double creditMultiplier) {
    // A multiplier that is NaN, infinite or at most 1.0 never shortens a sentence.
    if (elapsedMillis <= 0L || !Double.isFinite(creditMultiplier) || creditMultiplier <= 1.0D) {
      return 0L;
    }
    // Sleeping already counts as normal time, so only the part above 1x is extra. For example,
    // 5,000 ms elapsed at multiplier 3.0 gives 10,000 ms of extra credit.
    double creditMillis = elapsedMillis * (creditMultiplier - 1.0D);
    if (creditMillis >= Long.MAX_VALUE) {
      return Long.MAX_VALUE;
    }
    return Math.max(0L, Math.round(creditMillis));
  }

  static long reducedJailExpiryMillis(long nowMillis, long currentExpiryMillis, long extraCreditMillis) {
    if (currentExpiryMillis <= 0L || extraCreditMillis <= 0L) {
      return currentExpiryMillis;
    }
    // The new expiry is never earlier than now. For example, with the expiry 8,000 ms away and
    // 10,000 ms of credit, the expiry becomes now, not 2,000 ms in the past.
    return Math.max(nowMillis, Math.max(0L, currentExpiryMillis - extraCreditMillis));
  }

  private void expireWarrants(long nowMillis) {
    for (UUID warrantId : runtimeIndexes.dueWarrantIds(nowMillis)) {
      CourtWarrant warrant = data.warrants().get(warrantId);
      if (warrant == null) {
        runtimeIndexes.removeWarrant(warrantId);
        continue;
      }
      // The comparison is strict, so a warrant whose expiry equals now stays active for this tick.
      if (warrant.status() == WarrantStatus.ACTIVE && warrant.expiresMillis() > 0L && nowMillis > warrant.expiresMillis()) {
        warrant.setStatus(WarrantStatus.EXPIRED);
        runtimeIndexes.removeWarrant(warrant.id());
        removePursuitNpc(warrant.id());
        markDirty();
        continue;
      }
      runtimeIndexes.upsertWarrant(warrant, nowMillis);
    }
  }

  private void tickPursuits(long nowMillis) {
    if (settings.warrants().maxActivePursuits() <= 0) {
      return;
    }
    int active = 0;
    int processedMembers = 0;
    for (UUID warrantId : runtimeIndexes.activeWarrantIds()) {
      CourtWarrant warrant = data.warrants().get(warrantId);
      if (warrant == null) {
        runtimeIndexes.removeWarrant(warrantId);
        continue;
      }
      if (!warrant.active(nowMillis)) {
        runtimeIndexes.removeWarrant(warrant.id());
        continue;
      }
      if (data.prisoners().containsKey(warrant.targetId())) {
        continue;
      }
      // Every pursuable warrant is counted, including those past the cap. Only the first
      // maxActivePursuits of them get a pursuit.
      active++;
      if (active > settings.warrants().maxActivePursuits()) {
        continue;
      }
      Player target = Bukkit.getPlayer(warrant.targetId());
      if (target == null || !target.isOnline() || target.hasPermission("stormcourts.admin.bypass")) {
        continue;
      }
      if (!shouldPursue(warrant, target, nowMillis)) {
        removePursuitNpc(warrant.id());
        continue;
      }
      // The per-tick budget is spread over warrants in order, and each call gets only the budget
      // that is left.
      if (processedMembers >= settings.performance().maxPursuitMembersPerTick()) {
        break;
      }
      processedMembers += tickPursuit(warrant, target, nowMillis, settings.performance().maxPursuitMembersPerTick() - processedMembers);
    }
  }

}
