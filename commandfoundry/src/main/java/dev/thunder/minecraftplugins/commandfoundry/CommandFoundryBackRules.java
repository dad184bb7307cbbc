/*
 * Decides whether /back records a teleport origin and whether a return should go to spawn instead.
 * Both decisions rest only on which worlds the teleport settings mark as ignored.
 */
package dev.thunder.minecraftplugins.commandfoundry;

/**
 * Shared policy rules for where CommandFoundry should record and route /back.
 */
final class CommandFoundryBackRules {
    private CommandFoundryBackRules() {
    }

    /**
     * A null settings object means no world is treated as ignored.
     */
    static boolean ignoredBackWorld(CommandFoundrySettings.Teleports teleports, String worldName) {
        return teleports != null && teleports.ignoredBackWorld(worldName);
    }

    static boolean shouldRecordOrigin(CommandFoundrySettings.Teleports teleports, String originWorld) {
        return !ignoredBackWorld(teleports, originWorld);
    }

    /**
     * Spawn is used when the destination world is ignored, or when the destination is unsafe and
     * the player stands in an ignored world. For example, an unsafe target reached from an ignored
     * world goes to spawn, but the same target reached from a normal world does not.
     */
    static boolean shouldUseSpawnFallback(CommandFoundrySettings.Teleports teleports,
                                          String currentWorld,
                                          String destinationWorld,
                                          boolean destinationSafe) {
        return ignoredBackWorld(teleports, destinationWorld)
                || (!destinationSafe && ignoredBackWorld(teleports, currentWorld));
    }
}
