package dev.thunder.minecraftplugins.commandfoundry;

import java.util.Locale;

/** Global or world spawn location. */
public record SpawnRecord(String scope, StoredLocation location, long updatedMillis) {
    /**
     * Scope value for the server-wide spawn.
     */
    public static final String GLOBAL_SCOPE = "global";

    /** Stable key for in-memory and YAML storage. */
    public String key() { return scope.toLowerCase(Locale.ROOT); }
}
