/*
 * A named jail location; key() lowercases the name for case-insensitive lookup.
 */
package dev.thunder.minecraftplugins.commandfoundry;

import java.util.Locale;

public record JailRecord(String name, StoredLocation location, long createdMillis) {

    public String key() {
        return name.toLowerCase(Locale.ROOT);
    }
}
