/*
 * Keeps a bounded list of journal quest ids, normalized through QuestValidation. recordQuest edits
 * the caller's list in place, while normalizedCopy builds a new deduplicated, valid and capped
 * list.
 */
package dev.thunder.minecraftplugins.stormquests;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

final class QuestJournalSlots {
    private QuestJournalSlots() {
    }

    /**
     * Succeeds when the id is already present, when it is appended under maxSlots, or when it
     * replaces the first id isActive rejects. It returns false with the list unchanged when every
     * slot is active.
     */
    static boolean recordQuest(
        List<String> questIds,
        String questId,
        int maxSlots,
        Predicate<String> isActive
    ) {
        String normalized = QuestValidation.normalizeId(questId);
        if (questIds.contains(normalized)) {
            return true;
        }
        if (questIds.size() < maxSlots) {
            questIds.add(normalized);
            return true;
        }
        for (int index = 0; index < questIds.size(); index++) {
            if (!isActive.test(questIds.get(index))) {
                questIds.set(index, normalized);
                return true;
            }
        }
        return false;
    }

    static List<String> normalizedCopy(List<String> questIds, int maxSlots) {
        List<String> normalized = new ArrayList<>();
        for (String questId : questIds) {
            String value = QuestValidation.normalizeId(questId);
            if (QuestValidation.validId(value) && !normalized.contains(value)) {
                normalized.add(value);
            }
            if (normalized.size() >= maxSlots) {
                break;
            }
        }
        return normalized;
    }
}
