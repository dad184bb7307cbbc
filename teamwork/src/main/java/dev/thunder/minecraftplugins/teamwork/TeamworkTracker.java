/*
 * Tracks a trust score for each pair of players from repeated proximity, shared activity and
 * conflicts, all timed by an injected millisecond clock. Callers report pairs seen together
 * through recordProximity, actions through recordActivity and fights through recordConflict. These
 * build a nearby streak, stamp activity and add capped trust. Reads such as trustedNearbyTeammates
 * and pairView apply the same blocked, recently-nearby, streak and threshold tests. decayAndPrune
 * must run periodically to decay pairs that are apart and drop stale ones, while snapshots and
 * loadSnapshots move the whole map out and back in. Timestamp fields use 0 to mean never set.
 */
package dev.thunder.minecraftplugins.teamwork;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

public final class TeamworkTracker {
    /**
     * Gives the current time in milliseconds; each public method reads it at most once, so every
     * check in one call uses one instant.
     */
    private final Supplier<Long> clock;
    /**
     * Holds one mutable state per pair key; entries appear on first proximity or conflict and
     * leave only through pruning, removal or clear.
     */
    private final Map<TeamworkPairKey, TeamworkPairState> pairs = new HashMap<>();
    /**
     * Not final so setTuning can swap it; every later check reads the new values.
     */
    private TeamworkTuning tuning;

    public TeamworkTracker(Supplier<Long> clock, TeamworkTuning tuning) {
        this.clock = clock;
        this.tuning = tuning;
    }

    public void setTuning(TeamworkTuning tuning) {
        this.tuning = tuning;
        // Runs one pass at once so new prune and stale windows apply immediately; this also
        // applies one decay step to pairs that are apart.
        decayAndPrune();
    }

    public void recordProximity(UUID firstPlayerId, UUID secondPlayerId) {
        if (firstPlayerId.equals(secondPlayerId)) {
            return;
        }
        long now = clock.get();
        TeamworkPairKey pairKey = new TeamworkPairKey(firstPlayerId, secondPlayerId);
        TeamworkPairState state = pairs.computeIfAbsent(pairKey, ignored -> new TeamworkPairState());
        // During a lockout the streak is cleared but lastNearby is refreshed, so the pair stays
        // recently nearby yet must rebuild a full streak once the lockout ends.
        if (isBlocked(state, now)) {
            state.nearbySinceMillis(0);
            state.lastNearbyMillis(now);
            return;
        }
        long gapMillis = now - state.lastNearbyMillis();
        // A new streak starts when none is running or the gap exceeds the grace period; e.g. grace
        // 5000, last seen at 10000, now 16000 gives a gap of 6000, so the streak restarts at
        // 16000.
        boolean missedTooManyScans = state.nearbySinceMillis() == 0
                || state.lastNearbyMillis() == 0
                || gapMillis > tuning.separationGraceMillis();
        if (missedTooManyScans) {
            state.nearbySinceMillis(now);
        }
        state.lastNearbyMillis(now);
        // Passive trust needs a completed streak and, outside LOOSE mode, recent activity from
        // both players.
        if (isQualifiedNearby(state, now)
                && hasRequiredContribution(pairKey, state, now)) {
            addTrust(state, tuning.passiveScorePerScan(), now);
        }
    }

    /**
     * Credits score to the pair of the actor and each nearby player whose pair already exists, is
     * unblocked and was seen within the stale window. Activity is stamped even when no trust is
     * granted, and such players still count as recipients. Counting stops at maxRecipients in the
     * collection's iteration order, and the count is returned.
     */
    public int recordActivity(
            UUID actorId,
            Collection<UUID> nearbyPlayerIds,
            int score,
            int maxRecipients
    ) {
        // A non-positive score or cap records nothing, not even activity stamps.
        if (score <= 0 || maxRecipients <= 0) {
            return 0;
        }
        int recipients = 0;
        long now = clock.get();
        for (UUID nearbyPlayerId : nearbyPlayerIds) {
            if (actorId.equals(nearbyPlayerId)) {
                continue;
            }
            TeamworkPairKey pairKey = new TeamworkPairKey(actorId, nearbyPlayerId);
            // Uses get rather than computeIfAbsent, so activity never creates a pair.
            TeamworkPairState state = pairs.get(pairKey);
            if (state == null || isBlocked(state, now) || !isRecentlyNearby(state, now)) {
                continue;
            }
            recordActorActivity(pairKey, state, actorId, now);
            if (isQualifiedNearby(state, now)
                    && hasRequiredContribution(pairKey, state, now)) {
                addTrust(state, score, now);
            }
            recipients++;
            if (recipients >= maxRecipients) {
                return recipients;
            }
        }
        return recipients;
    }

    public void recordConflict(UUID firstPlayerId, UUID secondPlayerId) {
        if (firstPlayerId.equals(secondPlayerId)) {
            return;
        }
        long now = clock.get();
        TeamworkPairState state = pairs.computeIfAbsent(
                new TeamworkPairKey(firstPlayerId, secondPlayerId),
                ignored -> new TeamworkPairState()
        );
        // The lockout ends at now plus pvpLockoutMillis; isBlocked uses a strict comparison, so
        // the pair unblocks when the clock reaches that value.
        state.blockedUntilMillis(now + tuning.pvpLockoutMillis());
        state.nearbySinceMillis(0);
        // Refreshing lastNearby restarts the stale and prune clocks for this pair.
        state.lastNearbyMillis(now);
        if (tuning.resetTrustOnPvp()) {
            state.trustScore(0);
            state.gainThisWindow(0);
        }
    }

    /**
     * Returns players passing the same tests as the view's teammate flag, sorted by UUID natural
     * order and then cut to maxCountedTeammates. With a cap of 2 and three matches, the two lowest
     * UUIDs are kept regardless of their trust.
     */
    public List<UUID> trustedNearbyTeammates(UUID playerId, Collection<UUID> nearbyPlayerIds) {
        long now = clock.get();
        List<UUID> teammates = new ArrayList<>();
        for (UUID nearbyPlayerId : nearbyPlayerIds) {
            if (playerId.equals(nearbyPlayerId)) {
                continue;
            }
            TeamworkPairState state = pairs.get(new TeamworkPairKey(playerId, nearbyPlayerId));
            if (state == null || isBlocked(state, now) || !isRecentlyNearby(state, now)) {
                continue;
            }
            if (isQualifiedNearby(state, now)
                    && state.trustScore() >= tuning.trustThreshold()) {
                teammates.add(nearbyPlayerId);
            }
        }
        teammates.sort(Comparator.naturalOrder());
        if (teammates.size() <= tuning.maxCountedTeammates()) {
            return List.copyOf(teammates);
        }
        return List.copyOf(teammates.subList(0, tuning.maxCountedTeammates()));
    }

    public int trustScore(UUID firstPlayerId, UUID secondPlayerId) {
        if (firstPlayerId.equals(secondPlayerId)) {
            return 0;
        }
        TeamworkPairState state = pairs.get(new TeamworkPairKey(firstPlayerId, secondPlayerId));
        return state == null ? 0 : state.trustScore();
    }

    public boolean isConflictBlocked(UUID firstPlayerId, UUID secondPlayerId) {
        if (firstPlayerId.equals(secondPlayerId)) {
            return false;
        }
        TeamworkPairState state = pairs.get(new TeamworkPairKey(firstPlayerId, secondPlayerId));
        return state != null && isBlocked(state, clock.get());
    }

    public int trackedPairs() {
        return pairs.size();
    }

    public Optional<TeamworkPairView> pairView(UUID firstPlayerId, UUID secondPlayerId) {
        if (firstPlayerId.equals(secondPlayerId)) {
            return Optional.empty();
        }
        TeamworkPairKey pairKey = new TeamworkPairKey(firstPlayerId, secondPlayerId);
        TeamworkPairState state = pairs.get(pairKey);
        if (state == null) {
            return Optional.empty();
        }
        return Optional.of(pairView(pairKey, state, clock.get()));
    }

    /**
     * Ranks only pairs with positive trust: highest trust first, then the most recent sighting,
     * then first and second ids ascending, so ties resolve the same way each time.
     */
    public List<TeamworkPairView> topPairs(int limit) {
        if (limit <= 0) {
            return List.of();
        }
        long now = clock.get();
        return pairs.entrySet()
                .stream()
                .filter(entry -> entry.getValue().trustScore() > 0)
                .sorted(Comparator
                        .comparingInt((Map.Entry<TeamworkPairKey, TeamworkPairState> entry) -> entry.getValue().trustScore())
                        .reversed()
                        .thenComparing(entry -> entry.getValue().lastNearbyMillis(), Comparator.reverseOrder())
                        .thenComparing(entry -> entry.getKey().first())
                        .thenComparing(entry -> entry.getKey().second()))
                .limit(limit)
                .map(entry -> pairView(entry.getKey(), entry.getValue(), now))
                .toList();
    }

    /**
     * Exports the raw fields of each pair in map iteration order, with no decay applied, in the
     * form loadSnapshots reads back.
     */
    public List<TeamworkPairSnapshot> snapshots() {
        return pairs.entrySet().stream()
                .map(entry -> {
                    TeamworkPairKey key = entry.getKey();
                    TeamworkPairState state = entry.getValue();
                    return new TeamworkPairSnapshot(
                            key.first(),
                            key.second(),
                            state.nearbySinceMillis(),
                            state.lastNearbyMillis(),
                            state.blockedUntilMillis(),
                            state.firstLastActivityMillis(),
                            state.secondLastActivityMillis(),
                            state.gainWindowStartedMillis(),
                            state.gainThisWindow(),
                            state.trustScore()
                    );
                })
                .toList();
    }

    /**
     * Replaces all state. Self-pairs are skipped, and a later snapshot with an equal key
     * overwrites an earlier one. Gain is floored at 0 and trust clamped to 0..maxTrustScore. One
     * decay-and-prune pass then drops pairs that went stale while stored.
     */
    public void loadSnapshots(Collection<TeamworkPairSnapshot> snapshots) {
        pairs.clear();
        for (TeamworkPairSnapshot snapshot : snapshots) {
            if (snapshot.firstPlayerId().equals(snapshot.secondPlayerId())) {
                continue;
            }
            TeamworkPairState state = new TeamworkPairState();
            state.nearbySinceMillis(snapshot.nearbySinceMillis());
            state.lastNearbyMillis(snapshot.lastNearbyMillis());
            state.blockedUntilMillis(snapshot.blockedUntilMillis());
            state.firstLastActivityMillis(snapshot.firstLastActivityMillis());
            state.secondLastActivityMillis(snapshot.secondLastActivityMillis());
            state.gainWindowStartedMillis(snapshot.gainWindowStartedMillis());
            state.gainThisWindow(Math.max(0, snapshot.gainThisWindow()));
            state.trustScore(Math.min(tuning.maxTrustScore(), Math.max(0, snapshot.trustScore())));
            pairs.put(new TeamworkPairKey(snapshot.firstPlayerId(), snapshot.secondPlayerId()), state);
        }
        decayAndPrune();
    }

    public void removePlayer(UUID playerId) {
        // Deletes every pair that includes the player, discarding its trust.
        pairs.keySet().removeIf(pairKey -> pairKey.first().equals(playerId) || pairKey.second().equals(playerId));
    }

    public boolean removePair(UUID firstPlayerId, UUID secondPlayerId) {
        if (firstPlayerId.equals(secondPlayerId)) {
            return false;
        }
        return pairs.remove(new TeamworkPairKey(firstPlayerId, secondPlayerId)) != null;
    }

    /**
     * Keeps the player's pairs and trust but ends their streaks; setting lastNearby to now holds
     * off decay until staleAfterMillis has passed.
     */
    public void deactivatePlayer(UUID playerId) {
        long now = clock.get();
        for (Map.Entry<TeamworkPairKey, TeamworkPairState> entry : pairs.entrySet()) {
            TeamworkPairKey key = entry.getKey();
            if (!key.first().equals(playerId) && !key.second().equals(playerId)) {
                continue;
            }
            TeamworkPairState state = entry.getValue();
            state.nearbySinceMillis(0);
            state.lastNearbyMillis(now);
        }
    }

    /**
     * Reports the pair count before and after one decay-and-prune pass.
     */
    public TeamworkPruneResult pruneNow() {
        int beforePairs = pairs.size();
        decayAndPrune();
        return new TeamworkPruneResult(beforePairs, pairs.size());
    }

    /**
     * Each call is one decay step, so the per-scan amounts apply per call and the calling
     * frequency sets the decay rate.
     */
    public void decayAndPrune() {
        long now = clock.get();
        pairs.entrySet().removeIf(entry -> {
            TeamworkPairState state = entry.getValue();
            // Pairs unseen for longer than pruneAfterMillis are dropped whatever their trust or
            // lockout.
            if (now - state.lastNearbyMillis() > tuning.pruneAfterMillis()) {
                return true;
            }
            if (!isRecentlyNearby(state, now)) {
                state.nearbySinceMillis(0);
                // Example: decay 2 and trust 3 give 1, then 0 on the next call; trust never goes
                // below zero.
                state.trustScore(Math.max(0, state.trustScore() - tuning.decayScorePerScan()));
            }
            // A zero-trust pair is kept while locked out, so its lockout survives until expiry
            // unless the prune window above removes it first.
            return state.trustScore() <= 0
                    && !isBlocked(state, now)
                    && now - state.lastNearbyMillis() > tuning.staleAfterMillis();
        });
    }

    public void clear() {
        pairs.clear();
    }

    private TeamworkPairView pairView(TeamworkPairKey key, TeamworkPairState state, long now) {
        boolean blocked = isBlocked(state, now);
        boolean recentlyNearby = isRecentlyNearby(state, now);
        boolean qualifiedNearby = isQualifiedNearby(state, now);
        return new TeamworkPairView(
                key.first(),
                key.second(),
                state.trustScore(),
                !blocked && recentlyNearby && qualifiedNearby && state.trustScore() >= tuning.trustThreshold(),
                blocked,
                Math.max(0, state.blockedUntilMillis() - now),
                recentlyNearby,
                qualifiedNearby,
                elapsedOrNever(state.nearbySinceMillis(), now),
                elapsedOrNever(state.lastNearbyMillis(), now),
                elapsedOrNever(state.firstLastActivityMillis(), now),
                elapsedOrNever(state.secondLastActivityMillis(), now),
                state.gainThisWindow()
        );
    }

    /**
     * Turns a stamp into elapsed milliseconds: -1 for an unset stamp of zero or less, and 0 if the
     * stamp lies ahead of the clock.
     */
    private long elapsedOrNever(long timestampMillis, long now) {
        if (timestampMillis <= 0) {
            return -1L;
        }
        return Math.max(0, now - timestampMillis);
    }

    private void addTrust(TeamworkPairState state, int score, long now) {
        if (score <= 0 || tuning.maxGainPerPairPerMinute() <= 0) {
            return;
        }
        // The per-pair gain cap applies to one-minute windows.
        if (state.gainWindowStartedMillis() == 0
                || now - state.gainWindowStartedMillis() >= 60_000L) {
            state.gainWindowStartedMillis(now);
            state.gainThisWindow(0);
        }
        // Example: cap 10, 7 already gained, score 5 gives remaining 3, so 3 is applied and gain
        // reaches 10; later scores in the same window add nothing.
        int remainingGain = tuning.maxGainPerPairPerMinute() - state.gainThisWindow();
        if (remainingGain <= 0) {
            return;
        }
        int appliedScore = Math.min(score, remainingGain);
        state.gainThisWindow(state.gainThisWindow() + appliedScore);
        // The window counts the full applied amount even when maxTrustScore absorbs part of it.
        state.trustScore(Math.min(tuning.maxTrustScore(), Math.max(0, state.trustScore() + appliedScore)));
    }

    /**
     * The stamp that is set depends on whether the actor is in the key's first or second slot; an
     * actor in neither slot changes nothing.
     */
    private void recordActorActivity(TeamworkPairKey pairKey, TeamworkPairState state, UUID actorId, long now) {
        if (pairKey.first().equals(actorId)) {
            state.firstLastActivityMillis(now);
        } else if (pairKey.second().equals(actorId)) {
            state.secondLastActivityMillis(now);
        }
    }

    /**
     * Any mode other than LOOSE needs both players to have acted within contributionWindowMillis;
     * e.g. window 60000, now 100000 and activity at 30000 fails, since 70000 exceeds the window.
     */
    private boolean hasRequiredContribution(TeamworkPairKey pairKey, TeamworkPairState state, long now) {
        if (tuning.contributionMode() == ContributionMode.LOOSE) {
            return true;
        }
        return state.firstLastActivityMillis() > 0
                && state.secondLastActivityMillis() > 0
                && now - state.firstLastActivityMillis() <= tuning.contributionWindowMillis()
                && now - state.secondLastActivityMillis() <= tuning.contributionWindowMillis();
    }

    /**
     * The streak must be running and at least requiredNearbyMillis old; e.g. required 30000 with a
     * streak from 1000 qualifies from 31000 on.
     */
    private boolean isQualifiedNearby(TeamworkPairState state, long now) {
        return state.nearbySinceMillis() > 0
                && now - state.nearbySinceMillis() >= tuning.requiredNearbyMillis();
    }

    private boolean isBlocked(TeamworkPairState state, long now) {
        return state.blockedUntilMillis() > now;
    }

    /**
     * True when the pair was seen within staleAfterMillis, inclusive; a zero stamp means never
     * seen.
     */
    private boolean isRecentlyNearby(TeamworkPairState state, long now) {
        return state.lastNearbyMillis() > 0 && now - state.lastNearbyMillis() <= tuning.staleAfterMillis();
    }

}
