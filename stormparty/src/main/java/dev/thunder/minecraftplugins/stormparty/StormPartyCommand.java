/*
 * Routes three command names: "pc" goes straight to party chat, "stormparty" to the admin actions,
 * and any other name to the /party subcommand tree; it also supplies tab completion for them. Most
 * handlers follow one path: check a permission through the plugin's permission bridge, insist on a
 * Player sender where needed, parse the arguments, and hand the work to plugin.service(), whose
 * result message is then sent back to the sender. Every handler returns true, so Bukkit never
 * falls back to printing the command's usage text, and each failure is instead reported as a chat
 * message.
 */
package dev.thunder.minecraftplugins.stormparty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Registered as both executor and tab completer; the only state it holds is the plugin reference,
 * through which it reaches service, settings and bridges on every call.
 */
public final class StormPartyCommand implements CommandExecutor, TabCompleter {
    private final StormPartyPlugin plugin;

    public StormPartyCommand(StormPartyPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String @NotNull [] args) {
        // The lower-cased registered command name, not the typed alias, picks the branch, so any
        // alias of a command lands on the same handler.
        return switch (command.getName().toLowerCase(Locale.ROOT)) {
            case "pc" -> partyChat(sender, args, 0);
            case "stormparty" -> admin(sender, args);
            default -> party(sender, args);
        };
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String @NotNull [] args) {
        // Completion mirrors the dispatch in onCommand: "stormparty" gets its admin words, and
        // every other command name gets the /party tree.
        String name = command.getName().toLowerCase(Locale.ROOT);
        if (name.equals("stormparty")) {
            if (args.length == 1) return complete(args, List.of("status", "audit", "storage", "backup", "save", "reload", "prune", "reset"));
            if (args.length == 2 && args[0].equalsIgnoreCase("reset")) return complete(args, List.of("confirm"));
            return Collections.emptyList();
        }
        if (args.length == 1) {
            return complete(args, List.of("create", "invite", "accept", "deny", "leave", "disband", "transfer", "kick", "promote", "demote", "chat", "info", "list", "tp", "tpaccept", "tpdeny", "friendlyfire", "bank"));
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("friendlyfire")) return complete(args, List.of("on", "off"));
        if (args.length == 2 && args[0].equalsIgnoreCase("bank")) return complete(args, List.of("create", "link", "unlink", "info"));
        // Only subcommands that take a player name complete to online player names; for example,
        // "/party kick St" offers online names starting with "st" in any case.
        if (args.length == 2 && List.of("invite", "transfer", "kick", "promote", "demote", "tp").contains(args[0].toLowerCase(Locale.ROOT))) {
            return complete(args, Bukkit.getOnlinePlayers().stream().map(Player::getName).toList());
        }
        return Collections.emptyList();
    }

    /**
     * Holding "stormparty.use" (or the blanket admin node) gates the whole /party tree; individual
     * subcommands may add their own permission on top.
     */
    private boolean party(CommandSender sender, String[] args) {
        if (!require(sender, "stormparty.use")) return true;
        if (args.length == 0) {
            sender.sendMessage("StormParty commands: /party create|invite|accept|deny|leave|disband|transfer|kick|promote|demote|chat|info|list|tp|tpaccept|tpdeny|friendlyfire|bank.");
            return true;
        }
        // Subcommand words are matched case-insensitively, so "/party INVITE" behaves like "/party
        // invite".
        return switch (args[0].toLowerCase(Locale.ROOT)) {
            case "create" -> create(sender, args);
            case "invite" -> invite(sender, args);
            case "accept" -> accept(sender, args);
            case "deny" -> deny(sender, args);
            case "leave" -> leave(sender);
            case "disband" -> disband(sender, args);
            case "transfer" -> memberAction(sender, args, "transfer");
            case "kick" -> memberAction(sender, args, "kick");
            case "promote" -> memberAction(sender, args, "promote");
            case "demote" -> memberAction(sender, args, "demote");
            case "chat" -> partyChat(sender, args, 1);
            case "info" -> info(sender, args);
            case "list" -> list(sender);
            case "tp" -> teleportRequest(sender, args);
            case "tpaccept" -> teleportAccept(sender);
            case "tpdeny" -> teleportDeny(sender);
            case "friendlyfire" -> friendlyFire(sender, args);
            case "bank" -> bank(sender, args);
            default -> {
                sender.sendMessage("Unknown party subcommand.");
                yield true;
            }
        };
    }

    private boolean create(CommandSender sender, String[] args) {
        if (!require(sender, "stormparty.create")) return true;
        Player player = requirePlayer(sender);
        if (player == null) return true;
        if (args.length < 2) {
            sender.sendMessage("Usage: /party create <name>");
            return true;
        }
        // The party name is taken from the second argument only, so a name with spaces keeps just
        // its first word.
        sender.sendMessage(plugin.service().createParty(player.getUniqueId(), player.getName(), args[1]).message());
        return true;
    }

    private boolean invite(CommandSender sender, String[] args) {
        if (!require(sender, "stormparty.invite")) return true;
        Player player = requirePlayer(sender);
        if (player == null) return true;
        if (args.length < 2) {
            sender.sendMessage("Usage: /party invite <player>");
            return true;
        }
        // Accepts either an online player's name or a raw UUID string; anything else stops here
        // before the service is called.
        TargetIdentity target = targetIdentity(args[1]);
        if (target == null) {
            sender.sendMessage("Target must be an online player or UUID.");
            return true;
        }
        var result = plugin.service().invite(player.getUniqueId(), player.getName(), target.uuid(), target.name());
        sender.sendMessage(result.message());
        // The target is notified only when the service reports success and the target is online;
        // an invite to a bare UUID of an offline player is still sent to the service but produces
        // no message.
        if (result.success()) {
            Player onlineTarget = Bukkit.getPlayer(target.uuid());
            if (onlineTarget != null && onlineTarget.isOnline()) {
                onlineTarget.sendMessage(player.getName() + " invited you to join their party. Use /party accept " + player.getName() + ".");
            }
        }
        return true;
    }

    private boolean accept(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) return true;
        // With no argument an empty string is passed as the inviter, leaving the service to decide
        // which pending invite, if any, applies.
        sender.sendMessage(plugin.service().acceptInvite(player.getUniqueId(), player.getName(), args.length > 1 ? args[1] : "").message());
        return true;
    }

    private boolean deny(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) return true;
        sender.sendMessage(plugin.service().denyInvite(player.getUniqueId(), args.length > 1 ? args[1] : "").message());
        return true;
    }

    private boolean leave(CommandSender sender) {
        Player player = requirePlayer(sender);
        if (player == null) return true;
        sender.sendMessage(plugin.service().leave(player.getUniqueId()).message());
        return true;
    }

    private boolean disband(CommandSender sender, String[] args) {
        Player player = sender instanceof Player candidate ? candidate : null;
        // The override check sends no message, so lacking the override node silently falls back to
        // disbanding the sender's own party.
        boolean override = requireNoMessage(sender, "stormparty.admin.override");
        StormPartyResult result;
        // Disbanding by name requires both a name argument and the override node; a console sender
        // without the override, or with the override but no name, gets the usage line instead.
        if (args.length > 1 && override) {
            result = plugin.service().disbandByName(args[1], actorId(sender));
        } else {
            if (player == null) {
                sender.sendMessage("Usage: /party disband <party>");
                return true;
            }
            // The override flag is still passed here, so the service can apply it to a player's
            // own-party disband.
            result = plugin.service().disband(player.getUniqueId(), override);
        }
        sender.sendMessage(result.message());
        return true;
    }

    /**
     * Shared by transfer, kick, promote and demote: all four resolve the target among the sender's
     * own party members before any service call, so players outside that party can never be
     * targeted.
     */
    private boolean memberAction(CommandSender sender, String[] args, String action) {
        Player player = requirePlayer(sender);
        if (player == null) return true;
        if (args.length < 2) {
            sender.sendMessage("Usage: /party " + action + " <player>");
            return true;
        }
        Optional<Party> party = plugin.service().partyOf(player.getUniqueId());
        if (party.isEmpty()) {
            sender.sendMessage("You are not in a party.");
            return true;
        }
        // The target is resolved from the sender's party membership, by UUID or case-insensitive
        // name, not from the online player list, so offline members can still be acted on.
        Optional<UUID> targetId = memberId(party.get(), args[1]);
        if (targetId.isEmpty()) {
            sender.sendMessage("That player is not in your party.");
            return true;
        }
        boolean override = requireNoMessage(sender, "stormparty.admin.override");
        // Transfer is called without the override flag, while kick, promote and demote pass it
        // through.
        var result = switch (action) {
            case "transfer" -> plugin.service().transfer(player.getUniqueId(), targetId.get());
            case "kick" -> plugin.service().kick(player.getUniqueId(), targetId.get(), override);
            case "promote" -> plugin.service().promote(player.getUniqueId(), targetId.get(), override);
            case "demote" -> plugin.service().demote(player.getUniqueId(), targetId.get(), override);
            default -> StormPartyResult.failure("Unknown party member action.");
        };
        sender.sendMessage(result.message());
        return true;
    }

    /**
     * messageStart is 0 for /pc, whose arguments are all message, and 1 for "/party chat", which
     * must skip the word "chat".
     */
    private boolean partyChat(CommandSender sender, String[] args, int messageStart) {
        if (!require(sender, "stormparty.chat")) return true;
        Player player = requirePlayer(sender);
        if (player == null) return true;
        if (args.length <= messageStart) {
            sender.sendMessage(messageStart == 0 ? "Usage: /pc <message>" : "Usage: /party chat <message>");
            return true;
        }
        Optional<Party> party = plugin.service().partyOf(player.getUniqueId());
        if (party.isEmpty()) {
            sender.sendMessage("You are not in a party.");
            return true;
        }
        // For example "/party chat hello world" gives args ["chat","hello","world"]; with
        // messageStart 1 this joins to "hello world", while "/pc hello world" joins from index 0
        // to the same text.
        String message = String.join(" ", List.of(args).subList(messageStart, args.length));
        // The chat event is fired only when the settings enable Bukkit events, and it runs before
        // any recipient receives the line.
        if (plugin.settings().emitBukkitEvents()) {
            plugin.getServer().getPluginManager().callEvent(new StormPartyChatEvent(party.get(), player, message));
        }
        String formatted = "[Party] " + player.getName() + ": " + message;
        // Members are looked up by UUID, so offline members are skipped rather than messaged.
        for (PartyMember member : party.get().members().values()) {
            Player recipient = Bukkit.getPlayer(member.uuid());
            if (recipient != null && recipient.isOnline()) recipient.sendMessage(formatted);
        }
        for (Player online : Bukkit.getOnlinePlayers()) {
            // Spies are online players outside the party who hold the spy or admin node; the
            // non-member test keeps a spying member from getting the line twice.
            if (!party.get().hasMember(online.getUniqueId()) && requireNoMessage(online, "stormparty.admin.spy")) {
                online.sendMessage("[Party Spy:" + party.get().displayName() + "] " + player.getName() + ": " + message);
            }
        }
        return true;
    }

    /**
     * Needs no permission; a party name argument takes precedence, otherwise a player sees their
     * own party and the console must name one.
     */
    private boolean info(CommandSender sender, String[] args) {
        Optional<Party> party;
        if (args.length > 1) {
            party = plugin.service().partyByName(args[1]);
        } else if (sender instanceof Player player) {
            party = plugin.service().partyOf(player.getUniqueId());
        } else {
            sender.sendMessage("Usage: /party info <party>");
            return true;
        }
        if (party.isEmpty()) {
            sender.sendMessage("Party not found.");
            return true;
        }
        sendPartyInfo(sender, party.get());
        return true;
    }

    private boolean list(CommandSender sender) {
        List<Party> parties = plugin.service().parties();
        sender.sendMessage("StormParty parties (" + parties.size() + "):");
        // The header reports the full count, but at most 15 parties are printed; each line shows
        // size against the configured maximum and the leader's stored name.
        parties.stream().limit(15).forEach(party -> sender.sendMessage(party.displayName() + " - " + party.members().size() + "/" + plugin.settings().maxMembers()
                + " members, leader=" + party.members().get(party.leaderId()).name()));
        return true;
    }

    private boolean teleportRequest(CommandSender sender, String[] args) {
        if (!require(sender, "stormparty.teleport")) return true;
        Player player = requirePlayer(sender);
        if (player == null) return true;
        if (args.length < 2) {
            sender.sendMessage("Usage: /party tp <player>");
            return true;
        }
        // A full player name is required here; unlike invite, a UUID string is not accepted.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null || !target.isOnline()) {
            sender.sendMessage("That player is not online.");
            return true;
        }
        // The Player objects themselves go to the service, which can use their live state; the
        // target is told only when the request succeeds.
        StormPartyResult result = plugin.service().requestTeleport(player, target);
        sender.sendMessage(result.message());
        if (result.success()) target.sendMessage(player.getName() + " requested party teleport. Use /party tpaccept or /party tpdeny.");
        return true;
    }

    private boolean teleportAccept(CommandSender sender) {
        Player player = requirePlayer(sender);
        if (player == null) return true;
        sender.sendMessage(plugin.service().acceptTeleport(player).message());
        return true;
    }

    private boolean teleportDeny(CommandSender sender) {
        Player player = requirePlayer(sender);
        if (player == null) return true;
        sender.sendMessage(plugin.service().denyTeleport(player.getUniqueId()).message());
        return true;
    }

    private boolean friendlyFire(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) return true;
        // Anything other than "on" or "off" in any letter case shows the usage line instead of
        // toggling.
        if (args.length < 2 || (!args[1].equalsIgnoreCase("on") && !args[1].equalsIgnoreCase("off"))) {
            sender.sendMessage("Usage: /party friendlyfire <on|off>");
            return true;
        }
        boolean enabled = args[1].equalsIgnoreCase("on");
        // The override node is checked silently and passed as a flag, so the service decides
        // whether a non-leader may change the setting.
        sender.sendMessage(plugin.service().setFriendlyFire(player.getUniqueId(), enabled, requireNoMessage(sender, "stormparty.admin.override")).message());
        return true;
    }

    private boolean bank(CommandSender sender, String[] args) {
        if (!require(sender, "stormparty.bank")) return true;
        Player player = requirePlayer(sender);
        if (player == null) return true;
        if (args.length < 2) {
            sender.sendMessage("Usage: /party bank create|link|unlink|info");
            return true;
        }
        StormPartyResult result;
        // Each case that falls through to the final send assigns result; "info" and unknown words
        // return early, which is what keeps result definitely assigned below.
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "create" -> result = plugin.service().createBank(player.getUniqueId());
            case "link" -> {
                if (args.length < 3) {
                    sender.sendMessage("Usage: /party bank link <bank>");
                    return true;
                }
                result = plugin.service().linkBank(player.getUniqueId(), args[2]);
            }
            case "unlink" -> result = plugin.service().unlinkBank(player.getUniqueId());
            case "info" -> {
                // Bank info is a plain string from the service rather than a result, so it is sent
                // directly.
                sender.sendMessage(plugin.service().bankInfo(player.getUniqueId()));
                return true;
            }
            default -> {
                sender.sendMessage("Unknown party bank subcommand.");
                return true;
            }
        }
        sender.sendMessage(result.message());
        return true;
    }

    /**
     * No base permission guards this tree: "status" and "storage" are open to any sender, while
     * each other action checks its own admin node.
     */
    private boolean admin(CommandSender sender, String[] args) {
        if (args.length == 0) {
            sender.sendMessage("StormParty commands: /stormparty status|audit|storage|backup|save|reload|prune|reset.");
            return true;
        }
        return switch (args[0].toLowerCase(Locale.ROOT)) {
            // Both words print the same summary of enabled flag, storage description and the
            // availability of the two bridges.
            case "status", "storage" -> {
                sender.sendMessage("StormParty: " + (plugin.settings().enabled() ? "enabled" : "disabled")
                        + ", storage=" + plugin.service().storageDescription()
                        + ", ThunderPerms=" + (plugin.permissionBridge().thunderPermsAvailable() ? "available" : "not available")
                        + ", StormEconomy=" + (plugin.economyBridge().available() ? "available" : "not available"));
                yield true;
            }
            case "audit" -> audit(sender);
            case "backup" -> {
                // backup() and save() report success as a boolean; on false the service's current
                // storage issue text is appended to explain the failure.
                if (require(sender, "stormparty.admin.backup")) {
                    sender.sendMessage(plugin.service().backup() ? "StormParty backup created." : "Backup failed: " + plugin.service().storageIssue());
                }
                yield true;
            }
            case "save" -> {
                if (require(sender, "stormparty.admin.save")) {
                    sender.sendMessage(plugin.service().save() ? "StormParty saved." : "Save failed: " + plugin.service().storageIssue());
                }
                yield true;
            }
            case "reload" -> {
                if (require(sender, "stormparty.admin.reload")) {
                    plugin.reloadStormParty();
                    sender.sendMessage("StormParty reloaded.");
                }
                yield true;
            }
            case "prune" -> {
                if (require(sender, "stormparty.admin.prune")) {
                    sender.sendMessage("Pruned " + plugin.service().pruneExpiredState() + " expired StormParty record(s).");
                }
                yield true;
            }
            case "reset" -> reset(sender, args);
            default -> {
                sender.sendMessage("Unknown StormParty subcommand.");
                yield true;
            }
        };
    }

    /**
     * Reads counts straight from the service's data maps rather than the filtered party list,
     * alongside three numeric settings.
     */
    private boolean audit(CommandSender sender) {
        if (!require(sender, "stormparty.admin.audit")) return true;
        sender.sendMessage("Storage: " + plugin.service().storageDescription());
        sender.sendMessage("Storage health: " + (plugin.service().storageHealthy() ? "healthy" : plugin.service().storageIssue()));
        sender.sendMessage("Parties: " + plugin.service().data().parties().size());
        sender.sendMessage("Teleport cooldowns: " + plugin.service().data().teleportCooldowns().size());
        sender.sendMessage("Settings: max-members=" + plugin.settings().maxMembers()
                + ", sharing-range=" + plugin.settings().sharingRangeBlocks()
                + ", invite-expiry-ms=" + plugin.settings().inviteExpiryMillis());
        return true;
    }

    private boolean reset(CommandSender sender, String[] args) {
        if (!require(sender, "stormparty.admin.reset")) return true;
        // The literal word "confirm" must follow, in any case, so a bare "/stormparty reset" only
        // prints usage.
        if (args.length < 2 || !args[1].equalsIgnoreCase("confirm")) {
            sender.sendMessage("Usage: /stormparty reset confirm");
            return true;
        }
        // Whether a backup is taken before wiping is decided by the settings flag and passed to
        // the service, which returns how many parties it removed.
        int removed = plugin.service().resetAll(plugin.settings().backupBeforeDestructiveActions());
        // The suffix picks singular only for exactly one: removed 1 prints "1 party", removed 0 or
        // 3 prints "parties".
        sender.sendMessage("StormParty reset complete. Removed " + removed + " part" + (removed == 1 ? "y" : "ies") + ".");
        return true;
    }

    private void sendPartyInfo(CommandSender sender, Party party) {
        sender.sendMessage("Party: " + party.displayName() + " (" + party.members().size() + "/" + plugin.settings().maxMembers() + ")");
        sender.sendMessage("Friendly fire: " + (party.friendlyFire() ? "on" : "off"));
        sender.sendMessage("Bank: " + (party.bankName().isBlank() ? "none" : party.bankName()));
        var members = new ArrayList<>(party.members().values());
        // Sorts by role power, highest first, because the comparator passes second before first;
        // powers 3 and 1 list the power-3 member ahead.
        members.sort((first, second) -> Integer.compare(second.role().power(), first.role().power()));
        sender.sendMessage("Members: " + members.stream().map(member -> member.name() + " [" + member.role().displayName() + "]").toList());
    }

    /**
     * Holding the specific node or the blanket "stormparty.admin" node passes; on failure the
     * message names only the specific node.
     */
    private boolean require(CommandSender sender, String permission) {
        if (plugin.permissionBridge().hasPermission(sender, permission) || plugin.permissionBridge().hasPermission(sender, "stormparty.admin")) return true;
        sender.sendMessage("You do not have permission: " + permission);
        return false;
    }

    /**
     * Same test as require but silent, used where lacking the node should change behaviour instead
     * of stopping the command.
     */
    private boolean requireNoMessage(CommandSender sender, String permission) {
        return plugin.permissionBridge().hasPermission(sender, permission) || plugin.permissionBridge().hasPermission(sender, "stormparty.admin");
    }

    /**
     * Returns null for console and other non-player senders after telling them why; callers must
     * return as soon as they see null.
     */
    private Player requirePlayer(CommandSender sender) {
        if (sender instanceof Player player) return player;
        sender.sendMessage("Only players can use that command.");
        return null;
    }

    /**
     * Gives non-player senders a fixed UUID rather than null, so disbandByName always receives an
     * actor id.
     */
    private UUID actorId(CommandSender sender) {
        return sender instanceof Player player ? player.getUniqueId() : new UUID(0L, 0L);
    }

    /**
     * Returns null when the text is neither an online player's name nor a parseable UUID.
     */
    private TargetIdentity targetIdentity(String nameOrUuid) {
        Player online = Bukkit.getPlayerExact(nameOrUuid);
        // An online name match wins before UUID parsing, so the stored name is the player's real
        // name.
        if (online != null && online.isOnline()) return new TargetIdentity(online.getUniqueId(), online.getName());
        try {
            UUID uuid = UUID.fromString(nameOrUuid);
            // For an offline UUID the first eight characters serve as the name, e.g.
            // "123e4567-e89b-12d3-a456-426614174000" becomes "123e4567".
            return new TargetIdentity(uuid, uuid.toString().substring(0, 8));
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Text that parses as a UUID is checked only as a UUID, so a UUID of a non-member returns
     * empty without trying a name match.
     */
    private Optional<UUID> memberId(Party party, String nameOrUuid) {
        try {
            UUID uuid = UUID.fromString(nameOrUuid);
            return party.hasMember(uuid) ? Optional.of(uuid) : Optional.empty();
        } catch (IllegalArgumentException ignored) {
            // UUID.fromString threw, so the text is treated as a name; the first member whose
            // stored name matches ignoring case is chosen.
            return party.members().values().stream().filter(member -> member.name().equalsIgnoreCase(nameOrUuid)).map(PartyMember::uuid).findFirst();
        }
    }

    private static List<String> complete(String[] args, List<String> candidates) {
        // Only the last argument is matched, case-insensitively, against the candidates; for args
        // ["in"] the /party list yields ["info", "invite"], sorted without regard to case.
        String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
        return candidates.stream().filter(candidate -> candidate.toLowerCase(Locale.ROOT).startsWith(prefix)).sorted(String.CASE_INSENSITIVE_ORDER).toList();
    }

    /**
     * Pairs the UUID sent to the service with the display name used in the invite.
     */
    private record TargetIdentity(UUID uuid, String name) {
    }
}
