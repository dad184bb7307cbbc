/*
 * Turns the plugin's chat commands into calls on the economy service and replies to the sender
 * with the result messages. onCommand picks a handler by the registered command name. Most
 * handlers check permissions through require, resolve player, bank, material and amount arguments
 * with the shared helpers, then call plugin.service() and relay its EconomyResult message. Two
 * in-memory maps hold the only state kept between calls: a payment waiting for /payconfirm and a
 * bank deletion waiting for its confirm word, each with an expiry time. Selling snapshots the
 * inventory, removes the quoted items and only then asks the service to pay, restoring the
 * snapshot if either step fails.
 */
package dev.thunder.minecraftplugins.stormeconomy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One instance serves as both executor and tab completer, so the pending-confirmation maps are
 * shared by every command routed to it.
 */
public final class StormEconomyCommand implements CommandExecutor, TabCompleter {
    /**
     * Holds every name onCommand switches on, plus stormeconomy, which reaches root through the
     * default branch.
     */
    public static final Set<String> COMMAND_NAMES = Set.of(
            "money", "balance", "pay", "payconfirm", "paytoggle", "payconfirmtoggle",
            "baltop", "balancetop", "bank", "eco", "worth", "setworth", "sell", "stormeconomy"
    );

    /**
     * Holds the first-argument completions for /stormeconomy. status and storage both map to the
     * same status output in root.
     */
    private static final List<String> ROOT_SUBCOMMANDS = List.of(
            "status", "audit", "storage", "history", "top", "backup", "save", "reload", "admin");
    private static final List<String> ADMIN_ACTIONS = List.of("give", "take", "set", "reset", "freeze", "unfreeze");
    private static final List<String> BANK_ACTIONS = List.of("create", "balance", "deposit", "withdraw", "members", "add", "remove", "transfer", "delete");

    private final StormEconomyPlugin plugin;
    /**
     * Maps the paying player's UUID to the one payment awaiting /payconfirm. A second unconfirmed
     * /pay replaces the first, and an entry leaves the map only when payConfirm removes it.
     */
    private final Map<UUID, PendingPayment> pendingPayments = new HashMap<>();
    /**
     * Keyed by senderKey so a console sender and a player each hold at most one pending bank
     * deletion.
     */
    private final Map<String, PendingBankDelete> pendingBankDeletes = new HashMap<>();

    public StormEconomyCommand(StormEconomyPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String @NotNull [] args) {
        // Dispatch uses command.getName() rather than the typed label, so an alias runs the
        // handler of the command it belongs to. Any name not listed falls through to root.
        return switch (command.getName().toLowerCase(Locale.ROOT)) {
            case "money", "balance" -> money(sender, args);
            case "pay" -> pay(sender, args, false);
            case "payconfirm" -> payConfirm(sender);
            case "paytoggle" -> payToggle(sender, args, false);
            case "payconfirmtoggle" -> payToggle(sender, args, true);
            case "baltop", "balancetop" -> balanceTop(sender, args);
            case "bank" -> bank(sender, args);
            case "eco" -> eco(sender, args);
            case "worth" -> worth(sender, args);
            case "setworth" -> setWorth(sender, args);
            case "sell" -> sell(sender, args);
            default -> root(sender, args);
        };
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String @NotNull [] args) {
        // Completion is only offered for the first argument, except /stormeconomy admin, which
        // also completes the action in the second position.
        String name = command.getName().toLowerCase(Locale.ROOT);
        if (name.equals("stormeconomy")) {
            if (args.length == 1) {
                return complete(args, ROOT_SUBCOMMANDS);
            }
            if (args.length == 2 && args[0].equalsIgnoreCase("admin")) {
                return complete(args, ADMIN_ACTIONS);
            }
        }
        if (name.equals("eco") && args.length == 1) {
            return complete(args, ADMIN_ACTIONS);
        }
        if (name.equals("bank") && args.length == 1) {
            return complete(args, BANK_ACTIONS);
        }
        if (name.equals("sell") && args.length == 1) {
            return complete(args, List.of("hand", "all"));
        }
        // Offers the namespaced key of every item material, such as the lowercase key without its
        // namespace prefix. At args.length 0 the prefix is empty, so the whole list is returned.
        if ((name.equals("worth") || name.equals("setworth")) && args.length <= 1) {
            List<String> materials = Arrays.stream(Material.values())
                    .filter(Material::isItem)
                    .map(material -> material.getKey().getKey())
                    .toList();
            return complete(args, materials);
        }
        // An empty list rather than null suppresses the server's default player-name completion
        // for every other argument.
        return Collections.emptyList();
    }

    private boolean money(CommandSender sender, String[] args) {
        if (!require(sender, "stormeconomy.balance")) {
            return true;
        }
        PlayerAccount account;
        // With no argument the sender checks its own balance, which needs a player because console
        // has no account.
        if (args.length == 0) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage("Usage: /money <player|uuid>");
                return true;
            }
            account = plugin.service().account(player.getUniqueId(), player.getName());
        } else {
            // Looking up someone else needs the extra permission on top of stormeconomy.balance
            // checked above.
            if (!require(sender, "stormeconomy.balance.others")) {
                return true;
            }
            Optional<PlayerAccount> resolved = resolveExisting(args[0]);
            if (resolved.isEmpty()) {
                sender.sendMessage("Account not found. The player must be online or already known to StormEconomy.");
                return true;
            }
            account = resolved.get();
        }
        PlayerEconomySettings economySettings = plugin.service().playerSettings(account.uuid());
        // Appends markers for a frozen account and for an account that has turned off receiving
        // payments. The amount is stored in minor units and rendered by the service's formatter.
        sender.sendMessage(displayName(account) + " has " + plugin.service().formatter().format(account.balanceMinor())
                + (account.frozen() ? " (frozen)" : "")
                + (economySettings.receivingPayments() ? "" : " (payments off)")
                + ".");
        return true;
    }

    private boolean pay(CommandSender sender, String[] args, boolean confirmed) {
        if (!require(sender, "stormeconomy.pay")) {
            return true;
        }
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can pay other accounts.");
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage("Usage: /pay <player|uuid> <amount>");
            return true;
        }
        // resolveTarget also accepts a raw UUID for a player never seen before. In that case the
        // target name is empty and messages show the UUID instead.
        TargetAccount target = resolveTarget(args[0]);
        if (target == null) {
            sender.sendMessage("Target must be online, a UUID, or an existing StormEconomy account.");
            return true;
        }
        OptionalLong amount = parseAmount(args[1]);
        if (amount.isEmpty()) {
            sender.sendMessage("Invalid amount.");
            return true;
        }
        long amountMinor = amount.orElseThrow();
        // When the service asks for confirmation, nothing is paid here. The payment is parked with
        // an expiry of now plus the configured timeout, and an event is fired only if Bukkit
        // events are enabled in settings.
        if (!confirmed && plugin.service().requiresPaymentConfirmation(player.getUniqueId(), amountMinor)) {
            long expires = System.currentTimeMillis() + plugin.service().paymentConfirmationTimeoutMillis();
            pendingPayments.put(player.getUniqueId(), new PendingPayment(target.uuid(), target.name(), amountMinor, expires));
            if (plugin.settings().emitBukkitEvents()) {
                plugin.getServer().getPluginManager().callEvent(new StormEconomyPaymentConfirmationEvent(
                        player.getUniqueId(), target.uuid(), amountMinor, expires));
            }
            sender.sendMessage("Confirm payment of " + plugin.service().formatter().format(amountMinor)
                    + " to " + displayTarget(target) + " with /payconfirm.");
            return true;
        }
        // Reached when no confirmation is needed, or when the confirmed flag is set.
        payNow(player, target, amountMinor);
        return true;
    }

    private boolean payConfirm(CommandSender sender) {
        if (!require(sender, "stormeconomy.pay")) {
            return true;
        }
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can confirm payments.");
            return true;
        }
        // The entry is removed before the expiry check, so an expired payment is discarded too.
        // Each stored payment can be attempted at most once.
        PendingPayment pending = pendingPayments.remove(player.getUniqueId());
        if (pending == null) {
            sender.sendMessage("No payment is waiting for confirmation.");
            return true;
        }
        // Worked example: with a 30000 ms timeout stored at time T, a /payconfirm at T+30001 fails
        // here and the payer must run /pay again.
        if (pending.expiresMillis() < System.currentTimeMillis()) {
            sender.sendMessage("That payment confirmation expired.");
            return true;
        }
        payNow(player, new TargetAccount(pending.targetId(), pending.targetName()), pending.amountMinor());
        return true;
    }

    private void payNow(Player player, TargetAccount target, long amountMinor) {
        EconomyResult result = plugin.service().pay(player.getUniqueId(), target.uuid(), target.name(), amountMinor, "player-pay");
        player.sendMessage(result.message());
        if (result.success()) {
            // The recipient is told only when the service reports success and the recipient is
            // online. The payer always gets the service message.
            Player targetPlayer = Bukkit.getPlayer(target.uuid());
            if (targetPlayer != null) {
                targetPlayer.sendMessage(player.getName() + " paid you " + plugin.service().formatter().format(amountMinor) + ".");
            }
        }
    }

    private boolean payToggle(CommandSender sender, String[] args, boolean confirmationToggle) {
        if (!require(sender, confirmationToggle ? "stormeconomy.payconfirmtoggle" : "stormeconomy.paytoggle")) {
            return true;
        }
        TargetAccount target;
        int valueIndex;
        // No argument, or a first argument that is itself on, off, true or false, means the sender
        // toggles their own setting. Example: "/paytoggle off" uses self with valueIndex 0.
        // "/paytoggle Steve" names another account and needs admin.
        if (args.length == 0 || isToggleValue(args[0])) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage("Usage: /" + (confirmationToggle ? "payconfirmtoggle" : "paytoggle") + " <player> [on|off]");
                return true;
            }
            target = new TargetAccount(player.getUniqueId(), player.getName());
            valueIndex = 0;
        } else {
            if (!require(sender, "stormeconomy.admin")) {
                return true;
            }
            target = resolveTarget(args[0]);
            if (target == null) {
                sender.sendMessage("Target not found.");
                return true;
            }
            valueIndex = 1;
        }
        PlayerEconomySettings current = plugin.service().playerSettings(target.uuid());
        boolean next;
        // An explicit value wins. Otherwise the current stored setting is flipped, so
        // "/payconfirmtoggle" with no value turns confirmation off if it was on.
        if (valueIndex < args.length && isToggleValue(args[valueIndex])) {
            next = parseToggle(args[valueIndex]);
        } else {
            next = confirmationToggle ? !current.requirePayConfirmation() : !current.receivingPayments();
        }
        EconomyResult result = confirmationToggle
                ? plugin.service().setPayConfirmation(target.uuid(), next, actorId(sender))
                : plugin.service().setReceivingPayments(target.uuid(), next, actorId(sender));
        // The setting is saved right away instead of waiting for the next periodic save. The
        // save's return value is not checked here.
        plugin.service().save();
        sender.sendMessage(displayTarget(target) + ": " + result.message());
        return true;
    }

    private boolean balanceTop(CommandSender sender, String[] args) {
        if (!require(sender, "stormeconomy.top")) {
            return true;
        }
        // parseInt with fallback 1 clamps to at least 1, so "/baltop 0" and "/baltop x" both show
        // page 1.
        int page = args.length > 0 ? parseInt(args[0], 1) : 1;
        sendTop(sender, page);
        return true;
    }

    private boolean bank(CommandSender sender, String[] args) {
        if (!require(sender, "stormeconomy.bank")) {
            return true;
        }
        if (args.length == 0) {
            sender.sendMessage("Usage: /bank create|balance|deposit|withdraw|members|add|remove|transfer|delete");
            return true;
        }
        // Only the subcommand word is lowered. The remaining arguments reach the bank handlers in
        // their original case.
        return switch (args[0].toLowerCase(Locale.ROOT)) {
            case "create" -> bankCreate(sender, args);
            case "balance" -> bankBalance(sender, args);
            case "deposit" -> bankDeposit(sender, args);
            case "withdraw" -> bankWithdraw(sender, args);
            case "transfer" -> bankTransfer(sender, args);
            case "members" -> bankMembers(sender, args);
            case "add" -> bankMember(sender, args, true);
            case "remove" -> bankMember(sender, args, false);
            case "delete" -> bankDelete(sender, args);
            default -> {
                sender.sendMessage("Unknown bank subcommand.");
                yield true;
            }
        };
    }

    private boolean root(CommandSender sender, String[] args) {
        if (args.length == 0) {
            sender.sendMessage("StormEconomy commands: /money, /balance, /pay, /baltop, /bank, /sell, /worth, /eco, /stormeconomy.");
            return true;
        }
        return switch (args[0].toLowerCase(Locale.ROOT)) {
            case "status", "storage" -> status(sender);
            case "audit" -> audit(sender);
            case "history" -> history(sender, args, 1);
            case "top" -> {
                // The top subcommand does not check a permission here, unlike /baltop, which needs
                // stormeconomy.top.
                sendTop(sender, args.length > 1 ? parseInt(args[1], 1) : 1);
                yield true;
            }
            case "backup" -> {
                if (require(sender, "stormeconomy.admin.backup")) {
                    sender.sendMessage(plugin.service().backup() ? "StormEconomy backup created." : "Backup failed: " + plugin.service().storageIssue());
                }
                yield true;
            }
            case "save" -> {
                if (require(sender, "stormeconomy.admin.save")) {
                    sender.sendMessage(plugin.service().save() ? "StormEconomy saved." : "Save failed: " + plugin.service().storageIssue());
                }
                yield true;
            }
            case "reload" -> {
                if (require(sender, "stormeconomy.admin.reload")) {
                    plugin.reloadStormEconomy();
                    sender.sendMessage("StormEconomy reloaded.");
                }
                yield true;
            }
            // actionIndex 1 skips the word "admin", so /stormeconomy admin give Steve 5 reads like
            // /eco give Steve 5.
            case "admin" -> admin(sender, args, 1);
            default -> {
                sender.sendMessage("Unknown StormEconomy subcommand.");
                yield true;
            }
        };
    }

    /**
     * Reports enabled state, storage description and whether the ThunderPerms bridge is present.
     * There is no permission check on this path.
     */
    private boolean status(CommandSender sender) {
        sender.sendMessage("StormEconomy: "
                + (plugin.settings().enabled() ? "enabled" : "disabled")
                + ", storage=" + plugin.service().storageDescription()
                + ", ThunderPerms=" + (plugin.permissionBridge().thunderPermsAvailable() ? "available" : "not available"));
        return true;
    }

    private boolean audit(CommandSender sender) {
        if (!require(sender, "stormeconomy.admin.audit")) {
            return true;
        }
        EconomyAuditSummary summary = plugin.service().auditSummary();
        sender.sendMessage("Storage: " + plugin.service().storageDescription());
        sender.sendMessage("Storage health: " + (plugin.service().storageHealthy() ? "healthy" : plugin.service().storageIssue()));
        sender.sendMessage("Player accounts: " + summary.playerAccounts());
        sender.sendMessage("Bank accounts: " + summary.bankAccounts());
        sender.sendMessage("Transactions retained: " + summary.transactionsRetained());
        sender.sendMessage("Reward cooldowns: " + summary.rewardCooldowns());
        sender.sendMessage("Player settings: " + summary.playerSettings());
        sender.sendMessage("Worth entries: " + summary.worthEntries());
        sender.sendMessage("Total player supply: " + plugin.service().formatter().format(summary.playerSupplyMinor()));
        sender.sendMessage("Total bank supply: " + plugin.service().formatter().format(summary.bankSupplyMinor()));
        sender.sendMessage("Duplicate account names: " + (summary.duplicateNames().isEmpty() ? "none" : summary.duplicateNames()));
        return true;
    }

    private boolean history(CommandSender sender, String[] args, int offset) {
        if (!require(sender, "stormeconomy.admin.history")) {
            return true;
        }
        // The filter is parsed once and used for both the match count and the page of records, so
        // both see the same criteria.
        TransactionFilter filter = parseHistoryFilter(sender, args, offset);
        long count = plugin.service().countHistory(filter);
        sender.sendMessage("Recent StormEconomy transactions page " + filter.page() + " (" + count + " match(es)):");
        for (TransactionRecord transaction : plugin.service().history(filter)) {
            sender.sendMessage(transaction.type() + " "
                    + plugin.service().formatter().format(transaction.amountMinor())
                    + " " + transaction.sourceRef() + " -> " + transaction.targetRef()
                    + " reason=" + transaction.reason()
                    + (transaction.success() ? "" : " failed: " + transaction.message()));
        }
        return true;
    }

    private boolean eco(CommandSender sender, String[] args) {
        if (args.length == 0) {
            sender.sendMessage("Usage: /eco give|take|set|reset|freeze|unfreeze <target> [amount]");
            return true;
        }
        // status and history are recognised before admin parsing, so they are not treated as
        // unknown admin actions.
        if (args[0].equalsIgnoreCase("status")) {
            return status(sender);
        }
        if (args[0].equalsIgnoreCase("history")) {
            return history(sender, args, 1);
        }
        // For /eco the action is args[0], so actionIndex 0 places the target at args[1] and the
        // amount at args[2].
        return admin(sender, args, 0);
    }

    private boolean admin(CommandSender sender, String[] args, int actionIndex) {
        // Guarantees a target argument exists at actionIndex + 1, which adminReset and adminFreeze
        // index without checking the length themselves.
        if (args.length <= actionIndex + 1) {
            sender.sendMessage("Usage: /eco give|take|set|reset|freeze|unfreeze <target> [amount]");
            return true;
        }
        String action = args[actionIndex].toLowerCase(Locale.ROOT);
        return switch (action) {
            // Money actions need both target and amount, hence the separate length check inside
            // adminMoney.
            case "give", "take", "set" -> adminMoney(sender, args, actionIndex, action);
            case "reset" -> adminReset(sender, args, actionIndex);
            case "freeze", "unfreeze" -> adminFreeze(sender, args, actionIndex, action.equals("freeze"));
            default -> {
                sender.sendMessage("Unknown admin action.");
                yield true;
            }
        };
    }

    private boolean adminMoney(CommandSender sender, String[] args, int actionIndex, String action) {
        String permission = switch (action) {
            case "give" -> "stormeconomy.admin.give";
            case "take" -> "stormeconomy.admin.take";
            default -> "stormeconomy.admin.set";
        };
        if (!require(sender, permission)) {
            return true;
        }
        // Example: "/eco give Steve" has length 2 with actionIndex 0, and 2 <= 2 prints usage
        // before any lookup.
        if (args.length <= actionIndex + 2) {
            sender.sendMessage("Usage: /eco " + action + " <player|uuid> <amount>");
            return true;
        }
        TargetAccount target = resolveTarget(args[actionIndex + 1]);
        OptionalLong amount = parseAmount(args[actionIndex + 2]);
        if (target == null || amount.isEmpty()) {
            sender.sendMessage("Target or amount invalid.");
            return true;
        }
        UUID actor = actorId(sender);
        // take passes no name because it only acts on an existing balance. give and set pass the
        // target name, which may be empty for a raw UUID.
        EconomyResult result = switch (action) {
            case "give" -> plugin.service().deposit(target.uuid(), target.name(), amount.orElseThrow(), actor, "admin-give");
            case "take" -> plugin.service().withdraw(target.uuid(), amount.orElseThrow(), actor, "admin-take");
            default -> plugin.service().setBalance(target.uuid(), target.name(), amount.orElseThrow(), actor, "admin-set");
        };
        sender.sendMessage(result.message());
        return true;
    }

    private boolean adminReset(CommandSender sender, String[] args, int actionIndex) {
        if (!require(sender, "stormeconomy.admin.reset")) {
            return true;
        }
        // resolveTarget may return a UUID-only target, so reset can be requested for an account
        // that is not known to the service.
        TargetAccount target = resolveTarget(args[actionIndex + 1]);
        if (target == null) {
            sender.sendMessage("Target not found.");
            return true;
        }
        sender.sendMessage(plugin.service().resetPlayer(target.uuid(), actorId(sender)).message());
        return true;
    }

    private boolean adminFreeze(CommandSender sender, String[] args, int actionIndex, boolean frozen) {
        if (!require(sender, "stormeconomy.admin.freeze")) {
            return true;
        }
        String rawTarget = args[actionIndex + 1];
        EconomyResult result;
        // The prefix match ignores case, but substring keeps the bank name as typed. Example:
        // "BANK:Vault" freezes the bank named "Vault".
        if (rawTarget.toLowerCase(Locale.ROOT).startsWith("bank:")) {
            result = plugin.service().freezeBank(rawTarget.substring("bank:".length()), actorId(sender), frozen);
        } else {
            TargetAccount target = resolveTarget(rawTarget);
            if (target == null) {
                sender.sendMessage("Target not found.");
                return true;
            }
            result = plugin.service().freezePlayer(target.uuid(), actorId(sender), frozen);
        }
        sender.sendMessage(result.message());
        return true;
    }

    private boolean bankCreate(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can create banks.");
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage("Usage: /bank create <name>");
            return true;
        }
        // The player's UUID is passed for both the owner and the actor argument.
        sender.sendMessage(plugin.service().createBank(args[1], player.getUniqueId(), player.getUniqueId()).message());
        return true;
    }

    private boolean bankBalance(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("Usage: /bank balance <name>");
            return true;
        }
        Optional<BankAccount> bank = plugin.service().bank(args[1]);
        // A missing bank and a denied bank give the same reply, so the message does not reveal
        // whether the bank exists.
        if (bank.isEmpty() || !canUseBank(sender, bank.get())) {
            sender.sendMessage("Bank not found or access denied.");
            return true;
        }
        sender.sendMessage("Bank " + bank.get().name() + " has "
                + plugin.service().formatter().format(bank.get().balanceMinor())
                + (bank.get().frozen() ? " (frozen)" : "") + ".");
        return true;
    }

    private boolean bankDeposit(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can deposit to banks.");
            return true;
        }
        if (args.length < 3) {
            sender.sendMessage("Usage: /bank deposit <name> <amount>");
            return true;
        }
        Optional<BankAccount> bank = plugin.service().bank(args[1]);
        OptionalLong amount = parseAmount(args[2]);
        if (bank.isEmpty() || amount.isEmpty() || !canUseBank(sender, bank.get())) {
            sender.sendMessage("Bank, amount, or access invalid.");
            return true;
        }
        // The canonical name from the looked-up bank is passed on rather than the typed argument.
        // The player is both the source of funds and the actor.
        sender.sendMessage(plugin.service().bankDeposit(bank.get().name(), player.getUniqueId(), amount.orElseThrow(), player.getUniqueId()).message());
        return true;
    }

    private boolean bankWithdraw(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can withdraw from banks.");
            return true;
        }
        if (args.length < 3) {
            sender.sendMessage("Usage: /bank withdraw <name> <amount>");
            return true;
        }
        Optional<BankAccount> bank = plugin.service().bank(args[1]);
        OptionalLong amount = parseAmount(args[2]);
        if (bank.isEmpty() || amount.isEmpty() || !canUseBank(sender, bank.get())) {
            sender.sendMessage("Bank, amount, or access invalid.");
            return true;
        }
        // The player's name is passed as well, so the service can record the recipient account
        // under a name.
        sender.sendMessage(plugin.service().bankWithdraw(bank.get().name(), player.getUniqueId(), player.getName(), amount.orElseThrow(), player.getUniqueId()).message());
        return true;
    }

    private boolean bankTransfer(CommandSender sender, String[] args) {
        if (args.length < 4) {
            sender.sendMessage("Usage: /bank transfer <name> <player|uuid> <amount>");
            return true;
        }
        Optional<BankAccount> bank = plugin.service().bank(args[1]);
        TargetAccount target = resolveTarget(args[2]);
        OptionalLong amount = parseAmount(args[3]);
        // Transfers can be run from console when admin grants access in canUseBank. The actor is
        // then null.
        if (bank.isEmpty() || target == null || amount.isEmpty() || !canUseBank(sender, bank.get())) {
            sender.sendMessage("Bank, target, amount, or access invalid.");
            return true;
        }
        sender.sendMessage(plugin.service().bankTransfer(bank.get().name(), target.uuid(), target.name(), amount.orElseThrow(), actorId(sender)).message());
        return true;
    }

    private boolean bankMembers(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("Usage: /bank members <name>");
            return true;
        }
        Optional<BankAccount> bank = plugin.service().bank(args[1]);
        if (bank.isEmpty() || !canUseBank(sender, bank.get())) {
            sender.sendMessage("Bank not found or access denied.");
            return true;
        }
        sender.sendMessage("Owner: " + playerLabel(bank.get().ownerId()));
        sender.sendMessage("Members: " + (bank.get().members().isEmpty() ? "none" : bank.get().members().stream().map(this::playerLabel).toList()));
        return true;
    }

    private boolean bankMember(CommandSender sender, String[] args, boolean add) {
        if (args.length < 3) {
            sender.sendMessage("Usage: /bank " + (add ? "add" : "remove") + " <name> <player|uuid>");
            return true;
        }
        Optional<BankAccount> bank = plugin.service().bank(args[1]);
        TargetAccount target = resolveTarget(args[2]);
        // Adding or removing members needs manage rights, which are stricter than the use rights
        // checked for balance and deposit.
        if (bank.isEmpty() || target == null || !canManageBank(sender, bank.get())) {
            sender.sendMessage("Bank, target, or access invalid.");
            return true;
        }
        EconomyResult result = add
                ? plugin.service().addBankMember(bank.get().name(), target.uuid(), actorId(sender))
                : plugin.service().removeBankMember(bank.get().name(), target.uuid(), actorId(sender));
        sender.sendMessage(result.message());
        return true;
    }

    private boolean bankDelete(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("Usage: /bank delete <name> [confirm]");
            return true;
        }
        Optional<BankAccount> bank = plugin.service().bank(args[1]);
        if (bank.isEmpty() || !canManageBank(sender, bank.get())) {
            sender.sendMessage("Bank not found or access denied.");
            return true;
        }
        // Access is checked again on the confirming call, so the deletion still needs manage
        // rights at confirmation time.
        String key = senderKey(sender);
        String bankName = bank.get().name();
        // The confirming call removes the pending entry first, so a wrong name or an expired entry
        // also clears it. The sender must then start over.
        if (args.length >= 3 && args[2].equalsIgnoreCase("confirm")) {
            PendingBankDelete pending = pendingBankDeletes.remove(key);
            // Example: "/bank delete Vault" at time T stores expiry T+30000. "/bank delete vault
            // confirm" at T+10000 passes, because the name comparison ignores case and both sides
            // use the stored bank name.
            if (pending == null || !pending.bankName().equalsIgnoreCase(bankName) || pending.expiresMillis() < System.currentTimeMillis()) {
                sender.sendMessage("No matching bank delete confirmation is pending.");
                return true;
            }
            sender.sendMessage(plugin.service().deleteBank(bankName, actorId(sender)).message());
            return true;
        }
        // A new request replaces any earlier pending deletion for this sender, even one for a
        // different bank.
        pendingBankDeletes.put(key, new PendingBankDelete(bankName, System.currentTimeMillis() + 30_000L));
        sender.sendMessage("Run /bank delete " + bankName + " confirm within 30 seconds to delete this bank.");
        return true;
    }

    private boolean worth(CommandSender sender, String[] args) {
        if (!require(sender, "stormeconomy.worth")) {
            return true;
        }
        Material material;
        // No argument or "hand" reads the main-hand item. An empty hand yields AIR and is rejected
        // just below.
        if (args.length == 0 || args[0].equalsIgnoreCase("hand")) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage("Usage: /worth <material>");
                return true;
            }
            material = player.getInventory().getItemInMainHand().getType();
        } else {
            material = Material.matchMaterial(args[0]);
        }
        // matchMaterial returns null for unknown names. Air is excluded because it has no sellable
        // form.
        if (material == null || material.isAir()) {
            sender.sendMessage("Invalid material.");
            return true;
        }
        OptionalLong worth = plugin.service().materialWorth(material);
        sender.sendMessage(material.getKey().getKey() + " is worth "
                + (worth.isPresent() ? plugin.service().formatter().format(worth.orElseThrow()) : "nothing") + ".");
        return true;
    }

    private boolean setWorth(CommandSender sender, String[] args) {
        if (!require(sender, "stormeconomy.admin.setworth")) {
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage("Usage: /setworth <material> <amount|clear>");
            return true;
        }
        Material material = Material.matchMaterial(args[0]);
        if (material == null || material.isAir()) {
            sender.sendMessage("Invalid material.");
            return true;
        }
        EconomyResult result;
        // The word "clear" is checked before amount parsing, so it removes the worth entry rather
        // than being parsed as an amount.
        if (args[1].equalsIgnoreCase("clear")) {
            result = plugin.service().clearMaterialWorth(material, actorId(sender));
        } else {
            OptionalLong amount = parseAmount(args[1]);
            if (amount.isEmpty()) {
                sender.sendMessage("Invalid amount.");
                return true;
            }
            result = plugin.service().setMaterialWorth(material, amount.orElseThrow(), actorId(sender));
        }
        // Saved immediately, as with the pay toggles. The service result message is sent either
        // way.
        plugin.service().save();
        sender.sendMessage(result.message());
        return true;
    }

    private boolean sell(CommandSender sender, String[] args) {
        if (!require(sender, "stormeconomy.sell")) {
            return true;
        }
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can sell items.");
            return true;
        }
        if (args.length == 0) {
            sender.sendMessage("Usage: /sell hand|all|<material> [amount]");
            return true;
        }
        SellRequest request = sellRequest(player, args);
        if (request == null) {
            sender.sendMessage("Usage: /sell hand|all|<material> [amount]");
            return true;
        }
        SellQuote quote = request.quote();
        if (!quote.success()) {
            sender.sendMessage(quote.message());
            return true;
        }
        // Deep copy taken before any removal, so setContents(snapshot) can put back the exact
        // stacks if removal or the sale fails.
        ItemStack[] snapshot = cloneContents(player.getInventory().getContents());
        boolean removed;
        // A hand sale empties the whole main-hand slot. The quote for hand mode was built from
        // that single stack.
        if (request.handOnly()) {
            player.getInventory().setItemInMainHand(null);
            removed = true;
        } else {
            removed = removeSoldItems(player.getInventory(), quote.soldItems());
        }
        // Inventory is restored when a quoted material can no longer be found in the needed
        // amount.
        if (!removed) {
            player.getInventory().setContents(snapshot);
            sender.sendMessage("Sale cancelled because the inventory changed before items could be removed.");
            return true;
        }
        EconomyResult result = plugin.service().sell(player.getUniqueId(), player.getName(), quote, player.getUniqueId(), "player-sell");
        // If the service refuses the sale after the items were taken, the snapshot is restored so
        // the player loses no items.
        if (!result.success()) {
            player.getInventory().setContents(snapshot);
        }
        sender.sendMessage(result.message());
        return true;
    }

    private SellRequest sellRequest(Player player, String[] args) {
        Inventory inventory = player.getInventory();
        if (args[0].equalsIgnoreCase("hand")) {
            return new SellRequest(plugin.service().quoteSell(List.of(player.getInventory().getItemInMainHand()), null, 0), true);
        }
        if (args[0].equalsIgnoreCase("all")) {
            return new SellRequest(plugin.service().quoteSell(Arrays.asList(inventory.getContents()), null, 0), false);
        }
        Material material = Material.matchMaterial(args[0]);
        if (material == null || material.isAir()) {
            return null;
        }
        // parseInt with fallback -1 returns the raw number. "0" gives 0 and "abc" gives -1, and
        // the next check rejects both. A missing amount passes 0, the same value used for hand and
        // all.
        int amount = args.length > 1 ? parseInt(args[1], -1) : 0;
        if (args.length > 1 && amount <= 0) {
            return null;
        }
        return new SellRequest(plugin.service().quoteSell(Arrays.asList(inventory.getContents()), material, amount), false);
    }

    private boolean removeSoldItems(Inventory inventory, Map<Material, Integer> soldItems) {
        // A mutable copy counts down how many of each material are still to be taken. The quote's
        // own map is left unchanged.
        Map<Material, Integer> remaining = new LinkedHashMap<>(soldItems);
        ItemStack[] contents = inventory.getContents();
        for (int slot = 0; slot < contents.length; slot++) {
            ItemStack item = contents[slot];
            if (item == null) {
                continue;
            }
            Material material = item.getType();
            Integer needed = remaining.get(material);
            if (needed == null) {
                continue;
            }
            // Each slot is re-quoted with the still-needed count, so only the part of the stack
            // the service would pay for is removed. Slots the service refuses are skipped.
            SellQuote slotQuote = plugin.service().quoteSell(List.of(item), material, needed);
            if (!slotQuote.success()) {
                continue;
            }
            // Example: a stack of 64 with a slot quote count of 40 loses 40 and keeps 24. 40 - 40
            // leaves 0, so the material is dropped from remaining.
            int toRemove = Math.min(item.getAmount(), slotQuote.itemCount());
            if (toRemove <= 0) {
                continue;
            }
            item.setAmount(item.getAmount() - toRemove);
            // Emptied stacks become null, so setContents clears the slot instead of writing a
            // zero-size stack.
            if (item.getAmount() <= 0) {
                contents[slot] = null;
            }
            int left = needed - toRemove;
            if (left <= 0) {
                remaining.remove(material);
            } else {
                remaining.put(material, left);
            }
            // Stops scanning once every material is covered, so later matching slots are left
            // alone.
            if (remaining.isEmpty()) {
                break;
            }
        }
        // The inventory is only written back when everything was found. Otherwise the caller
        // restores its snapshot.
        if (!remaining.isEmpty()) {
            return false;
        }
        inventory.setContents(contents);
        return true;
    }

    private void sendTop(CommandSender sender, int page) {
        int pageSize = plugin.settings().leaderboardSize();
        // Computed in long and capped at Integer.MAX_VALUE - pageSize, so start + pageSize cannot
        // overflow. Example: pageSize 10 and page 3 give start 20, and ranks 21 to 30 are shown.
        int start = (int) Math.min((long) Math.max(0, page - 1) * pageSize, Integer.MAX_VALUE - pageSize);
        // The service is asked for all accounts up to the end of the page. The loop bound below
        // handles a shorter list on the last page.
        List<PlayerAccount> top = plugin.service().topAccounts(start + pageSize);
        sender.sendMessage("StormEconomy top balances page " + page + ":");
        for (int index = start; index < Math.min(start + pageSize, top.size()); index++) {
            PlayerAccount account = top.get(index);
            sender.sendMessage((index + 1) + ". " + displayName(account)
                    + " - " + plugin.service().formatter().format(account.balanceMinor()));
        }
    }

    private TransactionFilter parseHistoryFilter(CommandSender sender, String[] args, int offset) {
        // Defaults give ten records of page one with no player, bank, type, success or reason
        // filter. Empty strings and nulls mean "no filter".
        int limit = 10;
        int page = 1;
        String playerRef = "";
        String bankRef = "";
        TransactionType type = null;
        Boolean success = null;
        String reason = "";
        for (int index = offset; index < args.length; index++) {
            String token = args[index];
            // A bare number sets the limit, for example "/eco history 25". Digits too large for an
            // int keep the previous limit.
            if (token.matches("\\d+")) {
                limit = parseInt(token, limit);
                continue;
            }
            int split = token.indexOf(':');
            // Tokens without a colon, or starting with one, are skipped. Unknown keys are ignored
            // by the empty default branch.
            if (split <= 0) {
                continue;
            }
            String key = token.substring(0, split).toLowerCase(Locale.ROOT);
            String value = token.substring(split + 1);
            switch (key) {
                // A known player becomes "player:" plus the UUID. Otherwise the raw value is kept
                // as the reference.
                case "player", "p" -> playerRef = resolveExisting(value).map(account -> "player:" + account.uuid()).orElse(value);
                // Bank references are lowered, so "b:Vault" and "b:vault" build the same filter.
                case "bank", "b" -> bankRef = "bank:" + value.toLowerCase(Locale.ROOT);
                case "type", "t" -> {
                    try {
                        // Hyphens become underscores before valueOf, so "t:some-type" looks up
                        // SOME_TYPE. An unknown type leaves the type filter unset and tells the
                        // sender.
                        type = TransactionType.valueOf(value.toUpperCase(Locale.ROOT).replace('-', '_'));
                    } catch (IllegalArgumentException exception) {
                        sender.sendMessage("Ignoring unknown transaction type: " + value);
                    }
                }
                // Any value other than true, in any case, filters for failed records.
                case "success", "s" -> success = Boolean.parseBoolean(value);
                case "page" -> page = parseInt(value, page);
                case "limit", "l" -> limit = parseInt(value, limit);
                case "reason", "r" -> reason = value;
                default -> {
                }
            }
        }
        return new TransactionFilter(limit, page, playerRef, bankRef, type, success, reason);
    }

    private boolean canUseBank(CommandSender sender, BankAccount bank) {
        // Admins bypass bank membership. Console senders need admin, because the service check
        // requires a player UUID.
        if (plugin.permissionBridge().hasPermission(sender, "stormeconomy.admin")) {
            return true;
        }
        return sender instanceof Player player && plugin.service().canUseBank(player.getUniqueId(), bank);
    }

    private boolean canManageBank(CommandSender sender, BankAccount bank) {
        if (plugin.permissionBridge().hasPermission(sender, "stormeconomy.admin")) {
            return true;
        }
        return sender instanceof Player player && plugin.service().canManageBank(player.getUniqueId(), bank);
    }

    /**
     * Amount parsing and validation live in the service's formatter. An empty result means the
     * text was rejected.
     */
    private OptionalLong parseAmount(String raw) {
        return plugin.service().formatter().parse(raw);
    }

    /**
     * Unlike resolveTarget, a raw UUID of an unknown account does not produce a result, so balance
     * lookups stay on known accounts.
     */
    private Optional<PlayerAccount> resolveExisting(String query) {
        Player player = Bukkit.getPlayerExact(query);
        if (player != null) {
            return Optional.of(plugin.service().account(player.getUniqueId(), player.getName()));
        }
        return plugin.service().findAccount(query);
    }

    /**
     * Resolution order: online exact name, then a known account via findAccount, then a UUID with
     * an empty name. null means none matched.
     */
    private TargetAccount resolveTarget(String query) {
        Player online = Bukkit.getPlayerExact(query);
        if (online != null) {
            return new TargetAccount(online.getUniqueId(), online.getName());
        }
        Optional<PlayerAccount> existing = plugin.service().findAccount(query);
        if (existing.isPresent()) {
            return new TargetAccount(existing.get().uuid(), existing.get().name());
        }
        try {
            return new TargetAccount(UUID.fromString(query), "");
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * The specific permission or the blanket stormeconomy.admin permission both pass. The denial
     * message names only the specific node.
     */
    private boolean require(CommandSender sender, String permission) {
        if (plugin.permissionBridge().hasPermission(sender, permission)) {
            return true;
        }
        if (plugin.permissionBridge().hasPermission(sender, "stormeconomy.admin")) {
            return true;
        }
        sender.sendMessage("You do not have permission: " + permission);
        return false;
    }

    /**
     * getName may be null for a player the server has never seen, in which case only the UUID is
     * shown.
     */
    private String playerLabel(UUID playerId) {
        OfflinePlayer player = Bukkit.getOfflinePlayer(playerId);
        String name = player.getName();
        return name == null || name.isBlank() ? playerId.toString() : name + " (" + playerId + ")";
    }

    /**
     * Console and other non-player senders act with a null actor ID.
     */
    private static UUID actorId(CommandSender sender) {
        return sender instanceof Player player ? player.getUniqueId() : null;
    }

    /**
     * Accounts created from a bare UUID may have a blank name, so the UUID is shown in its place.
     */
    private static String displayName(PlayerAccount account) {
        return account.name().isBlank() ? account.uuid().toString() : account.name();
    }

    private static String displayTarget(TargetAccount target) {
        return target.name().isBlank() ? target.uuid().toString() : target.name();
    }

    /**
     * Only these four words count as explicit values. payToggle uses this check to decide whether
     * args[0] is a value or a target name.
     */
    private static boolean isToggleValue(String value) {
        return value.equalsIgnoreCase("on")
                || value.equalsIgnoreCase("off")
                || value.equalsIgnoreCase("true")
                || value.equalsIgnoreCase("false");
    }

    private static boolean parseToggle(String value) {
        return value.equalsIgnoreCase("on") || value.equalsIgnoreCase("true");
    }

    private static int parseInt(String raw, int fallback) {
        try {
            int parsed = Integer.parseInt(raw);
            // A negative fallback returns the raw number unchanged, for callers that validate it
            // themselves. Otherwise the result is at least 1, so parseInt("0", 1) is 1 and
            // parseInt("abc", 1) is 1.
            return fallback < 0 ? parsed : Math.max(1, parsed);
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    /**
     * The "console:" prefix keeps non-player keys apart from the UUID strings used for players.
     */
    private static String senderKey(CommandSender sender) {
        return sender instanceof Player player ? player.getUniqueId().toString() : "console:" + sender.getName().toLowerCase(Locale.ROOT);
    }

    /**
     * Each stack is cloned so later changes to the live inventory do not alter the snapshot. Null
     * slots stay null.
     */
    private static ItemStack[] cloneContents(ItemStack[] contents) {
        ItemStack[] clone = new ItemStack[contents.length];
        for (int index = 0; index < contents.length; index++) {
            clone[index] = contents[index] == null ? null : contents[index].clone();
        }
        return clone;
    }

    private static List<String> complete(String[] args, List<String> options) {
        // Only the last argument is matched, without regard to case. Matches keep their original
        // spelling in the returned list.
        String prefix = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                matches.add(option);
            }
        }
        return matches;
    }

    /**
     * The name is empty when the target came from a bare UUID.
     */
    private record TargetAccount(UUID uuid, String name) {
    }

    /**
     * Stores everything needed to replay the payment through payNow at confirmation, plus an
     * absolute expiry in epoch milliseconds.
     */
    private record PendingPayment(UUID targetId, String targetName, long amountMinor, long expiresMillis) {
    }

    /**
     * The expiry is an absolute epoch-millisecond time set 30 seconds after the request.
     */
    private record PendingBankDelete(String bankName, long expiresMillis) {
    }

    /**
     * handOnly tells sell to clear the main hand instead of searching the inventory by material.
     */
    private record SellRequest(SellQuote quote, boolean handOnly) {
    }
}
