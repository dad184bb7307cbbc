package dev.thunder.minecraftplugins.stormquests;

import java.util.Locale;
import java.util.Optional;

/**
 * What a quest objective counts. Vanilla actions first, then the sibling-plugin actions, then the
 * NPC and generated runtime objectives.
 */
public enum ObjectiveType {
    KILL_ENTITY,
    MINE_BLOCK,
    PLACE_BLOCK,
    CRAFT_ITEM,
    COLLECT_ITEM,
    DELIVER_ITEM,
    TRAVEL_DISTANCE,
    VISIT_BIOME,
    VISIT_WORLD,
    STORMMMO_XP_GAIN,
    STORMMMO_LEVEL_REACH,
    ACCOLADES_PROTECTION,
    ACCOLADES_SAVE,
    ACCOLADES_SHARPSHOOTER,
    ACCOLADES_SHUTDOWN,
    ACCOLADES_HOT_STREAK,
    ACCOLADES_AVENGER,
    TEAMWORK_COOPERATION,
    ALIGNMENT_ACTION,
    STORMECONOMY_ACTION,
    STORMDISGUISES_ACTION,
    STORMFACTIONS_ACTION,
    BLOCKLEDGER_ACTION,
    STORMCONTRACTS_ACTION,
    THREATMETER_LEVEL_REACH,
    COMMANDFOUNDRY_ACTION,
    NPC_INTERACT,
    NPC_ESCORT,
    NPC_DELIVER_ITEM,
    VISIT_LOCATION,
    SEARCH_CONTAINER,
    QUEST_ITEM,
    EXTERNAL_PROGRESS;

    /**
     * Case-insensitive, so storage's "KILL_ENTITY" and an admin's "kill_entity" both parse. Null,
     * blank and unknown names give empty.
     */
    public static Optional<ObjectiveType> parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        try {
            return Optional.of(valueOf(raw.trim().toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }
}
