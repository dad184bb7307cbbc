/*
 * Runs the /prank command and its tab completion. onCommand checks the base permission and then
 * hands the first word to one handler per prank or admin action. onTabComplete suggests
 * subcommands, online player names and each prank's allowed mob names. Every prank handler goes
 * through the same steps in the same order: its own permission, a player sender, the argument
 * count, the target, the mob types, a duration in ticks, then a call to the plugin's service,
 * whose PrankResult becomes a chat message. Bad input throws IllegalArgumentException, which
 * onCommand reports as a denial. Failures that have already messaged the sender throw
 * HandledCommandException, which onCommand ignores.
 */
package dev.thunder.minecraftplugins.justaprankbro;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PrankCommand implements CommandExecutor, TabCompleter {
    /**
     * First-word suggestions for tab completion only; onCommand dispatches through its own switch
     * and never reads this list, so a new subcommand needs an entry here, a case in that switch, a
     * line in help and, if it is a single-mob scene, a name in simpleScene.
     */
    private static final List<String> ROOT = List.of(
            "kidnap",
            "trial",
            "funeral",
            "abduction",
            "gameshow",
            "meteor",
            "haunted",
            "shrinkray",
            "cookoff",
            "execution",
            "heist",
            "pirate",
            "museum",
            "circus",
            "detention",
            "factory",
            "carwash",
            "clawmachine",
            "bowling",
            "dentist",
            "photoshoot",
            "wrestling",
            "toggle",
            "status",
            "reload",
            "panic"
    );
    /**
     * Inclusive bounds, in seconds, for a typed trial jail time. The error text in
     * trialJailDurationTicks writes 1 and 120 out literally, so it has to be changed along with
     * these values.
     */
    private static final long MIN_TRIAL_JAIL_SECONDS = 1L;
    private static final long MAX_TRIAL_JAIL_SECONDS = 120L;
    /**
     * Inclusive bounds for a typed funeral coffin time; funeralCoffinDurationTicks also writes the
     * numbers literally in its error text.
     */
    private static final long MIN_FUNERAL_COFFIN_SECONDS = 1L;
    private static final long MAX_FUNERAL_COFFIN_SECONDS = 120L;
    /**
     * Inclusive bounds for a typed abduction scan time, with the same literal numbers in the text
     * of abductionScanDurationTicks.
     */
    private static final long MIN_ABDUCTION_SCAN_SECONDS = 1L;
    private static final long MAX_ABDUCTION_SCAN_SECONDS = 120L;
    /**
     * Shared bounds for every single-mob scene that goes through sceneDurationTicks, from gameshow
     * to wrestling.
     */
    private static final long MIN_SCENE_SECONDS = 1L;
    private static final long MAX_SCENE_SECONDS = 120L;

    /**
     * Gives access to the service, which supplies settings and mob lists and starts pranks.
     * Settings are fetched through the service each time they are needed, not kept in this class,
     * so after a reload the values read are whatever the service returns at that moment.
     */
    private final JustAPrankBroPlugin plugin;

    public PrankCommand(JustAPrankBroPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns true on every normal exit, so Bukkit never prints the command's registered usage
     * text; all feedback comes from PrankMessages or help instead. Exceptions other than the two
     * caught types are not caught here and go on to Bukkit.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String @NotNull [] args) {
        // The base permission gates every subcommand. The status subcommand needs nothing more,
        // while the others add their own permission through require.
        if (!has(sender, "justaprankbro.command")) {
            PrankMessages.send(sender, plugin.service().settings(), plugin.service().settings().messages().noPermission());
            return true;
        }
        // A bare /prank lists the usage lines instead of treating the missing word as an error.
        if (args.length == 0) {
            help(sender, label);
            return true;
        }
        try {
            // Lowercasing with Locale.ROOT makes "Kidnap" dispatch like "kidnap" whatever the
            // server's default locale is. An unrecognised word falls through to help.
            switch (args[0].toLowerCase(Locale.ROOT)) {
                case "kidnap" -> kidnap(sender, args);
                case "trial" -> trial(sender, args);
                case "funeral" -> funeral(sender, args);
                case "abduction" -> abduction(sender, args);
                case "gameshow" -> gameshow(sender, args);
                case "meteor" -> meteor(sender, args);
                case "haunted" -> haunted(sender, args);
                case "shrinkray" -> shrinkray(sender, args);
                case "cookoff" -> cookoff(sender, args);
                case "execution" -> execution(sender, args);
                case "heist" -> heist(sender, args);
                case "pirate" -> pirate(sender, args);
                case "museum" -> museum(sender, args);
                case "circus" -> circus(sender, args);
                case "detention" -> detention(sender, args);
                case "factory" -> factory(sender, args);
                case "carwash" -> carwash(sender, args);
                case "clawmachine" -> clawmachine(sender, args);
                case "bowling" -> bowling(sender, args);
                case "dentist" -> dentist(sender, args);
                case "photoshoot" -> photoshoot(sender, args);
                case "wrestling" -> wrestling(sender, args);
                case "toggle" -> toggle(sender);
                case "status" -> status(sender);
                case "reload" -> reload(sender);
                case "panic" -> panic(sender);
                default -> help(sender, label);
            }
        } catch (HandledCommandException ignored) {
        } catch (IllegalArgumentException exception) {
            // Any IllegalArgumentException that leaves a handler becomes a denial, with the
            // exception text as the reason. Such exceptions come from bad usage, unknown or
            // disallowed mobs, a missing target, seconds out of range, or the parser and service.
            // For example, "/prank trial Steve villager" has only three words, so the reason is
            // the trial usage line.
            PrankMessages.send(sender, plugin.service().settings(), plugin.service().settings().messages().prankDenied(), Map.of("reason", exception.getMessage()));
        }
        return true;
    }

    /**
     * Only senders with the base permission get suggestions; per-prank permissions are not
     * checked, so a sender may see subcommands they cannot run. The checks run from top to bottom
     * and the first one that matches returns its list.
     */
    @Override
    public @Nullable List<String> onTabComplete(
            @NotNull CommandSender sender,
            @NotNull Command command,
            @NotNull String alias,
            String @NotNull [] args
    ) {
        if (!has(sender, "justaprankbro.command")) {
            return Collections.emptyList();
        }
        if (args.length == 1) {
            // While the first word is being typed, the fixed subcommand list is filtered by what
            // has been typed so far.
            return matching(ROOT, args[0]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("kidnap")) {
            // The second word of every prank is the target, so online player names are offered.
            // Selectors such as @p work in target but are never suggested.
            return matching(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList(), args[1]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("trial")) {
            return matching(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList(), args[1]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("funeral")) {
            return matching(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList(), args[1]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("abduction")) {
            return matching(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList(), args[1]);
        }
        // simpleScene covers all the pranks that take a target and one mob, so they share one
        // check for the player-name position.
        if (args.length == 2 && simpleScene(args[0])) {
            return matching(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList(), args[1]);
        }
        // kidnap accepts up to maxMobs mob words after the subcommand and the player, so mob names
        // are offered from argument 3 through maxMobs + 2. With maxMobs 4 that means argument
        // counts 3 to 6, and a seventh word gets nothing.
        if (
                args.length >= 3
                        && args.length <= plugin.service().settings().kidnap().maxMobs() + 2
                        && args[0].equalsIgnoreCase("kidnap")
        ) {
            // The word being completed is always the last element of args, whichever slot that is.
            return matching(plugin.service().allowedMobNames(), args[args.length - 1]);
        }
        // Slots 3 and 4 are the judge and the guard, and both draw on the trial list. The optional
        // jailSeconds in slot 5 gets no suggestions.
        if ((args.length == 3 || args.length == 4) && args[0].equalsIgnoreCase("trial")) {
            return matching(plugin.service().allowedTrialMobNames(), args[args.length - 1]);
        }
        // Slots 3 and 4 are the mourner and the priest. Slot 4 may also hold seconds, but only mob
        // names are offered there.
        if ((args.length == 3 || args.length == 4) && args[0].equalsIgnoreCase("funeral")) {
            return matching(plugin.service().allowedFuneralMobNames(), args[args.length - 1]);
        }
        // The single-mob pranks offer their role mob only in slot 3; their optional seconds slot
        // gets nothing.
        if (args.length == 3 && args[0].equalsIgnoreCase("abduction")) {
            return matching(plugin.service().allowedAbductionMobNames(), args[args.length - 1]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("gameshow")) {
            return matching(plugin.service().allowedGameShowMobNames(), args[args.length - 1]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("meteor")) {
            return matching(plugin.service().allowedMeteorMobNames(), args[args.length - 1]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("haunted")) {
            return matching(plugin.service().allowedHauntedMobNames(), args[args.length - 1]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("shrinkray")) {
            return matching(plugin.service().allowedShrinkRayMobNames(), args[args.length - 1]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("cookoff")) {
            return matching(plugin.service().allowedCookoffMobNames(), args[args.length - 1]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("execution")) {
            return matching(plugin.service().allowedExecutionMobNames(), args[args.length - 1]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("heist")) {
            return matching(plugin.service().allowedHeistMobNames(), args[args.length - 1]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("pirate")) {
            return matching(plugin.service().allowedPirateMobNames(), args[args.length - 1]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("museum")) {
            return matching(plugin.service().allowedMuseumMobNames(), args[args.length - 1]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("circus")) {
            return matching(plugin.service().allowedCircusMobNames(), args[args.length - 1]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("detention")) {
            return matching(plugin.service().allowedDetentionMobNames(), args[args.length - 1]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("factory")) {
            return matching(plugin.service().allowedFactoryMobNames(), args[args.length - 1]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("carwash")) {
            return matching(plugin.service().allowedCarWashMobNames(), args[args.length - 1]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("clawmachine")) {
            return matching(plugin.service().allowedClawMachineMobNames(), args[args.length - 1]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("bowling")) {
            return matching(plugin.service().allowedBowlingMobNames(), args[args.length - 1]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("dentist")) {
            return matching(plugin.service().allowedDentistMobNames(), args[args.length - 1]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("photoshoot")) {
            return matching(plugin.service().allowedPhotoshootMobNames(), args[args.length - 1]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("wrestling")) {
            return matching(plugin.service().allowedWrestlingMobNames(), args[args.length - 1]);
        }
        // Any other position, including words after a complete command, gets an empty list rather
        // than null, so Bukkit does not fall back to its default player-name suggestions.
        return Collections.emptyList();
    }

    /**
     * Starts the kidnap prank with one or more mob types. The permission check comes first, then
     * the player-only check, then the usage check, so a console sender without permission only
     * hears the permission message.
     */
    private void kidnap(CommandSender sender, String[] args) {
        require(sender, "justaprankbro.prank.kidnap");
        Player actor = playerOnly(sender);
        // Only a minimum of one mob is checked here. Every word from index 2 on goes to
        // MobTypeParser.parseAll together with the settings.
        if (args.length < 3) {
            throw new IllegalArgumentException("Usage: /prank kidnap <player> <mob> [mob2] [mob3] [mob4]");
        }
        // The target is resolved before any mob is parsed, so an offline or unmatched player is
        // reported before a bad mob word.
        Player target = target(sender, args[1]);
        List<EntityType> mobs = MobTypeParser.parseAll(args, 2, plugin.service().settings());
        PrankResult result = plugin.service().kidnap(actor, target, mobs);
        if (result.success()) {
            // On success, the mob list is shown through mobLabel as a bracketed list such as
            // "[zombie, skeleton]".
            PrankMessages.send(
                    sender,
                    plugin.service().settings(),
                    plugin.service().settings().messages().kidnapStarted(),
                    Map.of("target", target.getName(), "mobs", mobLabel(mobs))
            );
            return;
        }
        // A failed result whose message starts with "cooldown:" carries the remaining seconds
        // after the prefix. For example, "cooldown:12" fills the seconds placeholder with "12",
        // and any other message becomes the denial reason.
        if (result.message().startsWith("cooldown:")) {
            PrankMessages.send(
                    sender,
                    plugin.service().settings(),
                    plugin.service().settings().messages().cooldown(),
                    Map.of("seconds", result.message().substring("cooldown:".length()))
            );
            return;
        }
        PrankMessages.send(
                sender,
                plugin.service().settings(),
                plugin.service().settings().messages().prankDenied(),
                Map.of("reason", result.message())
        );
    }

    /**
     * Takes a target, a judge mob, a guard mob and an optional jail time in seconds, which makes 4
     * or 5 words counting the subcommand.
     */
    private void trial(CommandSender sender, String[] args) {
        require(sender, "justaprankbro.prank.trial");
        Player actor = playerOnly(sender);
        if (args.length < 4 || args.length > 5) {
            throw new IllegalArgumentException("Usage: /prank trial <player> <judgeMob> <guardMob> [jailSeconds]");
        }
        Player target = target(sender, args[1]);
        // Judge and guard are checked against the same trial allow-list; the role word only
        // changes the error text, so a bad guard reads "Unknown guard mob type: ...".
        EntityType judge = trialMob(args[2], "judge");
        EntityType guard = trialMob(args[3], "guard");
        // The whole args array is passed, and the helper reads index 4 itself. If that word is
        // absent, the configured tick count is used as it is.
        long jailDurationTicks = trialJailDurationTicks(args, plugin.service().settings().trial().jailDurationTicks());
        PrankResult result = plugin.service().trial(actor, target, judge, guard, jailDurationTicks);
        if (result.success()) {
            // Mob types are shown as lowercased enum names, so VILLAGER appears as villager.
            PrankMessages.send(
                    sender,
                    plugin.service().settings(),
                    plugin.service().settings().messages().trialStarted(),
                    Map.of("target", target.getName(), "judge", judge.name().toLowerCase(Locale.ROOT), "guard", guard.name().toLowerCase(Locale.ROOT))
            );
            return;
        }
        if (result.message().startsWith("cooldown:")) {
            PrankMessages.send(
                    sender,
                    plugin.service().settings(),
                    plugin.service().settings().messages().cooldown(),
                    Map.of("seconds", result.message().substring("cooldown:".length()))
            );
            return;
        }
        PrankMessages.send(
                sender,
                plugin.service().settings(),
                plugin.service().settings().messages().prankDenied(),
                Map.of("reason", result.message())
        );
    }

    /**
     * The mourner is required. The priest and the duration are optional and can be given in either
     * of the two forms handled below.
     */
    private void funeral(CommandSender sender, String[] args) {
        require(sender, "justaprankbro.prank.funeral");
        Player actor = playerOnly(sender);
        if (args.length < 3 || args.length > 5) {
            throw new IllegalArgumentException("Usage: /prank funeral <player> <mournerMob> [priestMob] [seconds]");
        }
        Player target = target(sender, args[1]);
        EntityType mourner = funeralMob(args[2], "mourner");
        // Both values start from settings and are overwritten only when the sender supplies them.
        EntityType priest = plugin.service().settings().funeral().defaultPriestMob();
        long coffinDurationTicks = plugin.service().settings().funeral().coffinDurationTicks();
        // With four words the fourth is ambiguous: if it parses as a long it is the duration,
        // otherwise it is the priest mob. "/prank funeral Steve zombie 30" keeps the default
        // priest and gives 30 * 20 = 600 ticks. "/prank funeral Steve zombie skeleton" keeps the
        // default duration. A negative number such as -3 still counts as numeric, so it fails the
        // seconds range check instead of the mob lookup.
        if (args.length == 4) {
            if (isWholeNumber(args[3])) {
                coffinDurationTicks = funeralCoffinDurationTicks(args[3]);
            } else {
                priest = funeralMob(args[3], "priest");
            }
        }
        // With five words the order is fixed, priest first and then seconds, and nothing is
        // guessed.
        if (args.length == 5) {
            priest = funeralMob(args[3], "priest");
            coffinDurationTicks = funeralCoffinDurationTicks(args[4]);
        }
        PrankResult result = plugin.service().funeral(actor, target, mourner, priest, coffinDurationTicks);
        if (result.success()) {
            PrankMessages.send(
                    sender,
                    plugin.service().settings(),
                    plugin.service().settings().messages().funeralStarted(),
                    Map.of("target", target.getName(), "mourners", mourner.name().toLowerCase(Locale.ROOT), "priest", priest.name().toLowerCase(Locale.ROOT))
            );
            return;
        }
        if (result.message().startsWith("cooldown:")) {
            PrankMessages.send(
                    sender,
                    plugin.service().settings(),
                    plugin.service().settings().messages().cooldown(),
                    Map.of("seconds", result.message().substring("cooldown:".length()))
            );
            return;
        }
        PrankMessages.send(
                sender,
                plugin.service().settings(),
                plugin.service().settings().messages().prankDenied(),
                Map.of("reason", result.message())
        );
    }

    /**
     * Takes one alien mob and an optional scan time; without the fourth word the configured scan
     * ticks are used.
     */
    private void abduction(CommandSender sender, String[] args) {
        require(sender, "justaprankbro.prank.abduction");
        Player actor = playerOnly(sender);
        if (args.length < 3 || args.length > 4) {
            throw new IllegalArgumentException("Usage: /prank abduction <player> <alienMob> [seconds]");
        }
        Player target = target(sender, args[1]);
        EntityType alien = abductionMob(args[2]);
        // A typed value is range-checked, but the configured default is passed on without any 1 to
        // 120 check.
        long scanDurationTicks = args.length == 4 ? abductionScanDurationTicks(args[3]) : plugin.service().settings().abduction().scanDurationTicks();
        PrankResult result = plugin.service().abduction(actor, target, alien, scanDurationTicks);
        if (result.success()) {
            PrankMessages.send(
                    sender,
                    plugin.service().settings(),
                    plugin.service().settings().messages().abductionStarted(),
                    Map.of("target", target.getName(), "alien", alien.name().toLowerCase(Locale.ROOT))
            );
            return;
        }
        if (result.message().startsWith("cooldown:")) {
            PrankMessages.send(
                    sender,
                    plugin.service().settings(),
                    plugin.service().settings().messages().cooldown(),
                    Map.of("seconds", result.message().substring("cooldown:".length()))
            );
            return;
        }
        PrankMessages.send(
                sender,
                plugin.service().settings(),
                plugin.service().settings().messages().prankDenied(),
                Map.of("reason", result.message())
        );
    }

    /**
     * Shows the pattern shared by every single-mob scene from here through wrestling. One role mob
     * is checked against that scene's allow-list in settings, an optional seconds word goes
     * through the scene's duration wrapper, and sendSimpleResult gives the feedback.
     */
    private void gameshow(CommandSender sender, String[] args) {
        require(sender, "justaprankbro.prank.gameshow");
        Player actor = playerOnly(sender);
        // Three or four words are allowed: subcommand, target, host mob and optional seconds. A
        // fifth word is a usage error.
        if (args.length < 3 || args.length > 4) {
            throw new IllegalArgumentException("Usage: /prank gameshow <player> <hostMob> [seconds]");
        }
        Player target = target(sender, args[1]);
        EntityType host = roleMob(args[2], plugin.service().settings().gameshow().allowedMobs(), "host");
        // "/prank gameshow Steve villager 45" gives 45 * 20 = 900 ticks. Leaving out the 45 uses
        // the configured ticks without a range check.
        long durationTicks = args.length == 4 ? gameshowDurationTicks(args[3]) : plugin.service().settings().gameshow().durationTicks();
        PrankResult result = plugin.service().gameshow(actor, target, host, durationTicks);
        // The last argument is the placeholder key under which the host's lowercased mob name is
        // passed to the success message.
        sendSimpleResult(sender, target, host, result, plugin.service().settings().messages().gameshowStarted(), "host");
    }

    /**
     * Same shape as gameshow. The reporter must be in the meteor reporter allow-list, and typed
     * seconds replace the configured crater duration.
     */
    private void meteor(CommandSender sender, String[] args) {
        require(sender, "justaprankbro.prank.meteor");
        Player actor = playerOnly(sender);
        if (args.length < 3 || args.length > 4) {
            throw new IllegalArgumentException("Usage: /prank meteor <player> <reporterMob> [seconds]");
        }
        Player target = target(sender, args[1]);
        EntityType reporter = roleMob(args[2], plugin.service().settings().meteor().allowedReporterMobs(), "reporter");
        long durationTicks = args.length == 4 ? meteorCraterDurationTicks(args[3]) : plugin.service().settings().meteor().craterDurationTicks();
        PrankResult result = plugin.service().meteor(actor, target, reporter, durationTicks);
        sendSimpleResult(sender, target, reporter, result, plugin.service().settings().messages().meteorStarted(), "reporter");
    }

    /**
     * Same shape as gameshow. The ghost is checked against the haunted ghost list, and the mob
     * name goes under the key "ghost".
     */
    private void haunted(CommandSender sender, String[] args) {
        require(sender, "justaprankbro.prank.haunted");
        Player actor = playerOnly(sender);
        if (args.length < 3 || args.length > 4) {
            throw new IllegalArgumentException("Usage: /prank haunted <player> <ghostMob> [seconds]");
        }
        Player target = target(sender, args[1]);
        EntityType ghost = roleMob(args[2], plugin.service().settings().haunted().allowedGhostMobs(), "ghost");
        long durationTicks = args.length == 4 ? hauntedDurationTicks(args[3]) : plugin.service().settings().haunted().durationTicks();
        PrankResult result = plugin.service().haunted(actor, target, ghost, durationTicks);
        sendSimpleResult(sender, target, ghost, result, plugin.service().settings().messages().hauntedStarted(), "ghost");
    }

    /**
     * Same shape as gameshow. Typed seconds replace the configured observation ticks, and the
     * scientist allow-list applies.
     */
    private void shrinkray(CommandSender sender, String[] args) {
        require(sender, "justaprankbro.prank.shrinkray");
        Player actor = playerOnly(sender);
        if (args.length < 3 || args.length > 4) {
            throw new IllegalArgumentException("Usage: /prank shrinkray <player> <scientistMob> [seconds]");
        }
        Player target = target(sender, args[1]);
        EntityType scientist = roleMob(args[2], plugin.service().settings().shrinkray().allowedScientistMobs(), "scientist");
        long durationTicks = args.length == 4 ? shrinkRayObservationTicks(args[3]) : plugin.service().settings().shrinkray().observationTicks();
        PrankResult result = plugin.service().shrinkray(actor, target, scientist, durationTicks);
        sendSimpleResult(sender, target, scientist, result, plugin.service().settings().messages().shrinkrayStarted(), "scientist");
    }

    /**
     * Same shape as gameshow, using the chef allow-list and the cookoff default duration.
     */
    private void cookoff(CommandSender sender, String[] args) {
        require(sender, "justaprankbro.prank.cookoff");
        Player actor = playerOnly(sender);
        if (args.length < 3 || args.length > 4) {
            throw new IllegalArgumentException("Usage: /prank cookoff <player> <chefMob> [seconds]");
        }
        Player target = target(sender, args[1]);
        EntityType chef = roleMob(args[2], plugin.service().settings().cookoff().allowedChefMobs(), "chef");
        long durationTicks = args.length == 4 ? cookoffDurationTicks(args[3]) : plugin.service().settings().cookoff().durationTicks();
        PrankResult result = plugin.service().cookoff(actor, target, chef, durationTicks);
        sendSimpleResult(sender, target, chef, result, plugin.service().settings().messages().cookoffStarted(), "chef");
    }

    /**
     * Same shape as gameshow, using the executioner allow-list and the execution default duration.
     */
    private void execution(CommandSender sender, String[] args) {
        require(sender, "justaprankbro.prank.execution");
        Player actor = playerOnly(sender);
        if (args.length < 3 || args.length > 4) {
            throw new IllegalArgumentException("Usage: /prank execution <player> <executionerMob> [seconds]");
        }
        Player target = target(sender, args[1]);
        EntityType executioner = roleMob(args[2], plugin.service().settings().execution().allowedExecutionerMobs(), "executioner");
        long durationTicks = args.length == 4 ? executionDurationTicks(args[3]) : plugin.service().settings().execution().durationTicks();
        PrankResult result = plugin.service().execution(actor, target, executioner, durationTicks);
        sendSimpleResult(sender, target, executioner, result, plugin.service().settings().messages().executionStarted(), "executioner");
    }

    /**
     * Same shape as gameshow, using the robber allow-list and the heist default duration.
     */
    private void heist(CommandSender sender, String[] args) {
        require(sender, "justaprankbro.prank.heist");
        Player actor = playerOnly(sender);
        if (args.length < 3 || args.length > 4) {
            throw new IllegalArgumentException("Usage: /prank heist <player> <robberMob> [seconds]");
        }
        Player target = target(sender, args[1]);
        EntityType robber = roleMob(args[2], plugin.service().settings().heist().allowedRobberMobs(), "robber");
        long durationTicks = args.length == 4 ? heistDurationTicks(args[3]) : plugin.service().settings().heist().durationTicks();
        PrankResult result = plugin.service().heist(actor, target, robber, durationTicks);
        sendSimpleResult(sender, target, robber, result, plugin.service().settings().messages().heistStarted(), "robber");
    }

    /**
     * Same shape as gameshow, using the captain allow-list and the pirate default duration.
     */
    private void pirate(CommandSender sender, String[] args) {
        require(sender, "justaprankbro.prank.pirate");
        Player actor = playerOnly(sender);
        if (args.length < 3 || args.length > 4) {
            throw new IllegalArgumentException("Usage: /prank pirate <player> <captainMob> [seconds]");
        }
        Player target = target(sender, args[1]);
        EntityType captain = roleMob(args[2], plugin.service().settings().pirate().allowedCaptainMobs(), "captain");
        long durationTicks = args.length == 4 ? pirateDurationTicks(args[3]) : plugin.service().settings().pirate().durationTicks();
        PrankResult result = plugin.service().pirate(actor, target, captain, durationTicks);
        sendSimpleResult(sender, target, captain, result, plugin.service().settings().messages().pirateStarted(), "captain");
    }

    /**
     * Same shape as gameshow, using the curator allow-list and the museum default duration.
     */
    private void museum(CommandSender sender, String[] args) {
        require(sender, "justaprankbro.prank.museum");
        Player actor = playerOnly(sender);
        if (args.length < 3 || args.length > 4) {
            throw new IllegalArgumentException("Usage: /prank museum <player> <curatorMob> [seconds]");
        }
        Player target = target(sender, args[1]);
        EntityType curator = roleMob(args[2], plugin.service().settings().museum().allowedCuratorMobs(), "curator");
        long durationTicks = args.length == 4 ? museumDurationTicks(args[3]) : plugin.service().settings().museum().durationTicks();
        PrankResult result = plugin.service().museum(actor, target, curator, durationTicks);
        sendSimpleResult(sender, target, curator, result, plugin.service().settings().messages().museumStarted(), "curator");
    }

    /**
     * Same shape as gameshow, using the ringmaster allow-list and the circus default duration.
     */
    private void circus(CommandSender sender, String[] args) {
        require(sender, "justaprankbro.prank.circus");
        Player actor = playerOnly(sender);
        if (args.length < 3 || args.length > 4) {
            throw new IllegalArgumentException("Usage: /prank circus <player> <ringmasterMob> [seconds]");
        }
        Player target = target(sender, args[1]);
        EntityType ringmaster = roleMob(args[2], plugin.service().settings().circus().allowedRingmasterMobs(), "ringmaster");
        long durationTicks = args.length == 4 ? circusDurationTicks(args[3]) : plugin.service().settings().circus().durationTicks();
        PrankResult result = plugin.service().circus(actor, target, ringmaster, durationTicks);
        sendSimpleResult(sender, target, ringmaster, result, plugin.service().settings().messages().circusStarted(), "ringmaster");
    }

    /**
     * Same shape as gameshow, using the teacher allow-list and the detention default duration.
     */
    private void detention(CommandSender sender, String[] args) {
        require(sender, "justaprankbro.prank.detention");
        Player actor = playerOnly(sender);
        if (args.length < 3 || args.length > 4) {
            throw new IllegalArgumentException("Usage: /prank detention <player> <teacherMob> [seconds]");
        }
        Player target = target(sender, args[1]);
        EntityType teacher = roleMob(args[2], plugin.service().settings().detention().allowedTeacherMobs(), "teacher");
        long durationTicks = args.length == 4 ? detentionDurationTicks(args[3]) : plugin.service().settings().detention().durationTicks();
        PrankResult result = plugin.service().detention(actor, target, teacher, durationTicks);
        sendSimpleResult(sender, target, teacher, result, plugin.service().settings().messages().detentionStarted(), "teacher");
    }

    /**
     * Same shape as gameshow, using the foreman allow-list and the factory default duration.
     */
    private void factory(CommandSender sender, String[] args) {
        require(sender, "justaprankbro.prank.factory");
        Player actor = playerOnly(sender);
        if (args.length < 3 || args.length > 4) {
            throw new IllegalArgumentException("Usage: /prank factory <player> <foremanMob> [seconds]");
        }
        Player target = target(sender, args[1]);
        EntityType foreman = roleMob(args[2], plugin.service().settings().factory().allowedForemanMobs(), "foreman");
        long durationTicks = args.length == 4 ? factoryDurationTicks(args[3]) : plugin.service().settings().factory().durationTicks();
        PrankResult result = plugin.service().factory(actor, target, foreman, durationTicks);
        sendSimpleResult(sender, target, foreman, result, plugin.service().settings().messages().factoryStarted(), "foreman");
    }

    /**
     * Same shape as gameshow, using the attendant allow-list and the car wash default duration.
     */
    private void carwash(CommandSender sender, String[] args) {
        require(sender, "justaprankbro.prank.carwash");
        Player actor = playerOnly(sender);
        if (args.length < 3 || args.length > 4) {
            throw new IllegalArgumentException("Usage: /prank carwash <player> <attendantMob> [seconds]");
        }
        Player target = target(sender, args[1]);
        EntityType attendant = roleMob(args[2], plugin.service().settings().carwash().allowedAttendantMobs(), "attendant");
        long durationTicks = args.length == 4 ? carWashDurationTicks(args[3]) : plugin.service().settings().carwash().durationTicks();
        PrankResult result = plugin.service().carwash(actor, target, attendant, durationTicks);
        sendSimpleResult(sender, target, attendant, result, plugin.service().settings().messages().carwashStarted(), "attendant");
    }

    /**
     * Same shape as gameshow, using the operator allow-list and the claw machine default duration.
     */
    private void clawmachine(CommandSender sender, String[] args) {
        require(sender, "justaprankbro.prank.clawmachine");
        Player actor = playerOnly(sender);
        if (args.length < 3 || args.length > 4) {
            throw new IllegalArgumentException("Usage: /prank clawmachine <player> <operatorMob> [seconds]");
        }
        Player target = target(sender, args[1]);
        EntityType operator = roleMob(args[2], plugin.service().settings().clawmachine().allowedOperatorMobs(), "operator");
        long durationTicks = args.length == 4 ? clawMachineDurationTicks(args[3]) : plugin.service().settings().clawmachine().durationTicks();
        PrankResult result = plugin.service().clawmachine(actor, target, operator, durationTicks);
        sendSimpleResult(sender, target, operator, result, plugin.service().settings().messages().clawmachineStarted(), "operator");
    }

    /**
     * Same shape as gameshow, using the bowler allow-list and the bowling default duration.
     */
    private void bowling(CommandSender sender, String[] args) {
        require(sender, "justaprankbro.prank.bowling");
        Player actor = playerOnly(sender);
        if (args.length < 3 || args.length > 4) {
            throw new IllegalArgumentException("Usage: /prank bowling <player> <bowlerMob> [seconds]");
        }
        Player target = target(sender, args[1]);
        EntityType bowler = roleMob(args[2], plugin.service().settings().bowling().allowedBowlerMobs(), "bowler");
        long durationTicks = args.length == 4 ? bowlingDurationTicks(args[3]) : plugin.service().settings().bowling().durationTicks();
        PrankResult result = plugin.service().bowling(actor, target, bowler, durationTicks);
        sendSimpleResult(sender, target, bowler, result, plugin.service().settings().messages().bowlingStarted(), "bowler");
    }

    /**
     * Same shape as gameshow. The local variable shares the method's name, and the dentist
     * allow-list and duration apply.
     */
    private void dentist(CommandSender sender, String[] args) {
        require(sender, "justaprankbro.prank.dentist");
        Player actor = playerOnly(sender);
        if (args.length < 3 || args.length > 4) {
            throw new IllegalArgumentException("Usage: /prank dentist <player> <dentistMob> [seconds]");
        }
        Player target = target(sender, args[1]);
        EntityType dentist = roleMob(args[2], plugin.service().settings().dentist().allowedDentistMobs(), "dentist");
        long durationTicks = args.length == 4 ? dentistDurationTicks(args[3]) : plugin.service().settings().dentist().durationTicks();
        PrankResult result = plugin.service().dentist(actor, target, dentist, durationTicks);
        sendSimpleResult(sender, target, dentist, result, plugin.service().settings().messages().dentistStarted(), "dentist");
    }

    /**
     * Same shape as gameshow, using the photographer allow-list and the photoshoot default
     * duration.
     */
    private void photoshoot(CommandSender sender, String[] args) {
        require(sender, "justaprankbro.prank.photoshoot");
        Player actor = playerOnly(sender);
        if (args.length < 3 || args.length > 4) {
            throw new IllegalArgumentException("Usage: /prank photoshoot <player> <photographerMob> [seconds]");
        }
        Player target = target(sender, args[1]);
        EntityType photographer = roleMob(args[2], plugin.service().settings().photoshoot().allowedPhotographerMobs(), "photographer");
        long durationTicks = args.length == 4 ? photoshootDurationTicks(args[3]) : plugin.service().settings().photoshoot().durationTicks();
        PrankResult result = plugin.service().photoshoot(actor, target, photographer, durationTicks);
        sendSimpleResult(sender, target, photographer, result, plugin.service().settings().messages().photoshootStarted(), "photographer");
    }

    /**
     * Same shape as gameshow, using the wrestler allow-list and the wrestling default duration.
     */
    private void wrestling(CommandSender sender, String[] args) {
        require(sender, "justaprankbro.prank.wrestling");
        Player actor = playerOnly(sender);
        if (args.length < 3 || args.length > 4) {
            throw new IllegalArgumentException("Usage: /prank wrestling <player> <wrestlerMob> [seconds]");
        }
        Player target = target(sender, args[1]);
        EntityType wrestler = roleMob(args[2], plugin.service().settings().wrestling().allowedWrestlerMobs(), "wrestler");
        long durationTicks = args.length == 4 ? wrestlingDurationTicks(args[3]) : plugin.service().settings().wrestling().durationTicks();
        PrankResult result = plugin.service().wrestling(actor, target, wrestler, durationTicks);
        sendSimpleResult(sender, target, wrestler, result, plugin.service().settings().messages().wrestlingStarted(), "wrestler");
    }

    /**
     * Shared feedback for the single-mob scenes. On success it fills "target" and the scene's own
     * placeholder with the lowercased mob name. On failure it separates cooldown results from
     * plain denials, just as kidnap, trial, funeral and abduction do inline. Map.of rejects
     * duplicate keys, so mobPlaceholder must never be "target".
     */
    private void sendSimpleResult(
            CommandSender sender,
            Player target,
            EntityType mob,
            PrankResult result,
            String successMessage,
            String mobPlaceholder
    ) {
        if (result.success()) {
            PrankMessages.send(
                    sender,
                    plugin.service().settings(),
                    successMessage,
                    Map.of("target", target.getName(), mobPlaceholder, mob.name().toLowerCase(Locale.ROOT))
            );
            return;
        }
        // The seconds value is the text after the "cooldown:" prefix, passed on unparsed, so
        // "cooldown:7" gives "7".
        if (result.message().startsWith("cooldown:")) {
            PrankMessages.send(
                    sender,
                    plugin.service().settings(),
                    plugin.service().settings().messages().cooldown(),
                    Map.of("seconds", result.message().substring("cooldown:".length()))
            );
            return;
        }
        PrankMessages.send(
                sender,
                plugin.service().settings(),
                plugin.service().settings().messages().prankDenied(),
                Map.of("reason", result.message())
        );
    }

    /**
     * Flips the sender's own opt-out state. The service returns the new state, with true meaning
     * opted out, and that picks which of the two messages is sent.
     */
    private void toggle(CommandSender sender) {
        require(sender, "justaprankbro.toggle");
        Player player = playerOnly(sender);
        boolean optedOut = plugin.service().toggleOptOut(player);
        PrankMessages.send(
                player,
                plugin.service().settings(),
                optedOut ? plugin.service().settings().messages().optedOut() : plugin.service().settings().messages().optedIn()
        );
    }

    /**
     * Needs only the base permission, and unlike the pranks it also works for non-player senders.
     */
    private void status(CommandSender sender) {
        Player player = sender instanceof Player candidate ? candidate : null;
        sender.sendMessage(Component.text("JustAPrankBro status:", NamedTextColor.LIGHT_PURPLE));
        // A non-player sender gets a UUID built from two zero longs, so statusLines is never
        // handed null. Each returned line is sent to the sender as gray text.
        List<String> lines = plugin.service().statusLines(player == null ? new UUID(0L, 0L) : player.getUniqueId());
        for (String line : lines) {
            sender.sendMessage(Component.text(line, NamedTextColor.GRAY));
        }
    }

    /**
     * The confirmation reads settings after reloadJustAPrankBro returns, so it uses whatever
     * settings the service holds after the reload.
     */
    private void reload(CommandSender sender) {
        require(sender, "justaprankbro.admin.reload");
        plugin.reloadJustAPrankBro();
        PrankMessages.send(sender, plugin.service().settings(), plugin.service().settings().messages().reloaded());
    }

    /**
     * The reason string names the sender through getName, and the int the service returns fills
     * the count placeholder as decimal text.
     */
    private void panic(CommandSender sender) {
        require(sender, "justaprankbro.admin.panic");
        int count = plugin.service().panic("manual panic by " + sender.getName());
        PrankMessages.send(
                sender,
                plugin.service().settings(),
                plugin.service().settings().messages().panic(),
                Map.of("count", Integer.toString(count))
        );
    }

    /**
     * Each line uses the label the sender typed, so an alias shows in the help text. These lines
     * are fixed gray components and do not pass through PrankMessages, and they have to be kept in
     * step with the switch in onCommand by hand.
     */
    private void help(CommandSender sender, String label) {
        sender.sendMessage(Component.text("It's Just a Prank Bro commands:", NamedTextColor.LIGHT_PURPLE));
        sender.sendMessage(Component.text("/" + label + " kidnap <player|selector> <mob> [mob2] [mob3] [mob4]", NamedTextColor.GRAY));
        sender.sendMessage(Component.text("/" + label + " trial <player|selector> <judgeMob> <guardMob> [jailSeconds]", NamedTextColor.GRAY));
        sender.sendMessage(Component.text("/" + label + " funeral <player|selector> <mournerMob> [priestMob] [seconds]", NamedTextColor.GRAY));
        sender.sendMessage(Component.text("/" + label + " abduction <player|selector> <alienMob> [seconds]", NamedTextColor.GRAY));
        sender.sendMessage(Component.text("/" + label + " gameshow <player|selector> <hostMob> [seconds]", NamedTextColor.GRAY));
        sender.sendMessage(Component.text("/" + label + " meteor <player|selector> <reporterMob> [seconds]", NamedTextColor.GRAY));
        sender.sendMessage(Component.text("/" + label + " haunted <player|selector> <ghostMob> [seconds]", NamedTextColor.GRAY));
        sender.sendMessage(Component.text("/" + label + " shrinkray <player|selector> <scientistMob> [seconds]", NamedTextColor.GRAY));
        sender.sendMessage(Component.text("/" + label + " cookoff <player|selector> <chefMob> [seconds]", NamedTextColor.GRAY));
        sender.sendMessage(Component.text("/" + label + " execution <player|selector> <executionerMob> [seconds]", NamedTextColor.GRAY));
        sender.sendMessage(Component.text("/" + label + " heist <player|selector> <robberMob> [seconds]", NamedTextColor.GRAY));
        sender.sendMessage(Component.text("/" + label + " pirate <player|selector> <captainMob> [seconds]", NamedTextColor.GRAY));
        sender.sendMessage(Component.text("/" + label + " museum <player|selector> <curatorMob> [seconds]", NamedTextColor.GRAY));
        sender.sendMessage(Component.text("/" + label + " circus <player|selector> <ringmasterMob> [seconds]", NamedTextColor.GRAY));
        sender.sendMessage(Component.text("/" + label + " detention <player|selector> <teacherMob> [seconds]", NamedTextColor.GRAY));
        sender.sendMessage(Component.text("/" + label + " factory <player|selector> <foremanMob> [seconds]", NamedTextColor.GRAY));
        sender.sendMessage(Component.text("/" + label + " carwash <player|selector> <attendantMob> [seconds]", NamedTextColor.GRAY));
        sender.sendMessage(Component.text("/" + label + " clawmachine <player|selector> <operatorMob> [seconds]", NamedTextColor.GRAY));
        sender.sendMessage(Component.text("/" + label + " bowling <player|selector> <bowlerMob> [seconds]", NamedTextColor.GRAY));
        sender.sendMessage(Component.text("/" + label + " dentist <player|selector> <dentistMob> [seconds]", NamedTextColor.GRAY));
        sender.sendMessage(Component.text("/" + label + " photoshoot <player|selector> <photographerMob> [seconds]", NamedTextColor.GRAY));
        sender.sendMessage(Component.text("/" + label + " wrestling <player|selector> <wrestlerMob> [seconds]", NamedTextColor.GRAY));
        sender.sendMessage(Component.text("/" + label + " toggle", NamedTextColor.GRAY));
        sender.sendMessage(Component.text("/" + label + " status", NamedTextColor.GRAY));
        sender.sendMessage(Component.text("/" + label + " reload", NamedTextColor.GRAY));
        sender.sendMessage(Component.text("/" + label + " panic", NamedTextColor.GRAY));
    }

    /**
     * Sends the no-permission message and ends the whole command by throwing
     * HandledCommandException, which onCommand catches silently. Callers therefore need no check
     * after calling it: if it returns, the permission is held.
     */
    private void require(CommandSender sender, String permission) {
        if (has(sender, permission)) {
            return;
        }
        PrankMessages.send(sender, plugin.service().settings(), plugin.service().settings().messages().noPermission());
        throw new HandledCommandException();
    }

    /**
     * Every permission test in this class, the base gate included, goes through PrankAccess.has.
     */
    private boolean has(CommandSender sender, String permission) {
        return PrankAccess.has(sender, permission);
    }

    /**
     * Returns the sender as a Player, or sends the player-only message and ends the command the
     * same way require does. Console and command-block senders stop here for every prank and for
     * toggle.
     */
    private Player playerOnly(CommandSender sender) {
        if (sender instanceof Player player) {
            return player;
        }
        PrankMessages.send(sender, plugin.service().settings(), plugin.service().settings().messages().playerOnly());
        throw new HandledCommandException();
    }

    /**
     * Checks the mob in two steps. MobTypeParser.parse returns an Optional, and an empty one means
     * the word names no known type. A parsed type missing from the trial list fails separately, so
     * the two errors read "Unknown judge mob type: foo" and "judge mob is not allowed: foo".
     */
    private EntityType trialMob(String raw, String role) {
        EntityType type = MobTypeParser.parse(raw).orElseThrow(() -> new IllegalArgumentException("Unknown " + role + " mob type: " + raw));
        if (!plugin.service().settings().trial().allowedMobs().contains(type)) {
            throw new IllegalArgumentException(role + " mob is not allowed: " + raw);
        }
        return type;
    }

    /**
     * Same two-step check as trialMob, against the funeral allow-list. It is used for both the
     * mourner and the priest.
     */
    private EntityType funeralMob(String raw, String role) {
        EntityType type = MobTypeParser.parse(raw).orElseThrow(() -> new IllegalArgumentException("Unknown " + role + " mob type: " + raw));
        if (!plugin.service().settings().funeral().allowedMobs().contains(type)) {
            throw new IllegalArgumentException(role + " mob is not allowed: " + raw);
        }
        return type;
    }

    /**
     * Same two-step check with the role fixed as "alien" and the abduction allow-list.
     */
    private EntityType abductionMob(String raw) {
        EntityType type = MobTypeParser.parse(raw).orElseThrow(() -> new IllegalArgumentException("Unknown alien mob type: " + raw));
        if (!plugin.service().settings().abduction().allowedMobs().contains(type)) {
            throw new IllegalArgumentException("alien mob is not allowed: " + raw);
        }
        return type;
    }

    /**
     * General form used by the single-mob scenes. The caller passes the allow-list, so the
     * settings lookup happens where it is called.
     */
    private EntityType roleMob(String raw, Set<EntityType> allowed, String role) {
        EntityType type = MobTypeParser.parse(raw).orElseThrow(() -> new IllegalArgumentException("Unknown " + role + " mob type: " + raw));
        if (!allowed.contains(type)) {
            throw new IllegalArgumentException(role + " mob is not allowed: " + raw);
        }
        return type;
    }

    /**
     * Static and package-visible, so it works without a plugin instance. It converts the fifth
     * word to ticks at 20 per second, so 30 gives 600 and 120 gives 2400. When there are fewer
     * than five words, defaultTicks is returned with no check.
     */
    static long trialJailDurationTicks(String[] args, long defaultTicks) {
        if (args.length < 5) {
            return defaultTicks;
        }
        long seconds;
        try {
            // Long.parseLong rejects decimals such as 2.5, blank text and values beyond the long
            // range, and all of these are reported as not a whole number. A leading plus sign, as
            // in +30, is accepted.
            seconds = Long.parseLong(args[4]);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("jailSeconds must be a whole number");
        }
        // Both bounds are inclusive, so 0 and negative values fail. The 120 cap also keeps the
        // multiplication by 20 far below long overflow.
        if (seconds < MIN_TRIAL_JAIL_SECONDS || seconds > MAX_TRIAL_JAIL_SECONDS) {
            throw new IllegalArgumentException("jailSeconds must be between 1 and 120");
        }
        return seconds * 20L;
    }

    /**
     * Same parsing and 1 to 120 rule as the trial helper, but it takes the raw word, because
     * funeral decides which index holds the seconds.
     */
    static long funeralCoffinDurationTicks(String rawSeconds) {
        long seconds;
        try {
            seconds = Long.parseLong(rawSeconds);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("seconds must be a whole number");
        }
        if (seconds < MIN_FUNERAL_COFFIN_SECONDS || seconds > MAX_FUNERAL_COFFIN_SECONDS) {
            throw new IllegalArgumentException("seconds must be between 1 and 120");
        }
        return seconds * 20L;
    }

    /**
     * Same rule again for the abduction scan; for example "60" gives 1200 ticks and "0" fails the
     * range check.
     */
    static long abductionScanDurationTicks(String rawSeconds) {
        long seconds;
        try {
            seconds = Long.parseLong(rawSeconds);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("seconds must be a whole number");
        }
        if (seconds < MIN_ABDUCTION_SCAN_SECONDS || seconds > MAX_ABDUCTION_SCAN_SECONDS) {
            throw new IllegalArgumentException("seconds must be between 1 and 120");
        }
        return seconds * 20L;
    }

    /**
     * One named wrapper per scene, each with the same 1 to 120 second bounds and the word
     * "seconds" in its errors, so every scene's conversion can be called by name.
     */
    static long gameshowDurationTicks(String rawSeconds) {
        return sceneDurationTicks(rawSeconds, "seconds");
    }

    static long meteorCraterDurationTicks(String rawSeconds) {
        return sceneDurationTicks(rawSeconds, "seconds");
    }

    static long hauntedDurationTicks(String rawSeconds) {
        return sceneDurationTicks(rawSeconds, "seconds");
    }

    static long shrinkRayObservationTicks(String rawSeconds) {
        return sceneDurationTicks(rawSeconds, "seconds");
    }

    static long cookoffDurationTicks(String rawSeconds) {
        return sceneDurationTicks(rawSeconds, "seconds");
    }

    static long executionDurationTicks(String rawSeconds) {
        return sceneDurationTicks(rawSeconds, "seconds");
    }

    static long heistDurationTicks(String rawSeconds) {
        return sceneDurationTicks(rawSeconds, "seconds");
    }

    static long pirateDurationTicks(String rawSeconds) {
        return sceneDurationTicks(rawSeconds, "seconds");
    }

    static long museumDurationTicks(String rawSeconds) {
        return sceneDurationTicks(rawSeconds, "seconds");
    }

    static long circusDurationTicks(String rawSeconds) {
        return sceneDurationTicks(rawSeconds, "seconds");
    }

    static long detentionDurationTicks(String rawSeconds) {
        return sceneDurationTicks(rawSeconds, "seconds");
    }

    static long factoryDurationTicks(String rawSeconds) {
        return sceneDurationTicks(rawSeconds, "seconds");
    }

    static long carWashDurationTicks(String rawSeconds) {
        return sceneDurationTicks(rawSeconds, "seconds");
    }

    static long clawMachineDurationTicks(String rawSeconds) {
        return sceneDurationTicks(rawSeconds, "seconds");
    }

    static long bowlingDurationTicks(String rawSeconds) {
        return sceneDurationTicks(rawSeconds, "seconds");
    }

    static long dentistDurationTicks(String rawSeconds) {
        return sceneDurationTicks(rawSeconds, "seconds");
    }

    static long photoshootDurationTicks(String rawSeconds) {
        return sceneDurationTicks(rawSeconds, "seconds");
    }

    static long wrestlingDurationTicks(String rawSeconds) {
        return sceneDurationTicks(rawSeconds, "seconds");
    }

    /**
     * The parser behind every scene wrapper. It parses the word, checks it against
     * MIN_SCENE_SECONDS to MAX_SCENE_SECONDS and multiplies by 20 ticks per second, so "45" gives
     * 900 and "121" fails. The label is placed at the start of both error messages.
     */
    private static long sceneDurationTicks(String rawSeconds, String label) {
        long seconds;
        try {
            seconds = Long.parseLong(rawSeconds);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException(label + " must be a whole number");
        }
        if (seconds < MIN_SCENE_SECONDS || seconds > MAX_SCENE_SECONDS) {
            throw new IllegalArgumentException(label + " must be between 1 and 120");
        }
        return seconds * 20L;
    }

    /**
     * Uses the same parse rule as the duration helpers but only answers yes or no. funeral uses it
     * to decide whether a lone fourth word is a duration or a priest mob.
     */
    private static boolean isWholeNumber(String raw) {
        try {
            Long.parseLong(raw);
            return true;
        } catch (NumberFormatException exception) {
            return false;
        }
    }

    /**
     * The pranks that take exactly a target and then one mob. It is used only for second-word
     * player completion, so each new single-mob scene added to onCommand must be listed here too.
     */
    private static boolean simpleScene(String prank) {
        return prank.equalsIgnoreCase("gameshow")
                || prank.equalsIgnoreCase("meteor")
                || prank.equalsIgnoreCase("haunted")
                || prank.equalsIgnoreCase("shrinkray")
                || prank.equalsIgnoreCase("cookoff")
                || prank.equalsIgnoreCase("execution")
                || prank.equalsIgnoreCase("heist")
                || prank.equalsIgnoreCase("pirate")
                || prank.equalsIgnoreCase("museum")
                || prank.equalsIgnoreCase("circus")
                || prank.equalsIgnoreCase("detention")
                || prank.equalsIgnoreCase("factory")
                || prank.equalsIgnoreCase("carwash")
                || prank.equalsIgnoreCase("clawmachine")
                || prank.equalsIgnoreCase("bowling")
                || prank.equalsIgnoreCase("dentist")
                || prank.equalsIgnoreCase("photoshoot")
                || prank.equalsIgnoreCase("wrestling");
    }

    /**
     * Turns the target word into exactly one online player. A word starting with "@" is an entity
     * selector evaluated for the sender; any other word is looked up as an exact online player
     * name, so partial names never match.
     */
    private static Player target(CommandSender sender, String rawTarget) {
        if (rawTarget.startsWith("@")) {
            // Non-player entities that the selector matches are dropped before counting, so
            // "@e[type=zombie]" matches no players. Bukkit.selectEntities throws
            // IllegalArgumentException for a malformed selector, and onCommand reports that as a
            // denial.
            List<Player> selected = Bukkit.selectEntities(sender, rawTarget).stream()
                    .filter(Player.class::isInstance)
                    .map(Player.class::cast)
                    .filter(OfflinePlayer::isOnline)
                    .toList();
            if (selected.isEmpty()) {
                throw new IllegalArgumentException("selector matched no online players");
            }
            // "@a" with two or more players online fails here. Only a selector narrowed to one
            // player, such as @p or @a[limit=1], passes.
            if (selected.size() > 1) {
                throw new IllegalArgumentException("selector must match exactly one player");
            }
            return selected.getFirst();
        }
        // getPlayerExact returns null when no online player has that name, and the isOnline test
        // repeats the online condition.
        Player target = Bukkit.getPlayerExact(rawTarget);
        if (target == null || !target.isOnline()) {
            throw new IllegalArgumentException("target must be online");
        }
        return target;
    }

    /**
     * A case-insensitive prefix filter: "ST" matches "Steve" and "stone" and keeps their original
     * spelling, and an empty prefix matches everything. Results go into a new list sorted without
     * regard to case, so the input list, which may be immutable, is never changed.
     */
    private static List<String> matching(List<String> values, String prefix) {
        String normalized = prefix.toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String value : values) {
            if (value.toLowerCase(Locale.ROOT).startsWith(normalized)) {
                matches.add(value);
            }
        }
        matches.sort(String.CASE_INSENSITIVE_ORDER);
        return matches;
    }

    /**
     * Joins lowercased enum names in List.toString form, so ZOMBIE and SKELETON become "[zombie,
     * skeleton]".
     */
    private static String mobLabel(List<EntityType> mobs) {
        return mobs.stream().map(type -> type.name().toLowerCase(Locale.ROOT)).toList().toString();
    }

    /**
     * A control-flow signal meaning the sender has already been told why the command stopped. It
     * extends RuntimeException directly, not IllegalArgumentException, so onCommand's denial
     * branch never catches it and no second message is sent.
     */
    private static final class HandledCommandException extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }
}
