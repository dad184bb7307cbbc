/*
 * Static rules for quests that an outside owner registers: id validation and choosing which target
 * to credit.
 */
package dev.thunder.minecraftplugins.stormquests;

final class ExternalQuestPolicy {
    private ExternalQuestPolicy() {
    }

    // External quests must be namespaced with their owner's id as prefix.
    static boolean validExternalQuest(String owner, String questId) {
        return QuestValidation.validId(owner)
                && QuestValidation.validId(questId)
                && questId.startsWith(owner + "-");
    }

    static String externalTarget(String owner, String objectiveTarget) {
        String target = StormQuestsService.normalizeTarget(objectiveTarget);
        // A blank or wildcard target falls back to the owner's own target, e.g. owner "mine" gives
        // "mine:external".
        return !target.isBlank() && !"*".equals(target) ? target : owner + ":external";
    }
}
