/*
 * Holds one quest objective (a type, a target and a required amount), tests incoming events
 * against it and builds the text shown to players. Targets pass through normalizeTarget in both
 * the constructor and setTarget, so matches and the exact-key switches in the text helpers only
 * ever see trimmed, lower-cased strings or "*". describe switches on the type and passes the
 * target to a per-integration helper; most helpers map a few fixed keys to set phrases and
 * otherwise fall back to friendlyTarget's title-cased form. The id is set once, while type, target
 * and amount stay changeable through setters.
 */
package dev.thunder.minecraftplugins.stormquests;

import java.util.Locale;
import java.util.Optional;

public final class QuestObjective {
    private final String id;
    private ObjectiveType type;
    /**
     * Never null, because normalizeTarget maps null or blank input to "*"; for example " Zombie "
     * is stored as "zombie".
     */
    private String target;
    private double amount;

    public QuestObjective(String id, ObjectiveType type, String target, double amount) {
        // The id goes through QuestValidation.normalizeId once and has no setter, so it cannot
        // change after construction.
        this.id = QuestValidation.normalizeId(id);
        this.type = type;
        this.target = normalizeTarget(target);
        this.amount = amount;
    }

    public String id() {
        return id;
    }

    public ObjectiveType type() {
        return type;
    }

    public void setType(ObjectiveType type) {
        this.type = type;
    }

    public String target() {
        return target;
    }

    public void setTarget(String target) {
        this.target = normalizeTarget(target);
    }

    public double amount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public boolean matches(ObjectiveType eventType, String eventTarget) {
        // Needs the same type and either a wildcard target or an exact match after the event
        // target gets the same normalization, so "ZOMBIE" matches a stored "zombie"; a null or
        // blank event target normalizes to "*" and so satisfies only objectives whose stored
        // target is already "*".
        return type == eventType && (target.equals("*") || target.equals(normalizeTarget(eventTarget)));
    }

    public String describe() {
        // The switch expression has no default, so it must name every ObjectiveType constant;
        // adding a constant without a case here stops compilation.
        return switch (type) {
            case KILL_ENTITY -> "Defeat " + friendlyTarget(target) + " x" + trim(amount);
            case MINE_BLOCK -> "Mine " + friendlyTarget(target) + " x" + trim(amount);
            case PLACE_BLOCK -> "Place " + friendlyTarget(target) + " x" + trim(amount);
            case CRAFT_ITEM -> "Craft " + friendlyTarget(target) + " x" + trim(amount);
            case COLLECT_ITEM -> "Collect " + friendlyTarget(target) + " x" + trim(amount);
            case DELIVER_ITEM -> "Deliver " + friendlyTarget(target) + " x" + trim(amount);
            // The target is ignored here and only the amount is read, e.g. amount 250.0 gives
            // "Travel 250 blocks"; the visit, NPC talk and escort, location, search and quest item
            // lines print no count at all.
            case TRAVEL_DISTANCE -> "Travel " + trim(amount) + " blocks";
            case VISIT_BIOME -> "Visit " + friendlyTarget(target);
            case VISIT_WORLD -> "Visit " + friendlyTarget(target);
            case STORMMMO_XP_GAIN -> "Earn " + trim(amount) + " StormMMO XP";
            case STORMMMO_LEVEL_REACH -> "Reach StormMMO level " + trim(amount);
            case ACCOLADES_PROTECTION -> "Protect an ally x" + trim(amount);
            case ACCOLADES_SAVE -> "Save an ally x" + trim(amount);
            case ACCOLADES_SHARPSHOOTER -> "Land sharpshooter kills x" + trim(amount);
            case ACCOLADES_SHUTDOWN -> "Shut down killstreaks x" + trim(amount);
            case ACCOLADES_HOT_STREAK -> "Reach hot streaks x" + trim(amount);
            case ACCOLADES_AVENGER -> "Avenge players x" + trim(amount);
            case TEAMWORK_COOPERATION -> "Help trusted teammates x" + trim(amount);
            case ALIGNMENT_ACTION -> "Perform " + friendlyTarget(target) + " x" + trim(amount);
            case STORMECONOMY_ACTION -> stormEconomyText(target) + " x" + trim(amount);
            case STORMDISGUISES_ACTION -> stormDisguisesText(target) + " x" + trim(amount);
            case STORMFACTIONS_ACTION -> "Support your faction: " + friendlyTarget(target) + " x" + trim(amount);
            case BLOCKLEDGER_ACTION -> blockLedgerText(target) + " x" + trim(amount);
            case STORMCONTRACTS_ACTION -> stormContractsText(target) + " x" + trim(amount);
            case THREATMETER_LEVEL_REACH -> threatMeterText(target) + " x" + trim(amount);
            case COMMANDFOUNDRY_ACTION -> commandFoundryText(target) + " x" + trim(amount);
            case NPC_INTERACT -> "Speak with " + npcName(target);
            case NPC_ESCORT -> "Escort " + npcName(target);
            case NPC_DELIVER_ITEM -> npcDeliveryText(target) + " x" + trim(amount);
            case VISIT_LOCATION -> "Travel to " + friendlyTarget(target);
            case SEARCH_CONTAINER -> "Search " + friendlyTarget(target);
            case QUEST_ITEM -> "Recover " + friendlyTarget(target);
            case EXTERNAL_PROGRESS -> "Help " + friendlyTarget(target) + " x" + trim(amount);
        };
    }

    // A blank target becomes the wildcard "*", which matches any event target.
    private static String normalizeTarget(String raw) {
        return raw == null || raw.isBlank() ? "*" : raw.trim().toLowerCase(Locale.ROOT);
    }

    // Whole numbers are printed without a decimal part.
    private static String trim(double value) {
        // Math.rint returns the nearest whole number as a double, so equality means there is no
        // fraction: 3.0 prints "3" while 2.5 prints "2.5".
        if (value == Math.rint(value)) {
            return Long.toString((long) value);
        }
        return Double.toString(value);
    }

    // Expects "npc:item".
    private static String npcDeliveryText(String raw) {
        // The -1 limit keeps trailing empty fields, so "smith:" gives two parts and an item of
        // "Objective", while "smith" or "a:b:c" fall to the generic text.
        String[] parts = raw.split(":", -1);
        if (parts.length != 2) return "Deliver quest supplies";
        return "Deliver " + friendlyTarget(parts[1]) + " to " + npcName(parts[0]);
    }

    private static String blockLedgerText(String raw) {
        // Only the exact key "case-create" has fixed text; "case-close", for example, becomes
        // "Work BlockLedger case: Case Close".
        return switch (raw) {
            case "case-create" -> "Create a BlockLedger case";
            default -> "Work BlockLedger case: " + friendlyTarget(raw);
        };
    }

    private static String stormEconomyText(String raw) {
        return switch (raw) {
            case "pay" -> "Pay another player with StormEconomy";
            case "deposit" -> "Receive a StormEconomy deposit";
            case "withdraw" -> "Withdraw StormEconomy funds";
            case "bank-create" -> "Create a StormEconomy bank";
            case "bank-deposit" -> "Deposit StormEconomy funds to a bank";
            case "bank-withdraw" -> "Withdraw StormEconomy funds from a bank";
            case "bank-transfer" -> "Transfer StormEconomy bank funds";
            case "reward" -> "Receive a StormEconomy reward";
            // A "reward:" prefix names a particular reward, so "reward:daily-bonus" gives "Receive
            // StormEconomy reward Daily Bonus"; bare "reward" was already caught by its own case.
            default -> raw.startsWith("reward:")
                    ? "Receive StormEconomy reward " + friendlyTarget(raw.substring("reward:".length()))
                    : "Use StormEconomy: " + friendlyTarget(raw);
        };
    }

    private static String stormDisguisesText(String raw) {
        String[] parts = raw.split(":", -1);
        // Tested before the general three-part rule, which would otherwise read "clear:profile:x"
        // as clearing a "Profile" disguise "X".
        if (parts.length == 3 && parts[0].equals("clear") && parts[1].equals("profile")) {
            return "Clear StormDisguises profile " + friendlyTarget(parts[2]);
        }
        // Using >= 3 lets fields after the third be ignored, e.g. "apply:mob:zombie:baby" prints
        // "Use StormDisguises Mob disguise Zombie".
        if (parts.length >= 3 && (parts[0].equals("apply") || parts[0].equals("clear"))) {
            return (parts[0].equals("apply") ? "Use" : "Clear") + " StormDisguises " + friendlyTarget(parts[1])
                    + " disguise " + friendlyTarget(parts[2]);
        }
        if (parts.length == 2 && parts[0].equals("profile")) {
            return "Use StormDisguises profile " + friendlyTarget(parts[1]);
        }
        // Two-part apply or clear names only a category, e.g. "apply:mob" gives "Use
        // StormDisguises Mob disguise", while "profile:knight" is handled just above.
        if (parts.length == 2 && (parts[0].equals("apply") || parts[0].equals("clear"))) {
            return (parts[0].equals("apply") ? "Use" : "Clear") + " StormDisguises " + friendlyTarget(parts[1]) + " disguise";
        }
        // Reached by single-word targets and by shapes the rules above reject, such as
        // "profile:a:b", which prints "Use StormDisguises: Profile A B".
        return switch (raw) {
            case "apply" -> "Use a StormDisguises disguise";
            case "clear" -> "Clear a StormDisguises disguise";
            default -> "Use StormDisguises: " + friendlyTarget(raw);
        };
    }

    private static String stormContractsText(String raw) {
        return switch (raw) {
            case "post" -> "Post a StormContracts contract";
            case "track" -> "Track a StormContracts contract";
            case "claim" -> "Submit a StormContracts claim";
            case "payout" -> "Complete paid StormContracts work";
            case "progress" -> "Make StormContracts progress";
            default -> "Work StormContracts notice: " + friendlyTarget(raw);
        };
    }

    private static String threatMeterText(String raw) {
        // "high" gives "Reach ThreatMeter High danger", and describe still appends the amount
        // after it.
        return "Reach ThreatMeter " + friendlyTarget(raw) + " danger";
    }

    private static String commandFoundryText(String raw) {
        return switch (raw) {
            case "home-set" -> "Set a CommandFoundry home";
            case "home-delete" -> "Delete a CommandFoundry home";
            case "kit-claim" -> "Claim a CommandFoundry kit";
            case "teleport-request" -> "Send a CommandFoundry teleport request";
            case "teleport-complete" -> "Complete a CommandFoundry teleport";
            case "teleport-cancel" -> "Cancel a CommandFoundry teleport";
            default -> "Use CommandFoundry: " + friendlyTarget(raw);
        };
    }

    private static String npcName(String raw) {
        // A target that VillageQuestIds.parseNpcTarget recognizes shows its role's display name;
        // otherwise every "village-" is removed before title-casing, so "village-blacksmith"
        // becomes "Blacksmith".
        Optional<VillageQuestIds.GeneratedNpcTarget> generated = VillageQuestIds.parseNpcTarget(raw);
        if (generated.isPresent()) return generated.orElseThrow().role().displayName();
        return friendlyTarget(raw.replace("village-", ""));
    }

    // Turns an id like "zombie_villager" into "Zombie Villager".
    private static String friendlyTarget(String raw) {
        // Colons, hyphens and underscores all become spaces before splitting on single spaces, and
        // empty pieces from repeated separators are skipped, so "a--b" still gives "A B"; only
        // each first letter is raised.
        String value = raw == null || raw.isBlank() || raw.equals("*") ? "objective" : raw.replace(':', ' ').replace('-', ' ').replace('_', ' ');
        String[] parts = value.split(" ");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) continue;
            if (builder.length() > 0) builder.append(' ');
            builder.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        // Covers input made only of separators, such as "::", which leaves no pieces to join.
        return builder.length() == 0 ? "Objective" : builder.toString();
    }
}
