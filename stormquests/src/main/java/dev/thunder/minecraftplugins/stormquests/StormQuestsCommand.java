/*
 * Routes five chat commands (quest board, player quest actions, point shop, and admin tools) to
 * handlers that check permissions, parse arguments, call the plugin's service, GUI, journal and
 * NPC helpers, and report back through the configured message prefix. onCommand picks a handler by
 * the command's registered name, and subcommand switches then pick a method by the first or second
 * argument. Tab completion draws its suggestions from the same service lists of quests, active
 * progress and shop rewards. The plain-text quest list and shop list share the page, pages and
 * pageItems helpers. After a successful accept, abandon or admin points change, requestSave is
 * called to persist the change.
 */
package dev.thunder.minecraftplugins.stormquests;

import dev.thunder.minecraftplugins.stormmmo.MmoSkill;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StormQuestsCommand implements CommandExecutor, TabCompleter {
    /**
     * The five registered command names, matching the cases that onCommand switches on.
     */
    public static final List<String> COMMAND_NAMES = List.of("quests", "quest", "questboard", "questshop", "stormquests");
    /**
     * Number of entries per page in the text quest board and the text shop list, used by both
     * pages and pageItems.
     */
    private static final int PAGE_SIZE = 8;

    private final StormQuestsPlugin plugin;

    public StormQuestsCommand(StormQuestsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Dispatches on command.getName() rather than the typed label, so every alias of a command
     * reaches the same handler. Each branch returns true, so Bukkit never prints the usage text
     * from the plugin descriptor; handlers send their own usage lines instead.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        return switch (command.getName().toLowerCase(Locale.ROOT)) {
            case "quests" -> quests(sender, args);
            case "quest" -> quest(sender, args);
            case "questboard" -> questBoard(sender);
            case "questshop" -> questShop(sender, args);
            case "stormquests" -> stormQuests(sender, args);
            default -> true;
        };
    }

    /**
     * Suggestions depend on the command name, the argument position and sometimes the first
     * argument. Each branch filters its options with complete against the word being typed. When
     * no branch matches, the method returns an empty list rather than null, so Bukkit does not
     * fall back to suggesting online player names.
     */
    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        String name = command.getName().toLowerCase(Locale.ROOT);
        if (name.equals("quest") && args.length == 1) {
            return complete(args, List.of("info", "accept", "abandon", "progress", "rewards", "chain", "complete", "track", "points"));
        }
        // info, accept and chain can target any enabled quest, so all enabled ids are offered,
        // including ones the sender has not started.
        if (name.equals("quest") && args.length == 2 && List.of("info", "accept", "chain").contains(args[0].toLowerCase(Locale.ROOT))) {
            return complete(args, plugin.service().enabledQuests().stream().map(QuestDefinition::id).toList());
        }
        // abandon, progress and complete act on quests already in progress, so only the player's
        // active quest ids are offered; console senders get no suggestions from this branch.
        if (name.equals("quest") && args.length == 2 && sender instanceof Player player && List.of("abandon", "progress", "complete").contains(args[0].toLowerCase(Locale.ROOT))) {
            return complete(args, plugin.service().activeQuests(player.getUniqueId()).stream().map(QuestProgressSnapshot::questId).toList());
        }
        // For rewards, a player's active quests come first, followed by the remaining enabled
        // quests; the contains check keeps an id that is both active and enabled from appearing
        // twice.
        if (name.equals("quest") && args.length == 2 && args[0].equalsIgnoreCase("rewards")) {
            List<String> questIds = new ArrayList<>();
            if (sender instanceof Player rewardPlayer) {
                questIds.addAll(plugin.service().activeQuests(rewardPlayer.getUniqueId()).stream().map(QuestProgressSnapshot::questId).toList());
            }
            for (String questId : plugin.service().enabledQuests().stream().map(QuestDefinition::id).toList()) {
                if (!questIds.contains(questId)) {
                    questIds.add(questId);
                }
            }
            return complete(args, questIds);
        }
        // The list is copied into an ArrayList because the stream's toList result cannot be
        // modified, and "off" must be appended as the extra choice that stops tracking.
        if (name.equals("quest") && args.length == 2 && sender instanceof Player trackPlayer && args[0].equalsIgnoreCase("track")) {
            List<String> active = new ArrayList<>(plugin.service().activeQuests(trackPlayer.getUniqueId()).stream().map(QuestProgressSnapshot::questId).toList());
            active.add("off");
            return complete(args, active);
        }
        if (name.equals("questshop") && args.length == 1) {
            return complete(args, List.of("buy"));
        }
        if (name.equals("questshop") && args.length == 2 && args[0].equalsIgnoreCase("buy")) {
            return complete(args, plugin.service().enabledShopRewards().stream().map(ShopReward::id).toList());
        }
        if (name.equals("stormquests") && args.length == 1) {
            return complete(args, List.of("editor", "status", "audit", "storage", "save", "backup", "reload", "reset", "points", "npcs", "premadenpcs", "create", "delete", "clone", "toggle", "validate", "addobjective", "addcommand"));
        }
        if (name.equals("stormquests") && args.length == 2 && args[0].equalsIgnoreCase("npcs")) {
            return complete(args, List.of("status", "purge", "spawnnow"));
        }
        // Admin editing subcommands complete from service().quests(), not the enabled list, so
        // disabled quests can still be deleted, toggled or validated.
        if (name.equals("stormquests") && args.length == 2 && List.of("delete", "clone", "toggle", "validate", "addobjective", "addcommand").contains(args[0].toLowerCase(Locale.ROOT))) {
            return complete(args, plugin.service().quests().stream().map(QuestDefinition::id).toList());
        }
        return List.of();
    }

    /**
     * Text quest board; args[0] is an optional page number. Players see quests ordered by their
     * availability status, while the console sees the service's enabled-quest order unchanged.
     */
    private boolean quests(CommandSender sender, String[] args) {
        if (!require(sender, "stormquests.quests")) {
            return true;
        }
        int page = page(args, 0);
        // Copied into a new list so the sort below does not reorder the list the service returned.
        List<QuestDefinition> quests = new ArrayList<>(plugin.service().enabledQuests());
        if (quests.isEmpty()) {
            send(sender, "&eNo quests are available.");
            return true;
        }
        if (sender instanceof Player player) {
            quests.sort(availabilityComparator(player));
        }
        send(sender, "&dStormQuests board &7(page " + page + "/" + pages(quests.size()) + ")");
        for (QuestDefinition quest : pageItems(quests, page)) {
            // Availability is per-player, so console lines get null and questListLine has to
            // handle a quest without a status.
            QuestAvailability availability = sender instanceof Player viewer ? plugin.service().questAvailability(viewer, quest) : null;
            send(sender, QuestCommandComponents.questListLine(quest, availability));
        }
        send(sender, QuestCommandComponents.questBoardHint());
        return true;
    }

    /**
     * Opens the GUI quest board at page 1. A console sender only gets the player-only message.
     */
    private boolean questBoard(CommandSender sender) {
        if (!require(sender, "stormquests.quests")) {
            return true;
        }
        if (sender instanceof Player player) {
            plugin.gui().openQuestBoard(player, 1);
            return true;
        }
        playerOnly(sender);
        return true;
    }

    /**
     * Second-level dispatcher for /quest. The permission check runs first, so a sender without it
     * never sees the usage text.
     */
    private boolean quest(CommandSender sender, String[] args) {
        if (!require(sender, "stormquests.quest")) {
            return true;
        }
        if (args.length == 0) {
            send(sender, "&eUsage: /quest info|accept|abandon|progress|rewards|chain|complete|track|points");
            return true;
        }
        return switch (args[0].toLowerCase(Locale.ROOT)) {
            case "info" -> questInfo(sender, args);
            case "accept" -> questAccept(sender, args);
            case "abandon" -> questAbandon(sender, args);
            case "progress" -> questProgress(sender, args);
            case "rewards" -> questRewards(sender, args);
            case "chain" -> questChain(sender, args);
            case "complete" -> questComplete(sender, args);
            case "track" -> questTrack(sender, args);
            case "points" -> questPoints(sender, args);
            default -> {
                send(sender, "&eUsage: /quest info|accept|abandon|progress|rewards|chain|complete|track|points");
                yield true;
            }
        };
    }

    /**
     * A disabled quest gets the same not-found message as an unknown id, so disabled quests are
     * not shown to players.
     */
    private boolean questInfo(CommandSender sender, String[] args) {
        if (args.length < 2) {
            send(sender, "&eUsage: /quest info <id>");
            return true;
        }
        Optional<QuestDefinition> quest = plugin.service().quest(args[1]);
        if (quest.isEmpty() || !quest.orElseThrow().enabled()) {
            send(sender, plugin.settings().messages().questNotFound());
            return true;
        }
        QuestDefinition definition = quest.orElseThrow();
        send(sender, "&d" + definition.displayName() + " &7(" + definition.id() + ")");
        if (!definition.description().isBlank()) {
            send(sender, "&7" + definition.description());
        }
        for (QuestObjective objective : definition.objectives()) {
            // describeObjective receives the player's UUID when there is one and null for the
            // console.
            send(sender, "&8- &f" + plugin.journal().describeObjective(sender instanceof Player player ? player.getUniqueId() : null, definition.id(), objective));
        }
        // The requirement line is printed only when there is at least one prerequisite quest or
        // skill level; otherwise requirementSummary would print an empty "Requires:" line.
        if (!definition.requiredCompletedQuests().isEmpty() || !definition.mmoSkillRequirements().isEmpty()) {
            send(sender, requirementSummary(definition));
        }
        send(sender, rewardSummary(definition, sender));
        send(sender, QuestCommandComponents.questInfoActions(definition.id()));
        return true;
    }

    /**
     * Accepting changes player state, so after a successful result requestSave is called. On
     * failure, the service's own message is shown in red.
     */
    private boolean questAccept(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            playerOnly(sender);
            return true;
        }
        if (args.length < 2) {
            send(sender, "&eUsage: /quest accept <id>");
            return true;
        }
        OperationResult result = plugin.service().acceptQuestResult(player, args[1]);
        // The success message fills {quest} with the id exactly as typed, not the quest's display
        // name.
        send(sender, result.success() ? plugin.settings().messages().accepted().replace("{quest}", args[1]) : "&c" + result.message());
        if (result.success()) {
            plugin.service().requestSave();
        }
        return true;
    }

    private boolean questAbandon(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            playerOnly(sender);
            return true;
        }
        if (args.length < 2) {
            send(sender, "&eUsage: /quest abandon <id>");
            return true;
        }
        // Abandon works by UUID only, unlike accept, which passes the whole Player to the service.
        OperationResult result = plugin.service().abandonQuestResult(player.getUniqueId(), args[1]);
        send(sender, result.success() ? plugin.settings().messages().abandoned().replace("{quest}", args[1]) : "&c" + result.message());
        if (result.success()) {
            plugin.service().requestSave();
        }
        return true;
    }

    /**
     * With an id argument, shows only that quest's progress; without one, shows every active
     * quest. Both service calls return collections that are streamed into one list so the loop
     * below handles either case.
     */
    private boolean questProgress(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            playerOnly(sender);
            return true;
        }
        List<QuestProgressSnapshot> snapshots = (args.length >= 2
                ? plugin.service().progress(player.getUniqueId(), args[1]).stream()
                : plugin.service().activeQuests(player.getUniqueId()).stream()).toList();
        if (snapshots.isEmpty()) {
            send(sender, "&eNo active quest progress found.");
            return true;
        }
        for (QuestProgressSnapshot snapshot : snapshots) {
            Optional<QuestDefinition> quest = plugin.service().quest(snapshot.questId());
            // If a quest definition has been removed while progress still exists, the raw id is
            // used as the title and the objective lines are skipped.
            send(sender, "&d" + quest.map(QuestDefinition::displayName).orElse(snapshot.questId()) + " &7(" + snapshot.questId() + ")");
            quest.ifPresent(definition -> {
                for (QuestObjective objective : definition.objectives()) {
                    // Objectives with no stored progress count as 0. For example, a 10-unit
                    // objective with 3.5 stored prints "3.5/10", and with nothing stored prints
                    // "0/10".
                    double current = snapshot.progress().getOrDefault(objective.id(), 0.0D);
                    send(sender, "&8- &f" + plugin.journal().describeObjective(player.getUniqueId(), definition.id(), objective) + " &7" + trim(current) + "/" + trim(objective.amount()));
                }
                send(sender, QuestCommandComponents.questProgressActions(definition.id()));
            });
        }
        return true;
    }

    /**
     * Previews a quest's rewards. The quest comes from rewardQuest, and each sender type gets a
     * different usage hint when no quest can be chosen.
     */
    private boolean questRewards(CommandSender sender, String[] args) {
        Optional<QuestDefinition> quest = rewardQuest(sender, args);
        if (quest.isEmpty()) {
            if (sender instanceof Player) {
                send(sender, "&eUsage: /quest rewards [id]. Track or accept a quest first, or provide a quest id.");
            } else {
                send(sender, "&eUsage: /quest rewards <id>");
            }
            return true;
        }
        QuestDefinition definition = quest.orElseThrow();
        if (!definition.enabled()) {
            send(sender, plugin.settings().messages().questNotFound());
            return true;
        }
        send(sender, "&dReward preview for " + definition.displayName() + " &7(" + definition.id() + ")");
        send(sender, rewardSummary(definition, sender));
        // Only players get scaled values and clickable actions; rewardSummary passes null for the
        // console, which produces base rewards.
        if (sender instanceof Player) {
            send(sender, "&7Preview uses your current StormMMO power level and current scaling config.");
            send(sender, QuestCommandComponents.questRewardActions(definition.id()));
        } else {
            send(sender, "&7Console preview shows base rewards because player scaling needs a player profile.");
        }
        return true;
    }

    /**
     * Picks the quest for rewards and chain in this order: an explicit id in args[1], then the
     * player's tracked quest, then the player's only active quest. With no argument, a console
     * sender, or a player with zero or two or more active quests and nothing tracked, gets an
     * empty result.
     */
    private Optional<QuestDefinition> rewardQuest(CommandSender sender, String[] args) {
        if (args.length >= 2) {
            return plugin.service().quest(args[1]);
        }
        if (!(sender instanceof Player player)) {
            return Optional.empty();
        }
        Optional<String> tracked = plugin.service().trackedQuest(player.getUniqueId());
        if (tracked.isPresent()) {
            return plugin.service().quest(tracked.orElseThrow());
        }
        List<QuestProgressSnapshot> active = plugin.service().activeQuests(player.getUniqueId());
        if (active.size() == 1) {
            // Only a single active quest is taken as the implied target; with several active
            // quests, the player has to name one.
            return plugin.service().quest(active.getFirst().questId());
        }
        return Optional.empty();
    }

    /**
     * Shows where a quest sits in its chain: the player's current status, the enabled quests it
     * requires, and the enabled quests that require it.
     */
    private boolean questChain(CommandSender sender, String[] args) {
        Optional<QuestDefinition> quest = rewardQuest(sender, args);
        if (quest.isEmpty()) {
            if (sender instanceof Player) {
                send(sender, "&eUsage: /quest chain [id]. Track or accept a quest first, or provide a quest id.");
            } else {
                send(sender, "&eUsage: /quest chain <id>");
            }
            return true;
        }
        QuestDefinition definition = quest.orElseThrow();
        if (!definition.enabled()) {
            send(sender, plugin.settings().messages().questNotFound());
            return true;
        }
        send(sender, "&dQuest chain for " + definition.displayName() + " &7(" + definition.id() + ")");
        if (sender instanceof Player player) {
            QuestAvailability availability = plugin.service().questAvailability(player, definition);
            // The status enum name is lowercased for display, and the reason is appended only when
            // it is not blank.
            send(sender, "&7Status: &f" + availability.status().name().toLowerCase(Locale.ROOT)
                    + (availability.reason().isBlank() ? "" : " &8- &f" + availability.reason()));
        }
        // Required ids that no longer resolve, or that point at disabled quests, are left out of
        // the list. As a result, "Requires: none" can appear even when requiredCompletedQuests is
        // not empty.
        List<QuestDefinition> requirements = definition.requiredCompletedQuests().stream()
                .map(plugin.service()::quest)
                .flatMap(Optional::stream)
                .filter(QuestDefinition::enabled)
                .toList();
        if (requirements.isEmpty()) {
            send(sender, "&7Requires: &fnone");
        } else {
            send(sender, "&7Requires:");
            for (QuestDefinition requirement : requirements) {
                send(sender, QuestCommandComponents.questChainLine("&8-", requirement, sender instanceof Player viewer ? plugin.service().questAvailability(viewer, requirement) : null));
            }
        }
        // Unlocks are found by scanning every enabled quest for this id in its prerequisites.
        // Players see them ordered by status, while the console sees them ordered by id.
        List<QuestDefinition> unlocks = plugin.service().enabledQuests().stream()
                .filter(candidate -> candidate.requiredCompletedQuests().contains(definition.id()))
                .sorted(sender instanceof Player viewer ? availabilityComparator(viewer) : Comparator.comparing(QuestDefinition::id))
                .toList();
        if (unlocks.isEmpty()) {
            send(sender, "&7Unlocks: &fnone yet");
        } else {
            send(sender, "&7Unlocks:");
            for (QuestDefinition unlock : unlocks) {
                send(sender, QuestCommandComponents.questChainLine("&8-", unlock, sender instanceof Player viewer ? plugin.service().questAvailability(viewer, unlock) : null));
            }
        }
        send(sender, QuestCommandComponents.questRewardActions(definition.id()));
        return true;
    }

    /**
     * Asks the service to complete the quest. On success the configured completed message is shown
     * with {quest} set to the typed id; on failure the service's message is shown in red.
     */
    private boolean questComplete(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            playerOnly(sender);
            return true;
        }
        if (args.length < 2) {
            send(sender, "&eUsage: /quest complete <id>");
            return true;
        }
        OperationResult result = plugin.service().completeQuestResult(player, args[1]);
        send(sender, result.success() ? plugin.settings().messages().completed().replace("{quest}", args[1]) : "&c" + result.message());
        return true;
    }

    /**
     * The target can be a quest id or "off"; the argument goes to the service unchanged, and its
     * message is shown in green or red depending on success.
     */
    private boolean questTrack(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            playerOnly(sender);
            return true;
        }
        if (args.length < 2) {
            send(sender, "&eUsage: /quest track <id|off>");
            return true;
        }
        OperationResult result = plugin.service().trackQuest(player, args[1]);
        send(sender, result.success() ? "&a" + result.message() : "&c" + result.message());
        return true;
    }

    /**
     * With no argument, shows the sender's own points; a console sender then has no target and
     * gets the usage line. Naming any player, including oneself, requires the others permission.
     */
    private boolean questPoints(CommandSender sender, String[] args) {
        UUID target = sender instanceof Player player ? player.getUniqueId() : null;
        if (args.length >= 2) {
            if (!require(sender, "stormquests.points.others")) {
                return true;
            }
            // An unresolved name sets target to null, so the usage line below covers both a
            // missing argument and an unknown player.
            target = plugin.service().resolvePlayerId(args[1]).orElse(null);
        }
        if (target == null) {
            send(sender, "&eUsage: /quest points <player>");
            return true;
        }
        PointAccount account = plugin.service().pointAccount(target);
        // Each placeholder in the configured points message is replaced with the matching integer
        // from the account.
        send(sender, plugin.settings().messages().points()
                .replace("{available}", Integer.toString(account.available()))
                .replace("{lifetime}", Integer.toString(account.lifetime()))
                .replace("{spent}", Integer.toString(account.spent())));
        return true;
    }

    /**
     * "buy" is checked before anything else, so "/questshop buy" never opens the GUI. A player
     * with no arguments gets the GUI shop. Any other call, such as a player typing "/questshop 2"
     * or any console use, prints the text list and reads args[0] as the page.
     */
    private boolean questShop(CommandSender sender, String[] args) {
        if (!require(sender, "stormquests.shop")) {
            return true;
        }
        if (args.length >= 1 && args[0].equalsIgnoreCase("buy")) {
            if (!(sender instanceof Player player)) {
                playerOnly(sender);
                return true;
            }
            if (args.length < 2) {
                send(sender, "&eUsage: /questshop buy <reward>");
                return true;
            }
            OperationResult result = plugin.service().buyShopRewardResult(player, args[1]);
            send(sender, result.success() ? "&a" + result.message() : "&c" + result.message());
            return true;
        }
        if (sender instanceof Player player && args.length == 0) {
            plugin.gui().openShop(player, 1);
            return true;
        }
        int page = page(args, 0);
        List<ShopReward> rewards = new ArrayList<>(plugin.service().enabledShopRewards());
        if (rewards.isEmpty()) {
            send(sender, "&eNo shop rewards are available.");
            return true;
        }
        send(sender, "&dQuest point shop &7(page " + page + "/" + pages(rewards.size()) + ")");
        for (ShopReward reward : pageItems(rewards, page)) {
            send(sender, QuestCommandComponents.questShopLine(reward));
        }
        send(sender, QuestCommandComponents.shopHint());
        return true;
    }

    /**
     * /stormquests with no arguments shows status. Each admin subcommand checks its own permission
     * inside its handler, so this dispatcher does not check permissions itself.
     */
    private boolean stormQuests(CommandSender sender, String[] args) {
        if (args.length == 0) {
            return stormStatus(sender);
        }
        return switch (args[0].toLowerCase(Locale.ROOT)) {
            case "editor" -> stormEditor(sender);
            case "status" -> stormStatus(sender);
            case "audit" -> stormAudit(sender);
            case "storage" -> stormStorage(sender);
            case "save" -> stormSave(sender);
            case "backup" -> stormBackup(sender);
            case "reload" -> stormReload(sender);
            case "reset" -> stormReset(sender, args);
            case "points" -> stormPoints(sender, args);
            case "npcs" -> stormNpcs(sender, args);
            case "premadenpcs" -> stormPremadeNpcs(sender);
            case "create" -> stormCreate(sender, args);
            case "delete" -> stormDelete(sender, args);
            case "clone" -> stormClone(sender, args);
            case "toggle" -> stormToggle(sender, args);
            case "validate" -> stormValidate(sender, args);
            case "addobjective" -> stormAddObjective(sender, args);
            case "addcommand" -> stormAddCommand(sender, args);
            default -> {
                send(sender, "&eUsage: /stormquests editor|status|audit|storage|save|backup|reload|reset|npcs|premadenpcs");
                yield true;
            }
        };
    }

    private boolean stormEditor(CommandSender sender) {
        if (!require(sender, "stormquests.admin.editor")) {
            return true;
        }
        if (sender instanceof Player player) {
            plugin.gui().openEditor(player, 1);
            return true;
        }
        playerOnly(sender);
        return true;
    }

    /**
     * Prints the plugin version, counts of all quests (enabled or not), all shop rewards and
     * stored player states, and the storage description with its health flag.
     */
    private boolean stormStatus(CommandSender sender) {
        if (!require(sender, "stormquests.admin.command")) {
            return true;
        }
        send(sender, "&dStormQuests &f" + plugin.getPluginMeta().getVersion());
        send(sender, "&7Quests: &f" + plugin.service().quests().size() + " &7Shop rewards: &f" + plugin.service().shopRewards().size());
        send(sender, "&7Player quest states: &f" + plugin.service().data().playerStates().size());
        send(sender, "&7Storage: &f" + plugin.service().storageDescription() + " &7healthy=&f" + plugin.service().storageHealthy());
        return true;
    }

    private boolean stormAudit(CommandSender sender) {
        if (!require(sender, "stormquests.admin.audit")) {
            return true;
        }
        // Requests at most 10 audit records and prints each timestamp as raw epoch milliseconds.
        for (QuestAuditRecord audit : plugin.service().audits(10)) {
            send(sender, "&7" + audit.createdMillis() + " &f" + audit.action() + " &8" + audit.target() + " &7" + audit.detail());
        }
        return true;
    }

    private boolean stormStorage(CommandSender sender) {
        if (!require(sender, "stormquests.admin.storage")) {
            return true;
        }
        send(sender, "&7Storage: &f" + plugin.service().storageDescription());
        send(sender, plugin.service().storageHealthy() ? "&aStorage is healthy." : "&cStorage issue: " + plugin.service().storageIssue());
        return true;
    }

    private boolean stormSave(CommandSender sender) {
        if (!require(sender, "stormquests.admin.save")) {
            return true;
        }
        send(sender, plugin.service().save() ? "&aStormQuests saved." : "&cSave failed. Check console.");
        return true;
    }

    private boolean stormBackup(CommandSender sender) {
        if (!require(sender, "stormquests.admin.backup")) {
            return true;
        }
        send(sender, plugin.service().backup() ? "&aStormQuests backup created." : "&cBackup failed. Check console.");
        return true;
    }

    /**
     * Saves before reloading so that in-memory data is written out first. If the save fails, the
     * reload does not run and the data already loaded stays in place.
     */
    private boolean stormReload(CommandSender sender) {
        if (!require(sender, "stormquests.admin.reload")) {
            return true;
        }
        if (!plugin.service().save()) {
            send(sender, "&cReload aborted because data could not be saved. Check console.");
            return true;
        }
        plugin.reloadStormQuests();
        send(sender, plugin.settings().messages().reloaded());
        return true;
    }

    /**
     * An empty quest argument is passed to the service when args[2] is absent; the service's
     * return value decides which of the two messages is shown.
     */
    private boolean stormReset(CommandSender sender, String[] args) {
        if (!require(sender, "stormquests.admin.reset")) {
            return true;
        }
        if (args.length < 2) {
            send(sender, "&eUsage: /stormquests reset <player> [quest]");
            return true;
        }
        Optional<UUID> target = plugin.service().resolvePlayerId(args[1]);
        if (target.isEmpty()) {
            send(sender, "&cPlayer could not be resolved by UUID or known service.");
            return true;
        }
        boolean removed = plugin.service().reset(sender, target.orElseThrow(), args.length >= 3 ? args[2] : "");
        send(sender, removed ? "&aQuest progress reset." : "&eNo matching quest progress found.");
        return true;
    }

    /**
     * Arguments are positional: args[1] is grant, revoke or set, args[2] is the player and args[3]
     * is a non-negative whole amount. Zero is accepted, negative values are rejected before any
     * change.
     */
    private boolean stormPoints(CommandSender sender, String[] args) {
        if (!require(sender, "stormquests.admin.points")) {
            return true;
        }
        if (args.length < 4) {
            send(sender, "&eUsage: /stormquests points <grant|revoke|set> <player> <amount>");
            return true;
        }
        Optional<UUID> target = plugin.service().resolvePlayerId(args[2]);
        Optional<Integer> amount = parseInt(args[3]);
        if (target.isEmpty() || amount.isEmpty() || amount.orElseThrow() < 0) {
            send(sender, "&cInvalid player or amount.");
            return true;
        }
        UUID playerId = target.orElseThrow();
        int value = amount.orElseThrow();
        // grant and revoke report success from the service. set writes the available balance
        // straight onto the account and always counts as changed. An unknown action gives false,
        // so nothing is audited or saved.
        boolean changed = switch (args[1].toLowerCase(Locale.ROOT)) {
            case "grant" -> plugin.service().grantPoints(playerId, value, "admin:" + sender.getName());
            case "revoke" -> plugin.service().revokePoints(playerId, value, "admin:" + sender.getName());
            case "set" -> {
                PointAccount account = plugin.service().pointAccount(playerId);
                account.setAvailable(value);
                yield true;
            }
            default -> false;
        };
        // Only a change that reports success is written to the audit log, as the action and
        // amount, and then scheduled for saving.
        if (changed) {
            plugin.service().audit(sender, "points_admin", playerId.toString(), args[1] + " " + value);
            plugin.service().requestSave();
        }
        send(sender, changed ? "&aQuest points updated." : "&cQuest points update failed.");
        return true;
    }

    /**
     * status prints the NPC bridge's own lines. purge removes quest NPCs and then clears all quest
     * runtime records, reporting both counts. spawnnow runs a scan immediately and reports how
     * many NPCs were spawned or refreshed.
     */
    private boolean stormNpcs(CommandSender sender, String[] args) {
        if (!require(sender, "stormquests.admin.npcs")) {
            return true;
        }
        if (args.length < 2) {
            send(sender, "&eUsage: /stormquests npcs <status|purge|spawnnow>");
            return true;
        }
        return switch (args[1].toLowerCase(Locale.ROOT)) {
            case "status" -> {
                for (String line : plugin.npcBridge().statusLines()) {
                    send(sender, line);
                }
                yield true;
            }
            case "purge" -> {
                int removed = plugin.npcBridge().purgeQuestNpcs();
                int runtime = plugin.runtime().cleanupAll();
                send(sender, "&aPurged " + removed + " StormQuests NPC(s) and cleaned " + runtime + " quest runtime record(s).");
                yield true;
            }
            case "spawnnow" -> {
                int spawned = plugin.npcBridge().scanAndSpawnNow();
                send(sender, "&aQuest NPC scan complete. Spawned or refreshed " + spawned + " NPC(s).");
                yield true;
            }
            default -> {
                send(sender, "&eUsage: /stormquests npcs <status|purge|spawnnow>");
                yield true;
            }
        };
    }

    /**
     * Removes quest NPCs first and then spawns again, so the reported spawn count covers NPCs
     * recreated after the purge.
     */
    private boolean stormPremadeNpcs(CommandSender sender) {
        if (!require(sender, "stormquests.admin.premade")) {
            return true;
        }
        int removed = plugin.npcBridge().purgeQuestNpcs();
        int spawned = plugin.npcBridge().scanAndSpawnNow();
        send(sender, "&aLegacy premade quest NPCs cleaned up. Removed " + removed + ", spawned/refreshed " + spawned + ".");
        return true;
    }

    /**
     * The id is normalized and then checked with validId; an invalid id gets the usage line. Any
     * words after the id are joined with single spaces into the display name, and without them the
     * normalized id is used as the display name.
     */
    private boolean stormCreate(CommandSender sender, String[] args) {
        if (!require(sender, "stormquests.admin.editor")) {
            return true;
        }
        if (args.length < 2 || !QuestValidation.validId(QuestValidation.normalizeId(args[1]))) {
            send(sender, "&eUsage: /stormquests create <id> [display name]");
            return true;
        }
        String id = QuestValidation.normalizeId(args[1]);
        // Duplicate ids are rejected here, before createQuest is called.
        if (plugin.service().quest(id).isPresent()) {
            send(sender, "&cA quest with that id already exists.");
            return true;
        }
        QuestDefinition quest = plugin.service().createQuest(sender, id, args.length >= 3 ? join(args, 2) : id);
        send(sender, "&aCreated quest " + quest.id() + ".");
        return true;
    }

    private boolean stormDelete(CommandSender sender, String[] args) {
        if (!require(sender, "stormquests.admin.editor")) {
            return true;
        }
        if (args.length < 2) {
            send(sender, "&eUsage: /stormquests delete <id>");
            return true;
        }
        send(sender, plugin.service().deleteQuest(sender, args[1]) ? "&aQuest deleted." : "&cQuest not found.");
        return true;
    }

    /**
     * Only the normalized form of the new id is validated here; the raw args[2] is what gets
     * passed to cloneQuest.
     */
    private boolean stormClone(CommandSender sender, String[] args) {
        if (!require(sender, "stormquests.admin.editor")) {
            return true;
        }
        if (args.length < 3 || !QuestValidation.validId(QuestValidation.normalizeId(args[2]))) {
            send(sender, "&eUsage: /stormquests clone <source> <new-id>");
            return true;
        }
        send(sender, plugin.service().cloneQuest(sender, args[1], args[2]).isPresent() ? "&aQuest cloned disabled for review." : "&cClone failed.");
        return true;
    }

    private boolean stormToggle(CommandSender sender, String[] args) {
        if (!require(sender, "stormquests.admin.editor")) {
            return true;
        }
        if (args.length < 2) {
            send(sender, "&eUsage: /stormquests toggle <id>");
            return true;
        }
        // An empty result points the admin to validate, since the service gives no reason for the
        // refusal.
        Optional<QuestDefinition> quest = plugin.service().toggleQuest(sender, args[1]);
        if (quest.isEmpty()) {
            send(sender, "&cToggle failed. Run /stormquests validate " + args[1] + ".");
            return true;
        }
        send(sender, "&aQuest enabled=" + quest.orElseThrow().enabled() + ".");
        return true;
    }

    /**
     * An empty issue list means the quest is valid; otherwise each issue is printed on its own red
     * line.
     */
    private boolean stormValidate(CommandSender sender, String[] args) {
        if (!require(sender, "stormquests.admin.editor")) {
            return true;
        }
        if (args.length < 2) {
            send(sender, "&eUsage: /stormquests validate <id>");
            return true;
        }
        List<String> issues = plugin.service().validateQuest(args[1]);
        if (issues.isEmpty()) {
            send(sender, "&aQuest is valid.");
        } else {
            issues.forEach(issue -> send(sender, "&c" + issue));
        }
        return true;
    }

    /**
     * Arguments are quest, type, target and amount. The amount is parsed as a double and must be
     * strictly positive, so 0 and negative values are rejected before the service is called.
     */
    private boolean stormAddObjective(CommandSender sender, String[] args) {
        if (!require(sender, "stormquests.admin.editor")) {
            return true;
        }
        if (args.length < 5) {
            send(sender, "&eUsage: /stormquests addobjective <quest> <type> <target> <amount>");
            return true;
        }
        Optional<ObjectiveType> type = ObjectiveType.parse(args[2]);
        Optional<Double> amount = parseDouble(args[4]);
        if (type.isEmpty() || amount.isEmpty() || amount.orElseThrow() <= 0.0D) {
            send(sender, "&cInvalid objective type or amount.");
            return true;
        }
        Optional<QuestDefinition> quest = plugin.service().addObjective(sender, args[1], type.orElseThrow(), args[3], amount.orElseThrow());
        send(sender, quest.isPresent() ? "&aObjective added. Quest disabled until validation." : "&cQuest not found.");
        return true;
    }

    /**
     * Everything from args[2] onward is joined into one command string, so reward commands can
     * contain spaces.
     */
    private boolean stormAddCommand(CommandSender sender, String[] args) {
        if (!require(sender, "stormquests.admin.editor")) {
            return true;
        }
        if (args.length < 3) {
            send(sender, "&eUsage: /stormquests addcommand <quest> <command>");
            return true;
        }
        Optional<QuestDefinition> quest = plugin.service().addRewardCommand(sender, args[1], join(args, 2));
        send(sender, quest.isPresent() ? "&aReward command added. Quest disabled until validation." : "&cQuest not found or command is blocked.");
        return true;
    }

    /**
     * Sends the no-permission message on failure and returns false; callers then return true so
     * that Bukkit's usage text is not shown as well.
     */
    private boolean require(CommandSender sender, String permission) {
        if (plugin.service().hasPermission(sender, permission)) {
            return true;
        }
        send(sender, plugin.settings().messages().noPermission());
        return false;
    }

    private void playerOnly(CommandSender sender) {
        send(sender, plugin.settings().messages().playerOnly());
    }

    /**
     * The configured prefix is joined to the raw text before formatting, so the prefix and the
     * message are parsed together as one string.
     */
    private void send(CommandSender sender, String message) {
        sender.sendMessage(MessageFormatter.component(plugin.settings().messages().prefix() + message));
    }

    /**
     * For a prebuilt component, only the prefix is formatted, and the component is appended to it
     * unchanged.
     */
    private void send(CommandSender sender, Component component) {
        sender.sendMessage(MessageFormatter.component(plugin.settings().messages().prefix()).append(component));
    }

    /**
     * Builds a one-line reward preview from the service's rewardPreview, which gets null instead
     * of a player for the console. Zero or blank reward kinds are left out. For example, 5 points
     * and 120 minor money units at multiplier 1.5 give "5 quest point(s), 120 money minor unit(s)
     * &8(scaled x1.5)".
     */
    private String rewardSummary(QuestDefinition quest, CommandSender sender) {
        QuestRewardPreview preview = plugin.service().rewardPreview(sender instanceof Player player ? player : null, quest);
        List<String> parts = new ArrayList<>();
        if (preview.questPoints() > 0) {
            parts.add(preview.questPoints() + " quest point(s)");
        }
        if (preview.moneyMinor() > 0L) {
            parts.add(preview.moneyMinor() + " money minor unit(s)" + scalingSuffix(preview.moneyMultiplier()));
        }
        if (preview.mmoXp() > 0.0D) {
            // If the preview's skill name does not parse as an MmoSkill, the generic "StormMMO"
            // label is used instead.
            String skill = MmoSkill.parse(preview.mmoSkill())
                    .map(value -> value.displayName() + " ")
                    .orElse("StormMMO ");
            parts.add(trim(preview.mmoXp()) + " " + skill + "XP" + scalingSuffix(preview.mmoXpMultiplier()));
        }
        if (!preview.alignmentAction().isBlank()) {
            parts.add("Alignments " + preview.alignmentAction());
        }
        if (preview.commandRewardCount() > 0) {
            parts.add(preview.commandRewardCount() + " command reward(s)");
        }
        return parts.isEmpty() ? "&7Rewards: &fnone" : "&7Rewards: &f" + String.join(", ", parts);
    }

    /**
     * Adds a suffix only for multipliers clearly above 1; the 1.0001 threshold keeps values within
     * rounding error of 1 from showing. For example, 1.0 shows nothing, 1.25 shows " &8(scaled
     * x1.25)", and values below 1 show nothing.
     */
    private String scalingSuffix(double multiplier) {
        return multiplier > 1.0001D ? " &8(scaled x" + trim(multiplier) + ")" : "";
    }

    /**
     * Lists prerequisite quests by display name, falling back to the raw id when a quest is
     * unknown. Skill levels are listed as "Skill level", falling back to the raw key when the
     * skill name does not parse.
     */
    private String requirementSummary(QuestDefinition quest) {
        List<String> parts = new ArrayList<>();
        for (String requiredQuest : quest.requiredCompletedQuests()) {
            parts.add("Complete " + plugin.service().quest(requiredQuest).map(QuestDefinition::displayName).orElse(requiredQuest));
        }
        for (Map.Entry<String, Integer> requirement : quest.mmoSkillRequirements().entrySet()) {
            String skill = MmoSkill.parse(requirement.getKey()).map(MmoSkill::displayName).orElse(requirement.getKey());
            parts.add(skill + " " + requirement.getValue());
        }
        return "&7Requires: &f" + String.join(", ", parts);
    }

    /**
     * Sorts by ascending sortOrder of the player's availability status, then by id for a stable
     * order among quests with the same status. Status is looked up through the service each time
     * two quests are compared.
     */
    private Comparator<QuestDefinition> availabilityComparator(Player player) {
        return Comparator.<QuestDefinition>comparingInt(quest -> plugin.service().questAvailability(player, quest).status().sortOrder())
                .thenComparing(QuestDefinition::id);
    }

    /**
     * Reads a page number at the given position. A missing or non-numeric value gives page 1, and
     * zero or negative numbers are raised to 1.
     */
    private int page(String[] args, int offset) {
        if (args.length <= offset) {
            return 1;
        }
        return parseInt(args[offset]).map(value -> Math.max(1, value)).orElse(1);
    }

    /**
     * Rounds up and never returns less than 1, so an empty list still reads "page 1/1". For
     * example, 20 items at 8 per page give 3 pages.
     */
    private int pages(int size) {
        return Math.max(1, (int) Math.ceil(size / (double) PAGE_SIZE));
    }

    private <T> List<T> pageItems(List<T> values, int page) {
        // The multiplication is done in long so that a huge requested page cannot overflow int,
        // and the result is clamped to the list size. For example, 20 items on page 3 give indices
        // 16 to 20, while page 5 gives 20 to 20, an empty view.
        int from = (int) Math.min(values.size(), Math.max(0, page - 1) * (long) PAGE_SIZE);
        int to = Math.min(values.size(), from + PAGE_SIZE);
        // subList returns a view backed by the list, which is safe here because the caller only
        // reads it while printing.
        return values.subList(from, to);
    }

    /**
     * Returns empty when the text is not a valid int, including values outside the int range.
     */
    private Optional<Integer> parseInt(String raw) {
        try {
            return Optional.of(Integer.parseInt(raw));
        } catch (NumberFormatException exception) {
            return Optional.empty();
        }
    }

    private Optional<Double> parseDouble(String raw) {
        try {
            return Optional.of(Double.parseDouble(raw));
        } catch (NumberFormatException exception) {
            return Optional.empty();
        }
    }

    /**
     * Whole-number doubles print without a fractional part, and others use Double.toString. For
     * example, 3.0 prints "3" and 2.5 prints "2.5".
     */
    private static String trim(double value) {
        if (value == Math.rint(value)) {
            return Long.toString((long) value);
        }
        return Double.toString(value);
    }

    /**
     * Joins args from startIndex to the end with single spaces, and returns an empty string when
     * startIndex is past the last argument.
     */
    private static String join(String[] args, int startIndex) {
        StringBuilder builder = new StringBuilder();
        for (int index = startIndex; index < args.length; index++) {
            if (!builder.isEmpty()) {
                builder.append(' ');
            }
            builder.append(args[index]);
        }
        return builder.toString();
    }

    /**
     * Matches the last typed argument as a case-insensitive prefix, but returns the options in
     * their original case. For example, "AC" matches "accept".
     */
    private static List<String> complete(String[] args, List<String> options) {
        String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
        return options.stream()
                .filter(option -> option.toLowerCase(Locale.ROOT).startsWith(prefix))
                .toList();
    }
}
