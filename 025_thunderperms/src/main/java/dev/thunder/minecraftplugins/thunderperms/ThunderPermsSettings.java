/*
 * Turns the plugin's YAML configuration into an immutable settings record, filling in defaults and
 * replacing bad values with a logged warning instead of failing. Group names are trimmed and
 * lower-cased. File names containing '..', '/' or '\' fall back to fixed names, and the cleanup
 * interval must lie in a fixed range. Database options are read by the shared
 * DatabaseStorageSettings. The nested Messages record holds every chat template with a built-in
 * default, so a config only needs the keys it changes.
 */
package dev.thunder.minecraftplugins.thunderperms;

import dev.thunder.minecraftplugins.common.storage.DatabaseStorageSettings;

import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * When built by fromConfig, storageFile, auditFile and backupDirectory never contain '..', '/' or
 * '\'. cleanupIntervalTicks lies between 20 and 72000 server ticks, and defaultGroup is
 * lower-case.
 */
public record ThunderPermsSettings(
        boolean enabled,
        String defaultGroup,
        boolean opBypass,
        boolean reapplyOnPluginEnable,
        String storageFile,
        DatabaseStorageSettings storage,
        boolean saveAfterCommand,
        long cleanupIntervalTicks,
        boolean auditEnabled,
        String auditFile,
        String backupDirectory,
        Messages messages) {

    public static ThunderPermsSettings fromConfig(FileConfiguration config, Logger logger) {
        // A blank value counts as unset here, so it gets the fallback just like a missing key.
        String storageFile = nonBlank(config.getString("storage.file"), "permissions.yml");
        // Only logs here; the actual replacement with permissions.yml is made by the same test in
        // the constructor argument below.
        if (storageFile.contains("..") || storageFile.contains("/") || storageFile.contains("\\")) {
            logger.warning("Invalid storage.file path. Using permissions.yml.");
        }

        return new ThunderPermsSettings(
                config.getBoolean("enabled", true),
                normalizeName(nonBlank(config.getString("permissions.default-group"), "default")),
                config.getBoolean("permissions.op-bypass", true),
                config.getBoolean("permissions.reapply-on-plugin-enable", true),
                storageFile.contains("..") || storageFile.contains("/") || storageFile.contains("\\")
                        ? "permissions.yml" : storageFile,
                DatabaseStorageSettings.fromConfig(config, logger, "storage", "permissions.db",
                        "thunderperms_", "minecraft_plugins"),
                config.getBoolean("storage.save-after-command", true),
                longInRange(config, logger, "storage.cleanup-interval-ticks", 1200L, 20L, 72000L),
                config.getBoolean("audit.enabled", true),
                safeFileName(config.getString("audit.file"), "audit.log", logger, "audit.file"),
                safeFileName(config.getString("storage.backup-directory"), "backups", logger,
                        "storage.backup-directory"),
                Messages.fromConfig(config));
    }

    /**
     * Returns an empty string, never null, for null or blank input. Locale.ROOT keeps lower-casing
     * independent of the server locale; under a Turkish locale 'ADMIN' would otherwise become
     * 'admın' with a dotless i.
     */
    static String normalizeName(String value) {
        return value == null || value.isBlank() ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Non-blank values are returned untouched, including any surrounding whitespace.
     */
    private static String nonBlank(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * A value such as 'logs/audit.log' is replaced by the fallback 'audit.log', with a warning
     * naming the config path. The fallback itself is not checked.
     */
    private static String safeFileName(String configured, String fallback, Logger logger, String path) {
        String value = nonBlank(configured, fallback);
        if (value.contains("..") || value.contains("/") || value.contains("\\")) {
            logger.warning("Invalid " + path + " path. Using " + fallback + ".");
            return fallback;
        }
        return value;
    }

    private static long longInRange(
            FileConfiguration config,
            Logger logger,
            String path,
            long fallback,
            long minimum,
            long maximum) {
        // getLong returns the fallback when the key is absent. With the defaults used here, a
        // missing key therefore passes the range check without a warning.
        long value = config.getLong(path, fallback);
        // Bounds are inclusive, so exactly 20 or 72000 is accepted.
        if (value < minimum || value > maximum) {
            logger.warning("Invalid long value for " + path + ": " + value + ". Using " + fallback + ".");
            return fallback;
        }
        return value;
    }

    /**
     * Holds raw chat templates. '&' colour codes and {placeholders} are stored unchanged here, and
     * status and help are lists of lines rather than single strings.
     */
    public record Messages(
            String prefix,
            String noPermission,
            String playerOnly,
            String unknownPlayer,
            String unknownGroup,
            String invalidBoolean,
            String invalidWeight,
            String reload,
            String save,
            String backup,
            String userPermissionSet,
            String userPermissionUnset,
            String groupPermissionSet,
            String groupPermissionUnset,
            String groupCreated,
            String groupParentAdded,
            String groupParentRemoved,
            String groupParentCycle,
            String groupWeightSet,
            String groupDeleted,
            String protectedGroup,
            String userGroupAdded,
            String userGroupRemoved,
            String check,
            String why,
            String verifySummary,
            String repairComplete,
            String infoHeader,
            String infoLine,
            java.util.List<String> status,
            java.util.List<String> help) {

        /**
         * Each key falls back to its built-in text only when absent. Unlike nonBlank, an empty
         * string written in the config is kept as is.
         */
        private static Messages fromConfig(FileConfiguration config) {
            return new Messages(
                    config.getString("messages.prefix", "&8[&bThunderPerms&8]&r "),
                    config.getString("messages.no-permission", "&cYou do not have permission."),
                    config.getString("messages.player-only", "&cOnly players can use this command."),
                    config.getString("messages.unknown-player",
                            "&cUnknown player. Use an online player, known player, or UUID."),
                    config.getString("messages.unknown-group", "&cUnknown group."),
                    config.getString("messages.invalid-boolean", "&cValue must be true or false."),
                    config.getString("messages.invalid-weight",
                            "&cWeight must be a whole number from {min} to {max}."),
                    config.getString("messages.reload", "&aThunderPerms reloaded."),
                    config.getString("messages.save", "&aThunderPerms saved."),
                    config.getString("messages.backup", "&aThunderPerms backup created."),
                    config.getString("messages.user-permission-set", "&aSet {permission} for {player}."),
                    config.getString("messages.user-permission-unset", "&7Unset {permission} for {player}."),
                    config.getString("messages.group-permission-set", "&aSet {permission} for group {group}."),
                    config.getString("messages.group-permission-unset",
                            "&7Unset {permission} for group {group}."),
                    config.getString("messages.group-created", "&aCreated group {group}."),
                    config.getString("messages.group-parent-added",
                            "&aAdded parent {parent} to group {group}."),
                    config.getString("messages.group-parent-removed",
                            "&7Removed parent {parent} from group {group}."),
                    config.getString("messages.group-parent-cycle",
                            "&cCannot add {parent} to {group}; that would create an inheritance cycle."),
                    config.getString("messages.group-weight-set", "&aSet group {group} weight to {weight}."),
                    config.getString("messages.group-deleted",
                            "&aDeleted group {group}. Reassigned affected users to {replacement}. Changes: {changes}."),
                    config.getString("messages.protected-group", "&cGroup {group} is protected and cannot be deleted."),
                    config.getString("messages.user-group-added", "&aAdded {player} to group {group}."),
                    config.getString("messages.user-group-removed", "&7Removed {player} from group {group}."),
                    config.getString("messages.check", "&e{player} &7has &f{permission}&7: &f{value}"),
                    config.getString("messages.why",
                            "&e{player} &7permission &f{permission}&7 => &f{result}&7. &8{reason}"),
                    config.getString("messages.verify-summary",
                            "&eThunderPerms verify: &f{status}&7, problems=&f{problems}&7, expired=&f{expired}&7."),
                    config.getString("messages.repair-complete",
                            "&aThunderPerms repair complete. Changes: {changes}. Problems: {before}->{after}."),
                    config.getString("messages.info-header", "&eThunderPerms info for &f{name}&e:"),
                    config.getString("messages.info-line",
                            "&7Groups: &f{groups}&7, Permissions: &f{permissions}"),
                    listOrDefault(config, "messages.status", java.util.List.of(
                            "&eThunderPerms status:",
                            "&7Enabled: &f{enabled}&7, Storage: &f{storage} &8({storage-health})",
                            "&7Users: &f{users}&7, Groups: &f{groups}&7, "
                                    + "Assignments: &f{assignments}&7, Memberships: &f{memberships}",
                            "&7Integrity: &f{problems}&7 problem(s), &f{expired}&7 expired entries",
                            "&7Default group: &f{default-group}&7, Op bypass: &f{op-bypass}&7, "
                                    + "Save after command: &f{save-after-command}&7, Audit: &f{audit}")),
                    listOrDefault(config, "messages.help", java.util.List.of(
                            "&e/thunderperms user <player|uuid> info",
                            "&e/thunderperms user <player|uuid> permission set <node> <true|false> "
                                    + "[duration] [world:<world>]",
                            "&e/thunderperms user <player|uuid> permission unset <node> [world:<world>]",
                            "&e/thunderperms user <player|uuid> group add|remove <group> [duration]",
                            "&e/thunderperms list users|groups [page]",
                            "&e/thunderperms group <group> create [weight]",
                            "&e/thunderperms group <group> delete [replacement-group]",
                            "&e/thunderperms group <group> weight <weight>",
                            "&e/thunderperms group <group> permission set <node> <true|false> "
                                    + "[duration] [world:<world>]",
                            "&e/thunderperms group <group> permission unset <node> [world:<world>]",
                            "&e/thunderperms group <group> parent add|remove <parent>",
                            "&e/thunderperms group <group> info",
                            "&e/thunderperms check <player|uuid> <permission> [world]",
                            "&e/thunderperms why <player|uuid> <permission> [world]",
                            "&e/thunderperms status",
                            "&e/thunderperms verify",
                            "&e/thunderperms repair",
                            "&e/thunderperms backup",
                            "&e/thunderperms reload",
                            "&e/thunderperms save")));
        }

        private static java.util.List<String> listOrDefault(
                FileConfiguration config, String path, java.util.List<String> fallback) {
            // getStringList gives an empty list for a missing key, so a missing list and an empty
            // list both fall back. A configured list is copied into an unmodifiable one.
            java.util.List<String> configured = config.getStringList(path);
            return configured.isEmpty() ? fallback : java.util.List.copyOf(configured);
        }
    }
}
