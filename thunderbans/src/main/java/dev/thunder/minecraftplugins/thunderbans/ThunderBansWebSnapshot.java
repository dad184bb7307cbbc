/*
 * Writes the plugin's state as one hand-built JSON object for the web sync. build appends the
 * top-level fields, then the sections for integrations, worlds, online staff, bans and tickets,
 * each written by its own helper into one shared StringBuilder. Separators are explicit: comma is
 * called between members, and every list helper keeps a first flag so no stray comma appears.
 * Escaping and value formatting are delegated to ThunderBansWebJson through the field overloads.
 */
package dev.thunder.minecraftplugins.thunderbans;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;

final class ThunderBansWebSnapshot {
  private ThunderBansWebSnapshot() {}

  /**
   * The 32 KiB starting capacity only sizes the buffer, which grows for larger output. Each helper
   * writes its own key, so build only inserts commas between sections, and the key order is fixed.
   */
  static String build(ThunderBansPlugin plugin) {
    StringBuilder builder = new StringBuilder(32 * 1024);
    builder.append('{');
    field(builder, "kind", "snapshot");
    comma(builder);
    field(builder, "serverId", plugin.settings().web().serverId());
    comma(builder);
    field(builder, "serverName", plugin.effectiveServerName());
    comma(builder);
    field(builder, "pluginVersion", plugin.getPluginMeta().getVersion());
    comma(builder);
    field(builder, "createdMillis", System.currentTimeMillis());
    comma(builder);
    field(builder, "enabled", plugin.settings().enabled());
    comma(builder);
    field(builder, "onlineMode", plugin.onlineMode());
    comma(builder);
    field(builder, "serverMode", plugin.settings().serverMode());
    comma(builder);
    field(builder, "networkId", plugin.settings().networkId());
    comma(builder);
    field(builder, "storage", plugin.settings().storageFile());
    comma(builder);
    field(builder, "activeBans", plugin.service().activeBanCount());
    comma(builder);
    integrations(builder, plugin);
    comma(builder);
    worlds(builder);
    comma(builder);
    onlineStaff(builder, plugin);
    comma(builder);
    bans(builder, plugin.service().bans());
    comma(builder);
    tickets(builder, plugin.service().tickets());
    builder.append('}');
    return builder.toString();
  }

  /**
   * Writes each bridge's availability, plus the anticheat health line, as a nested object under
   * 'integrations'.
   */
  private static void integrations(StringBuilder builder, ThunderBansPlugin plugin) {
    builder.append("\"integrations\":{");
    field(builder, "thunderPerms", plugin.thunderPermsBridge().available());
    comma(builder);
    field(builder, "blockLedger", plugin.blockLedgerBridge().available());
    comma(builder);
    field(builder, "stormAntiCheat", plugin.stormAntiCheatBridge().available());
    comma(builder);
    field(builder, "stormAntiCheatHealth", plugin.stormAntiCheatBridge().healthLine());
    builder.append('}');
  }

  /**
   * Worlds are sorted by name so each snapshot lists them in the same order, and the environment
   * is lower-cased, so NETHER becomes 'nether'. With no worlds loaded, the result is an empty
   * array.
   */
  private static void worlds(StringBuilder builder) {
    builder.append("\"worlds\":[");
    boolean first = true;
    for (World world : Bukkit.getWorlds().stream().sorted(Comparator.comparing(WorldInfo::getName)).toList()) {
      if (!first) {
        comma(builder);
      }
      first = false;
      builder.append('{');
      field(builder, "name", world.getName());
      comma(builder);
      field(builder, "environment", world.getEnvironment().name().toLowerCase(Locale.ROOT));
      builder.append('}');
    }
    builder.append(']');
  }

  /**
   * Lists only online players holding thunderbans.command, sorted by name. A skipped player leaves
   * the first flag unchanged, so no leading comma appears when the first players are filtered out.
   * Group data comes from the permissions bridge.
   */
  private static void onlineStaff(StringBuilder builder, ThunderBansPlugin plugin) {
    builder.append("\"onlineStaff\":[");
    boolean first = true;
    for (Player player :
        Bukkit.getOnlinePlayers().stream().sorted(Comparator.comparing(Player::getName)).toList()) {
      if (!player.hasPermission("thunderbans.command")) {
        continue;
      }
      if (!first) {
        comma(builder);
      }
      first = false;
      builder.append('{');
      field(builder, "uuid", player.getUniqueId().toString());
      comma(builder);
      field(builder, "name", player.getName());
      comma(builder);
      field(builder, "primaryGroup", plugin.thunderPermsBridge().primaryGroup(player.getUniqueId()));
      comma(builder);
      stringArray(builder, "groups", plugin.thunderPermsBridge().groups(player.getUniqueId()));
      builder.append('}');
    }
    builder.append(']');
  }

  /**
   * Bans are listed newest first by createdMillis, and every ban in the given list is written with
   * its active flag, followed by its nested evidence array.
   */
  private static void bans(StringBuilder builder, List<BanRecord> bans) {
    builder.append("\"bans\":[");
    boolean first = true;
    for (BanRecord ban : bans.stream()
        .sorted(Comparator.comparingLong(BanRecord::createdMillis).reversed())
        .toList()) {
      if (!first) {
        comma(builder);
      }
      first = false;
      builder.append('{');
      field(builder, "id", ban.id());
      comma(builder);
      field(builder, "targetUuid", ban.targetUuid().toString());
      comma(builder);
      field(builder, "targetName", ban.targetName());
      comma(builder);
      field(builder, "actorUuid", ban.actorUuid().toString());
      comma(builder);
      field(builder, "actorName", ban.actorName());
      comma(builder);
      field(builder, "reason", ban.reason());
      comma(builder);
      field(builder, "rating", ban.rating());
      comma(builder);
      field(builder, "scope", ban.scope());
      comma(builder);
      field(builder, "createdMillis", ban.createdMillis());
      comma(builder);
      field(builder, "expiresAtMillis", ban.expiresAtMillis());
      comma(builder);
      field(builder, "active", ban.active());
      comma(builder);
      field(builder, "source", ban.source());
      comma(builder);
      field(builder, "playerAccessHash", ban.playerAccessHash());
      comma(builder);
      evidence(builder, ban.evidence());
      builder.append('}');
    }
    builder.append(']');
  }

  /**
   * Tickets are ordered by most recent update, not by creation time.
   */
  private static void tickets(StringBuilder builder, List<TicketRecord> tickets) {
    builder.append("\"tickets\":[");
    boolean first = true;
    for (TicketRecord ticket : tickets.stream()
        .sorted(Comparator.comparingLong(TicketRecord::updatedMillis).reversed())
        .toList()) {
      if (!first) {
        comma(builder);
      }
      first = false;
      builder.append('{');
      field(builder, "id", ticket.id());
      comma(builder);
      field(builder, "banId", ticket.banId());
      comma(builder);
      field(builder, "playerName", ticket.playerName());
      comma(builder);
      field(builder, "type", ticket.type());
      comma(builder);
      field(builder, "body", ticket.body());
      comma(builder);
      field(builder, "status", ticket.status());
      comma(builder);
      field(builder, "response", ticket.response());
      comma(builder);
      field(builder, "createdMillis", ticket.createdMillis());
      comma(builder);
      field(builder, "updatedMillis", ticket.updatedMillis());
      builder.append('}');
    }
    builder.append(']');
  }

  /**
   * Evidence is written in its stored order, unlike bans and tickets, which are sorted.
   */
  private static void evidence(StringBuilder builder, List<EvidenceRecord> evidence) {
    builder.append("\"evidence\":[");
    boolean first = true;
    for (EvidenceRecord record : evidence) {
      if (!first) {
        comma(builder);
      }
      first = false;
      builder.append('{');
      field(builder, "type", record.type());
      comma(builder);
      field(builder, "value", record.value());
      comma(builder);
      field(builder, "caption", record.caption());
      comma(builder);
      field(builder, "addedMillis", record.addedMillis());
      builder.append('}');
    }
    builder.append(']');
  }

  /**
   * The key and each element are escaped here directly rather than through field, giving for
   * example "groups":["admin","mod"]; an empty list gives "groups":[].
   */
  private static void stringArray(StringBuilder builder, String name, List<String> values) {
    builder.append('"').append(ThunderBansWebJson.escape(name)).append("\":[");
    boolean first = true;
    for (String value : values) {
      if (!first) {
        comma(builder);
      }
      first = false;
      builder.append('"').append(ThunderBansWebJson.escape(value)).append('"');
    }
    builder.append(']');
  }

  /**
   * Java picks the overload from the static type of the value (String, boolean or long), and each
   * overload only forwards to the matching ThunderBansWebJson.field.
   */
  private static void field(StringBuilder builder, String name, String value) {
    ThunderBansWebJson.field(builder, name, value);
  }

  private static void field(StringBuilder builder, String name, boolean value) {
    ThunderBansWebJson.field(builder, name, value);
  }

  private static void field(StringBuilder builder, String name, long value) {
    ThunderBansWebJson.field(builder, name, value);
  }

  private static void comma(StringBuilder builder) {
    builder.append(',');
  }
}
