/*
 * Decides whether a user holds a permission by collecting every unexpired, world-applicable
 * assignment that matches the requested node. It checks the user's own map first, then each
 * unexpired group membership together with its parent groups. Each match becomes a
 * ResolutionResult ranked by node specificity, then source priority, then world specificity.
 * resolveDetailed keeps only the winner by folding candidates through best, while resolveAll keeps
 * every match and sorts them with bestFirst on the same keys. An unknown user, or no match, gives
 * an empty result rather than false.
 */
package dev.thunder.minecraftplugins.thunderperms;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public final class PermissionCalculator {
    public Optional<Boolean> resolve(PermissionData data, UUID userUuid, String permission) {
        // Resolves with an empty world name and the current time.
        return resolveDetailed(data, userUuid, permission, "", System.currentTimeMillis())
                .map(ResolutionResult::value);
    }

    public Optional<Boolean> resolve(PermissionData data, UUID userUuid, String permission, String worldName, long nowMillis) {
        return resolveDetailed(data, userUuid, permission, worldName, nowMillis).map(ResolutionResult::value);
    }

    public Optional<ResolutionResult> resolveDetailed(
            PermissionData data,
            UUID userUuid,
            String permission,
            String worldName,
            long nowMillis
    ) {
        // An unknown user gives an empty result, not a denial.
        Optional<UserProfile> user = data.user(userUuid);
        if (user.isEmpty()) {
            return Optional.empty();
        }

        Candidate best = null;
        UserProfile profile = user.orElseThrow();
        // Direct user assignments get priority 1,000,000, above any group whose weight times 100
        // minus depth is smaller (weight 500 at depth 0 gives 50,000). Specificity is compared
        // first, though, so a more specific group node still beats a broader user node.
        best = best(best, bestFromPermissionMap(
                profile.permissions(),
                permission,
                worldName,
                nowMillis,
                1_000_000L,
                "user",
                profile.displayName()
        ));

        for (GroupMembership membership : profile.groups().values()) {
            if (membership.isExpired(nowMillis)) {
                continue;
            }
            // Each membership gets a fresh visited set, so a group reached through two memberships
            // is evaluated for both; within one membership's tree, each group is visited once,
            // which also stops inheritance cycles.
            best = best(best, bestFromGroup(data, membership.groupName(), permission, worldName, nowMillis, 0, new HashSet<>()));
        }
        return best == null ? Optional.empty() : Optional.of(best.result());
    }

    public List<ResolutionResult> resolveAll(
            PermissionData data,
            UUID userUuid,
            String permission,
            String worldName,
            long nowMillis
    ) {
        Optional<UserProfile> user = data.user(userUuid);
        if (user.isEmpty()) {
            return List.of();
        }

        List<ResolutionResult> results = new ArrayList<>();
        UserProfile profile = user.orElseThrow();
        // Uses the same priorities as resolveDetailed so both methods rank results identically.
        addFromPermissionMap(results, profile.permissions(), permission, worldName, nowMillis, 1_000_000L, "user", profile.displayName());

        for (GroupMembership membership : profile.groups().values()) {
            if (membership.isExpired(nowMillis)) {
                continue;
            }
            addFromGroup(data, membership.groupName(), permission, worldName, nowMillis, 0, new HashSet<>(), results);
        }

        // bestFirst uses the same keys as best and List.sort is stable, so a non-empty list starts
        // with the result resolveDetailed would return for the same input.
        results.sort(bestFirst());
        return List.copyOf(results);
    }

    private Candidate bestFromGroup(
            PermissionData data,
            String groupName,
            String permission,
            String worldName,
            long nowMillis,
            int depth,
            Set<String> visited
    ) {
        // The name is normalized before the visited check and the lookup, so both use the same
        // key.
        String normalizedGroup = ThunderPermsSettings.normalizeName(groupName);
        // A group already seen in this traversal contributes nothing, which ends cycles such as a
        // group listed as its own parent.
        if (!visited.add(normalizedGroup)) {
            return null;
        }

        Optional<GroupProfile> group = data.group(normalizedGroup);
        // An unknown group is skipped together with all of its parents.
        if (group.isEmpty()) {
            return null;
        }

        GroupProfile profile = group.orElseThrow();
        // Inherited groups rank slightly lower the deeper they are.
        Candidate best = bestFromPermissionMap(
                profile.permissions(),
                permission,
                worldName,
                nowMillis,
                (profile.weight() * 100L) - depth,
                "group",
                profile.name()
        );
        // Example: a weight 10 group has priority 1000 and a weight 10 parent one level up has
        // 999, so the child wins; a weight 20 parent at depth 1 has 1999 and wins instead.
        for (String parent : profile.parents()) {
            // Parents are searched depth first, in list order, with a shared visited set, so in a
            // diamond the branch reached first fixes the depth, and so the priority, of the shared
            // ancestor.
            best = best(best, bestFromGroup(data, parent, permission, worldName, nowMillis, depth + 1, visited));
        }
        return best;
    }

    private void addFromGroup(
            PermissionData data,
            String groupName,
            String permission,
            String worldName,
            long nowMillis,
            int depth,
            Set<String> visited,
            List<ResolutionResult> results
    ) {
        String normalizedGroup = ThunderPermsSettings.normalizeName(groupName);
        // Same traversal as bestFromGroup, so both see the same groups at the same depths.
        if (!visited.add(normalizedGroup)) {
            return;
        }

        Optional<GroupProfile> group = data.group(normalizedGroup);
        if (group.isEmpty()) {
            return;
        }

        GroupProfile profile = group.orElseThrow();
        addFromPermissionMap(
                results,
                profile.permissions(),
                permission,
                worldName,
                nowMillis,
                (profile.weight() * 100L) - depth,
                "group",
                profile.name()
        );
        for (String parent : profile.parents()) {
            addFromGroup(data, parent, permission, worldName, nowMillis, depth + 1, visited, results);
        }
    }

    private Candidate bestFromPermissionMap(
            Map<String, PermissionAssignment> permissions,
            String requestedPermission,
            String worldName,
            long nowMillis,
            long priority,
            String sourceType,
            String sourceName
    ) {
        Candidate best = null;
        for (PermissionAssignment assignment : permissions.values()) {
            // Expired assignments and assignments outside the requested world are ignored as if
            // absent.
            if (assignment.isExpired(nowMillis) || !assignment.appliesInWorld(worldName)) {
                continue;
            }

            int specificity = PermissionNode.matchSpecificity(assignment.permission(), requestedPermission);
            // A negative specificity from PermissionNode means the assignment does not match the
            // request.
            if (specificity < 0) {
                continue;
            }

            Candidate candidate = new Candidate(new ResolutionResult(
                    assignment.value(),
                    sourceType,
                    sourceName,
                    assignment,
                    specificity,
                    assignment.worldSpecificity(worldName),
                    priority
            ));
            // Among equally ranked assignments in one map, the one seen first in iteration order
            // is kept.
            best = best(best, candidate);
        }
        return best;
    }

    private void addFromPermissionMap(
            List<ResolutionResult> results,
            Map<String, PermissionAssignment> permissions,
            String requestedPermission,
            String worldName,
            long nowMillis,
            long priority,
            String sourceType,
            String sourceName
    ) {
        for (PermissionAssignment assignment : permissions.values()) {
            if (assignment.isExpired(nowMillis) || !assignment.appliesInWorld(worldName)) {
                continue;
            }

            int specificity = PermissionNode.matchSpecificity(assignment.permission(), requestedPermission);
            if (specificity >= 0) {
                // Unlike bestFromPermissionMap, every match is kept, not just the best.
                results.add(new ResolutionResult(
                        assignment.value(),
                        sourceType,
                        sourceName,
                        assignment,
                        specificity,
                        assignment.worldSpecificity(worldName),
                        priority
                ));
            }
        }
    }

    // Ranks by node specificity, then priority, then world specificity; on a full tie a denial wins.
    private Candidate best(Candidate current, Candidate candidate) {
        // A null side means nothing matched there, so the other side is returned unchanged.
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
        if (candidate.result().value() != current.result().value()) {
            return candidate.result().value() ? current : candidate;
        }
        // Identical rankings keep current, the candidate found earlier in the traversal.
        return current;
    }

    private Comparator<ResolutionResult> bestFirst() {
        return (left, right) -> {
            // Comparing right to left sorts higher values first.
            int comparison = Integer.compare(right.specificity(), left.specificity());
            if (comparison != 0) {
                return comparison;
            }
            comparison = Long.compare(right.priority(), left.priority());
            if (comparison != 0) {
                return comparison;
            }
            comparison = Integer.compare(right.worldSpecificity(), left.worldSpecificity());
            if (comparison != 0) {
                return comparison;
            }
            if (left.value() != right.value()) {
                // A denial sorts before a grant, matching the tie rule in best.
                return left.value() ? 1 : -1;
            }
            return 0;
        };
    }

    /**
     * Wraps a ResolutionResult for the best fold, where null stands for no match yet.
     */
    private record Candidate(ResolutionResult result) {
    }
}
