package dev.thunder.minecraftplugins.teamwork;

/** Closed set of activity kinds that teamwork can score. */
public enum TeamworkActivity {
    /**
     * Each constant is scored by a configurable entry in TeamworkSettings.parseActivityScores.
     */
    GENERIC_BLOCK_BREAK,
    MINING,
    CUTTING,
    HOSTILE_HIT,
    HOSTILE_KILL,
    EXTERNAL_COOPERATION,
    ACCOLADES_PROTECTION,
    ACCOLADES_SAVE,
    ACCOLADES_AVENGER,
    PARTY_REWARD_SHARE,
    FACTION_SUPPORT
}
