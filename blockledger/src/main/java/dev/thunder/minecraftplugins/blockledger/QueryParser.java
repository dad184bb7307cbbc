/*
 * Turns command arguments into a QueryParameters for a lookup or rollback. parse reads tokens from
 * startIndex and sends each to a hashtag, a page spec, a key:value filter or, failing those, a
 * user name. Multi-valued filters go into insertion-ordered sets that drop duplicates. After the
 * loop it applies defaults that depend on rollback: a default time window for lookups, and a
 * default radius around the sender for rollbacks that named none. Durations are then turned into
 * absolute timestamps against the current clock.
 */
package dev.thunder.minecraftplugins.blockledger;

import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import org.bukkit.Location;

public final class QueryParser {
    private final BlockLedgerSettings settings;

    public QueryParser(BlockLedgerSettings settings) {
        this.settings = settings;
    }

    public QueryParameters parse(String[] args, int startIndex, Location senderLocation, boolean rollback, boolean nearShortcut) {
        Set<String> users = new LinkedHashSet<>();
        Set<ActionType> actions = EnumSet.noneOf(ActionType.class);
        Set<String> include = new LinkedHashSet<>();
        Set<String> exclude = new LinkedHashSet<>();
        Set<String> hashtags = new LinkedHashSet<>();
        Set<String> materials = new LinkedHashSet<>();
        Set<String> entities = new LinkedHashSet<>();
        Set<String> items = new LinkedHashSet<>();
        Set<String> causes = new LinkedHashSet<>();
        Set<String> sourcePlugins = new LinkedHashSet<>();
        Set<String> caseIds = new LinkedHashSet<>();
        Set<String> batchIds = new LinkedHashSet<>();
        Set<String> sessionIds = new LinkedHashSet<>();
        Set<String> beforeStates = new LinkedHashSet<>();
        Set<String> afterStates = new LinkedHashSet<>();
        Optional<Boolean> rolledBackFilter = Optional.empty();
        long timeMillis = 0L;
        long untilDurationMillis = 0L;
        // nearShortcut starts with a 5-block radius around the sender, and a later r: token
        // replaces it. Without a sender location the search starts global.
        RadiusFilter radius = nearShortcut && senderLocation != null
                ? RadiusFilter.nearby(senderLocation.getWorld().getName(), senderLocation.getBlockX(), senderLocation.getBlockY(), senderLocation.getBlockZ(), 5)
                : RadiusFilter.global();
        int page = 1;
        // Set even when r: resolves to global, so the rollback default below leaves an explicit
        // r:#global alone.
        boolean radiusGiven = false;
        int linesPerPage = settings.lookup().defaultLinesPerPage();

        for (int index = startIndex; index < args.length; index++) {
            String token = args[index].trim();
            if (token.isEmpty()) {
                continue;
            }
            // Checked first, so "#a:b" is the hashtag "a:b" despite its colon, and a lone "#" adds
            // an empty tag.
            if (token.startsWith("#")) {
                hashtags.add(token.substring(1));
                continue;
            }
            // An integer before any colon makes a page spec. "3" gives page 3, "3:20" also sets 20
            // lines (clamped), and "-2" becomes page 1.
            PageSpec pageToken = parsePageToken(token);
            if (pageToken.valid()) {
                page = Math.max(1, pageToken.page());
                if (pageToken.linesPerPage() > 0) {
                    linesPerPage = clampLines(pageToken.linesPerPage());
                }
                continue;
            }
            int colonIndex = token.indexOf(':');
            // No colon, or a colon at position 0 such as ":x", makes the whole token a user name.
            if (colonIndex <= 0) {
                users.add(token);
                continue;
            }
            String key = token.substring(0, colonIndex).toLowerCase(Locale.ROOT);
            String value = token.substring(colonIndex + 1);
            // Set-valued keys accumulate over repeated tokens, while time, radius, rolled-back,
            // page and lines keep the last value given. An unknown key like "foo:bar" becomes a
            // user name as a whole.
            switch (key) {
                case "u", "user", "users" -> addCsv(users, value);
                case "t", "time" -> {
                    // An unparsable range is ignored and keeps any earlier time values; a valid
                    // one replaces both the oldest and newest durations.
                    Optional<TimeParser.TimeRange> range = TimeParser.parseRangeMillis(value);
                    if (range.isPresent()) {
                        timeMillis = range.orElseThrow().oldestDurationMillis();
                        untilDurationMillis = range.orElseThrow().newestDurationMillis();
                    }
                }
                case "r", "radius" -> {
                    radius = parseRadius(value, senderLocation, rollback);
                    radiusGiven = true;
                }
                case "a", "action" -> addActions(actions, value);
                case "i", "include" -> addCsv(include, value);
                case "e", "exclude" -> addCsv(exclude, value);
                case "m", "material", "materials" -> addCsv(materials, value);
                case "mob", "mobs", "entity", "entities" -> addCsv(entities, value);
                case "item", "items" -> addCsv(items, value);
                case "c", "cause" -> addCsv(causes, value);
                case "plugin", "source", "source-plugin" -> addCsv(sourcePlugins, value);
                case "case" -> addCsv(caseIds, value);
                case "batch" -> addCsv(batchIds, value);
                case "session" -> addCsv(sessionIds, value);
                case "before" -> addCsv(beforeStates, value);
                case "after" -> addCsv(afterStates, value);
                // An unrecognised word yields an empty Optional, which clears any filter set by an
                // earlier token.
                case "rolledback", "rolled-back", "reversed" -> rolledBackFilter = parseBoolean(value);
                case "page" -> page = Math.max(1, parseInt(value, 1));
                case "lines" -> linesPerPage = clampLines(parseInt(value, settings.lookup().defaultLinesPerPage()));
                default -> users.add(token);
            }
        }

        // Lookups with no time get the configured default window, while rollbacks keep 0, which
        // below becomes a since timestamp of 0.
        if (timeMillis <= 0L && !rollback) {
            timeMillis = settings.lookup().defaultLookupTimeMillis();
        }
        // A rollback with no radius given is narrowed to the default rollback radius around the
        // sender. Console senders stay global.
        if (rollback && !radiusGiven && radius.mode() == RadiusFilter.RadiusMode.GLOBAL && senderLocation != null) {
            radius = RadiusFilter.nearby(senderLocation.getWorld().getName(), senderLocation.getBlockX(), senderLocation.getBlockY(), senderLocation.getBlockZ(), settings.lookup().defaultRollbackRadius());
        }
        // An oldest duration of 3600000 ms gives since = now - 3600000. A newest duration of 0
        // gives Long.MAX_VALUE as the until timestamp.
        return new QueryParameters(users, timeMillis <= 0L ? 0L : System.currentTimeMillis() - timeMillis,
                untilDurationMillis <= 0L ? Long.MAX_VALUE : System.currentTimeMillis() - untilDurationMillis,
                radius, actions, include, exclude, hashtags, page, linesPerPage,
                materials, entities, items, causes, sourcePlugins, caseIds, batchIds, sessionIds, beforeStates, afterStates, rolledBackFilter);
    }

    /**
     * Accepts "#global", "#world" for the sender's world, "#name" for a named world, or a block
     * count around the sender. From the console, "#world" reaches the named-world branch and
     * selects a world called "world", and a number gives global.
     */
    private RadiusFilter parseRadius(String value, Location senderLocation, boolean rollback) {
        if (value.equalsIgnoreCase("#global")) {
            return RadiusFilter.global();
        }
        if (value.equalsIgnoreCase("#world") && senderLocation != null) {
            return RadiusFilter.world(senderLocation.getWorld().getName());
        }
        if (value.startsWith("#")) {
            return RadiusFilter.world(value.substring(1));
        }
        // A non-numeric count falls back to the rollback radius for rollbacks and 0 otherwise;
        // negatives become 0 below.
        int radius = parseInt(value, rollback ? settings.lookup().defaultRollbackRadius() : 0);
        if (senderLocation == null) {
            return RadiusFilter.global();
        }
        return RadiusFilter.nearby(senderLocation.getWorld().getName(), senderLocation.getBlockX(), senderLocation.getBlockY(), senderLocation.getBlockZ(), Math.max(0, radius));
    }

    // Accepts "page" or "page:lines" tokens.
    private PageSpec parsePageToken(String token) {
        String[] pieces = token.split(":", 2);
        try {
            int page = Integer.parseInt(pieces[0]);
            if (pieces.length == 2) {
                return new PageSpec(true, page, parseInt(pieces[1], 0));
            }
            return new PageSpec(true, page, 0);
        } catch (NumberFormatException ignored) {
            return new PageSpec(false, 0, 0);
        }
    }

    private void addActions(Set<ActionType> actions, String value) {
        for (String rawAction : value.split(",")) {
            actions.addAll(ActionType.parseGroup(rawAction));
        }
    }

    /**
     * Drops blank pieces and trims the rest: "a, ,b " adds "a" and "b".
     */
    private void addCsv(Set<String> values, String csv) {
        for (String value : csv.split(",")) {
            if (!value.isBlank()) {
                values.add(value.trim());
            }
        }
    }

    private int parseInt(String rawValue, int fallback) {
        try {
            return Integer.parseInt(rawValue);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * With a maximum of 50, 200 becomes 50 and 0 becomes 1. The outer max keeps at least 1 line.
     */
    private int clampLines(int lines) {
        return Math.max(1, Math.min(settings.lookup().maxLinesPerPage(), lines));
    }

    private Optional<Boolean> parseBoolean(String value) {
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "true", "yes", "on", "1", "rolled", "reversed" -> Optional.of(true);
            case "false", "no", "off", "0", "active", "unrolled" -> Optional.of(false);
            default -> Optional.empty();
        };
    }

    private record PageSpec(boolean valid, int page, int linesPerPage) {
    }
}
