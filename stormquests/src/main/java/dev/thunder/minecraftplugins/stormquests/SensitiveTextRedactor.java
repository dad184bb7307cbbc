package dev.thunder.minecraftplugins.stormquests;

import java.util.regex.Pattern;

/**
 * Hides credential-like values in reward commands and audit details before they are shown or stored.
 */
final class SensitiveTextRedactor {
    private static final Pattern LOGIN_COMMAND = Pattern.compile("(?i)^(\\s*/?(?:login|l|register|reg|changepassword|changepass|unregister))\\s+\\S.*$");
    private static final Pattern SECRET_VALUE = Pattern.compile("(?i)\\b(password|pass|pw|token|secret|key)(\\s*[=:]\\s*|\\s+)\\S+");

    private SensitiveTextRedactor() {
    }

    /**
     * Example: "/login hunter2" gives "/login [redacted]", and "token=abc rest" gives
     * "token=[redacted] rest". Null gives "".
     */
    static String redact(String text) {
        if (text == null) {
            return "";
        }
        if (LOGIN_COMMAND.matcher(text).matches()) {
            return LOGIN_COMMAND.matcher(text).replaceFirst("$1 [redacted]");
        }
        return SECRET_VALUE.matcher(text).replaceAll("$1$2[redacted]");
    }
}
