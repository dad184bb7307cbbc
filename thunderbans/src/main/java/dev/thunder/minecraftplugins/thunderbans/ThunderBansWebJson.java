/*
 * Builds JSON text by hand: escape() turns a Java string into the inside of a JSON string literal,
 * and the field overloads each append one name-value pair to a shared StringBuilder with no commas
 * or braces, so callers add those between calls.
 */
package dev.thunder.minecraftplugins.thunderbans;

/** Writes the JSON fields of the web payloads. The callers put the commas between fields. */
final class ThunderBansWebJson {
    private ThunderBansWebJson() {
    }

    /** The string's JSON escaping: quote, backslash and control characters; null writes as empty. */
    static String escape(String value) {
        if (value == null) {
            return "";
        }
        // Eight spare characters leave room for a few escapes before the builder has to grow.
        StringBuilder builder = new StringBuilder(value.length() + 8);
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            switch (character) {
                case '"' -> builder.append("\\\"");
                case '\\' -> builder.append("\\\\");
                case '\n' -> builder.append("\\n");
                case '\r' -> builder.append("\\r");
                case '\t' -> builder.append("\\t");
                case '\b' -> builder.append("\\b");
                case '\f' -> builder.append("\\f");
                default -> {
                    if (character < 0x20) {
                        builder.append(String.format("\\u%04x", (int) character));
                    } else {
                        builder.append(character);
                    }
                }
            }
        }
        return builder.toString();
    }

    static void field(StringBuilder builder, String name, String value) {
        builder.append('"').append(escape(name)).append("\":\"").append(escape(value)).append('"');
    }

    /**
     * Numbers and booleans are written bare, without quotes: field(builder, "n", 5) appends "n":5.
     */
    static void field(StringBuilder builder, String name, long value) {
        builder.append('"').append(escape(name)).append("\":").append(value);
    }

    static void field(StringBuilder builder, String name, boolean value) {
        builder.append('"').append(escape(name)).append("\":").append(value);
    }
}
