/*
 * Turns one URL-encoded line of key=value pairs into an immutable action record. The id, actor
 * UUID, actor name and action type come from fixed keys. All decoded pairs stay reachable through
 * value and longValue, which fall back to "" or 0 instead of failing.
 */
package dev.thunder.minecraftplugins.thunderbans;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

record ThunderBansWebAction(String id, UUID actorId, String actorName, String type, Map<String, String> fields) {
    static ThunderBansWebAction parse(String line) {
        Map<String, String> values = decode(line);
        return new ThunderBansWebAction(
                values.getOrDefault("id", ""),
                parseUuid(values.getOrDefault("actor_uuid", "")),
                values.getOrDefault("actor_name", ""),
                values.getOrDefault("action", ""),
                Map.copyOf(values)
        );
    }

    String value(String key) {
        return fields.getOrDefault(key, "");
    }

    long longValue(String key) {
        try {
            // An absent key gives "", which fails to parse and returns 0; a negative number such
            // as "-5" is clamped to 0.
            return Math.max(0L, Long.parseLong(value(key)));
        } catch (NumberFormatException exception) {
            return 0L;
        }
    }

    // Parses URL-encoded key=value pairs separated by '&'; pairs without a key are skipped.
    private static Map<String, String> decode(String line) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String part : line.split("&")) {
            int split = part.indexOf('=');
            // Skips parts with no '=' (index -1) and parts with an empty key (index 0). A repeated
            // key keeps its last value, so "a=1&a=2" yields a=2.
            if (split <= 0) continue;
            values.put(URLDecoder.decode(part.substring(0, split), StandardCharsets.UTF_8),
                    URLDecoder.decode(part.substring(split + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static UUID parseUuid(String value) {
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException exception) {
            // A missing or malformed actor_uuid turns into a fixed UUID here, so parse never
            // throws on it.
            return new UUID(0L, 0L);
        }
    }
}
