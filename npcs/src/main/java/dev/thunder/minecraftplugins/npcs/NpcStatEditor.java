/*
 * Turns command text naming an NPC stat and a value into changes on an NpcRecord, clamping each
 * new value to a fixed range, and returns a StatUpdate carrying either the stat label and its new
 * display text or an error message. Each edit passes the NpcSettings value to the record's
 * accessor as the default, changes that number, and writes an override back, while reset words
 * clear overrides instead. Attack speed has no field of its own: it is converted to and from
 * cooldown ticks at 20 ticks per second, so attack-speed and attack-cooldown-ticks edit the same
 * override.
 */
package dev.thunder.minecraftplugins.npcs;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

final class NpcStatEditor {
    static final double MIN_MOVE_SPEED = 0.05D;
    static final double MAX_MOVE_SPEED = 4.0D;
    static final double MIN_ATTACK_DAMAGE = 0.0D;
    static final double MAX_ATTACK_DAMAGE = 100.0D;
    static final long MIN_ATTACK_COOLDOWN_TICKS = 1L;
    static final long MAX_ATTACK_COOLDOWN_TICKS = 1200L;
    /**
     * These bounds mirror the tick bounds: 1/60 attack per second gives 20 / (1/60) = 1200 ticks,
     * and 20 per second gives 1 tick.
     */
    static final double MIN_ATTACKS_PER_SECOND = 1.0D / 60.0D;
    static final double MAX_ATTACKS_PER_SECOND = 20.0D;
    /**
     * Canonical spellings, one per constant of EditableStat; each parses back to its own constant,
     * so parse accepts every entry.
     */
    private static final List<String> STAT_SELECTORS = List.of(
        "move-speed",
        "attack-damage",
        "attack-speed",
        "attack-cooldown-ticks",
        "all"
    );

    private NpcStatEditor() {
    }

    static List<String> statSelectors() {
        return STAT_SELECTORS;
    }

    static boolean isStatSelector(String value) {
        return parse(value).isPresent();
    }

    static Optional<EditableStat> parse(String value) {
        if (value == null) {
            return Optional.empty();
        }

        // After normalize, "MOVE_SPEED " becomes "move-speed" and matches; "default" and "reset"
        // are read here as the ALL stat, not as values.
        return switch (normalize(value)) {
            case "move", "speed", "movespeed", "move-speed", "movement", "movement-speed", "movement-step" -> Optional.of(EditableStat.MOVE_SPEED);
            case "damage", "attack", "attackdamage", "attack-damage" -> Optional.of(EditableStat.ATTACK_DAMAGE);
            case "attackspeed", "attack-speed", "aps" -> Optional.of(EditableStat.ATTACK_SPEED);
            case "cooldown", "attackcooldown", "attack-cooldown", "attack-cooldown-ticks" -> Optional.of(EditableStat.ATTACK_COOLDOWN_TICKS);
            case "all", "defaults", "default", "reset" -> Optional.of(EditableStat.ALL);
            default -> Optional.empty();
        };
    }

    /**
     * The reset check runs before the ALL refusal so that "all reset" clears every override, while
     * "all" with a number is rejected.
     */
    static StatUpdate apply(NpcRecord npc, NpcSettings settings, String statText, String valueText) {
        Optional<EditableStat> stat = parse(statText);
        if (stat.isEmpty()) {
            return StatUpdate.invalid("Unknown stat. Use move-speed, attack-damage, attack-speed, attack-cooldown-ticks, or all.");
        }

        // Reset words are reset, clear and default, matched after normalize, so case, underscores
        // and padding are ignored.
        if (isReset(valueText)) {
            reset(npc, stat.orElseThrow());
            // The display is built after the reset, so it shows the value now taken from settings,
            // with the default suffix.
            return StatUpdate.updated(label(stat.orElseThrow()), display(npc, settings, stat.orElseThrow()));
        }

        if (stat.orElseThrow() == EditableStat.ALL) {
            return StatUpdate.invalid("Use /npcs stats <id|name> all reset to clear all stat overrides.");
        }

        try {
            return switch (stat.orElseThrow()) {
                case MOVE_SPEED -> setMoveSpeed(npc, settings, valueText);
                case ATTACK_DAMAGE -> setAttackDamage(npc, settings, valueText);
                case ATTACK_SPEED -> setAttackSpeed(npc, settings, valueText);
                case ATTACK_COOLDOWN_TICKS -> setAttackCooldownTicks(npc, settings, valueText);
                // A switch expression over an enum must cover every constant; ALL was already
                // refused above, so this arm only keeps the switch complete.
                case ALL -> StatUpdate.invalid("Use /npcs stats <id|name> all reset to clear all stat overrides.");
            };
        } catch (NumberFormatException exception) {
            return StatUpdate.invalid("Stat values must be numbers, deltas like +0.25, or reset.");
        }
    }

    /**
     * Unlike apply, these adjusters take a ready number; each adds the delta to the current value,
     * clamps, and always writes an override, even for a delta of zero.
     */
    static void adjustMoveSpeed(NpcRecord npc, NpcSettings settings, double delta) {
        double current = npc.movementStepBlocks(settings.movementStepBlocks());
        npc.setMovementStepBlocks(clamp(current + delta, MIN_MOVE_SPEED, MAX_MOVE_SPEED));
    }

    static void adjustAttackDamage(NpcRecord npc, NpcSettings settings, double delta) {
        double current = npc.attackDamage(settings.guardAttackDamage());
        npc.setAttackDamage(clamp(current + delta, MIN_ATTACK_DAMAGE, MAX_ATTACK_DAMAGE));
    }

    static void adjustAttackSpeed(NpcRecord npc, NpcSettings settings, double delta) {
        // Example: a 10-tick cooldown is 2.0 per second; a delta of 0.5 gives 2.5, stored as
        // round(20 / 2.5) = 8 ticks.
        double current = attacksPerSecond(npc.attackCooldownTicks(defaultAttackCooldownTicks(settings)));
        double attacksPerSecond = clamp(current + delta, MIN_ATTACKS_PER_SECOND, MAX_ATTACKS_PER_SECOND);
        npc.setAttackCooldownTicks(cooldownTicksFromAttacksPerSecond(attacksPerSecond));
    }

    static void adjustAttackCooldownTicks(NpcRecord npc, NpcSettings settings, long delta) {
        long current = npc.attackCooldownTicks(defaultAttackCooldownTicks(settings));
        npc.setAttackCooldownTicks(clamp(current + delta, MIN_ATTACK_COOLDOWN_TICKS, MAX_ATTACK_COOLDOWN_TICKS));
    }

    /**
     * Cooldown ticks are not listed separately because attackSpeed already includes them.
     */
    static String summary(NpcRecord npc, NpcSettings settings) {
        return "move " + moveSpeed(npc, settings)
            + ", damage " + attackDamage(npc, settings)
            + ", speed " + attackSpeed(npc, settings);
    }

    static String moveSpeed(NpcRecord npc, NpcSettings settings) {
        return formatDecimal(npc.movementStepBlocks(settings.movementStepBlocks())) + " blocks/step"
            + overrideSuffix(npc.movementStepBlocksOverride().isPresent());
    }

    static String attackDamage(NpcRecord npc, NpcSettings settings) {
        return formatDecimal(npc.attackDamage(settings.guardAttackDamage()))
            + overrideSuffix(npc.attackDamageOverride().isPresent());
    }

    static String attackCooldown(NpcRecord npc, NpcSettings settings) {
        long ticks = npc.attackCooldownTicks(defaultAttackCooldownTicks(settings));
        return ticks + " ticks" + overrideSuffix(npc.attackCooldownTicksOverride().isPresent());
    }

    static String attackSpeed(NpcRecord npc, NpcSettings settings) {
        long ticks = npc.attackCooldownTicks(defaultAttackCooldownTicks(settings));
        return formatDecimal(attacksPerSecond(ticks))
            + "/s (" + ticks + "t cooldown)"
            + overrideSuffix(npc.attackCooldownTicksOverride().isPresent());
    }

    // One server tick lasts 50 ms.
    static long defaultAttackCooldownTicks(NpcSettings settings) {
        // Integer division floors: 1000 ms gives 20 ticks, while anything under 50 ms gives 0,
        // which is raised to 1.
        return Math.max(1L, settings.guardAttackCooldownMillis() / 50L);
    }

    private static StatUpdate setMoveSpeed(NpcRecord npc, NpcSettings settings, String valueText) {
        double current = npc.movementStepBlocks(settings.movementStepBlocks());
        // The clamp is applied after a relative delta is added, so "+10" on 3.5 stores 4.0.
        npc.setMovementStepBlocks(clamp(parseDecimal(valueText, current), MIN_MOVE_SPEED, MAX_MOVE_SPEED));
        return StatUpdate.updated(label(EditableStat.MOVE_SPEED), moveSpeed(npc, settings));
    }

    private static StatUpdate setAttackDamage(NpcRecord npc, NpcSettings settings, String valueText) {
        double current = npc.attackDamage(settings.guardAttackDamage());
        npc.setAttackDamage(clamp(parseDecimal(valueText, current), MIN_ATTACK_DAMAGE, MAX_ATTACK_DAMAGE));
        return StatUpdate.updated(label(EditableStat.ATTACK_DAMAGE), attackDamage(npc, settings));
    }

    private static StatUpdate setAttackSpeed(NpcRecord npc, NpcSettings settings, String valueText) {
        long currentTicks = npc.attackCooldownTicks(defaultAttackCooldownTicks(settings));
        double current = attacksPerSecond(currentTicks);
        // Ticks are whole numbers, so the stored speed can differ from the one asked for: "+1" on
        // 10 ticks asks for 3.0 per second, stores round(6.67) = 7 ticks, and then displays 20 / 7
        // as 2.86/s.
        double attacksPerSecond = clamp(parseDecimal(valueText, current), MIN_ATTACKS_PER_SECOND, MAX_ATTACKS_PER_SECOND);
        npc.setAttackCooldownTicks(cooldownTicksFromAttacksPerSecond(attacksPerSecond));
        return StatUpdate.updated(label(EditableStat.ATTACK_SPEED), attackSpeed(npc, settings));
    }

    private static StatUpdate setAttackCooldownTicks(NpcRecord npc, NpcSettings settings, String valueText) {
        long current = npc.attackCooldownTicks(defaultAttackCooldownTicks(settings));
        // Fractional input is rounded before clamping, so "12.6" stores 13 ticks and "0" stores 1.
        npc.setAttackCooldownTicks(clamp(Math.round(parseDecimal(valueText, current)), MIN_ATTACK_COOLDOWN_TICKS, MAX_ATTACK_COOLDOWN_TICKS));
        return StatUpdate.updated(label(EditableStat.ATTACK_COOLDOWN_TICKS), attackCooldown(npc, settings));
    }

    private static void reset(NpcRecord npc, EditableStat stat) {
        switch (stat) {
            case MOVE_SPEED -> npc.clearMovementStepBlocks();
            case ATTACK_DAMAGE -> npc.clearAttackDamage();
            // Both stats share one cooldown override, so resetting either one clears the other as
            // well.
            case ATTACK_SPEED, ATTACK_COOLDOWN_TICKS -> npc.clearAttackCooldownTicks();
            case ALL -> npc.clearStatOverrides();
        }
    }

    private static String display(NpcRecord npc, NpcSettings settings, EditableStat stat) {
        return switch (stat) {
            case MOVE_SPEED -> moveSpeed(npc, settings);
            case ATTACK_DAMAGE -> attackDamage(npc, settings);
            case ATTACK_SPEED -> attackSpeed(npc, settings);
            case ATTACK_COOLDOWN_TICKS -> attackCooldown(npc, settings);
            case ALL -> summary(npc, settings);
        };
    }

    private static String label(EditableStat stat) {
        return switch (stat) {
            case MOVE_SPEED -> "move-speed";
            case ATTACK_DAMAGE -> "attack-damage";
            case ATTACK_SPEED -> "attack-speed";
            case ATTACK_COOLDOWN_TICKS -> "attack-cooldown-ticks";
            case ALL -> "all";
        };
    }

    private static boolean isReset(String valueText) {
        String normalized = normalize(valueText);
        return normalized.equals("reset") || normalized.equals("clear") || normalized.equals("default");
    }

    // A leading sign makes the value a delta relative to the current value.
    private static double parseDecimal(String valueText, double current) {
        // NaN would pass every clamp unchanged, so it is refused like any other non-number.
        if (Double.isNaN(Double.parseDouble(valueText))) {
            throw new NumberFormatException(valueText);
        }
        // A leading sign makes the value relative, so "-0.5" on 2.0 gives 1.5 and a negative
        // absolute value cannot be entered. A lone "+" or "-" throws NumberFormatException above,
        // which apply reports as invalid input.
        if ((valueText.startsWith("+") || valueText.startsWith("-")) && valueText.length() > 1) {
            // The sum is not bounded here; every caller clamps it afterwards.
            return current + Double.parseDouble(valueText);
        }
        return Double.parseDouble(valueText);
    }

    private static double attacksPerSecond(long cooldownTicks) {
        // The guard keeps the divisor at least 1, so a zero or negative tick count yields 20 per
        // second instead of dividing by zero.
        return 20.0D / Math.max(1L, cooldownTicks);
    }

    private static long cooldownTicksFromAttacksPerSecond(double attacksPerSecond) {
        // Callers clamp attacksPerSecond to at least 1/60 first, so the divisor is never zero and
        // the quotient stays within 1 to 1200 before this clamp.
        return clamp(Math.round(20.0D / attacksPerSecond), MIN_ATTACK_COOLDOWN_TICKS, MAX_ATTACK_COOLDOWN_TICKS);
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static long clamp(long value, long minimum, long maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static String overrideSuffix(boolean overridden) {
        return overridden ? " override" : " default";
    }

    private static String formatDecimal(double value) {
        // Whole values print without decimals, so 3.0 shows as "3" while 2.857 shows as "2.86";
        // Locale.ROOT keeps the decimal point a dot in any server locale.
        if (Math.rint(value) == value) {
            return Long.toString(Math.round(value));
        }
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static String normalize(String value) {
        // Null becomes an empty string, which matches no selector or reset word, so callers need
        // no separate null check.
        return value == null ? "" : value.toLowerCase(Locale.ROOT).replace("_", "-").trim();
    }

    /**
     * ALL is a selector only for resetting; it has no value of its own to set.
     */
    enum EditableStat {
        MOVE_SPEED,
        ATTACK_DAMAGE,
        ATTACK_SPEED,
        ATTACK_COOLDOWN_TICKS,
        ALL
    }

    /**
     * A successful update carries setting and value with an empty error, and a failed one carries
     * only the error with empty setting and value, so callers branch on success.
     */
    record StatUpdate(boolean success, String setting, String value, String error) {
        static StatUpdate updated(String setting, String value) {
            return new StatUpdate(true, setting, value, "");
        }

        static StatUpdate invalid(String error) {
            return new StatUpdate(false, "", "", error);
        }
    }
}
