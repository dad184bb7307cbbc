/*
 * Normalizes and checks contract and objective ids, turns duration text into a Duration, and
 * checks a contract listing against the configured limits. validateListing collects every problem
 * it finds as a message instead of stopping at the first. It calls validateObjective for each
 * objective, which checks the target against Bukkit material names, entity type names or UUID
 * syntax. parseDuration reports bad input by throwing IllegalArgumentException with a message fit
 * to show a player.
 */
package dev.thunder.minecraftplugins.stormcontracts;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;

public final class StormContractsValidation {
    /**
     * The first character must be a lowercase letter or digit, followed by 2 to 48 letters,
     * digits, underscores or hyphens, so a valid id is 3 to 49 characters long; matches() requires
     * the whole string to fit.
     */
    private static final Pattern ID_PATTERN = Pattern.compile("[a-z0-9][a-z0-9_-]{2,48}");

    private StormContractsValidation() {
    }

    public static String normalizeId(String raw) {
        // Null becomes the empty string, which validId rejects. Only spaces are replaced, so " My
        // Contract " becomes "my-contract".
        return raw == null ? "" : raw.trim().toLowerCase(java.util.Locale.ROOT).replace(' ', '-');
    }

    public static boolean validId(String id) {
        return id != null && ID_PATTERN.matcher(id).matches();
    }

    public static Duration parseDuration(String raw) {
        if (raw == null || raw.isBlank()) {
            throw new IllegalArgumentException("Duration is required.");
        }
        String normalized = raw.trim().toLowerCase(java.util.Locale.ROOT);
        // The input is not blank, so the trimmed text has at least one character and the last
        // character can be read.
        char suffix = normalized.charAt(normalized.length() - 1);
        // A trailing letter is removed before parsing: "2h" parses "2", while a bare "90" is
        // parsed whole and later treated as seconds. Any other trailing character stays in the
        // text and makes parseLong fail.
        String numberText = Character.isLetter(suffix)
                ? normalized.substring(0, normalized.length() - 1)
                : normalized;
        long amount;
        try {
            amount = Long.parseLong(numberText);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Duration must be a whole number with s, m, h, or d.");
        }
        // This runs before the suffix is checked, so "0x" reports "must be positive" rather than a
        // bad suffix.
        if (amount <= 0L) {
            throw new IllegalArgumentException("Duration must be positive.");
        }
        return switch (suffix) {
            case 's' -> Duration.ofSeconds(amount);
            case 'm' -> Duration.ofMinutes(amount);
            case 'h' -> Duration.ofHours(amount);
            case 'd' -> Duration.ofDays(amount);
            // This branch handles both a bare number, which counts as seconds, and an unknown
            // letter such as "5x", which throws.
            default -> Character.isLetter(suffix)
                    ? throwInvalidDuration()
                    : Duration.ofSeconds(amount);
        };
    }

    /**
     * Each check runs on its own, so one listing can yield several messages; an empty list means
     * the listing passed.
     */
    public static List<String> validateListing(ContractListing listing, StormContractsSettings settings) {
        List<String> issues = new ArrayList<>();
        if (!validId(listing.id())) {
            issues.add("Invalid contract id.");
        }
        int titleLength = listing.title().length();
        if (titleLength < settings.contracts().titleMinLength() || titleLength > settings.contracts().titleMaxLength()) {
            issues.add("Title length is outside allowed bounds.");
        }
        if (listing.description().length() > settings.contracts().descriptionMaxLength()) {
            issues.add("Description is too long.");
        }
        if (listing.objectives().isEmpty()) {
            issues.add("Contract needs at least one objective.");
        }
        if (listing.objectives().size() > settings.contracts().maxObjectives()) {
            issues.add("Contract has too many objectives.");
        }
        if (listing.rewardMoneyMinor() < settings.contracts().minMoneyRewardMinor()
                || listing.rewardMoneyMinor() > settings.contracts().maxMoneyRewardMinor()) {
            issues.add("Money reward is outside allowed bounds.");
        }
        if (listing.rewardItemPayloads().size() > settings.contracts().maxRewardItemStacks()) {
            issues.add("Too many item reward stacks.");
        }
        // Even when the configured minimum allows a zero money reward, a listing with no money
        // must carry at least one item stack.
        if (listing.rewardMoneyMinor() <= 0L && listing.rewardItemPayloads().isEmpty()) {
            issues.add("Contract must escrow a money or item reward.");
        }
        // Each extra occurrence of an id adds one message, so ids a, b, a give a single "Duplicate
        // objective id: a", and every objective is still checked.
        Set<String> objectiveIds = new HashSet<>();
        for (ContractObjective objective : listing.objectives()) {
            if (!objectiveIds.add(objective.id())) {
                issues.add("Duplicate objective id: " + objective.id());
            }
            validateObjective(objective).ifPresent(issues::add);
        }
        return issues;
    }

    /**
     * Returns only the first problem, checking id, then amount, then target; "*" is accepted as
     * the target for every type.
     */
    public static Optional<String> validateObjective(ContractObjective objective) {
        if (!validId(objective.id())) {
            return Optional.of("Invalid objective id: " + objective.id());
        }
        if (objective.amount() <= 0D) {
            return Optional.of("Objective amount must be positive: " + objective.id());
        }
        String target = objective.target();
        return switch (objective.type()) {
            case MINE_BLOCK, CRAFT_ITEM, COLLECT_ITEM, DELIVER_ITEM -> !target.equals("*") && !material(target)
                    ? Optional.of("Invalid material target: " + target)
                    : Optional.empty();
            case KILL_ENTITY -> !target.equals("*") && !entity(target)
                    ? Optional.of("Invalid entity target: " + target)
                    : Optional.empty();
            case KILL_PLAYER, CAPTURE_PLAYER -> !target.equals("*") && !uuid(target)
                    ? Optional.of("Invalid player target UUID: " + target)
                    : Optional.empty();
        };
    }

    private static boolean material(String raw) {
        return Material.matchMaterial(raw) != null;
    }

    private static boolean entity(String raw) {
        try {
            // EntityType constants are uppercase, so "zombie" is uppercased before lookup; an
            // unknown name makes valueOf throw.
            EntityType.valueOf(raw.toUpperCase(java.util.Locale.ROOT));
            return true;
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }

    private static boolean uuid(String raw) {
        try {
            java.util.UUID.fromString(raw);
            return true;
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }

    /**
     * The Duration return type lets this call stand as a value in the switch expression, though it
     * always throws.
     */
    private static Duration throwInvalidDuration() {
        throw new IllegalArgumentException("Duration suffix must be s, m, h, or d.");
    }
}
