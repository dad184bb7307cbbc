package dev.thunder.minecraftplugins.accolades;

import java.util.List;

public final class VictimListFormatter {
    private VictimListFormatter() {
    }

    /**
     * An empty list gives "". A limit below 1 is treated as 1.
     */
    public static String format(List<String> names, int maxDisplayedNames) {
        if (names.isEmpty()) {
            return "";
        }
        int displayedNameCount = Math.max(1, Math.min(maxDisplayedNames, names.size()));
        // For example, five names with a limit of 3 give "A, B, C, and 2 others".
        if (displayedNameCount < names.size()) {
            int hiddenCount = names.size() - displayedNameCount;
            if (displayedNameCount == 1) {
                // With only one name shown there is no comma, as in "A and 4 others".
                return names.getFirst() + " and " + hiddenCount + " others";
            }
            return String.join(", ", names.subList(0, displayedNameCount)) + ", and " + hiddenCount + " others";
        }
        return join(names);
    }

    private static String join(List<String> names) {
        if (names.size() == 1) {
            return names.getFirst();
        }
        if (names.size() == 2) {
            return names.getFirst() + " and " + names.get(1);
        }

        // Three or more names use a serial comma, as in "A, B, and C".
        StringBuilder message = new StringBuilder();
        for (int index = 0; index < names.size(); index++) {
            if (index > 0) {
                message.append(", ");
            }
            if (index == names.size() - 1) {
                message.append("and ");
            }
            message.append(names.get(index));
        }
        return message.toString();
    }
}
