/*
 * Decides whether a user has a permission. It collects every matching, unexpired assignment that
 * applies in the world, from the user and from each unexpired group membership, and follows each
 * group's parents recursively. One winner is kept, compared by node specificity, then source
 * priority, then world specificity, then denial over grant. An unknown user, or no matching
 * assignment, gives an empty result.
 */
package dev.thunder.minecraftplugins.thunderperms;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public final class PermissionCalculator {
    public Optional<Boolean> resolve(PermissionData data, UUID userUuid, String permission) {
        // With an empty world only global assignments apply, and the current clock decides expiry.
        return resolveDetailed(data, userUuid, permission, "", System.currentTimeMillis()).map(ResolutionResult::value);
    }

    public Optional<Boolean> resolve(PermissionData data, UUID userUuid, String permission, String world, long nowMillis) {
        return resolveDetailed(data, userUuid, permission, world, nowMillis).map(ResolutionResult::value);
    }

    public Optional<ResolutionResult> resolveDetailed(
            PermissionData data,
            UUID userUuid,
            String permission,
            String world,
            long nowMillis
    ) {
        Optional<UserProfile> userProfile = data.user(userUuid);
        if (userProfile.isEmpty()) {
            return Optional.empty();
        }

        Candidate best = null;
        UserProfile user = userProfile.orElseThrow();
        // User assignments get priority 1_000_000. At equal specificity a group only outranks them
        // when weight*100 minus depth is higher, e.g. weight 10_001 at depth 0 gives 1_000_100.
        best = best(best, bestFromPermissionMap(
                user.permissions(),
                permission,
                world,
                nowMillis,
                1_000_000,
                "user",
                user.displayName()
        ));

        // Each membership gets a fresh visited set, so a group reached through two memberships is
        // evaluated for both. On a tie, the candidate seen first is kept.
        for (GroupMembership membership : user.groups().values()) {
            if (membership.isExpired(nowMillis)) {
                continue;
            }
            best = best(best, bestFromGroup(data, membership.groupName(), permission, world, nowMillis, 0, new HashSet<>()));
        }

        return best == null ? Optional.empty() : Optional.of(best.result());
    }

    private Candidate bestFromGroup(
            PermissionData data,
            String groupName,
            String permission,
            String world,
            long nowMillis,
            int depth,
            Set<String> visited
    ) {
        String normalizedGroup = ThunderPermsSettings.normalizeName(groupName);
        // Skips groups already seen in this membership's walk. This stops parent cycles and
        // evaluates a shared ancestor only once, at the depth of the first path that reaches it.
        if (!visited.add(normalizedGroup)) {
            return null;
        }

        Optional<GroupProfile> groupProfile = data.group(normalizedGroup);
        if (groupProfile.isEmpty()) {
            return null;
        }

        GroupProfile group = groupProfile.orElseThrow();
        // Subtracting depth makes a parent lose to its child at equal weight: weight 10 gives 1000
        // for the group itself and 999 for its direct parent.
        Candidate best = bestFromPermissionMap(
                group.permissions(),
                permission,
                world,
                nowMillis,
                (group.weight() * 100L) - depth,
                "group",
                group.name()
        );

        for (String parent : group.parents()) {
            best = best(best, bestFromGroup(data, parent, permission, world, nowMillis, depth + 1, visited));
        }
        return best;
    }

    private Candidate bestFromPermissionMap(
            Map<String, PermissionAssignment> permissions,
            String requestedPermission,
            String world,
            long nowMillis,
            long priority,
            String sourceType,
            String sourceName
    ) {
        Candidate best = null;
        for (PermissionAssignment assignment : permissions.values()) {
            if (assignment.isExpired(nowMillis) || !assignment.appliesInWorld(world)) {
                continue;
            }

            // An exact match scores 10_000 plus its segment count, a wildcard scores its prefix's
            // segment count, and -1 means the node does not cover the request.
            int specificity = PermissionNode.matchSpecificity(assignment.permission(), requestedPermission);
            if (specificity < 0) {
                continue;
            }

            Candidate candidate = new Candidate(new ResolutionResult(
                    assignment.value(),
                    sourceType,
                    sourceName,
                    assignment,
                    specificity,
                    assignment.worldSpecificity(world),
                    priority
            ));
            best = best(best, candidate);
        }
        return best;
    }

    /**
     * Null on either side means there is no candidate yet, so the other one is returned unchanged.
     */
    private Candidate best(Candidate current, Candidate candidate) {
        if (candidate == null) {
            return current;
        }
        if (current == null) {
            return candidate;
        }
        if (candidate.result().specificity() != current.result().specificity()) {
            return candidate.result().specificity() > current.result().specificity() ? candidate : current;
        }
        if (candidate.result().priority() != current.result().priority()) {
            return candidate.result().priority() > current.result().priority() ? candidate : current;
        }
        if (candidate.result().worldSpecificity() != current.result().worldSpecificity()) {
            return candidate.result().worldSpecificity() > current.result().worldSpecificity() ? candidate : current;
        }
        // On a full tie, a denial wins.
        if (candidate.result().value() != current.result().value()) {
            return candidate.result().value() ? current : candidate;
        }
        // On a complete tie the earlier candidate stays, so user assignments and earlier
        // memberships win over later ones.
        return current;
    }

    private record Candidate(ResolutionResult result) {
    }
}
