/*
 * Manages player parties: membership and roles, invites, friendly fire, a linked economy bank,
 * party teleports with warmup and cooldown, and nearby reward sharing. Persistent state lives in
 * one StormPartyData object that storage loads, saves and backs up, while pending teleport
 * requests and running warmups stay in two in-memory maps. Almost every public method locks on
 * this service, so command handlers, scheduler callbacks and API callers see consistent state.
 * Mutating commands report through StormPartyResult instead of throwing, and emit Bukkit events
 * only when a plugin is present and event emission is enabled in settings.
 */
package dev.thunder.minecraftplugins.stormparty;

import dev.thunder.minecraftplugins.common.scheduler.PluginSchedulers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.scheduler.BukkitTask;

public final class StormPartyService implements StormPartyApi {
    private final StormPartyPlugin plugin;
    /**
     * Not final because updateSettings swaps it at runtime; every check reads the current value,
     * so a reload takes effect on the next call.
     */
    private StormPartySettings settings;
    private final StormPartyStorage storage;
    private final StormPartyEconomyBridge economyBridge;
    /**
     * Replaced wholesale by load and resetAll, so code holding an older reference from data()
     * keeps seeing the discarded object afterwards.
     */
    private StormPartyData data = new StormPartyData();
    /**
     * Keyed by target, so each player holds at most one pending request; a newer request to the
     * same target overwrites the older one. Not part of StormPartyData, so save never receives it.
     */
    private final Map<UUID, TeleportRequest> teleportRequestsByTarget = new HashMap<>();
    /**
     * Keyed by requester, so each requester has at most one running warmup; acceptTeleport cancels
     * the task it replaces.
     */
    private final Map<UUID, TeleportWarmup> teleportWarmupsByRequester = new HashMap<>();

    public StormPartyService(
            StormPartyPlugin plugin,
            StormPartySettings settings,
            StormPartyStorage storage,
            StormPartyEconomyBridge economyBridge
    ) {
        this.plugin = plugin;
        this.settings = settings;
        this.storage = storage;
        this.economyBridge = economyBridge;
    }

    public synchronized void updateSettings(StormPartySettings settings) {
        // The storage section is passed on as well, so storage changes apply without building a
        // new service.
        this.settings = settings;
        this.storage.updateSettings(settings.storage());
    }

    public synchronized void load() {
        this.data = storage.load();
        // Pruning straight after loading drops invites and cooldowns that expired while the data
        // sat on disk.
        pruneExpiredState();
    }

    public synchronized boolean save() {
        return storage.save(data);
    }

    public synchronized boolean backup() {
        return storage.backup(data);
    }

    /**
     * Returns the live object rather than a snapshot, so callers that change it bypass this
     * service's lock.
     */
    public synchronized StormPartyData data() {
        return data;
    }

    public String storageDescription() {
        return storage.description();
    }

    public boolean storageHealthy() {
        return storage.healthy();
    }

    public String storageIssue() {
        return storage.lastFailureMessage();
    }

    public synchronized List<Party> parties() {
        // Sorted case-insensitively by display name for listing; the list returned by toList
        // cannot be modified.
        return data.parties().values().stream()
                .sorted(Comparator.comparing(Party::displayName, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    @Override
    public synchronized Optional<Party> party(UUID partyId) {
        return Optional.ofNullable(data.parties().get(partyId));
    }

    @Override
    public synchronized Optional<Party> partyByName(String name) {
        // Trimmed and lower-cased so it matches the normalized name that createParty stores.
        String normalized = normalizeName(name);
        if (normalized.isBlank()) {
            return Optional.empty();
        }
        return data.parties().values().stream()
                .filter(party -> party.name().equals(normalized) || party.displayName().equalsIgnoreCase(name))
                .findFirst();
    }

    @Override
    public synchronized Optional<Party> partyOf(UUID playerId) {
        // Linear scan over every party. createParty and acceptInvite refuse players already in a
        // party, which keeps this to at most one match.
        return data.parties().values().stream()
                .filter(party -> party.hasMember(playerId))
                .findFirst();
    }

    @Override
    public synchronized Optional<PartyRole> role(UUID playerId) {
        return partyOf(playerId)
                .flatMap(party -> party.member(playerId))
                .map(PartyMember::role);
    }

    @Override
    public synchronized boolean sameParty(UUID firstPlayerId, UUID secondPlayerId) {
        // Returns true for the same id even when that player belongs to no party.
        if (firstPlayerId.equals(secondPlayerId)) {
            return true;
        }
        Optional<Party> firstParty = partyOf(firstPlayerId);
        return firstParty.isPresent() && firstParty.get().hasMember(secondPlayerId);
    }

    @Override
    public synchronized boolean canShareRewards(UUID playerId) {
        Optional<PartyRole> role = role(playerId);
        // Requires membership; guests qualify only while guest sharing is enabled.
        return role.isPresent() && (settings.allowGuestSharing() || role.get() != PartyRole.GUEST);
    }

    @Override
    public List<UUID> eligibleNearbyShareTargets(UUID earnerId, double rangeBlocks) {
        // A null plugin or disabled sharing yields no targets, so callers need no checks of their
        // own.
        if (plugin == null || !settings.enabled() || !settings.sharingEnabled()) {
            return List.of();
        }
        // The earner must resolve to an online player or an NPC fake player, since their location
        // defines the sharing radius.
        Player earner = sharePlayer(earnerId);
        if (earner == null) {
            return List.of();
        }
        final Party party;
        // The lock is taken only around party lookups, so the player lookups before it run
        // unlocked.
        synchronized (this) {
            Optional<Party> found = partyOf(earnerId);
            if (found.isEmpty()) {
                return List.of();
            }
            party = found.get();
        }
        // A non-positive range falls back to the configured range. For example, a range of 0 with
        // 32 configured gives 32 blocks, compared as 1024 squared to avoid a square root.
        double effectiveRange = rangeBlocks > 0.0 ? rangeBlocks : settings.sharingRangeBlocks();
        double rangeSquared = effectiveRange * effectiveRange;
        List<UUID> targets = new ArrayList<>();
        synchronized (this) {
            for (PartyMember member : party.members().values()) {
                // The earner is skipped, and guests are skipped unless guest sharing is allowed,
                // matching canShareRewards.
                if (member.uuid().equals(earnerId)
                        || (!settings.allowGuestSharing() && member.role() == PartyRole.GUEST)) {
                    continue;
                }
                Player target = sharePlayer(member.uuid());
                // Checking the world first matters: Bukkit's Location.distanceSquared throws when
                // the two locations are in different worlds.
                if (target == null || !target.getWorld().equals(earner.getWorld())) {
                    continue;
                }
                if (target.getLocation().distanceSquared(earner.getLocation()) <= rangeSquared) {
                    targets.add(member.uuid());
                }
            }
        }
        return targets;
    }

    private Player sharePlayer(UUID playerId) {
        // A real online player takes priority; the NPC lookup runs only when none is found.
        Player direct = Bukkit.getPlayer(playerId);
        if (direct != null && direct.isOnline()) {
            return direct;
        }
        return npcFakePlayer(playerId).orElse(null);
    }

    // Looks up the NPCs plugin reflectively so it stays an optional dependency.
    private Optional<Player> npcFakePlayer(UUID playerId) {
        // Returns empty right away when the plugin is not enabled, so no class loading is
        // attempted.
        if (!Bukkit.getPluginManager().isPluginEnabled("NPCs")) {
            return Optional.empty();
        }
        try {
            Class<?> apiClass = Class.forName("dev.thunder.minecraftplugins.npcs.NpcsApi");
            // The NPC API class is resolved by name and looked up in the Bukkit services manager;
            // no registered provider means no fake player.
            RegisteredServiceProvider<?> registration = Bukkit.getServicesManager()
                    .getRegistration(apiClass);
            if (registration == null) {
                return Optional.empty();
            }
            Object provider = registration.getProvider();
            Object result = apiClass.getMethod("fakePlayer", UUID.class).invoke(provider, playerId);
            // Accepts only an Optional holding a Player; any other return shape falls through to
            // empty.
            if (result instanceof Optional<?> optional && optional.orElse(null) instanceof Player player) {
                return Optional.of(player);
            }
        } catch (ReflectiveOperationException | LinkageError exception) {
            // Failures are logged at FINE and yield empty, so reward sharing continues without
            // fake players.
            plugin.getLogger().log(Level.FINE, "NPCs fake-player sharing lookup is unavailable.", exception);
        }
        return Optional.empty();
    }

    @Override
    public synchronized Optional<String> linkedBankName(UUID partyId) {
        // A blank bank name means no bank is linked, so it maps to empty.
        return party(partyId).map(Party::bankName).filter(bank -> !bank.isBlank());
    }

    public synchronized StormPartyResult createParty(UUID leaderId, String leaderName, String displayName) {
        if (!settings.enabled()) {
            return StormPartyResult.failure("StormParty is disabled.");
        }
        // Refusing players who already belong to a party keeps each player in at most one party.
        if (partyOf(leaderId).isPresent()) {
            return StormPartyResult.failure("You are already in a party.");
        }
        // Validation trims the display name, checks it against the configured pattern, and returns
        // the normalized form used as the unique key.
        Optional<String> validName = validateName(displayName);
        if (validName.isEmpty()) {
            return StormPartyResult.failure("Party names must match " + settings.namePatternText() + ".");
        }
        String normalized = validName.get();
        // Uniqueness is checked on the normalized name, so names that differ only in case or
        // surrounding spaces collide.
        if (partyByName(normalized).isPresent()) {
            return StormPartyResult.failure("A party with that name already exists.");
        }
        long now = System.currentTimeMillis();
        // The new party starts with the configured friendly-fire default, no linked bank ("") and
        // equal created and updated times.
        Party party = new Party(
                UUID.randomUUID(),
                normalized,
                displayName.trim(),
                leaderId,
                settings.defaultFriendlyFire(),
                "",
                now,
                now
        );
        // The creator is stored as LEADER. No bank exists yet, so no bank sync is needed.
        party.members().put(leaderId, new PartyMember(leaderId, safeName(leaderName), PartyRole.LEADER, now));
        data.parties().put(party.id(), party);
        emit(new StormPartyCreateEvent(party));
        return StormPartyResult.success("Party created.");
    }

    public synchronized StormPartyResult invite(UUID inviterId, String inviterName, UUID targetId, String targetName) {
        // Pruning first lets an expired invite for the same target be replaced and keeps the role
        // checks working on current data.
        pruneExpiredState();
        if (inviterId.equals(targetId)) {
            return StormPartyResult.failure("You cannot invite yourself.");
        }
        Optional<Party> inviterParty = partyOf(inviterId);
        if (inviterParty.isEmpty()) {
            return StormPartyResult.failure("You are not in a party.");
        }
        // Cannot throw, because partyOf found the party by this member.
        PartyMember inviter = inviterParty.get().member(inviterId).orElseThrow();
        // The stored name is refreshed before the role check, so even a refused attempt updates
        // it.
        inviter.updateName(inviterName);
        if (!inviter.role().atLeast(PartyRole.OFFICER)) {
            return StormPartyResult.failure("Only leaders and officers can invite players.");
        }
        if (partyOf(targetId).isPresent()) {
            return StormPartyResult.failure("That player is already in a party.");
        }
        // Capacity counts current members only, not pending invites; acceptInvite checks capacity
        // again when the invite is used.
        if (inviterParty.get().members().size() >= settings.maxMembers()) {
            return StormPartyResult.failure("That party is full.");
        }
        // Expiry is an absolute timestamp, now plus the configured lifetime; pruneExpiredState
        // removes the invite after that.
        PartyInvite invite = new PartyInvite(
                inviterParty.get().id(),
                targetId,
                safeName(targetName),
                inviterId,
                safeName(inviterName),
                System.currentTimeMillis() + settings.inviteExpiryMillis()
        );
        // Keyed by target, so re-inviting the same player replaces the earlier invite from this
        // party.
        inviterParty.get().invites().put(targetId, invite);
        inviterParty.get().touch();
        return StormPartyResult.success("Party invite sent.");
    }

    public synchronized StormPartyResult acceptInvite(UUID playerId, String playerName, String selector) {
        pruneExpiredState();
        if (partyOf(playerId).isPresent()) {
            return StormPartyResult.failure("You are already in a party.");
        }
        List<Party> invites = invitationMatches(playerId, selector);
        if (invites.isEmpty()) {
            return StormPartyResult.failure("No matching party invite was found.");
        }
        // A blank selector matches every invite, so it is only accepted when exactly one invite
        // exists.
        if (invites.size() > 1 && (selector == null || selector.isBlank())) {
            return StormPartyResult.failure("You have multiple invites. Use /party accept <party|player>.");
        }
        // With a non-blank selector that matches several parties, the first in map iteration order
        // is used.
        Party party = invites.get(0);
        if (party.members().size() >= settings.maxMembers()) {
            // An invite to a full party is consumed, so it cannot be retried.
            party.invites().remove(playerId);
            return StormPartyResult.failure("That party is full.");
        }
        long now = System.currentTimeMillis();
        // Invited players always join as MEMBER, whatever role the inviter holds.
        PartyMember member = new PartyMember(playerId, safeName(playerName), PartyRole.MEMBER, now);
        party.invites().remove(playerId);
        party.members().put(playerId, member);
        party.touch();
        // Runs after the member is added so a linked bank gains the new member under the new role.
        syncBankMember(party, member, playerId);
        emit(new StormPartyMemberJoinEvent(party, member));
        return StormPartyResult.success("Joined " + party.displayName() + ".");
    }

    public synchronized StormPartyResult denyInvite(UUID playerId, String selector) {
        pruneExpiredState();
        List<Party> invites = invitationMatches(playerId, selector);
        if (invites.isEmpty()) {
            return StormPartyResult.failure("No matching party invite was found.");
        }
        // Every matching invite is removed, so a blank selector denies all pending invites at
        // once.
        for (Party party : invites) {
            party.invites().remove(playerId);
            party.touch();
        }
        return StormPartyResult.success("Party invite denied.");
    }

    public synchronized StormPartyResult leave(UUID playerId) {
        Optional<Party> partyOptional = partyOf(playerId);
        if (partyOptional.isEmpty()) {
            return StormPartyResult.failure("You are not in a party.");
        }
        Party party = partyOptional.get();
        // A leader can leave only when alone; then the party is disbanded, and the check passes
        // because the actor is the leader.
        if (party.leaderId().equals(playerId)) {
            if (party.members().size() > 1) {
                return StormPartyResult.failure("Transfer leadership or disband the party first.");
            }
            // The non-force disband passes the leader check here because the actor is the leader.
            return disband(playerId, false);
        }
        removeMember(party, playerId, "leave", playerId);
        return StormPartyResult.success("You left the party.");
    }

    public synchronized StormPartyResult disband(UUID actorId, boolean force) {
        Optional<Party> partyOptional = partyOf(actorId);
        if (partyOptional.isEmpty()) {
            return StormPartyResult.failure("You are not in a party.");
        }
        return disband(partyOptional.get(), actorId, force);
    }

    public synchronized StormPartyResult disbandByName(String partyName, UUID actorId) {
        Optional<Party> partyOptional = partyByName(partyName);
        if (partyOptional.isEmpty()) {
            return StormPartyResult.failure("Party not found.");
        }
        // Always forced, so the actor does not need to be a member or the leader.
        return disband(partyOptional.get(), actorId, true);
    }

    public synchronized StormPartyResult transfer(UUID actorId, UUID targetId) {
        Optional<Party> partyOptional = partyOf(actorId);
        if (partyOptional.isEmpty()) {
            return StormPartyResult.failure("You are not in a party.");
        }
        Party party = partyOptional.get();
        if (!party.leaderId().equals(actorId)) {
            return StormPartyResult.failure("Only the party leader can transfer leadership.");
        }
        Optional<PartyMember> targetOptional = party.member(targetId);
        if (targetOptional.isEmpty()) {
            return StormPartyResult.failure("That player is not in your party.");
        }
        // The old leader becomes OFFICER, not MEMBER. Both previous roles are kept for the change
        // events.
        PartyMember oldLeader = party.member(actorId).orElseThrow();
        PartyRole oldLeaderOldRole = oldLeader.role();
        PartyRole oldTargetOldRole = targetOptional.get().role();
        oldLeader.setRole(PartyRole.OFFICER);
        targetOptional.get().setRole(PartyRole.LEADER);
        // The leader id changes before the bank sync. syncBankMember skips whoever is the leader,
        // so this order adds the old leader as a bank member and skips the new leader as bank
        // owner.
        party.setLeaderId(targetId);
        syncBankMember(party, oldLeader, actorId);
        syncBankMember(party, targetOptional.get(), actorId);
        emit(new StormPartyRoleChangeEvent(party, actorId, oldLeaderOldRole, PartyRole.OFFICER));
        emit(new StormPartyRoleChangeEvent(party, targetId, oldTargetOldRole, PartyRole.LEADER));
        // Pending teleports between party members are dropped because roles changed.
        cancelTeleportForParty(party.id(), "Party membership changed.");
        return StormPartyResult.success("Party leadership transferred.");
    }

    public synchronized StormPartyResult kick(UUID actorId, UUID targetId, boolean force) {
        Optional<Party> partyOptional = partyOf(actorId);
        if (partyOptional.isEmpty()) {
            return StormPartyResult.failure("You are not in a party.");
        }
        Party party = partyOptional.get();
        if (!party.hasMember(targetId)) {
            return StormPartyResult.failure("That player is not in your party.");
        }
        // Self-kicks are refused before the role check, pointing the player to leave instead.
        if (actorId.equals(targetId)) {
            return StormPartyResult.failure("Use /party leave to leave your party.");
        }
        // The role check can be bypassed with force, but the leader check after it cannot, so even
        // a forced kick cannot remove the leader.
        if (!force && !canActOnMember(party, actorId, targetId)) {
            return StormPartyResult.failure("Your party role cannot kick that member.");
        }
        if (party.leaderId().equals(targetId)) {
            return StormPartyResult.failure("Transfer leadership before kicking the leader.");
        }
        removeMember(party, targetId, "kick", actorId);
        return StormPartyResult.success("Party member kicked.");
    }

    public synchronized StormPartyResult promote(UUID actorId, UUID targetId, boolean force) {
        return changeRole(actorId, targetId, true, force);
    }

    public synchronized StormPartyResult demote(UUID actorId, UUID targetId, boolean force) {
        return changeRole(actorId, targetId, false, force);
    }

    public synchronized StormPartyResult setFriendlyFire(UUID actorId, boolean enabled, boolean force) {
        Optional<Party> partyOptional = partyOf(actorId);
        if (partyOptional.isEmpty()) {
            return StormPartyResult.failure("You are not in a party.");
        }
        Party party = partyOptional.get();
        // The leader check can be bypassed with force, while party membership is still required.
        if (!force && !party.leaderId().equals(actorId)) {
            return StormPartyResult.failure("Only the party leader can change friendly fire.");
        }
        party.setFriendlyFire(enabled);
        return StormPartyResult.success("Friendly fire is now " + (enabled ? "on" : "off") + ".");
    }

    public synchronized boolean friendlyFireAllowed(UUID first, UUID second) {
        Optional<Party> party = partyOf(first);
        // Returns false only when both players share a party that has friendly fire turned off.
        // Players outside a party, or in different parties, may always hit each other.
        return party.isEmpty() || !party.get().hasMember(second) || party.get().friendlyFire();
    }

    public synchronized StormPartyResult createBank(UUID actorId) {
        Optional<Party> partyOptional = partyOf(actorId);
        if (partyOptional.isEmpty()) {
            return StormPartyResult.failure("You are not in a party.");
        }
        Party party = partyOptional.get();
        if (!party.leaderId().equals(actorId)) {
            return StormPartyResult.failure("Only the party leader can create a party bank.");
        }
        if (!party.bankName().isBlank()) {
            return StormPartyResult.failure("This party already has a linked bank.");
        }
        // The bank is named after the party's normalized name, and is linked only after the bridge
        // reports success; a failure result is passed on unchanged.
        StormPartyResult result = economyBridge.createBank(party.name(), actorId);
        if (!result.success()) {
            return result;
        }
        party.setBankName(party.name());
        // Adds every non-guest member other than the leader, and removes guests, so bank access
        // mirrors party roles.
        syncBankMembers(party, actorId);
        return StormPartyResult.success("Party bank created and linked.");
    }

    public synchronized StormPartyResult linkBank(UUID actorId, String bankName) {
        Optional<Party> partyOptional = partyOf(actorId);
        if (partyOptional.isEmpty()) {
            return StormPartyResult.failure("You are not in a party.");
        }
        Party party = partyOptional.get();
        if (!party.leaderId().equals(actorId)) {
            return StormPartyResult.failure("Only the party leader can link a party bank.");
        }
        if (!economyBridge.bankExists(bankName)) {
            return StormPartyResult.failure("StormEconomy bank not found.");
        }
        // The leader must be able to manage the bank, which keeps a party from linking a bank it
        // does not control.
        if (!economyBridge.canManageBank(actorId, bankName)) {
            return StormPartyResult.failure("You must own the StormEconomy bank to link it.");
        }
        party.setBankName(bankName);
        syncBankMembers(party, actorId);
        return StormPartyResult.success("Party bank linked.");
    }

    public synchronized StormPartyResult unlinkBank(UUID actorId) {
        Optional<Party> partyOptional = partyOf(actorId);
        if (partyOptional.isEmpty()) {
            return StormPartyResult.failure("You are not in a party.");
        }
        Party party = partyOptional.get();
        if (!party.leaderId().equals(actorId)) {
            return StormPartyResult.failure("Only the party leader can unlink a party bank.");
        }
        if (party.bankName().isBlank()) {
            return StormPartyResult.failure("This party does not have a linked bank.");
        }
        String bankName = party.bankName();
        // Every member other than the acting leader is removed from the bank before unlinking; the
        // leader keeps ownership.
        for (PartyMember member : party.members().values()) {
            if (!member.uuid().equals(actorId)) {
                economyBridge.removeBankMember(bankName, member.uuid(), actorId);
            }
        }
        party.setBankName("");
        return StormPartyResult.success("Party bank unlinked.");
    }

    public synchronized String bankInfo(UUID actorId) {
        Optional<Party> partyOptional = partyOf(actorId);
        if (partyOptional.isEmpty()) {
            return "You are not in a party.";
        }
        Party party = partyOptional.get();
        if (party.bankName().isBlank()) {
            return "This party does not have a linked bank.";
        }
        // The balance is formatted by the bridge, or shown as "unknown" when the bridge returns
        // none.
        Optional<Long> balance = economyBridge.bankBalance(party.bankName());
        return "Linked bank: " + party.bankName()
                + ", balance=" + balance.map(economyBridge::format).orElse("unknown");
    }

    public synchronized StormPartyResult requestTeleport(Player requester, Player target) {
        pruneExpiredState();
        if (requester.getUniqueId().equals(target.getUniqueId())) {
            return StormPartyResult.failure("You cannot teleport to yourself.");
        }
        Optional<Party> partyOptional = partyOf(requester.getUniqueId());
        // Both players must share the requester's party; the same message covers "no party" and
        // "different party".
        if (partyOptional.isEmpty() || !partyOptional.get().hasMember(target.getUniqueId())) {
            return StormPartyResult.failure("That player is not in your party.");
        }
        PartyRole requesterRole = partyOptional.get().member(requester.getUniqueId()).orElseThrow().role();
        PartyRole targetRole = partyOptional.get().member(target.getUniqueId()).orElseThrow().role();
        // Guests are refused on either side, since both must be at least MEMBER.
        if (!requesterRole.atLeast(PartyRole.MEMBER) || !targetRole.atLeast(PartyRole.MEMBER)) {
            return StormPartyResult.failure("Guests cannot use party teleport.");
        }
        long now = System.currentTimeMillis();
        // A missing entry defaults to 0, which is never in the future, so there is no cooldown.
        long cooldownUntil = data.teleportCooldowns().getOrDefault(requester.getUniqueId(), 0L);
        if (cooldownUntil > now) {
            return StormPartyResult.failure("Party teleport is on cooldown for "
                    + secondsRemaining(cooldownUntil, now) + "s.");
        }
        // Replaces any earlier pending request to this target. The request lifetime is added to
        // now to form an absolute expiry.
        teleportRequestsByTarget.put(
                target.getUniqueId(),
                new TeleportRequest(partyOptional.get().id(), requester.getUniqueId(), target.getUniqueId(), now
                        + settings.teleportRequestExpiryMillis())
        );
        return StormPartyResult.success("Party teleport request sent.");
    }

    public synchronized StormPartyResult acceptTeleport(Player target) {
        pruneExpiredState();
        // The request is removed before validation, so a request that fails any later check is
        // used up rather than left pending.
        TeleportRequest request = teleportRequestsByTarget.remove(target.getUniqueId());
        if (request == null) {
            return StormPartyResult.failure("You do not have a pending party teleport request.");
        }
        Player requester = Bukkit.getPlayer(request.requesterId());
        if (requester == null || !requester.isOnline()) {
            return StormPartyResult.failure("The requesting player is no longer online.");
        }
        Optional<Party> party = party(request.partyId());
        // Membership is checked again, since either player may have left or the party may have
        // been disbanded since the request.
        if (party.isEmpty() || !party.get().hasMember(request.requesterId()) || !party.get().hasMember(target.getUniqueId())) {
            return StormPartyResult.failure("The teleport request is no longer valid.");
        }
        // A warmup of zero or less teleports at once.
        if (settings.teleportWarmupMillis() <= 0) {
            completeTeleport(requester, target, party.get());
            return StormPartyResult.success("Party teleport accepted.");
        }
        // Warmup is configured in milliseconds; the scheduler expects ticks (50 ms each).
        BukkitTask task = PluginSchedulers.runLater(
                plugin,
                () -> finishTeleportWarmup(requester.getUniqueId()),
                Math.max(1L, settings.teleportWarmupMillis() / 50L)
        );
        TeleportWarmup previous = teleportWarmupsByRequester.put(
                requester.getUniqueId(),
                new TeleportWarmup(request.partyId(), requester.getUniqueId(), target.getUniqueId(), task)
        );
        // The previous warmup is cancelled only after the new one is stored, so the old task's
        // callback finds no entry if it has already fired.
        if (previous != null) {
            previous.task().cancel();
        }
        return StormPartyResult.success("Party teleport accepted. Warmup started.");
    }

    public synchronized StormPartyResult denyTeleport(UUID targetId) {
        pruneExpiredState();
        TeleportRequest request = teleportRequestsByTarget.remove(targetId);
        // Denying consumes the request; the requester is not notified here.
        return request == null
                ? StormPartyResult.failure("You do not have a pending party teleport request.")
                : StormPartyResult.success("Party teleport denied.");
    }

    public synchronized boolean cancelTeleportForPlayer(UUID playerId, String reason) {
        boolean cancelled = false;
        // Keys are collected into a list first, because removing entries while streaming over the
        // map's values would fail.
        List<UUID> requestsToRemove = teleportRequestsByTarget.values().stream()
                .filter(request -> request.requesterId().equals(playerId) || request.targetId().equals(playerId))
                .map(TeleportRequest::targetId)
                .toList();
        for (UUID targetId : requestsToRemove) {
            teleportRequestsByTarget.remove(targetId);
            cancelled = true;
        }
        // Warmups where the player is either side are cancelled; only the requester is told the
        // reason. Requests are removed silently.
        List<UUID> warmupsToCancel = teleportWarmupsByRequester.values().stream()
                .filter(warmup -> warmup.requesterId().equals(playerId) || warmup.targetId().equals(playerId))
                .map(TeleportWarmup::requesterId)
                .toList();
        for (UUID requesterId : warmupsToCancel) {
            TeleportWarmup warmup = teleportWarmupsByRequester.remove(requesterId);
            if (warmup != null) {
                warmup.task().cancel();
                Player requester = Bukkit.getPlayer(warmup.requesterId());
                if (requester != null) {
                    requester.sendMessage("Party teleport cancelled: " + reason);
                }
                cancelled = true;
            }
        }
        return cancelled;
    }

    /**
     * Returns the number of invites and teleport requests removed; cooldowns that have run out are
     * also removed but are not counted.
     */
    public synchronized int pruneExpiredState() {
        long now = System.currentTimeMillis();
        int pruned = 0;
        for (Party party : data.parties().values()) {
            int before = party.invites().size();
            // Removing through values() removes the whole entry from the invite map.
            party.invites().values().removeIf(invite -> invite.expired(now));
            pruned += before - party.invites().size();
        }
        int requestsBefore = teleportRequestsByTarget.size();
        teleportRequestsByTarget.values().removeIf(request -> request.expiresMillis() <= now);
        pruned += requestsBefore - teleportRequestsByTarget.size();
        data.teleportCooldowns().entrySet().removeIf(entry -> entry.getValue() <= now);
        return pruned;
    }

    public synchronized int resetAll(boolean backupFirst) {
        if (backupFirst) {
            // The backup result is not checked, so the reset goes ahead whatever the backup
            // returned.
            storage.backup(data);
        }
        int parties = data.parties().size();
        // Running warmup tasks are cancelled so none of them fires against the discarded data.
        for (TeleportWarmup warmup : teleportWarmupsByRequester.values()) {
            warmup.task().cancel();
        }
        teleportWarmupsByRequester.clear();
        teleportRequestsByTarget.clear();
        data = new StormPartyData();
        // Returns the number of parties that existed before the reset.
        return parties;
    }

    public double xpShareAmount(double earnerXp) {
        // NaN, infinite, zero and negative amounts give no bonus, as does disabled sharing.
        if (!Double.isFinite(earnerXp) || earnerXp <= 0.0 || !settings.sharingEnabled()) {
            return 0.0D;
        }
        // For example, 50 XP at 0.2 gives 10, limited by the configured maximum XP bonus.
        return Math.min(settings.maxXpBonus(), earnerXp * settings.xpBonusPercent());
    }

    public long moneyShareAmount(long rewardMinor) {
        if (rewardMinor <= 0L || !settings.sharingEnabled()) {
            return 0L;
        }
        // For example, 1000 minor units at 0.1 gives 100.0, which rounds to 100, is raised to at
        // least 0, and is then capped by the maximum money bonus.
        double amount = rewardMinor * settings.moneyBonusPercent();
        long rounded = Math.round(amount);
        return Math.min(settings.maxMoneyBonusMinor(), Math.max(0L, rounded));
    }

    public StormPartyResult shareMoneyReward(UUID earnerId, long earnerRewardMinor, String sourceKey) {
        long bonus = moneyShareAmount(earnerRewardMinor);
        if (bonus <= 0L) {
            return StormPartyResult.failure("No shareable money reward.");
        }
        int recipients = 0;
        // Targets are gathered first, using the configured range, under that method's own locking.
        List<UUID> targets = eligibleNearbyShareTargets(earnerId, settings.sharingRangeBlocks());
        final Party party;
        // The party lookup only supplies the object for events; an earner without a party makes
        // this a failure even when targets were found.
        synchronized (this) {
            Optional<Party> found = partyOf(earnerId);
            if (found.isEmpty()) {
                return StormPartyResult.failure("Earner is not in a party.");
            }
            party = found.get();
        }
        // Each eligible member receives the full bonus; it is not split. Deposits run outside the
        // lock.
        for (UUID target : targets) {
            Player player = Bukkit.getPlayer(target);
            // An offline fake-player target has no Bukkit player, so an empty name is passed to
            // the bridge.
            String name = player == null ? "" : player.getName();
            StormPartyResult result = economyBridge.depositReward(
                    target,
                    name,
                    bonus,
                    settings.sourcePrefix() + "reward-share:" + sourceKey
            );
            // Only successful deposits count and emit events; the result is a failure when none
            // succeeded.
            if (result.success()) {
                recipients++;
                emit(new StormPartyRewardShareEvent(party, earnerId, target, "money", 0.0D, bonus));
            }
        }
        return recipients == 0
                ? StormPartyResult.failure("No eligible party members received money.")
                : StormPartyResult.success("Shared money reward with " + recipients + " party member(s).");
    }

    void emitXpShare(Party party, UUID earnerId, UUID recipientId, double xpAmount) {
        // XP shares emit the same event type as money shares, with the money amount set to 0.
        emit(new StormPartyRewardShareEvent(party, earnerId, recipientId, "xp", xpAmount, 0L));
    }

    private StormPartyResult disband(Party party, UUID actorId, boolean force) {
        // Force skips the leader check, which disbandByName relies on.
        if (!force && !party.leaderId().equals(actorId)) {
            return StormPartyResult.failure("Only the party leader can disband the party.");
        }
        // When configured, storage takes a backup first so the disbanded party can be recovered;
        // the backup result is not checked.
        if (settings.backupBeforeDestructiveActions()) {
            storage.backup(data);
        }
        // Teleports must be cancelled before the party is removed, because cancelTeleportForParty
        // looks up members through the party map.
        cancelTeleportForParty(party.id(), "Party disbanded.");
        data.parties().remove(party.id());
        emit(new StormPartyDisbandEvent(party, actorId));
        return StormPartyResult.success("Party disbanded.");
    }

    private StormPartyResult changeRole(UUID actorId, UUID targetId, boolean promote, boolean force) {
        Optional<Party> partyOptional = partyOf(actorId);
        if (partyOptional.isEmpty()) {
            return StormPartyResult.failure("You are not in a party.");
        }
        Party party = partyOptional.get();
        Optional<PartyMember> targetOptional = party.member(targetId);
        if (targetOptional.isEmpty()) {
            return StormPartyResult.failure("That player is not in your party.");
        }
        if (actorId.equals(targetId)) {
            return StormPartyResult.failure("You cannot change your own party role.");
        }
        // The leader's role changes only through transfer, which also updates the party's leader
        // id.
        if (party.leaderId().equals(targetId)) {
            return StormPartyResult.failure("Use /party transfer to change the leader.");
        }
        PartyRole target = targetOptional.get().role();
        // The check after this treats promoted() or demoted() returning the same role as the end
        // of the role ladder.
        PartyRole newRole = promote ? target.promoted() : target.demoted();
        if (target == newRole) {
            return StormPartyResult.failure("That member cannot be " + (promote ? "promoted" : "demoted") + " further.");
        }
        // Force skips only the actor's permission check; the self, leader and end-of-ladder checks
        // above still apply.
        if (!force && !canChangeRole(party, actorId, target, newRole)) {
            return StormPartyResult.failure("Your party role cannot make that role change.");
        }
        targetOptional.get().setRole(newRole);
        party.touch();
        // A role change can move a member in or out of the linked bank, for example demoting to
        // GUEST removes bank access.
        syncBankMember(party, targetOptional.get(), actorId);
        emit(new StormPartyRoleChangeEvent(party, targetId, target, newRole));
        cancelTeleportForParty(party.id(), "Party membership changed.");
        return StormPartyResult.success("Member role changed to " + newRole.displayName() + ".");
    }

    private boolean canChangeRole(Party party, UUID actorId, PartyRole target, PartyRole newRole) {
        // An actor missing from the party counts as GUEST, which is refused at the end.
        PartyRole actor = party.member(actorId).map(PartyMember::role).orElse(PartyRole.GUEST);
        if (actor == PartyRole.LEADER) {
            // Leaders may make any change except creating a second LEADER.
            return newRole != PartyRole.LEADER;
        }
        if (actor == PartyRole.OFFICER) {
            // Officers may only change roles that are below OFFICER power both before and after,
            // so they cannot create or change other officers.
            return target.power() < PartyRole.OFFICER.power() && newRole.power() < PartyRole.OFFICER.power();
        }
        return false;
    }

    private boolean canActOnMember(Party party, UUID actorId, UUID targetId) {
        PartyRole actor = party.member(actorId).map(PartyMember::role).orElse(PartyRole.GUEST);
        // An actor missing from the party counts as GUEST and a missing target as LEADER.
        PartyRole target = party.member(targetId).map(PartyMember::role).orElse(PartyRole.LEADER);
        return actor.atLeast(PartyRole.OFFICER) && actor.outranks(target);
    }

    private void removeMember(Party party, UUID memberId, String reason, UUID actorId) {
        // Removing the member's own pending invite as well leaves no invite entry behind for a
        // player who was just removed.
        party.members().remove(memberId);
        party.invites().remove(memberId);
        party.touch();
        if (!party.bankName().isBlank()) {
            // Bank removal uses the party's stored bank name; a party with no linked bank skips
            // it.
            economyBridge.removeBankMember(party.bankName(), memberId, actorId);
        }
        // Only this player's requests and warmups are cancelled; other members' teleports carry
        // on.
        cancelTeleportForPlayer(memberId, "Party membership changed.");
        emit(new StormPartyMemberLeaveEvent(party, memberId, reason));
    }

    private void syncBankMembers(Party party, UUID actorId) {
        if (party.bankName().isBlank()) {
            return;
        }
        for (PartyMember member : party.members().values()) {
            syncBankMember(party, member, actorId);
        }
    }

    // The leader owns the bank, so only other members are added or removed.
    private void syncBankMember(Party party, PartyMember member, UUID actorId) {
        // Nothing happens without a linked bank.
        if (party.bankName().isBlank() || member.uuid().equals(party.leaderId())) {
            return;
        }
        // Guests are removed from the bank and every other role is added, so calling this after
        // any role change keeps bank access in line.
        if (member.role() == PartyRole.GUEST) {
            economyBridge.removeBankMember(party.bankName(), member.uuid(), actorId);
        } else {
            economyBridge.addBankMember(party.bankName(), member.uuid(), actorId);
        }
    }

    private List<Party> invitationMatches(UUID playerId, String selector) {
        String normalized = normalizeName(selector);
        List<Party> matches = new ArrayList<>();
        for (Party party : data.parties().values()) {
            // Only parties that hold an invite for this player are considered.
            PartyInvite invite = party.invites().get(playerId);
            if (invite == null) {
                continue;
            }
            // A blank selector matches every invite. Otherwise it matches the normalized party
            // name, the display name ignoring case, or the inviter's name ignoring case.
            if (normalized.isBlank()
                    || party.name().equals(normalized)
                    || party.displayName().equalsIgnoreCase(selector)
                    || invite.inviterName().equalsIgnoreCase(selector)) {
                matches.add(party);
            }
        }
        return matches;
    }

    private Optional<String> validateName(String displayName) {
        if (displayName == null) {
            return Optional.empty();
        }
        String trimmed = displayName.trim();
        // The pattern is checked against the trimmed but not lower-cased text, so case rules in
        // the pattern apply to what the player typed.
        if (!settings.namePattern().matcher(trimmed).matches()) {
            return Optional.empty();
        }
        return Optional.of(normalizeName(trimmed));
    }

    static String normalizeName(String raw) {
        // Locale.ROOT keeps lower-casing the same on every server locale, avoiding special cases
        // such as the Turkish dotted i. Null becomes the empty string, which callers treat as
        // blank.
        return raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
    }

    private static String safeName(String raw) {
        // Null or blank names are stored as "Unknown".
        return raw == null || raw.isBlank() ? "Unknown" : raw.trim();
    }

    private void finishTeleportWarmup(UUID requesterId) {
        // Runs from the scheduler, so it takes the same lock as the commands that change parties.
        synchronized (this) {
            TeleportWarmup warmup = teleportWarmupsByRequester.remove(requesterId);
            // A missing entry means the warmup was cancelled or replaced, so there is nothing to
            // do.
            if (warmup == null) {
                return;
            }
            Player requester = Bukkit.getPlayer(warmup.requesterId());
            Player target = Bukkit.getPlayer(warmup.targetId());
            // If either player went offline, the teleport is dropped without a message.
            if (requester == null || target == null || !requester.isOnline() || !target.isOnline()) {
                return;
            }
            Optional<Party> party = party(warmup.partyId());
            // Membership is checked again, since the party may have changed while the warmup ran.
            if (party.isEmpty()
                    || !party.get().hasMember(warmup.requesterId())
                    || !party.get().hasMember(warmup.targetId())) {
                requester.sendMessage("Party teleport cancelled: party membership changed.");
                return;
            }
            completeTeleport(requester, target, party.get());
        }
    }

    private void completeTeleport(Player requester, Player target, Party party) {
        requester.teleport(target.getLocation());
        // The cooldown starts when the teleport completes, not when it was requested, and is
        // stored in the persisted data.
        data.teleportCooldowns().put(requester.getUniqueId(), System.currentTimeMillis() + settings.teleportCooldownMillis());
        emit(new StormPartyTeleportEvent(party, requester, target));
        requester.sendMessage("Teleported to " + target.getName() + ".");
        target.sendMessage(requester.getName() + " teleported to you.");
    }

    private void cancelTeleportForParty(UUID partyId, String reason) {
        List<UUID> members = new ArrayList<>();
        // Member ids are copied first, because an unknown party yields no members and nothing is
        // cancelled.
        party(partyId).ifPresent(party -> party.members().keySet().forEach(members::add));
        for (UUID memberId : members) {
            cancelTeleportForPlayer(memberId, reason);
        }
    }

    private static long secondsRemaining(long untilMillis, long now) {
        // Rounds up to whole seconds, with at least 1. For example, 1500 ms left gives 2, and 200
        // ms gives 1.
        return Math.max(1L, (long) Math.ceil((untilMillis - now) / 1000.0D));
    }

    private void emit(Event event) {
        // Events are skipped when no plugin is present or event emission is turned off in
        // settings.
        if (plugin != null && settings.emitBukkitEvents()) {
            plugin.getServer().getPluginManager().callEvent(event);
        }
    }

    /**
     * A pending request that pruneExpiredState removes once expiresMillis is at or before now.
     */
    private record TeleportRequest(UUID partyId, UUID requesterId, UUID targetId, long expiresMillis) {
    }

    /**
     * A running warmup; task is the scheduled callback, kept so it can be cancelled.
     */
    private record TeleportWarmup(UUID partyId, UUID requesterId, UUID targetId, BukkitTask task) {
    }
}
