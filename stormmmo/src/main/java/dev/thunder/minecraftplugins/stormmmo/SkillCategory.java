/*
 * Groups skills into four categories, each holding a human-readable name for display.
 */
package dev.thunder.minecraftplugins.stormmmo;

public enum SkillCategory {
    GATHERING("Gathering"),
    COMBAT("Combat"),
    UTILITY("Utility"),
    PASSIVE("Passive");

    private final String displayName;

    SkillCategory(final String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return this.displayName;
    }
}
