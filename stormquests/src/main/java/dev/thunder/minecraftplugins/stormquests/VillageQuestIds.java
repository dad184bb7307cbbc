/*
 * Builds and parses the dash-separated identifiers used by generated village content: an NPC
 * target has the form "sqv-<hash>-<role key>", and a quest id adds "-<stage>" to that. The village
 * hash is the village id's String.hashCode written in unsigned base 36, so two distinct village
 * ids can produce the same hash. Parsing trims and lowercases its input, and returns empty
 * whenever the segment count, prefix, role or stage does not fit.
 */
package dev.thunder.minecraftplugins.stormquests;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

final class VillageQuestIds {
    private static final String PREFIX = "sqv";

    private VillageQuestIds() {
    }

    /**
     * A null id hashes like the empty string. Rendering the hash unsigned keeps a minus sign out
     * of the result, which would otherwise add a dash and break the segment split.
     */
    static String villageHash(String villageId) {
        return Integer.toUnsignedString((villageId == null ? "" : villageId).hashCode(), 36);
    }

    static String npcTarget(String villageId, VillageQuestRole role) {
        return PREFIX + "-" + villageHash(villageId) + "-" + role.key();
    }

    static String questId(String villageId, VillageQuestRole role, int stage) {
        // A stage below 1 is written as 1.
        return npcTarget(villageId, role) + "-" + Math.max(1, stage);
    }

    /**
     * Builds a name-based UUID from the raw village id rather than its hash, so the same
     * namespace, village and role always give the same key.
     */
    static UUID npcKey(String namespace, String villageId, VillageQuestRole role) {
        return UUID.nameUUIDFromBytes((namespace + ":village:" + villageId + ":" + role.key())
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Expects exactly four segments. The role segment may be a key or a display name, and the
     * stage must be a positive int; a non-numeric, overflowing, zero or negative stage all give
     * empty.
     */
    static Optional<GeneratedQuestId> parseQuestId(String questId) {
        String[] parts = normalizedParts(questId);
        if (parts.length != 4 || !PREFIX.equals(parts[0])) {
            return Optional.empty();
        }
        Optional<VillageQuestRole> role = VillageQuestRole.parse(parts[2]);
        if (role.isEmpty()) {
            return Optional.empty();
        }
        try {
            int stage = Integer.parseInt(parts[3]);
            return stage > 0 ? Optional.of(new GeneratedQuestId(parts[1], role.orElseThrow(), stage)) : Optional.empty();
        } catch (NumberFormatException ignored) {
            return Optional.empty();
        }
    }

    static Optional<GeneratedNpcTarget> parseNpcTarget(String target) {
        String[] parts = normalizedParts(target);
        if (parts.length != 3 || !PREFIX.equals(parts[0])) {
            return Optional.empty();
        }
        return VillageQuestRole.parse(parts[2]).map(role -> new GeneratedNpcTarget(parts[1], role));
    }

    static boolean generatedQuestId(String questId) {
        return parseQuestId(questId).isPresent();
    }

    /**
     * The split limit of -1 keeps trailing empty segments, so "sqv-abc-farmer-" has four parts and
     * is rejected as an NPC target, instead of collapsing to three parts and being accepted.
     */
    private static String[] normalizedParts(String raw) {
        return (raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT)).split("-", -1);
    }

    record GeneratedQuestId(String villageHash, VillageQuestRole role, int stage) {
    }

    record GeneratedNpcTarget(String villageHash, VillageQuestRole role) {
    }
}
