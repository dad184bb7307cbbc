/*
 * Runs the plugin's admin command and its tab completion. onCommand lowercases the first argument
 * and hands it to one private handler per subcommand. Each handler checks its own permission node,
 * resolves a village where it needs one, calls plugin.service() and prints the result as
 * ampersand-coded chat lines. Village arguments go through resolveVillage or resolveVillageToken,
 * which turn an explicit id, the word "nearest", or the player's current position into a village
 * id. The class keeps only the plugin reference; every other piece of state is read through
 * plugin.service() and plugin.settings() on each call.
 */
package dev.thunder.minecraftplugins.villagegrowth;

import dev.thunder.minecraftplugins.villagememory.BlockPos;
import dev.thunder.minecraftplugins.villagememory.VillageRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class VillageGrowthCommand implements CommandExecutor, TabCompleter {
    /**
     * First-argument words, used both for tab completion and for the usage line printed on an
     * empty or unknown subcommand. "recover" and "unstuck" are separate entries here but reach the
     * same handler in onCommand.
     */
    private static final List<String> ROOTS = List.of(
            "status",
            "villages",
            "inspect",
            "population",
            "templates",
            "learn",
            "forget-template",
            "plan",
            "queue",
            "resources",
            "recover",
            "unstuck",
            "cleanup",
            "pause",
            "resume",
            "save",
            "backup",
            "reload"
    );

    /**
     * Second-argument suggestions after "templates". Most are dispatched by the switch in
     * templates(). "validate" and "purge" are checked after that switch. "nearest" has no case of
     * its own, so it reaches resolveVillage, which maps it to the player's nearest village and
     * lists that village's templates.
     */
    private static final List<String> TEMPLATE_SUBCOMMANDS = List.of(
            "validate",
            "purge",
            "nearest",
            "pos1",
            "pos2",
            "selection",
            "detect",
            "wand",
            "save",
            "list",
            "info",
            "forget",
            "build"
    );

    /**
     * Owning plugin, used to reach the growth service, the settings and the message texts;
     * handlers read them fresh on every call, so a reload takes effect without rebuilding this
     * executor.
     */
    private final VillageGrowthPlugin plugin;

    public VillageGrowthCommand(VillageGrowthPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A bare command prints the usage line built from the alias actually typed, for example
        // "/vg status|villages|...|reload", instead of running any default action.
        if (args.length == 0) {
            send(sender, "&e/" + label + " " + String.join("|", ROOTS));
            return true;
        }
        // Lowercasing with Locale.ROOT keeps matching independent of the server's default locale,
        // so "STATUS" and "Status" both reach status(). The method returns true on every path,
        // including unknown words, so Bukkit never prints the plugin.yml usage text on top of this
        // one.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "status" -> status(sender);
            case "villages" -> villages(sender);
            case "inspect" -> inspect(sender, args);
            case "population" -> population(sender, args);
            case "templates" -> templates(sender, args);
            case "learn" -> learn(sender, args);
            case "forget-template" -> forgetTemplate(sender, args);
            case "plan" -> plan(sender, args);
            case "queue" -> queue(sender, args);
            case "resources" -> resources(sender, args);
            case "recover", "unstuck" -> recover(sender, args);
            case "cleanup" -> cleanup(sender, args);
            case "pause" -> pause(sender, args, true);
            case "resume" -> pause(sender, args, false);
            case "save" -> save(sender);
            case "backup" -> backup(sender);
            case "reload" -> reload(sender);
            default -> send(sender, "&e/" + label + " " + String.join("|", ROOTS));
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // While the first word is being typed, completion filters ROOTS by the typed prefix,
        // case-insensitively.
        if (args.length == 1) {
            return matching(ROOTS, args[0]);
        }
        // Second-word completion for commands whose second argument is a village id, plus
        // "templates". "cleanup" is deliberately absent from this list, so it falls through to its
        // own branch further down rather than being offered village ids.
        if (args.length == 2 && List.of("inspect", "population", "templates", "learn", "plan", "queue", "resources", "recover", "unstuck", "pause", "resume").contains(args[0].toLowerCase(Locale.ROOT))) {
            if ("inspect".equalsIgnoreCase(args[0])) {
                // Inspect offers every known village id. "nearest" is added only for players,
                // because the console has no position to measure from.
                List<String> ids = new ArrayList<>(plugin.service().villageStatuses().stream()
                        .map(VillageGrowthStatus::villageId)
                        .toList());
                if (sender instanceof Player) {
                    ids.add("nearest");
                }
                return matching(ids, args[1]);
            }
            if ("population".equalsIgnoreCase(args[0])) {
                // Population ids come from the population statuses rather than the growth
                // statuses. "all" is added because population() treats it as a request for the
                // one-line-per-village summary.
                List<String> ids = new ArrayList<>(plugin.service().populationStatuses().stream()
                        .map(VillagePopulationStatus::villageId)
                        .toList());
                ids.add("all");
                if (sender instanceof Player) {
                    ids.add("nearest");
                }
                return matching(ids, args[1]);
            }
            if ("templates".equalsIgnoreCase(args[0])) {
                return matching(TEMPLATE_SUBCOMMANDS, args[1]);
            }
            // Shared branch for learn, plan, queue, resources, recover, unstuck, pause and resume,
            // which all read a village at index 1 through resolveVillage.
            List<String> ids = new ArrayList<>(plugin.service().villageStatuses().stream()
                    .map(VillageGrowthStatus::villageId)
                    .toList());
            if (sender instanceof Player) {
                ids.add("nearest");
            }
            return matching(ids, args[1]);
        }
        // Third word of recover/unstuck. Only "hard" changes behaviour in recover(); "soft" or any
        // other word runs the soft recovery.
        if (args.length == 3 && List.of("recover", "unstuck").contains(args[0].toLowerCase(Locale.ROOT))) {
            return matching(List.of("soft", "hard"), args[2]);
        }
        // Deeper "templates" completion. When none of the inner cases match (for example for
        // "purge"), control falls out of this block to the later checks, so the purge branch below
        // is still reachable.
        if (args.length >= 3 && "templates".equalsIgnoreCase(args[0])) {
            if (List.of("pos1", "pos2").contains(args[1].toLowerCase(Locale.ROOT))) {
                // These are the anchors offered for pos1/pos2. templatePosition also accepts
                // "self", and treats every word outside here/feet/self, "target" included, as the
                // non-"here" mode.
                return matching(List.of("target", "here", "feet"), args[2]);
            }
            if ("save".equalsIgnoreCase(args[1]) && args.length >= 4) {
                // Categories are offered only from the fourth word on, because
                // parseTemplateNameAndCategory strips a known category only when it is the last of
                // at least two name words.
                return matching(CustomTemplateCategories.categories(), args[args.length - 1]);
            }
            if (List.of("info", "forget", "build").contains(args[1].toLowerCase(Locale.ROOT))) {
                // Only the last argument is matched, because custom template names may span
                // several words that joinArgs later rejoins with spaces.
                List<String> options = new ArrayList<>(plugin.service().customTemplates().stream()
                        .map(GrowthTemplate::id)
                        .toList());
                // For "build", from the fourth word on, village ids and "nearest" are mixed in
                // with template ids, because buildCustomTemplate may read its last token as the
                // target village.
                if ("build".equalsIgnoreCase(args[1]) && args.length >= 4) {
                    options.addAll(plugin.service().villageStatuses().stream().map(VillageGrowthStatus::villageId).toList());
                    if (sender instanceof Player) {
                        options.add("nearest");
                    }
                }
                return matching(options, args[args.length - 1]);
            }
        }
        // Cleanup actions mirror the cases of the switch in cleanup().
        if (args.length == 2 && "cleanup".equalsIgnoreCase(args[0])) {
            return matching(List.of("rollback", "supports", "orphan-items", "status", "cancel"), args[1]);
        }
        // Only the literal "copied" is offered, because templates() purges only when the third
        // word is exactly "copied" (case-insensitive).
        if (args.length == 3 && "templates".equalsIgnoreCase(args[0]) && "purge".equalsIgnoreCase(args[1])) {
            return matching(List.of("copied"), args[2]);
        }
        if (args.length == 3 && "plan".equalsIgnoreCase(args[0])) {
            // Third word of "plan" completes against the key set of the job-site catalog; plan()
            // later resolves the typed word through ProfessionJobSiteCatalog.profession.
            return matching(ProfessionJobSiteCatalog.jobSites().keySet().stream().toList(), args[2]);
        }
        return List.of();
    }

    /**
     * One-line overview of the whole plugin: storage description and health, plus the number of
     * village statuses, of projects and of templates, each read once from the service.
     */
    private void status(CommandSender sender) {
        if (!sender.hasPermission("villagegrowth.admin.status")) {
            send(sender, plugin.settings().messages().noPermission());
            return;
        }
        long villages = plugin.service().villageStatuses().size();
        long projects = plugin.service().allProjects().size();
        send(
                sender,
                "&aVillageGrowth &7storage=&f" + plugin.service().storageDescription()
                        + " &7healthy=&f" + plugin.service().storageHealthy()
                        + " &7villages=&f" + villages
                        + " &7projects=&f" + projects
                        + " &7templates=&f" + plugin.service().allTemplates().size()
        );
    }

    /**
     * Prints one line per village. The "projects" figure is the sum of active and queued projects,
     * while scouting projects get their own field.
     */
    private void villages(CommandSender sender) {
        if (!sender.hasPermission("villagegrowth.admin.status")) {
            send(sender, plugin.settings().messages().noPermission());
            return;
        }
        List<VillageGrowthStatus> statuses = plugin.service().villageStatuses().stream().toList();
        if (statuses.isEmpty()) {
            send(sender, "&7No VillageMemory villages are available.");
            return;
        }
        for (VillageGrowthStatus status : statuses) {
            send(
                    sender,
                    "&e" + status.villageId()
                            + " &7pop=&f" + status.population()
                            + " &7beds=&f" + status.beds()
                            + " &7plannedBeds=&f" + status.plannedBeds()
                            + " &7jobs=&f" + status.employedAdults()
                            + " &7missingJobs=&f" + status.missingProfessions()
                            + " &7projects=&f" + (status.activeProjects() + status.queuedProjects())
                            + " &7scouting=&f" + status.scoutingProjects()
                            + " &7paused=&f" + status.paused()
            );
        }
    }

    /**
     * Three lookup modes. An explicit id is looked up directly and works from the console.
     * "nearest" uses the player's nearest village. No argument uses the village at the player's
     * current position. A console sender without an id gets the player-only message.
     */
    private void inspect(CommandSender sender, String[] args) {
        if (!sender.hasPermission("villagegrowth.admin.inspect")) {
            send(sender, plugin.settings().messages().noPermission());
            return;
        }
        // Any second word other than "nearest" is treated as a village id. sendStatus then gets a
        // null viewer location, so no distance label is printed in "exact" mode.
        if (args.length >= 2 && !"nearest".equalsIgnoreCase(args[1])) {
            Optional<VillageGrowthStatus> status = plugin.service().status(args[1]);
            if (status.isEmpty()) {
                send(sender, plugin.settings().messages().unknownVillage());
                return;
            }
            sendStatus(sender, status.orElseThrow(), "exact", null);
            return;
        }
        // The two player modes produce different failure texts: "nearest" reports an unknown
        // village, while the position lookup hints at the nearest variant.
        if (sender instanceof Player player) {
            boolean nearest = args.length >= 2 && "nearest".equalsIgnoreCase(args[1]);
            Optional<VillageGrowthStatus> status = nearest
                    ? plugin.service().nearestStatus(player)
                    : plugin.service().currentStatus(player);
            if (status.isEmpty()) {
                send(sender, nearest
                        ? plugin.settings().messages().unknownVillage()
                        : "&7No village at your position. Use &f/villagegrowth inspect nearest&7 for nearest-anywhere lookup.");
                return;
            }
            // The player's location is passed so sendStatus can add containment and distance to
            // the village centre.
            sendStatus(sender, status.orElseThrow(), nearest ? "nearest" : "current", player.getLocation());
            return;
        }
        send(sender, plugin.settings().messages().playerOnly());
    }

    /**
     * With no second word, or with "all", every village is printed as a summary line, even for a
     * player standing inside a village. Any other word, "nearest" included, goes through
     * resolveVillage and prints the detailed view for that single village.
     */
    private void population(CommandSender sender, String[] args) {
        if (!sender.hasPermission("villagegrowth.admin.population")) {
            send(sender, plugin.settings().messages().noPermission());
            return;
        }
        if (args.length >= 2 && !"all".equalsIgnoreCase(args[1])) {
            Optional<String> villageId = resolveVillage(sender, args, 1);
            if (villageId.isEmpty()) {
                send(sender, plugin.settings().messages().unknownVillage());
                return;
            }
            // A village that resolves may still have no population record, so the second lookup
            // reports unknownVillage on its own.
            Optional<VillagePopulationStatus> status = plugin.service().populationStatus(villageId.orElseThrow());
            if (status.isEmpty()) {
                send(sender, plugin.settings().messages().unknownVillage());
                return;
            }
            sendPopulationDetail(sender, status.orElseThrow());
            return;
        }
        List<VillagePopulationStatus> statuses = plugin.service().populationStatuses().stream().toList();
        if (statuses.isEmpty()) {
            send(sender, "&7No VillageMemory villages are available.");
            return;
        }
        for (VillagePopulationStatus status : statuses) {
            sendPopulationSummary(sender, status);
        }
    }

    /**
     * One summary line per village. Beds appear as beds/effectiveBeds. An empty blocker list joins
     * to an empty string, so nothing follows "blockers=".
     */
    private void sendPopulationSummary(CommandSender sender, VillagePopulationStatus status) {
        send(
                sender,
                "&e" + status.villageId()
                        + " &7loaded=&f" + status.loadedPopulation()
                        + " &7lastSeen=&f" + status.lastSeenPopulation()
                        + " &7missing=&f" + status.unloadedOrMissingVillagers()
                        + " &7babies=&f" + status.babies()
                        + " &7beds=&f" + status.beds() + "/" + status.effectiveBeds()
                        + " &7ready=&f" + status.breedingReadyAdults()
                        + " &7food=&f" + status.breedingFoodItems()
                        + " &7deaths=&f" + status.deaths()
                        + " &7rescues=&f" + status.rescues()
                        + " &7blockers=&f" + String.join(",", status.blockers())
        );
    }

    /**
     * The detail view repeats the summary line and then adds world, transforms and recent events.
     * A dash is printed when no event was recorded, and otherwise one line per event.
     */
    private void sendPopulationDetail(CommandSender sender, VillagePopulationStatus status) {
        sendPopulationSummary(sender, status);
        send(
                sender,
                "&7World: &f" + status.worldName()
                        + " &7transforms=&f" + status.transforms()
                        + " &7unloaded/missing=&f" + status.unloadedOrMissingVillagers()
        );
        if (status.recentEvents().isEmpty()) {
            send(sender, "&7Recent population events: &f-");
            return;
        }
        for (String event : status.recentEvents()) {
            send(sender, "&7Event: &f" + event);
        }
    }

    /**
     * The "templates" permission gates every template subcommand. Selection, save, forget and
     * build additionally check their own narrower nodes inside their handlers, whereas list and
     * info rely on this check alone.
     */
    private void templates(CommandSender sender, String[] args) {
        if (!sender.hasPermission("villagegrowth.admin.templates")) {
            send(sender, plugin.settings().messages().noPermission());
            return;
        }
        // Each matched case returns, so the empty default is the only path to the validate, purge
        // and listing code below.
        if (args.length >= 2) {
            switch (args[1].toLowerCase(Locale.ROOT)) {
                case "pos1" -> {
                    templatePosition(sender, args, 1);
                    return;
                }
                case "pos2" -> {
                    templatePosition(sender, args, 2);
                    return;
                }
                case "selection" -> {
                    templateSelection(sender);
                    return;
                }
                case "detect" -> {
                    detectTemplateSelection(sender);
                    return;
                }
                case "wand" -> {
                    templateWand(sender);
                    return;
                }
                case "save" -> {
                    saveCustomTemplate(sender, args);
                    return;
                }
                case "list" -> {
                    listCustomTemplates(sender);
                    return;
                }
                case "info" -> {
                    infoCustomTemplate(sender, args);
                    return;
                }
                case "forget" -> {
                    forgetCustomTemplate(sender, args);
                    return;
                }
                case "build" -> {
                    buildCustomTemplate(sender, args);
                    return;
                }
                default -> {
                }
            }
        }
        // Validation reports are printed green when valid and red otherwise, each followed by its
        // reason text.
        if (args.length >= 2 && "validate".equalsIgnoreCase(args[1])) {
            List<TemplateQualityReport> reports = plugin.service().validateTemplates();
            if (reports.isEmpty()) {
                send(sender, "&7No templates learned yet.");
                return;
            }
            for (TemplateQualityReport report : reports) {
                send(sender, (report.valid() ? "&a" : "&c") + report.templateId() + " &7" + report.reason());
            }
            return;
        }
        // Purge needs the literal word "copied". For "/vg templates purge" alone, this check fails
        // and "purge" reaches resolveVillage as an id; it matches no village, so the full template
        // list is printed instead.
        if (args.length >= 3 && "purge".equalsIgnoreCase(args[1]) && "copied".equalsIgnoreCase(args[2])) {
            int removed = plugin.service().purgeCopiedTemplates();
            send(sender, "&aPurged &f" + removed + " &acopied template(s).");
            return;
        }
        // An unresolved village is not an error here. The console with no argument, or any unknown
        // word, gets every template, while a player with no argument sees only the templates of
        // the village they stand in.
        Optional<String> villageId = resolveVillage(sender, args, 1);
        List<GrowthTemplate> templates = villageId
                .map(value -> plugin.service().templates(value).stream().toList())
                .orElseGet(() -> plugin.service().allTemplates().stream().toList());
        if (templates.isEmpty()) {
            send(sender, "&7No templates learned yet.");
            return;
        }
        for (GrowthTemplate template : templates) {
            send(
                    sender,
                    "&e" + template.id()
                            + " &7village=&f" + template.villageId()
                            + " &7type=&f" + template.type()
                            + " &7name=&f" + template.displayName()
                            + " &7category=&f" + blankDash(template.category())
                            + " &7profession=&f" + blankDash(template.professionKey())
                            + " &7blocks=&f" + template.blocks().size()
            );
        }
    }

    /**
     * The player check comes before the permission check, so a console sender always gets the
     * player-only message. After the point is stored, the selection is previewed, and its summary
     * is printed only when the service can build one from both points.
     */
    private void templatePosition(CommandSender sender, String[] args, int point) {
        if (!(sender instanceof Player player)) {
            send(sender, plugin.settings().messages().playerOnly());
            return;
        }
        if (!sender.hasPermission("villagegrowth.admin.template-select")) {
            send(sender, plugin.settings().messages().noPermission());
            return;
        }
        // Only "here", "feet" or "self" set the flag. A missing third word or anything else,
        // including the suggested "target", passes false to setTemplateSelection.
        boolean here = args.length >= 3 && List.of("here", "feet", "self").contains(args[2].toLowerCase(Locale.ROOT));
        var position = plugin.service().setTemplateSelection(player, point, here);
        send(sender, "&aTemplate pos" + point + " set to &f" + position.worldName() + " " + position.x() + "," + position.y() + "," + position.z() + "&a.");
        plugin.service().previewTemplateSelection(player);
        plugin.service().templateSelectionSummary(player).ifPresent(summary -> sendSelectionSummary(sender, summary));
    }

    /**
     * Reprints and re-previews the current two-point selection. An empty summary is explained as
     * both points not being set in the same world.
     */
    private void templateSelection(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            send(sender, plugin.settings().messages().playerOnly());
            return;
        }
        if (!sender.hasPermission("villagegrowth.admin.template-select")) {
            send(sender, plugin.settings().messages().noPermission());
            return;
        }
        Optional<TemplateSelectionSummary> summary = plugin.service().templateSelectionSummary(player);
        if (summary.isEmpty()) {
            send(sender, "&cSet pos1 and pos2 in the same world first.");
            return;
        }
        plugin.service().previewTemplateSelection(player);
        sendSelectionSummary(sender, summary.orElseThrow());
    }

    /**
     * Asks the service to find a connected building around the player. A CustomTemplateException
     * is shown in red using its own message text.
     */
    private void detectTemplateSelection(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            send(sender, plugin.settings().messages().playerOnly());
            return;
        }
        if (!sender.hasPermission("villagegrowth.admin.template-select")) {
            send(sender, plugin.settings().messages().noPermission());
            return;
        }
        try {
            Optional<TemplateSelectionSummary> summary = plugin.service().detectTemplateSelection(player);
            if (summary.isEmpty()) {
                send(sender, "&cCould not detect a building.");
                return;
            }
            send(sender, "&aDetected connected building selection.");
            sendSelectionSummary(sender, summary.orElseThrow());
            send(sender, "&7Save it with &f/vg templates save <name> [category]&7.");
        } catch (CustomTemplateException exception) {
            send(sender, "&c" + exception.getMessage());
        }
    }

    /**
     * addItem returns the stacks that did not fit into the inventory. These are dropped at the
     * player's location, so a full inventory still yields the wand.
     */
    private void templateWand(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            send(sender, plugin.settings().messages().playerOnly());
            return;
        }
        if (!sender.hasPermission("villagegrowth.admin.template-select")) {
            send(sender, plugin.settings().messages().noPermission());
            return;
        }
        Map<Integer, ItemStack> leftovers = player.getInventory().addItem(plugin.service().templateSelectionWand());
        leftovers.values().forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
        send(sender, "&aTemplate selector given. &7Left-click sets pos1; right-click sets pos2.");
    }

    /**
     * The name starts at args[2] and may span several words, with an optional trailing category. A
     * blank name, for example from "/vg templates save" alone, prints usage without calling the
     * service.
     */
    private void saveCustomTemplate(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            send(sender, plugin.settings().messages().playerOnly());
            return;
        }
        if (!sender.hasPermission("villagegrowth.admin.template-save")) {
            send(sender, plugin.settings().messages().noPermission());
            return;
        }
        var parsed = parseTemplateNameAndCategory(args, 2);
        if (parsed.name().isBlank()) {
            send(sender, "&e/villagegrowth templates save <name> [category]");
            return;
        }
        try {
            GrowthTemplate template = plugin.service().saveCustomTemplate(player, parsed.name(), parsed.category());
            // Counts chest, trapped chest and barrel blocks in the saved template, so the
            // confirmation line can report how many containers were captured.
            long savedContainers = template.blocks().stream()
                    .map(TemplateBlock::material)
                    .filter(material -> material == Material.CHEST || material == Material.TRAPPED_CHEST || material == Material.BARREL)
                    .count();
            send(
                    sender,
                    "&aSaved custom template &f" + template.displayName()
                            + " &7id=&f" + template.id()
                            + " &7category=&f" + template.category()
                            + " &7blocks=&f" + template.blocks().size()
                            + " &7containers=&f" + savedContainers
            );
            // After a successful save the selection summary is printed again, so the saved bounds
            // and volume can be compared with what was stored.
            plugin.service().templateSelectionSummary(player).ifPresent(summary -> sendSelectionSummary(sender, summary));
        } catch (CustomTemplateException exception) {
            send(sender, "&c" + exception.getMessage());
        }
    }

    /**
     * Lists the saved custom templates with their size and block count. It needs only the general
     * "templates" node checked in templates().
     */
    private void listCustomTemplates(CommandSender sender) {
        List<GrowthTemplate> templates = plugin.service().customTemplates().stream().toList();
        if (templates.isEmpty()) {
            send(sender, "&7No custom templates saved yet.");
            return;
        }
        for (GrowthTemplate template : templates) {
            send(
                    sender,
                    "&e" + template.id()
                            + " &7name=&f" + template.displayName()
                            + " &7category=&f" + template.category()
                            + " &7size=&f" + template.sizeX() + "x" + template.sizeY() + "x" + template.sizeZ()
                            + " &7blocks=&f" + template.blocks().size()
            );
        }
    }

    /**
     * The name is every word from args[2] onward, so "/vg templates info small house" looks up
     * "small house".
     */
    private void infoCustomTemplate(CommandSender sender, String[] args) {
        if (args.length < 3) {
            send(sender, "&e/villagegrowth templates info <name>");
            return;
        }
        String name = joinArgs(args, 2, args.length);
        Optional<GrowthTemplate> template = plugin.service().customTemplate(name);
        if (template.isEmpty()) {
            send(sender, "&cUnknown custom template.");
            return;
        }
        GrowthTemplate value = template.orElseThrow();
        send(sender, "&e" + value.displayName() + " &7id=&f" + value.id());
        send(sender, "&7Category: &f" + value.category()
                + " &7size=&f" + value.sizeX() + "x" + value.sizeY() + "x" + value.sizeZ()
                + " &7blocks=&f" + value.blocks().size());
        send(sender, "&7Non-air blocks are remembered for repair after villagers finish building it.");
    }

    /**
     * Like info, the name is rejoined from all remaining words. The service's boolean result
     * decides between the confirmation and the unknown-template message.
     */
    private void forgetCustomTemplate(CommandSender sender, String[] args) {
        if (!sender.hasPermission("villagegrowth.admin.template-manage")) {
            send(sender, plugin.settings().messages().noPermission());
            return;
        }
        if (args.length < 3) {
            send(sender, "&e/villagegrowth templates forget <name>");
            return;
        }
        String name = joinArgs(args, 2, args.length);
        if (plugin.service().forgetCustomTemplate(name)) {
            send(sender, "&aForgot custom template &f" + name + "&a.");
        } else {
            send(sender, "&cUnknown custom template.");
        }
    }

    /**
     * The last word doubles as an optional village target. Example: "/vg templates build small
     * house nearest" has 5 args, "nearest" is consumed, and the name is "small house". A last word
     * that is neither a known village nor "nearest" stays part of the name. With only 3 args the
     * single word is always the name.
     */
    private void buildCustomTemplate(CommandSender sender, String[] args) {
        if (!sender.hasPermission("villagegrowth.admin.template-build")) {
            send(sender, plugin.settings().messages().noPermission());
            return;
        }
        if (args.length < 3) {
            send(sender, "&e/villagegrowth templates build <name> [nearest|village-id]");
            return;
        }
        int nameEnd = args.length;
        Optional<String> villageId = Optional.empty();
        if (args.length >= 4) {
            villageId = resolveVillageToken(sender, args[args.length - 1]);
            // "nearest" is consumed even when the lookup fails, for example when no village is
            // near. In that case a player falls back to the current village below, and a console
            // sender gets unknownVillage.
            if (villageId.isPresent() || "nearest".equalsIgnoreCase(args[args.length - 1])) {
                nameEnd--;
            }
        }
        // The current-position fallback applies only to players. The console must name a village
        // in the last word.
        if (villageId.isEmpty() && sender instanceof Player player) {
            villageId = plugin.service().currentStatus(player).map(VillageGrowthStatus::villageId);
        }
        if (villageId.isEmpty()) {
            send(sender, plugin.settings().messages().unknownVillage());
            return;
        }
        String name = joinArgs(args, 2, nameEnd);
        Optional<BuildProject> project = plugin.service().forceCustomBuild(villageId.orElseThrow(), name);
        if (project.isEmpty()) {
            send(sender, "&cCould not find that custom template or a safe build site.");
            return;
        }
        send(sender, "&aQueued custom build &f" + project.orElseThrow().id() + " &7template=&f" + project.orElseThrow().templateId());
    }

    /**
     * Learns templates from the resolved village, which may come from an id, "nearest" or the
     * player's position, and reports the count the service returns.
     */
    private void learn(CommandSender sender, String[] args) {
        if (!sender.hasPermission("villagegrowth.admin.learn")) {
            send(sender, plugin.settings().messages().noPermission());
            return;
        }
        Optional<String> villageId = resolveVillage(sender, args, 1);
        if (villageId.isEmpty()) {
            send(sender, plugin.settings().messages().unknownVillage());
            return;
        }
        int added = plugin.service().learnTemplates(villageId.orElseThrow(), true);
        send(sender, "&aLearned &f" + added + " &atemplate(s).");
    }

    /**
     * Built-in templates are forgotten by a single-word id taken as typed, unlike custom
     * templates, whose names are rejoined from several words.
     */
    private void forgetTemplate(CommandSender sender, String[] args) {
        if (!sender.hasPermission("villagegrowth.admin.templates")) {
            send(sender, plugin.settings().messages().noPermission());
            return;
        }
        if (args.length < 2) {
            send(sender, "&e/villagegrowth forget-template <template-id>");
            return;
        }
        if (plugin.service().forgetTemplate(args[1])) {
            send(sender, "&aForgot template &f" + args[1] + "&a.");
        } else {
            send(sender, "&cUnknown template.");
        }
    }

    /**
     * The optional third word is converted through ProfessionJobSiteCatalog.profession. Whatever
     * Optional that returns is passed to forcePlan, and without a third word an empty Optional is
     * passed.
     */
    private void plan(CommandSender sender, String[] args) {
        if (!sender.hasPermission("villagegrowth.admin.plan")) {
            send(sender, plugin.settings().messages().noPermission());
            return;
        }
        Optional<String> villageId = resolveVillage(sender, args, 1);
        if (villageId.isEmpty()) {
            send(sender, plugin.settings().messages().unknownVillage());
            return;
        }
        Optional<String> profession = args.length >= 3 ? profession(args[2]) : Optional.empty();
        Optional<BuildProject> project = plugin.service().forcePlan(villageId.orElseThrow(), profession);
        if (project.isEmpty()) {
            send(sender, "&cCould not find a safe build site or template.");
            return;
        }
        send(sender, "&aQueued growth project &f" + project.orElseThrow().id() + "&a.");
    }

    /**
     * As with templates, an unresolved village lists every project instead of failing.
     */
    private void queue(CommandSender sender, String[] args) {
        if (!sender.hasPermission("villagegrowth.admin.queue")) {
            send(sender, plugin.settings().messages().noPermission());
            return;
        }
        Optional<String> villageId = resolveVillage(sender, args, 1);
        List<BuildProject> projects = villageId
                .map(value -> plugin.service().projects(value).stream().toList())
                .orElseGet(() -> plugin.service().allProjects().stream().toList());
        if (projects.isEmpty()) {
            send(sender, "&7No active growth projects.");
            return;
        }
        for (BuildProject project : projects) {
            send(
                    sender,
                    "&e" + project.id()
                            + " &7village=&f" + project.villageId()
                            + " &7status=&f" + project.status()
                            + " &7reason=&f" + project.reason()
                            + " &7template=&f" + project.templateId()
                            + " &7steps=&f" + project.steps().size()
                            + " &7cursor=&f" + project.cursor()
            );
        }
    }

    /**
     * "/vg resources <village> <key> <amount>" adds stock before printing. Stock is only added
     * when all four words are present, so a three-word call ignores args[2]. The amount must parse
     * as an int, and a failed parse aborts before anything is printed. Negative values parse and
     * are passed on unchanged.
     */
    private void resources(CommandSender sender, String[] args) {
        if (!sender.hasPermission("villagegrowth.admin.resources")) {
            send(sender, plugin.settings().messages().noPermission());
            return;
        }
        Optional<String> villageId = resolveVillage(sender, args, 1);
        if (villageId.isEmpty()) {
            send(sender, plugin.settings().messages().unknownVillage());
            return;
        }
        if (args.length >= 4) {
            int amount;
            try {
                amount = Integer.parseInt(args[3]);
            } catch (NumberFormatException exception) {
                send(sender, "&cAmount must be a number.");
                return;
            }
            plugin.service().addStock(villageId.orElseThrow(), args[2], amount);
        }
        send(sender, "&7Resources: &f" + plugin.service().resources(villageId.orElseThrow()));
        send(sender, "&7Shortages: &f" + plugin.service().shortages(villageId.orElseThrow()));
        // Warehouse details come from the growth status. When no status exists for the id, those
        // three lines are skipped while the resource and shortage lines are still shown.
        VillageGrowthStatus status = plugin.service().status(villageId.orElseThrow()).orElse(null);
        if (status != null) {
            send(sender, "&7Warehouse real: &f" + status.warehouseRealResources());
            send(sender, "&7Warehouse virtual: &f" + status.warehouseVirtualResources());
            send(sender, "&7Warehouse logistics: &finternals=" + status.logisticsInternals()
                    + " inventory=" + status.logisticsInventorySource()
                    + " collectors=" + status.activeResourceCollectors()
                    + " cargo=" + status.activeResourceCargo()
                    + " depositors=" + status.activeInventoryDepositors()
                    + " cooldowns=" + status.inventoryDepositCooldowns()
                    + " scan=" + status.resourceCollectionDiagnostics()
                    + " pickup failure=" + status.lastResourceCollectionFailure()
                    + " last failure=" + status.lastInventoryDepositFailure());
        }
    }

    /**
     * Soft recovery is the default. Only an explicit "hard" third word requests the hard mode, and
     * the result record reports which mode actually ran.
     */
    private void recover(CommandSender sender, String[] args) {
        if (!sender.hasPermission("villagegrowth.admin.recover")) {
            send(sender, plugin.settings().messages().noPermission());
            return;
        }
        Optional<String> villageId = resolveVillage(sender, args, 1);
        if (villageId.isEmpty()) {
            send(sender, plugin.settings().messages().unknownVillage());
            return;
        }
        boolean hard = args.length >= 3 && "hard".equalsIgnoreCase(args[2]);
        Optional<RecoveryResult> result = plugin.service().recoverVillage(villageId.orElseThrow(), hard);
        if (result.isEmpty()) {
            send(sender, plugin.settings().messages().unknownVillage());
            return;
        }
        RecoveryResult value = result.orElseThrow();
        // The counters report how many entries of each kind the recovery cleared, followed by the
        // number of refreshed projects and the village's reason text after recovery.
        send(
                sender,
                "&aVillageGrowth " + (value.hard() ? "hard" : "soft")
                        + " recovery ran for &f" + value.villageId()
        );
        send(
                sender,
                "&7Cleared: workers=&f" + value.clearedWorkers()
                        + " &7locks=&f" + value.clearedWorkerLocks()
                        + " &7danger=&f" + value.clearedDangerCooldowns()
                        + " &7routes=&f" + value.clearedRouteCooldowns()
                        + " &7handoffs=&f" + value.clearedHandoffCooldowns()
                        + " &7blockers=&f" + value.clearedBlockers()
                        + " &7shelters=&f" + value.clearedShelters()
                        + " &7logistics=&f" + value.clearedLogistics()
                        + " &7refreshed=&f" + value.refreshedProjects()
                        + " &7now=&f" + value.afterReason()
        );
    }

    /**
     * Cleanup actions are plugin-wide and take no village. A missing or unknown action prints the
     * same usage line.
     */
    private void cleanup(CommandSender sender, String[] args) {
        if (!sender.hasPermission("villagegrowth.admin.cleanup")) {
            send(sender, plugin.settings().messages().noPermission());
            return;
        }
        if (args.length < 2) {
            send(sender, "&e/villagegrowth cleanup rollback|supports|orphan-items|status|cancel");
            return;
        }
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "rollback" -> {
                // Rollback is started as a job and the totals it queued are printed immediately.
                // Progress is then read later through "cleanup status", which returns the most
                // recent job even after it ends.
                CleanupJobStatus status = plugin.service().startRollbackCleanup();
                send(
                        sender,
                        "&aRollback cleanup started: &f"
                                + "cancelled=" + status.cancelledProjects()
                                + " &fqueuedBlocks=" + status.totalBlockTargets()
                                + " &fqueuedSupports=" + status.totalSupports()
                                + " &fitemChunks=" + status.totalItemChunks()
                                + " &7Use &e/villagegrowth cleanup status&7 for progress."
                );
            }
            case "supports" -> {
                CleanupResult result = plugin.service().cleanupSupports();
                send(sender, "&aSupport cleanup complete: &f"
                        + "supports=" + result.removedSupports() + " &fitems=" + result.removedItems());
            }
            case "orphan-items" -> {
                int removed = plugin.service().cleanupOrphanItems();
                send(sender, "&aRemoved &f" + removed + " &aorphan support item(s).");
            }
            case "status" -> plugin.service().cleanupJobStatus()
                    .ifPresentOrElse(
                            jobStatus -> send(sender, formatCleanupStatus(jobStatus)),
                            () -> send(sender, "&7No cleanup job has run yet.")
                    );
            case "cancel" -> send(
                    sender,
                    plugin.service().cancelCleanupJob() ? "&eCancelled the active cleanup job." : "&7No active cleanup job is running."
            );
            default -> send(sender, "&e/villagegrowth cleanup rollback|supports|orphan-items|status|cancel");
        }
    }

    /**
     * Active takes precedence over cancelled when choosing the state word. Skipped work is shown
     * as one sum of unloaded blocks and unloaded supports. The chunk-load flag is printed as
     * "allowed" or "disabled".
     */
    private String formatCleanupStatus(CleanupJobStatus status) {
        String state = status.active() ? "&aactive" : status.cancelled() ? "&ccancelled" : "&7complete";
        return "&7Cleanup " + status.type() + " is " + state
                + "&7: cancelled=&f" + status.cancelledProjects()
                + " &7blocks=&f" + status.processedBlockTargets() + "/" + status.totalBlockTargets()
                + " &7rolledBack=&f" + status.rolledBackBlocks()
                + " &7supports=&f" + status.processedSupports() + "/" + status.totalSupports()
                + " &7items=&f" + status.removedItems()
                + " &7itemChunks=&f" + status.processedItemChunks() + "/" + status.totalItemChunks()
                + " &7skippedUnloaded=&f" + (status.skippedUnloadedBlocks() + status.skippedUnloadedSupports())
                + (status.loadUnloadedChunks() ? " &7chunkLoads=&eallowed" : " &7chunkLoads=&adisabled");
    }

    /**
     * Shared by pause and resume through the paused flag. An unresolved village and a false result
     * from the service both produce the same unknown-village message.
     */
    private void pause(CommandSender sender, String[] args, boolean paused) {
        if (!sender.hasPermission("villagegrowth.admin.pause")) {
            send(sender, plugin.settings().messages().noPermission());
            return;
        }
        Optional<String> villageId = resolveVillage(sender, args, 1);
        if (villageId.isEmpty() || !plugin.service().pause(villageId.orElseThrow(), paused)) {
            send(sender, plugin.settings().messages().unknownVillage());
            return;
        }
        send(sender, paused ? "&aVillage growth paused." : "&aVillage growth resumed.");
    }

    private void save(CommandSender sender) {
        if (!sender.hasPermission("villagegrowth.admin.save")) {
            send(sender, plugin.settings().messages().noPermission());
            return;
        }
        // The service's boolean decides between the configured saved and save-failed texts.
        send(sender, plugin.service().save()
                ? plugin.settings().messages().saved()
                : plugin.settings().messages().saveFailed());
    }

    private void backup(CommandSender sender) {
        if (!sender.hasPermission("villagegrowth.admin.backup")) {
            send(sender, plugin.settings().messages().noPermission());
            return;
        }
        // A null file is treated as failure. On success only the file name is printed, not the
        // full path.
        File backup = plugin.service().backup();
        send(sender, backup == null ? "&cBackup failed. Check console." : "&aBackup created: &f" + backup.getName());
    }

    private void reload(CommandSender sender) {
        if (!sender.hasPermission("villagegrowth.admin.reload")) {
            send(sender, plugin.settings().messages().noPermission());
            return;
        }
        // A failed reload reuses the configured save-failed message, because no separate
        // reload-failure text is read here.
        send(sender, plugin.reloadVillageGrowth()
                ? plugin.settings().messages().reloaded()
                : plugin.settings().messages().saveFailed());
    }

    /**
     * The two early returns must stay ahead of savedBounds().orElseThrow(). That call assumes
     * saved bounds exist once the selection is neither too large nor free of capturable blocks,
     * and it throws NoSuchElementException if that assumption fails.
     */
    private void sendSelectionSummary(CommandSender sender, TemplateSelectionSummary summary) {
        var selected = summary.selectedBounds();
        send(
                sender,
                "&eSelection &7world=&f" + summary.worldName()
                        + " &7selected=&f" + boundsLabel(selected)
                        + " &7size=&f" + sizeLabel(selected)
                        + " &7volume=&f" + summary.selectedVolume()
        );
        if (summary.selectionTooLarge()) {
            send(sender, "&cSelection is too large to save. Shrink it or use &f/vg templates detect&c.");
            return;
        }
        if (!summary.hasCapturableBlocks()) {
            send(sender, "&cNo capturable building blocks found. Terrain, plants, liquids, and scaffolding are ignored.");
            return;
        }
        var saved = summary.savedBounds().orElseThrow();
        send(
                sender,
                "&7Will save=&f" + boundsLabel(saved)
                        + " &7size=&f" + sizeLabel(saved)
                        + " &7volume=&f" + summary.savedVolume()
                        + " &7blocks=&f" + summary.capturableBlocks()
                        + " &7air-clears=&f" + summary.interiorAirClears()
        );
        if (summary.trimmed()) {
            send(sender, "&eEmpty margins were trimmed; the particle outline shows the saved building bounds.");
        }
        if (!summary.keyMaterialCounts().isEmpty()) {
            send(sender, "&7Key blocks: &f" + formatCounts(summary.keyMaterialCounts()));
        }
    }

    /**
     * Formats a box as min corner then max corner, for example "10,64,-5 -> 20,70,3".
     */
    private String boundsLabel(CustomTemplateCapture.Bounds bounds) {
        return bounds.minX() + "," + bounds.minY() + "," + bounds.minZ()
                + " -> " + bounds.maxX() + "," + bounds.maxY() + "," + bounds.maxZ();
    }

    /**
     * Size is printed as X by Y by Z, in the order the bounds record provides.
     */
    private String sizeLabel(CustomTemplateCapture.Bounds bounds) {
        return bounds.sizeX() + "x" + bounds.sizeY() + "x" + bounds.sizeZ();
    }

    /**
     * Prints the full inspect report. An activeProjectId of "-" marks that no project is active,
     * and then only the no-work reason is printed in place of the progress, watchdog and
     * chunk-ticket lines.
     */
    private void sendStatus(CommandSender sender, VillageGrowthStatus status, String mode, Location viewerLocation) {
        send(sender, "&e" + status.villageId());
        send(sender, "&7Inspect mode: &f" + mode + distanceLabel(status.villageId(), viewerLocation));
        send(sender, "&7Population: &f" + status.population()
                + " &7babies=&f" + status.babies());
        send(sender, "&7Beds: &f" + status.beds()
                + " &7planned=&f" + status.plannedBeds()
                + " &7effective=&f" + status.effectiveBeds()
                + " &7employed=&f" + status.employedAdults()
                + " &7unemployed=&f" + status.unemployedAdults()
                + " &7professions real/planned=&f" + status.realProfessions() + "/" + status.plannedProfessions()
                + " &7missing professions=&f" + status.missingProfessions());
        send(sender, "&7Templates: &f" + status.templates()
                + " &7active projects=&f" + status.activeProjects()
                + " &7scouting=&f" + status.scoutingProjects()
                + " &7queued=&f" + status.queuedProjects()
                + " &7paused=&f" + status.paused());
        // The progress line puts placed blocks against physical steps next to matching steps
        // against all steps, because the two totals count different step sets.
        if (!"-".equals(status.activeProjectId())) {
            send(sender, "&7Project: &f" + status.activeProjectId()
                    + " &7reason=&f" + status.activeProjectReason()
                    + " &7template=&f" + status.activeProjectTemplate());
            send(sender, "&7Progress: &f" + status.activeProjectPlacedBlocks() + "/" + status.activeProjectPhysicalSteps()
                    + " &7matching(all)=&f" + status.activeProjectMatchingSteps() + "/" + status.activeProjectSteps()
                    + " &7paths=&f" + status.activeProjectPathBacklog()
                    + " &7unloaded=&f" + status.activeProjectUnloadedSteps()
                    + " &7blocked=&f" + status.activeProjectBlockedSteps()
                    + " &7completion-scan=&f" + status.activeProjectCompletionChecked() + "/" + status.activeProjectCompletionTotal()
                    + " &7origin=&f" + status.activeProjectOrigin()
                    + " &7center distance=&f" + status.activeProjectCenterDistance()
                    + " &7target=&f" + status.currentTarget()
                    + " &7chunk=&f" + status.currentTargetChunkState()
                    + " &7worker=&f" + status.assignedWorkerId()
                    + " &7phase=&f" + status.assignedWorkerRoutePhase()
                    + " &7age ms=&f" + status.activeProjectLastProgressAgeMillis());
            send(sender, "&7Worker watchdog: &f" + status.workerWatchdogStatus());
            send(sender, "&7Worker blocker: &f" + status.workerBlockerStatus());
            send(sender, "&7No-work reason: &f" + status.noWorkReason());
            send(sender, "&7Chunk tickets: &f" + status.ticketedChunks()
                    + " &7pending release=&f" + status.pendingChunkReleases()
                    + " &7cap denied=&f" + status.chunkTicketCapDenied());
        } else {
            send(sender, "&7No-work reason: &f" + status.noWorkReason());
        }
        // The damage lines appear only when the status reports blocking damage, keyed by name with
        // counts.
        if (!status.blockingDamage().isEmpty()) {
            send(sender, "&7Blocked by VillageMemory damage: &f" + formatCounts(status.blockingDamage()));
            send(sender, "&7Memory repair: &f" + status.memoryRepairStatus());
        }
        send(sender, "&7Warehouse: &fbuilt=" + status.warehouseBuilt()
                + " &7containers=&f" + status.warehouseContainers()
                + " &7slots=&f" + status.warehouseSlots()
                + " &7real=&f" + formatCounts(status.warehouseRealResources())
                + " &7virtual=&f" + formatCounts(status.warehouseVirtualResources())
                + " &7internals=&f" + status.logisticsInternals()
                + " &7inventory=&f" + status.logisticsInventorySource()
                + " &7collectors=&f" + status.activeResourceCollectors()
                + " &7collector ids=&f" + blankDash(status.activeResourceCollectorIds())
                + " &7cargo=&f" + status.activeResourceCargo()
                + " &7depositors=&f" + status.activeInventoryDepositors()
                + " &7depositor ids=&f" + blankDash(status.activeInventoryDepositorIds())
                + " &7cooldowns=&f" + status.inventoryDepositCooldowns()
                + " &7unsafe route age ms=&f" + (status.unsafeWarehouseRouteAgeMillis() < 0L ? "-" : status.unsafeWarehouseRouteAgeMillis())
                + " &7scan=&f" + status.resourceCollectionDiagnostics()
                + " &7pickup failure=&f" + status.lastResourceCollectionFailure()
                + " &7last failure=&f" + status.lastInventoryDepositFailure()
                + " &7transfers=&f" + status.activeLogisticsTransfers()
                + " &7blocked paths=&f" + status.blockedPathTargets());
        send(sender, "&7Workers: &f" + status.activeWorkers()
                + " &7candidates=&f" + status.workerCandidates()
                + " &7excluded=&f" + formatCounts(status.workerExclusions())
                + " &7last assignment=&f" + status.workerAssignmentStatus()
                + " &7assignment age ms=&f" + (status.workerAssignmentAgeMillis() < 0L ? "never" : status.workerAssignmentAgeMillis())
                + " &7reserved=&f" + status.reservedHomeVillagers()
                + " &7scouts=&f" + status.activeScouts()
                + " &7remote builders=&f" + status.remoteBuilders()
                + " &7local builders=&f" + status.localBuilders());
        send(sender,
                "&7Safety: &7supports=&f" + status.temporarySupports()
                        + " &7hostile paused=&f" + status.dangerPausedTargets()
                        + " &7route blocked=&f" + status.routeBlockedTargets()
                        + " &7handoff cooldowns=&f" + status.workerHandoffCooldowns()
                        + " &7rejected sites=&f" + status.rejectedSites()
                        + " &7census age ms=&f" + status.cachedCensusAgeMillis()
                        + " &7expired cleaned=&f" + status.expiredSupportsCleaned()
        );
    }

    /**
     * Resolution order: a missing argument gives a player their current village and gives the
     * console nothing. "nearest" from a player uses the nearest village. Any other word, including
     * "nearest" sent from the console, is looked up as an id. Each path returns the id from the
     * service's status, not the raw argument.
     */
    private Optional<String> resolveVillage(CommandSender sender, String[] args, int index) {
        if (args.length <= index) {
            if (sender instanceof Player player) {
                return plugin.service().currentStatus(player).map(VillageGrowthStatus::villageId);
            }
            return Optional.empty();
        }
        if ("nearest".equalsIgnoreCase(args[index]) && sender instanceof Player player) {
            return plugin.service().nearestStatus(player).map(VillageGrowthStatus::villageId);
        }
        String value = args[index];
        return plugin.service().status(value).map(VillageGrowthStatus::villageId);
    }

    /**
     * Same as resolveVillage for a single token but without the missing-argument fallback;
     * buildCustomTemplate supplies its own fallback.
     */
    private Optional<String> resolveVillageToken(CommandSender sender, String token) {
        if ("nearest".equalsIgnoreCase(token) && sender instanceof Player player) {
            return plugin.service().nearestStatus(player).map(VillageGrowthStatus::villageId);
        }
        return plugin.service().status(token).map(VillageGrowthStatus::villageId);
    }

    /**
     * A trailing category is stripped only when at least two words follow startIndex. A single
     * word therefore always stays the name, even when it is a known category. Example: "save old
     * barn C", where C is a known category, gives the name "old barn" and the normalized C.
     */
    private ParsedTemplateName parseTemplateNameAndCategory(String[] args, int startIndex) {
        if (args.length <= startIndex) {
            return new ParsedTemplateName("", Optional.empty());
        }
        int nameEnd = args.length;
        Optional<String> category = Optional.empty();
        if (args.length > startIndex + 1 && CustomTemplateCategories.knownCategory(args[args.length - 1])) {
            category = Optional.of(CustomTemplateCategories.normalizeCategory(args[args.length - 1]));
            nameEnd--;
        }
        return new ParsedTemplateName(joinArgs(args, startIndex, nameEnd), category);
    }

    /**
     * An empty or inverted range gives "". Otherwise the words are joined with single spaces and
     * trimmed.
     */
    private String joinArgs(String[] args, int startInclusive, int endExclusive) {
        if (endExclusive <= startInclusive) {
            return "";
        }
        return String.join(" ", Arrays.copyOfRange(args, startInclusive, endExclusive)).trim();
    }

    /**
     * Thin delegate, so plan() and tab completion read professions from the same catalog.
     */
    private Optional<String> profession(String raw) {
        return ProfessionJobSiteCatalog.profession(raw);
    }

    /**
     * Null and whitespace-only values both print as "-", so an empty field stays visible in the
     * chat line.
     */
    private String blankDash(String value) {
        return value == null || value.isBlank() ? "-" : value;
    }

    /**
     * The prefix match is case-insensitive and the results are sorted in natural String order. An
     * empty prefix returns every option, sorted.
     */
    private List<String> matching(List<String> options, String prefix) {
        String lower = prefix.toLowerCase(Locale.ROOT);
        return options.stream()
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(lower))
                .sorted()
                .toList();
    }

    /**
     * Formats a map as "a=1, b=2" in the map's own iteration order. An empty map prints "{}", so a
     * missing value is still visible.
     */
    private String formatCounts(Map<String, Integer> counts) {
        return counts.entrySet().stream()
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .reduce((left, right) -> left + ", " + right)
                .orElse("{}");
    }

    /**
     * Returns "" when there is no viewer location (exact-mode inspect), no world, no stored
     * village record, or when the viewer is in another world. The distance is the rounded
     * straight-line distance to the stored centre, clamped at zero before the square root; a
     * squared distance of 50 gives sqrt 7.07, printed as 7.
     */
    private String distanceLabel(String villageId, Location location) {
        if (location == null || location.getWorld() == null) {
            return "";
        }
        Optional<VillageRecord> village = plugin.service().villageRecord(villageId);
        if (village.isEmpty() || !village.orElseThrow().worldName().equals(location.getWorld().getName())) {
            return "";
        }
        VillageRecord record = village.orElseThrow();
        // The viewer's block coordinates are tagged with the village's world name. The equality
        // check above already ensures the viewer is in that same world.
        BlockPos position = new BlockPos(record.worldName(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
        boolean contained = plugin.service().containsVillagePosition(record.id(), position);
        int distance = (int) Math.round(Math.sqrt(Math.max(0L, position.distanceSquared(record.centerX(), record.centerY(), record.centerZ()))));
        return " &7contained=&f" + contained + " &7center distance=&f" + distance;
    }

    /**
     * Every reply goes through here, so the configured prefix is prepended to each line, including
     * lines built from other configured messages.
     */
    private void send(CommandSender sender, String message) {
        sender.sendMessage(component(plugin.settings().messages().prefix() + message));
    }

    private Component component(String text) {
        // legacyAmpersand turns codes such as &a and &7 into colours. Text from service values is
        // deserialized the same way, so any ampersand codes inside it are also rendered.
        return LegacyComponentSerializer.legacyAmpersand().deserialize(text);
    }

    /**
     * Holds a parsed template name and its optional normalized category; an empty name tells
     * saveCustomTemplate to print usage instead of saving.
     */
    private record ParsedTemplateName(String name, Optional<String> category) {
    }
}
