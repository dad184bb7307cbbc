/*
 * Immutable snapshot of a village's mayor, term, notice, policy settings, daily budget and recall
 * signatures. A null name or notice becomes an empty string and the policy map is copied. hasMayor
 * is false when no mayor id is set.
 */
package dev.thunder.minecraftplugins.villagepolitics;

import java.util.Map;
import java.util.UUID;

public record MayorView(
        String villageId,
        UUID mayorId,
        String mayorName,
        long termStartMillis,
        long termEndMillis,
        String notice,
        Map<MayorPolicy, String> policies,
        long dailyBudgetWindowStartMillis,
        long dailyBudgetSpentMinor,
        long dailyBudgetLimitMinor,
        int recallSignatures
) {
    public MayorView {
        mayorName = mayorName == null ? "" : mayorName;
        notice = notice == null ? "" : notice;
        policies = Map.copyOf(policies);
    }

    public boolean hasMayor() {
        return mayorId != null;
    }
}
