/*
 * Carries out actions sent from the web panel. execute picks a handler by the upper-cased action
 * type, and most handlers first check the actor's permission through the permissions bridge before
 * reading string fields from the action and calling the ban service. Handlers report bad input by
 * throwing IllegalArgumentException, which execute turns into a failed result carrying that
 * message; any other runtime exception is logged and reported with a generic message. Imports read
 * either CSV text from the action or the server's banned-players.json, then ban each parsed entry.
 * Every result carries the action id and a success flag.
 */
package dev.thunder.minecraftplugins.thunderbans;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

final class ThunderBansWebActionHandler {
  // Flat, pattern-based reading of banned-players.json entries with string values.
  private static final Pattern JSON_OBJECT = Pattern.compile("\\{([^{}]*)}");

  /**
   * Captures a quoted key and a quoted string value, letting backslash escapes such as \" stay
   * inside the value; numeric, boolean or null values never match and so never reach the field
   * map.
   */
  private static final Pattern JSON_FIELD =
      Pattern.compile("\"([^\"]+)\"\\s*:\\s*\"((?:\\\\.|[^\"])*)\"");
  private final ThunderBansPlugin plugin;

  ThunderBansWebActionHandler(ThunderBansPlugin plugin) {
    this.plugin = plugin;
  }

  /**
   * The type is matched after upper-casing with Locale.ROOT, so 'ban_create' reaches ban.
   * IllegalArgumentException is caught before RuntimeException because it is a subclass; this
   * order lets validation messages reach the caller unchanged while other failures get only a
   * generic message.
   */
  ThunderBansWebActionResult execute(ThunderBansWebAction action) {
    try {
      return switch (action.type().toUpperCase(Locale.ROOT)) {
        case "BAN_CREATE" -> ban(action);
        case "BAN_REVOKE" -> revoke(action);
        case "TICKET_OPEN" -> ticketOpen(action);
        case "TICKET_DECIDE" -> ticketDecide(action);
        case "BAN_REDUCE_LOCAL" -> reduceLocal(action);
        case "EVIDENCE_ATTACH" -> evidence(action);
        case "SET_SERVER_NAME" -> serverName(action);
        case "BAN_IMPORT" -> importBans(action);
        default -> fail(action, "Unknown ThunderBans action.");
      };
    } catch (IllegalArgumentException exception) {
      return fail(action, exception.getMessage());
    } catch (RuntimeException exception) {
      plugin.getLogger().log(Level.WARNING, "ThunderBans web action failed: " + action.type(), exception);
      return fail(action, "Action failed. Check server logs.");
    }
  }

  /**
   * The username is validated first. A missing or malformed target_uuid becomes the all-zero UUID
   * through uuid, and in that case the anticheat evidence lookup is skipped. Evidence supplied in
   * the action is listed before anticheat records, and a GLOBAL scope is checked before the ban is
   * stored.
   */
  private ThunderBansWebActionResult ban(ThunderBansWebAction action) {
    require(action, "thunderbans.ban");
    String targetName = action.value("target_name");
    if (!ThunderBansNames.validUsername(targetName)) {
      throw new IllegalArgumentException("Invalid target username.");
    }
    UUID targetId = uuid(action.value("target_uuid"));
    List<EvidenceRecord> evidence = new ArrayList<>();
    addEvidenceIfPresent(
        evidence, action.value("evidence_type"), action.value("evidence_value"), action.value("evidence_caption"));
    if (!isZero(targetId)) {
      evidence.addAll(plugin.stormAntiCheatBridge().evidenceFor(targetId));
    }
    BanScope scope = scope(action);
    if (scope == BanScope.GLOBAL) {
      plugin.requireGlobalBanAllowed();
    }
    BanRecord record =
        plugin
            .service()
            .banWithId(
                action.value("ban_id"),
                targetId,
                targetName,
                action.actorId(),
                action.actorName(),
                action.value("reason"),
                action.longValue("expires_at_millis"),
                scope,
                "web",
                action.value("rating"),
                evidence);
    // The kick runs only after the record exists, so the message can show the ban id and the
    // contest link built from it.
    kickIfOnline(record);
    return ok(action, "Created ban " + record.id() + ".");
  }

  /**
   * Unlike ban, a blank scope stays null here instead of going through BanScope.from, so the
   * global check runs only when GLOBAL is named. The target is the first non-blank of ban_id,
   * target_name and target; for example, a blank ban_id with target_name 'Steve' revokes by
   * 'Steve'.
   */
  private ThunderBansWebActionResult revoke(ThunderBansWebAction action) {
    require(action, "thunderbans.unban");
    BanScope scope = scopeOrNull(action);
    if (scope == BanScope.GLOBAL) {
      plugin.requireGlobalBanAllowed();
    }
    String target = first(action.value("ban_id"), first(action.value("target_name"), action.value("target")));
    if (target.isBlank()) {
      throw new IllegalArgumentException("Missing ban id or target name.");
    }
    return plugin
        .service()
        .revoke(target, scope)
        .map(record -> ok(action, "Revoked ban " + record.id() + "."))
        .orElseGet(() -> fail(action, "No active ban matched."));
  }

  /**
   * This handler calls no require, so no permission is checked before the ticket is opened.
   */
  private ThunderBansWebActionResult ticketOpen(ThunderBansWebAction action) {
    TicketRecord ticket = plugin
        .service()
        .openTicket(
            action.value("ban_id"),
            action.value("player_name"),
            action.value("ticket_type"),
            action.value("body"));
    return ok(action, "Opened ticket " + ticket.id() + ".");
  }

  /**
   * An empty Optional from the service becomes a failed result rather than an exception.
   */
  private ThunderBansWebActionResult ticketDecide(ThunderBansWebAction action) {
    require(action, "thunderbans.ticket.manage");
    return plugin
        .service()
        .decideTicket(action.value("ticket_id"), action.value("decision"), action.value("response"))
        .map(ticket -> ok(action, "Ticket " + ticket.id() + " marked " + ticket.status() + "."))
        .orElseGet(() -> fail(action, "Ticket not found."));
  }

  /**
   * ban_id takes precedence over target_name; if both are blank, an empty string is passed to the
   * service.
   */
  private ThunderBansWebActionResult reduceLocal(ThunderBansWebAction action) {
    require(action, "thunderbans.ticket.manage");
    return plugin
        .service()
        .reduceGlobalToLocal(first(action.value("ban_id"), action.value("target_name")))
        .map(record -> ok(action, "Reduced global ban to local ban " + record.id() + "."))
        .orElseGet(() -> fail(action, "No active global ban matched."));
  }

  /**
   * At most one evidence item can be described by the action. An absent type or value leaves the
   * list empty and fails with 'Missing evidence.', while a present but malformed one throws from
   * addEvidenceIfPresent.
   */
  private ThunderBansWebActionResult evidence(ThunderBansWebAction action) {
    require(action, "thunderbans.evidence");
    List<EvidenceRecord> records = new ArrayList<>();
    addEvidenceIfPresent(
        records, action.value("evidence_type"), action.value("evidence_value"), action.value("evidence_caption"));
    if (records.isEmpty()) {
      throw new IllegalArgumentException("Missing evidence.");
    }
    return plugin
        .service()
        .addEvidence(action.value("ban_id"), records.getFirst())
        .map(ban -> ok(action, "Attached evidence to " + ban.id() + "."))
        .orElseGet(() -> fail(action, "Ban not found."));
  }

  /**
   * The snapshot push follows the rename so the web side receives the new name, and the reply
   * reads the name back through effectiveServerName instead of echoing the input.
   */
  private ThunderBansWebActionResult serverName(ThunderBansWebAction action) {
    require(action, "thunderbans.admin");
    plugin.setServerDisplayName(action.value("server_name"));
    plugin.webSync().pushSnapshotAsync();
    return ok(action, "Server name updated to " + plugin.effectiveServerName() + ".");
  }

  /**
   * The source name is matched case-insensitively, and the global check runs before any parsing.
   * Every imported ban uses the all-zero UUID because both sources give only names, a source label
   * of 'import-csv' or 'import-vanilla', and one fixed link evidence record. Imported players are
   * not kicked. If the service throws partway through, the earlier bans remain stored and execute
   * reports a failure.
   */
  private ThunderBansWebActionResult importBans(ThunderBansWebAction action) {
    require(action, "thunderbans.admin");
    String source = action.value("import_source").toLowerCase(Locale.ROOT);
    BanScope scope = scope(action);
    if (scope == BanScope.GLOBAL) {
      plugin.requireGlobalBanAllowed();
    }
    List<ImportBan> records = switch (source) {
      case "csv" -> parseCsv(action.value("import_data"));
      case "vanilla" -> parseVanillaBanFile();
      default -> throw new IllegalArgumentException("Unknown import source.");
    };
    if (records.isEmpty()) {
      return fail(action, "No valid bans were found to import.");
    }
    int imported = 0;
    // Only the first 200 parsed records are banned; any further records are dropped without a
    // message.
    for (ImportBan record : records.stream().limit(200).toList()) {
      plugin
          .service()
          .ban(
              new UUID(0L, 0L),
              record.name(),
              action.actorId(),
              action.actorName(),
              record.reason(),
              record.expiresAtMillis(),
              scope,
              "import-" + source,
              record.rating(),
              List.of(new EvidenceRecord(
                  "link",
                  "https://bans.example/staff",
                  "Imported by ThunderBans.",
                  System.currentTimeMillis())));
      imported++;
    }
    // One snapshot push covers the whole batch rather than one push per ban.
    plugin.webSync().pushSnapshotAsync();
    return ok(action, "Imported " + imported + " ban(s).");
  }

  /**
   * The check uses the actor id carried by the action, not an online player. A missing permission
   * throws, and execute reports 'Actor lacks <permission>.'
   */
  private void require(ThunderBansWebAction action, String permission) {
    if (!plugin.thunderPermsBridge().has(action.actorId(), permission)) {
      throw new IllegalArgumentException("Actor lacks " + permission + ".");
    }
  }

  /**
   * The type and value are trimmed and the type is lower-cased; if either is blank, the item is
   * skipped without error, which is how optional evidence is expressed. When the bridge is
   * available, a BlockLedger value starting with 'case-' must exist. Any BlockLedger assessment
   * whose risk level is not 'low' appends a warning, and sanitizeText caps the caption at 160
   * characters.
   */
  private void addEvidenceIfPresent(List<EvidenceRecord> evidence, String rawType, String rawValue, String rawCaption) {
    String type = rawType == null ? "" : rawType.trim().toLowerCase(Locale.ROOT);
    String value = rawValue == null ? "" : rawValue.trim();
    if (type.isBlank() || value.isBlank()) {
      return;
    }
    if (!validEvidence(type, value)) {
      throw new IllegalArgumentException("Invalid evidence reference.");
    }
    if (type.equals("blockledger") && value.startsWith("case-") && plugin.blockLedgerBridge().available()
        && !plugin.blockLedgerBridge().caseExists(value)) {
      throw new IllegalArgumentException("BlockLedger case was not found.");
    }
    String caption = ThunderBansService.sanitizeText(rawCaption, 160, "");
    if (type.equals("blockledger") && plugin.blockLedgerBridge().available()) {
      var assessment = plugin.blockLedgerBridge().assessCase(value);
      if (assessment.isPresent() && !assessment.orElseThrow().riskLevel().equals("low")) {
        String warning = "BlockLedger staged/framing review: "
            + assessment.orElseThrow().riskLevel()
            + " ("
            + assessment.orElseThrow().score()
            + "/100).";
        // A blank caption is replaced by the warning alone, and the warning is also the fallback
        // passed to sanitizeText.
        caption = ThunderBansService.sanitizeText(
            caption.isBlank() ? warning : caption + " " + warning,
            160,
            warning);
      }
    }
    evidence.add(new EvidenceRecord(type, value, caption, System.currentTimeMillis()));
  }

  /**
   * Link, image and video values must be http or https URLs with a host. BlockLedger values must
   * be 1 to 240 letters, digits, underscores, commas, colons or hyphens. Anticheat values must be
   * exactly 36 hex digits or hyphens, the length of a textual UUID, without checking where the
   * hyphens fall. Any other type is rejected.
   */
  static boolean validEvidence(String type, String value) {
    return switch (type.toLowerCase(Locale.ROOT)) {
      case "link", "image", "video" -> safeHttpUrl(value);
      case "blockledger" -> value.matches("^[A-Za-z0-9_,:-]{1,240}$");
      case "anticheat" -> value.matches("^[0-9a-fA-F-]{36}$");
      default -> false;
    };
  }

  /**
   * The player is looked up by UUID first and then by exact name, so bans stored with the all-zero
   * UUID still reach an online player by name. The kick message ends with a contest link built
   * from the ban's player access token.
   */
  private void kickIfOnline(BanRecord ban) {
    Player player = null;
    if (!isZero(ban.targetUuid())) {
      player = Bukkit.getPlayer(ban.targetUuid());
    }
    if (player == null) {
      player = Bukkit.getPlayerExact(ban.targetName());
    }
    if (player != null) {
      player.kick(Component.text("You are banned from this server.", NamedTextColor.RED)
          .append(Component.newline())
          .append(Component.text("Reason: " + ban.reason(), NamedTextColor.GRAY))
          .append(Component.newline())
          .append(Component.text("Rating: " + ban.rating(), NamedTextColor.GRAY))
          .append(Component.newline())
          .append(Component.text("Ban ID: " + ban.id(), NamedTextColor.DARK_GRAY))
          .append(Component.newline())
          .append(Component.text(
              "Contest: "
                  + plugin.settings().web().playerUrl(plugin.service().playerAccessToken(ban)),
              NamedTextColor.AQUA)));
    }
  }

  /**
   * URI.create throws IllegalArgumentException on malformed text, which counts as invalid. The
   * scheme is compared case-insensitively; a value with no host, such as 'http:foo', or one longer
   * than 500 characters fails.
   */
  private static boolean safeHttpUrl(String value) {
    try {
      URI uri = URI.create(value);
      String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
      return (scheme.equals("https") || scheme.equals("http")) && uri.getHost() != null && value.length() <= 500;
    } catch (IllegalArgumentException exception) {
      return false;
    }
  }

  /**
   * Any unparseable text yields the all-zero UUID instead of an exception, which callers test with
   * isZero.
   */
  private static UUID uuid(String value) {
    try {
      return UUID.fromString(value);
    } catch (IllegalArgumentException exception) {
      return new UUID(0L, 0L);
    }
  }

  private static boolean isZero(UUID uuid) {
    return uuid.getMostSignificantBits() == 0L && uuid.getLeastSignificantBits() == 0L;
  }

  /**
   * Returns the first argument unless it is null or blank, otherwise the second, with a null
   * second turned into an empty string; so first(null, null) returns '' and never null.
   */
  private static String first(String first, String second) {
    return first == null || first.isBlank() ? second == null ? "" : second : first;
  }

  /**
   * 'scope' wins over 'ban_scope'; if both are blank, an empty string is passed to BanScope.from.
   */
  private static BanScope scope(ThunderBansWebAction action) {
    return BanScope.from(first(action.value("scope"), action.value("ban_scope")));
  }

  private static BanScope scopeOrNull(ThunderBansWebAction action) {
    String value = first(action.value("scope"), action.value("ban_scope"));
    return value.isBlank() ? null : BanScope.from(value);
  }

  /**
   * Blank lines and lines starting with '#' are skipped. Each remaining line is read as name,
   * expiry, reason and rating, and rows with an invalid name are dropped. Missing columns default
   * to no expiry, 'Imported ban.' and the standard rating, and reasons are capped at 500
   * characters.
   */
  private List<ImportBan> parseCsv(String raw) {
    List<ImportBan> records = new ArrayList<>();
    if (raw == null || raw.isBlank()) {
      return records;
    }
    for (String line : raw.split("\\R")) {
      String trimmed = line.trim();
      if (trimmed.isBlank() || trimmed.startsWith("#")) {
        continue;
      }
      // With a limit of 4, any commas after the third one stay in the rating column, so a reason
      // cannot contain a comma.
      String[] parts = trimmed.split(",", 4);
      String name = parts.length >= 1 ? parts[0].trim() : "";
      if (!ThunderBansNames.validUsername(name)) {
        continue;
      }
      long expires = parts.length >= 2 ? parseExpiry(parts[1].trim()) : 0L;
      String reason = parts.length >= 3 ? parts[2].trim() : "Imported ban.";
      String rating = parts.length >= 4 ? parts[3].trim() : BanRating.STANDARD.key();
      records.add(new ImportBan(name, ThunderBansService.sanitizeText(reason, 500, "Imported ban."), expires,
          BanRating.from(rating).key()));
    }
    return records;
  }

  /**
   * Reads banned-players.json from the world container; a missing file or a read error yields an
   * empty list, which importBans reports as nothing to import. Each flat object needs a valid
   * username. The reason defaults to 'Imported vanilla ban.' and the expiry to 'forever', and the
   * rating is always standard; no other fields from the file are used.
   */
  private List<ImportBan> parseVanillaBanFile() {
    Path path = plugin.getServer().getWorldContainer().toPath().resolve("banned-players.json");
    if (!Files.isRegularFile(path)) {
      return List.of();
    }
    String text;
    try {
      text = Files.readString(path);
    } catch (IOException exception) {
      plugin.getLogger().log(Level.WARNING, "Could not read banned-players.json for ThunderBans import.", exception);
      return List.of();
    }
    List<ImportBan> records = new ArrayList<>();
    Matcher objects = JSON_OBJECT.matcher(text);
    while (objects.find()) {
      Map<String, String> fields = new LinkedHashMap<>();
      Matcher matcher = JSON_FIELD.matcher(objects.group(1));
      while (matcher.find()) {
        fields.put(matcher.group(1), unescapeJson(matcher.group(2)));
      }
      String name = fields.getOrDefault("name", "");
      if (!ThunderBansNames.validUsername(name)) {
        continue;
      }
      records.add(new ImportBan(
          name,
          ThunderBansService.sanitizeText(fields.getOrDefault("reason", "Imported vanilla ban."), 500, "Imported vanilla ban."),
          parseExpiry(fields.getOrDefault("expires", "forever")),
          BanRating.STANDARD.key()));
    }
    return records;
  }

  /**
   * Blank, 'forever', '0', a millisecond count or the 'yyyy-MM-dd HH:mm:ss Z' form are accepted,
   * and anything unparseable becomes 0, the same as no expiry. Negative counts clamp to 0: '-5'
   * gives 0, while '1700' gives 1700.
   */
  private static long parseExpiry(String value) {
    if (value == null || value.isBlank() || value.equalsIgnoreCase("forever") || value.equals("0")) {
      return 0L;
    }
    try {
      return Math.max(0L, Long.parseLong(value));
    } catch (NumberFormatException ignored) {
      try {
        return OffsetDateTime.parse(value, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z", Locale.ROOT))
            .toInstant()
            .toEpochMilli();
      } catch (DateTimeParseException ignoredAgain) {
        return 0L;
      }
    }
  }

  private static String unescapeJson(String value) {
    return value.replace("\\\"", "\"").replace("\\\\", "\\");
  }

  private static ThunderBansWebActionResult ok(ThunderBansWebAction action, String message) {
    return new ThunderBansWebActionResult(action.id(), true, message);
  }

  private static ThunderBansWebActionResult fail(ThunderBansWebAction action, String message) {
    return new ThunderBansWebActionResult(action.id(), false, message);
  }

  /**
   * Intermediate form shared by both import parsers; an expiresAtMillis of 0 is how parseExpiry
   * marks a ban with no expiry.
   */
  private record ImportBan(String name, String reason, long expiresAtMillis, String rating) {}
}
