/*
 * Lists the kinds of politics event, each with a display name, a hyphenated key and the
 * PoliticsAction that counts toward its progress. Several types share the same action. parse turns
 * text typed by a user or written in config into a type.
 */
package dev.thunder.minecraftplugins.villagepolitics;

import java.util.Locale;
import java.util.Optional;

public enum PoliticsEventType {
    SUPPLY_DRIVE("Supply Drive", "supply-drive", PoliticsAction.SUPPLY),
    DEFENSE_ALERT("Defense Alert", "defense-alert", PoliticsAction.DEFENSE),
    TRADE_CARAVAN("Trade Caravan", "trade-caravan", PoliticsAction.SUPPLY),
    BORDER_DISPUTE("Border Dispute", "border-dispute", PoliticsAction.DEFENSE),
    PEACE_TALKS("Peace Talks", "peace-talks", PoliticsAction.DIPLOMACY),
    BOUNTY_NOTICE("Bounty Notice", "bounty-notice", PoliticsAction.BOUNTY),
    FESTIVAL("Festival", "festival", PoliticsAction.QUEST),
    SABOTAGE_INVESTIGATION("Sabotage Investigation", "sabotage-investigation", PoliticsAction.REPAIR);

    private final String displayName;
    private final String key;
    private final PoliticsAction progressAction;

    PoliticsEventType(String displayName, String key, PoliticsAction progressAction) {
        this.displayName = displayName;
        this.key = key;
        this.progressAction = progressAction;
    }

    public String displayName() {
        return displayName;
    }

    public String key() {
        return key;
    }

    public PoliticsAction progressAction() {
        return progressAction;
    }

    /**
     * Input and candidates are compared after normalize, so "Trade Caravan", "trade-caravan" and
     * "TRADE_CARAVAN" all match TRADE_CARAVAN. Null, blank or unmatched text gives an empty
     * Optional rather than an exception.
     */
    public static Optional<PoliticsEventType> parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        String normalized = normalize(raw);
        for (PoliticsEventType value : values()) {
            if (normalize(value.name()).equals(normalized)
                    || normalize(value.key).equals(normalized)
                    || normalize(value.displayName).equals(normalized)) {
                return Optional.of(value);
            }
        }
        return Optional.empty();
    }

    private static String normalize(String raw) {
        // Lower-casing with Locale.ROOT keeps matching independent of the server's default locale;
        // underscores, hyphens and spaces are then dropped.
        return raw.toLowerCase(Locale.ROOT).replace("_", "").replace("-", "").replace(" ", "");
    }
}
