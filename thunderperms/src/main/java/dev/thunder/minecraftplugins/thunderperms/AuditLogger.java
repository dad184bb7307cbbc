/*
 * Writes permission-change audit records as single-line key=value entries appended to a file in
 * the plugin data folder, and reads them back newest first through a filter. Callers either pass
 * free text to log, which parseAction splits into an action id and fields, or pass structured
 * fields to a record overload. Both paths end in write, which sanitizes and redacts the actor,
 * action and fields, appends the line, then forwards the same sanitized data to the BlockLedger
 * bridge. read reverses this with parseLine, which only works because no written token contains
 * whitespace.
 */
package dev.thunder.minecraftplugins.thunderperms;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class AuditLogger {
    /**
     * Matched case-insensitively anywhere in a key or value, so text such as "adminPassword" or
     * "Bearer abc" becomes "<redacted>" before it reaches the file or BlockLedger.
     */
    private static final Pattern CREDENTIAL_PATTERN = Pattern.compile("(?i)(password|passwd|pwd|token|secret|api[-_]?key|bearer|jwt)");
    /**
     * Caps the number of matching entries read returns, not the number of lines scanned; lines
     * that fail the filter are not counted.
     */
    private static final int MAX_RECORDS_TO_READ = 1_000;

    private final ThunderPermsPlugin plugin;
    /**
     * One bridge per logger, so its once-only failure warning covers every write made through this
     * logger.
     */
    private final BlockLedgerThunderPermsBridge blockLedgerBridge;

    public AuditLogger(ThunderPermsPlugin plugin) {
        this.plugin = plugin;
        this.blockLedgerBridge = new BlockLedgerThunderPermsBridge(plugin);
    }

    /**
     * Example: "grant target=Steve node=a.b" is recorded as action "grant" with fields
     * target=Steve and node=a.b.
     */
    public void log(CommandSender actor, String action) {
        ParsedAction parsed = parseAction(action);
        record(actor, parsed.action(), parsed.fields());
    }

    public void record(CommandSender actor, String action, Map<String, String> fields) {
        // Only a Player sender contributes a UUID; any other sender passes null.
        write(actor, actor.getName(), actor instanceof Player player ? player.getUniqueId() : null, action, fields);
    }

    /**
     * For actors known only by name and id: BlockLedger gets the online player with that id, or
     * else the console.
     */
    public void record(String actorName, UUID actorId, String action, Map<String, String> fields) {
        Player online = actorId == null ? null : Bukkit.getPlayer(actorId);
        // The given actorName and actorId are still what goes into the file, even when BlockLedger
        // is handed the console.
        write(online != null ? online : Bukkit.getConsoleSender(), actorName, actorId, action, fields);
    }

    private void write(CommandSender actor, String actorName, UUID actorId, String action, Map<String, String> fields) {
        // With auditing disabled, neither the file nor BlockLedger receives anything.
        if (!plugin.settings().auditEnabled()) {
            return;
        }

        // The folder is created only when missing; if creation fails, the entry is dropped and
        // BlockLedger is not told either.
        if (!plugin.getDataFolder().isDirectory() && !plugin.getDataFolder().mkdirs()) {
            plugin.getLogger().warning("Could not create ThunderPerms data folder for audit logging.");
            return;
        }

        // Sanitizing once here means the file line and the BlockLedger entry carry identical,
        // already redacted values.
        Map<String, String> sanitizedFields = sanitizeFields(fields);
        String actionId = sanitizeToken(action);
        // Non-player senders such as the console, and the zero id, get "-" as their UUID.
        AuditEntry entry = new AuditEntry(
                Instant.now().toString(),
                sanitizeToken(actorName),
                actorId == null || actorId.equals(new UUID(0L, 0L)) ? "-" : actorId.toString(),
                actionId,
                sanitizedFields
        );

        // The file name is read from settings on every call, so a changed setting applies from the
        // next write.
        File file = new File(plugin.getDataFolder(), plugin.settings().auditFile());
        try {
            // CREATE with APPEND creates the file on first use and never truncates earlier
            // entries.
            Files.writeString(
                    file.toPath(),
                    entry.toLine() + System.lineSeparator(),
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND
            );
        } catch (IOException exception) {
            plugin.getLogger().log(Level.WARNING, "Could not write ThunderPerms audit log.", exception);
        }
        // Runs even when the file write above failed, so BlockLedger can hold entries the file
        // lacks.
        blockLedgerBridge.record(actor, actionId, sanitizedFields);
    }

    public List<AuditEntry> read(AuditFilter filter) {
        File file = new File(plugin.getDataFolder(), plugin.settings().auditFile());
        // A missing file means no entries yet and is not treated as an error.
        if (!file.isFile()) {
            return List.of();
        }

        List<String> lines;
        try {
            lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            // A read failure is logged and answered like a missing file, with an empty list.
            plugin.getLogger().log(Level.WARNING, "Could not read ThunderPerms audit log.", exception);
            return List.of();
        }

        // Newest entries first, capped at MAX_RECORDS_TO_READ matches.
        List<AuditEntry> entries = new ArrayList<>();
        for (int index = lines.size() - 1; index >= 0 && entries.size() < MAX_RECORDS_TO_READ; index--) {
            // parseLine never rejects a line; missing parts become "-", so malformed lines are
            // still tested against the filter.
            AuditEntry entry = parseLine(lines.get(index));
            if (entry.matches(filter)) {
                entries.add(entry);
            }
        }
        return List.copyOf(entries);
    }

    static ParsedAction parseAction(String action) {
        // Control characters are flattened and the text capped at 512 characters before splitting;
        // null or blank input becomes the action "-" with no fields.
        String sanitized = sanitizeField(action);
        if (sanitized.equals("-")) {
            return new ParsedAction("-", Map.of());
        }

        String[] parts = sanitized.split("\\s+");
        String actionId = sanitizeToken(parts[0]);
        Map<String, String> fields = new LinkedHashMap<>();

        for (int index = 1; index < parts.length; index++) {
            int split = parts[index].indexOf('=');
            // Tokens without '=', or with '=' first or last (such as "=x" or "x="), are skipped; a
            // repeated key keeps its last value, and values stay unsanitized here because write
            // sanitizes them.
            if (split <= 0 || split == parts[index].length() - 1) {
                continue;
            }

            fields.put(sanitizeKey(parts[index].substring(0, split)), parts[index].substring(split + 1));
        }

        // Example: "reload all" has no key=value pair, so it becomes action "reload" with
        // detail="reload all"; a single word gets no fields at all.
        if (fields.isEmpty() && parts.length > 1) {
            fields.put("detail", sanitized);
        }

        return new ParsedAction(actionId, Map.copyOf(fields));
    }

    static AuditEntry parseLine(String line) {
        Map<String, String> values = new LinkedHashMap<>();
        // Whitespace splitting is sound only because write replaces every space inside a value
        // with '_'.
        String[] tokens = line == null ? new String[0] : line.trim().split("\\s+");
        // A first token without '=' is taken as the timestamp; a later timestamp= token still
        // overrides it.
        if (tokens.length > 0 && !tokens[0].contains("=")) {
            values.put("timestamp", tokens[0]);
        }

        for (String token : tokens) {
            int split = token.indexOf('=');
            if (split <= 0 || split == token.length() - 1) {
                continue;
            }

            // Values read back pass through sanitizeToken again, so any stored value matching the
            // credential pattern comes back as "<redacted>".
            values.put(sanitizeKey(token.substring(0, split)), sanitizeToken(token.substring(split + 1)));
        }

        // The four header keys are removed, so fields hold only what toLine appends after the
        // header.
        Map<String, String> fields = new LinkedHashMap<>(values);
        fields.remove("timestamp");
        fields.remove("actor");
        fields.remove("actor_uuid");
        fields.remove("action");
        // Absent header values default to "-", the same placeholder the writer uses.
        return new AuditEntry(
                values.getOrDefault("timestamp", "-"),
                values.getOrDefault("actor", "-"),
                values.getOrDefault("actor_uuid", "-"),
                values.getOrDefault("action", "-"),
                Map.copyOf(fields)
        );
    }

    /**
     * Null or blank input becomes "-", so a sanitized value is never empty.
     */
    static String sanitizeField(String value) {
        if (value == null || value.isBlank()) {
            return "-";
        }

        // CR, LF and tab become '_' so an entry cannot span lines; anything past 512 characters is
        // cut off.
        String sanitized = value.replace('\r', '_').replace('\n', '_').replace('\t', '_').trim();
        return sanitized.length() <= 512 ? sanitized : sanitized.substring(0, 512);
    }

    static String sanitizeToken(String value) {
        // Redaction is checked on the raw value first; then spaces become '_' and ';' becomes ','
        // so the token cannot split the space-separated file line or the ';'-joined BlockLedger
        // metadata.
        return sanitizeField(redactIfSensitive("", value)).replace(' ', '_').replace(';', ',');
    }

    private static Map<String, String> sanitizeFields(Map<String, String> fields) {
        Map<String, String> sanitized = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            // Example: key "API Key" becomes "api_key", which matches the credential pattern, so
            // its value is stored as "<redacted>" whatever it was.
            String key = sanitizeKey(entry.getKey());
            // Keys that differ only in case or punctuation collapse into one entry, and the later
            // one in the input map's iteration order wins.
            sanitized.put(key, sanitizeToken(redactIfSensitive(key, entry.getValue())));
        }
        // Map.copyOf has an unspecified iteration order, so fields may reach the file in a
        // different order from the caller's map.
        return Map.copyOf(sanitized);
    }

    private static String sanitizeKey(String key) {
        // Example: "Target Name" becomes "target_name"; only lowercase letters, digits, '_', '.'
        // and '-' survive.
        String sanitized = sanitizeField(key).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
        return sanitized.isBlank() ? "field" : sanitized;
    }

    private static String redactIfSensitive(String key, String value) {
        // A null value is written as "-" rather than failing.
        if (value == null) {
            return "-";
        }
        // find() matches substrings, so a value like "tokens" or a name containing "secret" is
        // redacted too.
        if (CREDENTIAL_PATTERN.matcher(key).find() || CREDENTIAL_PATTERN.matcher(value).find()) {
            return "<redacted>";
        }
        return value;
    }

    public record AuditFilter(
            int page,
            String actor,
            String action,
            String contains
    ) {
        /**
         * Text criteria are lowercased once here so matches can compare them with lowercased entry
         * text; null becomes "", which matches everything, and page is raised to at least 1.
         */
        public AuditFilter {
            page = Math.max(1, page);
            actor = actor == null ? "" : actor.toLowerCase(Locale.ROOT);
            action = action == null ? "" : action.toLowerCase(Locale.ROOT);
            contains = contains == null ? "" : contains.toLowerCase(Locale.ROOT);
        }
    }

    public record AuditEntry(
            String timestamp,
            String actorName,
            String actorUuid,
            String action,
            Map<String, String> fields
    ) {
        public AuditEntry {
            // Map.copyOf makes the fields immutable and throws NullPointerException on a null key
            // or value.
            fields = Map.copyOf(fields);
        }

        String toLine() {
            // Header keys come first, then the extra fields, each as key=value separated by single
            // spaces.
            StringBuilder builder = new StringBuilder()
                    .append("timestamp=").append(timestamp)
                    .append(" actor=").append(actorName)
                    .append(" actor_uuid=").append(actorUuid)
                    .append(" action=").append(action);

            for (Map.Entry<String, String> entry : fields.entrySet()) {
                builder.append(' ').append(entry.getKey()).append('=').append(entry.getValue());
            }
            return builder.toString();
        }

        boolean matches(AuditFilter filter) {
            // A contains filter is searched over the whole rendered line, header included, so
            // "steve" also hits entries whose actor is Steve.
            String line = toLine().toLowerCase(Locale.ROOT);
            // Each criterion is a case-insensitive substring test and blank criteria are ignored;
            // the actor criterion matches either the name or the UUID text.
            return (filter.actor().isBlank()
                    || actorName.toLowerCase(Locale.ROOT).contains(filter.actor())
                    || actorUuid.toLowerCase(Locale.ROOT).contains(filter.actor()))
                    && (filter.action().isBlank() || action.toLowerCase(Locale.ROOT).contains(filter.action()))
                    && (filter.contains().isBlank() || line.contains(filter.contains()));
        }

        String summary() {
            // Missing target, scope or result fields show as "-" in the summary.
            String result = fields.getOrDefault("result", "-");
            String target = fields.getOrDefault("target", "-");
            String scope = fields.getOrDefault("scope", "-");
            return timestamp + " actor=" + actorName + " action=" + action + " target=" + target
                    + " scope=" + scope + " result=" + result;
        }
    }

    /**
     * What parseAction returns: the action id and an immutable field map.
     */
    record ParsedAction(String action, Map<String, String> fields) {
    }
}
