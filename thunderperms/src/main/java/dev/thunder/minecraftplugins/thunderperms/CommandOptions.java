/*
 * Reads trailing command arguments from startIndex into an absolute expiry and a world.
 * "world:<name>" (case-insensitive prefix) sets the world, "global" clears it, and any parsed
 * duration sets the expiry. Other arguments are ignored, and later ones override earlier ones.
 * Example: "2h" at now 1000 gives 7_201_000.
 */
package dev.thunder.minecraftplugins.thunderperms;

import java.time.Duration;
import java.util.Optional;

public record CommandOptions(long expiresAtMillis, String world) {
    public static CommandOptions parse(String[] args, int startIndex, long nowMillis) {
        long expires = 0;
        String world = "";

        for (int index = startIndex; index < args.length; index++) {
            String arg = args[index];
            if (arg.regionMatches(true, 0, "world:", 0, "world:".length())) {
                world = arg.substring("world:".length());
            } else if (arg.equalsIgnoreCase("global")) {
                world = "";
            } else {
                Optional<Duration> duration = DurationParser.parse(arg);
                if (duration.isPresent()) {
                    // A zero duration ("perm") stores 0, meaning permanent.
                    expires = duration.orElseThrow().isZero()
                            ? 0
                            : nowMillis + duration.orElseThrow().toMillis();
                }
            }
        }

        return new CommandOptions(expires, world);
    }
}
