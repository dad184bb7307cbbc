/*
 * Stateless checks: whether a player's conviction history counts as clean at a given time, and
 * which verdict a set of jury votes yields.
 */
package dev.thunder.minecraftplugins.stormcourts;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public final class CourtRules {
    private CourtRules() {
    }

    public static boolean cleanRecord(PlayerCourtProfile profile, long nowMillis, long cleanRecordLookbackMillis) {
        if (profile == null || profile.convictionCount() <= 0) {
            return true;
        }
        // A non-positive lookback means a conviction never expires.
        if (cleanRecordLookbackMillis <= 0L) {
            return false;
        }
        // Strictly more than the lookback must have passed: with the last conviction at 1000 and a
        // lookback of 500, time 1500 is not clean but 1501 is.
        return nowMillis - profile.lastConvictionMillis() > cleanRecordLookbackMillis;
    }

    public static Optional<TrialVote> majorityVerdict(Map<UUID, TrialVote> votes, int requiredJurors) {
        if (votes == null || votes.size() < requiredJurors) {
            return Optional.empty();
        }
        int guilty = 0;
        int notGuilty = 0;
        // Any vote that is neither GUILTY nor NOT_GUILTY is counted by neither tally.
        for (TrialVote vote : votes.values()) {
            if (vote == TrialVote.GUILTY) {
                guilty++;
            } else if (vote == TrialVote.NOT_GUILTY) {
                notGuilty++;
            }
        }
        // A tie gives no verdict: two GUILTY and one NOT_GUILTY with requiredJurors 3 gives
        // GUILTY, while an empty map with requiredJurors 0 passes the size check but ties at 0 to
        // 0.
        if (guilty == notGuilty) {
            return Optional.empty();
        }
        return Optional.of(guilty > notGuilty ? TrialVote.GUILTY : TrialVote.NOT_GUILTY);
    }
}
