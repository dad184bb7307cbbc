/*
 * Turns the plugin's configuration into one immutable settings snapshot, using a default for every
 * missing key. It range-checks the cleanup interval and rejects file names that contain directory
 * parts. fromConfig is the entry point. Its helpers log a warning and substitute the default
 * instead of throwing when a value is invalid. Chat texts and the status and help line lists are
 * gathered the same way into the nested Messages record, which becomes the last component.
 */
package dev.thunder.minecraftplugins.thunderperms;

import dev.thunder.minecraftplugins.common.storage.DatabaseStorageSettings;

import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Immutable snapshot, replaced wholesale on reload rather than mutated. When built by fromConfig,
 * cleanupIntervalTicks lies in 20..72000, defaultGroup is trimmed and lower-case, and storageFile,
 * auditFile and backupDirectory contain no "..", "/" or "\".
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
        Messages messages
) {
    public static ThunderPermsSettings fromConfig(FileConfiguration config, Logger logger) {
        String storageFile = nonBlank(config.getString("storage.file"), "permissions.yml");
        // A missing or blank storage.file gives permissions.yml. A name containing "..", "/" or
        // "\" is rejected whole, so it cannot point into another directory. The warning is logged
        // here, and the same test is repeated in the constructor call to pick the stored value.
        // For example, "data/perms.yml" logs a warning and permissions.yml is stored.
        if (storageFile.contains("..") || storageFile.contains("/") || storageFile.contains("\\")) {
            logger.warning("Invalid storage.file path. Using permissions.yml.");
        }
        // Arguments must follow the record header's order exactly, since the canonical constructor
        // is positional; swapping two booleans such as op-bypass and reapply-on-plugin-enable
        // would still compile but mix them up. All boolean keys default to true. The default group
        // is made non-blank first and then normalised, so " Admin " becomes "admin" and a blank
        // value becomes "default". The cleanup interval defaults to 1200 ticks.
        return new ThunderPermsSettings(
                config.getBoolean("enabled", true),
                normalizeName(nonBlank(config.getString("permissions.default-group"), "default")),
                config.getBoolean("permissions.op-bypass", true),
                config.getBoolean("permissions.reapply-on-plugin-enable", true),
                storageFile.contains("..") || storageFile.contains("/") || storageFile.contains("\\") ? "permissions.yml" : storageFile,
                DatabaseStorageSettings.fromConfig(config, logger, "storage", "permissions.db", "thunderperms_", "minecraft_plugins"),
                config.getBoolean("storage.save-after-command", true),
                longInRange(config, logger, "storage.cleanup-interval-ticks", 1_200L, 20L, 72_000L),
                config.getBoolean("audit.enabled", true),
                safeFileName(config.getString("audit.file"), "audit.log", logger, "audit.file"),
                safeFileName(config.getString("storage.backup-directory"), "backups", logger, "storage.backup-directory"),
                Messages.fromConfig(config)
        );
    }

    /**
     * Trims, then lower-cases with Locale.ROOT so the result does not depend on the server's
     * default locale; " Admin " becomes "admin". Null or blank input gives "", which fromConfig
     * never produces for the default group because nonBlank substitutes "default" first. The
     * method is package-private, so other classes in this package can call it.
     */
    static String normalizeName(String value) {
        return value == null || value.isBlank() ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Blank means empty or whitespace only. A non-blank value is returned untrimmed, so "
     * perms.yml" keeps its leading space.
     */
    private static String nonBlank(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * Applies the same rule as storage.file: any "..", forward slash or backslash rejects the
     * whole value instead of stripping it. For example, "logs/audit.log" logs a warning naming the
     * key given in path and returns audit.log. The fallback itself is not checked.
     */
    private static String safeFileName(String configured, String fallback, Logger logger, String path) {
        String value = nonBlank(configured, fallback);
        if (value.contains("..") || value.contains("/") || value.contains("\\")) {
            logger.warning("Invalid " + path + " path. Using " + fallback + ".");
            return fallback;
        }
        return value;
    }

    /**
     * Both bounds are inclusive. A missing key yields the fallback through getLong's default. An
     * out-of-range value is replaced by the fallback, not clamped, so for the cleanup interval
     * both 10 and 100000 become 1200 rather than 20 or 72000. The fallback is not checked against
     * the range.
     */
    private static long longInRange(FileConfiguration config, Logger logger, String path, long fallback, long minimum, long maximum) {
        long value = config.getLong(path, fallback);
        if (value < minimum || value > maximum) {
            logger.warning("Invalid long value for " + path + ": " + value + ". Using " + fallback + ".");
            return fallback;
        }
        return value;
    }

    /**
     * Chat templates using "&" colour codes and placeholders such as {player} or {group}. Each
     * text defaults on its own, so a config may override only some keys. Unlike the file names
     * above, these strings are not passed through nonBlank. status and help hold one chat line per
     * list entry.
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
            String repairPreview,
            String groupDeletePreview,
            String cleanupComplete,
            String applyComplete,
            String auditHeader,
            String auditEmpty,
            String effectiveHeader,
            String effectiveEmpty,
            String infoHeader,
            String infoLine,
            List<String> status,
            List<String> help
    ) {
        /**
         * Each getString default applies only when the key is missing. The arguments must stay in
         * component order, just as in the outer constructor call. The invalid-weight default
         * leaves {min} and {max} for the caller to fill. The status and help defaults list every
         * line, so a configured list replaces the whole block rather than merging with it.
         */
        private static Messages fromConfig(FileConfiguration config) {
            return new Messages(
                    config.getString("messages.prefix", "&8[&bThunderPerms&8]&r "),
                    config.getString("messages.no-permission", "&cYou do not have permission."),
                    config.getString("messages.player-only", "&cOnly players can use this command."),
                    config.getString("messages.unknown-player", "&cUnknown player. Use an online player, known player, or UUID."),
                    config.getString("messages.unknown-group", "&cUnknown group."),
                    config.getString("messages.invalid-boolean", "&cValue must be true or false."),
                    config.getString("messages.invalid-weight", "&cWeight must be a whole number from {min} to {max}."),
                    config.getString("messages.reload", "&aThunderPerms reloaded."),
                    config.getString("messages.save", "&aThunderPerms saved."),
                    config.getString("messages.backup", "&aThunderPerms backup created."),
                    config.getString("messages.user-permission-set", "&aSet {permission} for {player}."),
                    config.getString("messages.user-permission-unset", "&7Unset {permission} for {player}."),
                    config.getString("messages.group-permission-set", "&aSet {permission} for group {group}."),
                    config.getString("messages.group-permission-unset", "&7Unset {permission} for group {group}."),
                    config.getString("messages.group-created", "&aCreated group {group}."),
                    config.getString("messages.group-parent-added", "&aAdded parent {parent} to group {group}."),
                    config.getString("messages.group-parent-removed", "&7Removed parent {parent} from group {group}."),
                    config.getString("messages.group-parent-cycle", "&cCannot add {parent} to {group}; that would create an inheritance cycle."),
                    config.getString("messages.group-weight-set", "&aSet group {group} weight to {weight}."),
                    config.getString("messages.group-deleted", "&aDeleted group {group}. Reassigned affected users to {replacement}. Changes: {changes}."),
                    config.getString("messages.protected-group", "&cGroup {group} is protected and cannot be deleted."),
                    config.getString("messages.user-group-added", "&aAdded {player} to group {group}."),
                    config.getString("messages.user-group-removed", "&7Removed {player} from group {group}."),
                    config.getString("messages.check", "&e{player} &7has &f{permission}&7: &f{value}"),
                    config.getString("messages.why", "&e{player} &7permission &f{permission}&7 => &f{result}&7. &8{reason}"),
                    config.getString("messages.verify-summary", "&eThunderPerms verify: &f{status}&7, problems=&f{problems}&7, expired=&f{expired}&7."),
                    config.getString("messages.repair-complete", "&aThunderPerms repair complete. Changes: {changes}. Problems: {before}->{after}."),
                    config.getString("messages.repair-preview", "&eThunderPerms repair preview: problems=&f{problems}&7, expired=&f{expired}&7. Run &f/tperms repair confirm&7 to apply."),
                    config.getString("messages.group-delete-preview", "&eThunderPerms group delete preview: group=&f{group}&7, replacement=&f{replacement}&7, affected-users=&f{users}&7, parent-refs=&f{parents}&7, changes=&f{changes}&7. Add &fconfirm&7 to apply."),
                    config.getString("messages.cleanup-complete", "&aThunderPerms cleanup complete. Expired entries: {before}->{after}. Changed: {changed}."),
                    config.getString("messages.apply-complete", "&aReapplied ThunderPerms attachments for {target}. Count: {count}."),
                    config.getString("messages.audit-header", "&eThunderPerms audit &7(page {page}/{pages}, {count} match(es)):"),
                    config.getString("messages.audit-empty", "&7No audit entries matched."),
                    config.getString("messages.effective-header", "&eThunderPerms effective permissions for &f{player}&e in &f{world}&e: &7{count} shown."),
                    config.getString("messages.effective-empty", "&7No matching effective permissions."),
                    config.getString("messages.info-header", "&eThunderPerms info for &f{name}&e:"),
                    config.getString("messages.info-line", "&7Groups: &f{groups}&7, Permissions: &f{permissions}"),
                    listOrDefault(config, "messages.status", List.of(
                            "&eThunderPerms status:",
                            "&7Enabled: &f{enabled}&7, Storage: &f{storage} &8({storage-health})",
                            "&7Users: &f{users}&7, Groups: &f{groups}&7, Assignments: &f{assignments}&7, Memberships: &f{memberships}",
                            "&7Integrity: &f{problems}&7 problem(s), &f{expired}&7 expired entries",
                            "&7Default group: &f{default-group}&7, Op bypass: &f{op-bypass}&7, Save after command: &f{save-after-command}&7, Audit: &f{audit}"
                    )),
                    listOrDefault(config, "messages.help", List.of(
                            "&e/thunderperms user <player|uuid> info",
                            "&e/thunderperms user <player|uuid> permission set <node> <true|false> [duration] [world:<world>]",
                            "&e/thunderperms user <player|uuid> permission unset <node> [world:<world>]",
                            "&e/thunderperms user <player|uuid> group add|remove <group> [duration]",
                            "&e/thunderperms list users|groups [page]",
                            "&e/thunderperms group <group> create [weight]",
                            "&e/thunderperms group <group> delete [replacement-group]",
                            "&e/thunderperms group <group> weight <weight>",
                            "&e/thunderperms group <group> permission set <node> <true|false> [duration] [world:<world>]",
                            "&e/thunderperms group <group> permission unset <node> [world:<world>]",
                            "&e/thunderperms group <group> parent add|remove <parent>",
                            "&e/thunderperms group <group> info",
                            "&e/thunderperms check <player|uuid> <permission> [world]",
                            "&e/thunderperms why <player|uuid> <permission> [world]",
                            "&e/thunderperms effective <player|uuid> [world] [filter]",
                            "&e/thunderperms apply <player|all>",
                            "&e/thunderperms cleanup",
                            "&e/thunderperms audit [page] [actor:<name>] [action:<text>] [contains:<text>]",
                            "&e/thunderperms status",
                            "&e/thunderperms verify",
                            "&e/thunderperms repair preview|confirm",
                            "&e/thunderperms backup",
                            "&e/thunderperms reload",
                            "&e/thunderperms save"
                    ))
            );
        }

        /**
         * getStringList gives an empty list for a missing key, so a missing key and an explicitly
         * empty list both fall back. Otherwise the configured lines are copied into an
         * unmodifiable list, so later changes to the configuration do not alter it.
         */
        private static List<String> listOrDefault(FileConfiguration config, String path, List<String> fallback) {
            List<String> configured = config.getStringList(path);
            return configured.isEmpty() ? fallback : List.copyOf(configured);
        }
    }
}
