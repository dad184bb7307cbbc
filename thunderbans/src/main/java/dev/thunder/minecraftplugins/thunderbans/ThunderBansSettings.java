/*
 * Reads the plugin's Bukkit configuration once into immutable records and replaces each raw value
 * with a checked one. Text is trimmed and matched against a character whitelist, numbers are
 * clamped to fixed ranges, and any value that fails a check falls back to a default or to an empty
 * string. fromConfig builds the top-level record and hands the web block to
 * WebSettings.fromConfig, which also builds endpoint URLs by joining the normalized base URL with
 * normalized paths. Only the storage filename check logs a warning; other rejected values are
 * replaced silently.
 */
package dev.thunder.minecraftplugins.thunderbans;

import java.net.URI;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;

record ThunderBansSettings(
        boolean enabled,
        String serverMode,
        String networkId,
        String serverDisplayName,
        String storageFile,
        boolean saveAfterCommand,
        WebSettings web,
        int maxOpenTickets
) {

    /**
     * Missing keys take the defaults given here. A configured max-open-tickets of 0 becomes 1 and
     * 50 becomes 20. The long is narrowed to int only after clamping, so the cast cannot overflow.
     */
    static ThunderBansSettings fromConfig(FileConfiguration config, Logger logger) {
        return new ThunderBansSettings(
                config.getBoolean("enabled", true),
                sanitizeMode(config.getString("server.mode", "single")),
                safeIdentifier(config.getString("server.network-id", "")),
                safeDisplayName(config.getString("server.display-name", "")),
                safeFileName(config.getString("storage.file", "bans.yml"), "bans.yml", logger),
                config.getBoolean("storage.save-after-command", true),
                WebSettings.fromConfig(config, logger),
                (int) clamp(config.getLong("tickets.max-open-per-player", 3), 1, 20)
        );
    }

    /**
     * After trimming and lower-casing, any value other than "network" yields "single", including
     * null or a typo such as "netwrk". Callers therefore only ever see those two strings.
     */
    private static String sanitizeMode(String value) {
        String normalized = value == null ? "single" : value.trim().toLowerCase(Locale.ROOT);
        return normalized.equals("network") ? "network" : "single";
    }

    /**
     * Returns the trimmed value when it is at most 96 letters, digits, underscores, dots, colons
     * or hyphens, otherwise an empty string. The {0,96} bound means an empty input passes through
     * as empty.
     */
    static String safeIdentifier(String value) {
        String clean = value == null ? "" : value.trim();
        return clean.matches("^[A-Za-z0-9_.:-]{0,96}$") ? clean : "";
    }

    /**
     * Line breaks become spaces before trimming, so a multi-line name collapses onto one line.
     * Names longer than 64 characters are cut before the whitelist test, so a valid 70-character
     * name keeps its first 64. Any disallowed character, such as a comma, empties the whole
     * result.
     */
    static String safeDisplayName(String value) {
        String clean = value == null ? "" : value.replace('\r', ' ').replace('\n', ' ').trim();
        if (clean.isBlank()) {
            return "";
        }
        String bounded = clean.length() > 64 ? clean.substring(0, 64) : clean;
        return bounded.matches("^[A-Za-z0-9 _.'()\\-:\\[\\]]{1,64}$") ? bounded : "";
    }

    /**
     * Unlike the other checks, this one allows no slashes, so a value such as "data/bans.yml" is
     * rejected and the fallback is used with a warning.
     */
    private static String safeFileName(String value, String fallback, Logger logger) {
        String clean = value == null ? "" : value.trim();
        if (clean.matches("^[A-Za-z0-9_.-]{1,96}$")) {
            return clean;
        }
        logger.warning("Invalid ThunderBans storage filename; using " + fallback + ".");
        return fallback;
    }

    /**
     * Caps at max first, then raises to min; callers always pass min below max.
     */
    private static long clamp(long value, long min, long max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * The URL methods join baseUrl and a path by plain concatenation. They rely on fromConfig
     * having stripped trailing slashes from baseUrl and given every path a leading slash, so no
     * double or missing slash appears.
     */
    record WebSettings(
            boolean enabled,
            String baseUrl,
            boolean syncEnabled,
            String serverId,
            String serverSecret,
            String registerPath,
            String ingestPath,
            String pollPath,
            String ackPath,
            String fanoutPath,
            long linkTokenMinutes,
            long snapshotIntervalTicks,
            long pollIntervalTicks,
            long requestTimeoutMillis,
            int maxActionsPerPoll
    ) {

        /**
         * A single generator is shared by every newSecret call instead of being created per call.
         */
        private static final SecureRandom SECURE_RANDOM = new SecureRandom();

        /**
         * Unlike the other fields, the server secret is stored as configured, untrimmed and
         * unchecked. The tick and millisecond settings are clamped, so a poll interval of 5 ticks
         * becomes 20 and a timeout of 60000 ms becomes 30000.
         */
        static WebSettings fromConfig(FileConfiguration config, Logger logger) {
            return new WebSettings(
                    config.getBoolean("web.enabled", true),
                    normalizeBaseUrl(config.getString("web.base-url", "https://bans.example")),
                    config.getBoolean("web.sync-enabled", true),
                    safeIdentifier(config.getString("web.server-id", "")),
                    config.getString("web.server-secret", ""),
                    normalizePath(config.getString("web.register-path", "/api/register")),
                    normalizePath(config.getString("web.ingest-path", "/api/ingest")),
                    normalizePath(config.getString("web.poll-path", "/api/poll")),
                    normalizePath(config.getString("web.ack-path", "/api/ack")),
                    normalizePath(config.getString("web.fanout-path", "/api/fanout")),
                    clamp(config.getLong("web.link-token-minutes", 10), 1, 120),
                    clamp(config.getLong("web.snapshot-interval-ticks", 1200), 100, 72000),
                    clamp(config.getLong("web.poll-interval-ticks", 200), 20, 72000),
                    clamp(config.getLong("web.request-timeout-millis", 5000), 1000, 30000),
                    (int) clamp(config.getLong("web.max-actions-per-poll", 20), 1, 100)
            );
        }

        /**
         * Fills the requested number of random bytes and encodes them as URL-safe Base64 without
         * padding, so 32 bytes give a 43-character string that can sit in a URL or fragment.
         */
        static String newSecret(int bytes) {
            byte[] buffer = new byte[bytes];
            SECURE_RANDOM.nextBytes(buffer);
            return Base64.getUrlEncoder().withoutPadding().encodeToString(buffer);
        }

        String registerUrl() {
            return baseUrl + registerPath;
        }

        String ingestUrl() {
            return baseUrl + ingestPath;
        }

        String pollUrl() {
            return baseUrl + pollPath;
        }

        String ackUrl() {
            return baseUrl + ackPath;
        }

        String fanoutUrl() {
            return baseUrl + fanoutPath;
        }

        /**
         * The token is placed after "#" as a URL fragment, which browsers keep on the client and
         * do not send in the HTTP request.
         */
        String linkUrl(String token) {
            return baseUrl + "/login#" + token;
        }

        String playerUrl(String token) {
            return baseUrl + "/player-login#" + token;
        }

        private static String normalizeBaseUrl(String value) {
            String clean = value == null || value.isBlank() ? "https://bans.example" : value.trim();
            // A malformed URL makes URI.create throw, and the default URL is used instead.
            URI uri;
            try {
                uri = URI.create(clean);
            } catch (IllegalArgumentException exception) {
                return "https://bans.example";
            }
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            if (!scheme.equals("https") && !scheme.equals("http")) {
                return "https://bans.example";
            }
            return clean.replaceAll("/+$", "");
        }

        /**
         * A missing leading slash is added, so "api/poll" becomes "/api/poll". A path containing
         * other characters, such as "?" or a space, or one longer than 121 characters, collapses
         * to "/".
         */
        private static String normalizePath(String value) {
            String clean = value == null || value.isBlank() ? "/" : value.trim();
            String path = clean.startsWith("/") ? clean : "/" + clean;
            return path.matches("^/[A-Za-z0-9_./-]{1,120}$") ? path : "/";
        }
    }
}
