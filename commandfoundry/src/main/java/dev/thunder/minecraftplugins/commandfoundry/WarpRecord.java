package dev.thunder.minecraftplugins.commandfoundry;

import java.util.Locale;

/** Named public teleport destination. */
public record WarpRecord(String name, StoredLocation location, String permission,
                         long createdMillis, long updatedMillis) {
    /** Stable key for in-memory and YAML storage. */
    public String key() { return name.toLowerCase(Locale.ROOT); }
}
