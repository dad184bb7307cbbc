/*
 * Routes three Bukkit commands to handlers that check permissions, read positional arguments, call
 * plugin.service() and answer with coloured chat components. onCommand and onTabComplete pick a
 * branch by the command's registered name: "politics" goes to the player views, "mayor" goes to
 * mayor actions, and any other name goes to the admin branch. When a village argument is left out,
 * the player and mayor handlers pass a blank id to resolveVillage, which uses the player's current
 * or nearest village. The admin handlers that change state also pass through requireEnabled, which
 * reads the enabled flag from settings on each call. Every dispatch path returns true, so problems
 * reach the sender as red messages instead of Bukkit's usage text.
 */
package dev.thunder.minecraftplugins.villagepolitics;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * One instance serves as both executor and tab completer. Its only state is the plugin reference,
 * and settings and service are fetched through it on every use rather than cached here.
 */
public final class VillagePoliticsCommand implements CommandExecutor, TabCompleter {
    /**
     * Gates /politics and its completions. Without it, every player subcommand and every
     * suggestion is refused.
     */
    private static final String PLAYER_PERMISSION = "villagepolitics.politics";
    /**
     * Gates /mayor and its completions. It is checked before the player-only test, so a console
     * without it is told it lacks permission rather than that it must be a player.
     */
    private static final String MAYOR_PERMISSION = "villagepolitics.mayor";
    /**
     * Gates the admin command as a whole. Each admin subcommand then checks its own node below, so
     * a sender needs both this node and the specific one.
     */
    private static final String ADMIN_COMMAND_PERMISSION = "villagepolitics.admin.command";
    private static final String STATUS_PERMISSION = "villagepolitics.admin.status";
    /**
     * Shared by the villages listing and inspect, since both only read village data.
     */
    private static final String INSPECT_PERMISSION = "villagepolitics.admin.inspect";
    private static final String RELATION_PERMISSION = "villagepolitics.admin.relation";
    private static final String REPUTATION_PERMISSION = "villagepolitics.admin.reputation";
    private static final String EVENT_PERMISSION = "villagepolitics.admin.event";
    private static final String TREASURY_PERMISSION = "villagepolitics.admin.treasury";
    /**
     * Covers both pause and resume, because the two share one handler.
     */
    private static final String PAUSE_PERMISSION = "villagepolitics.admin.pause";
    private static final String SAVE_PERMISSION = "villagepolitics.admin.save";
    private static final String BACKUP_PERMISSION = "villagepolitics.admin.backup";
    private static final String RELOAD_PERMISSION = "villagepolitics.admin.reload";
    private static final String ADMIN_MAYOR_PERMISSION = "villagepolitics.admin.mayor";

    /**
     * Source of settings(), service(), gui(), plugin metadata and the reload entry point.
     */
    private final VillagePoliticsPlugin plugin;

    public VillagePoliticsCommand(VillagePoliticsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Dispatches on command.getName() rather than the typed label, so aliases still reach the
     * right branch. The comparison ignores case.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
            @NotNull String[] args) {
        if (command.getName().equalsIgnoreCase("politics")) {
            return playerCommand(sender, label, args);
        }
        if (command.getName().equalsIgnoreCase("mayor")) {
            return mayorCommand(sender, label, args);
        }
        return adminCommand(sender, label, args);
    }

    /**
     * Mirrors onCommand's routing, so each branch's suggestions are gated by the same permission
     * as its execution.
     */
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
            @NotNull String alias, @NotNull String[] args) {
        if (command.getName().equalsIgnoreCase("politics")) {
            return playerCompletions(sender, args);
        }
        if (command.getName().equalsIgnoreCase("mayor")) {
            return mayorCompletions(sender, args);
        }
        return adminCompletions(sender, args);
    }

    /**
     * With no arguments the subcommand defaults to "gui". The optional second argument is a
     * village id, and a missing one becomes "", which resolveVillage treats as "use where the
     * player stands".
     */
    private boolean playerCommand(CommandSender sender, String label, String[] args) {
        if (!has(sender, PLAYER_PERMISSION)) {
            send(sender, plugin.settings().messages().noPermission(), NamedTextColor.RED);
            return true;
        }
        // Lowercasing with Locale.ROOT keeps matching stable under locales whose case rules
        // differ, for example a Turkish dotless i.
        String subcommand = args.length == 0 ? "gui" : args[0].toLowerCase(Locale.ROOT);
        switch (subcommand) {
            case "gui" -> openPlayerGui(sender);
            case "nearby" -> playerNearby(sender);
            // An absent village argument is passed as an empty string rather than null. The
            // downstream checks use isBlank.
            case "reputation" -> playerReputation(sender, args.length > 1 ? args[1] : "");
            case "relations" -> playerRelations(sender, args.length > 1 ? args[1] : "");
            case "events" -> playerEvents(sender, args.length > 1 ? args[1] : "");
            case "mayor" -> playerMayorSummary(sender, args.length > 1 ? args[1] : "");
            case "elections" -> playerElectionSummary(sender, args.length > 1 ? args[1] : "");
            // The usage line is rebuilt from the label the sender typed, so it echoes an alias if
            // one was used.
            default -> send(sender, "Usage: /" + label + " [gui|nearby|reputation|relations|events|mayor|elections]",
                    NamedTextColor.RED);
        }
        return true;
    }

    /**
     * Console senders cannot hold a GUI, so they get the player-only message instead.
     */
    private void openPlayerGui(CommandSender sender) {
        if (sender instanceof Player player) {
            plugin.gui().openMain(player);
            return;
        }
        send(sender, plugin.settings().messages().playerOnly(), NamedTextColor.RED);
    }

    /**
     * Every subcommand receives the full args array, so args[0] is the subcommand word and its own
     * parameters begin at args[1].
     */
    private boolean adminCommand(CommandSender sender, String label, String[] args) {
        if (!has(sender, ADMIN_COMMAND_PERMISSION)) {
            send(sender, plugin.settings().messages().noPermission(), NamedTextColor.RED);
            return true;
        }
        // A bare command prints the usage list rather than defaulting to a subcommand as the
        // player and mayor branches do.
        if (args.length == 0) {
            send(sender, "Usage: /" + label
                    + " status|villages|inspect|relation|reputation|event|treasury|mayor|pause|resume|save|backup|reload",
                    NamedTextColor.RED);
            return true;
        }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "status" -> status(sender);
            case "villages" -> villages(sender);
            case "inspect" -> inspect(sender, args);
            case "relation" -> relation(sender, args);
            case "reputation" -> reputation(sender, args);
            case "event" -> event(sender, args);
            case "treasury" -> treasury(sender, args);
            case "mayor" -> adminMayor(sender, args);
            // Pause and resume share one method. The boolean chooses the direction and also the
            // wording of its messages.
            case "pause" -> pause(sender, args, true);
            case "resume" -> pause(sender, args, false);
            case "save" -> save(sender);
            case "backup" -> backup(sender);
            case "reload" -> reload(sender);
            default -> send(sender, "Unknown VillagePolitics subcommand.", NamedTextColor.RED);
        }
        return true;
    }

    /**
     * Uses the service's current-or-nearest lookup directly, and prints the full village summary
     * when one is found.
     */
    private void playerNearby(CommandSender sender) {
        if (sender instanceof Player player) {
            Optional<PoliticsVillageView> village = plugin.service().currentOrNearestVillage(player);
            if (village.isEmpty()) {
                send(sender, "No remembered village is nearby.", NamedTextColor.YELLOW);
                return;
            }
            sendVillageSummary(sender, village.orElseThrow());
            return;
        }
        send(sender, plugin.settings().messages().playerOnly(), NamedTextColor.RED);
    }

    /**
     * Reputation is looked up by the player's UUID together with the current name, and then
     * reported with the tier's display name.
     */
    private void playerReputation(CommandSender sender, String villageId) {
        if (sender instanceof Player player) {
            Optional<PoliticsVillageView> village = resolveVillage(player, villageId);
            if (village.isEmpty()) {
                send(sender, plugin.settings().messages().villageNotFound(), NamedTextColor.RED);
                return;
            }
            // The second orElseThrow on the same Optional is safe because emptiness was already
            // ruled out above.
            PlayerReputationView reputation = plugin.service().reputation(player.getUniqueId(), player.getName(),
                    village.orElseThrow().id());
            send(sender, village.orElseThrow().name() + " reputation: " + reputation.score() + " ("
                    + reputation.tier().displayName() + ")", NamedTextColor.AQUA);
            return;
        }
        send(sender, plugin.settings().messages().playerOnly(), NamedTextColor.RED);
    }

    /**
     * The relation list is capped at the player page size from the command settings, not at the
     * admin page size.
     */
    private void playerRelations(CommandSender sender, String villageId) {
        if (sender instanceof Player player) {
            Optional<PoliticsVillageView> village = resolveVillage(player, villageId);
            if (village.isEmpty()) {
                send(sender, plugin.settings().messages().villageNotFound(), NamedTextColor.RED);
                return;
            }
            sendRelations(sender, village.orElseThrow().id(), plugin.settings().commands().playerListPageSize());
            return;
        }
        send(sender, plugin.settings().messages().playerOnly(), NamedTextColor.RED);
    }

    /**
     * Unlike its siblings, this handler also serves console senders. A console must pass an
     * explicit id; when it passes none, the blank string goes straight to service().village.
     */
    private void playerEvents(CommandSender sender, String villageId) {
        Optional<PoliticsVillageView> village;
        // The player's location is consulted only when no id was typed. An explicit id always
        // wins, even for players.
        if (villageId.isBlank() && sender instanceof Player player) {
            village = resolveVillage(player, "");
        } else {
            village = plugin.service().village(villageId);
        }
        if (village.isEmpty()) {
            send(sender, plugin.settings().messages().villageNotFound(), NamedTextColor.RED);
            return;
        }
        // Players see only active events here. The admin event list passes false to include the
        // rest.
        sendEvents(sender, village.orElseThrow().id(), true);
    }

    /**
     * Resolves the village and then delegates to the shared mayor-office printout that admins also
     * use.
     */
    private void playerMayorSummary(CommandSender sender, String villageId) {
        if (sender instanceof Player player) {
            Optional<PoliticsVillageView> village = resolveVillage(player, villageId);
            if (village.isEmpty()) {
                send(sender, plugin.settings().messages().villageNotFound(), NamedTextColor.RED);
                return;
            }
            sendMayorSummary(sender, village.orElseThrow().id());
            return;
        }
        send(sender, plugin.settings().messages().playerOnly(), NamedTextColor.RED);
    }

    /**
     * Same resolution path as the mayor summary, but it prints the active election and vote
     * tallies instead.
     */
    private void playerElectionSummary(CommandSender sender, String villageId) {
        if (sender instanceof Player player) {
            Optional<PoliticsVillageView> village = resolveVillage(player, villageId);
            if (village.isEmpty()) {
                send(sender, plugin.settings().messages().villageNotFound(), NamedTextColor.RED);
                return;
            }
            sendElectionSummary(sender, village.orElseThrow().id());
            return;
        }
        send(sender, plugin.settings().messages().playerOnly(), NamedTextColor.RED);
    }

    /**
     * The permission check comes first, so an unauthorised console sees noPermission rather than
     * playerOnly. Every subcommand below receives a Player, never a bare sender.
     */
    private boolean mayorCommand(CommandSender sender, String label, String[] args) {
        if (!has(sender, MAYOR_PERMISSION)) {
            send(sender, plugin.settings().messages().noPermission(), NamedTextColor.RED);
            return true;
        }
        // Mayor actions need the acting player's identity, so everything past this point is
        // limited to players.
        if (sender instanceof Player player) {
            String subcommand = args.length == 0 ? "gui" : args[0].toLowerCase(Locale.ROOT);
            switch (subcommand) {
                case "gui" -> plugin.gui().openMain(player);
                case "status" -> mayorStatus(player, args);
                case "nominate" -> mayorNominate(player, args);
                case "vote" -> mayorVote(player, args);
                case "policies" -> mayorPolicies(player, args);
                case "notice" -> mayorNotice(player, args);
                case "budget" -> mayorBudget(player, args);
                case "build" -> mayorBuild(player, args);
                case "trust" -> mayorTrust(player, args);
                case "rentals" -> mayorRentals(player, args);
                case "trade" -> mayorTrade(player, args);
                case "abdicate" -> mayorAbdicate(player, args);
                case "recall" -> mayorRecall(player, args);
                default -> send(sender, "Usage: /" + label
                        + " gui|status|nominate|vote|policies|notice|budget|build|trust|rentals|trade|abdicate|recall",
                        NamedTextColor.RED);
            }
            return true;
        }
        send(sender, plugin.settings().messages().playerOnly(), NamedTextColor.RED);
        return true;
    }

    /**
     * Prints the mayor office and then the election, both for the same resolved village id.
     */
    private void mayorStatus(Player player, String[] args) {
        Optional<PoliticsVillageView> village = resolveVillage(player, args.length > 1 ? args[1] : "");
        if (village.isEmpty()) {
            send(player, plugin.settings().messages().villageNotFound(), NamedTextColor.RED);
            return;
        }
        sendMayorSummary(player, village.orElseThrow().id());
        sendElectionSummary(player, village.orElseThrow().id());
    }

    /**
     * The optional village id is passed through unresolved, so choosing a default village is left
     * to the service.
     */
    private void mayorNominate(Player player, String[] args) {
        ActionResult result = plugin.service().nominate(player, args.length > 1 ? args[1] : "");
        send(player, result.message(), result.success() ? NamedTextColor.GREEN : NamedTextColor.RED);
    }

    /**
     * The candidate comes at args[1] and the optional village at args[2]. The candidate is
     * resolved against the live election before any vote is cast.
     */
    private void mayorVote(Player player, String[] args) {
        if (args.length < 2) {
            send(player, "Usage: /mayor vote <candidate-name-or-uuid> [village]", NamedTextColor.RED);
            return;
        }
        // A village is needed first, because candidates are only known through that village's
        // active election.
        Optional<PoliticsVillageView> village = resolveVillage(player, args.length > 2 ? args[2] : "");
        if (village.isEmpty()) {
            send(player, plugin.settings().messages().villageNotFound(), NamedTextColor.RED);
            return;
        }
        Optional<ElectionView> election = plugin.service().activeElection(village.orElseThrow().id());
        // When there is no active election, flatMap yields empty and the sender gets the same
        // "Candidate not found" message as for an unknown name.
        Optional<UUID> candidateId = election.flatMap(value -> resolveCandidate(value, args[1]));
        if (candidateId.isEmpty()) {
            send(player, "Candidate not found. Use /mayor status to list candidates.", NamedTextColor.RED);
            return;
        }
        ActionResult result = plugin.service().vote(player, village.orElseThrow().id(), candidateId.orElseThrow());
        send(player, result.message(), result.success() ? NamedTextColor.GREEN : NamedTextColor.RED);
    }

    /**
     * The positional shape is "policies <policy> <value> [village]". The village sits at index 3,
     * so it is resolved before the argument count is checked, and even a plain listing needs a
     * resolvable village.
     */
    private void mayorPolicies(Player player, String[] args) {
        Optional<PoliticsVillageView> village = resolveVillage(player, args.length > 3 ? args[3] : "");
        if (village.isEmpty()) {
            send(player, plugin.settings().messages().villageNotFound(), NamedTextColor.RED);
            return;
        }
        // With fewer than three arguments nothing is changed; the current policy values are listed
        // instead.
        if (args.length < 3) {
            sendMayorPolicies(player, village.orElseThrow().id());
            return;
        }
        // An unknown policy key stops here, before the service sees anything.
        Optional<MayorPolicy> policy = MayorPolicy.parse(args[1]);
        if (policy.isEmpty()) {
            send(player, "Unknown policy. Use /mayor policies to list policies.", NamedTextColor.RED);
            return;
        }
        ActionResult result = plugin.service().setPolicy(player, village.orElseThrow().id(), policy.orElseThrow(),
                args[2]);
        send(player, result.message(), result.success() ? NamedTextColor.GREEN : NamedTextColor.RED);
    }

    /**
     * Every word after "notice" is joined with single spaces; for example "/mayor notice Market at
     * dawn" stores "Market at dawn". The village is always passed blank, so this command cannot
     * name one.
     */
    private void mayorNotice(Player player, String[] args) {
        if (args.length < 2) {
            send(player, "Usage: /mayor notice <notice text>", NamedTextColor.RED);
            return;
        }
        ActionResult result = plugin.service().setNotice(player, "", joinTail(args, 1, ""));
        send(player, result.message(), result.success() ? NamedTextColor.GREEN : NamedTextColor.RED);
    }

    /**
     * The shape is "budget <action> <amount> [village]", with the village at index 3. Amounts are
     * whole minor units, so "1.50" fails parseLong and shows the usage line.
     */
    private void mayorBudget(Player player, String[] args) {
        Optional<PoliticsVillageView> village = resolveVillage(player, args.length > 3 ? args[3] : "");
        if (village.isEmpty()) {
            send(player, plugin.settings().messages().villageNotFound(), NamedTextColor.RED);
            return;
        }
        // Without both an action and an amount, it lists the action keys and the current budget
        // figures instead of spending.
        if (args.length < 3) {
            send(player, "Actions: " + String.join(", ",
                    Arrays.stream(MayorBudgetAction.values()).map(MayorBudgetAction::key).toList()),
                    NamedTextColor.AQUA);
            sendMayorSummary(player, village.orElseThrow().id());
            return;
        }
        Optional<MayorBudgetAction> action = MayorBudgetAction.parse(args[1]);
        Optional<Long> amount = parseLong(args[2]);
        // Either a bad action or a bad amount gives the same usage message; the two are not told
        // apart.
        if (action.isEmpty() || amount.isEmpty()) {
            send(player, "Usage: /mayor budget <action> <minor-amount> [village]", NamedTextColor.RED);
            return;
        }
        ActionResult result = plugin.service().spendTreasury(player, village.orElseThrow().id(), action.orElseThrow(),
                amount.orElseThrow());
        send(player, result.message(), result.success() ? NamedTextColor.GREEN : NamedTextColor.RED);
    }

    /**
     * The build kind at args[1] and the value at args[2] go to the service as raw strings, and the
     * service also resolves the village, which may be blank.
     */
    private void mayorBuild(Player player, String[] args) {
        if (args.length < 2) {
            send(player, "Usage: /mayor build housing|profession|template [value] [village]", NamedTextColor.RED);
            return;
        }
        String value = args.length > 2 ? args[2] : "";
        String villageId = args.length > 3 ? args[3] : "";
        ActionResult result = plugin.service().requestBuild(player, villageId, args[1], value);
        send(player, result.message(), result.success() ? NamedTextColor.GREEN : NamedTextColor.RED);
    }

    /**
     * args[1] is the other village and args[2] the stance. The acting village, if given, is at
     * args[3], and a blank value is passed when it is absent.
     */
    private void mayorTrust(Player player, String[] args) {
        if (args.length < 3) {
            send(player, "Usage: /mayor trust <other-village> trusted|neutral|avoided [village]", NamedTextColor.RED);
            return;
        }
        // The stance is parsed before the service is called, so a typo never reaches setTrust.
        Optional<VillageTrustStance> stance = VillageTrustStance.parse(args[2]);
        if (stance.isEmpty()) {
            send(player, "Trust must be trusted, neutral, or avoided.", NamedTextColor.RED);
            return;
        }
        ActionResult result = plugin.service()
                .setTrust(player, args.length > 3 ? args[3] : "", args[1], stance.orElseThrow());
        send(player, result.message(), result.success() ? NamedTextColor.GREEN : NamedTextColor.RED);
    }

    /**
     * With no action it reports the current rental state and hotel id of the player's current or
     * nearest village.
     */
    private void mayorRentals(Player player, String[] args) {
        if (args.length < 2) {
            Optional<PoliticsVillageView> village = resolveVillage(player, "");
            if (village.isEmpty()) {
                send(player, plugin.settings().messages().villageNotFound(), NamedTextColor.RED);
                return;
            }
            send(player, "Rentals: " + (village.orElseThrow().rentalsEnabled() ? "enabled" : "disabled")
                    + ", hotel=" + plugin.service().hotelId(village.orElseThrow().id()), NamedTextColor.AQUA);
            return;
        }
        // "on" and "enable" are synonyms, as are "off" and "disable", and the match ignores case.
        // "sync" returns early and never reads the rent or lease values.
        boolean enabled;
        if (args[1].equalsIgnoreCase("on") || args[1].equalsIgnoreCase("enable")) {
            enabled = true;
        } else if (args[1].equalsIgnoreCase("off") || args[1].equalsIgnoreCase("disable")) {
            enabled = false;
        } else if (args[1].equalsIgnoreCase("sync")) {
            // For sync the village is at args[2]. For on and off it is at args[4], after rent and
            // lease.
            Optional<PoliticsVillageView> village = resolveVillage(player, args.length > 2 ? args[2] : "");
            if (village.isEmpty()) {
                send(player, plugin.settings().messages().villageNotFound(), NamedTextColor.RED);
                return;
            }
            ActionResult result = plugin.service().syncVillageBeds(village.orElseThrow().id());
            send(player, result.message(), result.success() ? NamedTextColor.GREEN : NamedTextColor.RED);
            return;
        } else {
            send(player, "Usage: /mayor rentals on|off|sync [rent-minor] [lease-minor] [village]", NamedTextColor.RED);
            return;
        }
        // Missing rent or lease arguments fall back to the configured hotel defaults.
        Optional<Long> rent = args.length > 2 ? parseLong(args[2]) : Optional.of(plugin.settings().hotels().defaultRentMinor());
        Optional<Long> lease = args.length > 3 ? parseLong(args[3]) : Optional.of(plugin.settings().hotels().defaultLeaseMinor());
        if (rent.isEmpty() || lease.isEmpty()) {
            send(player, "Rent and lease must be minor-unit amounts.", NamedTextColor.RED);
            return;
        }
        // The village is resolved by configureRentals itself. A blank id is passed unless a fifth
        // argument was given.
        ActionResult result = plugin.service().configureRentals(player, args.length > 4 ? args[4] : "",
                enabled, rent.orElseThrow(), lease.orElseThrow());
        send(player, result.message(), result.success() ? NamedTextColor.GREEN : NamedTextColor.RED);
    }

    /**
     * The shape is "trade <source> <destination> <group> <amount> [price]". The amount is an int,
     * while the price is a long in minor units that falls back to the trade default when omitted.
     */
    private void mayorTrade(Player player, String[] args) {
        if (args.length < 5) {
            send(player, "Usage: /mayor trade <source-village> <destination-village> <material-group> <amount> [price-minor]", NamedTextColor.RED);
            return;
        }
        // An amount outside the int range fails parseInt, so it is reported as not being a number.
        Optional<Integer> amount = parseInt(args[4]);
        Optional<Long> price = args.length > 5 ? parseLong(args[5])
                : Optional.of(plugin.settings().trade().defaultPriceMinor());
        if (amount.isEmpty() || price.isEmpty()) {
            send(player, "Trade amount and price must be numbers.", NamedTextColor.RED);
            return;
        }
        ActionResult result = plugin.service().createTradeRoute(player, args[1], args[2], args[3],
                amount.orElseThrow(), price.orElseThrow());
        send(player, result.message(), result.success() ? NamedTextColor.GREEN : NamedTextColor.RED);
    }

    /**
     * Abdicate and recall both pass an optional village id straight to the service and echo its
     * ActionResult.
     */
    private void mayorAbdicate(Player player, String[] args) {
        ActionResult result = plugin.service().abdicate(player, args.length > 1 ? args[1] : "");
        send(player, result.message(), result.success() ? NamedTextColor.GREEN : NamedTextColor.RED);
    }

    private void mayorRecall(Player player, String[] args) {
        ActionResult result = plugin.service().signRecall(player, args.length > 1 ? args[1] : "");
        send(player, result.message(), result.success() ? NamedTextColor.GREEN : NamedTextColor.RED);
    }

    /**
     * "missing" means an integration is enabled in settings but not available at runtime, and
     * "off" means it is disabled. The storage line turns red whenever storageHealthy() is false.
     */
    private void status(CommandSender sender) {
        if (!has(sender, STATUS_PERMISSION)) {
            send(sender, plugin.settings().messages().noPermission(), NamedTextColor.RED);
            return;
        }
        send(sender, "VillagePolitics " + plugin.getPluginMeta().getVersion(), NamedTextColor.GOLD);
        send(sender, "State: " + (plugin.settings().enabled() ? "enabled" : "disabled")
                + ", economy: " + (plugin.settings().economy().enabled() ? "enabled" : "disabled"),
                NamedTextColor.GRAY);
        // The event count comes from activeEvents with a blank village id, the same call
        // sendEvents makes for an empty filter.
        send(sender, "Villages: " + plugin.service().villages().size()
                + ", active events: " + plugin.service().activeEvents("").size(), NamedTextColor.GRAY);
        send(sender, "Storage: " + plugin.service().storageDescription(),
                plugin.service().storageHealthy() ? NamedTextColor.GREEN : NamedTextColor.RED);
        // The issue line is printed only when the service reports a non-blank issue.
        if (!plugin.service().storageIssue().isBlank()) {
            send(sender, "Storage issue: " + plugin.service().storageIssue(), NamedTextColor.RED);
        }
        // The statuses are joined with ", ", and an empty list gives "none". For example A
        // available and B enabled but unavailable gives "A=on, B=missing".
        String integrations = plugin.service().integrations().statuses().stream()
                .map(status -> status.name() + "=" + (status.available() ? "on" : (status.enabled() ? "missing" : "off")))
                .reduce((first, second) -> first + ", " + second)
                .orElse("none");
        send(sender, "Integrations: " + integrations, NamedTextColor.GRAY);
    }

    /**
     * Uses the inspect permission, since listing reads the same data as inspect.
     */
    private void villages(CommandSender sender) {
        if (!has(sender, INSPECT_PERMISSION)) {
            send(sender, plugin.settings().messages().noPermission(), NamedTextColor.RED);
            return;
        }
        Collection<PoliticsVillageView> villages = plugin.service().villages();
        if (villages.isEmpty()) {
            send(sender, "No VillageMemory villages are known yet.", NamedTextColor.YELLOW);
            return;
        }
        send(sender, "VillagePolitics villages:", NamedTextColor.GOLD);
        // Only the first adminListPageSize villages in the collection's iteration order are
        // printed. There is no page argument to reach later ones.
        villages.stream().limit(plugin.settings().commands().adminListPageSize())
                .forEach(village -> send(sender, village.id() + " - " + village.name()
                        + " (" + village.worldName() + ")", NamedTextColor.GRAY));
    }

    /**
     * Without an id, a player inspects their current or nearest village, while a console must give
     * one. Relations are capped at four lines and events are limited to active ones.
     */
    private void inspect(CommandSender sender, String[] args) {
        if (!has(sender, INSPECT_PERMISSION)) {
            send(sender, plugin.settings().messages().noPermission(), NamedTextColor.RED);
            return;
        }
        Optional<PoliticsVillageView> village;
        if (args.length > 1) {
            village = plugin.service().village(args[1]);
        } else if (sender instanceof Player player) {
            village = plugin.service().currentOrNearestVillage(player);
        } else {
            send(sender, "Usage: /villagepolitics inspect <village-id>", NamedTextColor.RED);
            return;
        }
        if (village.isEmpty()) {
            send(sender, plugin.settings().messages().villageNotFound(), NamedTextColor.RED);
            return;
        }
        sendVillageSummary(sender, village.orElseThrow());
        sendRelations(sender, village.orElseThrow().id(), 4);
        sendEvents(sender, village.orElseThrow().id(), true);
    }

    /**
     * Three arguments read a relationship and four or more write one. Only the write path requires
     * the plugin to be enabled.
     */
    private void relation(CommandSender sender, String[] args) {
        if (!has(sender, RELATION_PERMISSION)) {
            send(sender, plugin.settings().messages().noPermission(), NamedTextColor.RED);
            return;
        }
        if (args.length < 3) {
            send(sender, "Usage: /villagepolitics relation <first-village> <second-village> [score|tier] [reason]",
                    NamedTextColor.RED);
            return;
        }
        // The read path returns the view directly, with no Optional, so an unknown pair is not
        // reported as an error here.
        if (args.length == 3) {
            VillageRelationshipView relation = plugin.service().relationship(args[1], args[2]);
            send(sender, relation.firstVillageId() + " <-> " + relation.secondVillageId()
                    + ": " + relation.score() + " (" + relation.tier().displayName() + ")",
                    NamedTextColor.AQUA);
            return;
        }
        if (!requireEnabled(sender)) {
            return;
        }
        // A number is taken as the score. Otherwise a tier name is turned into that tier's default
        // score.
        Optional<Integer> score = parseRelationScore(args[3]);
        if (score.isEmpty()) {
            send(sender, "Relation value must be a number or one of ally/friendly/neutral/tense/rival/war.",
                    NamedTextColor.RED);
            return;
        }
        // The reason is every word from index 4 on, or "admin" when none is given. A false result
        // from the service is reported as a village id problem.
        if (plugin.service().setRelationship(args[1], args[2], score.orElseThrow(), joinTail(args, 4, "admin"))) {
            send(sender, "Relationship updated.", NamedTextColor.GREEN);
        } else {
            send(sender, "Could not update relationship. Check village IDs.", NamedTextColor.RED);
        }
    }

    /**
     * The player is resolved first, by exact online name or else by UUID. An offline player given
     * by UUID is then named with the UUID string.
     */
    private void reputation(CommandSender sender, String[] args) {
        if (!has(sender, REPUTATION_PERMISSION)) {
            send(sender, plugin.settings().messages().noPermission(), NamedTextColor.RED);
            return;
        }
        if (args.length < 3) {
            send(sender, "Usage: /villagepolitics reputation <player|uuid> <village> [set|add] <score> [reason]",
                    NamedTextColor.RED);
            return;
        }
        Optional<PlayerSelector> selector = resolvePlayer(args[1]);
        if (selector.isEmpty()) {
            send(sender, "Player must be online or specified by UUID.", NamedTextColor.RED);
            return;
        }
        PlayerSelector player = selector.orElseThrow();
        // Three arguments read the score and skip the enabled check, so reads keep working while
        // the plugin is disabled in config.
        if (args.length == 3) {
            PlayerReputationView reputation = plugin.service().reputation(player.id(), player.name(), args[2]);
            send(sender, player.name() + " reputation with " + args[2] + ": " + reputation.score()
                    + " (" + reputation.tier().displayName() + ")", NamedTextColor.AQUA);
            return;
        }
        if (!requireEnabled(sender)) {
            return;
        }
        // Writing needs both a mode word and a score. Anything else re-prints the stricter usage
        // line.
        if (args.length < 5 || (!args[3].equalsIgnoreCase("set") && !args[3].equalsIgnoreCase("add"))) {
            send(sender, "Usage: /villagepolitics reputation <player|uuid> <village> set|add <score> [reason]",
                    NamedTextColor.RED);
            return;
        }
        Optional<Integer> amount = parseInt(args[4]);
        if (amount.isEmpty()) {
            send(sender, "Score must be a whole number.", NamedTextColor.RED);
            return;
        }
        // "add" is turned into an absolute value here. For example a current score of 10 with "add
        // -3" calls setReputation with 7, using int arithmetic.
        int targetScore = args[3].equalsIgnoreCase("add")
                ? plugin.service().reputation(player.id(), player.name(), args[2]).score() + amount.orElseThrow()
                : amount.orElseThrow();
        // The reason is joined from index 5 on, or "admin" by default. A false result is reported
        // as village not found.
        if (plugin.service().setReputation(player.id(), player.name(), args[2], targetScore,
                joinTail(args, 5, "admin"))) {
            send(sender, "Reputation updated.", NamedTextColor.GREEN);
        } else {
            send(sender, plugin.settings().messages().villageNotFound(), NamedTextColor.RED);
        }
    }

    /**
     * Lists and finishing actions share one permission. The list accepts an optional village
     * filter at args[2] and includes inactive events.
     */
    private void event(CommandSender sender, String[] args) {
        if (!has(sender, EVENT_PERMISSION)) {
            send(sender, plugin.settings().messages().noPermission(), NamedTextColor.RED);
            return;
        }
        if (args.length < 2) {
            send(sender, "Usage: /villagepolitics event list|start|complete|cancel|expire|progress",
                    NamedTextColor.RED);
            return;
        }
        switch (args[1].toLowerCase(Locale.ROOT)) {
            // The list path does not call requireEnabled, so listing still works while the plugin
            // is disabled.
            case "list" -> sendEvents(sender, args.length > 2 ? args[2] : "", false);
            case "start" -> startEvent(sender, args);
            case "complete" -> finishEvent(sender, args, PoliticsEventStatus.COMPLETED);
            case "cancel" -> finishEvent(sender, args, PoliticsEventStatus.CANCELLED);
            case "expire" -> finishEvent(sender, args, PoliticsEventStatus.EXPIRED);
            case "progress" -> progressEvent(sender, args);
            default -> send(sender, "Unknown event subcommand.", NamedTextColor.RED);
        }
    }

    /**
     * The type key is at args[2], the village at args[3] and an optional second village at
     * args[4]. An empty Optional from the service is reported as a village id problem.
     */
    private void startEvent(CommandSender sender, String[] args) {
        if (!requireEnabled(sender)) {
            return;
        }
        if (args.length < 4) {
            send(sender, "Usage: /villagepolitics event start <type> <village> [other-village]", NamedTextColor.RED);
            return;
        }
        Optional<PoliticsEventType> type = PoliticsEventType.parse(args[2]);
        if (type.isEmpty()) {
            send(sender, "Unknown event type.", NamedTextColor.RED);
            return;
        }
        Optional<PoliticsEventView> event = plugin.service().startEvent(type.orElseThrow(), args[3],
                args.length > 4 ? args[4] : "", true);
        if (event.isPresent()) {
            send(sender, "Started event " + event.orElseThrow().id() + ".", NamedTextColor.GREEN);
        } else {
            send(sender, "Could not start event. Check village IDs.", NamedTextColor.RED);
        }
    }

    /**
     * One method handles complete, cancel and expire. The status argument sets both the service
     * call and the message wording.
     */
    private void finishEvent(CommandSender sender, String[] args, PoliticsEventStatus status) {
        if (!requireEnabled(sender)) {
            return;
        }
        if (args.length < 3) {
            send(sender, "Usage: /villagepolitics event " + status.name().toLowerCase(Locale.ROOT) + " <event-uuid>",
                    NamedTextColor.RED);
            return;
        }
        Optional<UUID> eventId = parseUuid(args[2]);
        // A malformed UUID and an event the service refuses to finish give the same "Active event
        // not found" reply. The short-circuit means finishEvent runs only for a parsed id.
        if (eventId.isEmpty() || !plugin.service().finishEvent(eventId.orElseThrow(), status)) {
            send(sender, "Active event not found.", NamedTextColor.RED);
            return;
        }
        send(sender, "Event " + status.name().toLowerCase(Locale.ROOT) + ".", NamedTextColor.GREEN);
    }

    /**
     * Progress is credited to the sending player, so this admin action needs a player sender. The
     * amount may be fractional.
     */
    private void progressEvent(CommandSender sender, String[] args) {
        if (!requireEnabled(sender)) {
            return;
        }
        if (!(sender instanceof Player player)) {
            send(sender, plugin.settings().messages().playerOnly(), NamedTextColor.RED);
            return;
        }
        if (args.length < 4) {
            send(sender, "Usage: /villagepolitics event progress <event-uuid> <amount>", NamedTextColor.RED);
            return;
        }
        Optional<UUID> eventId = parseUuid(args[2]);
        Optional<Double> amount = parseDouble(args[3]);
        // A bad id, a bad amount or a refusal from the service all produce one generic failure
        // message.
        if (eventId.isEmpty() || amount.isEmpty()
                || !plugin.service().creditEventProgress(player, eventId.orElseThrow(), amount.orElseThrow())) {
            send(sender, "Could not credit event progress.", NamedTextColor.RED);
            return;
        }
        send(sender, "Event progress credited.", NamedTextColor.GREEN);
    }

    /**
     * Two arguments read the balance and skip the enabled check. Writes take "set" or "add" with a
     * whole number of minor units.
     */
    private void treasury(CommandSender sender, String[] args) {
        if (!has(sender, TREASURY_PERMISSION)) {
            send(sender, plugin.settings().messages().noPermission(), NamedTextColor.RED);
            return;
        }
        if (args.length < 2) {
            send(sender, "Usage: /villagepolitics treasury <village> [set|add] <minor-amount>", NamedTextColor.RED);
            return;
        }
        // The village is looked up up front, so an unknown id is reported before any write is
        // attempted.
        Optional<PoliticsVillageView> village = plugin.service().village(args[1]);
        if (village.isEmpty()) {
            send(sender, plugin.settings().messages().villageNotFound(), NamedTextColor.RED);
            return;
        }
        if (args.length == 2) {
            send(sender, village.orElseThrow().name() + " treasury: "
                            + village.orElseThrow().treasuryMinor() + " minor units.",
                    NamedTextColor.AQUA);
            return;
        }
        if (!requireEnabled(sender)) {
            return;
        }
        if (args.length < 4 || (!args[2].equalsIgnoreCase("set") && !args[2].equalsIgnoreCase("add"))) {
            send(sender, "Usage: /villagepolitics treasury <village> set|add <minor-amount>", NamedTextColor.RED);
            return;
        }
        Optional<Long> amount = parseLong(args[3]);
        if (amount.isEmpty()) {
            send(sender, "Treasury amount must be a whole number.", NamedTextColor.RED);
            return;
        }
        // "set" replaces the balance and "add" passes the signed amount to adjustTreasury. Either
        // one reports success only when the service returns true.
        boolean changed = args[2].equalsIgnoreCase("set")
                ? plugin.service().setTreasury(args[1], amount.orElseThrow())
                : plugin.service().adjustTreasury(args[1], amount.orElseThrow());
        send(sender, changed ? "Treasury updated." : "Treasury update failed.",
                changed ? NamedTextColor.GREEN : NamedTextColor.RED);
    }

    /**
     * Admin mayor actions use args[1] as their own subcommand and args[2] onward as parameters.
     */
    private void adminMayor(CommandSender sender, String[] args) {
        if (!has(sender, ADMIN_MAYOR_PERMISSION)) {
            send(sender, plugin.settings().messages().noPermission(), NamedTextColor.RED);
            return;
        }
        if (args.length < 2) {
            send(sender, "Usage: /villagepolitics mayor status|start|end|recall|set", NamedTextColor.RED);
            return;
        }
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "status" -> adminMayorStatus(sender, args);
            case "start" -> adminMayorStart(sender, args);
            case "end" -> adminMayorEnd(sender, args);
            case "recall" -> adminMayorRecall(sender, args);
            case "set" -> adminMayorSet(sender, args);
            default -> send(sender, "Unknown mayor admin subcommand.", NamedTextColor.RED);
        }
    }

    /**
     * The village id is used raw, without a location fallback, so this also works from the
     * console. It does not require the plugin to be enabled.
     */
    private void adminMayorStatus(CommandSender sender, String[] args) {
        if (args.length < 3) {
            send(sender, "Usage: /villagepolitics mayor status <village>", NamedTextColor.RED);
            return;
        }
        sendMayorSummary(sender, args[2]);
        sendElectionSummary(sender, args[2]);
    }

    /**
     * The reason defaults to "admin-start". An empty result from startElection means no election
     * was created.
     */
    private void adminMayorStart(CommandSender sender, String[] args) {
        if (!requireEnabled(sender)) {
            return;
        }
        if (args.length < 3) {
            send(sender, "Usage: /villagepolitics mayor start <village> [reason]", NamedTextColor.RED);
            return;
        }
        Optional<ElectionView> election = plugin.service().startElection(args[2], joinTail(args, 3, "admin-start"));
        send(sender, election.isPresent() ? "Election started: " + election.orElseThrow().id() : "Could not start election.",
                election.isPresent() ? NamedTextColor.GREEN : NamedTextColor.RED);
    }

    /**
     * This targets an election by UUID, not by village.
     */
    private void adminMayorEnd(CommandSender sender, String[] args) {
        if (!requireEnabled(sender)) {
            return;
        }
        if (args.length < 3) {
            send(sender, "Usage: /villagepolitics mayor end <election-uuid> [complete|cancel] [reason]", NamedTextColor.RED);
            return;
        }
        Optional<UUID> electionId = parseUuid(args[2]);
        if (electionId.isEmpty()) {
            send(sender, "Election id must be a UUID.", NamedTextColor.RED);
            return;
        }
        // Only an explicit "cancel" cancels. A missing or different fourth word completes the
        // election, and the reason is read from index 4 on.
        ElectionPhase phase = args.length > 3 && args[3].equalsIgnoreCase("cancel")
                ? ElectionPhase.CANCELLED : ElectionPhase.COMPLETED;
        Optional<ElectionView> election = plugin.service().endElection(electionId.orElseThrow(), phase,
                joinTail(args, 4, "admin-end"));
        // The reply reports the phase from the returned view, not the one that was requested.
        send(sender, election.isPresent() ? "Election ended as " + election.orElseThrow().phase() + "."
                : "Active election not found.",
                election.isPresent() ? NamedTextColor.GREEN : NamedTextColor.RED);
    }

    /**
     * Succeeds only when the service reports a recall, which the success message describes as also
     * starting a new election.
     */
    private void adminMayorRecall(CommandSender sender, String[] args) {
        if (!requireEnabled(sender)) {
            return;
        }
        if (args.length < 3) {
            send(sender, "Usage: /villagepolitics mayor recall <village> [reason]", NamedTextColor.RED);
            return;
        }
        boolean recalled = plugin.service().forceRecall(args[2], joinTail(args, 3, "admin-recall"));
        send(sender, recalled ? "Mayor recalled and a new election started." : "Village mayor not found.",
                recalled ? NamedTextColor.GREEN : NamedTextColor.RED);
    }

    /**
     * The shape is "mayor set <village> <player> [term-days]", with the player resolved like the
     * reputation command's target.
     */
    private void adminMayorSet(CommandSender sender, String[] args) {
        if (!requireEnabled(sender)) {
            return;
        }
        if (args.length < 4) {
            send(sender, "Usage: /villagepolitics mayor set <village> <player|uuid> [term-days]", NamedTextColor.RED);
            return;
        }
        Optional<PlayerSelector> selector = resolvePlayer(args[3]);
        if (selector.isEmpty()) {
            send(sender, "Player must be online or specified by UUID.", NamedTextColor.RED);
            return;
        }
        // A term that does not parse silently becomes 14 days, and zero or negative values are
        // raised to 1 below. For example "30" gives 30 × 86,400,000 = 2,592,000,000, and "0" gives
        // 86,400,000.
        long termDays = args.length > 4 ? parseLong(args[4]).orElse(14L) : 14L;
        // The term length is passed on in milliseconds.
        boolean changed = plugin.service().setMayor(args[2], selector.orElseThrow().id(),
                selector.orElseThrow().name(), Math.max(1L, termDays) * 24L * 60L * 60L * 1000L, "admin-set");
        send(sender, changed ? "Mayor updated." : "Could not set mayor. Check village ID.",
                changed ? NamedTextColor.GREEN : NamedTextColor.RED);
    }

    /**
     * Checks run in this order: permission, then enabled, then arguments. A disabled plugin
     * therefore refuses before complaining about a missing village.
     */
    private void pause(CommandSender sender, String[] args, boolean paused) {
        if (!has(sender, PAUSE_PERMISSION)) {
            send(sender, plugin.settings().messages().noPermission(), NamedTextColor.RED);
            return;
        }
        if (!requireEnabled(sender)) {
            return;
        }
        if (args.length < 2) {
            send(sender, "Usage: /villagepolitics " + (paused ? "pause" : "resume") + " <village>",
                    NamedTextColor.RED);
            return;
        }
        // A false result from the service is shown as village not found.
        if (plugin.service().pause(args[1], paused)) {
            send(sender, paused ? "Village politics simulation paused." : "Village politics simulation resumed.",
                    NamedTextColor.GREEN);
        } else {
            send(sender, plugin.settings().messages().villageNotFound(), NamedTextColor.RED);
        }
    }

    /**
     * Java evaluates arguments left to right, so save() runs first. The text follows its result,
     * while the colour follows storageHealthy() read afterwards.
     */
    private void save(CommandSender sender) {
        if (!has(sender, SAVE_PERMISSION)) {
            send(sender, plugin.settings().messages().noPermission(), NamedTextColor.RED);
            return;
        }
        send(sender, plugin.service().save() ? "VillagePolitics data saved."
                : "VillagePolitics save failed. Check console.",
                plugin.service().storageHealthy() ? NamedTextColor.GREEN : NamedTextColor.RED);
    }

    /**
     * A null file from the service means the backup failed. Otherwise only the file's name is
     * shown, not its path.
     */
    private void backup(CommandSender sender) {
        if (!has(sender, BACKUP_PERMISSION)) {
            send(sender, plugin.settings().messages().noPermission(), NamedTextColor.RED);
            return;
        }
        File backup = plugin.service().backup();
        send(sender, backup == null ? "VillagePolitics backup failed. Check console."
                : "Backup created: " + backup.getName(), backup == null ? NamedTextColor.RED : NamedTextColor.GREEN);
    }

    /**
     * Success is reported with the reloaded message from settings; a failure points the sender to
     * the console.
     */
    private void reload(CommandSender sender) {
        if (!has(sender, RELOAD_PERMISSION)) {
            send(sender, plugin.settings().messages().noPermission(), NamedTextColor.RED);
            return;
        }
        if (plugin.reloadVillagePolitics()) {
            send(sender, plugin.settings().messages().reloaded(), NamedTextColor.GREEN);
        } else {
            send(sender, "VillagePolitics reload failed. Check console.", NamedTextColor.RED);
        }
    }

    /**
     * The bank part is left out when the bank name is blank. The notice line appears only when it
     * is non-blank, and a blank mayor name prints "none".
     */
    private void sendVillageSummary(CommandSender sender, PoliticsVillageView village) {
        send(sender, village.name() + " (" + village.id() + ")", NamedTextColor.GOLD);
        send(sender, "Influence " + village.influence() + ", security " + village.security()
                + ", wealth " + village.wealth() + ", unrest " + village.unrest()
                + ", wariness " + village.wariness(), NamedTextColor.GRAY);
        send(sender, "Treasury " + village.treasuryMinor()
                        + (village.bankName().isBlank() ? "" : ", bank " + village.bankName())
                        + ", rentals " + (village.rentalsEnabled() ? "enabled" : "disabled")
                        + ", paused " + village.paused() + ", VillageMemory paused "
                        + village.memoryPaused(),
                NamedTextColor.GRAY);
        if (!village.notice().isBlank()) {
            send(sender, "Notice: " + village.notice(), NamedTextColor.AQUA);
        }
        send(sender, "Mayor: " + (village.mayorName().isBlank() ? "none" : village.mayorName()),
                NamedTextColor.GRAY);
    }

    /**
     * Both the village view and the mayor view must exist, and a missing either one gives the same
     * not-found message. termEndMillis is printed as a raw number, not a formatted date.
     */
    private void sendMayorSummary(CommandSender sender, String villageId) {
        Optional<PoliticsVillageView> village = plugin.service().village(villageId);
        Optional<MayorView> mayor = plugin.service().mayor(villageId);
        if (village.isEmpty() || mayor.isEmpty()) {
            send(sender, plugin.settings().messages().villageNotFound(), NamedTextColor.RED);
            return;
        }
        MayorView view = mayor.orElseThrow();
        send(sender, village.orElseThrow().name() + " mayor office", NamedTextColor.GOLD);
        if (view.hasMayor()) {
            send(sender, "Mayor: " + view.mayorName() + " until " + view.termEndMillis(),
                    NamedTextColor.AQUA);
        } else {
            send(sender, "Mayor: none", NamedTextColor.YELLOW);
        }
        // Spent and limit are shown together in minor units, for example "120/500 minor units".
        send(sender, "Budget today: " + view.dailyBudgetSpentMinor() + "/"
                        + view.dailyBudgetLimitMinor() + " minor units",
                NamedTextColor.GRAY);
        if (!view.notice().isBlank()) {
            send(sender, "Notice: " + view.notice(), NamedTextColor.GRAY);
        }
    }

    /**
     * Every policy is listed, even when the mayor view has no value for it. A missing entry shows
     * the policy's default, followed by its allowed values.
     */
    private void sendMayorPolicies(CommandSender sender, String villageId) {
        Optional<MayorView> mayor = plugin.service().mayor(villageId);
        if (mayor.isEmpty()) {
            send(sender, plugin.settings().messages().villageNotFound(), NamedTextColor.RED);
            return;
        }
        send(sender, "Mayor policies:", NamedTextColor.GOLD);
        for (MayorPolicy policy : MayorPolicy.values()) {
            send(sender, policy.key() + ": "
                            + mayor.orElseThrow().policies().getOrDefault(policy, policy.defaultValue())
                            + " (allowed: " + String.join(", ", policy.allowedValues()) + ")",
                    NamedTextColor.GRAY);
        }
    }

    /**
     * Only the active election is shown. Candidates are listed in the map's iteration order along
     * with their tallies.
     */
    private void sendElectionSummary(CommandSender sender, String villageId) {
        Optional<ElectionView> election = plugin.service().activeElection(villageId);
        if (election.isEmpty()) {
            send(sender, "No active mayor election.", NamedTextColor.YELLOW);
            return;
        }
        ElectionView view = election.orElseThrow();
        send(sender, "Election " + view.id() + " is in " + view.phase() + ".", NamedTextColor.GOLD);
        if (view.candidates().isEmpty()) {
            send(sender, "No candidates yet.", NamedTextColor.YELLOW);
            return;
        }
        view.candidates().forEach((candidateId, candidateName) -> {
            // A candidate's tally is the number of entries in votes().values() equal to their id,
            // and the keys are not read. For example values [A, B, A] give A two votes and B one.
            long votes = view.votes().values().stream().filter(candidateId::equals).count();
            send(sender, candidateName + " (" + candidateId + "): " + votes + " vote(s)",
                    NamedTextColor.GRAY);
        });
    }

    /**
     * The cap is applied before the emptiness check, so a limit of zero always prints "No village
     * relationships are known."
     */
    private void sendRelations(CommandSender sender, String villageId, int limit) {
        List<VillageRelationshipView> relations = plugin.service().relationships(villageId).stream()
                .limit(limit)
                .toList();
        if (relations.isEmpty()) {
            send(sender, "No village relationships are known.", NamedTextColor.YELLOW);
            return;
        }
        relations.forEach(relation -> {
            // Each relationship stores two ids, and the one that is not the queried village is
            // shown as the partner.
            String other = relation.firstVillageId().equals(villageId)
                    ? relation.secondVillageId() : relation.firstVillageId();
            send(sender, other + ": " + relation.score() + " (" + relation.tier().displayName() + ")",
                    NamedTextColor.GRAY);
        });
    }

    /**
     * An empty village id is passed through to the service unchanged. Output is capped at the
     * admin page size whichever source is used.
     */
    private void sendEvents(CommandSender sender, String villageId, boolean activeOnly) {
        Collection<PoliticsEventView> events = activeOnly
                ? plugin.service().activeEvents(villageId) : plugin.service().events(villageId);
        if (events.isEmpty()) {
            send(sender, "No politics events found.", NamedTextColor.YELLOW);
            return;
        }
        events.stream().limit(plugin.settings().commands().adminListPageSize())
                .forEach(event -> send(sender, event.id() + " - " + event.type().displayName()
                                + " " + event.status() + " " + formatProgress(event.progress(), event.target()),
                        NamedTextColor.GRAY));
    }

    /**
     * Both null and blank ids mean "where the player is", and any other value is looked up exactly
     * as typed.
     */
    private Optional<PoliticsVillageView> resolveVillage(Player player, String villageId) {
        if (villageId == null || villageId.isBlank()) {
            return plugin.service().currentOrNearestVillage(player);
        }
        return plugin.service().village(villageId);
    }

    // Matches a candidate by UUID first, then by case-insensitive name.
    private static Optional<UUID> resolveCandidate(ElectionView election, String selector) {
        // A string that parses as a UUID but is not a candidate key still falls through to name
        // matching.
        Optional<UUID> uuid = parseUuid(selector);
        if (uuid.isPresent() && election.candidates().containsKey(uuid.orElseThrow())) {
            return uuid;
        }
        // When two candidates' names match ignoring case, the map's iteration order decides which
        // one is returned.
        return election.candidates().entrySet().stream()
                .filter(entry -> entry.getValue().equalsIgnoreCase(selector))
                .map(Map.Entry::getKey)
                .findFirst();
    }

    /**
     * Only the first argument and the village slot after a village-taking subcommand get
     * suggestions. "gui" and "nearby" take no second argument.
     */
    private List<String> playerCompletions(CommandSender sender, String[] args) {
        if (!has(sender, PLAYER_PERMISSION)) {
            return List.of();
        }
        if (args.length == 1) {
            return matching(args[0], List.of("gui", "nearby", "reputation", "relations",
                    "events", "mayor", "elections"));
        }
        if (args.length == 2 && List.of("reputation", "relations", "events", "mayor", "elections")
                .contains(args[0].toLowerCase(Locale.ROOT))) {
            return villageCompletions(args[1]);
        }
        return List.of();
    }

    /**
     * The slots follow mayorCommand's argument positions. The vote candidate slot gets no
     * suggestions, and only the village at position three does.
     */
    private List<String> mayorCompletions(CommandSender sender, String[] args) {
        if (!has(sender, MAYOR_PERMISSION)) {
            return List.of();
        }
        if (args.length == 1) {
            return matching(args[0], List.of("gui", "status", "nominate", "vote", "policies",
                    "notice", "budget", "build", "trust", "rentals", "trade", "abdicate",
                    "recall"));
        }
        String subcommand = args[0].toLowerCase(Locale.ROOT);
        if (List.of("status", "nominate", "abdicate", "recall").contains(subcommand) && args.length == 2) {
            return villageCompletions(args[1]);
        }
        if (subcommand.equals("policies") && args.length == 2) {
            return matching(args[1], Arrays.stream(MayorPolicy.values())
                    .map(MayorPolicy::key)
                    .toList());
        }
        if (subcommand.equals("policies") && args.length == 3) {
            return MayorPolicy.parse(args[1])
                    .map(policy -> matching(args[2], policy.allowedValues()))
                    .orElse(List.of());
        }
        if (subcommand.equals("budget") && args.length == 2) {
            return matching(args[1], Arrays.stream(MayorBudgetAction.values())
                    .map(MayorBudgetAction::key)
                    .toList());
        }
        if (subcommand.equals("build") && args.length == 2) {
            return matching(args[1], List.of("housing", "profession", "template"));
        }
        // For trust, positions two and four are both villages, the other village and the acting
        // one. The last typed word is completed in either case.
        if (subcommand.equals("trust") && (args.length == 2 || args.length == 4)) {
            return villageCompletions(args[args.length - 1]);
        }
        if (subcommand.equals("trust") && args.length == 3) {
            return matching(args[2], Arrays.stream(VillageTrustStance.values())
                    .map(VillageTrustStance::key)
                    .toList());
        }
        if (subcommand.equals("rentals") && args.length == 2) {
            return matching(args[1], List.of("on", "off", "sync"));
        }
        // For trade, positions two and three are the source and destination villages.
        if (subcommand.equals("trade") && (args.length == 2 || args.length == 3)) {
            return villageCompletions(args[args.length - 1]);
        }
        if (subcommand.equals("vote") && args.length == 3) {
            return villageCompletions(args[2]);
        }
        // Budget and policies both take their optional village at index 3, matching the handlers.
        if (List.of("budget", "policies").contains(subcommand) && args.length == 4) {
            return villageCompletions(args[3]);
        }
        return List.of();
    }

    /**
     * Suggestions only need the general admin node. The per-subcommand nodes are checked at
     * execution, so a sender may see options they cannot run.
     */
    private List<String> adminCompletions(CommandSender sender, String[] args) {
        if (!has(sender, ADMIN_COMMAND_PERMISSION)) {
            return List.of();
        }
        if (args.length == 1) {
            return matching(args[0], List.of("status", "villages", "inspect", "relation",
                    "reputation", "event", "treasury", "mayor", "pause", "resume", "save", "backup",
                    "reload"));
        }
        String subcommand = args[0].toLowerCase(Locale.ROOT);
        if (List.of("inspect", "pause", "resume", "treasury").contains(subcommand) && args.length == 2) {
            return villageCompletions(args[1]);
        }
        if (subcommand.equals("relation") && (args.length == 2 || args.length == 3)) {
            return villageCompletions(args[args.length - 1]);
        }
        // Tier names are offered in lower case, one of the forms parseRelationScore tries after a
        // number.
        if (subcommand.equals("relation") && args.length == 4) {
            return matching(args[3], Arrays.stream(RelationshipTier.values())
                    .map(tier -> tier.name().toLowerCase(Locale.ROOT))
                    .toList());
        }
        if (subcommand.equals("event")) {
            return eventCompletions(args);
        }
        if (subcommand.equals("treasury") && args.length == 3) {
            return matching(args[2], List.of("set", "add"));
        }
        if (subcommand.equals("mayor")) {
            return adminMayorCompletions(args);
        }
        // Position two of reputation is a player and gets no suggestions, while position three is
        // the village.
        if (subcommand.equals("reputation") && args.length == 3) {
            return villageCompletions(args[2]);
        }
        if (subcommand.equals("reputation") && args.length == 4) {
            return matching(args[3], List.of("set", "add"));
        }
        return List.of();
    }

    /**
     * args[1] is the mayor subcommand. Every action except "end" takes a village at position
     * three, and "end" offers its complete or cancel word at position four.
     */
    private List<String> adminMayorCompletions(String[] args) {
        if (args.length == 2) {
            return matching(args[1], List.of("status", "start", "end", "recall", "set"));
        }
        if (args.length == 3 && List.of("status", "start", "recall", "set")
                .contains(args[1].toLowerCase(Locale.ROOT))) {
            return villageCompletions(args[2]);
        }
        if (args.length == 4 && args[1].equalsIgnoreCase("end")) {
            return matching(args[3], List.of("complete", "cancel"));
        }
        return List.of();
    }

    /**
     * Only list and start get suggestions beyond the subcommand word. The finishing actions take
     * UUIDs, which are not suggested.
     */
    private List<String> eventCompletions(String[] args) {
        if (args.length == 2) {
            return matching(args[1], List.of("list", "start", "complete", "cancel", "expire", "progress"));
        }
        if (args.length == 3 && args[1].equalsIgnoreCase("start")) {
            return matching(args[2], Arrays.stream(PoliticsEventType.values())
                    .map(PoliticsEventType::key)
                    .toList());
        }
        if (args.length == 4 && args[1].equalsIgnoreCase("start")) {
            return villageCompletions(args[3]);
        }
        if (args.length == 3 && args[1].equalsIgnoreCase("list")) {
            return villageCompletions(args[2]);
        }
        return List.of();
    }

    /**
     * Completes from the ids of all villages the service currently knows. The list is built fresh
     * on each keystroke.
     */
    private List<String> villageCompletions(String prefix) {
        return matching(prefix, plugin.service().villages().stream().map(PoliticsVillageView::id).toList());
    }

    /**
     * Sends the refusal message itself, so callers only need to return when it yields false.
     */
    private boolean requireEnabled(CommandSender sender) {
        if (plugin.settings().enabled()) {
            return true;
        }
        send(sender, "VillagePolitics is disabled in config.", NamedTextColor.RED);
        return false;
    }

    /**
     * Prefix matching ignores case but returns values with their original casing and order. An
     * empty prefix returns every value, for example "re" matches relation, reputation, resume and
     * reload.
     */
    private static List<String> matching(String rawPrefix, Collection<String> values) {
        String prefix = rawPrefix.toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String value : values) {
            if (value.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                matches.add(value);
            }
        }
        return matches;
    }

    private static boolean has(CommandSender sender, String permission) {
        return sender.hasPermission(permission);
    }

    private static void send(CommandSender sender, String message, NamedTextColor color) {
        sender.sendMessage(Component.text(message, color));
    }

    /**
     * The numeric form is tried first, so a digit string is never read as a tier name.
     */
    private static Optional<Integer> parseRelationScore(String raw) {
        Optional<Integer> numeric = parseInt(raw);
        if (numeric.isPresent()) {
            return numeric;
        }
        return RelationshipTier.parse(raw).map(RelationshipTier::defaultScore);
    }

    /**
     * Text that is not a number, or is outside the int range, throws NumberFormatException and
     * comes back empty.
     */
    private static Optional<Integer> parseInt(String raw) {
        try {
            return Optional.of(Integer.parseInt(raw));
        } catch (NumberFormatException exception) {
            return Optional.empty();
        }
    }

    /**
     * Same rule as parseInt but for the long range, which the minor-unit money amounts use.
     */
    private static Optional<Long> parseLong(String raw) {
        try {
            return Optional.of(Long.parseLong(raw));
        } catch (NumberFormatException exception) {
            return Optional.empty();
        }
    }

    /**
     * Double.parseDouble also accepts forms such as "1e3", "NaN" and "Infinity", which are passed
     * on to the service as they are.
     */
    private static Optional<Double> parseDouble(String raw) {
        try {
            return Optional.of(Double.parseDouble(raw));
        } catch (NumberFormatException exception) {
            return Optional.empty();
        }
    }

    /**
     * UUID.fromString throws IllegalArgumentException on malformed text, which is turned into an
     * empty Optional.
     */
    private static Optional<UUID> parseUuid(String raw) {
        try {
            return Optional.of(UUID.fromString(raw));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    /**
     * An exact online name is tried first. An offline player must be given by UUID and is then
     * named with that UUID string.
     */
    private static Optional<PlayerSelector> resolvePlayer(String selector) {
        Player online = Bukkit.getPlayerExact(selector);
        if (online != null) {
            return Optional.of(new PlayerSelector(online.getUniqueId(), online.getName()));
        }
        return parseUuid(selector).map(uuid -> new PlayerSelector(uuid, uuid.toString()));
    }

    /**
     * Joins args from startIndex to the end with single spaces, or returns the fallback when
     * nothing is there. For example ["relation","a","b","10","border","dispute"] from index 4
     * gives "border dispute".
     */
    private static String joinTail(String[] args, int startIndex, String fallback) {
        if (args.length <= startIndex) {
            return fallback;
        }
        return String.join(" ", Arrays.copyOfRange(args, startIndex, args.length));
    }

    /**
     * Locale.ROOT keeps the decimal point a dot on any server locale. For example 3.0 and 12.5
     * give "3.0/12.5".
     */
    private static String formatProgress(double progress, double target) {
        return String.format(Locale.ROOT, "%.1f/%.1f", progress, target);
    }

    /**
     * Pairs the UUID used for storage with the display name passed along with it to the service.
     */
    private record PlayerSelector(UUID id, String name) {}
}
