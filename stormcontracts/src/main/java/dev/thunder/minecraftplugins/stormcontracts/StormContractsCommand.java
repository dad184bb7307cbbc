/*
 * Turns the four plugin commands into calls on the contract service and GUI, which it reaches
 * through the plugin object. onCommand routes by the registered command name. The board commands
 * open a paged listing, "contract" dispatches player subcommands, and "stormcontracts" dispatches
 * staff subcommands. Each of the three top-level handlers checks a permission before doing
 * anything. Every handler answers with formatted chat messages and returns true. onTabComplete
 * uses the same subcommand tables and fills ids from the service's current contracts and pending
 * claims. Helpers at the end turn money, remaining time and objective amounts into text and are
 * visible to the rest of the package.
 */
package dev.thunder.minecraftplugins.stormcontracts;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class StormContractsCommand implements CommandExecutor, TabCompleter {
    /**
     * The four root names that onCommand and onTabComplete switch on; "contracts" and
     * "contractboard" both lead to the board handler.
     */
    public static final List<String> COMMAND_NAMES = List.of("contracts", "contract", "contractboard", "stormcontracts");
    /**
     * Audit timestamps are rendered in the server's default time zone, so the same record prints
     * different clock times on hosts set to different zones.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(ZoneId.systemDefault());
    /**
     * First-argument completions for /contract; each entry has a matching case in handleContract.
     */
    private static final List<String> CONTRACT_SUBCOMMANDS = List.of(
            "info", "create", "bounty", "track", "untrack", "progress", "submit", "cancel", "claims", "claimbox");
    /**
     * First-argument completions for /stormcontracts; each entry has a matching case in
     * handleAdmin, and "status" also runs when no argument is given at all.
     */
    private static final List<String> ADMIN_SUBCOMMANDS = List.of(
            "status", "audit", "storage", "save", "backup", "reload", "pause",
            "remove", "refund", "approve", "reject", "reset");

    /**
     * Not cached: the service and GUI are looked up through the plugin on every call.
     */
    private final StormContractsPlugin plugin;

    StormContractsCommand(StormContractsPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Switches on the registered command name, lowercased, not on the typed label, so any
        // alias reaches the same handler. Only an unrecognised name returns false, which is the
        // value that makes the server print its own usage text; every handled path returns true.
        return switch (command.getName().toLowerCase(Locale.ROOT)) {
            case "contracts", "contractboard" -> handleBoard(sender, args);
            case "contract" -> handleContract(sender, args);
            case "stormcontracts" -> handleAdmin(sender, args);
            default -> false;
        };
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // With no arguments yet there is no token to complete against.
        if (args.length == 0) {
            return List.of();
        }
        String root = command.getName().toLowerCase(Locale.ROOT);
        if (root.equals("contract")) {
            if (args.length == 1) {
                return filter(CONTRACT_SUBCOMMANDS, args[0]);
            }
            // Checked before the generic two-argument case because bounty completes up to the
            // third argument and mixes mode words with player names.
            if (args[0].equalsIgnoreCase("bounty")) {
                return bountyCompletions(args);
            }
            // Subcommands that take a contract id as their only argument complete from every
            // contract the service holds, not just active ones.
            if (args.length == 2 && List.of("info", "track", "untrack", "progress", "submit", "cancel")
                    .contains(args[0].toLowerCase(Locale.ROOT))) {
                return filter(contractIds(plugin.service().contracts()), args[1]);
            }
        }
        if (root.equals("stormcontracts")) {
            if (args.length == 1) {
                return filter(ADMIN_SUBCOMMANDS, args[0]);
            }
            // Lowercased so that a typed "Pause" still gets id completions.
            String action = args[0].toLowerCase(Locale.ROOT);
            if (args.length == 2 && List.of("pause", "remove", "refund").contains(action)) {
                return filter(contractIds(plugin.service().contracts()), args[1]);
            }
            if (args.length == 2 && List.of("approve", "reject").contains(action)) {
                return filter(claimIds(), args[1]);
            }
            // For reset the second argument is a player, which gets no suggestions; only the
            // optional contract in third position is completed.
            if (args.length == 3 && action.equals("reset")) {
                return filter(contractIds(plugin.service().contracts()), args[2]);
            }
        }
        // Board commands, and argument positions not handled above, get no suggestions.
        return List.of();
    }

    private boolean handleBoard(CommandSender sender, String[] args) {
        if (!allowed(sender, "stormcontracts.board")) {
            return true;
        }
        // Page parsing: no argument gives 1, "abc" falls back to 1, and "0" or "-3" are raised to
        // 1 by parsePositiveInt. Pages beyond the end are clamped later, in listContracts.
        int page = args.length == 0 ? 1 : parsePositiveInt(args[0], 1);
        // Players get the inventory GUI; console and other senders get the text list.
        if (sender instanceof Player player) {
            plugin.gui().openBoard(player, page);
        } else {
            listContracts(sender, page);
        }
        return true;
    }

    private boolean handleContract(CommandSender sender, String[] args) {
        if (!allowed(sender, "stormcontracts.contract")) {
            return true;
        }
        // A bare /contract shows help instead of failing.
        if (args.length == 0) {
            sendContractHelp(sender);
            return true;
        }
        return switch (args[0].toLowerCase(Locale.ROOT)) {
            case "info" -> contractInfo(sender, args);
            case "create" -> contractCreate(sender);
            case "bounty" -> contractBounty(sender, args);
            case "track" -> contractTrack(sender, args);
            case "untrack" -> contractUntrack(sender, args);
            case "progress" -> contractProgress(sender, args);
            case "submit" -> contractSubmit(sender, args);
            case "cancel" -> contractCancel(sender, args);
            case "claims" -> contractClaims(sender);
            case "claimbox" -> contractClaimBox(sender);
            // An unknown subcommand also shows help and still returns true, so the server never
            // adds its own usage line.
            default -> {
                sendContractHelp(sender);
                yield true;
            }
        };
    }

    private boolean handleAdmin(CommandSender sender, String[] args) {
        if (!allowed(sender, "stormcontracts.admin.command")) {
            return true;
        }
        // A bare /stormcontracts runs the status report.
        if (args.length == 0) {
            return adminStatus(sender);
        }
        return switch (args[0].toLowerCase(Locale.ROOT)) {
            case "status" -> adminStatus(sender);
            case "audit" -> adminAudit(sender, args);
            case "storage" -> adminStorage(sender);
            case "save" -> adminSave(sender);
            case "backup" -> adminBackup(sender);
            case "reload" -> adminReload(sender);
            case "pause" -> adminPause(sender, args);
            case "remove" -> adminRemove(sender, args);
            case "refund" -> adminRefund(sender, args);
            case "approve" -> adminApprove(sender, args);
            case "reject" -> adminReject(sender, args);
            case "reset" -> adminReset(sender, args);
            default -> {
                sendAdminHelp(sender);
                yield true;
            }
        };
    }

    private boolean contractInfo(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(MessageFormatter.error("Usage: /contract info <id>"));
            return true;
        }
        // The service looks up the raw id text; the details GUI is then opened with the listing's
        // own id, not the typed string.
        Optional<ContractListing> contract = plugin.service().contract(args[1]);
        if (contract.isEmpty()) {
            sender.sendMessage(MessageFormatter.error("Contract not found."));
            return true;
        }
        if (sender instanceof Player player) {
            plugin.gui().openDetails(player, contract.get().id());
        } else {
            sendContract(sender, contract.get());
        }
        return true;
    }

    private boolean contractCreate(CommandSender sender) {
        // The player check comes before the permission check, so the console is told "only
        // players" even if it would also lack the permission.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageFormatter.error("Only players can create contracts."));
            return true;
        }
        if (!allowed(sender, "stormcontracts.create")) {
            return true;
        }
        plugin.gui().openCreate(player);
        return true;
    }

    private boolean contractBounty(CommandSender sender, String[] args) {
        // Order of checks: player sender, then the general bounty permission, then argument
        // parsing, then the permission for the chosen mode.
        Optional<Player> creator = requirePlayer(sender);
        if (creator.isEmpty()) {
            return true;
        }
        if (!allowed(sender, "stormcontracts.bounty")) {
            return true;
        }
        PlayerBountyRequest request;
        try {
            // Drops the leading "bounty" word before parsing. A bare "/contract bounty" passes an
            // empty array; the parser's exception message is shown, followed by both usage forms.
            request = PlayerBountyRequest.parse(Arrays.copyOfRange(args, 1, args.length));
        } catch (IllegalArgumentException exception) {
            sender.sendMessage(MessageFormatter.error(exception.getMessage()));
            sender.sendMessage(MessageFormatter.info("/contract bounty <player> <amount> [reason]"));
            sender.sendMessage(MessageFormatter.info("/contract bounty capture <player> <amount> [reason]"));
            return true;
        }
        // Any mode other than KILL requires the capture permission.
        String modePermission = request.mode() == PlayerBountyMode.KILL
                ? "stormcontracts.bounty.kill"
                : "stormcontracts.bounty.capture";
        if (!allowed(sender, modePermission)) {
            return true;
        }
        // The token is matched as an exact online name first, then as a UUID, then through the
        // name cache; see resolveKnownPlayer.
        Optional<OfflinePlayer> target = resolveKnownPlayer(request.targetToken());
        if (target.isEmpty()) {
            sender.sendMessage(MessageFormatter.error("That player is not online or cached on this server. Use an exact name or UUID."));
            return true;
        }
        UUID targetId = target.orElseThrow().getUniqueId();
        // A player known only by UUID may have no stored name; the UUID string then stands in as
        // the display name passed to the service.
        String targetName = target.orElseThrow().getName() == null ? targetId.toString() : target.orElseThrow().getName();
        Player onlineTarget = Bukkit.getPlayer(targetId);
        // The NPC check only runs when the target is online. An offline target skips it and goes
        // straight to posting.
        if (onlineTarget != null && plugin.service().isNpcFakePlayer(onlineTarget)) {
            sender.sendMessage(MessageFormatter.error("Player bounties cannot target NPCs."));
            return true;
        }
        // Posting, including any checks on the money and the target, happens inside the service. A
        // failure's message is relayed word for word.
        PlayerBountyPostResult result = plugin.service().postPlayerBounty(
                creator.orElseThrow(),
                request.mode(),
                targetId,
                targetName,
                request.rewardMoneyMinor(),
                request.reason()
        );
        if (!result.success()) {
            sender.sendMessage(MessageFormatter.error(result.message()));
            return true;
        }
        // On success, the posted messages for the creator and others are built by
        // PlayerBountyMessages from the result.
        PlayerBountyMessages.sendPostedMessages(plugin, creator.orElseThrow(), result);
        return true;
    }

    private boolean contractTrack(CommandSender sender, String[] args) {
        Optional<Player> player = requirePlayer(sender);
        if (player.isEmpty()) {
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(MessageFormatter.error("Usage: /contract track <id>"));
            return true;
        }
        OperationResult result = plugin.service().trackResult(player.get(), args[1]);
        // The service's message is reused for both outcomes; only the success or error style
        // differs.
        sender.sendMessage(result.success() ? MessageFormatter.success(result.message()) : MessageFormatter.error(result.message()));
        return true;
    }

    private boolean contractUntrack(CommandSender sender, String[] args) {
        Optional<Player> player = requirePlayer(sender);
        if (player.isEmpty()) {
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(MessageFormatter.error("Usage: /contract untrack <id>"));
            return true;
        }
        // Untracking uses the typed id text and the player's UUID; false means nothing matched.
        boolean removed = plugin.service().untrack(player.get().getUniqueId(), args[1]);
        sender.sendMessage(removed
                ? MessageFormatter.success("Stopped tracking " + args[1] + ".")
                : MessageFormatter.error("You are not tracking that contract."));
        return true;
    }

    private boolean contractProgress(CommandSender sender, String[] args) {
        Optional<Player> player = requirePlayer(sender);
        if (player.isEmpty()) {
            return true;
        }
        // With an id, one snapshot is shown; without one, every contract the player tracks is
        // listed in the order the service returns.
        if (args.length >= 2) {
            Optional<ContractProgressSnapshot> progress = plugin.service().progress(player.get().getUniqueId(), args[1]);
            if (progress.isEmpty()) {
                sender.sendMessage(MessageFormatter.error("You are not tracking that contract."));
                return true;
            }
            sendProgress(sender, progress.get());
            return true;
        }
        List<ContractProgressSnapshot> tracked = plugin.service().trackedContracts(player.get().getUniqueId());
        if (tracked.isEmpty()) {
            sender.sendMessage(MessageFormatter.info("You are not tracking any contracts."));
            return true;
        }
        for (ContractProgressSnapshot snapshot : tracked) {
            sendProgress(sender, snapshot);
        }
        return true;
    }

    private boolean contractSubmit(CommandSender sender, String[] args) {
        Optional<Player> player = requirePlayer(sender);
        if (player.isEmpty()) {
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(MessageFormatter.error("Usage: /contract submit <id>"));
            return true;
        }
        OperationResult result = plugin.service().submitResult(player.get(), args[1]);
        sender.sendMessage(result.success() ? MessageFormatter.success(result.message()) : MessageFormatter.error(result.message()));
        return true;
    }

    private boolean contractCancel(CommandSender sender, String[] args) {
        Optional<Player> player = requirePlayer(sender);
        if (player.isEmpty()) {
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(MessageFormatter.error("Usage: /contract cancel <id>"));
            return true;
        }
        OperationResult result = plugin.service().cancelResult(player.get(), args[1]);
        sender.sendMessage(result.success() ? MessageFormatter.success(result.message()) : MessageFormatter.error(result.message()));
        return true;
    }

    private boolean contractClaims(CommandSender sender) {
        Optional<Player> player = requirePlayer(sender);
        if (player.isEmpty()) {
            return true;
        }
        plugin.gui().openCreatorClaims(player.get());
        return true;
    }

    private boolean contractClaimBox(CommandSender sender) {
        Optional<Player> player = requirePlayer(sender);
        if (player.isEmpty()) {
            return true;
        }
        plugin.gui().openClaimBox(player.get());
        return true;
    }

    private boolean adminStatus(CommandSender sender) {
        // Status needs no permission beyond stormcontracts.admin.command, which handleAdmin has
        // already checked.
        StormContractsData data = plugin.service().data();
        sender.sendMessage(MessageFormatter.info("StormContracts status: storage="
                + plugin.service().storageDescription()
                + ", healthy=" + plugin.service().storageHealthy()
                + ", contracts=" + data.contracts().size()
                + ", active=" + plugin.service().activeContracts().size()
                + ", claims=" + data.claims().size()
                + ", claimBoxItems=" + data.claimBox().size()
                + "."));
        return true;
    }

    private boolean adminAudit(CommandSender sender, String[] args) {
        if (!allowed(sender, "stormcontracts.admin.audit")) {
            return true;
        }
        // The limit defaults to 10. For example "audit 25" asks for 25, "audit 0" becomes 1, and
        // "audit x" falls back to 10.
        int limit = args.length >= 2 ? parsePositiveInt(args[1], 10) : 10;
        // Each audit record becomes one line: timestamp, actor, action, target and detail.
        for (ContractAuditRecord record : plugin.service().audits(limit)) {
            sender.sendMessage(MessageFormatter.info(
                    TIME_FORMAT.format(Instant.ofEpochMilli(record.createdMillis()))
                            + " "
                            + record.actorName()
                            + " "
                            + record.action()
                            + " "
                            + record.target()
                            + " - "
                            + record.detail()
            ));
        }
        return true;
    }

    private boolean adminStorage(CommandSender sender) {
        if (!allowed(sender, "stormcontracts.admin.storage")) {
            return true;
        }
        sender.sendMessage(MessageFormatter.info("Storage: " + plugin.service().storageDescription()
                + ", healthy=" + plugin.service().storageHealthy()
                + ", issue=" + plugin.service().storageIssue()));
        return true;
    }

    private boolean adminSave(CommandSender sender) {
        if (!allowed(sender, "stormcontracts.admin.save")) {
            return true;
        }
        // save() reports success as a boolean; the sender sees one line either way.
        sender.sendMessage(plugin.service().save() ? MessageFormatter.success("StormContracts saved.") : MessageFormatter.error("Save failed."));
        return true;
    }

    private boolean adminBackup(CommandSender sender) {
        if (!allowed(sender, "stormcontracts.admin.backup")) {
            return true;
        }
        sender.sendMessage(plugin.service().backup() ? MessageFormatter.success("StormContracts backup created.") : MessageFormatter.error("Backup failed."));
        return true;
    }

    private boolean adminReload(CommandSender sender) {
        if (!allowed(sender, "stormcontracts.admin.reload")) {
            return true;
        }
        // Reloads through the plugin, then confirms. No result is read from the call.
        plugin.reloadStormContracts();
        sender.sendMessage(MessageFormatter.success("StormContracts reloaded."));
        return true;
    }

    private boolean adminPause(CommandSender sender, String[] args) {
        if (!allowed(sender, "stormcontracts.admin.pause")) {
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(MessageFormatter.error("Usage: /stormcontracts pause <contract>"));
            return true;
        }
        // The sender itself is passed to the service, which decides whether the pause succeeds.
        sender.sendMessage(plugin.service().pause(args[1], sender)
                ? MessageFormatter.success("Paused " + args[1] + ".")
                : MessageFormatter.error("Could not pause that contract."));
        return true;
    }

    private boolean adminRemove(CommandSender sender, String[] args) {
        if (!allowed(sender, "stormcontracts.admin.remove")) {
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(MessageFormatter.error("Usage: /stormcontracts remove <contract>"));
            return true;
        }
        sender.sendMessage(plugin.service().remove(args[1], sender)
                ? MessageFormatter.success("Removed " + args[1] + ".")
                : MessageFormatter.error("Could not remove that contract."));
        return true;
    }

    private boolean adminRefund(CommandSender sender, String[] args) {
        if (!allowed(sender, "stormcontracts.admin.refund")) {
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(MessageFormatter.error("Usage: /stormcontracts refund <contract>"));
            return true;
        }
        // The console has no UUID, so the actor id is null and only the sender's name identifies
        // it. "admin_refund" is the fixed reason string passed with every staff refund.
        UUID actorId = sender instanceof Player player ? player.getUniqueId() : null;
        sender.sendMessage(plugin.service().refund(args[1], actorId, sender.getName(), "admin_refund")
                ? MessageFormatter.success("Refunded " + args[1] + ".")
                : MessageFormatter.error("Could not refund that contract."));
        return true;
    }

    private boolean adminApprove(CommandSender sender, String[] args) {
        if (!allowed(sender, "stormcontracts.admin.review")) {
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(MessageFormatter.error("Usage: /stormcontracts approve <claim>"));
            return true;
        }
        // Claim ids must parse as UUIDs. Tab completion offers only pending claims, but any
        // well-formed UUID is passed on.
        Optional<UUID> claimId = uuid(args[1]);
        if (claimId.isEmpty()) {
            sender.sendMessage(MessageFormatter.error("Invalid claim id."));
            return true;
        }
        UUID reviewer = sender instanceof Player player ? player.getUniqueId() : null;
        sender.sendMessage(plugin.service().approve(claimId.get(), reviewer, sender.getName())
                ? MessageFormatter.success("Approved claim " + claimId.get() + ".")
                : MessageFormatter.error("Could not approve that claim."));
        return true;
    }

    private boolean adminReject(CommandSender sender, String[] args) {
        if (!allowed(sender, "stormcontracts.admin.review")) {
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(MessageFormatter.error("Usage: /stormcontracts reject <claim> [reason]"));
            return true;
        }
        Optional<UUID> claimId = uuid(args[1]);
        if (claimId.isEmpty()) {
            sender.sendMessage(MessageFormatter.error("Invalid claim id."));
            return true;
        }
        // Everything after the claim id becomes the reason. For example "reject <id> missing two
        // items" gives "missing two items"; with no words the fixed staff text is used.
        String reason = args.length >= 3 ? String.join(" ", List.of(args).subList(2, args.length)) : "Rejected by staff.";
        UUID reviewer = sender instanceof Player player ? player.getUniqueId() : null;
        sender.sendMessage(plugin.service().reject(claimId.get(), reviewer, sender.getName(), reason)
                ? MessageFormatter.success("Rejected claim " + claimId.get() + ".")
                : MessageFormatter.error("Could not reject that claim."));
        return true;
    }

    private boolean adminReset(CommandSender sender, String[] args) {
        if (!allowed(sender, "stormcontracts.admin.reset")) {
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(MessageFormatter.error("Usage: /stormcontracts reset <player-uuid-or-online-name> [contract]"));
            return true;
        }
        // The service turns the token into a UUID; a failed lookup is reported as needing an
        // online name or a UUID.
        Optional<UUID> playerId = plugin.service().resolvePlayerId(args[1]);
        if (playerId.isEmpty()) {
            sender.sendMessage(MessageFormatter.error("Player must be online or specified by UUID."));
            return true;
        }
        // null is passed when no contract is given.
        String contractId = args.length >= 3 ? args[2] : null;
        sender.sendMessage(plugin.service().reset(playerId.get(), contractId)
                ? MessageFormatter.success("Reset contract progress.")
                : MessageFormatter.error("No matching progress was found."));
        return true;
    }

    private void listContracts(CommandSender sender, int page) {
        // Copied into a new list so entries can be picked by index for paging.
        List<ContractListing> contracts = new ArrayList<>(plugin.service().activeContracts());
        // Returns before the page arithmetic when there is nothing to list.
        if (contracts.isEmpty()) {
            sender.sendMessage(MessageFormatter.info("No active contracts."));
            return;
        }
        int pageSize = 8;
        // Example: 17 active contracts give ceil(17 / 8) = 3 pages. Math.max keeps at least one
        // page.
        int maxPage = Math.max(1, (int) Math.ceil(contracts.size() / (double) pageSize));
        // Clamps the requested page into 1..maxPage, so page 5 of 3 shows page 3.
        int current = Math.max(1, Math.min(page, maxPage));
        sender.sendMessage(MessageFormatter.info("Active contracts " + current + "/" + maxPage + ":"));
        // For page 3 of 17 contracts, start is 16 and the loop prints only index 16, because the
        // bound is cut down to the list size.
        int start = (current - 1) * pageSize;
        for (int index = start; index < Math.min(start + pageSize, contracts.size()); index++) {
            sendContract(sender, contracts.get(index));
        }
    }

    /**
     * Prints one summary line, with money in major units, the count of reward items and the time
     * left, followed by one indented line per objective.
     */
    private void sendContract(CommandSender sender, ContractListing contract) {
        sender.sendMessage(MessageFormatter.info(contract.id()
                + " - "
                + contract.title()
                + " ["
                + contract.status()
                + "] reward="
                + formatMoney(contract.rewardMoneyMinor())
                + " items="
                + contract.rewardItemPayloads().size()
                + " expires="
                + formatRemaining(contract.expiresMillis())));
        for (ContractObjective objective : contract.objectives()) {
            sender.sendMessage(MessageFormatter.info("  - " + objective.describe()));
        }
    }

    private void sendProgress(CommandSender sender, ContractProgressSnapshot snapshot) {
        // The snapshot only holds the contract id. If the listing is gone, only the id line is
        // printed and the objectives are skipped.
        Optional<ContractListing> contract = plugin.service().contract(snapshot.contractId());
        sender.sendMessage(MessageFormatter.info(snapshot.contractId()
                + (contract.isPresent() ? " - " + contract.get().title() : "")));
        if (contract.isEmpty()) {
            return;
        }
        for (ContractObjective objective : contract.get().objectives()) {
            // An objective with no recorded progress counts as 0. The shown value is capped at the
            // required amount, so 12 against 10 prints "10/10".
            double value = snapshot.progress().getOrDefault(objective.id(), 0D);
            sender.sendMessage(MessageFormatter.info("  - "
                    + objective.describe()
                    + ": "
                    + trim(Math.min(value, objective.amount()))
                    + "/"
                    + trim(objective.amount())));
        }
    }

    private void sendContractHelp(CommandSender sender) {
        sender.sendMessage(MessageFormatter.info("/contracts [page]"));
        sender.sendMessage(MessageFormatter.info("/contract info <id> | create | bounty <player> <amount> [reason]"));
        sender.sendMessage(MessageFormatter.info("/contract bounty kill|capture <player> <amount> [reason]"));
        sender.sendMessage(MessageFormatter.info("/contract track <id> | untrack <id> | progress [id] | submit <id> | cancel <id>"));
        sender.sendMessage(MessageFormatter.info("/contract claims | claimbox"));
    }

    private void sendAdminHelp(CommandSender sender) {
        sender.sendMessage(MessageFormatter.info("/stormcontracts status|audit|storage|save|backup|reload"));
        sender.sendMessage(MessageFormatter.info("/stormcontracts pause|remove|refund <contract>"));
        sender.sendMessage(MessageFormatter.info("/stormcontracts approve|reject <claim> [reason] | reset <player> [contract]"));
    }

    /**
     * Sends the denial message itself, so callers only have to return when it gives false.
     */
    private boolean allowed(CommandSender sender, String permission) {
        if (plugin.service().hasPermission(sender, permission)) {
            return true;
        }
        sender.sendMessage(MessageFormatter.error("You do not have permission."));
        return false;
    }

    /**
     * Tells non-player senders why they were refused; callers return at once when the result is
     * empty.
     */
    private Optional<Player> requirePlayer(CommandSender sender) {
        if (sender instanceof Player player) {
            return Optional.of(player);
        }
        sender.sendMessage(MessageFormatter.error("Only players can use this command."));
        return Optional.empty();
    }

    /**
     * Matches by case-insensitive prefix and sorts the result. An empty token matches every
     * option.
     */
    private static List<String> filter(Collection<String> options, String token) {
        String normalized = token.toLowerCase(Locale.ROOT);
        return options.stream()
                .filter(option -> option.toLowerCase(Locale.ROOT).startsWith(normalized))
                .sorted()
                .toList();
    }

    /**
     * In second position, the mode words and online player names are offered together, since the
     * mode word may be omitted. A third-position player name is only suggested when the second
     * argument parsed as a mode.
     */
    private List<String> bountyCompletions(String[] args) {
        if (args.length == 2) {
            List<String> values = new ArrayList<>();
            values.add("kill");
            values.add("capture");
            values.addAll(onlinePlayerNames());
            return filter(values, args[1]);
        }
        if (args.length == 3 && PlayerBountyMode.parse(args[1]).isPresent()) {
            return filter(onlinePlayerNames(), args[2]);
        }
        return List.of();
    }

    /**
     * Names of players online now; offline or cached players are never suggested.
     */
    private static List<String> onlinePlayerNames() {
        return Bukkit.getOnlinePlayers().stream()
                .map(Player::getName)
                .toList();
    }

    private static Optional<OfflinePlayer> resolveKnownPlayer(String value) {
        // An exact online name wins even if the same text could also parse as a UUID.
        Player online = Bukkit.getPlayerExact(value);
        if (online != null) {
            return Optional.of(online);
        }
        try {
            // A well-formed UUID goes straight to getOfflinePlayer and is not checked against the
            // name cache.
            return Optional.of(Bukkit.getOfflinePlayer(UUID.fromString(value)));
        } catch (IllegalArgumentException ignored) {
            // Not a UUID: fall back to the server's name cache.
            OfflinePlayer cached = Bukkit.getOfflinePlayerIfCached(value);
            return cached == null ? Optional.empty() : Optional.of(cached);
        }
    }

    private static List<String> contractIds(Collection<ContractListing> contracts) {
        // Ids only, in the collection's iteration order; filter sorts them afterwards.
        return contracts.stream().map(ContractListing::id).toList();
    }

    private List<String> claimIds() {
        // Only claims still awaiting review are offered for approve and reject.
        return plugin.service().data().claims().values().stream()
                .filter(claim -> claim.status() == ClaimStatus.PENDING_REVIEW)
                .map(claim -> claim.id().toString())
                .toList();
    }

    /**
     * Malformed text yields an empty result instead of the exception UUID.fromString throws.
     */
    private static Optional<UUID> uuid(String raw) {
        try {
            return Optional.of(UUID.fromString(raw));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    private static int parsePositiveInt(String raw, int fallback) {
        try {
            // Values below 1 are raised to 1. Text that is not a number, or is too large for an
            // int, throws NumberFormatException and gives the fallback.
            return Math.max(1, Integer.parseInt(raw));
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    static String formatMoney(long minor) {
        // Minor units divided by 100 and shown with two decimals, for example 12345 gives
        // "123.45". Locale.ROOT keeps the decimal point as a dot whatever the server locale is.
        return String.format(Locale.ROOT, "%.2f", minor / 100D);
    }

    static String formatRemaining(long millis) {
        // Past expiry times are clamped to zero, so an expired contract shows "0h" instead of a
        // negative value.
        long remaining = Math.max(0L, millis - System.currentTimeMillis());
        Duration duration = Duration.ofMillis(remaining);
        long days = duration.toDays();
        // Minutes are dropped. For example 26.5 hours left gives 1 day and 2 hours, printed "1d
        // 2h"; less than a day prints hours only, such as "5h".
        long hours = duration.minusDays(days).toHours();
        return days > 0 ? days + "d " + hours + "h" : hours + "h";
    }

    static String trim(double value) {
        // Whole values print without decimals, so 3.0 gives "3", while 2.5 gives "2.50". This
        // keeps counts like block amounts readable.
        if (value == Math.rint(value)) {
            return Long.toString((long) value);
        }
        return String.format(Locale.ROOT, "%.2f", value);
    }
}
