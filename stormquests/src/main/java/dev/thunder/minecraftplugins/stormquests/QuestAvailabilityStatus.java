/*
 * Quest availability states, each with an ampersand color-coded label and a sort rank from
 * AVAILABLE at 0 to COMPLETED at 4.
 */
package dev.thunder.minecraftplugins.stormquests;

public enum QuestAvailabilityStatus {
    AVAILABLE("&aAvailable", 0),
    ACTIVE("&eActive", 1),
    COOLDOWN("&6Cooldown", 2),
    LOCKED("&cLocked", 3),
    COMPLETED("&7Completed", 4);

    private final String coloredLabel;
    /**
     * Explicit ranks for ordering lists, matching declaration order.
     */
    private final int sortOrder;

    QuestAvailabilityStatus(final String coloredLabel,
                            final int sortOrder) {
        this.coloredLabel = coloredLabel;
        this.sortOrder = sortOrder;
    }

    public String coloredLabel() {
        return coloredLabel;
    }

    public int sortOrder() {
        return sortOrder;
    }
}
