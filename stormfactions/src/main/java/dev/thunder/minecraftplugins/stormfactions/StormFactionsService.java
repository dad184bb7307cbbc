/*
 * Keeps the whole faction state (factions, members, claims, relations, power profiles and audit
 * records) inside one StormFactionsData object, and answers queries and commands against it.
 * Commands report their outcome as a StormFactionsResult carrying a player-facing message.
 * Successful changes are followed by a Bukkit event through emit, and create, join and disband
 * also add an audit record. Almost every public method is synchronized on the service, and the
 * private helpers run under that lock; finishTeleport takes it itself from a scheduled task.
 * Member power feeds claim capacity, capacity and upkeep decide vulnerability, and vulnerability
 * decides overclaiming and explosion damage, while player toggles, cooldowns and warmups live in
 * fields outside the saved data.
 */
package dev.thunder.minecraftplugins.stormfactions;

import dev.thunder.minecraftplugins.common.scheduler.PluginSchedulers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.scheduler.BukkitTask;

public final class StormFactionsService implements StormFactionsApi
{
    /**
     * Shared by every call to consoleActor(), so all callers compare against the same UUID value.
     */
    private static final UUID CONSOLE_ACTOR = new UUID(0L, 0L);

    private final StormFactionsPlugin plugin;
    private final StormFactionsStorage storage;
    private final StormFactionsEconomyBridge economyBridge;
    /**
     * Not final because updateSettings swaps it at runtime. Every check reads it afresh, so
     * limits, costs and power bounds follow the newest settings on the next call.
     */
    private StormFactionsSettings settings;
    /**
     * Replaced wholesale by load and resetAll. Everything that is saved, backed up or queried is
     * reached through this one object.
     */
    private StormFactionsData data = new StormFactionsData();
    /**
     * Players whose protection checks are skipped in canUseLand. Toggled by toggleBypass, emptied
     * by resetAll, and not part of the data handed to storage.
     */
    private final Set<UUID> bypassPlayers = new HashSet<>();
    /**
     * Players for whom autoclaim(Player) will attempt a claim. Being in this set only arms the
     * attempt; the claim itself still goes through the normal rank, capacity and cost checks.
     */
    private final Set<UUID> autoclaimPlayers = new HashSet<>();
    /**
     * Maps a player id to the epoch millisecond until which faction teleports are refused. Written
     * by completeTeleport and trimmed by pruneExpiredState once that time has passed.
     */
    private final Map<UUID, Long> teleportCooldowns = new HashMap<>();
    /**
     * Holds at most one pending warmup per player, because startTeleport cancels any earlier entry
     * before adding a new one. finishTeleport, cancelTeleport and resetAll remove entries.
     */
    private final Map<UUID, TeleportWarmup> teleportWarmups = new HashMap<>();

    /**
     * Only stores the collaborators. No data is read until load is called, so until then the
     * service works on an empty StormFactionsData.
     */
    public StormFactionsService(
        final StormFactionsPlugin plugin,
        final StormFactionsSettings settings,
        final StormFactionsStorage storage,
        final StormFactionsEconomyBridge economyBridge)
    {
        this.plugin = plugin;
        this.settings = settings;
        this.storage = storage;
        this.economyBridge = economyBridge;
    }

    /**
     * Also forwards the storage section, so the storage layer picks up changed settings at the
     * same moment as the service.
     */
    public synchronized void updateSettings(final StormFactionsSettings settings)
    {
        this.settings = settings;
        this.storage.updateSettings(settings.storage());
    }

    /**
     * Order matters here. Profiles are created for members loaded from storage before pruning
     * runs, so pruning then drops only the profiles of vanished factions or of departed members
     * past the retention period.
     */
    public synchronized void load()
    {
        this.data = this.storage.load();
        this.ensureActiveMemberPowerProfiles();
        this.pruneExpiredState();
    }

    /**
     * Upkeep is charged before persisting, so each save can move money through the economy bridge
     * and flip vulnerability flags. The return value is the storage layer's success flag.
     */
    public synchronized boolean save()
    {
        this.processUpkeep();
        return this.storage.save(this.data);
    }

    public synchronized boolean backup()
    {
        return this.storage.backup(this.data);
    }

    /**
     * Returns the live data object itself rather than a copy, so changes made through it skip
     * every check in this class.
     */
    public synchronized StormFactionsData data()
    {
        return this.data;
    }

    /**
     * Unlike the other public instance methods, these three storage accessors are not synchronized
     * and read nothing from the faction data.
     */
    public String storageDescription()
    {
        return this.storage.description();
    }

    public boolean storageHealthy()
    {
        return this.storage.healthy();
    }

    public String storageIssue()
    {
        return this.storage.lastFailureMessage();
    }

    @Override
    public synchronized Optional<Faction> faction(final UUID factionId)
    {
        return Optional.ofNullable(this.data.factions().get(factionId));
    }

    /**
     * The name is matched after trimming and lower-casing, while the tag and display name are
     * compared to the argument as given, ignoring case. For example, "storm" finds a faction whose
     * stored name is "storm" or whose tag is "STORM". The first match in map iteration order wins.
     */
    @Override
    public synchronized Optional<Faction> factionByName(final String nameOrTag)
    {
        final String normalized = normalize(nameOrTag);
        if (normalized.isBlank())
        {
            return Optional.empty();
        }
        return this.data.factions().values().stream()
            .filter(faction -> faction.name().equals(normalized)
                || faction.tag().equalsIgnoreCase(nameOrTag)
                || faction.displayName().equalsIgnoreCase(nameOrTag))
            .findFirst();
    }

    /**
     * Scans all factions linearly and returns only the first one that has the player as a member.
     */
    @Override
    public synchronized Optional<Faction> factionOf(final UUID playerId)
    {
        return this.data.factions().values().stream().filter(faction -> faction.hasMember(playerId)).findFirst();
    }

    @Override
    public synchronized Optional<FactionRank> rank(final UUID playerId)
    {
        return this.factionOf(playerId).flatMap(faction -> faction.member(playerId)).map(FactionMember::rank);
    }

    /**
     * A null id, or the same faction on both sides, counts as ALLY. A missing first faction or an
     * absent map entry counts as NEUTRAL, which is how setSymmetricRelation stores neutrality.
     * Only the first faction's map is read.
     */
    @Override
    public synchronized FactionRelation relation(final UUID firstFactionId, final UUID secondFactionId)
    {
        if (firstFactionId == null || secondFactionId == null || firstFactionId.equals(secondFactionId))
        {
            return FactionRelation.ALLY;
        }
        return this.faction(firstFactionId)
            .map(faction -> faction.relations().getOrDefault(secondFactionId, FactionRelation.NEUTRAL))
            .orElse(FactionRelation.NEUTRAL);
    }

    /**
     * Looks the claim up by world name and chunk coordinates; no entry means unclaimed land.
     */
    @Override
    public synchronized Optional<FactionClaim> claimAt(final String worldName, final int chunkX, final int chunkZ)
    {
        return Optional.ofNullable(this.data.claims().get(new ClaimKey(worldName, chunkX, chunkZ)));
    }

    /**
     * canBuild and canInteract share canUseLand and differ only in the rank required: MEMBER to
     * build, RECRUIT to interact.
     */
    @Override
    public synchronized boolean canBuild(final UUID playerId, final String worldName, final int chunkX, final int chunkZ)
    {
        return this.canUseLand(playerId, new ClaimKey(worldName, chunkX, chunkZ), true);
    }

    @Override
    public synchronized boolean canInteract(final UUID playerId, final String worldName, final int chunkX, final int chunkZ)
    {
        return this.canUseLand(playerId, new ClaimKey(worldName, chunkX, chunkZ), false);
    }

    /**
     * Returns the player's power in their current faction. A player without a faction, or without
     * a profile, yields 0.0.
     */
    @Override
    public synchronized double playerPower(final UUID playerId)
    {
        return this.factionOf(playerId).map(faction -> this.memberPower(faction.id(), playerId)).orElse(0.0D);
    }

    /**
     * Looks up the profile under the given faction, so it can also read a former member's retained
     * profile.
     */
    @Override
    public synchronized double playerPower(final UUID factionId, final UUID playerId)
    {
        return this.memberPower(factionId, playerId);
    }

    /**
     * Sums the profile power of current members only; profiles kept for players who left are not
     * counted.
     */
    @Override
    public synchronized double factionPower(final UUID factionId)
    {
        return this.faction(factionId).map(this::factionPower).orElse(0.0D);
    }

    /**
     * Counts only FACTION-type claims owned by this faction. System claims made by claimSystem
     * carry a null faction id and never match.
     */
    @Override
    public synchronized int landCount(final UUID factionId)
    {
        return (int) this.data.claims().values().stream()
            .filter(claim -> claim.ownerType() == ClaimOwnerType.FACTION && factionId.equals(claim.factionId()))
            .count();
    }

    /**
     * Clamped at zero: a faction holding 14 chunks with a capacity of 12 reports 0 rather than -2.
     */
    @Override
    public synchronized int availableLand(final UUID factionId)
    {
        return Math.max(0, this.claimCapacity(factionId) - this.landCount(factionId));
    }

    /**
     * An empty bank name means no link, so a blank name comes back as an empty Optional.
     */
    @Override
    public synchronized Optional<String> linkedBankName(final UUID factionId)
    {
        return this.faction(factionId).map(Faction::bankName).filter(bankName -> !bankName.isBlank());
    }

    /**
     * Sorts the current factions case-insensitively by display name into an unmodifiable list.
     */
    public synchronized List<Faction> factions()
    {
        return this.data.factions().values().stream()
            .sorted(Comparator.comparing(Faction::displayName, String.CASE_INSENSITIVE_ORDER))
            .toList();
    }

    /**
     * Checks run cheapest first, and the creation fee is charged only after every validation has
     * passed, so a rejected name never costs money.
     */
    public synchronized StormFactionsResult createFaction(final UUID playerId, final String playerName, final String displayName)
    {
        if (!this.settings.enabled())
        {
            return StormFactionsResult.failure("StormFactions is disabled.");
        }
        if (this.factionOf(playerId).isPresent())
        {
            return StormFactionsResult.failure("You are already in a faction.");
        }
        final Optional<String> validName = this.validateName(displayName);
        if (validName.isEmpty())
        {
            return StormFactionsResult.failure("Faction names must match " + this.settings.namePatternText() + ".");
        }
        if (this.factionByName(validName.get()).isPresent())
        {
            return StormFactionsResult.failure("A faction with that name already exists.");
        }
        final StormFactionsResult cost = this.chargePlayer(playerId, this.settings.createCostMinor(), "faction-create");
        if (!cost.success())
        {
            return cost;
        }
        final long now = System.currentTimeMillis();
        // The default tag is the first eight characters of the trimmed display name:
        // "Thunderbolts" gives "Thunderb", while "Ash" stays "Ash".
        final String tag = displayName.trim().substring(0, Math.min(8, displayName.trim().length()));
        final Faction faction = new Faction(
            UUID.randomUUID(),
            validName.get(),
            displayName.trim(),
            tag,
            "",
            "",
            playerId,
            "",
            null,
            new FactionUpkeepState(now, 0, false),
            now,
            now);
        // The founder becomes the only member, with LEADER rank, matching the leader id passed to
        // the constructor.
        faction.members().put(playerId, new FactionMember(playerId, safeName(playerName), FactionRank.LEADER, now, now));
        this.data.factions().put(faction.id(), faction);
        // Gives the founder a power profile at once, so the new faction's capacity reflects
        // startingPower straight away.
        this.initialiseMemberPower(faction, playerId, playerName, now);
        this.audit(playerId, "create", faction.id().toString(), "Created faction " + faction.displayName() + ".");
        this.emit(new StormFactionCreateEvent(faction));
        return StormFactionsResult.success("Faction created.");
    }

    /**
     * Expired invites are pruned first, so they neither block nor count. A new invite for the same
     * player replaces the previous one from this faction; invites from other factions are kept
     * separately on each faction.
     */
    public synchronized StormFactionsResult invite(
        final UUID actorId,
        final String actorName,
        final UUID targetId,
        final String targetName)
    {
        this.pruneExpiredState();
        if (actorId.equals(targetId))
        {
            return StormFactionsResult.failure("You cannot invite yourself.");
        }
        final Optional<Faction> faction = this.factionOf(actorId);
        if (faction.isEmpty())
        {
            return StormFactionsResult.failure("You are not in a faction.");
        }
        if (!this.rankAtLeast(faction.get(), actorId, FactionRank.OFFICER))
        {
            return StormFactionsResult.failure("Only officers and above can invite players.");
        }
        if (this.factionOf(targetId).isPresent())
        {
            return StormFactionsResult.failure("That player is already in a faction.");
        }
        // Faction size is checked here at invite time and again in join, because other members may
        // join between the two calls.
        if (faction.get().members().size() >= this.settings.maxMembers())
        {
            return StormFactionsResult.failure("That faction is full.");
        }
        if (faction.get().bans().containsKey(targetId))
        {
            return StormFactionsResult.failure("That player is banned from this faction.");
        }
        // Expiry is an absolute time. With inviteExpiryMillis of 300000, an invite sent at time T
        // stops being valid at T plus five minutes.
        faction.get().invites().put(targetId, new FactionInvite(
            faction.get().id(),
            targetId,
            safeName(targetName),
            actorId,
            safeName(actorName),
            System.currentTimeMillis() + this.settings.inviteExpiryMillis()));
        faction.get().touch();
        return StormFactionsResult.success("Faction invite sent.");
    }

    /**
     * Requires an unexpired invite from the named faction; a missing or expired invite is removed
     * and the join is refused. New members always start as RECRUIT.
     */
    public synchronized StormFactionsResult join(final UUID playerId, final String playerName, final String factionName)
    {
        this.pruneExpiredState();
        if (this.factionOf(playerId).isPresent())
        {
            return StormFactionsResult.failure("You are already in a faction.");
        }
        final Optional<Faction> candidate = this.factionByName(factionName);
        if (candidate.isEmpty())
        {
            return StormFactionsResult.failure("Faction not found.");
        }
        final Faction faction = candidate.get();
        final FactionInvite invite = faction.invites().get(playerId);
        if (invite == null || invite.expired(System.currentTimeMillis()))
        {
            faction.invites().remove(playerId);
            return StormFactionsResult.failure("You do not have a valid invite to that faction.");
        }
        if (faction.members().size() >= this.settings.maxMembers())
        {
            return StormFactionsResult.failure("That faction is full.");
        }
        final long now = System.currentTimeMillis();
        final FactionMember member = new FactionMember(playerId, safeName(playerName), FactionRank.RECRUIT, now, now);
        // The invite is consumed before the member is added, so it cannot be reused after a later
        // leave.
        faction.invites().remove(playerId);
        faction.members().put(playerId, member);
        faction.touch();
        // With restoreMemberPowerOnRejoin enabled, a returning player's retained profile is
        // reused; otherwise it is replaced with one at starting power.
        this.initialiseMemberPower(faction, playerId, playerName, now);
        this.audit(playerId, "join", faction.id().toString(), playerName + " joined " + faction.displayName() + ".");
        this.emit(new StormFactionMemberJoinEvent(faction, member));
        return StormFactionsResult.success("Joined " + faction.displayName() + ".");
    }

    /**
     * Removing an invite that does not exist returns null, which is reported as a failure. A
     * successful deny produces no event or audit record.
     */
    public synchronized StormFactionsResult deny(final UUID playerId, final String factionName)
    {
        this.pruneExpiredState();
        final Optional<Faction> candidate = this.factionByName(factionName);
        if (candidate.isEmpty())
        {
            return StormFactionsResult.failure("Faction not found.");
        }
        if (candidate.get().invites().remove(playerId) == null)
        {
            return StormFactionsResult.failure("You do not have an invite to that faction.");
        }
        candidate.get().touch();
        return StormFactionsResult.success("Faction invite denied.");
    }

    /**
     * A leader cannot simply leave. If others remain, leadership must be transferred first; if the
     * leader is alone, leaving disbands the faction through the ordinary leader path.
     */
    public synchronized StormFactionsResult leave(final UUID playerId)
    {
        final Optional<Faction> candidate = this.factionOf(playerId);
        if (candidate.isEmpty())
        {
            return StormFactionsResult.failure("You are not in a faction.");
        }
        final Faction faction = candidate.get();
        if (faction.leaderId().equals(playerId))
        {
            if (faction.members().size() > 1)
            {
                return StormFactionsResult.failure("Transfer leadership or disband the faction first.");
            }
            return this.disband(playerId, false);
        }
        // removeMember keeps the power profile and stamps its activity time, so the retention
        // countdown in pruneExpiredState starts from now.
        this.removeMember(faction, playerId, "leave");
        return StormFactionsResult.success("You left the faction.");
    }

    /**
     * override lets a non-leader disband the actor's own faction; without it, disbandFaction
     * requires the leader.
     */
    public synchronized StormFactionsResult disband(final UUID actorId, final boolean override)
    {
        final Optional<Faction> candidate = this.factionOf(actorId);
        if (candidate.isEmpty())
        {
            return StormFactionsResult.failure("You are not in a faction.");
        }
        return this.disbandFaction(candidate.get(), actorId, override);
    }

    /**
     * Always passes override, so the leader check in disbandFaction is skipped. The actor id is
     * still used for the audit record and the event.
     */
    public synchronized StormFactionsResult disbandByName(final String factionName, final UUID actorId)
    {
        final Optional<Faction> candidate = this.factionByName(factionName);
        if (candidate.isEmpty())
        {
            return StormFactionsResult.failure("Faction not found.");
        }
        return this.disbandFaction(candidate.get(), actorId, true);
    }

    /**
     * Checks run in a fixed order so the player sees the most specific reason: target membership,
     * self-kick, leader target, then rank. override skips only the rank comparison, so the leader
     * can never be kicked through this method.
     */
    public synchronized StormFactionsResult kick(final UUID actorId, final UUID targetId, final boolean override)
    {
        final Optional<Faction> candidate = this.factionOf(actorId);
        if (candidate.isEmpty())
        {
            return StormFactionsResult.failure("You are not in a faction.");
        }
        final Faction faction = candidate.get();
        if (!faction.hasMember(targetId))
        {
            return StormFactionsResult.failure("That player is not in your faction.");
        }
        if (actorId.equals(targetId))
        {
            return StormFactionsResult.failure("Use /f leave to leave your faction.");
        }
        if (faction.leaderId().equals(targetId))
        {
            return StormFactionsResult.failure("Transfer leadership before kicking the leader.");
        }
        if (!override && !this.canActOnMember(faction, actorId, targetId))
        {
            return StormFactionsResult.failure("Your faction rank cannot kick that member.");
        }
        this.removeMember(faction, targetId, "kick");
        return StormFactionsResult.success("Faction member kicked.");
    }

    /**
     * promote and demote both go through changeRank, which moves the target one step using
     * FactionRank.promoted or demoted.
     */
    public synchronized StormFactionsResult promote(final UUID actorId, final UUID targetId, final boolean override)
    {
        return this.changeRank(actorId, targetId, true, override);
    }

    public synchronized StormFactionsResult demote(final UUID actorId, final UUID targetId, final boolean override)
    {
        return this.changeRank(actorId, targetId, false, override);
    }

    /**
     * Only the current leader may transfer, and the target must be a member. The old leader drops
     * to CO_LEADER, and one rank event is emitted for each affected member, old leader first.
     */
    public synchronized StormFactionsResult transfer(final UUID actorId, final UUID targetId)
    {
        final Optional<Faction> candidate = this.factionOf(actorId);
        if (candidate.isEmpty())
        {
            return StormFactionsResult.failure("You are not in a faction.");
        }
        final Faction faction = candidate.get();
        if (!faction.leaderId().equals(actorId))
        {
            return StormFactionsResult.failure("Only the faction leader can transfer leadership.");
        }
        final Optional<FactionMember> target = faction.member(targetId);
        if (target.isEmpty())
        {
            return StormFactionsResult.failure("That player is not in your faction.");
        }
        final FactionMember oldLeader = faction.member(actorId).orElseThrow();
        final FactionRank oldLeaderRank = oldLeader.rank();
        final FactionRank oldTargetRank = target.get().rank();
        oldLeader.setRank(FactionRank.CO_LEADER);
        target.get().setRank(FactionRank.LEADER);
        faction.setLeaderId(targetId);
        this.emit(new StormFactionRankChangeEvent(faction, actorId, oldLeaderRank, FactionRank.CO_LEADER));
        this.emit(new StormFactionRankChangeEvent(faction, targetId, oldTargetRank, FactionRank.LEADER));
        return StormFactionsResult.success("Faction leadership transferred.");
    }

    /**
     * The text is stored as given, with no pattern or length check, unlike setTag.
     */
    public synchronized StormFactionsResult setDescription(final UUID actorId, final String description)
    {
        final Optional<Faction> faction = this.factionOf(actorId);
        if (faction.isEmpty())
        {
            return StormFactionsResult.failure("You are not in a faction.");
        }
        if (!this.rankAtLeast(faction.get(), actorId, FactionRank.OFFICER))
        {
            return StormFactionsResult.failure("Only officers and above can set the faction description.");
        }
        faction.get().setDescription(description);
        return StormFactionsResult.success("Faction description updated.");
    }

    /**
     * Uses the same OFFICER gate as setDescription, and the text is likewise stored unchecked.
     */
    public synchronized StormFactionsResult setMotd(final UUID actorId, final String motd)
    {
        final Optional<Faction> faction = this.factionOf(actorId);
        if (faction.isEmpty())
        {
            return StormFactionsResult.failure("You are not in a faction.");
        }
        if (!this.rankAtLeast(faction.get(), actorId, FactionRank.OFFICER))
        {
            return StormFactionsResult.failure("Only officers and above can set the faction MOTD.");
        }
        faction.get().setMotd(motd);
        return StormFactionsResult.success("Faction MOTD updated.");
    }

    /**
     * Needs CO_LEADER, a pattern match on the trimmed tag, and a tag no other faction uses,
     * ignoring case. The faction's own current tag does not count as a clash.
     */
    public synchronized StormFactionsResult setTag(final UUID actorId, final String tag)
    {
        final Optional<Faction> faction = this.factionOf(actorId);
        if (faction.isEmpty())
        {
            return StormFactionsResult.failure("You are not in a faction.");
        }
        if (!this.rankAtLeast(faction.get(), actorId, FactionRank.CO_LEADER))
        {
            return StormFactionsResult.failure("Only co-leaders and above can set the faction tag.");
        }
        if (tag == null || !this.settings.tagPattern().matcher(tag.trim()).matches())
        {
            return StormFactionsResult.failure("Faction tags must match " + this.settings.tagPatternText() + ".");
        }
        final String normalized = tag.trim();
        final boolean duplicate = this.data.factions().values().stream()
            .anyMatch(other -> !other.id().equals(faction.get().id()) && other.tag().equalsIgnoreCase(normalized));
        if (duplicate)
        {
            return StormFactionsResult.failure("A faction already uses that tag.");
        }
        faction.get().setTag(normalized);
        return StormFactionsResult.success("Faction tag updated.");
    }

    /**
     * ALLY and TRUCE need both sides to agree. The first request is stored in the requester's
     * pending map, and the relation is set only when the other faction requests the same relation
     * back. ENEMY and NEUTRAL apply at once on both sides.
     */
    public synchronized StormFactionsResult setRelation(
        final UUID actorId,
        final UUID targetFactionId,
        final FactionRelation relation)
    {
        final Optional<Faction> ownFaction = this.factionOf(actorId);
        final Optional<Faction> targetFaction = this.faction(targetFactionId);
        if (ownFaction.isEmpty() || targetFaction.isEmpty())
        {
            return StormFactionsResult.failure("Faction not found.");
        }
        if (ownFaction.get().id().equals(targetFactionId))
        {
            return StormFactionsResult.failure("You cannot set relations with your own faction.");
        }
        if (!this.rankAtLeast(ownFaction.get(), actorId, FactionRank.OFFICER))
        {
            return StormFactionsResult.failure("Only officers and above can manage relations.");
        }
        // Limits count only the requester's existing relations of that kind. With maxAllies 3 and
        // three allies already, even sending a new ally request is refused.
        if ((relation == FactionRelation.ALLY && this.relationCount(ownFaction.get(), FactionRelation.ALLY) >= this.settings.maxAllies())
            || (relation == FactionRelation.TRUCE && this.relationCount(ownFaction.get(), FactionRelation.TRUCE) >= this.settings.maxTruces()))
        {
            return StormFactionsResult.failure("Your faction has reached that relation limit.");
        }
        final FactionRelation oldRelation = this.relation(ownFaction.get().id(), targetFactionId);
        if (relation == FactionRelation.ALLY || relation == FactionRelation.TRUCE)
        {
            // This is the acceptance check. If faction A earlier asked B for ALLY, A's pending map
            // holds B's id with ALLY, so when B now asks A for ALLY the lookup matches and the
            // pair is linked.
            if (targetFaction.get().pendingRelationRequests().get(ownFaction.get().id()) == relation)
            {
                targetFaction.get().pendingRelationRequests().remove(ownFaction.get().id());
                this.setSymmetricRelation(ownFaction.get(), targetFaction.get(), relation);
                this.emit(new StormFactionRelationChangeEvent(ownFaction.get().id(), targetFactionId, oldRelation, relation));
                return StormFactionsResult.success(relation.name().toLowerCase(Locale.ROOT) + " relation accepted.");
            }
            // A repeated request overwrites the earlier pending entry, so asking for TRUCE after
            // ALLY leaves only the TRUCE request.
            ownFaction.get().pendingRelationRequests().put(targetFactionId, relation);
            return StormFactionsResult.success(relation.name().toLowerCase(Locale.ROOT) + " request sent.");
        }
        this.setSymmetricRelation(ownFaction.get(), targetFaction.get(), relation);
        this.emit(new StormFactionRelationChangeEvent(ownFaction.get().id(), targetFactionId, oldRelation, relation));
        return StormFactionsResult.success("Relation set to " + relation.name().toLowerCase(Locale.ROOT) + ".");
    }

    /**
     * Requires OFFICER unless override is set. Capacity, cost and overclaim rules are then applied
     * chunk by chunk in claimChunks.
     */
    public synchronized StormFactionsResult claim(final Player player, final int radius, final boolean override)
    {
        final Optional<Faction> faction = this.factionOf(player.getUniqueId());
        if (faction.isEmpty())
        {
            return StormFactionsResult.failure("You are not in a faction.");
        }
        if (!override && !this.rankAtLeast(faction.get(), player.getUniqueId(), FactionRank.OFFICER))
        {
            return StormFactionsResult.failure("Only officers and above can claim land.");
        }
        return this.claimChunks(player, faction.get(), radius, ClaimOwnerType.FACTION, override);
    }

    /**
     * Creates claims with no owning faction and always passes override, so existing claims in the
     * area, faction-owned or not, are replaced and nothing is charged.
     */
    public synchronized StormFactionsResult claimSystem(final Player player, final int radius, final ClaimOwnerType ownerType)
    {
        return this.claimChunks(player, null, radius, ownerType, true);
    }

    /**
     * Without override, only the actor faction's own FACTION claims in the square are removed.
     * With override, every claim there goes, system claims included, even for a player outside any
     * faction.
     */
    public synchronized StormFactionsResult unclaim(final Player player, final int radius, final boolean override)
    {
        final Optional<Faction> faction = this.factionOf(player.getUniqueId());
        if (faction.isEmpty() && !override)
        {
            return StormFactionsResult.failure("You are not in a faction.");
        }
        if (faction.isPresent() && !override && !this.rankAtLeast(faction.get(), player.getUniqueId(), FactionRank.OFFICER))
        {
            return StormFactionsResult.failure("Only officers and above can unclaim land.");
        }
        int removed = 0;
        for (final ClaimKey key : this.claimKeys(player.getLocation(), radius))
        {
            final FactionClaim claim = this.data.claims().get(key);
            if (claim == null)
            {
                continue;
            }
            // orElseThrow is reached only when override is false, and in that case the earlier
            // check has already returned unless the faction is present.
            if (override || claim.ownerType() == ClaimOwnerType.FACTION && claim.factionId().equals(faction.orElseThrow().id()))
            {
                this.data.claims().remove(key);
                removed++;
                this.emit(new StormFactionUnclaimEvent(claim, player.getUniqueId()));
            }
        }
        // Chunks skipped because they were empty or held by others are not reported separately;
        // only the removed count is.
        return removed == 0
            ? StormFactionsResult.failure("No matching claims found.")
            : StormFactionsResult.success("Unclaimed " + removed + " chunk(s).");
    }

    /**
     * Needs CO_LEADER unless override is set. Only FACTION-type claims of this faction are
     * considered, so safezone and warzone claims stay.
     */
    public synchronized StormFactionsResult unclaimAll(final UUID actorId, final boolean override)
    {
        final Optional<Faction> faction = this.factionOf(actorId);
        if (faction.isEmpty())
        {
            return StormFactionsResult.failure("You are not in a faction.");
        }
        if (!override && !this.rankAtLeast(faction.get(), actorId, FactionRank.CO_LEADER))
        {
            return StormFactionsResult.failure("Only co-leaders and above can unclaim all land.");
        }
        // Keys are gathered into a separate list first, so the claims map is not changed while its
        // values are being streamed.
        final List<ClaimKey> keys = this.data.claims().values().stream()
            .filter(claim -> claim.ownerType() == ClaimOwnerType.FACTION && faction.get().id().equals(claim.factionId()))
            .map(FactionClaim::key)
            .toList();
        for (final ClaimKey key : keys)
        {
            final FactionClaim claim = this.data.claims().remove(key);
            this.emit(new StormFactionUnclaimEvent(claim, actorId));
        }
        return StormFactionsResult.success("Unclaimed " + keys.size() + " faction chunk(s).");
    }

    /**
     * Set.remove returns whether the player was present, which doubles as the toggle test: present
     * means switch off, absent means add.
     */
    public synchronized StormFactionsResult toggleAutoclaim(final UUID playerId)
    {
        if (this.autoclaimPlayers.remove(playerId))
        {
            return StormFactionsResult.success("Autoclaim disabled.");
        }
        this.autoclaimPlayers.add(playerId);
        return StormFactionsResult.success("Autoclaim enabled.");
    }

    /**
     * Returns false when autoclaim is off. Otherwise it returns whether a radius-0 claim of the
     * current chunk succeeded under the normal rank, capacity and cost rules.
     */
    public synchronized boolean autoclaim(final Player player)
    {
        if (!this.autoclaimPlayers.contains(player.getUniqueId()))
        {
            return false;
        }
        return this.claim(player, 0, false).success();
    }

    /**
     * Rows follow increasing z and columns increasing x, with the viewer's own chunk drawn as '+'.
     * A radius of 2 yields five lines of five symbols, and the trailing newline is stripped.
     */
    public synchronized String map(final Location center, final UUID viewerId, final int radius)
    {
        final StringBuilder builder = new StringBuilder();
        final ClaimKey centerKey = this.locationKey(center);
        final Optional<Faction> viewerFaction = this.factionOf(viewerId);
        for (int z = centerKey.chunkZ() - radius; z <= centerKey.chunkZ() + radius; z++)
        {
            for (int x = centerKey.chunkX() - radius; x <= centerKey.chunkX() + radius; x++)
            {
                if (x == centerKey.chunkX() && z == centerKey.chunkZ())
                {
                    builder.append('+');
                    continue;
                }
                final FactionClaim claim = this.data.claims().get(new ClaimKey(centerKey.worldName(), x, z));
                // The viewer's faction id is null when the viewer has no faction, which makes
                // every foreign faction claim show as 'F'.
                builder.append(this.mapSymbol(claim, viewerFaction.map(Faction::id).orElse(null)));
            }
            builder.append('\n');
        }
        return builder.toString().stripTrailing();
    }

    /**
     * The home must stand in the faction's own FACTION claim. That is checked before the fee, so
     * an invalid spot costs nothing, and teleports later recheck that the chunk is still owned.
     */
    public synchronized StormFactionsResult setHome(final Player player)
    {
        final Optional<Faction> faction = this.factionOf(player.getUniqueId());
        if (faction.isEmpty())
        {
            return StormFactionsResult.failure("You are not in a faction.");
        }
        if (!this.rankAtLeast(faction.get(), player.getUniqueId(), FactionRank.OFFICER))
        {
            return StormFactionsResult.failure("Only officers and above can set faction home.");
        }
        if (!this.ownsLocation(faction.get(), player.getLocation()))
        {
            return StormFactionsResult.failure("Faction home must be in your claimed land.");
        }
        final StormFactionsResult cost = this.chargePlayer(player.getUniqueId(), this.settings.setHomeCostMinor(), "faction-sethome");
        if (!cost.success())
        {
            return cost;
        }
        faction.get().setHome(FactionLocation.from(player.getLocation()));
        return StormFactionsResult.success("Faction home set.");
    }

    /**
     * Any member may use the home. There is no rank check, only startTeleport's ownership,
     * cooldown and warmup rules.
     */
    public synchronized StormFactionsResult home(final Player player)
    {
        final Optional<Faction> faction = this.factionOf(player.getUniqueId());
        if (faction.isEmpty() || faction.get().home() == null)
        {
            return StormFactionsResult.failure("Faction home is not set.");
        }
        return this.startTeleport(player, faction.get(), faction.get().home(), "home");
    }

    /**
     * The warp name is normalized before validation, so the pattern is checked against the stored
     * form.
     */
    public synchronized StormFactionsResult setWarp(final Player player, final String rawName)
    {
        final Optional<Faction> faction = this.factionOf(player.getUniqueId());
        if (faction.isEmpty())
        {
            return StormFactionsResult.failure("You are not in a faction.");
        }
        if (!this.rankAtLeast(faction.get(), player.getUniqueId(), FactionRank.OFFICER))
        {
            return StormFactionsResult.failure("Only officers and above can set faction warps.");
        }
        if (!this.ownsLocation(faction.get(), player.getLocation()))
        {
            return StormFactionsResult.failure("Faction warps must be in your claimed land.");
        }
        final String name = FactionWarp.normalize(rawName);
        if (!name.matches("[a-z0-9_]{2,24}"))
        {
            return StormFactionsResult.failure("Warp names must match [a-z0-9_]{2,24}.");
        }
        // Overwriting an existing warp is allowed even at the limit. With maxWarps 5 and five
        // warps, resetting "base" succeeds, while a sixth new name fails.
        if (!faction.get().warps().containsKey(name) && faction.get().warps().size() >= this.settings.maxWarps())
        {
            return StormFactionsResult.failure("This faction has reached its warp limit.");
        }
        final StormFactionsResult cost = this.chargePlayer(player.getUniqueId(), this.settings.setWarpCostMinor(), "faction-setwarp");
        if (!cost.success())
        {
            return cost;
        }
        faction.get().warps().put(name, new FactionWarp(
            name,
            FactionLocation.from(player.getLocation()),
            player.getUniqueId(),
            System.currentTimeMillis()));
        faction.get().touch();
        return StormFactionsResult.success("Faction warp set.");
    }

    /**
     * Removes the warp by its normalized name; a missing warp makes remove return null, which
     * becomes a failure. No fee applies.
     */
    public synchronized StormFactionsResult deleteWarp(final UUID actorId, final String rawName)
    {
        final Optional<Faction> faction = this.factionOf(actorId);
        if (faction.isEmpty())
        {
            return StormFactionsResult.failure("You are not in a faction.");
        }
        if (!this.rankAtLeast(faction.get(), actorId, FactionRank.OFFICER))
        {
            return StormFactionsResult.failure("Only officers and above can delete faction warps.");
        }
        return faction.get().warps().remove(FactionWarp.normalize(rawName)) == null
            ? StormFactionsResult.failure("Faction warp not found.")
            : StormFactionsResult.success("Faction warp deleted.");
    }

    /**
     * The destination name passed on is "warp:" plus the warp name, and it appears in the teleport
     * event.
     */
    public synchronized StormFactionsResult warp(final Player player, final String rawName)
    {
        final Optional<Faction> faction = this.factionOf(player.getUniqueId());
        if (faction.isEmpty())
        {
            return StormFactionsResult.failure("You are not in a faction.");
        }
        final FactionWarp warp = faction.get().warps().get(FactionWarp.normalize(rawName));
        if (warp == null)
        {
            return StormFactionsResult.failure("Faction warp not found.");
        }
        return this.startTeleport(player, faction.get(), warp.location(), "warp:" + warp.name());
    }

    /**
     * The bank is named from the faction's normalized name, so a faction stored as "storm" gets
     * the bank "faction_storm". The name is saved on the faction only after the economy bridge
     * reports success.
     */
    public synchronized StormFactionsResult createBank(final UUID actorId)
    {
        final Optional<Faction> faction = this.factionOf(actorId);
        if (faction.isEmpty())
        {
            return StormFactionsResult.failure("You are not in a faction.");
        }
        if (!this.rankAtLeast(faction.get(), actorId, FactionRank.CO_LEADER))
        {
            return StormFactionsResult.failure("Only co-leaders and above can create a faction bank.");
        }
        if (!faction.get().bankName().isBlank())
        {
            return StormFactionsResult.failure("This faction already has a linked bank.");
        }
        final String bankName = "faction_" + faction.get().name();
        final StormFactionsResult result = this.economyBridge.createBank(bankName, actorId);
        if (!result.success())
        {
            return result;
        }
        faction.get().setBankName(bankName);
        this.emit(new StormFactionBankEvent(faction.get(), actorId, "create", 0L));
        return StormFactionsResult.success("Faction bank created.");
    }

    /**
     * Links an existing bank only if the economy bridge says it exists and the actor may manage
     * it. A bank that is already linked is simply replaced.
     */
    public synchronized StormFactionsResult linkBank(final UUID actorId, final String bankName)
    {
        final Optional<Faction> faction = this.factionOf(actorId);
        if (faction.isEmpty())
        {
            return StormFactionsResult.failure("You are not in a faction.");
        }
        if (!this.rankAtLeast(faction.get(), actorId, FactionRank.CO_LEADER))
        {
            return StormFactionsResult.failure("Only co-leaders and above can link a faction bank.");
        }
        if (!this.economyBridge.bankExists(bankName) || !this.economyBridge.canManageBank(actorId, bankName))
        {
            return StormFactionsResult.failure("You must own an existing StormEconomy bank to link it.");
        }
        faction.get().setBankName(bankName);
        this.emit(new StormFactionBankEvent(faction.get(), actorId, "link", 0L));
        return StormFactionsResult.success("Faction bank linked.");
    }

    /**
     * Clears the link by setting an empty name, the value the rest of this class treats as
     * unlinked. The bank itself is not changed here.
     */
    public synchronized StormFactionsResult unlinkBank(final UUID actorId)
    {
        final Optional<Faction> faction = this.factionOf(actorId);
        if (faction.isEmpty())
        {
            return StormFactionsResult.failure("You are not in a faction.");
        }
        if (!this.rankAtLeast(faction.get(), actorId, FactionRank.CO_LEADER))
        {
            return StormFactionsResult.failure("Only co-leaders and above can unlink a faction bank.");
        }
        faction.get().setBankName("");
        this.emit(new StormFactionBankEvent(faction.get(), actorId, "unlink", 0L));
        return StormFactionsResult.success("Faction bank unlinked.");
    }

    /**
     * Any member may deposit, since no rank check applies. The event is emitted only when the
     * bridge reports success, and the bridge's own result is returned unchanged.
     */
    public synchronized StormFactionsResult depositBank(final UUID actorId, final long amountMinor)
    {
        final Optional<Faction> faction = this.factionOf(actorId);
        if (faction.isEmpty() || faction.get().bankName().isBlank())
        {
            return StormFactionsResult.failure("This faction does not have a linked bank.");
        }
        final StormFactionsResult result = this.economyBridge.depositToBank(
            faction.get().bankName(),
            actorId,
            amountMinor);
        if (result.success())
        {
            this.emit(new StormFactionBankEvent(faction.get(), actorId, "deposit", amountMinor));
        }
        return result;
    }

    /**
     * Needs CO_LEADER. The actor id is passed to the bridge both as the withdrawer and as the
     * final argument, and the bridge's result is returned as is.
     */
    public synchronized StormFactionsResult withdrawBank(final UUID actorId, final String actorName, final long amountMinor)
    {
        final Optional<Faction> faction = this.factionOf(actorId);
        if (faction.isEmpty() || faction.get().bankName().isBlank())
        {
            return StormFactionsResult.failure("This faction does not have a linked bank.");
        }
        if (!this.rankAtLeast(faction.get(), actorId, FactionRank.CO_LEADER))
        {
            return StormFactionsResult.failure("Only co-leaders and above can withdraw from the faction bank.");
        }
        final StormFactionsResult result = this.economyBridge.withdrawFromBank(
            faction.get().bankName(),
            actorId,
            actorName,
            amountMinor,
            actorId);
        if (result.success())
        {
            this.emit(new StormFactionBankEvent(faction.get(), actorId, "withdraw", amountMinor));
        }
        return result;
    }

    /**
     * Returns a ready-made message rather than a number. A missing balance from the bridge prints
     * as "unknown".
     */
    @Override
    public synchronized String bankBalance(final UUID actorId)
    {
        final Optional<Faction> faction = this.factionOf(actorId);
        if (faction.isEmpty() || faction.get().bankName().isBlank())
        {
            return "This faction does not have a linked bank.";
        }
        return "Faction bank balance: " + this.economyBridge.bankBalance(faction.get().bankName())
            .map(this.economyBridge::format)
            .orElse("unknown");
    }

    /**
     * Subtracts deathLoss and clamps the result to the configured bounds. With deathLoss 4, power
     * 5 drops to 1, and power 2 with minPower 0 stops at 0. The event is emitted even when
     * clamping leaves the value unchanged.
     */
    public synchronized void reducePowerOnDeath(final UUID playerId, final String playerName)
    {
        final Optional<Faction> faction = this.factionOf(playerId);
        if (faction.isEmpty())
        {
            return;
        }
        final FactionMemberPowerProfile profile = this.memberPowerProfile(faction.get(), playerId, playerName);
        final double oldPower = profile.power();
        profile.setPower(this.clampPower(oldPower - this.settings.deathLoss()));
        profile.setLastActiveMillis(System.currentTimeMillis());
        this.emit(new StormFactionPowerChangeEvent(faction.get().id(), playerId, oldPower, profile.power(), "death"));
    }

    /**
     * Regeneration pauses while upkeep has marked the faction vulnerable, and does nothing for
     * players outside a faction.
     */
    public synchronized void regenPower(final UUID playerId, final String playerName, final long nowMillis)
    {
        final Optional<Faction> faction = this.factionOf(playerId);
        if (faction.isPresent() && faction.get().upkeepState().vulnerable())
        {
            return;
        }
        if (faction.isEmpty())
        {
            return;
        }
        final FactionMemberPowerProfile profile = this.memberPowerProfile(faction.get(), playerId, playerName);
        // Counts whole intervals only and carries the remainder forward. With an interval of 60000
        // and 150000 elapsed, that gives two intervals: power rises by twice regenAmount and
        // lastRegenMillis moves forward 120000, leaving 30000 toward the next step.
        final long elapsed = nowMillis - profile.lastRegenMillis();
        if (elapsed < this.settings.regenIntervalMillis())
        {
            return;
        }
        final long intervals = elapsed / this.settings.regenIntervalMillis();
        final double oldPower = profile.power();
        profile.setPower(this.clampPower(oldPower + intervals * this.settings.regenAmount()));
        profile.setLastRegenMillis(profile.lastRegenMillis() + intervals * this.settings.regenIntervalMillis());
        profile.setLastActiveMillis(nowMillis);
        // An event fires only when power actually changed. At maxPower the clamp keeps the value,
        // so no event fires, although the regen clock still advances.
        if (Double.compare(oldPower, profile.power()) != 0)
        {
            this.emit(new StormFactionPowerChangeEvent(faction.get().id(), playerId, oldPower, profile.power(), "regen"));
        }
    }

    /**
     * Players outside factions can always hit and be hit, and members of the same faction never
     * can. Allies and truces follow their settings, and every other relation, including enemy and
     * neutral, is allowed.
     */
    @Override
    public synchronized boolean friendlyFireAllowed(final UUID attackerId, final UUID victimId)
    {
        final Optional<Faction> attackerFaction = this.factionOf(attackerId);
        final Optional<Faction> victimFaction = this.factionOf(victimId);
        if (attackerFaction.isEmpty() || victimFaction.isEmpty())
        {
            return true;
        }
        if (attackerFaction.get().id().equals(victimFaction.get().id()))
        {
            return false;
        }
        final FactionRelation relation = this.relation(attackerFaction.get().id(), victimFaction.get().id());
        if (relation == FactionRelation.ALLY)
        {
            return this.settings.friendlyFireAllies();
        }
        if (relation == FactionRelation.TRUCE)
        {
            return this.settings.friendlyFireTruces();
        }
        return true;
    }

    /**
     * Applies the same rules as canBuild and canInteract, taking the chunk from a Location instead
     * of coordinates.
     */
    @Override
    public synchronized boolean protectionAllows(final UUID playerId, final Location location, final boolean buildAction)
    {
        return this.canUseLand(playerId, this.locationKey(location), buildAction);
    }

    /**
     * Unclaimed and warzone land always take explosion damage, and safezones never do. Faction
     * land does only when explosionsInVulnerableLand is set and the owner is currently vulnerable.
     */
    public synchronized boolean explosionCanAffect(final Location location)
    {
        final FactionClaim claim = this.data.claims().get(this.locationKey(location));
        if (claim == null || claim.ownerType() == ClaimOwnerType.WARZONE)
        {
            return true;
        }
        if (claim.ownerType() == ClaimOwnerType.SAFEZONE)
        {
            return false;
        }
        return this.settings.protection().explosionsInVulnerableLand()
            && claim.factionId() != null
            && this.internalFactionVulnerable(claim.factionId());
    }

    @Override
    public synchronized boolean factionVulnerable(final UUID factionId)
    {
        return this.internalFactionVulnerable(factionId);
    }

    /**
     * An unknown faction id has zero capacity.
     */
    @Override
    public synchronized int claimCapacity(final UUID factionId)
    {
        return this.faction(factionId).map(this::claimCapacity).orElse(0);
    }

    /**
     * Returns the new state: true when bypass was just enabled, false when it was switched off.
     */
    public synchronized boolean toggleBypass(final UUID playerId)
    {
        if (this.bypassPlayers.remove(playerId))
        {
            return false;
        }
        this.bypassPlayers.add(playerId);
        return true;
    }

    public synchronized boolean bypassing(final UUID playerId)
    {
        return this.bypassPlayers.contains(playerId);
    }

    /**
     * Removes expired invites and stale power profiles and returns how many of those two kinds
     * were removed. Lapsed cooldowns are dropped too but not counted.
     */
    public synchronized int pruneExpiredState()
    {
        final long now = System.currentTimeMillis();
        int removed = 0;
        for (final Faction faction : this.data.factions().values())
        {
            final int before = faction.invites().size();
            faction.invites().values().removeIf(invite -> invite.expired(now));
            removed += before - faction.invites().size();
        }
        final Set<UUID> existingFactionIds = this.data.factions().keySet();
        final int profilesBefore = this.data.memberPowerProfiles().size();
        // A profile is dropped when its faction no longer exists. It is also dropped when the
        // faction exists but the player is not a member and their last activity is older than
        // memberHistoryRetentionMillis. Current members keep their profiles however old they are.
        this.data.memberPowerProfiles().entrySet().removeIf(entry -> {
            final FactionMemberPowerProfile profile = entry.getValue();
            final Faction faction = this.data.factions().get(profile.factionId());
            return !existingFactionIds.contains(profile.factionId())
                || faction != null
                && !faction.hasMember(profile.playerId())
                && now - profile.lastActiveMillis() > this.settings.memberHistoryRetentionMillis();
        });
        removed += profilesBefore - this.data.memberPowerProfiles().size();
        this.teleportCooldowns.entrySet().removeIf(entry -> entry.getValue() <= now);
        return removed;
    }

    /**
     * Warmup tasks are cancelled before the map is cleared, because after clearing nothing would
     * still reference them. Returns the number of factions there were before the reset; the backup
     * result is not checked.
     */
    public synchronized int resetAll(final boolean backupFirst)
    {
        if (backupFirst)
        {
            this.storage.backup(this.data);
        }
        for (final TeleportWarmup warmup : this.teleportWarmups.values())
        {
            warmup.task().cancel();
        }
        final int factions = this.data.factions().size();
        this.data = new StormFactionsData();
        this.bypassPlayers.clear();
        this.autoclaimPlayers.clear();
        this.teleportCooldowns.clear();
        this.teleportWarmups.clear();
        return factions;
    }

    /**
     * Returns whether a warmup was pending. The scheduled task is cancelled, and the player is
     * told the reason only if online.
     */
    public synchronized boolean cancelTeleport(final UUID playerId, final String reason)
    {
        final TeleportWarmup warmup = this.teleportWarmups.remove(playerId);
        if (warmup == null)
        {
            return false;
        }
        warmup.task().cancel();
        final Player player = Bukkit.getPlayer(playerId);
        if (player != null)
        {
            player.sendMessage("Faction teleport cancelled: " + reason);
        }
        return true;
    }

    /**
     * Each faction is charged at most once per upkeep interval, counted from lastPaidMillis, and a
     * faction whose lastPaidMillis is 0 is due at once. A faction with no land is treated as paid
     * and cleared of missed periods.
     */
    public synchronized void processUpkeep()
    {
        if (!this.settings.economyEnabled() || this.settings.upkeepCostPerClaimMinor() <= 0L)
        {
            return;
        }
        final long now = System.currentTimeMillis();
        for (final Faction faction : this.data.factions().values())
        {
            if (faction.upkeepState().lastPaidMillis() > 0L && now - faction.upkeepState().lastPaidMillis() < this.settings.upkeepIntervalMillis())
            {
                continue;
            }
            final int land = this.landCount(faction.id());
            if (land <= 0)
            {
                faction.upkeepState().setLastPaidMillis(now);
                faction.upkeepState().setMissedPeriods(0);
                faction.upkeepState().setVulnerable(false);
                continue;
            }
            // The cost scales with land. Twelve FACTION claims at 250 minor units each give a
            // charge of 3000 to the linked bank, with the leader passed as the actor. Without a
            // bank, the period simply counts as missed.
            final long amount = land * this.settings.upkeepCostPerClaimMinor();
            final StormFactionsResult result = faction.bankName().isBlank()
                ? StormFactionsResult.failure("No faction bank.")
                : this.economyBridge.chargeBank(faction.bankName(), amount, faction.leaderId(), "faction-upkeep");
            if (result.success())
            {
                faction.upkeepState().setLastPaidMillis(now);
                faction.upkeepState().setMissedPeriods(0);
                faction.upkeepState().setVulnerable(false);
                this.emit(new StormFactionUpkeepEvent(faction, true, amount));
            }
            else
            {
                // Missed periods accumulate, and the faction becomes vulnerable only once they
                // exceed the grace count. With upkeepGracePeriods 2, the first two misses leave it
                // safe and the third marks it vulnerable. lastPaidMillis is not updated here, so
                // the next call tries again.
                faction.upkeepState().setMissedPeriods(faction.upkeepState().missedPeriods() + 1);
                faction.upkeepState().setVulnerable(faction.upkeepState().missedPeriods() > this.settings.upkeepGracePeriods());
                this.emit(new StormFactionUpkeepEvent(faction, false, amount));
            }
        }
    }

    /**
     * Backs up first when configured. It then removes the faction, every claim carrying its id,
     * every power profile keyed to it, and its entries in other factions' relation and pending
     * maps. Safezone and warzone claims have a null faction id and are untouched.
     */
    private StormFactionsResult disbandFaction(final Faction faction, final UUID actorId, final boolean override)
    {
        if (!override && !faction.leaderId().equals(actorId))
        {
            return StormFactionsResult.failure("Only the faction leader can disband the faction.");
        }
        if (this.settings.backupBeforeDestructiveActions())
        {
            this.storage.backup(this.data);
        }
        this.data.factions().remove(faction.id());
        this.data.claims().entrySet().removeIf(entry -> faction.id().equals(entry.getValue().factionId()));
        this.data.memberPowerProfiles().keySet().removeIf(key -> faction.id().equals(key.factionId()));
        for (final Faction other : this.data.factions().values())
        {
            other.relations().remove(faction.id());
            other.pendingRelationRequests().remove(faction.id());
        }
        this.audit(actorId, "disband", faction.id().toString(), "Disbanded " + faction.displayName() + ".");
        this.emit(new StormFactionDisbandEvent(faction, actorId));
        return StormFactionsResult.success("Faction disbanded.");
    }

    /**
     * Moves the target one rank. If promoted() or demoted() returns the same rank, the target is
     * already at the end of the ladder and the call fails. override skips only the actor's rank
     * check, not the self or leader rules.
     */
    private StormFactionsResult changeRank(final UUID actorId, final UUID targetId, final boolean promote, final boolean override)
    {
        final Optional<Faction> candidate = this.factionOf(actorId);
        if (candidate.isEmpty())
        {
            return StormFactionsResult.failure("You are not in a faction.");
        }
        final Faction faction = candidate.get();
        final Optional<FactionMember> target = faction.member(targetId);
        if (target.isEmpty())
        {
            return StormFactionsResult.failure("That player is not in your faction.");
        }
        if (actorId.equals(targetId))
        {
            return StormFactionsResult.failure("You cannot change your own rank.");
        }
        if (faction.leaderId().equals(targetId))
        {
            return StormFactionsResult.failure("Use /f transfer to change the leader.");
        }
        final FactionRank oldRank = target.get().rank();
        final FactionRank newRank = promote ? oldRank.promoted() : oldRank.demoted();
        if (oldRank == newRank)
        {
            return StormFactionsResult.failure("That member cannot be " + (promote ? "promoted" : "demoted") + " further.");
        }
        if (!override && !this.canChangeRank(faction, actorId, oldRank, newRank))
        {
            return StormFactionsResult.failure("Your faction rank cannot make that rank change.");
        }
        target.get().setRank(newRank);
        faction.touch();
        this.emit(new StormFactionRankChangeEvent(faction, targetId, oldRank, newRank));
        return StormFactionsResult.success("Member rank changed to " + newRank.displayName() + ".");
    }

    /**
     * Walks the (2r+1)² square around the player, with the radius clamped to 0..maxRadiusCommand,
     * so a radius of 2 gives 25 chunks. Each chunk is charged separately. Running out of capacity
     * or money stops the loop, and the chunks already claimed are reported as a success.
     */
    private StormFactionsResult claimChunks(
        final Player player,
        final Faction faction,
        final int rawRadius,
        final ClaimOwnerType ownerType,
        final boolean override)
    {
        if (!this.settings.worldAllowed(player.getWorld().getName()))
        {
            return StormFactionsResult.failure("StormFactions claims are disabled in this world.");
        }
        final int radius = Math.max(0, Math.min(this.settings.maxRadiusCommand(), rawRadius));
        int claimed = 0;
        int overclaimed = 0;
        for (final ClaimKey key : this.claimKeys(player.getLocation(), radius))
        {
            final FactionClaim existing = this.data.claims().get(key);
            // Occupied chunks are skipped unless override is set or the faction may overclaim
            // them. System claims, whose faction is null, reach this point only with override.
            if (existing != null && !override && (faction == null || !this.canOverclaim(faction, existing, key)))
            {
                continue;
            }
            // Capacity is rechecked inside the loop because landCount grows with each claim, and
            // an overclaimed chunk counts against capacity once taken.
            if (faction != null && !override && this.landCount(faction.id()) >= this.claimCapacity(faction))
            {
                return claimed == 0
                    ? StormFactionsResult.failure("Your faction does not have enough power for more land.")
                    : StormFactionsResult.success("Claimed " + claimed + " chunk(s).");
            }
            final StormFactionsResult cost = faction == null
                ? StormFactionsResult.success("No cost.")
                : this.chargePlayer(player.getUniqueId(), this.settings.claimCostMinor(), "faction-claim");
            if (!cost.success())
            {
                return claimed == 0
                    ? cost
                    : StormFactionsResult.success("Claimed " + claimed + " chunk(s).");
            }
            final FactionClaim claim = new FactionClaim(
                key,
                ownerType,
                faction == null ? null : faction.id(),
                player.getUniqueId(),
                System.currentTimeMillis());
            this.data.claims().put(key, claim);
            claimed++;
            // An empty chunk produces a claim event. A chunk that was already taken produces an
            // overclaim event carrying both the old and the new claim.
            if (existing == null)
            {
                this.emit(new StormFactionClaimEvent(claim));
            }
            else
            {
                overclaimed++;
                this.emit(new StormFactionOverclaimEvent(existing, claim));
            }
        }
        if (claimed == 0)
        {
            return StormFactionsResult.failure("No chunks were claimed.");
        }
        return StormFactionsResult.success("Claimed " + claimed + " chunk(s)" + (overclaimed > 0 ? ", overclaimed " + overclaimed : "") + ".");
    }

    /**
     * Every condition must hold. The chunk must be another faction's FACTION claim, the relation
     * seen from the claimer's side must equal overclaimRelation, and the owner must be vulnerable.
     * When overclaimRequiresAdjacent is set, one of the four edge-neighbouring chunks must also
     * already belong to the claimer.
     */
    private boolean canOverclaim(final Faction faction, final FactionClaim existing, final ClaimKey key)
    {
        if (existing.ownerType() != ClaimOwnerType.FACTION || existing.factionId() == null || faction.id().equals(existing.factionId()))
        {
            return false;
        }
        if (this.relation(faction.id(), existing.factionId()) != this.settings.overclaimRelation())
        {
            return false;
        }
        if (!this.internalFactionVulnerable(existing.factionId()))
        {
            return false;
        }
        return !this.settings.overclaimRequiresAdjacent() || this.adjacentToFaction(key, faction.id());
    }

    /**
     * Bypass wins over everything else. Unclaimed and warzone land are open to all, and safezones
     * are closed to all. Faction land is open only to its own members; relations grant no access.
     */
    private boolean canUseLand(final UUID playerId, final ClaimKey key, final boolean buildAction)
    {
        if (this.bypassPlayers.contains(playerId))
        {
            return true;
        }
        final FactionClaim claim = this.data.claims().get(key);
        if (claim == null || claim.ownerType() == ClaimOwnerType.WARZONE)
        {
            return true;
        }
        if (claim.ownerType() == ClaimOwnerType.SAFEZONE)
        {
            return false;
        }
        final Optional<Faction> faction = this.factionOf(playerId);
        if (faction.isEmpty() || !faction.get().id().equals(claim.factionId()))
        {
            return false;
        }
        // A member without a stored rank is treated as RECRUIT, which is enough to interact but
        // not to build.
        final FactionRank rank = faction.get().member(playerId).map(FactionMember::rank).orElse(FactionRank.RECRUIT);
        return buildAction ? rank.atLeast(FactionRank.MEMBER) : rank.atLeast(FactionRank.RECRUIT);
    }

    /**
     * Validates the destination first (world loaded, chunk still owned), then the cooldown, and
     * replaces any earlier warmup. With no warmup configured, or no plugin to schedule on, the
     * teleport happens immediately.
     */
    private StormFactionsResult startTeleport(
        final Player player,
        final Faction faction,
        final FactionLocation destination,
        final String destinationName)
    {
        final Location location = destination.toLocation();
        if (location == null)
        {
            return StormFactionsResult.failure("Teleport destination world is not loaded.");
        }
        if (!this.ownsLocation(faction, location))
        {
            return StormFactionsResult.failure("Faction teleport destination is no longer in your claimed land.");
        }
        final long now = System.currentTimeMillis();
        final long cooldownUntil = this.teleportCooldowns.getOrDefault(player.getUniqueId(), 0L);
        if (cooldownUntil > now)
        {
            return StormFactionsResult.failure("Faction teleport is on cooldown for " + secondsRemaining(cooldownUntil, now) + "s.");
        }
        this.cancelTeleport(player.getUniqueId(), "new teleport");
        if (this.settings.teleportWarmupMillis() <= 0L || this.plugin == null)
        {
            this.completeTeleport(player, faction, location, destinationName);
            return StormFactionsResult.success("Teleported.");
        }
        // The warmup delay is scheduled in server ticks (50 ms each).
        final BukkitTask task = PluginSchedulers.runLater(
            this.plugin,
            () -> this.finishTeleport(player.getUniqueId()),
            Math.max(1L, this.settings.teleportWarmupMillis() / 50L));
        // The warmup is stored under the player id so cancelTeleport can stop it and
        // finishTeleport can pick it up. A warmup of 30 ms divides down to zero ticks and is
        // raised to the one-tick minimum.
        this.teleportWarmups.put(player.getUniqueId(), new TeleportWarmup(
            faction.id(),
            destination,
            destinationName,
            task));
        return StormFactionsResult.success("Faction teleport warmup started.");
    }

    /**
     * Runs from the scheduled task, so it takes the service lock itself. If the warmup was
     * cancelled in the meantime there is no entry and nothing happens. Otherwise the player,
     * faction, world and ownership are all rechecked, and any failure drops the teleport without a
     * message.
     */
    private void finishTeleport(final UUID playerId)
    {
        synchronized (this)
        {
            final TeleportWarmup warmup = this.teleportWarmups.remove(playerId);
            if (warmup == null)
            {
                return;
            }
            final Player player = Bukkit.getPlayer(playerId);
            final Optional<Faction> faction = this.faction(warmup.factionId());
            final Location location = warmup.destination().toLocation();
            if (player == null || faction.isEmpty() || location == null || !this.ownsLocation(faction.get(), location))
            {
                return;
            }
            this.completeTeleport(player, faction.get(), location, warmup.destinationName());
        }
    }

    /**
     * The cooldown starts when the teleport actually happens, not when the warmup began.
     */
    private void completeTeleport(
        final Player player,
        final Faction faction,
        final Location location,
        final String destinationName)
    {
        player.teleport(location);
        this.teleportCooldowns.put(player.getUniqueId(), System.currentTimeMillis() + this.settings.teleportCooldownMillis());
        this.emit(new StormFactionTeleportEvent(faction, player, destinationName));
    }

    /**
     * Runs after load. A member who already has a profile is left alone when rejoin restoring is
     * off. Otherwise initialiseMemberPower creates or refreshes the profile, using the later of
     * now and the member's last-seen time as the activity stamp.
     */
    private void ensureActiveMemberPowerProfiles()
    {
        final long now = System.currentTimeMillis();
        for (final Faction faction : this.data.factions().values())
        {
            for (final FactionMember member : faction.members().values())
            {
                if (!this.settings.restoreMemberPowerOnRejoin()
                    && this.data.memberPowerProfiles().containsKey(new FactionMemberPowerKey(faction.id(), member.uuid())))
                {
                    continue;
                }
                this.initialiseMemberPower(
                    faction,
                    member.uuid(),
                    member.name(),
                    Math.max(now, member.lastSeenMillis()));
            }
        }
    }

    /**
     * With restoreMemberPowerOnRejoin off, any existing profile for this faction and player is
     * replaced by a fresh one at startingPower. With it on, an existing profile is kept: its name,
     * activity time and, if unset, regen baseline are refreshed, and its power is clamped again so
     * changed bounds take effect.
     */
    private FactionMemberPowerProfile initialiseMemberPower(
        final Faction faction,
        final UUID playerId,
        final String playerName,
        final long nowMillis)
    {
        final FactionMemberPowerKey key = new FactionMemberPowerKey(faction.id(), playerId);
        if (!this.settings.restoreMemberPowerOnRejoin())
        {
            final FactionMemberPowerProfile replacement = new FactionMemberPowerProfile(
                faction.id(),
                playerId,
                playerName,
                this.clampPower(this.settings.startingPower()),
                nowMillis,
                nowMillis);
            this.data.memberPowerProfiles().put(key, replacement);
            return replacement;
        }
        final FactionMemberPowerProfile profile = this.data.memberPowerProfiles().computeIfAbsent(
            key,
            ignored -> new FactionMemberPowerProfile(
                faction.id(),
                playerId,
                playerName,
                this.clampPower(this.settings.startingPower()),
                nowMillis,
                nowMillis));
        profile.updateName(playerName);
        profile.setLastActiveMillis(nowMillis);
        // A lastRegenMillis of 0 or less would make regenPower see a huge elapsed time and grant
        // many intervals at once, so it is set to the activity time instead.
        if (profile.lastRegenMillis() <= 0L)
        {
            profile.setLastRegenMillis(nowMillis);
        }
        profile.setPower(this.clampPower(profile.power()));
        return profile;
    }

    /**
     * Always yields a profile. When restoring is off, an existing profile is returned as is; in
     * every other case initialiseMemberPower creates one or refreshes the one kept.
     */
    private FactionMemberPowerProfile memberPowerProfile(
        final Faction faction,
        final UUID playerId,
        final String playerName)
    {
        final FactionMemberPowerProfile existing = this.data.memberPowerProfiles().get(
            new FactionMemberPowerKey(faction.id(), playerId));
        if (existing != null && !this.settings.restoreMemberPowerOnRejoin())
        {
            return existing;
        }
        return this.initialiseMemberPower(faction, playerId, playerName, System.currentTimeMillis());
    }

    /**
     * Only looks the profile up and never creates one; a missing profile reads as 0.0.
     */
    private double memberPower(final UUID factionId, final UUID playerId)
    {
        final FactionMemberPowerProfile profile = this.data.memberPowerProfiles().get(
            new FactionMemberPowerKey(factionId, playerId));
        return profile == null ? 0.0D : profile.power();
    }

    /**
     * Zero or negative amounts, or a disabled economy, cost nothing. If the economy provider is
     * unavailable, requireProviderForCosts decides between refusing the action and letting it
     * through free.
     */
    private StormFactionsResult chargePlayer(final UUID playerId, final long amountMinor, final String reason)
    {
        if (!this.settings.economyEnabled() || amountMinor <= 0L)
        {
            return StormFactionsResult.success("No cost.");
        }
        if (!this.economyBridge.available())
        {
            return this.settings.requireProviderForCosts()
                ? StormFactionsResult.failure("StormEconomy is required for this cost.")
                : StormFactionsResult.success("StormEconomy not available; cost skipped.");
        }
        return this.economyBridge.chargePlayer(playerId, amountMinor, reason);
    }

    /**
     * The power profile is kept and stamped with the leave time so pruneExpiredState can expire it
     * later. Any pending warmup is cancelled, because finishTeleport checks faction ownership of
     * the destination but not membership.
     */
    private void removeMember(final Faction faction, final UUID playerId, final String reason)
    {
        final FactionMemberPowerProfile profile = this.data.memberPowerProfiles().get(
            new FactionMemberPowerKey(faction.id(), playerId));
        if (profile != null)
        {
            profile.setLastActiveMillis(System.currentTimeMillis());
        }
        faction.members().remove(playerId);
        faction.invites().remove(playerId);
        faction.touch();
        this.cancelTeleport(playerId, "faction membership changed");
        this.emit(new StormFactionMemberLeaveEvent(faction, playerId, reason));
    }

    /**
     * NEUTRAL is stored as the absence of an entry on both sides, matching the default in
     * relation(). Pending requests in both directions are cleared whatever the new relation is.
     */
    private void setSymmetricRelation(final Faction first, final Faction second, final FactionRelation relation)
    {
        if (relation == FactionRelation.NEUTRAL)
        {
            first.relations().remove(second.id());
            second.relations().remove(first.id());
        }
        else
        {
            first.relations().put(second.id(), relation);
            second.relations().put(first.id(), relation);
        }
        first.pendingRelationRequests().remove(second.id());
        second.pendingRelationRequests().remove(first.id());
        first.touch();
        second.touch();
    }

    private boolean rankAtLeast(final Faction faction, final UUID playerId, final FactionRank rank)
    {
        return faction.member(playerId).map(member -> member.rank().atLeast(rank)).orElse(false);
    }

    /**
     * The actor must be at least OFFICER and must outrank the target. A missing actor entry is
     * read as RECRUIT and a missing target entry as LEADER.
     */
    private boolean canActOnMember(final Faction faction, final UUID actorId, final UUID targetId)
    {
        final FactionRank actorRank = faction.member(actorId).map(FactionMember::rank).orElse(FactionRank.RECRUIT);
        final FactionRank targetRank = faction.member(targetId).map(FactionMember::rank).orElse(FactionRank.LEADER);
        return actorRank.atLeast(FactionRank.OFFICER) && actorRank.outranks(targetRank);
    }

    /**
     * The leader may make any change that does not produce LEADER. A co-leader may act only when
     * both the old and the new rank have a power below CO_LEADER. Every other rank is refused.
     */
    private boolean canChangeRank(
        final Faction faction,
        final UUID actorId,
        final FactionRank oldRank,
        final FactionRank newRank)
    {
        final FactionRank actorRank = faction.member(actorId).map(FactionMember::rank).orElse(FactionRank.RECRUIT);
        if (actorRank == FactionRank.LEADER)
        {
            return newRank != FactionRank.LEADER;
        }
        if (actorRank == FactionRank.CO_LEADER)
        {
            return oldRank.power() < FactionRank.CO_LEADER.power() && newRank.power() < FactionRank.CO_LEADER.power();
        }
        return false;
    }

    /**
     * Only current members are summed, each through memberPower, so a member without a profile
     * adds 0.
     */
    private double factionPower(final Faction faction)
    {
        return faction.members().keySet().stream().mapToDouble(playerId -> this.memberPower(faction.id(), playerId)).sum();
    }

    /**
     * Capacity is power divided by claimPowerCost, rounded down, with the divisor floored at 0.001
     * so it is never zero. For example, 25 power at a cost of 2 gives 12 chunks, and negative
     * total power gives a negative capacity.
     */
    private int claimCapacity(final Faction faction)
    {
        return (int) Math.floor(this.factionPower(faction) / Math.max(0.001D, this.settings.claimPowerCost()));
    }

    /**
     * A faction is vulnerable when upkeep has marked it so, or when it holds more land than its
     * power supports. A missing faction is never vulnerable.
     */
    private boolean internalFactionVulnerable(final UUID factionId)
    {
        final Optional<Faction> faction = this.faction(factionId);
        return faction.isPresent()
            && (faction.get().upkeepState().vulnerable() || this.landCount(factionId) > this.claimCapacity(faction.get()));
    }

    /**
     * Only the four edge neighbours in the same world count; diagonal chunks do not.
     */
    private boolean adjacentToFaction(final ClaimKey key, final UUID factionId)
    {
        return factionId.equals(this.ownerFaction(new ClaimKey(key.worldName(), key.chunkX() + 1, key.chunkZ())))
            || factionId.equals(this.ownerFaction(new ClaimKey(key.worldName(), key.chunkX() - 1, key.chunkZ())))
            || factionId.equals(this.ownerFaction(new ClaimKey(key.worldName(), key.chunkX(), key.chunkZ() + 1)))
            || factionId.equals(this.ownerFaction(new ClaimKey(key.worldName(), key.chunkX(), key.chunkZ() - 1)));
    }

    /**
     * Returns null for unclaimed chunks and for safezone or warzone claims.
     */
    private UUID ownerFaction(final ClaimKey key)
    {
        final FactionClaim claim = this.data.claims().get(key);
        return claim != null && claim.ownerType() == ClaimOwnerType.FACTION ? claim.factionId() : null;
    }

    /**
     * True only for a FACTION claim whose owner id equals this faction's id.
     */
    private boolean ownsLocation(final Faction faction, final Location location)
    {
        final FactionClaim claim = this.data.claims().get(this.locationKey(location));
        return claim != null && claim.ownerType() == ClaimOwnerType.FACTION && faction.id().equals(claim.factionId());
    }

    /**
     * Keys are produced with x in the outer loop and z in the inner one. That order decides which
     * chunks claimChunks and unclaim visit first, and so which ones are taken before capacity or
     * money runs out.
     */
    private List<ClaimKey> claimKeys(final Location center, final int radius)
    {
        final ClaimKey centerKey = this.locationKey(center);
        final List<ClaimKey> keys = new ArrayList<>();
        for (int x = centerKey.chunkX() - radius; x <= centerKey.chunkX() + radius; x++)
        {
            for (int z = centerKey.chunkZ() - radius; z <= centerKey.chunkZ() + radius; z++)
            {
                keys.add(new ClaimKey(centerKey.worldName(), x, z));
            }
        }
        return keys;
    }

    /**
     * Takes the world name from the Location and the chunk coordinates from its chunk, giving the
     * same key format that claimAt builds.
     */
    private ClaimKey locationKey(final Location location)
    {
        final Chunk chunk = location.getChunk();
        final World world = location.getWorld();
        return new ClaimKey(world.getName(), chunk.getX(), chunk.getZ());
    }

    /**
     * The symbols are: '.' unclaimed, 'S' safezone, 'W' warzone, 'O' own faction, 'A' ally, 'T'
     * truce, 'E' enemy. 'F' marks neutral land, or any claim where either side has no faction id.
     */
    private char mapSymbol(final FactionClaim claim, final UUID viewerFactionId)
    {
        if (claim == null)
        {
            return '.';
        }
        if (claim.ownerType() == ClaimOwnerType.SAFEZONE)
        {
            return 'S';
        }
        if (claim.ownerType() == ClaimOwnerType.WARZONE)
        {
            return 'W';
        }
        if (claim.factionId() != null && claim.factionId().equals(viewerFactionId))
        {
            return 'O';
        }
        if (claim.factionId() == null || viewerFactionId == null)
        {
            return 'F';
        }
        return switch (this.relation(viewerFactionId, claim.factionId()))
        {
            case ALLY -> 'A';
            case TRUCE -> 'T';
            case ENEMY -> 'E';
            case NEUTRAL -> 'F';
        };
    }

    /**
     * Counts entries of the given relation in this faction's own map only.
     */
    private int relationCount(final Faction faction, final FactionRelation relation)
    {
        return (int) faction.relations().values().stream().filter(candidate -> candidate == relation).count();
    }

    /**
     * The pattern is matched against the trimmed text, but the returned form is also lower-cased
     * for use as the stored faction name, so " Storm " becomes "storm".
     */
    private Optional<String> validateName(final String displayName)
    {
        if (displayName == null)
        {
            return Optional.empty();
        }
        final String trimmed = displayName.trim();
        if (!this.settings.namePattern().matcher(trimmed).matches())
        {
            return Optional.empty();
        }
        return Optional.of(normalize(trimmed));
    }

    /**
     * Keeps power within [minPower, maxPower]. With bounds 0 and 10, 12.5 becomes 10 and -3
     * becomes 0.
     */
    private double clampPower(final double power)
    {
        return Math.max(this.settings.minPower(), Math.min(this.settings.maxPower(), power));
    }

    /**
     * The newest record goes to the front and the oldest are trimmed from the end, so with
     * auditLimit 3 a fourth record drops the oldest. A limit of zero or less disables auditing but
     * leaves existing records in place.
     */
    private void audit(final UUID actorId, final String action, final String target, final String message)
    {
        if (this.settings.auditLimit() <= 0)
        {
            return;
        }
        this.data.auditRecords().add(0, new FactionAuditRecord(
            System.currentTimeMillis(),
            actorId,
            action,
            target,
            message));
        while (this.data.auditRecords().size() > this.settings.auditLimit())
        {
            this.data.auditRecords().remove(this.data.auditRecords().size() - 1);
        }
    }

    /**
     * Events are fired through the plugin manager while the service lock is held. Nothing is fired
     * when there is no plugin or emitBukkitEvents is off.
     */
    private void emit(final Event event)
    {
        if (this.plugin != null && this.settings.emitBukkitEvents())
        {
            this.plugin.getServer().getPluginManager().callEvent(event);
        }
    }

    /**
     * Null becomes the empty string, which factionByName treats as no match.
     */
    private static String normalize(final String raw)
    {
        return raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Null or blank names are stored as "Unknown"; other names are trimmed.
     */
    private static String safeName(final String raw)
    {
        return raw == null || raw.isBlank() ? "Unknown" : raw.trim();
    }

    /**
     * Rounds up and never reports less than one second, so 1200 ms left reads as 2s and 100 ms as
     * 1s.
     */
    private static long secondsRemaining(final long untilMillis, final long nowMillis)
    {
        return Math.max(1L, (long) Math.ceil((untilMillis - nowMillis) / 1000.0D));
    }

    public static UUID consoleActor()
    {
        return CONSOLE_ACTOR;
    }

    /**
     * Holds what finishTeleport needs to revalidate the trip later, plus the task that
     * cancelTeleport and resetAll must cancel.
     */
    private record TeleportWarmup(
        UUID factionId,
        FactionLocation destination,
        String destinationName,
        BukkitTask task)
    {
    }
}
