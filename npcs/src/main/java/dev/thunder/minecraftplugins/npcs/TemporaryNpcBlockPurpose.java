package dev.thunder.minecraftplugins.npcs;

/**
 * Why an NPC placed a temporary block: a bridge support, a solid catch pad or a water catch below
 * a drop.
 */
enum TemporaryNpcBlockPurpose {
    BRIDGE,
    DROP_SOLID,
    DROP_WATER
}
