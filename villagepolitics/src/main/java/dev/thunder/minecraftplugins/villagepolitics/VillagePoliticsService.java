/*
 * Mirrors the villages known to the village memory API into political state: player reputations,
 * village relationships, mayors and elections, timed events, treasuries that can be backed by a
 * bank, bed rentals and trade routes. All of it lives in one VillagePoliticsData held in data, and
 * every change sets dirty so that saveIfDirty can persist a snapshot through the current storage.
 * Scheduled tick methods call syncVillages first, then advance relationships, elections, events or
 * trade routes by wall-clock time. Player-facing methods resolve a village, check settings,
 * reputation or mayor rights, mutate state, fire Bukkit events and message the players involved.
 */
package dev.thunder.minecraftplugins.villagepolitics;

import dev.thunder.minecraftplugins.villagememory.BlockPos;
import dev.thunder.minecraftplugins.villagememory.RememberedBlock;
import dev.thunder.minecraftplugins.villagememory.VillageMemoryApi;
import dev.thunder.minecraftplugins.villagememory.VillageRecord;
import dev.thunder.minecraftplugins.villagepolitics.event.VillageElectionEndEvent;
import dev.thunder.minecraftplugins.villagepolitics.event.VillageElectionStartEvent;
import dev.thunder.minecraftplugins.villagepolitics.event.VillageMayorChangeEvent;
import dev.thunder.minecraftplugins.villagepolitics.event.VillagePolicyChangeEvent;
import dev.thunder.minecraftplugins.villagepolitics.event.VillagePoliticsEventEndEvent;
import dev.thunder.minecraftplugins.villagepolitics.event.VillagePoliticsEventStartEvent;
import dev.thunder.minecraftplugins.villagepolitics.event.VillageRelationshipChangeEvent;
import dev.thunder.minecraftplugins.villagepolitics.event.VillageReputationChangeEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * Public methods that read or change data are synchronized on this instance, so tick tasks and
 * command handlers cannot interleave their updates; private helpers assume the caller already
 * holds that lock.
 */
public final class VillagePoliticsService implements VillagePoliticsApi {
	private final VillagePoliticsPlugin plugin;
	private final VillageMemoryApi villageMemory;
	private final VillagePoliticsIntegrations integrations;
	/**
	 * Not final because updateStorage can swap the backend at runtime; later save, backup and
	 * health calls go to whichever storage is current.
	 */
	private VillagePoliticsStorage storage;
	/**
	 * Starts empty and is replaced wholesale by load; every other method mutates this one object
	 * in place.
	 */
	private VillagePoliticsData data = new VillagePoliticsData();
	/**
	 * Set by any mutation and cleared only by load or a successful save, so a failed save leaves
	 * it set and saveIfDirty tries again next time.
	 */
	private boolean dirty;

	public VillagePoliticsService(
		VillagePoliticsPlugin plugin,
		VillageMemoryApi villageMemory,
		VillagePoliticsStorage storage,
		VillagePoliticsIntegrations integrations
	) {
		this.plugin = plugin;
		this.villageMemory = villageMemory;
		this.storage = storage;
		this.integrations = integrations;
	}

	/**
	 * The dirty flag is cleared before syncing, so villages that exist in memory but not in the
	 * loaded data are added and immediately mark the data dirty again.
	 */
	public synchronized void load() {
		data = storage.load();
		dirty = false;
		syncVillages();
	}

	/**
	 * Only replaces the backend; the in-memory data is neither reloaded from nor written to the
	 * new storage here.
	 */
	public synchronized void updateStorage(VillagePoliticsStorage newStorage) {
		this.storage = newStorage;
	}

	public synchronized boolean save() {
		// Storage receives a fresh VillagePoliticsData built from the live one, and dirty is
		// cleared only when the write reports success.
		boolean saved = storage.save(new VillagePoliticsData(data));
		if (saved) {
			dirty = false;
		}
		return saved;
	}

	public synchronized boolean saveIfDirty() {
		// Returns true without touching storage when nothing changed since the last successful
		// save or load.
		return !dirty || save();
	}

	public synchronized File backup() {
		return storage.backup(new VillagePoliticsData(data));
	}

	/**
	 * Syncing first means villages that just appeared in memory take part in default relationships
	 * and mayor checks in this same tick.
	 */
	public synchronized void tickRelationships() {
		if (disabled()) {
			return;
		}
		syncVillages();
		createDefaultRelationships();
		tickMayors(System.currentTimeMillis());
	}

	/**
	 * Expiry runs before generation so that events that just timed out stop counting against the
	 * active-event cap and no longer block their villages in chooseEventType.
	 */
	public synchronized void tickEvents() {
		if (disabled() || !plugin.settings().events().enabled()) {
			return;
		}
		syncVillages();
		expireEvents(System.currentTimeMillis());
		generateEvents();
	}

	public synchronized void tickTradeRoutes() {
		if (disabled() || !plugin.settings().trade().enabled()) {
			return;
		}
		syncVillages();
		long now = System.currentTimeMillis();
		// Each enabled route whose next run time has passed runs once per tick; executeTradeRoute
		// pushes nextRunMillis forward on every path except when it disables the route.
		for (VillageTradeRoute route : data.tradeRoutes().values()) {
			if (route.enabled() && route.nextRunMillis() <= now) {
				executeTradeRoute(route, now);
			}
		}
	}

	@Override
	public synchronized Collection<PoliticsVillageView> villages() {
		syncVillages();
		// Sorted by display name ignoring case, so "ashford" and "Birchwood" keep alphabetical
		// order regardless of capitalisation.
		return data.villages().values().stream()
			.sorted(Comparator.comparing(PoliticsVillageState::name, String.CASE_INSENSITIVE_ORDER))
			.map(PoliticsVillageState::view)
			.toList();
	}

	@Override
	public synchronized Optional<PoliticsVillageView> village(String villageId) {
		syncVillages();
		return Optional.ofNullable(data.villages().get(villageId)).map(PoliticsVillageState::view);
	}

	/**
	 * Unlike village, this hands out the live mutable state object rather than a view, so callers
	 * can change data directly.
	 */
	public synchronized Optional<PoliticsVillageState> villageState(String villageId) {
		syncVillages();
		return Optional.ofNullable(data.villages().get(villageId));
	}

	@Override
	public synchronized Optional<PoliticsVillageView> nearestVillage(Player player) {
		// A memory village that has no politics state maps to empty through flatMap, although
		// village() syncs first, so such a gap would normally be filled.
		return villageMemory.nearestVillage(player).flatMap(record -> village(record.id()));
	}

	@Override
	public synchronized Optional<PoliticsVillageView> currentVillage(Player player) {
		return villageMemory.currentVillage(player).flatMap(record -> village(record.id()));
	}

	public synchronized Optional<PoliticsVillageView> currentOrNearestVillage(Player player) {
		// The player's containing village wins; the nearest village is only looked up when the
		// player stands in none.
		return currentVillage(player).or(() -> nearestVillage(player));
	}

	@Override
	public synchronized VillageRelationshipView relationship(String firstVillageId, String secondVillageId) {
		String key = VillageRelationship.key(firstVillageId, secondVillageId);
		VillageRelationship existing = data.relationships().get(key);
		if (existing != null) {
			return existing.view();
		}
		// With no stored relationship a temporary default is built from the configured default
		// score; it is not put into data and does not set dirty.
		return new VillageRelationship(
			firstVillageId,
			secondVillageId,
			plugin.settings().relationships().defaultScore(),
			0L,
			"default"
		).view();
	}

	@Override
	public synchronized Collection<VillageRelationshipView> relationships(String villageId) {
		syncVillages();
		return data.villages().keySet().stream()
			.filter(otherVillageId -> !otherVillageId.equals(villageId))
			.map(otherVillageId -> relationship(villageId, otherVillageId))
			.sorted(Comparator.comparing(VillageRelationshipView::tier).thenComparing(VillageRelationshipView::secondVillageId))
			.toList();
	}

	@Override
	public synchronized PlayerReputationView reputation(UUID playerId, String playerName, String villageId) {
		// Asking for a reputation creates and stores a zero-score entry when none exists, without
		// setting dirty.
		return reputationState(playerId, playerName, villageId, System.currentTimeMillis()).view();
	}

	@Override
	public synchronized Optional<PoliticsEventView> event(UUID eventId) {
		return Optional.ofNullable(data.events().get(eventId)).map(PoliticsEvent::view);
	}

	@Override
	public synchronized Collection<PoliticsEventView> activeEvents(String villageId) {
		long now = System.currentTimeMillis();
		// Expired events are finished first so the result only lists events still running, but
		// this cleanup is skipped when the plugin is disabled.
		if (!disabled()) {
			expireEvents(now);
		}
		// A null or blank village id lists active events for every village; otherwise an event
		// matches when the village is either its main or its linked village.
		return data.events().values().stream()
			.filter(PoliticsEvent::active)
			.filter(event -> villageId == null
				|| villageId.isBlank()
				|| event.villageId().equals(villageId)
				|| event.otherVillageId().equals(villageId))
			.sorted(Comparator.comparingLong(PoliticsEvent::startedMillis).reversed())
			.map(PoliticsEvent::view)
			.toList();
	}

	@Override
	public synchronized Optional<MayorView> mayor(String villageId) {
		syncVillages();
		return Optional.ofNullable(data.villages().get(villageId))
			.map(village -> village.mayorView(plugin.settings().mayors().dailyBudgetLimitMinor()));
	}

	@Override
	public synchronized Optional<ElectionView> activeElection(String villageId) {
		if (!disabled()) {
			// Advancing mayors first lets a query see phase changes whose deadline has already
			// passed instead of waiting for the next tick.
			tickMayors(System.currentTimeMillis());
		}
		return activeElectionState(villageId).map(VillageElection::view);
	}

	public synchronized Collection<PoliticsEventView> events(String villageId) {
		// Unlike activeEvents this includes finished events and performs no expiry, newest first.
		return data.events().values().stream()
			.filter(event -> villageId == null
				|| villageId.isBlank()
				|| event.villageId().equals(villageId)
				|| event.otherVillageId().equals(villageId))
			.sorted(Comparator.comparingLong(PoliticsEvent::startedMillis).reversed())
			.map(PoliticsEvent::view)
			.toList();
	}

	@Override
	public synchronized Collection<VillageTradeRoute> tradeRoutes(String villageId) {
		// Null or blank id returns all routes; each result goes through VillageTradeRoute's
		// route-taking constructor rather than exposing the stored route object.
		return data.tradeRoutes().values().stream()
			.filter(route -> villageId == null
				|| villageId.isBlank()
				|| route.sourceVillageId().equals(villageId)
				|| route.destinationVillageId().equals(villageId))
			.sorted(Comparator
				.comparing(VillageTradeRoute::sourceVillageId)
				.thenComparing(VillageTradeRoute::destinationVillageId)
				.thenComparing(VillageTradeRoute::materialGroup))
			.map(VillageTradeRoute::new)
			.toList();
	}

	public synchronized Optional<Long> bankBalance(String villageId) {
		syncVillages();
		PoliticsVillageState village = data.villages().get(villageId);
		if (village == null) {
			return Optional.empty();
		}
		// ensureVillageBank may create the bank and refresh treasuryMinor, so a village without a
		// bank name at this point has no usable bank and falls back to the stored treasury.
		ensureVillageBank(village);
		if (village.bankName().isBlank()) {
			return Optional.of(village.treasuryMinor());
		}
		// If the bank balance lookup returns nothing, the last treasury value mirrored from the
		// bank is reported instead.
		return integrations.stormEconomy().bankBalance(village.bankName()).or(() -> Optional.of(village.treasuryMinor()));
	}

	public synchronized String hotelId(String villageId) {
		// Prefix plus at most 29 compacted characters keeps the id to 32 characters; for example
		// "Oak Hollow!" becomes "vp-oak-hollow".
		return "vp-" + compactId(villageId, 29);
	}

	@Override
	public synchronized ActionResult nominate(Player player, String villageId) {
		if (disabled()) {
			return disabledResult();
		}
		if (!plugin.settings().mayors().enabled()) {
			return ActionResult.failure("Mayor elections are disabled.");
		}
		Optional<PoliticsVillageState> village = resolveVillageState(player, villageId);
		if (village.isEmpty()) {
			return ActionResult.failure("Village not found.");
		}
		PoliticsVillageState state = village.get();
		int reputationScore = reputationScore(player.getUniqueId(), state.id());
		// Missing reputation counts as 0, so a positive minimum shuts out players who have never
		// acted in the village.
		if (reputationScore < plugin.settings().mayors().candidateMinReputation()) {
			return ActionResult.failure("You need at least " + plugin.settings().mayors().candidateMinReputation()
				+ " reputation to stand for mayor.");
		}
		VillageElection election = activeElectionState(state.id())
			.orElseGet(() -> startElectionState(state.id(), "player-nomination").orElse(null));
		if (election == null) {
			return ActionResult.failure("Could not start an election for that village.");
		}
		if (election.phase() != ElectionPhase.NOMINATION) {
			return ActionResult.failure("That village is not accepting nominations right now.");
		}
		// Candidates are keyed by player UUID, so nominating again only refreshes the stored name
		// instead of adding a second entry.
		election.candidates().put(player.getUniqueId(), player.getName());
		dirty = true;
		return success("You are nominated for mayor of " + state.name() + ".");
	}

	@Override
	public synchronized ActionResult vote(Player player, String villageId, UUID candidateId) {
		if (disabled()) {
			return disabledResult();
		}
		if (!plugin.settings().mayors().enabled()) {
			return ActionResult.failure("Mayor elections are disabled.");
		}
		Optional<PoliticsVillageState> village = resolveVillageState(player, villageId);
		if (village.isEmpty()) {
			return ActionResult.failure("Village not found.");
		}
		PoliticsVillageState state = village.get();
		if (reputationScore(player.getUniqueId(), state.id()) < plugin.settings().mayors().voterMinReputation()) {
			return ActionResult.failure("Your reputation is too low to vote in that village.");
		}
		Optional<VillageElection> election = activeElectionState(state.id());
		if (election.isEmpty() || election.get().phase() != ElectionPhase.VOTING) {
			return ActionResult.failure("That village is not voting right now.");
		}
		if (!election.get().candidates().containsKey(candidateId)) {
			return ActionResult.failure("That candidate is not standing in this election.");
		}
		// Votes are keyed by voter UUID, so voting again replaces the earlier choice rather than
		// counting twice.
		election.get().votes().put(player.getUniqueId(), candidateId);
		dirty = true;
		return success("Vote recorded for " + election.get().candidates().get(candidateId) + ".");
	}

	@Override
	public synchronized ActionResult setPolicy(Player player, String villageId, MayorPolicy policy, String value) {
		if (disabled()) {
			return disabledResult();
		}
		Optional<PoliticsVillageState> village = resolveVillageState(player, villageId);
		if (village.isEmpty()) {
			return ActionResult.failure("Village not found.");
		}
		PoliticsVillageState state = village.get();
		if (!canManageMayor(player, state)) {
			return ActionResult.failure("Only the mayor can change village policies.");
		}
		Optional<String> normalizedValue = policy.normalizeValue(value);
		if (normalizedValue.isEmpty()) {
			return ActionResult.failure("Allowed values: " + String.join(", ", policy.allowedValues()) + ".");
		}
		// The previous value is read before the change so the change event can carry both old and
		// new values.
		String oldValue = state.policy(policy);
		state.setPolicy(policy, normalizedValue.get());
		dirty = true;
		Bukkit.getPluginManager().callEvent(new VillagePolicyChangeEvent(
			state.id(),
			policy,
			oldValue,
			normalizedValue.get(),
			player.getUniqueId(),
			player.getName()
		));
		notifyVillage(state.id(), "Mayor " + player.getName() + " changed " + policy.displayName() + " to " + normalizedValue.get() + ".");
		return success(policy.displayName() + " set to " + normalizedValue.get() + ".");
	}

	@Override
	public synchronized ActionResult setNotice(Player player, String villageId, String notice) {
		if (disabled()) {
			return disabledResult();
		}
		Optional<PoliticsVillageState> village = resolveVillageState(player, villageId);
		if (village.isEmpty()) {
			return ActionResult.failure("Village not found.");
		}
		PoliticsVillageState state = village.get();
		if (!canManageMayor(player, state)) {
			return ActionResult.failure("Only the mayor can change the village notice.");
		}
		// A null notice becomes an empty string, which clears the notice, and the length limit is
		// checked only after trimming spaces.
		String trimmed = notice == null ? "" : notice.trim();
		if (trimmed.length() > plugin.settings().mayors().noticeMaxLength()) {
			return ActionResult.failure("Village notices are limited to " + plugin.settings().mayors().noticeMaxLength() + " characters.");
		}
		state.setNotice(trimmed);
		dirty = true;
		notifyVillage(state.id(), "Mayor " + player.getName() + " updated the village notice.");
		return success("Village notice updated.");
	}

	@Override
	public synchronized ActionResult spendTreasury(Player player, String villageId, MayorBudgetAction action, long amountMinor) {
		if (disabled()) {
			return disabledResult();
		}
		Optional<PoliticsVillageState> village = resolveVillageState(player, villageId);
		if (village.isEmpty()) {
			return ActionResult.failure("Village not found.");
		}
		PoliticsVillageState state = village.get();
		if (!canManageMayor(player, state)) {
			return ActionResult.failure("Only the mayor can spend village treasury funds.");
		}
		long now = System.currentTimeMillis();
		// Also refreshes the bank mirror and resets an expired daily window before the funds and
		// limit checks.
		Optional<String> budgetIssue = validateMayorBudget(state, amountMinor, now);
		if (budgetIssue.isPresent()) {
			return ActionResult.failure(budgetIssue.get());
		}
		if (!chargeVillageBank(state, amountMinor, "villagepolitics:mayor-budget:" + action.key())) {
			return ActionResult.failure("Could not charge village bank for that spending action.");
		}
		// For sponsor actions this starts an event or posts a contract; if that fails, the money
		// already charged is credited back with a refund reason before the failure is returned.
		Optional<String> sponsorIssue = prepareSponsoredAction(player, state, action, amountMinor);
		if (sponsorIssue.isPresent()) {
			creditVillageBank(state, amountMinor, "villagepolitics:mayor-budget-refund:" + action.key());
			return ActionResult.failure(sponsorIssue.get());
		}
		// Counted only after charge and sponsorship succeeded, so a refunded attempt does not use
		// up the daily budget.
		state.setDailyBudgetSpentMinor(state.dailyBudgetSpentMinor() + amountMinor);
		applyBudgetAction(state, action, amountMinor);
		dirty = true;
		notifyVillage(state.id(), "Mayor " + player.getName() + " funded " + action.displayName() + " for " + amountMinor + " minor units.");
		return success(action.displayName() + " funded for " + amountMinor + " minor units.");
	}

	@Override
	public synchronized ActionResult setTrust(Player player, String villageId, String otherVillageId, VillageTrustStance stance) {
		if (disabled()) {
			return disabledResult();
		}
		Optional<PoliticsVillageState> village = resolveVillageState(player, villageId);
		// The other village is looked up directly by id and is never resolved from the player's
		// position.
		PoliticsVillageState other = data.villages().get(otherVillageId);
		if (village.isEmpty() || other == null || village.get().id().equals(other.id())) {
			return ActionResult.failure("Village not found.");
		}
		PoliticsVillageState state = village.get();
		if (!canManageMayor(player, state)) {
			return ActionResult.failure("Only the mayor can set village trust.");
		}
		// The stance is stored on this village's side only; the other village keeps its own stance
		// toward this one.
		state.setTrustStance(other.id(), stance);
		if (stance == VillageTrustStance.TRUSTED) {
			// Trusting raises the pair's score to at least the FRIENDLY tier default and avoiding
			// lowers it to at most the TENSE default; a score already past that bound is kept as
			// is.
			setRelationship(state.id(), other.id(), Math.max(relationship(state.id(), other.id()).score(), RelationshipTier.FRIENDLY.defaultScore()), "mayor-trust");
		} else if (stance == VillageTrustStance.AVOIDED) {
			setRelationship(state.id(), other.id(), Math.min(relationship(state.id(), other.id()).score(), RelationshipTier.TENSE.defaultScore()), "mayor-avoid");
		}
		dirty = true;
		notifyVillage(state.id(), "Mayor " + player.getName() + " marked " + other.name() + " as " + stance.displayName() + ".");
		return success(other.name() + " marked " + stance.displayName() + ".");
	}

	@Override
	public synchronized ActionResult configureRentals(Player player, String villageId, boolean enabled, long rentMinor, long leaseMinor) {
		if (disabled()) {
			return disabledResult();
		}
		Optional<PoliticsVillageState> village = resolveVillageState(player, villageId);
		if (village.isEmpty()) {
			return ActionResult.failure("Village not found.");
		}
		PoliticsVillageState state = village.get();
		if (!canManageMayor(player, state)) {
			return ActionResult.failure("Only the mayor can configure village rentals.");
		}
		state.setRentalsEnabled(enabled);
		state.setBedRentMinor(rentMinor);
		state.setBedLeaseMinor(leaseMinor);
		dirty = true;
		ActionResult sync = syncVillageBeds(state.id());
		if (!sync.success()) {
			return sync;
		}
		notifyVillage(state.id(), "Mayor " + player.getName() + " updated village bed rentals.");
		return success("Village bed rentals updated.");
	}

	@Override
	public synchronized ActionResult syncVillageBeds(String villageId) {
		if (disabled()) {
			return disabledResult();
		}
		if (!plugin.settings().hotels().enabled()) {
			return ActionResult.failure("Village bed rentals are disabled.");
		}
		if (!integrations.stormHotels().available()) {
			return ActionResult.failure("StormHotels is not available.");
		}
		PoliticsVillageState village = data.villages().get(villageId);
		if (village == null) {
			return ActionResult.failure("Village not found.");
		}
		if (!village.rentalsEnabled()) {
			return ActionResult.failure("Village bed rentals are disabled for this village.");
		}
		ensureVillageBank(village);
		if (village.bankName().isBlank()) {
			return ActionResult.failure("Village bank is not ready.");
		}
		// Needs at least one bed, because hotelBounds reads the first bed's bounds.
		List<BedRoom> beds = bedRooms(village);
		if (beds.isEmpty()) {
			return ActionResult.failure("No remembered beds were found for that village.");
		}
		// The hotel area is the smallest box that covers every bed cuboid.
		StormHotelsBridge.Cuboid hotelBounds = hotelBounds(beds);
		// The hotel is registered under the system owner id and pays into the village bank, so
		// rent goes to the village treasury.
		StormHotelsBridge.BridgeResult hotel = integrations.stormHotels().upsertSystemHotel(
			VillageBankNames.OWNER_ID,
			"VillagePolitics",
			hotelId(village.id()),
			village.name() + " Village Beds",
			hotelBounds,
			village.bankName(),
			VillageBankNames.OWNER_ID
		);
		if (!hotel.success()) {
			return ActionResult.failure(hotel.message());
		}
		// The counter both counts successes and numbers display names, so a rejected bed does not
		// use a number; if the first bed fails and the second succeeds, the second is named
		// "Village bed 1".
		int synced = 0;
		for (BedRoom bed : beds) {
			StormHotelsBridge.BridgeResult room = integrations.stormHotels().upsertSystemRoom(
				VillageBankNames.OWNER_ID,
				"VillagePolitics",
				hotelId(village.id()),
				bed.roomId(),
				"Village bed " + (synced + 1),
				bed.bounds(),
				village.bedRentMinor(),
				village.bedStayMillis(),
				village.bedLeaseMinor(),
				village.bedLeaseMillis()
			);
			if (room.success()) {
				synced++;
			}
		}
		// Partial success still counts as success; the result fails only when no room was
		// accepted.
		return synced == 0 ? ActionResult.failure("StormHotels rejected every village bed.") : success("Synced " + synced + " village bed rental(s).");
	}

	@Override
	public synchronized ActionResult rentVillageBed(Player player, String villageId, boolean lease) {
		if (disabled()) {
			return disabledResult();
		}
		Optional<PoliticsVillageState> village = resolveVillageState(player, villageId);
		if (village.isEmpty()) {
			return ActionResult.failure("Village not found.");
		}
		// Beds are re-synced before every rental so the hotel matches the beds currently
		// remembered for the village.
		ActionResult sync = syncVillageBeds(village.get().id());
		if (!sync.success()) {
			return sync;
		}
		String hotelId = hotelId(village.get().id());
		// Takes whichever room the hotel integration reports as free first; the player cannot
		// choose a bed.
		Optional<String> room = integrations.stormHotels().firstAvailableRoomId(hotelId);
		if (room.isEmpty()) {
			return ActionResult.failure("No village bed rentals are available right now.");
		}
		StormHotelsBridge.BridgeResult result = integrations.stormHotels().rentRoom(
			player.getUniqueId(),
			player.getName(),
			hotelId,
			room.get(),
			lease
		);
		if (result.success()) {
			// Rent was paid into the village bank, so the cached treasury is refreshed from the
			// bank balance after a successful rental.
			bankBalance(village.get().id()).ifPresent(village.get()::setTreasuryMinor);
			dirty = true;
			notifyVillage(village.get().id(), player.getName() + " rented a village bed.");
		}
		return result.success() ? success(result.message()) : ActionResult.failure(result.message());
	}

	@Override
	public synchronized ActionResult requestBuild(Player player, String villageId, String request, String value) {
		if (disabled()) {
			return disabledResult();
		}
		Optional<PoliticsVillageState> village = resolveVillageState(player, villageId);
		if (village.isEmpty()) {
			return ActionResult.failure("Village not found.");
		}
		PoliticsVillageState state = village.get();
		if (!canManageMayor(player, state)) {
			return ActionResult.failure("Only the mayor can request village builds.");
		}
		if (!integrations.villageGrowth().available()) {
			return ActionResult.failure("VillageGrowth is not available.");
		}
		// Lowercased with underscores turned into hyphens, so "HOUSING" and "beds" both select the
		// housing plan.
		String normalized = request == null ? "" : request.trim().toLowerCase(Locale.ROOT).replace('_', '-');
		boolean started;
		if (normalized.equals("housing") || normalized.equals("beds")) {
			started = integrations.villageGrowth().forcePlan(state.id(), Optional.empty());
		} else if (normalized.equals("profession") || normalized.equals("job")) {
			// A blank or missing profession value is passed as empty, leaving the profession
			// choice to the growth integration.
			started = integrations.villageGrowth().forcePlan(state.id(), Optional.ofNullable(value).filter(text -> !text.isBlank()));
		} else if (normalized.equals("template") || normalized.equals("custom")) {
			started = integrations.villageGrowth().forceCustomBuild(state.id(), value);
		} else {
			return ActionResult.failure("Build request must be housing, profession, or template.");
		}
		if (!started) {
			return ActionResult.failure("VillageGrowth could not start that build request.");
		}
		notifyVillage(state.id(), "Mayor " + player.getName() + " requested village build work: " + normalized + ".");
		return success("Build request sent to VillageGrowth.");
	}

	@Override
	public synchronized ActionResult createTradeRoute(
		Player player,
		String sourceVillageId,
		String destinationVillageId,
		String materialGroup,
		int amount,
		long priceMinor
	) {
		if (disabled()) {
			return disabledResult();
		}
		if (!plugin.settings().trade().enabled()) {
			return ActionResult.failure("Village trade is disabled.");
		}
		PoliticsVillageState source = data.villages().get(sourceVillageId);
		PoliticsVillageState destination = data.villages().get(destinationVillageId);
		if (source == null || destination == null || source.id().equals(destination.id())) {
			return ActionResult.failure("Village not found.");
		}
		if (!canManageMayor(player, source) && !canManageMayor(player, destination)) {
			return ActionResult.failure("Only a mayor of one trade village can create a route.");
		}
		// When the setting requires it, the exporting village must have marked the importer
		// TRUSTED.
		if (plugin.settings().trade().requireSourceTrust() && source.trustStance(destination.id()) != VillageTrustStance.TRUSTED) {
			return ActionResult.failure(source.name() + " must trust " + destination.name() + " before exporting resources.");
		}
		// A manager of the destination implicitly agrees to pay; otherwise the destination must
		// have marked the source TRUSTED.
		if (!canManageMayor(player, destination) && destination.trustStance(source.id()) != VillageTrustStance.TRUSTED) {
			return ActionResult.failure(destination.name() + " must trust " + source.name() + " before paying for imported resources.");
		}
		if (amount <= 0) {
			return ActionResult.failure("Trade amount must be a positive number.");
		}
		if (priceMinor < 0L) {
			return ActionResult.failure("Trade price cannot be negative.");
		}
		// Spaces and underscores become hyphens after lowercasing, so " Iron Ore" becomes
		// "iron-ore".
		String group = materialGroup == null ? "" : materialGroup.trim().toLowerCase(Locale.ROOT).replace(' ', '-').replace('_', '-');
		if (group.isBlank()) {
			return ActionResult.failure("Material group is required.");
		}
		long now = System.currentTimeMillis();
		VillageTradeRoute route = new VillageTradeRoute(
			UUID.randomUUID(),
			source.id(),
			destination.id(),
			group,
			amount,
			priceMinor,
			plugin.settings().trade().defaultIntervalMillis(),
			now
		);
		// Routes are keyed by a random UUID, so creating the same source, destination and group
		// again adds a second route.
		data.tradeRoutes().put(route.id(), route);
		dirty = true;
		notifyVillage(source.id(), "Mayor " + player.getName() + " created a trade route to " + destination.name() + ".");
		notifyVillage(destination.id(), "A trade route from " + source.name() + " is now available.");
		return success("Trade route created.");
	}

	@Override
	public synchronized ActionResult abdicate(Player player, String villageId) {
		if (disabled()) {
			return disabledResult();
		}
		Optional<PoliticsVillageState> village = resolveVillageState(player, villageId);
		if (village.isEmpty()) {
			return ActionResult.failure("Village not found.");
		}
		PoliticsVillageState state = village.get();
		if (!canManageMayor(player, state)) {
			return ActionResult.failure("Only the mayor can abdicate.");
		}
		clearMayor(state, "abdication");
		startElectionState(state.id(), "abdication");
		return success("Mayor office vacated and a new election started.");
	}

	/**
	 * Any sufficiently reputable player other than the mayor can sign; once signatures reach the
	 * required count the mayor is cleared and an election is started.
	 */
	public synchronized ActionResult signRecall(Player player, String villageId) {
		if (disabled()) {
			return disabledResult();
		}
		Optional<PoliticsVillageState> village = resolveVillageState(player, villageId);
		if (village.isEmpty()) {
			return ActionResult.failure("Village not found.");
		}
		PoliticsVillageState state = village.get();
		if (state.mayorId() == null) {
			return ActionResult.failure("That village has no mayor to recall.");
		}
		if (state.mayorId().equals(player.getUniqueId())) {
			return ActionResult.failure("A mayor cannot sign their own recall.");
		}
		if (reputationScore(player.getUniqueId(), state.id()) < plugin.settings().mayors().voterMinReputation()) {
			return ActionResult.failure("Your reputation is too low to sign a recall.");
		}
		state.recallSignatures().add(player.getUniqueId());
		dirty = true;
		// Recomputed on every signature because the number of eligible voters changes as
		// reputations change.
		int required = requiredRecallSignatures(state.id());
		if (state.recallSignatures().size() >= required) {
			clearMayor(state, "player-recall");
			startElectionState(state.id(), "player-recall");
			return success("Recall passed. A new election has started.");
		}
		return success("Recall signature recorded (" + state.recallSignatures().size() + "/" + required + ").");
	}

	/**
	 * Returns false when there is no mayor; the given reason is used for the mayor-change event,
	 * while the new election always carries "admin-recall".
	 */
	public synchronized boolean forceRecall(String villageId, String reason) {
		if (disabled()) {
			return false;
		}
		PoliticsVillageState village = data.villages().get(villageId);
		if (village == null || village.mayorId() == null) {
			return false;
		}
		clearMayor(village, reason == null || reason.isBlank() ? "admin-recall" : reason);
		startElectionState(village.id(), "admin-recall");
		return true;
	}

	/**
	 * Installs a mayor directly, without an election; any active election keeps running.
	 */
	public synchronized boolean setMayor(String villageId, UUID mayorId, String mayorName, long termMillis, String reason) {
		if (disabled()) {
			return false;
		}
		PoliticsVillageState village = data.villages().get(villageId);
		if (village == null || mayorId == null) {
			return false;
		}
		UUID oldMayorId = village.mayorId();
		String oldMayorName = village.mayorName();
		long now = System.currentTimeMillis();
		// The term is at least one millisecond, so a zero or negative term still sets a term end
		// that tickMayors treats as already expired.
		village.setMayor(mayorId, mayorName, now, now + Math.max(1L, termMillis));
		village.recallSignatures().clear();
		dirty = true;
		Bukkit.getPluginManager().callEvent(new VillageMayorChangeEvent(village.id(), oldMayorId, oldMayorName, mayorId, mayorName, reason));
		return true;
	}

	@Override
	public synchronized Optional<ElectionView> startElection(String villageId, String reason) {
		if (disabled()) {
			return Optional.empty();
		}
		return startElectionState(villageId, reason).map(VillageElection::view);
	}

	@Override
	public synchronized Optional<ElectionView> endElection(UUID electionId, ElectionPhase finalPhase, String reason) {
		if (disabled()) {
			return Optional.empty();
		}
		VillageElection election = data.elections().get(electionId);
		if (election == null || !election.active()) {
			return Optional.empty();
		}
		if (finalPhase == ElectionPhase.CANCELLED) {
			cancelElection(election, reason);
		} else {
			completeElection(election, reason);
		}
		return Optional.of(election.view());
	}

	@Override
	public synchronized ActionResult recordAction(
		Player player,
		String villageId,
		PoliticsAction action,
		int amount,
		String description,
		boolean useCooldown
	) {
		if (disabled()) {
			return disabledResult();
		}
		PoliticsVillageState village = data.villages().get(villageId);
		if (village == null) {
			return ActionResult.failure("Village not found.");
		}
		if (village.paused() || village.memoryPaused()) {
			return ActionResult.failure("Village politics tracking is paused.");
		}
		// An amount of 0 means "use the configured score for this action"; any nonzero amount
		// overrides it.
		int configuredAmount = amount == 0 ? plugin.settings().reputation().actionScore(action) : amount;
		int appliedAmount = plugin.settings().security().clampActionAmount(configuredAmount);
		if (appliedAmount == 0) {
			return ActionResult.failure("No reputation change was configured for this action.");
		}
		long now = System.currentTimeMillis();
		PlayerVillageReputation reputation = reputationState(player.getUniqueId(), player.getName(), villageId, now);
		PlayerReputationView oldView = reputation.view();
		// The bypass permission only skips the check; a bypassing player still gets a cooldown
		// stored below when useCooldown is true.
		if (useCooldown && !player.hasPermission("villagepolitics.admin.bypass-cooldowns")) {
			long cooldownUntil = reputation.cooldowns().getOrDefault(action, 0L);
			if (cooldownUntil > now) {
				// A cooldown failure still reports the current score and tier, with an applied
				// amount of 0.
				return new ActionResult(false, "That village action is on cooldown.", 0, reputation.score(), reputation.view().tier());
			}
		}
		// Diminishing returns use the count of earlier uses of this action, which is incremented
		// below after the change is applied.
		appliedAmount = applyDiminishingReturns(reputation, action, appliedAmount);
		// The threat integration decides a multiplier from the player and reputation settings;
		// scaleAmount keeps any nonzero amount at magnitude 1 or more.
		double threatMultiplier = integrations.threatMeter().reputationMultiplier(player, plugin.settings().reputation(), appliedAmount);
		appliedAmount = scaleAmount(appliedAmount, threatMultiplier);
		if (appliedAmount == 0) {
			return ActionResult.failure("That action had no reputation effect after modifiers.");
		}
		reputation.setPlayerName(player.getName());
		// The new score is clamped to the configured reputation range, so the stored change can be
		// smaller than appliedAmount.
		reputation.setScore(plugin.settings().reputation().clampScore(reputation.score() + appliedAmount));
		reputation.setUpdatedMillis(now);
		reputation.setLastReason(description);
		if (useCooldown) {
			reputation.cooldowns().put(action, now + plugin.settings().reputation().cooldownMillis());
		}
		// Every successful action increases this count whether or not cooldowns were used, feeding
		// later diminishing returns.
		reputation.recentActionCounts().put(action, reputation.recentActionCounts().getOrDefault(action, 0) + 1);
		updateVillageStats(village, action, appliedAmount);
		PlayerReputationView newView = reputation.view();
		dirty = true;
		Bukkit.getPluginManager().callEvent(new VillageReputationChangeEvent(oldView, newView, action));
		// Events are credited with the absolute amount, so a negative action also advances events
		// whose progress action matches it.
		creditMatchingEvents(player, village, action, Math.abs(appliedAmount));
		runActionIntegrations(player, village, action, appliedAmount, description);
		sharePositiveReputation(player, village, action, appliedAmount, description);
		return new ActionResult(true, "Reputation updated.", appliedAmount, newView.score(), newView.tier());
	}

	@Override
	public synchronized boolean creditEventProgress(Player player, UUID eventId, double amount) {
		if (disabled()) {
			return false;
		}
		PoliticsEvent event = data.events().get(eventId);
		if (event == null || !event.active() || amount <= 0.0) {
			return false;
		}
		event.addProgress(amount);
		integrations.stormQuests().credit(player, event, amount);
		if (event.progress() >= event.target()) {
			finishEvent(event, PoliticsEventStatus.COMPLETED);
		}
		dirty = true;
		return true;
	}

	/**
	 * Manual starts ignore village and memory pauses; neither path checks event cooldowns or
	 * existing events here, since only chooseEventType applies those rules.
	 */
	public synchronized Optional<PoliticsEventView> startEvent(PoliticsEventType type, String villageId, String otherVillageId, boolean manual) {
		if (disabled()) {
			return Optional.empty();
		}
		PoliticsVillageState village = data.villages().get(villageId);
		if (village == null || (!manual && (village.paused() || village.memoryPaused()))) {
			return Optional.empty();
		}
		// An empty linked village means the event concerns one village only; a non-empty id must
		// name a known village.
		String linkedVillage = otherVillageId == null ? "" : otherVillageId;
		if (!linkedVillage.isBlank() && !data.villages().containsKey(linkedVillage)) {
			return Optional.empty();
		}
		long now = System.currentTimeMillis();
		PoliticsEvent event = new PoliticsEvent(
			UUID.randomUUID(),
			type,
			PoliticsEventStatus.ACTIVE,
			villageId,
			linkedVillage,
			0.0,
			plugin.settings().events().target(type),
			now,
			now + plugin.settings().events().durationMillis(),
			""
		);
		// The quest id is stored only when quest creation succeeded, and finishEvent removes a
		// quest only when this id is non-blank.
		if (plugin.settings().events().createQuests() && integrations.stormQuests().upsertEventQuest(event, village)) {
			event.setGeneratedQuestId(integrations.stormQuests().eventQuestId(event));
		}
		if (plugin.settings().events().createNpcs()) {
			integrations.npcs().createEventNpc(event, village);
		}
		// Defense-type events pause the village's growth; finishEvent lifts the pause when such an
		// event ends for any reason.
		if (growthPauseEvent(type) && plugin.settings().events().pauseGrowthDuringDefense()) {
			integrations.villageGrowth().pause(villageId, true);
		}
		data.events().put(event.id(), event);
		// The cooldown for this event type is set even for manual and sponsored starts, delaying
		// automatic events of the same type.
		village.eventCooldowns().put(type, now + plugin.settings().events().cooldownMillis());
		dirty = true;
		Bukkit.getPluginManager().callEvent(new VillagePoliticsEventStartEvent(event.view()));
		return Optional.of(event.view());
	}

	/**
	 * Returns false for unknown or already finished events, so a status can be applied only once.
	 */
	public synchronized boolean finishEvent(UUID eventId, PoliticsEventStatus status) {
		if (disabled()) {
			return false;
		}
		PoliticsEvent event = data.events().get(eventId);
		if (event == null || !event.active()) {
			return false;
		}
		finishEvent(event, status);
		return true;
	}

	@Override
	public synchronized boolean setRelationship(String firstVillageId, String secondVillageId, int score, String reason) {
		if (disabled()) {
			return false;
		}
		if (firstVillageId.equals(secondVillageId)
			|| !data.villages().containsKey(firstVillageId)
			|| !data.villages().containsKey(secondVillageId)) {
			return false;
		}
		String key = VillageRelationship.key(firstVillageId, secondVillageId);
		VillageRelationship relationship = data.relationships().computeIfAbsent(
			key,
			ignored -> new VillageRelationship(
				firstVillageId,
				secondVillageId,
				plugin.settings().relationships().defaultScore(),
				0L,
				"default"
			)
		);
		VillageRelationshipView oldView = relationship.view();
		relationship.setScore(plugin.settings().relationships().clampScore(score));
		relationship.setUpdatedMillis(System.currentTimeMillis());
		relationship.setReason(reason);
		dirty = true;
		Bukkit.getPluginManager().callEvent(new VillageRelationshipChangeEvent(oldView, relationship.view()));
		return true;
	}

	@Override
	public synchronized boolean setReputation(UUID playerId, String playerName, String villageId, int score, String reason) {
		if (disabled()) {
			return false;
		}
		if (!data.villages().containsKey(villageId)) {
			return false;
		}
		PlayerVillageReputation reputation = reputationState(playerId, playerName, villageId, System.currentTimeMillis());
		PlayerReputationView oldView = reputation.view();
		reputation.setPlayerName(playerName);
		reputation.setScore(plugin.settings().reputation().clampScore(score));
		reputation.setUpdatedMillis(System.currentTimeMillis());
		reputation.setLastReason(reason);
		dirty = true;
		Bukkit.getPluginManager().callEvent(new VillageReputationChangeEvent(oldView, reputation.view(), PoliticsAction.ADMIN));
		return true;
	}

	/**
	 * Positive deltas are credited, negative ones charged; a zero delta touches no bank but still
	 * returns true.
	 */
	public synchronized boolean adjustTreasury(String villageId, long deltaMinor) {
		if (disabled()) {
			return false;
		}
		PoliticsVillageState village = data.villages().get(villageId);
		if (village == null) {
			return false;
		}
		if (deltaMinor > 0L) {
			if (!creditVillageBank(village, deltaMinor, "villagepolitics:admin-treasury-add")) {
				return false;
			}
		} else if (deltaMinor < 0L && !chargeVillageBank(village, Math.abs(deltaMinor), "villagepolitics:admin-treasury-take")) {
			return false;
		}
		// Wealth moves by whole thousands of the delta, with integer division truncating toward
		// zero: a delta of 2500 with 3 points per thousand adds 6 wealth, while a delta of -999
		// changes nothing.
		village.setWealth(village.wealth() + (int) (deltaMinor / 1000L) * plugin.settings().economy().treasuryReputationPer1000Minor());
		dirty = true;
		return true;
	}

	/**
	 * Moves only the difference: a treasury of 500 set to 1200 credits 700, and set to 200 charges
	 * 300.
	 */
	public synchronized boolean setTreasury(String villageId, long amountMinor) {
		if (disabled()) {
			return false;
		}
		PoliticsVillageState village = data.villages().get(villageId);
		if (village == null) {
			return false;
		}
		ensureVillageBank(village);
		long current = village.treasuryMinor();
		if (amountMinor > current) {
			if (!creditVillageBank(village, amountMinor - current, "villagepolitics:admin-treasury-set")) {
				return false;
			}
		} else if (amountMinor < current && !chargeVillageBank(village, current - amountMinor, "villagepolitics:admin-treasury-set")) {
			return false;
		}
		// Overwrites the mirrored value with the requested amount after the bank operation.
		village.setTreasuryMinor(amountMinor);
		dirty = true;
		return true;
	}

	@Override
	public synchronized boolean pause(String villageId, boolean paused) {
		if (disabled()) {
			return false;
		}
		PoliticsVillageState village = data.villages().get(villageId);
		if (village == null) {
			return false;
		}
		village.setPaused(paused);
		dirty = true;
		return true;
	}

	@Override
	public synchronized String storageDescription() {
		return storage.description();
	}

	@Override
	public synchronized boolean storageHealthy() {
		return storage.healthy();
	}

	public synchronized String storageIssue() {
		return storage.lastFailureMessage();
	}

	/**
	 * Not synchronized, as it returns only the final integrations reference.
	 */
	public VillagePoliticsIntegrations integrations() {
		return integrations;
	}

	public VillagePoliticsSettings settings() {
		return plugin.settings();
	}

	/**
	 * Budget windows are reset for every village, even villages without a mayor; term expiry and
	 * low mayor reputation start elections; then each active election moves at most one phase.
	 */
	private void tickMayors(long now) {
		if (!plugin.settings().mayors().enabled()) {
			return;
		}
		for (PoliticsVillageState village : data.villages().values()) {
			resetMayorBudgetIfNeeded(village, now);
			if (village.mayorId() == null) {
				continue;
			}
			// A term end of 0 means no term limit; an expired term only starts an election, and
			// the sitting mayor stays until the election completes.
			if (village.mayorTermEndMillis() > 0L && now >= village.mayorTermEndMillis() && activeElectionState(village.id()).isEmpty()) {
				startElectionState(village.id(), "term-expired");
			}
			// A mayor whose reputation falls below the SUSPICIOUS tier minimum is removed at once;
			// if an election is already running, startElectionState leaves it in place.
			if (reputationScore(village.mayorId(), village.id()) < ReputationTier.SUSPICIOUS.minimumScore()) {
				clearMayor(village, "automatic-recall");
				startElectionState(village.id(), "automatic-recall");
			}
		}
		// Iterates a snapshot list, so the loop is unaffected by changes to the elections map
		// during the pass.
		for (VillageElection election : new ArrayList<>(data.elections().values())) {
			// Only one phase step per tick: an election past its nomination deadline becomes
			// VOTING now and is completed on a later tick.
			if (election.phase() == ElectionPhase.NOMINATION && now >= election.nominationEndMillis()) {
				beginVoting(election, now);
			} else if (election.phase() == ElectionPhase.VOTING && now >= election.votingEndMillis()) {
				completeElection(election, "voting-complete");
			}
		}
	}

	private Optional<VillageElection> startElectionState(String villageId, String reason) {
		// Refuses when mayors are disabled, the village is unknown, or the village already has an
		// active election, which keeps one active election per village.
		if (!plugin.settings().mayors().enabled() || !data.villages().containsKey(villageId) || activeElectionState(villageId).isPresent()) {
			return Optional.empty();
		}
		long now = System.currentTimeMillis();
		VillageElection election = new VillageElection(
			UUID.randomUUID(),
			villageId,
			ElectionPhase.NOMINATION,
			now,
			now + plugin.settings().mayors().nominationMillis(),
			reason
		);
		data.elections().put(election.id(), election);
		// Records when the village last opened an election, even when the election later ends with
		// no winner.
		data.villages().get(villageId).setLastElectionMillis(now);
		dirty = true;
		Bukkit.getPluginManager().callEvent(new VillageElectionStartEvent(election.view()));
		notifyVillage(villageId, "Mayor nominations have opened for " + data.villages().get(villageId).name() + ".");
		return Optional.of(election);
	}

	/**
	 * Returns the first active election for the village; startElectionState refuses to add a
	 * second, so there is normally at most one.
	 */
	private Optional<VillageElection> activeElectionState(String villageId) {
		return data.elections().values().stream()
			.filter(VillageElection::active)
			.filter(election -> election.villageId().equals(villageId))
			.findFirst();
	}

	private void beginVoting(VillageElection election, long now) {
		// An election with no candidates when nominations close is cancelled instead of moving to
		// voting.
		if (election.candidates().isEmpty()) {
			cancelElection(election, "no-candidates");
			return;
		}
		election.setPhase(ElectionPhase.VOTING);
		election.setVotingStartMillis(now);
		election.setVotingEndMillis(now + plugin.settings().mayors().votingMillis());
		dirty = true;
		notifyVillage(election.villageId(), "Mayor voting has opened.");
	}

	/**
	 * Records the winner, makes them mayor with a fresh configured term, clears recall signatures,
	 * then fires the mayor change and election end events with the phase before completion.
	 */
	private void completeElection(VillageElection election, String reason) {
		ElectionPhase previous = election.phase();
		// Null only when the election has no candidates; candidates with zero votes still produce
		// a winner.
		UUID winnerId = electionWinner(election);
		if (winnerId == null) {
			cancelElection(election, "no-winner");
			return;
		}
		// Falls back to the UUID text if the winner is not in the candidate map.
		String winnerName = election.candidates().getOrDefault(winnerId, winnerId.toString());
		election.setWinner(winnerId, winnerName);
		election.setPhase(ElectionPhase.COMPLETED);
		election.setCompletedMillis(System.currentTimeMillis());
		election.setAuditReason(reason);
		PoliticsVillageState village = data.villages().get(election.villageId());
		if (village != null) {
			UUID oldMayorId = village.mayorId();
			String oldMayorName = village.mayorName();
			long now = System.currentTimeMillis();
			village.setMayor(winnerId, winnerName, now, now + plugin.settings().mayors().termMillis());
			village.recallSignatures().clear();
			Bukkit.getPluginManager().callEvent(new VillageMayorChangeEvent(village.id(), oldMayorId, oldMayorName, winnerId, winnerName, reason));
			notifyVillage(village.id(), winnerName + " is now mayor of " + village.name() + ".");
		}
		dirty = true;
		// Fired after the village is updated, so listeners see the new mayor already installed.
		Bukkit.getPluginManager().callEvent(new VillageElectionEndEvent(election.view(), previous));
	}

	private void cancelElection(VillageElection election, String reason) {
		// The previous phase is captured first so the end event can report whether nominations or
		// voting were interrupted.
		ElectionPhase previous = election.phase();
		election.setPhase(ElectionPhase.CANCELLED);
		election.setCompletedMillis(System.currentTimeMillis());
		election.setAuditReason(reason);
		dirty = true;
		Bukkit.getPluginManager().callEvent(new VillageElectionEndEvent(election.view(), previous));
	}

	// Most votes wins; ties go to the higher reputation, then to the alphabetically first name.
	private UUID electionWinner(VillageElection election) {
		// Example: A has 2 votes and reputation 30, B has 2 votes and reputation 45, C has 0
		// votes; A leads first, B replaces A on reputation, C never beats B, so B wins.
		UUID bestCandidate = null;
		long bestVotes = -1L;
		int bestReputation = Integer.MIN_VALUE;
		String bestName = "";
		// Tallies votes per chosen candidate; votes for someone no longer among the candidates are
		// never read, because the loop below walks only the candidate map.
		Map<UUID, Long> voteCounts = new LinkedHashMap<>();
		election.votes().values().forEach(votedCandidateId -> voteCounts.put(
			votedCandidateId,
			voteCounts.getOrDefault(votedCandidateId, 0L) + 1L
		));
		for (var entry : election.candidates().entrySet()) {
			UUID candidateId = entry.getKey();
			long votes = voteCounts.getOrDefault(candidateId, 0L);
			int reputation = reputationScore(candidateId, election.villageId());
			String candidateName = entry.getValue();
			// The null check lets the first candidate win with 0 votes; when votes, reputation and
			// case-insensitive name all tie, the candidate met earlier stays ahead.
			if (bestCandidate == null
				|| votes > bestVotes
				|| (votes == bestVotes && reputation > bestReputation)
				|| (votes == bestVotes && reputation == bestReputation && candidateName.compareToIgnoreCase(bestName) < 0)) {
				bestCandidate = candidateId;
				bestVotes = votes;
				bestReputation = reputation;
				bestName = candidateName;
			}
		}
		return bestCandidate;
	}

	/**
	 * Does nothing when the office is empty; otherwise it fires a change event with a null new
	 * mayor id and an empty name.
	 */
	private void clearMayor(PoliticsVillageState village, String reason) {
		UUID oldMayorId = village.mayorId();
		String oldMayorName = village.mayorName();
		if (oldMayorId == null) {
			return;
		}
		village.clearMayor();
		village.recallSignatures().clear();
		dirty = true;
		Bukkit.getPluginManager().callEvent(new VillageMayorChangeEvent(village.id(), oldMayorId, oldMayorName, null, "", reason));
	}

	private Optional<PoliticsVillageState> resolveVillageState(Player player, String villageId) {
		// With no id, the player's current village is used, or their nearest; an explicit id is
		// looked up directly without syncing first.
		if (villageId == null || villageId.isBlank()) {
			return currentOrNearestVillage(player).flatMap(view -> Optional.ofNullable(data.villages().get(view.id())));
		}
		return Optional.ofNullable(data.villages().get(villageId));
	}

	private boolean canManageMayor(Player player, PoliticsVillageState village) {
		// The admin permission lets any holder act as mayor for every village, even a village with
		// no mayor.
		return player.hasPermission("villagepolitics.admin.mayor")
			|| village.mayorId() != null && village.mayorId().equals(player.getUniqueId());
	}

	/**
	 * Reads without creating, so a missing entry counts as 0 and nothing new is stored.
	 */
	private int reputationScore(UUID playerId, String villageId) {
		PlayerVillageReputation reputation = data.reputations().get(PlayerVillageReputation.key(playerId, villageId));
		return reputation == null ? 0 : reputation.score();
	}

	/**
	 * Checks run in order: a positive amount, a refreshed bank mirror, a window reset if due,
	 * enough funds, then the limit; with a 5000 limit, 4000 spent and a 1500 request, 5500 exceeds
	 * the limit and is refused.
	 */
	private Optional<String> validateMayorBudget(PoliticsVillageState village, long amountMinor, long now) {
		if (amountMinor <= 0L) {
			return Optional.of("Treasury spend must be a positive amount.");
		}
		ensureVillageBank(village);
		resetMayorBudgetIfNeeded(village, now);
		if (amountMinor > village.treasuryMinor()) {
			return Optional.of("That village does not have enough treasury funds.");
		}
		long limit = plugin.settings().mayors().dailyBudgetLimitMinor();
		if (village.dailyBudgetSpentMinor() + amountMinor > limit) {
			return Optional.of("That would exceed the mayor daily budget limit of " + limit + " minor units.");
		}
		return Optional.empty();
	}

	private void resetMayorBudgetIfNeeded(PoliticsVillageState village, long now) {
		// The window is a rolling 24 hours from the time it was last reset; a start of 0 means it
		// was never started and opens a window now.
		if (village.dailyBudgetWindowStartMillis() <= 0L || now - village.dailyBudgetWindowStartMillis() >= 24L * 60L * 60_000L) {
			village.setDailyBudgetWindowStartMillis(now);
			village.setDailyBudgetSpentMinor(0L);
			dirty = true;
		}
	}

	private Optional<String> prepareSponsoredAction(Player player, PoliticsVillageState village, MayorBudgetAction action, long amountMinor) {
		// Only the two sponsor actions have side effects here; every other budget action passes
		// straight through with no issue.
		if (action == MayorBudgetAction.SPONSOR_EVENT) {
			PoliticsEventType eventType = sponsoredEventType(village);
			if (startEvent(eventType, village.id(), "", true).isEmpty()) {
				return Optional.of("Could not start a sponsored politics event.");
			}
		} else if (action == MayorBudgetAction.SPONSOR_CONTRACT) {
			Optional<String> contractId = integrations.stormContracts().postCivicContract(
				player.getUniqueId(),
				player.getName(),
				village,
				action,
				amountMinor,
				plugin.settings().mayors().civicContractExpiryMillis()
			);
			if (contractId.isEmpty()) {
				return Optional.of("StormContracts is unavailable or rejected the civic contract.");
			}
		}
		return Optional.empty();
	}

	private void applyBudgetAction(PoliticsVillageState village, MayorBudgetAction action, long amountMinor) {
		// One point per full 1000 minor units, kept between 1 and 20: 500 gives 1, 7500 gives 7,
		// 50000 gives 20.
		int points = (int) Math.max(1L, Math.min(20L, amountMinor / 1000L));
		switch (action) {
			case IMPROVE_SECURITY -> village.setSecurity(village.security() + points);
			case IMPROVE_WEALTH -> village.setWealth(village.wealth() + points);
			case BOOST_INFLUENCE -> village.setInfluence(village.influence() + points);
			case REDUCE_UNREST -> village.setUnrest(village.unrest() - points);
			case REDUCE_WARINESS -> village.setWariness(village.wariness() - points);
			// Sponsorship earns half the points, at least 1, so 7 points add 3 influence.
			case SPONSOR_EVENT, SPONSOR_CONTRACT -> village.setInfluence(village.influence() + Math.max(1, points / 2));
		}
	}

	private PoliticsEventType sponsoredEventType(PoliticsVillageState village) {
		// The mayor's event-priority policy wins when it names a valid type; otherwise the
		// automatic choice is used, then SUPPLY_DRIVE when that is empty because of pause,
		// cooldown or an already active event.
		return PoliticsEventType.parse(village.policy(MayorPolicy.EVENT_PRIORITY))
			.orElseGet(() -> chooseEventType(village).orElse(PoliticsEventType.SUPPLY_DRIVE));
	}

	private int requiredRecallSignatures(String villageId) {
		// Eligible voters are reputation entries for this village at or above the voter minimum,
		// counted as at least 1.
		long eligibleVoters = Math.max(1L, data.reputations().values().stream()
			.filter(reputation -> reputation.villageId().equals(villageId))
			.filter(reputation -> reputation.score() >= plugin.settings().mayors().voterMinReputation())
			.count());
		// Percent rounded up: 7 eligible voters at 40 percent gives (280 + 99) / 100 = 3
		// signatures, and the result is never below 1.
		return (int) Math.max(1L, (eligibleVoters * plugin.settings().mayors().recallSignaturePercent() + 99L) / 100L);
	}

	/**
	 * Non-reputation actions report a zero amount, a zero score and the NEUTRAL tier.
	 */
	private static ActionResult success(String message) {
		return new ActionResult(true, message, 0, 0, ReputationTier.NEUTRAL);
	}

	private static ActionResult disabledResult() {
		return ActionResult.failure("VillagePolitics is disabled in config.");
	}

	private boolean disabled() {
		return !plugin.settings().enabled();
	}

	/**
	 * Works only when the plugin, banking, economy settings and economy integration are all on: it
	 * names the bank, creates it if its balance cannot be read, credits a starting balance,
	 * migrates the legacy treasury once, then mirrors the bank balance into treasuryMinor.
	 */
	private void ensureVillageBank(PoliticsVillageState village) {
		if (disabled() || !plugin.settings().banking().enabled() || !plugin.settings().economy().enabled() || !integrations.stormEconomy().available()) {
			return;
		}
		if (village.bankName().isBlank()) {
			village.setBankName(VillageBankNames.bankName(village.id()));
			dirty = true;
		}
		if (integrations.stormEconomy().bankBalance(village.bankName()).isEmpty()) {
			StormEconomyBridge.BridgeResult created = integrations.stormEconomy().createBank(
				village.bankName(),
				VillageBankNames.OWNER_ID,
				VillageBankNames.OWNER_ID
			);
			// A failed create is tolerated when the bank can be read afterwards; only when it
			// still cannot be read does the method stop, leaving the bank name set.
			if (!created.success() && integrations.stormEconomy().bankBalance(village.bankName()).isEmpty()) {
				return;
			}
			// The starting balance is credited only on this creation path, so existing banks never
			// receive it again.
			if (plugin.settings().banking().startingBalanceMinor() > 0L) {
				integrations.stormEconomy().bankCredit(
					village.bankName(),
					plugin.settings().banking().startingBalanceMinor(),
					"villagepolitics:starting-balance:" + village.id()
				);
			}
			dirty = true;
		}
		// The legacy treasury value is moved into the bank once; the flag is set even when there
		// was nothing to move, so later calls skip this step.
		if (!village.legacyTreasuryMigrated() && plugin.settings().banking().migrateLegacyTreasury()) {
			long legacyTreasury = village.treasuryMinor();
			if (legacyTreasury > 0L) {
				integrations.stormEconomy().bankCredit(
					village.bankName(),
					legacyTreasury,
					"villagepolitics:migrate-treasury:" + village.id()
				);
			}
			village.setLegacyTreasuryMigrated(true);
			dirty = true;
		}
		// From here on treasuryMinor mirrors the bank, so local edits to it are overwritten on the
		// next call.
		integrations.stormEconomy().bankBalance(village.bankName()).ifPresent(village::setTreasuryMinor);
	}

	/**
	 * Without a bank name or economy integration, the stored treasury is used and never goes below
	 * zero; with a bank, the bank's answer decides and the mirror is refreshed only on success.
	 */
	private boolean chargeVillageBank(PoliticsVillageState village, long amountMinor, String reason) {
		ensureVillageBank(village);
		if (village.bankName().isBlank() || !integrations.stormEconomy().available()) {
			if (amountMinor > village.treasuryMinor()) {
				return false;
			}
			village.setTreasuryMinor(village.treasuryMinor() - amountMinor);
			return true;
		}
		StormEconomyBridge.BridgeResult result = integrations.stormEconomy().bankCharge(village.bankName(), amountMinor, reason);
		if (result.success()) {
			integrations.stormEconomy().bankBalance(village.bankName()).ifPresent(village::setTreasuryMinor);
		}
		return result.success();
	}

	/**
	 * The fallback mode always succeeds and adds to the stored treasury; the bank mode returns the
	 * bank's result.
	 */
	private boolean creditVillageBank(PoliticsVillageState village, long amountMinor, String reason) {
		ensureVillageBank(village);
		if (village.bankName().isBlank() || !integrations.stormEconomy().available()) {
			village.setTreasuryMinor(village.treasuryMinor() + amountMinor);
			return true;
		}
		StormEconomyBridge.BridgeResult result = integrations.stormEconomy().bankCredit(village.bankName(), amountMinor, reason);
		if (result.success()) {
			integrations.stormEconomy().bankBalance(village.bankName()).ifPresent(village::setTreasuryMinor);
		}
		return result.success();
	}

	/**
	 * Paths: a missing village disables the route for good; missing trust, a missing bank or a
	 * failed payment waits for the next interval; otherwise payment is followed by resource
	 * transfer, refunded when the transfer fails.
	 */
	private void executeTradeRoute(VillageTradeRoute route, long now) {
		PoliticsVillageState source = data.villages().get(route.sourceVillageId());
		PoliticsVillageState destination = data.villages().get(route.destinationVillageId());
		if (source == null || destination == null) {
			route.setEnabled(false);
			route.setLastResult("disabled: village missing");
			dirty = true;
			return;
		}
		// Trust is checked again on every run, so a source that withdraws trust pauses the route
		// without deleting it.
		if (plugin.settings().trade().requireSourceTrust() && source.trustStance(destination.id()) != VillageTrustStance.TRUSTED) {
			route.setLastResult("waiting: source does not trust destination");
			route.setNextRunMillis(now + route.intervalMillis());
			dirty = true;
			return;
		}
		ensureVillageBank(source);
		ensureVillageBank(destination);
		if (source.bankName().isBlank() || destination.bankName().isBlank()) {
			route.setLastResult("waiting: bank unavailable");
			route.setNextRunMillis(now + route.intervalMillis());
			dirty = true;
			return;
		}
		// The destination's bank pays the source's bank before any goods move, so a failed payment
		// moves nothing.
		StormEconomyBridge.BridgeResult paid = integrations.stormEconomy().bankTransferToBank(
			destination.bankName(),
			source.bankName(),
			route.priceMinor(),
			"villagepolitics:trade:" + route.id()
		);
		if (!paid.success()) {
			route.setLastResult("waiting: " + paid.message());
			route.setNextRunMillis(now + route.intervalMillis());
			dirty = true;
			return;
		}
		boolean moved = integrations.villageGrowth().transferVillageResources(
			source.id(),
			destination.id(),
			route.materialGroup(),
			route.amount(),
			"villagepolitics:trade:" + route.id()
		);
		if (!moved) {
			// The refund reverses the payment direction; its result is recorded in the route's
			// last result text.
			StormEconomyBridge.BridgeResult refunded = integrations.stormEconomy().bankTransferToBank(
				source.bankName(),
				destination.bankName(),
				route.priceMinor(),
				"villagepolitics:trade-refund:" + route.id()
			);
			route.setLastResult(refunded.success()
				? "waiting: resource transfer failed and payment was refunded"
				: "waiting: resource transfer failed and refund failed: " + refunded.message());
		} else {
			route.setLastResult("completed " + route.amount() + " " + route.materialGroup());
			notifyVillage(source.id(), "Trade sent " + route.amount() + " " + route.materialGroup() + " to " + destination.name() + ".");
			notifyVillage(destination.id(), "Trade received " + route.amount() + " " + route.materialGroup() + " from " + source.name() + ".");
		}
		// Both mirrors are refreshed whether goods moved or not, since a payment and possibly a
		// refund touched both banks.
		integrations.stormEconomy().bankBalance(source.bankName()).ifPresent(source::setTreasuryMinor);
		integrations.stormEconomy().bankBalance(destination.bankName()).ifPresent(destination::setTreasuryMinor);
		route.setNextRunMillis(now + route.intervalMillis());
		dirty = true;
	}

	/**
	 * Only blocks whose material key ends in "_bed" count, head halves are skipped so each bed is
	 * counted once from its other half, and the set drops repeated positions.
	 */
	private List<BedRoom> bedRooms(PoliticsVillageState village) {
		List<BedRoom> beds = new ArrayList<>();
		LinkedHashSet<BlockPos> seen = new LinkedHashSet<>();
		for (RememberedBlock block : villageMemory.rememberedBlocks(village.id()).values()) {
			if (!block.materialKey().toLowerCase(Locale.ROOT).endsWith("_bed")) {
				continue;
			}
			if (block.blockData().contains("part=head")) {
				continue;
			}
			if (!seen.add(block.position())) {
				continue;
			}
			beds.add(new BedRoom(roomId(block.position()), bedBounds(block)));
		}
		return beds;
	}

	/**
	 * Requires a non-empty list; the bounds grow to the union of every bed box.
	 */
	private StormHotelsBridge.Cuboid hotelBounds(List<BedRoom> beds) {
		String worldName = beds.getFirst().bounds().worldName();
		int minX = beds.getFirst().bounds().minX();
		int minY = beds.getFirst().bounds().minY();
		int minZ = beds.getFirst().bounds().minZ();
		int maxX = beds.getFirst().bounds().maxX();
		int maxY = beds.getFirst().bounds().maxY();
		int maxZ = beds.getFirst().bounds().maxZ();
		for (BedRoom bed : beds) {
			worldName = bed.bounds().worldName();
			minX = Math.min(minX, bed.bounds().minX());
			minY = Math.min(minY, bed.bounds().minY());
			minZ = Math.min(minZ, bed.bounds().minZ());
			maxX = Math.max(maxX, bed.bounds().maxX());
			maxY = Math.max(maxY, bed.bounds().maxY());
			maxZ = Math.max(maxZ, bed.bounds().maxZ());
		}
		return new StormHotelsBridge.Cuboid(worldName, minX, minY, minZ, maxX, maxY, maxZ);
	}

	/**
	 * The head is one block from the stored position in the facing direction; a foot at x 10, y
	 * 64, z 5 facing north gives x 10 to 10, y 64, z 4 to 5, and with no facing the box is a
	 * single block.
	 */
	private StormHotelsBridge.Cuboid bedBounds(RememberedBlock block) {
		BlockPos position = block.position();
		int headX = position.x();
		int headZ = position.z();
		String blockData = block.blockData().toLowerCase(Locale.ROOT);
		if (blockData.contains("facing=east")) {
			headX += 1;
		} else if (blockData.contains("facing=west")) {
			headX -= 1;
		} else if (blockData.contains("facing=south")) {
			headZ += 1;
		} else if (blockData.contains("facing=north")) {
			headZ -= 1;
		}
		return new StormHotelsBridge.Cuboid(
			position.worldName(),
			Math.min(position.x(), headX),
			position.y(),
			Math.min(position.z(), headZ),
			Math.max(position.x(), headX),
			position.y(),
			Math.max(position.z(), headZ)
		);
	}

	/**
	 * Recipients are online players who meet the voter reputation minimum or stand inside the
	 * village; only recipients count toward the per-village cap, so a cap of 0 messages nobody.
	 */
	private void notifyVillage(String villageId, String message) {
		if (!plugin.settings().notifications().enabled()) {
			return;
		}
		int notified = 0;
		for (Player player : Bukkit.getOnlinePlayers()) {
			if (notified >= plugin.settings().notifications().maxPlayersPerVillage()) {
				return;
			}
			boolean knownVoter = reputationScore(player.getUniqueId(), villageId) >= plugin.settings().mayors().voterMinReputation();
			// currentVillage goes through village(), which syncs villages for each online player
			// checked.
			boolean current = currentVillage(player).map(village -> village.id().equals(villageId)).orElse(false);
			if (!knownVoter && !current) {
				continue;
			}
			player.sendMessage(Component.text("[VillagePolitics] " + message, NamedTextColor.GOLD));
			if (plugin.settings().notifications().sound()) {
				// Plays a note-block ping at volume 0.45 and pitch 1.25 for each recipient when
				// sound is enabled.
				player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.45f, 1.25f);
			}
			notified++;
		}
	}

	private static String roomId(BlockPos position) {
		// Uses the position's hashCode written unsigned in base 36, so a hash of 100 gives
		// "bed-2s"; positions with equal hashes get the same id.
		return "bed-" + Integer.toUnsignedString(position.hashCode(), 36);
	}

	private static String compactId(String raw, int maxLength) {
		// Null becomes "village"; runs of characters outside a-z, 0-9, underscore and hyphen
		// become single hyphens, so "  Riverside Town #2 " turns into "-riverside-town-2-" before
		// trimming.
		String normalized = raw == null ? "village" : raw.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]+", "-").replaceAll("-+", "-");
		String trimmed = normalized.replaceAll("^-+", "").replaceAll("-+$", "");
		String safe = trimmed.isBlank() ? "village" : trimmed;
		// Edge hyphens are trimmed, a blank result falls back to "village", and the value is cut
		// to maxLength characters.
		return safe.length() <= maxLength ? safe : safe.substring(0, maxLength);
	}

	/**
	 * Adds state for each memory village not yet tracked, with hotel defaults from settings,
	 * refreshes location and pause data on all of them, and runs the bank setup each time;
	 * villages missing from memory are not removed.
	 */
	private void syncVillages() {
		long now = System.currentTimeMillis();
		for (VillageRecord record : villageMemory.villages()) {
			PoliticsVillageState existing = data.villages().get(record.id());
			PoliticsVillageState state;
			if (existing == null) {
				state = new PoliticsVillageState(
					record.id(),
					record.name(),
					record.worldName(),
					record.centerX(),
					record.centerY(),
					record.centerZ(),
					record.radius(),
					record.verticalRadius(),
					now
				);
				data.villages().put(record.id(), state);
				state.setBedRentMinor(plugin.settings().hotels().defaultRentMinor());
				state.setBedLeaseMinor(plugin.settings().hotels().defaultLeaseMinor());
				state.setBedStayMillis(plugin.settings().hotels().stayMillis());
				state.setBedLeaseMillis(plugin.settings().hotels().leaseMillis());
				dirty = true;
			} else {
				state = existing;
				// Compared before refreshLocation overwrites the fields; otherwise a change would
				// never be seen and the data would not be marked dirty.
				if (memoryStateChanged(state, record)) {
					dirty = true;
				}
			}
			state.refreshLocation(
				record.name(),
				record.worldName(),
				record.centerX(),
				record.centerY(),
				record.centerZ(),
				record.radius(),
				record.verticalRadius(),
				record.paused(),
				now
			);
			ensureVillageBank(state);
		}
	}

	private static boolean memoryStateChanged(PoliticsVillageState state, VillageRecord record) {
		return !state.name().equals(record.name())
			|| !state.worldName().equals(record.worldName())
			|| state.centerX() != record.centerX()
			|| state.centerY() != record.centerY()
			|| state.centerZ() != record.centerZ()
			|| state.radius() != record.radius()
			|| state.verticalRadius() != record.verticalRadius()
			|| state.memoryPaused() != record.paused();
	}

	/**
	 * Each unordered pair is visited once because the inner index starts after the outer one; only
	 * pairs in the same world, within the known distance and with no stored relationship are
	 * created.
	 */
	private void createDefaultRelationships() {
		List<PoliticsVillageState> villages = new ArrayList<>(data.villages().values());
		for (int firstIndex = 0; firstIndex < villages.size(); firstIndex++) {
			PoliticsVillageState first = villages.get(firstIndex);
			for (int secondIndex = firstIndex + 1; secondIndex < villages.size(); secondIndex++) {
				PoliticsVillageState second = villages.get(secondIndex);
				if (!first.worldName().equals(second.worldName())) {
					continue;
				}
				if (horizontalDistanceSquared(first, second) > squared(plugin.settings().relationships().maxKnownDistanceBlocks())) {
					continue;
				}
				String key = VillageRelationship.key(first.id(), second.id());
				if (data.relationships().containsKey(key)) {
					continue;
				}
				// Example with a known distance of 500 and a tense distance of 100: centres 80
				// apart start at most at the TENSE default, 300 apart at the default score, and
				// 600 apart get no relationship.
				int score = horizontalDistanceSquared(first, second) <= squared(plugin.settings().relationships().nearbyTenseDistanceBlocks())
					? Math.min(plugin.settings().relationships().defaultScore(), RelationshipTier.TENSE.defaultScore())
					: plugin.settings().relationships().defaultScore();
				data.relationships().put(key, new VillageRelationship(
					first.id(),
					second.id(),
					score,
					System.currentTimeMillis(),
					"discovered"
				));
				dirty = true;
			}
		}
	}

	/**
	 * finishEvent changes the status without removing entries, so the map can be iterated
	 * directly; finished events stay in the map.
	 */
	private void expireEvents(long now) {
		for (PoliticsEvent event : data.events().values()) {
			if (event.expired(now)) {
				finishEvent(event, PoliticsEventStatus.EXPIRED);
			}
		}
	}

	/**
	 * At most one event per village per pass; the active count is checked again before each
	 * village because startEvent adds entries as the loop runs.
	 */
	private void generateEvents() {
		long activeCount = data.events().values().stream().filter(PoliticsEvent::active).count();
		if (activeCount >= plugin.settings().events().maxActiveEvents()) {
			return;
		}
		for (PoliticsVillageState village : data.villages().values()) {
			if (data.events().values().stream().filter(PoliticsEvent::active).count() >= plugin.settings().events().maxActiveEvents()) {
				return;
			}
			chooseEventType(village).ifPresent(type -> startEvent(type, village.id(), relatedVillageForEvent(village, type), false));
		}
	}

	/**
	 * Types are tried in fixed priority: shortages, damage or unrest, weak security or high
	 * wariness, rivalry, then prosperity; the cooldown filter applies only to the chosen type.
	 */
	private Optional<PoliticsEventType> chooseEventType(PoliticsVillageState village) {
		long now = System.currentTimeMillis();
		if (village.paused() || village.memoryPaused() || hasActiveEvent(village.id())) {
			return Optional.empty();
		}
		Optional<PoliticsEventType> candidate;
		if (!villageMemory.shortages(village.id()).isEmpty()) {
			candidate = Optional.of(PoliticsEventType.SUPPLY_DRIVE);
		} else if (villageMemory.damagedBlockCount(village.id()) > 10 || village.unrest() > 50) {
			candidate = Optional.of(PoliticsEventType.SABOTAGE_INVESTIGATION);
		} else if (village.security() < 35 || village.wariness() > 60) {
			candidate = Optional.of(PoliticsEventType.DEFENSE_ALERT);
		} else if (rivalRelationship(village.id()).isPresent()) {
			candidate = Optional.of(PoliticsEventType.PEACE_TALKS);
		} else if (village.wealth() > 65 && village.unrest() < 20) {
			candidate = Optional.of(PoliticsEventType.FESTIVAL);
		} else {
			candidate = Optional.empty();
		}
		// A type that is cooling down yields empty without falling back, so a village with
		// shortages gets no festival while SUPPLY_DRIVE is on cooldown.
		return candidate.filter(type -> village.eventCooldowns().getOrDefault(type, 0L) <= now);
	}

	/**
	 * Only peace talks and border disputes link a second village, taken from the rival
	 * relationship; other types get an empty link.
	 */
	private String relatedVillageForEvent(PoliticsVillageState village, PoliticsEventType type) {
		if (type != PoliticsEventType.PEACE_TALKS && type != PoliticsEventType.BORDER_DISPUTE) {
			return "";
		}
		return rivalRelationship(village.id())
			.map(relationship -> relationship.firstVillageId().equals(village.id()) ? relationship.secondVillageId() : relationship.firstVillageId())
			.orElse("");
	}

	/**
	 * Returns the first relationship involving the village whose score maps to the RIVAL or WAR
	 * tier, in map iteration order.
	 */
	private Optional<VillageRelationship> rivalRelationship(String villageId) {
		return data.relationships().values().stream()
			.filter(relationship -> relationship.firstVillageId().equals(villageId) || relationship.secondVillageId().equals(villageId))
			.filter(relationship -> RelationshipTier.fromScore(relationship.score()) == RelationshipTier.RIVAL
				|| RelationshipTier.fromScore(relationship.score()) == RelationshipTier.WAR)
			.findFirst();
	}

	private boolean hasActiveEvent(String villageId) {
		return data.events().values().stream()
			.anyMatch(event -> event.active()
				&& (event.villageId().equals(villageId) || event.otherVillageId().equals(villageId)));
	}

	/**
	 * Creates and stores a zero-score entry under the player-village key when none exists; callers
	 * that change it set dirty themselves.
	 */
	private PlayerVillageReputation reputationState(UUID playerId, String playerName, String villageId, long now) {
		return data.reputations().computeIfAbsent(
			PlayerVillageReputation.key(playerId, villageId),
			ignored -> new PlayerVillageReputation(playerId, playerName, villageId, 0, now, "")
		);
	}

	/**
	 * Once the action has been used at least the threshold number of times, the amount keeps (100
	 * - percent) percent with its sign and magnitude at least 1; with 40 percent, 10 becomes 6, 1
	 * becomes 1 and -3 becomes -1.
	 */
	private int applyDiminishingReturns(PlayerVillageReputation reputation, PoliticsAction action, int amount) {
		int count = reputation.recentActionCounts().getOrDefault(action, 0);
		if (plugin.settings().reputation().diminishAfterActions() <= 0 || count < plugin.settings().reputation().diminishAfterActions()) {
			return amount;
		}
		int percent = 100 - plugin.settings().reputation().diminishPercent();
		int scaled = amount * percent / 100;
		if (amount > 0) {
			return Math.max(1, scaled);
		}
		return Math.min(-1, scaled);
	}

	/**
	 * Rounds half up and keeps any nonzero amount at magnitude 1 or more: 5 times 0.5 is 2.5,
	 * which rounds to 3, while -5 times 0.5 rounds to -2.
	 */
	private static int scaleAmount(int amount, double multiplier) {
		if (multiplier == 1.0D) {
			return amount;
		}
		int scaled = (int) Math.round(amount * multiplier);
		if (amount > 0) {
			return Math.max(1, scaled);
		}
		if (amount < 0) {
			return Math.min(-1, scaled);
		}
		return 0;
	}

	/**
	 * A gain of 6 adds 3 influence, 2 security (6 for DEFENSE), removes 2 unrest and 1 wariness,
	 * and adds 3 wealth for SUPPLY or QUEST.
	 */
	private void updateVillageStats(PoliticsVillageState village, PoliticsAction action, int amount) {
		if (amount > 0) {
			village.setInfluence(village.influence() + Math.max(1, amount / 2));
			village.setSecurity(village.security() + (action == PoliticsAction.DEFENSE ? amount : Math.max(1, amount / 3)));
			village.setUnrest(village.unrest() - Math.max(1, amount / 3));
			village.setWariness(village.wariness() - Math.max(1, amount / 4));
			if (action == PoliticsAction.SUPPLY || action == PoliticsAction.QUEST) {
				village.setWealth(village.wealth() + Math.max(1, amount / 2));
			}
			return;
		}
		// A loss of 4 removes 1 influence and 2 security, adds 2 unrest and 2 wariness, and takes
		// 1 wealth for THEFT or BLOCK_DAMAGE.
		int damage = Math.abs(amount);
		village.setInfluence(village.influence() - Math.max(1, damage / 3));
		village.setSecurity(village.security() - Math.max(1, damage / 2));
		village.setUnrest(village.unrest() + Math.max(1, damage / 2));
		village.setWariness(village.wariness() + Math.max(1, damage / 2));
		if (action == PoliticsAction.THEFT || action == PoliticsAction.BLOCK_DAMAGE) {
			village.setWealth(village.wealth() - Math.max(1, damage / 3));
		}
	}

	/**
	 * Every active event that involves this village as main or linked village and whose type
	 * tracks this action gets progress, and completes when progress reaches its target.
	 */
	private void creditMatchingEvents(Player player, PoliticsVillageState village, PoliticsAction action, double amount) {
		for (PoliticsEvent event : data.events().values()) {
			if (!event.active() || event.type().progressAction() != action) {
				continue;
			}
			if (!event.villageId().equals(village.id()) && !event.otherVillageId().equals(village.id())) {
				continue;
			}
			event.addProgress(amount);
			integrations.stormQuests().credit(player, event, amount);
			if (event.progress() >= event.target()) {
				finishEvent(event, PoliticsEventStatus.COMPLETED);
			}
		}
	}

	/**
	 * Alignment and block ledger entries are recorded for every action; gains award MMO progress
	 * and defense accolades, while losses fine the player when the economy is enabled.
	 */
	private void runActionIntegrations(Player player, PoliticsVillageState village, PoliticsAction action, int amount, String description) {
		integrations.alignments().record(player, action, village, description);
		if (amount > 0) {
			integrations.stormMmo().award(player, action, amount);
			if (action == PoliticsAction.DEFENSE) {
				integrations.accolades().announceVillageDefense(player, village);
			}
		} else {
			if (plugin.settings().economy().enabled()) {
				// The fine is 100 minor units per reputation point lost, capped by the maximum
				// fine: -7 gives 700 unless the cap is lower.
				integrations.stormEconomy().fine(
					player.getUniqueId(),
					Math.min(plugin.settings().economy().maxFineMinor(), Math.abs((long) amount) * 100L),
					"villagepolitics:" + action.key()
				);
			}
		}
		integrations.blockLedger().record(player, player.getLocation(), action, "VillagePolitics " + action.key() + ": " + description);
	}

	/**
	 * Gains other than ADMIN share a percentage with party members in range, at least 1 point
	 * each: 7 points at 30 percent gives 2.
	 */
	private void sharePositiveReputation(Player player, PoliticsVillageState village, PoliticsAction action, int amount, String description) {
		if (amount <= 0 || action == PoliticsAction.ADMIN || plugin.settings().reputation().partySharePercent() <= 0) {
			return;
		}
		int sharedAmount = Math.max(1, amount * plugin.settings().reputation().partySharePercent() / 100);
		for (UUID targetId : integrations.stormParty().shareTargets(player.getUniqueId(), plugin.settings().reputation().partyShareRangeBlocks())) {
			// The acting player, targets blocked by the teamwork integration and offline players
			// are skipped.
			if (targetId.equals(player.getUniqueId()) || integrations.teamwork().conflictBlocked(player.getUniqueId(), targetId)) {
				continue;
			}
			Player target = Bukkit.getPlayer(targetId);
			if (target == null) {
				continue;
			}
			// Shared points skip cooldowns, multipliers, village stats and change events, but
			// still count toward that member's diminishing-returns tally.
			PlayerVillageReputation reputation = reputationState(target.getUniqueId(), target.getName(), village.id(), System.currentTimeMillis());
			reputation.setScore(plugin.settings().reputation().clampScore(reputation.score() + sharedAmount));
			reputation.setUpdatedMillis(System.currentTimeMillis());
			reputation.setLastReason("Party share: " + description);
			reputation.recentActionCounts().put(action, reputation.recentActionCounts().getOrDefault(action, 0) + 1);
			dirty = true;
		}
	}

	/**
	 * Sets the new status, lifts any growth pause, rewards only on COMPLETED, removes a generated
	 * quest, then fires the end event carrying the previous status.
	 */
	private void finishEvent(PoliticsEvent event, PoliticsEventStatus status) {
		PoliticsEventStatus previous = event.status();
		event.setStatus(status);
		if (growthPauseEvent(event.type()) && plugin.settings().events().pauseGrowthDuringDefense()) {
			integrations.villageGrowth().pause(event.villageId(), false);
		}
		if (status == PoliticsEventStatus.COMPLETED) {
			rewardEvent(event);
		}
		if (!event.generatedQuestId().isBlank()) {
			integrations.stormQuests().remove(event);
		}
		dirty = true;
		Bukkit.getPluginManager().callEvent(new VillagePoliticsEventEndEvent(event.view(), previous));
	}

	/**
	 * Only the event's main village is rewarded: fixed stat changes plus a bank credit of the
	 * smaller of 1000 and the maximum reward when the economy is enabled.
	 */
	private void rewardEvent(PoliticsEvent event) {
		PoliticsVillageState village = data.villages().get(event.villageId());
		if (village == null) {
			return;
		}
		village.setInfluence(village.influence() + 4);
		village.setSecurity(village.security() + 4);
		village.setUnrest(village.unrest() - 6);
		village.setWariness(village.wariness() - 4);
		if (plugin.settings().economy().enabled()) {
			creditVillageBank(village, Math.min(plugin.settings().economy().maxRewardMinor(), 1000L), "villagepolitics:event-reward:" + event.id());
		}
	}

	private static boolean growthPauseEvent(PoliticsEventType type) {
		// These two types pause village growth while running and resume it when they end.
		return type == PoliticsEventType.DEFENSE_ALERT || type == PoliticsEventType.BORDER_DISPUTE;
	}

	private static long horizontalDistanceSquared(PoliticsVillageState first, PoliticsVillageState second) {
		// Widening to long before subtracting keeps distant coordinates from overflowing int when
		// squared.
		long dx = (long) first.centerX() - second.centerX();
		long dz = (long) first.centerZ() - second.centerZ();
		return dx * dx + dz * dz;
	}

	private static long squared(int value) {
		// Squared as a long so large configured distances compare correctly against the squared
		// centre distances.
		return (long) value * value;
	}

	public Optional<PoliticsVillageView> villageAt(Location location) {
		// Looks up by location instead of by player; village() does the syncing and locking.
		return villageMemory.currentVillage(location).flatMap(record -> village(record.id()));
	}

	/**
	 * Pairs a stable room id with the bed's box for the hotel room upsert.
	 */
	private record BedRoom(String roomId, StormHotelsBridge.Cuboid bounds) {
	}
}
