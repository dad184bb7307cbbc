package dev.thunder.minecraftplugins.commandfoundry;

import java.util.regex.Pattern;

/**
 * Hides credential-like values before text is shown to spies, stored in mail or audited.
 */
final class SensitiveTextRedactor {
    private static final Pattern LOGIN_COMMAND = Pattern.compile("(?i)^(\\s*/?(?:login|l|register|reg|changepassword|changepass|unregister))\\s+\\S.*$");
    private static final Pattern SECRET_VALUE = Pattern.compile("(?i)\\b(password|pass|pw|token|secret|key)(\\s*[=:]\\s*|\\s+)(?!(?:password|pass|pw|token|secret|key)\\b)\\S+");

    private SensitiveTextRedactor() {
    }

    /**
     * Example: "/login hunter2" gives "/login [redacted]", and "secret token=abc rest" gives
     * "secret token=[redacted] rest".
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
