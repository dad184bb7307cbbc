/*
 * Builds the two quest definitions offered by each village role, and derives a player's favor with
 * a village from their quest states. questsFor yields a stage-1 local quest (speak to the role's
 * NPC, then deliver items) and a stage-2 referral quest that requires stage 1 and sends the player
 * on to another target. Ids and NPC targets come from VillageQuestIds, which lets favorFor
 * recognise a village's quests by the hash embedded in each id. Rewards grow with the stage and
 * with the role's minimumFavor, and sameQuest compares generated definitions field by field.
 */
package dev.thunder.minecraftplugins.stormquests;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

final class VillageQuestContent {
    private VillageQuestContent() {
    }

    /**
     * The list always holds the local quest first and the referral quest second; an empty
     * referralTarget makes the referral objective point back at the role's own NPC.
     */
    static List<QuestDefinition> questsFor(
            String villageId,
            String villageName,
            VillageQuestRole role,
            Optional<String> referralTarget
    ) {
        List<QuestDefinition> quests = new ArrayList<>();
        quests.add(localQuest(villageId, villageName, role));
        quests.add(referralQuest(villageId, villageName, role, referralTarget));
        return quests;
    }

    /**
     * Favor is the number of COMPLETED states whose id parses as a generated quest id carrying
     * this village's hash. Ids that do not parse add nothing, so hand-written quests never count,
     * and any status other than COMPLETED is skipped.
     */
    static int favorFor(Iterable<PlayerQuestState> states, String villageId) {
        String hash = VillageQuestIds.villageHash(villageId);
        int completed = 0;
        for (PlayerQuestState state : states) {
            Optional<VillageQuestIds.GeneratedQuestId> parsed = VillageQuestIds.parseQuestId(state.questId());
            if (parsed.isPresent()
                    && parsed.orElseThrow().villageHash().equals(hash)
                    && state.status() == QuestStatus.COMPLETED) {
                completed++;
            }
        }
        return completed;
    }

    /**
     * Thresholds: 0 or less is New, 1 to 3 Helpful, 4 to 7 Known, 8 to 11 Trusted, 12 and above
     * Champion; a favor of 9, for example, gives Trusted.
     */
    static String favorRank(int favor) {
        if (favor >= 12) {
            return "Champion";
        }
        if (favor >= 8) {
            return "Trusted";
        }
        if (favor >= 4) {
            return "Known";
        }
        return favor >= 1 ? "Helpful" : "New";
    }

    /**
     * Returns false when either argument is null, including when both are. Doubles go through
     * Double.compare, so two NaN values count as equal, while 0.0 and -0.0 count as different.
     * Objectives must match pairwise in the same order; the loop below is reached only once the
     * sizes are known to be equal.
     */
    static boolean sameQuest(QuestDefinition first, QuestDefinition second) {
        if (first == null || second == null
                || !first.id().equals(second.id())
                || !first.displayName().equals(second.displayName())
                || !first.description().equals(second.description())
                || first.enabled() != second.enabled()
                || first.repeatable() != second.repeatable()
                || first.cooldownMillis() != second.cooldownMillis()
                || first.partySharing() != second.partySharing()
                || Double.compare(first.partyShareRange(), second.partyShareRange()) != 0
                || !first.requiredCompletedQuests().equals(second.requiredCompletedQuests())
                || !first.rewards().commands().equals(second.rewards().commands())
                || first.rewards().moneyMinor() != second.rewards().moneyMinor()
                || first.rewards().questPoints() != second.rewards().questPoints()
                || !first.rewards().mmoSkill().equals(second.rewards().mmoSkill())
                || Double.compare(first.rewards().mmoXp(), second.rewards().mmoXp()) != 0
                || !first.rewards().alignmentAction().equals(second.rewards().alignmentAction())
                || first.rewards().alignmentUseCooldown() != second.rewards().alignmentUseCooldown()
                || first.objectives().size() != second.objectives().size()) {
            return false;
        }
        for (int index = 0; index < first.objectives().size(); index++) {
            QuestObjective left = first.objectives().get(index);
            QuestObjective right = second.objectives().get(index);
            if (!left.id().equals(right.id())
                    || left.type() != right.type()
                    || !left.target().equals(right.target())
                    || Double.compare(left.amount(), right.amount()) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps group names to amounts for each role; Map.of returns an immutable map. The switch
     * expression has no default branch, so adding a role to VillageQuestRole fails to compile
     * until a case is added here.
     */
    static Map<String, Integer> benefitGroups(VillageQuestRole role) {
        return switch (role) {
            case ADMINISTRATOR -> Map.of("misc", 10);
            case FARMER, COOK -> Map.of("crop", 12, "wood", 4);
            case WARRIOR, ARCHER -> Map.of("misc", 4, "wood", 8);
            case BUILDER -> Map.of("stone", 16, "wood", 8);
            case TRADER -> Map.of("misc", 12);
            case HEALER -> Map.of("crop", 8, "glass", 4);
        };
    }

    /**
     * For FARMER, the delivery objective's target is the NPC target plus ":wheat_seeds", with an
     * amount of 12.
     */
    private static QuestDefinition localQuest(String villageId, String villageName, VillageQuestRole role) {
        String target = VillageQuestIds.npcTarget(villageId, role);
        QuestDefinition quest = base(VillageQuestIds.questId(villageId, role, 1),
                role.displayName() + " Work: " + villageName,
                "Help the " + role.displayName().toLowerCase(Locale.ROOT) + " with a local need in " + villageName + ".");
        quest.objectives().add(new QuestObjective("speak", ObjectiveType.NPC_INTERACT, target, 1D));
        quest.objectives().add(new QuestObjective("deliver", ObjectiveType.NPC_DELIVER_ITEM,
                target + ":" + role.deliveryMaterial(), localDeliveryAmount(role)));
        reward(quest, role, 1);
        return quest;
    }

    /**
     * Stage 2 is made dependent on the stage-1 id of the same village and role. Its first
     * objective returns the player to the role's NPC before the referral.
     */
    private static QuestDefinition referralQuest(String villageId, String villageName, VillageQuestRole role,
            Optional<String> referralTarget) {
        String target = VillageQuestIds.npcTarget(villageId, role);
        QuestDefinition quest = base(VillageQuestIds.questId(villageId, role, 2),
                role.displayName() + " Chain: " + villageName,
                "Follow up with another specialist after helping the " + role.displayName().toLowerCase(Locale.ROOT)
                        + " in " + villageName + ".");
        quest.addRequiredCompletedQuest(VillageQuestIds.questId(villageId, role, 1));
        quest.objectives().add(new QuestObjective("report", ObjectiveType.NPC_INTERACT, target, 1D));
        quest.objectives().add(new QuestObjective("refer", ObjectiveType.NPC_INTERACT,
                referralTarget.orElse(target), 1D));
        reward(quest, role, 2);
        return quest;
    }

    /**
     * Every generated quest starts enabled, non-repeatable, with no cooldown and without party
     * sharing; callers add objectives and rewards afterwards.
     */
    private static QuestDefinition base(String id, String displayName, String description) {
        QuestDefinition quest = new QuestDefinition(id, displayName);
        quest.setDescription(description);
        quest.setEnabled(true);
        quest.setRepeatable(false);
        quest.setCooldownMillis(0L);
        quest.setPartySharing(false);
        return quest;
    }

    /**
     * Worked example for TRADER (minimumFavor 3) at stage 2: quest points are 2+2+3=7, money is
     * 25+30+30=85 minor units, and MMO XP is 8+8+6=22. Only the quest-point formula clamps a
     * negative minimumFavor to zero.
     */
    private static void reward(QuestDefinition quest, VillageQuestRole role, int stage) {
        quest.rewards().setQuestPoints(2 + stage + Math.max(0, role.minimumFavor()));
        quest.rewards().setMoneyMinor(25 + stage * 15 + role.minimumFavor() * 10);
        quest.rewards().setMmoSkill(roleMmoSkill(role));
        quest.rewards().setMmoXp(8D + stage * 4D + role.minimumFavor() * 2D);
    }

    /**
     * Each role maps to one skill name, and several roles share a skill; an exhaustive switch with
     * no default, so a new role needs a case here.
     */
    private static String roleMmoSkill(VillageQuestRole role) {
        return switch (role) {
            case ADMINISTRATOR, TRADER -> "repair";
            case FARMER, COOK, HEALER -> "herbalism";
            case WARRIOR -> "swords";
            case ARCHER -> "archery";
            case BUILDER -> "mining";
        };
    }

    /**
     * Sets how many items the stage-1 delivery objective asks for.
     */
    private static double localDeliveryAmount(VillageQuestRole role) {
        return switch (role) {
            case ADMINISTRATOR, HEALER -> 4D;
            case FARMER, COOK -> 12D;
            case WARRIOR, ARCHER, TRADER -> 6D;
            case BUILDER -> 16D;
        };
    }
}
