/*
 * Checks for player bounties: whether one may be posted, whether a contract may be submitted
 * automatically on completion, and whether a kill earns credit. Each reads only its arguments and
 * the settings, returning a reason or a boolean rather than throwing.
 */
package dev.thunder.minecraftplugins.stormcontracts;

import java.util.Optional;
import java.util.UUID;

final class PlayerBountyRules {
    private PlayerBountyRules() {
    }

    /**
     * Checks run in order and the first failure's message is returned; an empty Optional means the
     * post is allowed. With bounties disabled, even a self-bounty reports "disabled".
     */
    static Optional<String> validatePost(
            final PlayerBountyMode mode,
            final StormContractsSettings settings,
            final boolean stormCourtsReady,
            final UUID creatorId,
            final UUID targetId) {
        if (!settings.contracts().playerBounties().enabled()) {
            return Optional.of("Player bounties are disabled.");
        }
        // A null creator skips the self-bounty check.
        if (creatorId != null && creatorId.equals(targetId)) {
            return Optional.of("You cannot place a bounty on yourself.");
        }
        if (mode == PlayerBountyMode.KILL && !settings.contracts().playerBounties().allowKill()) {
            return Optional.of("Kill bounties are disabled.");
        }
        if (mode == PlayerBountyMode.CAPTURE && !settings.contracts().playerBounties().allowCapture()) {
            return Optional.of("Capture bounties are disabled.");
        }
        // StormCourts is required only when the setting asks for it; readiness is supplied by the
        // caller.
        if (mode == PlayerBountyMode.CAPTURE
                && settings.contracts().playerBounties().requireStormCourtsForCapture()
                && !stormCourtsReady) {
            return Optional.of("Capture bounties require StormCourts.");
        }
        return Optional.empty();
    }

    /**
     * All conditions must hold; the emptiness check is needed because allMatch is true on an empty
     * stream. A contract mixing KILL_PLAYER with any other objective type returns false.
     */
    static boolean autoSubmitAllowed(final ContractListing contract, final StormContractsSettings settings) {
        return settings.contracts().playerBounties().autoSubmitOnCompletion()
                && contract.active()
                && contract.reviewMode() == ReviewMode.AUTO
                && !contract.objectives().isEmpty()
                && contract.objectives().stream().allMatch(PlayerBountyRules::playerBountyObjective);
    }

    static boolean validPlayerKillCredit(
            final UUID killerId,
            final UUID victimId,
            final boolean killerNpc,
            final boolean victimNpc) {
        // No credit for a missing id on either side, a self-kill, or an NPC as killer or victim.
        return killerId != null
                && victimId != null
                && !killerId.equals(victimId)
                && !killerNpc
                && !victimNpc;
    }

    private static boolean playerBountyObjective(final ContractObjective objective) {
        return objective.type() == ContractObjectiveType.KILL_PLAYER
                || objective.type() == ContractObjectiveType.CAPTURE_PLAYER;
    }
}
