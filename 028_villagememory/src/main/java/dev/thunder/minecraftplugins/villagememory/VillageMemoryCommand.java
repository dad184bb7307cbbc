/*
 * Serves the /villagememory command and its tab completion. onCommand lowercases the first
 * argument and dispatches it to one private handler per subcommand. Each handler first checks
 * permission through has, then resolves its target village through villageArgument or the service,
 * and reports results through send. send adds the configured prefix and turns legacy ampersand
 * color codes into Adventure components.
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
     * The single list used both for the usage line and for first-argument completion, so a new
     * subcommand must be added here and in the switch.
     */
    private static final List<String> ROOTS = List.of(
            "status",
            "villages",
            "inspect",
            "rescan",
            "snapshot",
            "forget",
            "resources",
            "pause",
            "resume",
            "save",
            "backup",
            "reload"
    );

    private final VillageMemoryPlugin plugin;

    public VillageMemoryCommand(VillageMemoryPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments the usage line is printed rather than a default action being run.
        if (args.length == 0) {
            send(sender, "&e/" + label + " " + String.join("|", ROOTS));
            return true;
        }
        // Locale.ROOT keeps matching stable under locales such as Turkish, where lowercasing "I"
        // would not give "i".
        String subcommand = args[0].toLowerCase(Locale.ROOT);
        switch (subcommand) {
            case "status" -> status(sender);
            case "villages" -> villages(sender);
            case "inspect" -> inspect(sender, args);
            case "rescan" -> rescan(sender);
            case "snapshot" -> snapshot(sender, args);
            case "forget" -> forget(sender, args);
            case "resources" -> resources(sender, args);
            case "pause" -> pause(sender, args, true);
            case "resume" -> pause(sender, args, false);
            case "save" -> save(sender);
            case "backup" -> backup(sender);
            case "reload" -> reload(sender);
            default -> send(sender, "&e/" + label + " " + String.join("|", ROOTS));
        }
        // Returning true even for unknown subcommands suppresses Bukkit's own usage message; every
        // branch reports to the sender itself.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return matching(ROOTS, args[0]);
        }
        // Only subcommands that take a village at position two get completions: current village
        // ids, plus "nearest" for inspect and snapshot only.
        if (args.length == 2 && List.of("inspect", "snapshot", "forget", "resources", "pause", "resume")
                .contains(args[0].toLowerCase(Locale.ROOT))) {
            List<String> ids = new ArrayList<>(plugin.service().villages().stream()
                    .map(VillageRecord::id)
                    .toList());
            if (List.of("inspect", "snapshot").contains(args[0].toLowerCase(Locale.ROOT))) {
                ids.add("nearest");
            }
            return matching(ids, args[1]);
        }
        return List.of();
    }

    private void status(CommandSender sender) {
        if (!has(sender, "villagememory.admin.status")) {
            return;
        }
        send(sender, "&aVillageMemory status:");
        send(sender, "&7Storage: &f" + plugin.service().storageDescription());
        send(sender, "&7Storage healthy: &f" + plugin.service().storageHealthy());
        send(sender, "&7Villages: &f" + plugin.service().villages().size());
        // The total is summed per village, so it costs one service call for each remembered
        // village.
        send(sender, "&7Remembered blocks: &f" + plugin.service().villages().stream()
                .mapToInt(village -> plugin.service().rememberedBlockCount(village.id()))
                .sum());
        send(sender, "&7Stable learn candidates: &f" + plugin.service().stableLearnCandidateCount());
        send(sender, "&7Dirty: &f" + plugin.service().dirty());
        // The issue line appears only when the service reports a non-blank issue string.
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
            send(sender, "&e" + village.id()
                    + " &7" + village.worldName()
                    + " &f" + village.centerX() + "," + village.centerY() + "," + village.centerZ()
                    + " &7blocks=&f" + plugin.service().rememberedBlockCount(village.id())
                    + " &7paused=&f" + village.paused());
        }
    }

    /**
     * Resolves one of three modes. An explicit id works from any sender and is "exact". "nearest"
     * uses the nearest-village lookup. No second argument uses currentVillage, which requires the
     * player to stand inside a village. The last two need a player, so console gets the
     * player-only message.
     */
    private void inspect(CommandSender sender, String[] args) {
        if (!has(sender, "villagememory.admin.inspect")) {
            return;
        }
        if (args.length >= 2 && !"nearest".equalsIgnoreCase(args[1])) {
            Optional<VillageRecord> village = plugin.service().village(args[1]);
            if (village.isEmpty()) {
                send(sender, plugin.settings().messages().unknownVillage());
                return;
            }
            // Passing a null viewer location makes distanceLabel return an empty string, since an
            // exact lookup has no meaningful viewer distance.
            sendVillageDetails(sender, village.orElseThrow(), "exact", null);
            return;
        }
        if (sender instanceof Player player) {
            boolean nearest = args.length >= 2 && "nearest".equalsIgnoreCase(args[1]);
            Optional<VillageRecord> village = nearest
                    ? plugin.service().nearestVillage(player)
                    : plugin.service().currentVillage(player);
            if (village.isEmpty()) {
                send(sender, nearest
                        ? "&7No village found in this world."
                        : "&7No village at your position. Use &f/villagememory inspect nearest&7 for nearest-anywhere lookup.");
                return;
            }
            VillageRecord value = village.orElseThrow();
            sendVillageDetails(sender, value, nearest ? "nearest" : "current", player.getLocation());
        } else {
            send(sender, plugin.settings().messages().playerOnly());
        }
    }

    /**
     * Prints a multi-line diagnostic block built entirely from service queries. The top damage
     * summary is limited to 5 entries and is omitted when empty.
     */
    private void sendVillageDetails(CommandSender sender, VillageRecord value, String mode, Location viewerLocation) {
        send(sender,
                "&e" + value.name() + " &7(" + value.id() + ")");
        send(sender, "&7Inspect mode: &f" + mode + distanceLabel(value, viewerLocation));
        send(sender, "&7Center: &f" + value.worldName() + " " + value.centerX() + "," + value.centerY() + "," + value.centerZ());
        send(sender, "&7Parts: &f" + plugin.service().villageParts(value.id()).size()
                + " &7topology revision=&f" + plugin.service().topologyRevision());
        send(sender, "&7Remembered blocks: &f" + plugin.service().rememberedBlockCount(value.id()));
        send(sender, "&7Damaged blocks: &f" + plugin.service().damagedBlockCount(value.id()));
        send(sender, "&7Growth-blocking damage: &f" + plugin.service().growthBlockingDamagedBlockCount(value.id())
                + " &7blocked paths=&f" + plugin.service().blockedPathTargetCount(value.id()));
        Map<String, Integer> damageSummary = plugin.service().damageSummary(value.id(), 5);
        if (!damageSummary.isEmpty()) {
            send(sender, "&7Top damaged: &f" + formatCounts(damageSummary));
        }
        send(sender, "&7Snapshot capped: &f" + plugin.service().snapshotCapped(value.id()));
        send(sender, "&7Active workers: &f" + plugin.service().activeWorkerCount(value.id())
                + " &7worker=&f" + plugin.service().activeWorkerId(value.id())
                + " &7phase=&f" + plugin.service().activeWorkerRoutePhase(value.id()));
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
        send(sender, "&7Expired supports cleaned: &f" + plugin.service().expiredSupportCleanupCount());
        // The snapshot job status is read once and reused for every field of this line, so all
        // values come from the same status object.
        VillageSnapshotStatus snapshot = plugin.service().snapshotJobStatus(value.id());
        send(sender, "&7Snapshot: &f" + snapshot.state()
                + " &7part=&f" + snapshot.activePartId()
                + " &7scanned=&f" + snapshot.scannedBlocks()
                + " &7candidates=&f" + snapshot.candidateBlocks()
                + " &7selected=&f" + snapshot.selectedBlocks()
                + " &7capped=&f" + snapshot.capped()
                + " &7skipped unloaded chunks=&f" + snapshot.skippedUnloadedChunks());
        send(sender, "&7Snapshot status: &f" + plugin.service().snapshotStatus(value.id()));
        send(sender, "&7Shortages: &f" + plugin.service().shortages(value.id()));
    }

    private void rescan(CommandSender sender) {
        if (!has(sender, "villagememory.admin.rescan")) {
            return;
        }
        // The reply shows the count returned by the service, described as the number of changed
        // villages.
        int changed = plugin.service().rescanLoadedVillages();
        send(sender, "&aRescan complete. Changed villages: &f" + changed);
    }

    private void snapshot(CommandSender sender, String[] args) {
        if (!has(sender, "villagememory.admin.snapshot")) {
            return;
        }
        Optional<VillageRecord> village = villageArgument(sender, args);
        if (village.isEmpty()) {
            return;
        }
        // The job status is fetched only after the service accepts the snapshot, and its state and
        // message are then reported. The state name is lowercased, so a state named RUNNING prints
        // as "running".
        if (plugin.service().snapshot(village.orElseThrow().id())) {
            VillageSnapshotStatus status = plugin.service().snapshotJobStatus(village.orElseThrow().id());
            send(sender, "&aSnapshot " + status.state().name().toLowerCase(Locale.ROOT)
                    + " for &f" + village.orElseThrow().id() + " &7" + status.message());
        } else {
            send(sender, "&cSnapshot failed.");
        }
    }

    private void forget(CommandSender sender, String[] args) {
        if (!has(sender, "villagememory.admin.forget")) {
            return;
        }
        // The raw second argument is used as the id, so "nearest" is not resolved here. A missing
        // argument and a false result from forget both produce the unknown-village message.
        if (args.length >= 2 && plugin.service().forget(args[1])) {
            send(sender, "&aVillage forgotten.");
            return;
        }
        send(sender, plugin.settings().messages().unknownVillage());
    }

    private void resources(CommandSender sender, String[] args) {
        if (!has(sender, "villagememory.admin.resources")) {
            return;
        }
        Optional<VillageRecord> village = villageArgument(sender, args);
        if (village.isEmpty()) {
            return;
        }
        Map<String, Integer> stock = plugin.service().resources(village.orElseThrow().id());
        Map<String, Integer> shortages = plugin.service().shortages(village.orElseThrow().id());
        send(sender, "&eResources for &f" + village.orElseThrow().id());
        send(sender, "&7Stock: &f" + stock);
        send(sender, "&7Shortages: &f" + shortages);
    }

    /**
     * Shared by pause and resume, with the flag choosing the direction. A missing id and a
     * rejected id both fall through to the unknown-village message.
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
        send(sender, plugin.service().save() ? plugin.settings().messages().saved() : plugin.settings().messages().saveFailed());
    }

    private void backup(CommandSender sender) {
        if (!has(sender, "villagememory.admin.backup")) {
            return;
        }
        // A null file is treated as failure; otherwise only the file name, not the full path, is
        // shown.
        File file = plugin.service().backup();
        send(sender, file == null ? "&cBackup failed. Check console." : "&aBackup created: &f" + file.getName());
    }

    private void reload(CommandSender sender) {
        if (!has(sender, "villagememory.admin.reload")) {
            return;
        }
        // A failed reload is reported with the configured save-failed message, as no separate
        // reload-failure message is used.
        if (plugin.reloadVillageMemory()) {
            send(sender, plugin.settings().messages().reloaded());
        } else {
            send(sender, plugin.settings().messages().saveFailed());
        }
    }

    /**
     * On every empty result this method has already messaged the sender, so callers simply return.
     * "nearest" is accepted in any letter case and needs a player sender.
     */
    private Optional<VillageRecord> villageArgument(CommandSender sender, String[] args) {
        if (args.length < 2) {
            send(sender, "&eUsage requires <village|nearest>.");
            return Optional.empty();
        }
        if ("nearest".equalsIgnoreCase(args[1])) {
            if (sender instanceof Player player) {
                Optional<VillageRecord> nearest = plugin.service().nearestVillage(player);
                if (nearest.isEmpty()) {
                    send(sender, "&7No village found in this world.");
                }
                return nearest;
            }
            send(sender, plugin.settings().messages().playerOnly());
            return Optional.empty();
        }
        Optional<VillageRecord> village = plugin.service().village(args[1]);
        if (village.isEmpty()) {
            send(sender, plugin.settings().messages().unknownVillage());
        }
        return village;
    }

    /**
     * Grants access with either the specific node or the umbrella node villagememory.admin. On
     * denial it sends the no-permission message itself, so handlers just return.
     */
    private boolean has(CommandSender sender, String permission) {
        if (!sender.hasPermission(permission) && !sender.hasPermission("villagememory.admin")) {
            send(sender, plugin.settings().messages().noPermission());
            return false;
        }
        return true;
    }

    private void send(CommandSender sender, String message) {
        // Only messages starting with "&" get the configured prefix. "&aSaved" becomes the prefix
        // followed by "&aSaved", while a settings message without a leading "&" is sent
        // unprefixed.
        String prefixed = message.startsWith("&") ? plugin.settings().messages().prefix() + message : message;
        sender.sendMessage(color(prefixed));
    }

    private Component color(String message) {
        return LegacyComponentSerializer.legacyAmpersand().deserialize(message);
    }

    /**
     * Matches case-insensitively on the prefix and sorts the result. Against ROOTS, "re" yields
     * reload, rescan, resources, resume.
     */
    private static List<String> matching(List<String> values, String prefix) {
        String normalized = prefix.toLowerCase(Locale.ROOT);
        return values.stream()
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(normalized))
                .sorted()
                .toList();
    }

    /**
     * Joins entries as key=value separated by ", " in the map's own iteration order, falling back
     * to "{}" for an empty map.
     */
    private String formatCounts(Map<String, Integer> counts) {
        return counts.entrySet(

        ).stream()
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .reduce((left, right) -> left + ", " + right)
                .orElse("{}");
    }

    /**
     * Returns an empty label when no location was given, the location has no world, or the viewer
     * is in another world than the village.
     */
    private String distanceLabel(VillageRecord village, Location location) {
        if (location == null || location.getWorld() == null || !village.worldName().equals(location.getWorld().getName())) {
            return "";
        }
        BlockPos position = new BlockPos(
                village.worldName(),
                location.getBlockX(),
                location.getBlockY(),
                location.getBlockZ()
        );
        boolean contained = plugin.service().containsVillagePosition(village.id(), position);
        // The squared distance is clamped at zero before the square root, so a negative value
        // cannot give NaN. It is then rounded to whole blocks: a squared distance of 26 gives
        // about 5.10, which prints as 5.
        int distance = (int) Math.round(Math.sqrt(Math.max(0L, position.distanceSquared(
                village.centerX(),
                village.centerY(),
                village.centerZ()
        ))));
        return " &7contained=&f" + contained + " &7center distance=&f" + distance;
    }
}
