/*
 * Handles the StormCourts chat commands for players and console: the /court command with its
 * subcommands, plus the /accuse and /bounty shortcuts served by the same executor. onCommand first
 * routes by command name or label, then by the first argument. Each handler checks permissions and
 * argument counts and resolves players, then hands the court work to plugin.service(). The handler
 * returns an OperationResult whose message send prefixes and colour-translates. onTabComplete
 * suggests fixed words, online player names, case ids and open sentence ids, filtered by the typed
 * prefix. The only state held is the plugin reference, so case and sentence data is read fresh
 * through the service on each call.
 */
package dev.thunder.minecraftplugins.stormcourts;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ProxiedCommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * One instance can serve several command names, because both entry points test the command name
 * and the alias or label before looking at arguments.
 */
public final class StormCourtsCommand implements CommandExecutor, TabCompleter {
	/**
	 * Source of both the service that does the court work and the settings that supply every reply
	 * text; plugin.settings() is called again on each reply rather than cached.
	 */
	private final StormCourtsPlugin plugin;

	public StormCourtsCommand(StormCourtsPlugin plugin) {
		this.plugin = plugin;
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		// Checks the label as well as the command name, so an alias typed as accuse also routes
		// here; shortcut arguments start at index 0, not 1.
		if (command.getName().equalsIgnoreCase("accuse") || label.equalsIgnoreCase("accuse")) {
			OperationResult result = accuseShortcut(sender, args);
			send(sender, result.message());
			// Returns true even on failure so Bukkit does not print its own usage text; the
			// failure message sent just above serves instead.
			return true;
		}
		if (command.getName().equalsIgnoreCase("bounty") || label.equalsIgnoreCase("bounty")) {
			OperationResult result = bountyShortcut(sender, args);
			send(sender, result.message());
			return true;
		}
		// Help is printed line by line directly, bypassing OperationResult and the single send at
		// the end.
		if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
			help(sender);
			return true;
		}

		// Lower-casing with Locale.ROOT keeps matching independent of the server locale; several
		// cases accept two spellings, such as reverse and release.
		OperationResult result = switch (args[0].toLowerCase(Locale.ROOT)) {
			case "accuse" -> accuse(sender, args);
			case "optin" -> optIn(sender, args);
			case "evidence" -> evidence(sender, args);
			case "trial" -> trial(sender, args);
			case "warrant" -> warrant(sender, args);
			case "vote" -> vote(sender, args);
			case "sentence" -> sentence(sender, args);
			case "reverse", "release" -> reverse(sender, args);
			case "reconstruction", "reconstruct" -> reconstruction(sender, args);
			case "jail" -> jail(sender, args);
			case "bounty" -> bounty(sender, args);
			case "status", "case" -> status(sender, args);
			case "save" -> save(sender);
			case "backup" -> backup(sender);
			case "reload" -> reload(sender);
			default -> OperationResult.failure("Unknown court command. Use /court help.");
		};
		// Success and failure are sent the same way; only the text differs.
		send(sender, result.message());
		return true;
	}

	@Override
	public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
		// A single argument means the first word is still being typed, so each shortcut gets its
		// own first-word suggestions before the /court subcommand list is offered.
		if (args.length == 1) {
			if (command.getName().equalsIgnoreCase("accuse") || alias.equalsIgnoreCase("accuse")) {
				return filter(onlinePlayersWithAuto(), args[0]);
			}
			if (command.getName().equalsIgnoreCase("bounty") || alias.equalsIgnoreCase("bounty")) {
				return filter(List.of("all"), args[0]);
			}
			return filter(List.of("accuse", "bounty", "optin", "evidence", "trial", "warrant", "vote", "sentence", "reverse", "release", "reconstruction", "jail", "status", "save", "backup", "reload"), args[0]);
		}
		// Reconstruction takes an action word second, so this check must come before the generic
		// case-id rule below.
		if (args.length == 2 && (args[0].equalsIgnoreCase("reconstruction") || args[0].equalsIgnoreCase("reconstruct"))) {
			return filter(List.of("start", "stop", "join", "leave"), args[1]);
		}
		// The third word is a case id for every action except leave, which takes none.
		if (args.length == 3 && (args[0].equalsIgnoreCase("reconstruction") || args[0].equalsIgnoreCase("reconstruct")) && !args[1].equalsIgnoreCase("leave")) {
			// Suggestions are the keys of the stored case map, read at the moment of typing, so
			// newly filed cases appear at once.
			return filter(plugin.service().data().cases().keySet().stream().toList(), args[2]);
		}
		if (args.length == 2 && args[0].equalsIgnoreCase("optin")) {
			return filter(List.of("judge", "juror", "prosecutor", "defence"), args[1]);
		}
		// Evidence takes the case id second and the evidence kind third, matching the argument
		// order evidence() reads.
		if (args.length == 2 && args[0].equalsIgnoreCase("evidence")) {
			return filter(plugin.service().data().cases().keySet().stream().toList(), args[1]);
		}
		if (args.length == 3 && args[0].equalsIgnoreCase("evidence")) {
			return filter(List.of("statement", "ledgercase", "ledgerentry", "coreprotect"), args[2]);
		}
		// Bounty suggests the two words that select the current village, followed by online player
		// names.
		if (args.length == 2 && args[0].equalsIgnoreCase("bounty")) {
			List<String> values = new ArrayList<>();
			values.add("here");
			values.add("current");
			values.addAll(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList());
			return filter(values, args[1]);
		}
		if (args.length == 2 && List.of("trial", "warrant", "vote", "sentence", "status", "reconstruction", "reconstruct").contains(args[0].toLowerCase(Locale.ROOT))) {
			return filter(plugin.service().data().cases().keySet().stream().toList(), args[1]);
		}
		// The vote word is validated again by TrialVote.parse when the command runs.
		if (args.length == 3 && args[0].equalsIgnoreCase("vote")) {
			return filter(List.of("guilty", "not_guilty"), args[2]);
		}
		if (args.length == 3 && args[0].equalsIgnoreCase("sentence")) {
			return filter(List.of("jail", "fine", "restitution", "mute", "freeze", "permission", "community", "seize", "reputation", "exile", "ban"), args[2]);
		}
		// Reverse accepts a keyword for oneself, a player name, or a sentence UUID; only sentences
		// that are ACTIVE or PENDING_CELL contribute their UUID strings as suggestions.
		if (args.length == 2 && (args[0].equalsIgnoreCase("reverse") || args[0].equalsIgnoreCase("release"))) {
			List<String> values = new ArrayList<>();
			values.add("me");
			values.add("self");
			values.addAll(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList());
			values.addAll(plugin.service().data().sentences().values().stream()
				.filter(sentence -> sentence.status() == SentenceStatus.ACTIVE || sentence.status() == SentenceStatus.PENDING_CELL)
				.map(sentence -> sentence.id().toString())
				.toList());
			return filter(values, args[1]);
		}
		// An empty list rather than null, so Bukkit shows no suggestions instead of falling back
		// to its player-name list.
		return List.of();
	}

	/**
	 * args[0] is accuse, so the target is args[1] and the reason runs from args[2]; for "/court
	 * accuse auto stole my wheat" the reason becomes "stole my wheat".
	 */
	private OperationResult accuse(CommandSender sender, String[] args) {
		Optional<Player> player = player(sender, "stormcourts.accuse");
		if (player.isEmpty()) {
			return OperationResult.failure(notPlayerMessage(sender, "stormcourts.accuse"));
		}
		// Three words are needed: the subcommand, a target and at least one word of reason.
		if (args.length < 3) {
			return OperationResult.failure("Usage: /court accuse <player|auto|unknown> <reason>");
		}
		if (autoTarget(args[1])) {
			// An empty Optional tells the service that no suspect was named.
			return plugin.service().autoAccuse(player.orElseThrow(), Optional.empty(), join(args, 2));
		}
		// Lookup never reaches beyond online players, UUID strings and the server's name cache.
		Optional<OfflinePlayer> accused = resolveKnownPlayer(args[1]);
		if (accused.isEmpty()) {
			return OperationResult.failure("That player is not online or cached on this server. Use /court accuse auto <reason> if you do not know who did it.");
		}
		return plugin.service().autoAccuse(player.orElseThrow(), accused, join(args, 2));
	}

	/**
	 * Same flow as accuse, shifted one place left because /accuse has no subcommand word.
	 */
	private OperationResult accuseShortcut(CommandSender sender, String[] args) {
		Optional<Player> player = player(sender, "stormcourts.accuse");
		if (player.isEmpty()) {
			return OperationResult.failure(notPlayerMessage(sender, "stormcourts.accuse"));
		}
		if (args.length < 2) {
			return OperationResult.failure("Usage: /accuse <player|auto|unknown> <reason>");
		}
		if (autoTarget(args[0])) {
			return plugin.service().autoAccuse(player.orElseThrow(), Optional.empty(), join(args, 1));
		}
		Optional<OfflinePlayer> accused = resolveKnownPlayer(args[0]);
		if (accused.isEmpty()) {
			return OperationResult.failure("That player is not online or cached on this server. Use /accuse auto <reason> if you do not know who did it.");
		}
		return plugin.service().autoAccuse(player.orElseThrow(), accused, join(args, 1));
	}

	/**
	 * Uses the status permission rather than an accuse or bounty one.
	 */
	private OperationResult bountyShortcut(CommandSender sender, String[] args) {
		Optional<Player> player = player(sender, "stormcourts.status");
		if (player.isEmpty()) {
			return OperationResult.failure(notPlayerMessage(sender, "stormcourts.status"));
		}
		// all is the only argument accepted; any other word is a usage error, and no argument
		// selects the current village summary.
		if (args.length >= 1 && args[0].equalsIgnoreCase("all")) {
			return OperationResult.success(player.orElseThrow().getName() + ": " + plugin.service().bountySummary(player.orElseThrow().getUniqueId()));
		}
		if (args.length >= 1) {
			return OperationResult.failure("Usage: /bounty [all]");
		}
		return OperationResult.success(plugin.service().currentVillageBountySummary(player.orElseThrow()));
	}

	private OperationResult optIn(CommandSender sender, String[] args) {
		Optional<Player> player = player(sender, "stormcourts.optin");
		if (player.isEmpty()) {
			return OperationResult.failure(notPlayerMessage(sender, "stormcourts.optin"));
		}
		if (args.length < 2) {
			return OperationResult.failure("Usage: /court optin <judge|juror|prosecutor|defence> [on|off]");
		}
		Optional<CourtRole> role = CourtRole.parse(args[1]);
		if (role.isEmpty()) {
			return OperationResult.failure("Unknown court role.");
		}
		// Opting in is the default: only a third word equal to off, in any case, opts out, so
		// "/court optin juror maybe" still opts in.
		boolean opted = args.length < 3 || !args[2].equalsIgnoreCase("off");
		return plugin.service().optIn(player.orElseThrow(), role.orElseThrow(), opted);
	}

	private OperationResult evidence(CommandSender sender, String[] args) {
		Optional<Player> player = player(sender, "stormcourts.evidence");
		if (player.isEmpty()) {
			return OperationResult.failure(notPlayerMessage(sender, "stormcourts.evidence"));
		}
		// Needs the case id, the evidence kind and at least one word of content.
		if (args.length < 4) {
			return OperationResult.failure("Usage: /court evidence <case> statement|ledgercase|ledgerentry|coreprotect <text|id>");
		}
		// Statement and coreprotect content joins every remaining word, while the two ledger kinds
		// take only args[3] as an id, and extra words are ignored.
		return switch (args[2].toLowerCase(Locale.ROOT)) {
			case "statement" -> plugin.service().addStatementEvidence(player.orElseThrow(), args[1], join(args, 3));
			case "ledgercase" -> plugin.service().attachLedgerEvidence(player.orElseThrow(), args[1], EvidenceType.BLOCK_LEDGER_CASE, args[3]);
			case "ledgerentry" -> plugin.service().attachLedgerEvidence(player.orElseThrow(), args[1], EvidenceType.BLOCK_LEDGER_ENTRY, args[3]);
			case "coreprotect" -> plugin.service().attachLedgerEvidence(player.orElseThrow(), args[1], EvidenceType.CORE_PROTECT_LOOKUP, join(args, 3));
			default -> OperationResult.failure("Unknown evidence type.");
		};
	}

	private OperationResult trial(CommandSender sender, String[] args) {
		// Either the judge or the admin sentence permission is enough; the sender is passed on as
		// is, so console may run trials too.
		if (!sender.hasPermission("stormcourts.judge") && !sender.hasPermission("stormcourts.admin.sentence")) {
			return OperationResult.failure(plugin.settings().messages().noPermission());
		}
		if (args.length < 3) {
			return OperationResult.failure("Usage: /court trial start|auto <case>");
		}
		return switch (args[1].toLowerCase(Locale.ROOT)) {
			case "start" -> plugin.service().startTrial(sender, args[2]);
			// auto asks the service for a villager verdict instead of starting a player trial.
			case "auto" -> plugin.service().villagerVerdict(sender, args[2]);
			default -> OperationResult.failure("Usage: /court trial start|auto <case>");
		};
	}

	private OperationResult warrant(CommandSender sender, String[] args) {
		// Issuing needs judge or admin warrant permission, but revoking needs admin warrant, so a
		// judge alone can issue yet not revoke.
		if (!sender.hasPermission("stormcourts.judge") && !sender.hasPermission("stormcourts.admin.warrant")) {
			return OperationResult.failure(plugin.settings().messages().noPermission());
		}
		if (args.length < 3) {
			return OperationResult.failure("Usage: /court warrant issue|revoke <case> [reason]");
		}
		return switch (args[1].toLowerCase(Locale.ROOT)) {
			// When no reason follows, join returns an empty string rather than failing.
			case "issue" -> plugin.service().issueWarrant(sender, args[2], join(args, 3));
			case "revoke" -> sender.hasPermission("stormcourts.admin.warrant")
				? plugin.service().revokeWarrant(sender, args[2])
				: OperationResult.failure(plugin.settings().messages().noPermission());
			default -> OperationResult.failure("Usage: /court warrant issue|revoke <case> [reason]");
		};
	}

	private OperationResult vote(CommandSender sender, String[] args) {
		Optional<Player> player = player(sender, "stormcourts.vote");
		if (player.isEmpty()) {
			return OperationResult.failure(notPlayerMessage(sender, "stormcourts.vote"));
		}
		if (args.length < 3) {
			return OperationResult.failure("Usage: /court vote <case> guilty|not_guilty");
		}
		Optional<TrialVote> vote = TrialVote.parse(args[2]);
		if (vote.isEmpty()) {
			return OperationResult.failure("Vote must be guilty or not_guilty.");
		}
		return plugin.service().vote(player.orElseThrow(), args[1], vote.orElseThrow());
	}

	/**
	 * Unlike vote, sentencing does not require a player sender.
	 */
	private OperationResult sentence(CommandSender sender, String[] args) {
		if (!sender.hasPermission("stormcourts.judge") && !sender.hasPermission("stormcourts.admin.sentence")) {
			return OperationResult.failure(plugin.settings().messages().noPermission());
		}
		if (args.length < 3) {
			return OperationResult.failure("Usage: /court sentence <case> <type> [details]");
		}
		Optional<SentenceType> type = SentenceType.parse(args[2]);
		if (type.isEmpty()) {
			return OperationResult.failure("Unknown sentence type.");
		}
		// Details stay as separate words instead of one joined string, so the service receives
		// each one in its position; "/court sentence C1 jail 30m" yields ["30m"].
		List<String> details = new ArrayList<>();
		for (int index = 3; index < args.length; index++) {
			details.add(args[index]);
		}
		return plugin.service().sentence(sender, args[1], type.orElseThrow(), details);
	}

	private OperationResult reverse(CommandSender sender, String[] args) {
		// The admin appeal permission gates every form of reversal, including a player reversing
		// their own sentence.
		if (!sender.hasPermission("stormcourts.admin.appeal")) {
			return OperationResult.failure(plugin.settings().messages().noPermission());
		}
		// With no argument a player sender reverses their own active sentence; console gets the
		// usage text instead.
		if (args.length < 2) {
			Optional<Player> player = sender instanceof Player playerSender ? Optional.of(playerSender) : Optional.empty();
			if (player.isPresent()) {
				return plugin.service().reverseActiveSentence(sender, player.orElseThrow().getUniqueId(), player.orElseThrow().getName());
			}
			return OperationResult.failure("Usage: /court reverse [me|player|sentence-uuid]");
		}
		// current is accepted here too, alongside the two keywords that tab completion suggests.
		if (args[1].equalsIgnoreCase("me") || args[1].equalsIgnoreCase("self") || args[1].equalsIgnoreCase("current")) {
			Optional<Player> player = sender instanceof Player playerSender ? Optional.of(playerSender) : Optional.empty();
			if (player.isEmpty()) {
				return OperationResult.failure("Console must specify a player or sentence UUID.");
			}
			return plugin.service().reverseActiveSentence(sender, player.orElseThrow().getUniqueId(), player.orElseThrow().getName());
		}
		// A UUID-shaped argument is treated as a sentence id first; any IllegalArgumentException
		// in this block falls through to a player lookup.
		try {
			return plugin.service().reverseSentence(sender, java.util.UUID.fromString(args[1]));
		} catch (IllegalArgumentException exception) {
			Optional<OfflinePlayer> target = resolveKnownPlayer(args[1]);
			if (target.isEmpty()) {
				return OperationResult.failure("Unknown player or sentence. Use /court reverse me, /court reverse <player>, or /court reverse <sentence-uuid>.");
			}
			java.util.UUID targetId = target.orElseThrow().getUniqueId();
			// An offline player may have no known name, in which case the UUID string stands as
			// the display name.
			String targetName = target.orElseThrow().getName() == null ? targetId.toString() : target.orElseThrow().getName();
			return plugin.service().reverseActiveSentence(sender, targetId, targetName);
		}
	}

	private OperationResult reconstruction(CommandSender sender, String[] args) {
		// Start and stop accept any sender that passes this gate, but join and leave run player(),
		// which checks stormcourts.reconstruction again; a sender with only the admin sentence
		// permission can start but gets noPermission on join.
		if (!sender.hasPermission("stormcourts.reconstruction") && !sender.hasPermission("stormcourts.admin.sentence")) {
			return OperationResult.failure(plugin.settings().messages().noPermission());
		}
		if (args.length < 2) {
			return OperationResult.failure("Usage: /court reconstruction start|stop|join|leave <case>");
		}
		return switch (args[1].toLowerCase(Locale.ROOT)) {
			case "start" -> args.length >= 3
				? plugin.service().startReconstruction(sender, args[2])
				: OperationResult.failure("Usage: /court reconstruction start <case>");
			case "stop" -> args.length >= 3
				? plugin.service().stopReconstruction(sender, args[2])
				: OperationResult.failure("Usage: /court reconstruction stop <case>");
			case "join" -> {
				Optional<Player> player = player(sender, "stormcourts.reconstruction");
				yield player.isEmpty()
					? OperationResult.failure(notPlayerMessage(sender, "stormcourts.reconstruction"))
					: args.length >= 3
						? plugin.service().joinReconstruction(player.orElseThrow(), args[2])
						: OperationResult.failure("Usage: /court reconstruction join <case>");
			}
			// leave ignores any case id, since the service is given only the player.
			case "leave" -> {
				Optional<Player> player = player(sender, "stormcourts.reconstruction");
				yield player.isEmpty()
					? OperationResult.failure(notPlayerMessage(sender, "stormcourts.reconstruction"))
					: plugin.service().leaveReconstruction(player.orElseThrow());
			}
			default -> OperationResult.failure("Usage: /court reconstruction start|stop|join|leave <case>");
		};
	}

	private OperationResult jail(CommandSender sender, String[] args) {
		if (!sender.hasPermission("stormcourts.status")) {
			return OperationResult.failure(plugin.settings().messages().noPermission());
		}
		// Builds one status line from the jail view, such as "Jail world: cells 2/8, holding 1,
		// guard ...".
		JailStatusView status = plugin.service().jailStatus();
		return OperationResult.success("Jail " + status.worldName() + ": cells " + status.occupiedCells() + "/" + status.totalCells() + ", holding " + status.holdingPrisoners() + ", guard " + status.guardState() + ".");
	}

	private OperationResult bounty(CommandSender sender, String[] args) {
		if (!sender.hasPermission("stormcourts.status")) {
			return OperationResult.failure(plugin.settings().messages().noPermission());
		}
		// Clear needs a player name as a third word plus the admin bounty permission; "/court
		// bounty clear" with no name falls through and is looked up as a player called clear.
		if (args.length >= 3 && args[1].equalsIgnoreCase("clear")) {
			if (!sender.hasPermission("stormcourts.admin.bounty")) {
				return OperationResult.failure(plugin.settings().messages().noPermission());
			}
			Optional<OfflinePlayer> target = resolveKnownPlayer(args[2]);
			if (target.isEmpty()) {
				return OperationResult.failure("That player is not online or cached on this server.");
			}
			java.util.UUID targetId = target.orElseThrow().getUniqueId();
			String targetName = target.orElseThrow().getName() == null ? targetId.toString() : target.orElseThrow().getName();
			return plugin.service().clearBounties(sender, targetId, targetName);
		}
		// Filled by the two lookup branches below; the here branch returns early and never sets
		// them.
		UUID targetId;
		String targetName;
		if (args.length >= 2 && (args[1].equalsIgnoreCase("here") || args[1].equalsIgnoreCase("current"))) {
			Optional<Player> player = player(sender, "stormcourts.status");
			// The status permission already passed at the top, so an empty result here means the
			// sender is not a player.
			if (player.isEmpty()) {
				return OperationResult.failure(plugin.settings().messages().playerOnly());
			}
			return OperationResult.success(plugin.service().currentVillageBountySummary(player.orElseThrow()));
		} else if (args.length >= 2) {
			Optional<OfflinePlayer> target = resolveKnownPlayer(args[1]);
			if (target.isEmpty()) {
				return OperationResult.failure("That player is not online or cached on this server.");
			}
			targetId = target.orElseThrow().getUniqueId();
			targetName = target.orElseThrow().getName() == null ? targetId.toString() : target.orElseThrow().getName();
		} else {
			// With no argument a player sees their own bounty; console must name a player.
			Optional<Player> player = player(sender, "stormcourts.status");
			if (player.isEmpty()) {
				return OperationResult.failure("Usage: /court bounty <player>");
			}
			targetId = player.orElseThrow().getUniqueId();
			targetName = player.orElseThrow().getName();
		}
		return OperationResult.success(targetName + ": " + plugin.service().bountySummary(targetId));
	}

	private OperationResult status(CommandSender sender, String[] args) {
		if (!sender.hasPermission("stormcourts.status")) {
			return OperationResult.failure(plugin.settings().messages().noPermission());
		}
		// Without a case id the reply is a summary of active case and warrant counts plus the
		// storage description.
		if (args.length < 2) {
			return OperationResult.success("Active cases: " + plugin.service().activeCases().size() + ", warrants: " + plugin.service().activeWarrants().size() + ", storage: " + plugin.service().storageDescription() + ".");
		}
		Optional<CourtCaseView> courtCase = plugin.service().courtCase(args[1]);
		if (courtCase.isEmpty()) {
			return OperationResult.failure(plugin.settings().messages().caseNotFound());
		}
		CourtCaseView view = courtCase.orElseThrow();
		// A blank judge name is shown as none so the line never ends in an empty "judge=".
		return OperationResult.success(view.id() + " " + view.status() + ": " + view.accuserName() + " v. " + view.accusedName() + ", judge=" + (view.judgeName().isBlank() ? "none" : view.judgeName()) + ", jurors=" + view.jurorCount() + ", votes=" + view.voteCount() + ".");
	}

	private OperationResult save(CommandSender sender) {
		if (!sender.hasPermission("stormcourts.admin.save")) {
			return OperationResult.failure(plugin.settings().messages().noPermission());
		}
		// The service reports success as a boolean, which picks the reply text.
		return plugin.service().save() ? OperationResult.success("StormCourts saved.") : OperationResult.failure("StormCourts save failed.");
	}

	private OperationResult backup(CommandSender sender) {
		if (!sender.hasPermission("stormcourts.admin.backup")) {
			return OperationResult.failure(plugin.settings().messages().noPermission());
		}
		return plugin.service().backup() ? OperationResult.success("StormCourts backup created.") : OperationResult.failure("StormCourts backup failed.");
	}

	private OperationResult reload(CommandSender sender) {
		if (!sender.hasPermission("stormcourts.admin.reload")) {
			return OperationResult.failure(plugin.settings().messages().noPermission());
		}
		// The reply message is read after the reload, from whatever settings the plugin holds at
		// that point.
		plugin.reloadStormCourts();
		return OperationResult.success(plugin.settings().messages().reloaded());
	}

	/**
	 * Every line carries an ampersand colour code that send turns into a section sign.
	 */
	private void help(CommandSender sender) {
		send(sender, "&e/accuse <player|auto|unknown> <reason>");
		send(sender, "&e/bounty [all]");
		send(sender, "&e/court accuse <player|auto|unknown> <reason>");
		send(sender, "&e/court bounty [player|here]");
		send(sender, "&e/court bounty clear <player>");
		send(sender, "&e/court optin <judge|juror|prosecutor|defence> [on|off]");
		send(sender, "&e/court evidence <case> statement|ledgercase|ledgerentry|coreprotect <text|id>");
		send(sender, "&e/court trial start|auto <case>");
		send(sender, "&e/court warrant issue <case> [reason]");
		send(sender, "&e/court vote <case> guilty|not_guilty");
		send(sender, "&e/court sentence <case> <type> [details]");
		send(sender, "&e/court reverse [me|player|sentence-uuid]");
		send(sender, "&e/court release [me|player]");
		send(sender, "&e/court reconstruction start|stop|join|leave <case>");
	}

	/**
	 * Checks the permission first. Callers get an empty result either for a missing permission or
	 * for a sender that is not a player, and use notPlayerMessage to pick the reply. A proxied
	 * sender whose callee is a player resolves to that player.
	 */
	private Optional<Player> player(CommandSender sender, String permission) {
		// A missing permission and a non-player sender both yield empty; notPlayerMessage tells
		// them apart afterwards.
		if (!sender.hasPermission(permission)) {
			return Optional.empty();
		}
		if (sender instanceof Player player) {
			return Optional.of(player);
		}
		if (sender instanceof ProxiedCommandSender proxiedCommandSender && proxiedCommandSender.getCallee() instanceof Player player) {
			return Optional.of(player);
		}
		return Optional.empty();
	}

	/**
	 * Rechecks the permission: if it is present, the empty player() result can only mean a
	 * non-player sender.
	 */
	private String notPlayerMessage(CommandSender sender, String permission) {
		return sender.hasPermission(permission)
			? plugin.settings().messages().playerOnly()
			: plugin.settings().messages().noPermission();
	}

	private Optional<OfflinePlayer> resolveKnownPlayer(String value) {
		// Order matters: an exact online name wins, then a UUID string, then a cached offline
		// name.
		Player online = Bukkit.getPlayerExact(value);
		if (online != null) {
			return Optional.of(online);
		}
		try {
			// Bukkit returns an OfflinePlayer for any well-formed UUID, so a UUID resolves even
			// for someone who never joined.
			return Optional.of(Bukkit.getOfflinePlayer(UUID.fromString(value)));
		} catch (IllegalArgumentException exception) {
			// Only the server's cache is consulted, and null means the name was never seen, which
			// becomes empty.
			OfflinePlayer cached = Bukkit.getOfflinePlayerIfCached(value);
			return cached == null ? Optional.empty() : Optional.of(cached);
		}
	}

	/**
	 * Case-insensitive match; whoever and ? also count as auto, though tab completion offers only
	 * auto and unknown.
	 */
	private boolean autoTarget(String value) {
		String normalized = value.toLowerCase(Locale.ROOT);
		return normalized.equals("auto")
			|| normalized.equals("unknown")
			|| normalized.equals("whoever")
			|| normalized.equals("?");
	}

	/**
	 * The auto words come first, so they lead the suggestion list ahead of online player names.
	 */
	private List<String> onlinePlayersWithAuto() {
		List<String> values = new ArrayList<>();
		values.add("auto");
		values.add("unknown");
		values.addAll(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList());
		return values;
	}

	private void send(CommandSender sender, String message) {
		// The prefix is joined before translation so its codes convert too; every ampersand
		// becomes a section sign, including any inside echoed player text, so "&eHi" becomes
		// "§eHi".
		sender.sendMessage((plugin.settings().messages().prefix() + message).replace('&', '\u00a7'));
	}

	/**
	 * Rejoins the words from start onward with single spaces; for [accuse, bob, broke, door] and
	 * start 2 the result is "broke door", and a start past the end gives "".
	 */
	private String join(String[] args, int start) {
		if (args.length <= start) {
			return "";
		}
		List<String> values = new ArrayList<>();
		for (int index = start; index < args.length; index++) {
			values.add(args[index]);
		}
		return String.join(" ", values);
	}

	/**
	 * Case-insensitive prefix match that keeps input order; an empty prefix returns every value,
	 * and the result list is unmodifiable.
	 */
	private List<String> filter(List<String> values, String prefix) {
		String normalized = prefix.toLowerCase(Locale.ROOT);
		return values.stream().filter(value -> value.toLowerCase(Locale.ROOT).startsWith(normalized)).toList();
	}
}
