/*
 * Implements the admin command tree and its tab completion. onCommand lower-cases the first word
 * and hands off to one handler per action. Each handler first checks its own permission node, or
 * the blanket villagememory.admin, through has. It then resolves a village from an id or
 * "nearest", calls the plugin's service, and reports the result line by line. All output goes
 * through send, which adds the configured prefix to messages starting with '&' and turns legacy
 * ampersand colour codes into an Adventure component.
 */
package dev.thunder.minecraftplugins.villagememory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class VillageMemoryCommand implements CommandExecutor, TabCompleter {
    /**
     * The usage line shows the words in this order, while tab completion re-sorts them. "recover"
     * and "unstuck" run the same handler.
     */
    private static final List<String> ROOTS = List.of("status", "villages", "inspect", "rescan", "snapshot", "forget", "resources", "coverage", "recover", "unstuck", "pause", "resume", "save", "backup", "reload");
    private final VillageMemoryPlugin plugin;

    public VillageMemoryCommand(VillageMemoryPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments, the usage line uses the label as typed, so an alias such as vm gives
        // "/vm status|villages|inspect|...".
        if (args.length == 0) {
            send(sender, "&e/" + label + " " + String.join("|", ROOTS));
            return true;
        }

        // Locale.ROOT keeps case folding the same on every server locale, so "STATUS" and "Status"
        // both match "status".
        String subcommand = args[0].toLowerCase(Locale.ROOT);
        switch (subcommand) {
            case "status" -> status(sender);
            case "villages" -> villages(sender);
            case "inspect" -> inspect(sender, args);
            case "rescan" -> rescan(sender);
            case "snapshot" -> snapshot(sender, args);
            case "forget" -> forget(sender, args);
            case "resources" -> resources(sender, args);
            case "coverage" -> coverage(sender, args);
            case "recover", "unstuck" -> recover(sender, args);
            // Pause and resume share one handler, and the boolean picks the new state.
            case "pause" -> pause(sender, args, true);
            case "resume" -> pause(sender, args, false);
            case "save" -> save(sender);
            case "backup" -> backup(sender);
            case "reload" -> reload(sender);
            default -> send(sender, "&e/" + label + " " + String.join("|", ROOTS));
        }
        // Returning true even for unknown words means the platform never prints its own usage
        // text, because the default branch has already sent one.
        return true;
    }

    @Override
    public java.util.List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return matching(ROOTS, args[0]);
        }
        // Second-word completion offers village ids. forget, pause and resume get ids only,
        // because their handlers pass args[1] straight to the service and do not accept "nearest".
        if (args.length == 2 && List.of("inspect", "snapshot", "forget", "resources", "coverage", "recover", "unstuck", "pause", "resume").contains(args[0].toLowerCase(Locale.ROOT))) {
            // The ids are copied into an ArrayList because Stream.toList gives an unmodifiable
            // list and the extra words are added below.
            java.util.List<String> ids = new java.util.ArrayList<>(plugin.service().villages().stream().map(VillageRecord::id).toList());
            if (List.of("inspect", "snapshot", "resources", "coverage", "recover", "unstuck").contains(args[0].toLowerCase(Locale.ROOT))) {
                ids.add("nearest");
            }
            if (List.of("recover", "unstuck").contains(args[0].toLowerCase(Locale.ROOT))) {
                // "coverage" selects the coverage-recovery form handled by recoverCoverage.
                ids.add("coverage");
            }
            return matching(ids, args[1]);
        }
        if (args.length == 3 && "snapshot".equalsIgnoreCase(args[0])) {
            return matching(List.of("replace"), args[2]);
        }
        // This check must come before the soft/hard check: both match "recover" with three words,
        // but after "coverage" the third word is a village, not a mode.
        if (args.length == 3 && List.of("recover", "unstuck").contains(args[0].toLowerCase(Locale.ROOT)) && "coverage".equalsIgnoreCase(args[1])) {
            java.util.List<String> ids = new java.util.ArrayList<>(plugin.service().villages().stream().map(VillageRecord::id).toList());
            ids.add("nearest");
            return matching(ids, args[2]);
        }
        if (args.length == 3 && List.of("recover", "unstuck").contains(args[0].toLowerCase(Locale.ROOT))) {
            return matching(List.of("soft", "hard"), args[2]);
        }
        return List.of();
    }

    /**
     * Each line queries the service again, so the counts can come from slightly different moments.
     */
    private void status(CommandSender sender) {
        if (!has(sender, "villagememory.admin.status")) {
            return;
        }
        send(sender, "&aVillageMemory status:");
        send(sender, "&7Storage: &f" + plugin.service().storageDescription());
        send(sender, "&7Storage healthy: &f" + plugin.service().storageHealthy());
        send(sender, "&7Villages: &f" + plugin.service().villages().size());
        // The total is the sum of rememberedBlockCount over every village; with no villages it
        // prints 0.
        send(sender, "&7Remembered blocks: &f" + plugin.service().villages().stream().mapToInt(village -> plugin.service().rememberedBlockCount(village.id())).sum());
        send(sender, "&7Stable learn candidates: &f" + plugin.service().stableLearnCandidateCount());
        send(sender, "&7Dirty: &f" + plugin.service().dirty());
        // The issue line appears only when the service reports a non-blank issue text.
        if (!plugin.service().storageIssue().isBlank()) {
            send(sender, "&cStorage issue: " + plugin.service().storageIssue());
        }
    }

    private void villages(CommandSender sender) {
        if (!has(sender, "villagememory.admin.status")) {
            return;
        }
        if (plugin.service().villages().isEmpty()) {
            send(sender, "&7No villages remembered yet.");
            return;
        }
        for (VillageRecord village : plugin.service().villages()) {
            send(sender, "&e" + village.id() + " &7" + village.worldName() + " &f" + village.centerX() + "," + village.centerY() + "," + village.centerZ() + " &7blocks=&f" + plugin.service().rememberedBlockCount(village.id()) + " &7paused=&f" + village.paused());
        }
    }

    /**
     * There are three modes: an explicit id, which also works from the console; "nearest" for a
     * player; and no second word, which uses the village at the player's position.
     */
    private void inspect(CommandSender sender, String[] args) {
        if (!has(sender, "villagememory.admin.inspect")) {
            return;
        }
        // An explicit id is looked up here rather than through villageArgument. A null viewer
        // location is passed, so the distance and nearby-coverage lines are left out.
        if (args.length >= 2 && !"nearest".equalsIgnoreCase(args[1])) {
            Optional<VillageRecord> village = plugin.service().village(args[1]);
            if (village.isEmpty()) {
                send(sender, plugin.settings().messages().unknownVillage());
                return;
            }
            sendVillageDetails(sender, village.get(), "exact", null);
            return;
        }
        if (sender instanceof Player player) {
            boolean nearest = args.length >= 2 && "nearest".equalsIgnoreCase(args[1]);
            Optional<VillageRecord> village = nearest ? plugin.service().nearestVillage(player) : plugin.service().currentVillage(player);
            if (village.isEmpty()) {
                // The hint points a player with no current village to the nearest lookup.
                send(sender, nearest ? "&7No village found in this world." : "&7No village at your position. Use &f/villagememory inspect nearest&7 for nearest-anywhere lookup.");
                return;
            }
            VillageRecord value = village.get();
            sendVillageDetails(sender, value, nearest ? "nearest" : "current", player.getLocation());
            return;
        }
        // This is reached only by a non-player that gave no id or asked for "nearest".
        send(sender, plugin.settings().messages().playerOnly());
    }

    /**
     * mode is printed as a label only. A null viewerLocation drops both the distance details and
     * the nearby coverage line, and every other line is printed for any caller.
     */
    private void sendVillageDetails(CommandSender sender, VillageRecord value, String mode, Location viewerLocation) {
        send(sender, "&e" + value.name() + " &7(" + value.id() + ")");
        send(sender, "&7Inspect mode: &f" + mode + distanceLabel(value, viewerLocation));
        send(sender, "&7Center: &f" + value.worldName() + " " + value.centerX() + "," + value.centerY() + "," + value.centerZ());
        send(sender, "&7Parts: &f" + plugin.service().villageParts(value.id()).size() + " &7topology revision=&f" + plugin.service().topologyRevision());
        send(sender, "&7Remembered blocks: &f" + plugin.service().rememberedBlockCount(value.id()));
        send(sender, "&7Damaged blocks: &f" + plugin.service().damagedBlockCount(value.id()));
        send(sender, "&7Growth-blocking damage: &f" + plugin.service().growthBlockingDamagedBlockCount(value.id()) + " &7blocked paths=&f" + plugin.service().blockedPathTargetCount(value.id()));
        // The service is called with 5, and an empty map skips the "Top damaged" line entirely.
        Map<String, Integer> damageSummary = plugin.service().damageSummary(value.id(), 5);
        if (!damageSummary.isEmpty()) {
            send(sender, "&7Top damaged: &f" + formatCounts(damageSummary));
        }
        send(sender, "&7Snapshot capped: &f" + plugin.service().snapshotCapped(value.id()));
        if (viewerLocation != null) {
            // This uses radius 8, the same default as radiusArgument. An empty report, as when the
            // player is in another world, prints nothing here, unlike the coverage command.
            plugin.service().coverageReport(value.id(), viewerLocation, 8).ifPresent(report -> send(sender, "&7Coverage near you: &fremembered=" + report.rememberedBlocks()
                    + " damaged=" + report.damagedRememberedBlocks()
                    + " stable=" + report.stableLearnCandidates()
                    + " unremembered=" + report.eligibleUnrememberedBlocks()
                    + " trusted=" + report.trustedUnrememberedBlocks()
                    + " gaps=" + report.likelyAirGaps()
                    + " part=" + report.partSource() + "/" + report.partId()
                    + " snapshot=" + report.partSnapshotMillis()));
        }
        send(sender, "&7Active workers: &f" + plugin.service().activeWorkerCount(value.id())
                + " &7worker=&f" + plugin.service().activeWorkerId(value.id())
                + " &7phase=&f" + plugin.service().activeWorkerRoutePhase(value.id()));
        send(sender, "&7Repair candidates: &f" + plugin.service().repairWorkerExclusionSummary(value.id()));
        send(sender, "&7Repair status: &f" + plugin.service().activeRepairStatus(value.id())
                + " &7no-work reason=&f" + plugin.service().repairNoWorkReason(value.id())
                + " &7age ms=&f" + plugin.service().repairLastProgressAgeMillis(value.id()));
        send(sender, "&7Chunk tickets: &f" + plugin.service().ticketedChunkCount(value.id())
                + " &7pending release=&f" + plugin.service().pendingChunkReleaseCount(value.id())
                + " &7cap denied=&f" + plugin.service().chunkTicketCapDeniedCount());
        send(sender, "&7Temporary supports: &f" + plugin.service().temporarySupportCount(value.id()));
        send(sender, "&7Blocked targets: &fhostile=" + plugin.service().dangerPausedTargetCount(value.id())
                + " &7route=&f" + plugin.service().routeBlockedTargetCount(value.id())
                + " &7handoff cooldowns=&f" + plugin.service().workerHandoffCooldownCount(value.id()));
        send(sender, "&7Worker blocker: &f" + plugin.service().workerBlockerStatus(value.id()));
        send(sender, "&7Hostile evidence: &f" + plugin.service().hostileEvidenceStatus(value.id()));
        send(sender, "&7Expired supports cleaned: &f" + plugin.service().expiredSupportCleanupCount());
        // The job status is fetched once, so all fields on the next line come from the same status
        // object.
        VillageSnapshotStatus snapshot = plugin.service().snapshotJobStatus(value.id());
        send(sender, "&7Snapshot: &f" + snapshot.state() + " &7part=&f" + snapshot.activePartId() + " &7scanned=&f" + snapshot.scannedBlocks() + " &7candidates=&f" + snapshot.candidateBlocks() + " &7selected=&f" + snapshot.selectedBlocks() + " &7capped=&f" + snapshot.capped() + " &7skipped unloaded chunks=&f" + snapshot.skippedUnloadedChunks());
        send(sender, "&7Snapshot status: &f" + plugin.service().snapshotStatus(value.id()));
        send(sender, "&7Shortages: &f" + plugin.service().shortages(value.id()));
    }

    private void rescan(CommandSender sender) {
        if (!has(sender, "villagememory.admin.rescan")) {
            return;
        }
        // The reply reports the number of changed villages the service returns.
        int changed = plugin.service().rescanLoadedVillages();
        send(sender, "&aRescan complete. Changed villages: &f" + changed);
    }

    /**
     * An optional third word "replace" asks for a replacement snapshot. A player's location is
     * passed as the priority location, while the console passes null.
     */
    private void snapshot(CommandSender sender, String[] args) {
        if (!has(sender, "villagememory.admin.snapshot")) {
            return;
        }
        Optional<VillageRecord> village = villageArgument(sender, args);
        if (village.isEmpty()) {
            return;
        }
        boolean replace = args.length >= 3 && "replace".equalsIgnoreCase(args[2]);
        Location priorityLocation = sender instanceof Player player ? player.getLocation() : null;
        // On success the job status is read back, and its state enum name is printed in lower case
        // together with the status message.
        if (plugin.service().snapshot(village.get().id(), replace, priorityLocation)) {
            VillageSnapshotStatus status = plugin.service().snapshotJobStatus(village.get().id());
            send(sender, "&a" + (replace ? "Replacement snapshot" : "Snapshot") + " " + status.state().name().toLowerCase(Locale.ROOT) + " for &f" + village.get().id() + " &7" + status.message());
        } else {
            send(sender, "&cSnapshot failed.");
        }
    }

    private void forget(CommandSender sender, String[] args) {
        if (!has(sender, "villagememory.admin.forget")) {
            return;
        }
        // No "nearest" here: args[1] is passed as the raw id. Short-circuiting skips the service
        // call when it is missing, and a missing id and a failed forget both print unknown
        // village.
        if (args.length >= 2 && plugin.service().forget(args[1])) {
            send(sender, "&aVillage forgotten.");
            return;
        }
        send(sender, plugin.settings().messages().unknownVillage());
    }

    /**
     * Stock and shortages are printed with the Map's own toString, for example {key=3}.
     */
    private void resources(CommandSender sender, String[] args) {
        if (!has(sender, "villagememory.admin.resources")) {
            return;
        }
        Optional<VillageRecord> village = villageArgument(sender, args);
        if (village.isEmpty()) {
            return;
        }
        Map<String, Integer> stock = plugin.service().resources(village.get().id());
        Map<String, Integer> shortages = plugin.service().shortages(village.get().id());
        send(sender, "&eResources for &f" + village.get().id());
        // An empty map prints as {}.
        send(sender, "&7Stock: &f" + stock);
        send(sender, "&7Shortages: &f" + shortages);
    }

    private void coverage(CommandSender sender, String[] args) {
        if (!has(sender, "villagememory.admin.inspect")) {
            return;
        }
        // The player check comes before argument parsing, so the console gets the player-only
        // message even with a valid id.
        if (sender instanceof Player player) {
            Optional<VillageRecord> village = villageArgument(sender, args);
            if (village.isEmpty()) {
                return;
            }
            // The radius is the third word: "/villagememory coverage nearest 50" gives 32, and
            // "abc" or no word gives 8.
            int radius = radiusArgument(args, 2);
            Optional<CoverageReport> report = plugin.service().coverageReport(village.get().id(), player.getLocation(), radius);
            if (report.isEmpty()) {
                // An empty report is treated as a world mismatch with the village.
                send(sender, "&cCoverage inspection failed. Stand in the same world as the village.");
                return;
            }
            sendCoverageReport(sender, report.get());
            return;
        }
        send(sender, plugin.settings().messages().playerOnly());
    }

    /**
     * A second word "coverage" switches to the coverage form. Otherwise the village comes from
     * args[1], and only a third word "hard" gives hard mode, while a missing or other word means
     * soft.
     */
    private void recover(CommandSender sender, String[] args) {
        if (!has(sender, "villagememory.admin.recover")) {
            return;
        }
        if (args.length >= 2 && "coverage".equalsIgnoreCase(args[1])) {
            recoverCoverage(sender, args);
            return;
        }
        Optional<VillageRecord> village = villageArgument(sender, args);
        if (village.isEmpty()) {
            return;
        }
        boolean hard = args.length >= 3 && "hard".equalsIgnoreCase(args[2]);
        Optional<RecoveryResult> result = plugin.service().recoverVillage(village.get().id(), hard);
        // The village was already resolved above, yet the service may still return nothing, and
        // that case also prints unknown village.
        if (result.isEmpty()) {
            send(sender, plugin.settings().messages().unknownVillage());
            return;
        }
        RecoveryResult value = result.get();
        send(sender, "&aVillageMemory " + (value.hard() ? "hard" : "soft") + " recovery ran for &f" + value.villageId());
        send(sender, "&7Cleared: jobs=&f" + value.clearedWorkerJobs()
                + " &7locks=&f" + value.clearedWorkerLocks()
                + " &7danger=&f" + value.clearedDangerCooldowns()
                + " &7routes=&f" + value.clearedRouteCooldowns()
                + " &7handoffs=&f" + value.clearedHandoffCooldowns()
                + " &7blockers=&f" + value.clearedBlockers()
                + " &7now=&f" + value.afterReason());
    }

    /**
     * Every index moves one place right because "coverage" fills args[1]: in "/villagememory
     * recover coverage nearest 12" the village is args[2] and the radius is args[3], here 12.
     */
    private void recoverCoverage(CommandSender sender, String[] args) {
        if (sender instanceof Player player) {
            Optional<VillageRecord> village = shiftedVillageArgument(sender, args, 2);
            if (village.isEmpty()) {
                return;
            }
            int radius = radiusArgument(args, 3);
            Optional<CoverageRecoveryResult> result = plugin.service().recoverCoverage(village.get().id(), player.getLocation(), radius);
            if (result.isEmpty()) {
                send(sender, "&cCoverage recovery failed. Stand in the same world as the village.");
                return;
            }
            CoverageRecoveryResult value = result.get();
            send(sender, "&aCoverage recovery ran for &f" + value.villageId()
                    + " &7radius=&f" + value.radius()
                    + " &7recovered=&f" + value.recoveredBlocks()
                    + " &7trusted present=&f" + value.trustedPresentBlocks()
                    + " &7stable=&f" + value.stableLearnBlocks()
                    + " &7air gaps=&f" + value.likelyAirGaps());
            // The air-gap hint appears only when gaps were seen and nothing was recovered.
            if (value.likelyAirGaps() > 0 && value.recoveredBlocks() == 0) {
                send(sender, "&eAir gaps need trusted prior/project data or a one-time manual restore plus snapshot; air was not learned.");
            }
            return;
        }
        send(sender, plugin.settings().messages().playerOnly());
    }

    /**
     * args[1] is used as a raw id, so "nearest" is not resolved. A missing id or a false result
     * from the service prints unknown village.
     */
    private void pause(CommandSender sender, String[] args, boolean paused) {
        if (!has(sender, "villagememory.admin.pause")) {
            return;
        }
        if (args.length >= 2 && plugin.service().pause(args[1], paused)) {
            send(sender, paused ? "&aVillage repairs paused." : "&aVillage repairs resumed.");
            return;
        }
        send(sender, plugin.settings().messages().unknownVillage());
    }

    private void save(CommandSender sender) {
        if (!has(sender, "villagememory.admin.save")) {
            return;
        }
        // The boolean from the service selects between the configured saved and save-failed
        // messages.
        send(sender, plugin.service().save() ? plugin.settings().messages().saved() : plugin.settings().messages().saveFailed());
    }

    private void backup(CommandSender sender) {
        if (!has(sender, "villagememory.admin.backup")) {
            return;
        }
        File file = plugin.service().backup();
        // A null file is treated as failure; otherwise only the file name, not the full path, is
        // shown.
        send(sender, file == null ? "&cBackup failed. Check console." : "&aBackup created: &f" + file.getName());
    }

    private void reload(CommandSender sender) {
        if (!has(sender, "villagememory.admin.reload")) {
            return;
        }
        // A failed reload reuses the save-failed message, as there is no separate reload-failure
        // message.
        if (plugin.reloadVillageMemory()) {
            send(sender, plugin.settings().messages().reloaded());
        } else {
            send(sender, plugin.settings().messages().saveFailed());
        }
    }

    /**
     * The output is split into three lines: the part identity, the remembered counts and the
     * unremembered counts.
     */
    private void sendCoverageReport(CommandSender sender, CoverageReport report) {
        send(sender, "&eCoverage for &f" + report.villageId()
                + " &7radius=&f" + report.radius()
                + " &7part=&f" + report.partSource() + "/" + report.partId()
                + " &7part snapshot=&f" + report.partSnapshotMillis());
        send(sender, "&7Remembered nearby: &f" + report.rememberedBlocks()
                + " &7damaged=&f" + report.damagedRememberedBlocks()
                + " &7stable candidates=&f" + report.stableLearnCandidates());
        send(sender, "&7Unremembered present structure: &f" + report.eligibleUnrememberedBlocks()
                + " &7trusted=&f" + report.trustedUnrememberedBlocks()
                + " &7likely air gaps=&f" + report.likelyAirGaps());
        // The hint appears only when gaps exist and no trusted unremembered blocks were found.
        if (report.likelyAirGaps() > 0 && report.trustedUnrememberedBlocks() == 0) {
            send(sender, "&eAir gaps are not learned as expected blocks without trusted prior/project data.");
        }
    }

    private java.util.Optional<VillageRecord> villageArgument(CommandSender sender, String[] args) {
        // The village word sits at args[1] for every plain subcommand.
        return shiftedVillageArgument(sender, args, 1);
    }

    /**
     * index is the position of the village word in args. On an empty result the caller can simply
     * return: a missing word prints usage, console use of "nearest" prints player-only, "nearest"
     * with no village in the player's world says so, and an unknown id prints unknown village.
     */
    private java.util.Optional<VillageRecord> shiftedVillageArgument(CommandSender sender, String[] args, int index) {
        if (args.length <= index) {
            send(sender, "&eUsage requires <village|nearest>.");
            return java.util.Optional.empty();
        }
        // The match ignores case, so "NEAREST" also resolves to the player's nearest village.
        if ("nearest".equalsIgnoreCase(args[index])) {
            if (sender instanceof Player player) {
                Optional<VillageRecord> nearest = plugin.service().nearestVillage(player);
                if (nearest.isEmpty()) {
                    send(sender, "&7No village found in this world.");
                }
                return nearest;
            }
            send(sender, plugin.settings().messages().playerOnly());
            return java.util.Optional.empty();
        }
        Optional<VillageRecord> village = plugin.service().village(args[index]);
        if (village.isEmpty()) {
            send(sender, plugin.settings().messages().unknownVillage());
        }
        return village;
    }

    // Radius defaults to 8 and is clamped to 2..32.
    private int radiusArgument(String[] args, int index) {
        // Worked values: "40" gives 32, "1" and "-5" give 2, "20" stays 20, and "ten" hits the
        // catch and gives 8.
        if (args.length <= index) {
            return 8;
        }
        try {
            return Math.max(2, Math.min(32, Integer.parseInt(args[index])));
        } catch (NumberFormatException ignored) {
            return 8;
        }
    }

    private boolean has(CommandSender sender, String permission) {
        // Either the specific node or the blanket admin node grants access. On denial the
        // no-permission message is sent here, so callers only need to return.
        if (!sender.hasPermission(permission) && !sender.hasPermission("villagememory.admin")) {
            send(sender, plugin.settings().messages().noPermission());
            return false;
        }
        return true;
    }

    private void send(CommandSender sender, String message) {
        // Only text starting with '&' gets the prefix, so a configured message without a leading
        // colour code is sent unprefixed.
        String prefixed = message.startsWith("&") ? plugin.settings().messages().prefix() + message : message;
        sender.sendMessage(color(prefixed));
    }

    private Component color(String message) {
        // legacyAmpersand reads &-codes, so "&aSaved" becomes green "Saved".
        return LegacyComponentSerializer.legacyAmpersand().deserialize(message);
    }

    private static List<String> matching(List<String> values, String prefix) {
        String normalized = prefix.toLowerCase(Locale.ROOT);
        // The match is a case-insensitive prefix test on both sides, and results are sorted. An
        // empty prefix returns every value, sorted.
        return values.stream().filter(value -> value.toLowerCase(Locale.ROOT).startsWith(normalized)).sorted().toList();
    }

    private String formatCounts(Map<String, Integer> counts) {
        // Entries are joined as "key=value" pairs separated by ", " in the map's iteration order.
        // An empty map gives "{}", though sendVillageDetails never passes one.
        return counts.entrySet().stream()
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .reduce((left, right) -> left + ", " + right)
                .orElse("{}");
    }

    private String distanceLabel(VillageRecord village, Location location) {
        // The label is empty for a null location, a location with no world, or a player in a
        // different world, so exact and console inspections add nothing.
        if (location == null || location.getWorld() == null || !village.worldName().equals(location.getWorld().getName())) {
            return "";
        }
        BlockPos position = new BlockPos(village.worldName(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
        boolean contained = plugin.service().containsVillagePosition(village.id(), position);
        // A negative squared value is clamped to 0 before the square root. Offsets of 3, 0 and 4
        // blocks from the center give 25 and print 5, and non-squares are rounded to the nearest
        // whole block.
        int distance = (int) Math.round(Math.sqrt(Math.max(0L, position.distanceSquared(village.centerX(), village.centerY(), village.centerZ()))));
        return " &7contained=&f" + contained + " &7center distance=&f" + distance;
    }
}
