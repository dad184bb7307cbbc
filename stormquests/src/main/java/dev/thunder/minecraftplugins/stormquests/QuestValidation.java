/*
 * Checks quest definitions before use and turns each problem into a readable message.
 * validateQuest walks a quest's id, name, objectives, completed-quest prerequisites, both
 * cutscenes, skill requirements and reward commands, adding every issue to one list, so an empty
 * result means nothing was found. Objective targets are checked by objective type against Bukkit
 * materials and entity types, lowercase ids, or small fixed word sets. normalizeId is also what
 * other classes use to turn free text into id-shaped keys.
 */
package dev.thunder.minecraftplugins.stormquests;

import dev.thunder.minecraftplugins.stormmmo.MmoSkill;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;

public final class QuestValidation {
    /**
     * An id starts with a lowercase letter or digit followed by 1 to 48 lowercase letters, digits,
     * underscores or hyphens, so valid lengths run from 2 to 49; "a" alone fails and "iron-golem"
     * passes.
     */
    private static final Pattern ID_PATTERN = Pattern.compile("[a-z0-9][a-z0-9_-]{1,48}");

    private QuestValidation() {
    }

    public static boolean validId(String id) {
        return id != null && ID_PATTERN.matcher(id).matches();
    }

    /**
     * Trims, lowercases with the root locale and turns spaces into hyphens, so " Iron Golem "
     * becomes "iron-golem"; null gives an empty string, and other characters are kept, so the
     * result can still fail validId.
     */
    public static String normalizeId(String raw) {
        return raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT).replace(' ', '-');
    }

    /**
     * Collects every problem rather than stopping at the first, and runs the checks in a fixed
     * order, so messages appear in that order.
     */
    public static List<String> validateQuest(QuestDefinition quest, StormQuestsSettings settings) {
        List<String> issues = new ArrayList<>();
        if (!validId(quest.id())) {
            issues.add("Invalid quest id.");
        }
        if (quest.displayName().isBlank()) {
            issues.add("Display name is blank.");
        }
        if (quest.objectives().isEmpty()) {
            issues.add("Quest needs at least one objective.");
        }
        // Each objective adds at most one message, its first failing check.
        for (QuestObjective objective : quest.objectives()) {
            validateObjective(objective).ifPresent(issues::add);
        }
        validateCompletedQuestRequirements(quest).forEach(issues::add);
        validateCutscene(quest.acceptCutscene(), "accept").ifPresent(issues::add);
        validateCutscene(quest.completeCutscene(), "complete").ifPresent(issues::add);
        validateMmoRequirements(quest).forEach(issues::add);
        validateCommands(quest.rewards().commands(), settings).forEach(issues::add);
        return issues;
    }

    /**
     * Returns only the first failing check: id, then a positive amount, then the target rule for
     * the objective's type; most types also accept "*" as a wildcard target.
     */
    public static Optional<String> validateObjective(QuestObjective objective) {
        if (!validId(objective.id())) {
            return Optional.of("Invalid objective id: " + objective.id());
        }
        if (objective.amount() <= 0) {
            return Optional.of("Objective amount must be positive: " + objective.id());
        }
        String target = objective.target();
        return switch (objective.type()) {
            case KILL_ENTITY -> target.equals("*") || entity(target) ? Optional.empty() : Optional.of("Invalid entity target: " + target);
            case MINE_BLOCK, PLACE_BLOCK, CRAFT_ITEM, COLLECT_ITEM, DELIVER_ITEM ->
                target.equals("*") || material(target) ? Optional.empty() : Optional.of("Invalid material target: " + target);
            case NPC_INTERACT, NPC_ESCORT -> validId(target) ? Optional.empty() : Optional.of("Invalid NPC target: " + target);
            case NPC_DELIVER_ITEM -> validNpcDeliveryTarget(target)
                ? Optional.empty() : Optional.of("Invalid NPC delivery target: " + target);
            case VISIT_LOCATION, SEARCH_CONTAINER, QUEST_ITEM -> target.equals("*") || validId(target)
                ? Optional.empty() : Optional.of("Invalid quest runtime target: " + target);
            case BLOCKLEDGER_ACTION -> target.equals("*") || validId(target)
                ? Optional.empty() : Optional.of("Invalid BlockLedger target: " + target);
            case STORMDISGUISES_ACTION -> stormDisguisesTarget(target)
                ? Optional.empty() : Optional.of("Invalid StormDisguises target: " + target);
            case STORMCONTRACTS_ACTION -> target.equals("*") || validId(target)
                ? Optional.empty() : Optional.of("Invalid StormContracts target: " + target);
            case THREATMETER_LEVEL_REACH -> target.equals("*") || threatMeterLevel(target)
                ? Optional.empty() : Optional.of("Invalid ThreatMeter level target: " + target);
            case COMMANDFOUNDRY_ACTION -> target.equals("*") || validId(target)
                ? Optional.empty() : Optional.of("Invalid CommandFoundry target: " + target);
            // Types not listed, such as the accolade and alignment types, get no target check.
            default -> Optional.empty();
        };
    }

    /**
     * Each command the settings report as blocked yields one message, with the command passed
     * through SensitiveTextRedactor first.
     */
    public static List<String> validateCommands(List<String> commands, StormQuestsSettings settings) {
        List<String> issues = new ArrayList<>();
        for (String command : commands) {
            if (settings.blockedRewardCommand(command)) {
                issues.add("Blocked reward command: " + SensitiveTextRedactor.redact(command));
            }
        }
        return issues;
    }

    private static Optional<String> validateCutscene(QuestCutscene cutscene, String phase) {
        if (!cutscene.enabled()) {
            return Optional.empty();
        }
        // An enabled cutscene must carry at least one of title, subtitle or sound, and a sound
        // that is set must also resolve to a playable key.
        if (cutscene.title().isBlank() && cutscene.subtitle().isBlank() && cutscene.sound().isBlank()) {
            return Optional.of("Enabled " + phase + " cutscene has no title, subtitle, or sound.");
        }
        if (!cutscene.sound().isBlank() && !sound(cutscene.sound())) {
            return Optional.of("Invalid " + phase + " cutscene sound: " + cutscene.sound());
        }
        return Optional.empty();
    }

    private static List<String> validateMmoRequirements(QuestDefinition quest) {
        List<String> issues = new ArrayList<>();
        // One entry can add two messages, one for an unknown skill name and one for a level of
        // zero or less.
        for (Map.Entry<String, Integer> requirement : quest.mmoSkillRequirements().entrySet()) {
            if (MmoSkill.parse(requirement.getKey()).isEmpty()) {
                issues.add("Invalid StormMMO skill requirement: " + requirement.getKey());
            }
            if (requirement.getValue() <= 0) {
                issues.add("StormMMO skill requirement must be positive: " + requirement.getKey());
            }
        }
        return issues;
    }

    private static List<String> validateCompletedQuestRequirements(QuestDefinition quest) {
        List<String> issues = new ArrayList<>();
        for (String requiredQuest : quest.requiredCompletedQuests()) {
            if (!validId(requiredQuest)) {
                issues.add("Invalid completed quest requirement: " + requiredQuest);
            }
            // An id that is both malformed and equal to the quest's own id yields both messages.
            if (requiredQuest.equals(quest.id())) {
                issues.add("Quest cannot require itself: " + requiredQuest);
            }
        }
        return issues;
    }

    private static boolean material(String raw) {
        return Material.matchMaterial(raw) != null;
    }

    private static boolean validNpcDeliveryTarget(String raw) {
        if (raw == null || raw.isBlank()) {
            return false;
        }
        // The -1 limit keeps trailing empty pieces, so "baker:bread" gives npc id "baker" and
        // material "bread", while anything without exactly one colon fails.
        String[] parts = raw.split(":", -1);
        return parts.length == 2 && validId(parts[0]) && material(parts[1]);
    }

    private static boolean stormDisguisesTarget(String target) {
        // Accepted forms are "*", "apply", "clear", "profile:<id>", "clear:profile:<id>",
        // "apply:<type>" or "clear:<type>" with type block, item or entity, and triples like
        // "apply:block:stone" whose last part is a material or entity name; "clear:profile" alone
        // reaches the two-part branch and fails.
        if (target.equals("*") || target.equals("apply") || target.equals("clear")) {
            return true;
        }
        String[] parts = target.split(":", -1);
        if (parts.length == 2 && parts[0].equals("profile")) {
            return validId(parts[1]);
        }
        if (parts.length == 3 && parts[0].equals("clear") && parts[1].equals("profile")) {
            return validId(parts[2]);
        }
        if (parts.length == 2 && (parts[0].equals("apply") || parts[0].equals("clear"))) {
            return disguiseType(parts[1]);
        }
        if (parts.length == 3 && (parts[0].equals("apply") || parts[0].equals("clear"))) {
            return switch (parts[1]) {
                case "block", "item" -> material(parts[2]);
                case "entity" -> entity(parts[2]);
                default -> false;
            };
        }
        return false;
    }

    private static boolean disguiseType(String target) {
        return target.equals("block") || target.equals("item") || target.equals("entity");
    }

    private static boolean entity(String raw) {
        try {
            // Upper-casing lets "zombie" match ZOMBIE; valueOf throws for unknown names, which
            // becomes false.
            EntityType.valueOf(raw.toUpperCase(Locale.ROOT));
            return true;
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }

    private static boolean sound(String raw) {
        return QuestSoundKeys.playableSoundKey(raw).isPresent();
    }

    private static boolean threatMeterLevel(String raw) {
        // Only these exact lowercase words match, so "High" is rejected.
        return raw.equals("safe")
            || raw.equals("low")
            || raw.equals("moderate")
            || raw.equals("high")
            || raw.equals("extreme");
    }
}
