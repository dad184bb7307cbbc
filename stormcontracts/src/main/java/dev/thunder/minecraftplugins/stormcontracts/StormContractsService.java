/*
 * Runs the contract board: players and system callers post contracts, players track them, progress
 * is credited, claims are submitted, reviewed and paid, and escrow goes back on cancel, expiry or
 * removal. All state lives in one in-memory StormContractsData object that is loaded from and
 * saved to the configured storage, and most state-changing methods save at their end. Money moves
 * through the economy plugin's API, which is looked up by reflection on each use. Reward items,
 * deliveries and refunds travel as encoded payload strings into a per-owner claim box. A contract
 * goes from ACTIVE to PENDING_REVIEW on submit, then to COMPLETED through payout, or back to
 * ACTIVE on reject, with CANCELLED, EXPIRED, REFUNDED, PAUSED and REMOVED on the other paths.
 * Every change is audited and, when enabled, raised as a Bukkit event.
 */
package dev.thunder.minecraftplugins.stormcontracts;

import dev.thunder.minecraftplugins.stormcontracts.event.StormContractAuditEvent;
import dev.thunder.minecraftplugins.stormcontracts.event.StormContractCancelEvent;
import dev.thunder.minecraftplugins.stormcontracts.event.StormContractClaimBoxEvent;
import dev.thunder.minecraftplugins.stormcontracts.event.StormContractClaimEvent;
import dev.thunder.minecraftplugins.stormcontracts.event.StormContractExpireEvent;
import dev.thunder.minecraftplugins.stormcontracts.event.StormContractPayoutEvent;
import dev.thunder.minecraftplugins.stormcontracts.event.StormContractPostEvent;
import dev.thunder.minecraftplugins.stormcontracts.event.StormContractProgressEvent;
import dev.thunder.minecraftplugins.stormcontracts.event.StormContractRefundEvent;
import dev.thunder.minecraftplugins.stormcontracts.event.StormContractReviewEvent;
import dev.thunder.minecraftplugins.stormcontracts.event.StormContractTrackEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class StormContractsService implements StormContractsApi {
    private final StormContractsPlugin plugin;
    /**
     * Replaced together with storage by updateSettings, so every method reads the configuration
     * that is current at call time.
     */
    private StormContractsSettings settings;
    private StormContractsStorage storage;
    /**
     * The single store for contracts, progress, claims, claim box entries and audits. load()
     * replaces the whole object, so any reference taken from data() before a load points at the
     * old state.
     */
    private StormContractsData data = new StormContractsData();

    public StormContractsService(
            StormContractsPlugin plugin,
            StormContractsSettings settings,
            StormContractsStorage storage
    ) { this.plugin = plugin; this.settings = settings; this.storage = storage; }

    /**
     * Only swaps the references. Nothing is reloaded or saved here, so the in-memory data reaches
     * the new storage only on the next save().
     */
    public void updateSettings(StormContractsSettings newSettings, StormContractsStorage newStorage) {
        this.settings = newSettings; this.storage = newStorage;
    }
    /**
     * Replaces all in-memory state with what storage returns, so any change not yet saved is lost.
     */
    public void load() { data = storage.load(); }
    /**
     * Writes the whole data object. Every internal call to save() ignores the returned boolean.
     */
    public boolean save() { return storage.save(data); }
    public boolean backup() { return storage.backup(data); }
    public StormContractsData data() { return data; }

    /**
     * Builds the listing, validates it and withdraws the money reward into escrow before storing
     * it, so a failed check or a failed withdrawal leaves nothing posted. This method only encodes
     * the given reward stacks; it does not remove them from the creator's inventory.
     */
    public OperationResult postContract(
            Player creator,
            String title,
            String description,
            ReviewMode reviewMode,
            long rewardMoneyMinor,
            List<ContractObjective> objectives,
            List<ItemStack> rewardItems,
            long expiryMillis
    ) {
        if (!settings.enabled()) return OperationResult.failure("StormContracts is disabled.");
        // The limit counts the creator's contracts that are ACTIVE or PENDING_REVIEW. Paused,
        // expired and finished contracts do not count.
        if (activeCreatedBy(creator.getUniqueId()).size() >= settings.contracts().maxActivePerCreator()) {
            return OperationResult.failure("You have too many active contracts.");
        }
        long now = System.currentTimeMillis();
        // The id is derived from the title, or from the creator name and time, and is made unique
        // against the stored contracts.
        String id = uniqueContractId(creator.getName(), title, now);
        ContractListing listing = new ContractListing(id, creator.getUniqueId(), creator.getName(), title);
        listing.setDescription(description); listing.setReviewMode(reviewMode);
        listing.setRewardMoneyMinor(rewardMoneyMinor); listing.setCreatedMillis(now);
        // Clamps the requested expiry to at least 1 ms and at most the configured maximum, then
        // adds it to now. For example, with a maximum of 604800000, a request of 0 gives now + 1
        // and a request of 1000000000 gives now + 604800000.
        listing.setExpiresMillis(now + Math.min(Math.max(1L, expiryMillis), settings.contracts().maxExpiryMillis()));
        listing.objectives().addAll(objectives);
        for (ItemStack rewardItem : rewardItems) {
            // A stack whose encoding comes back blank is skipped rather than failing the post.
            String payload = ItemStackCodec.encode(rewardItem, plugin.getLogger());
            if (!payload.isBlank()) listing.rewardItemPayloads().add(payload);
        }
        // Validation runs on the fully built listing so it can check objectives, payloads and
        // expiry together. Only the first issue is shown to the player.
        List<String> issues = StormContractsValidation.validateListing(listing, settings);
        if (!issues.isEmpty()) return OperationResult.failure(issues.getFirst());
        // Escrow is taken last, after every check that has no side effects. A reward of zero skips
        // the economy entirely.
        if (rewardMoneyMinor > 0) {
            Optional<EconomyBridge> economy = stormEconomy();
            if (economy.isEmpty()) return OperationResult.failure("StormEconomy is not ready.");
            // The creator is both the source of the money and the actor. The reason string carries
            // the contract id.
            EconomyCallResult result = economy.orElseThrow().withdraw(
                    creator.getUniqueId(), rewardMoneyMinor, creator.getUniqueId(), "stormcontracts:escrow:" + id);
            if (!result.success()) return OperationResult.failure(result.message());
        }
        // The listing is stored only after escrow succeeded. The audit, the event and the save
        // follow in that order.
        data.contracts().put(listing.id(), listing);
        audit(creator, "post", listing.id(), "Posted contract '" + listing.title() + "'.");
        emit(new StormContractPostEvent(listing)); save();
        return OperationResult.success("Posted contract " + listing.id() + ".");
    }

    /**
     * Posts a bounty on another player. It gets one generated objective and AUTO review, so the
     * fulfiller is paid as soon as the claim is submitted. The economy must be ready for every
     * bounty post, and the reward is withdrawn regardless of its size.
     */
    public PlayerBountyPostResult postPlayerBounty(
            Player creator,
            PlayerBountyMode mode,
            UUID targetId,
            String targetName,
            long rewardMoneyMinor,
            String reason
    ) {
        if (!settings.enabled()) return PlayerBountyPostResult.failure("StormContracts is disabled.");
        // Mode-specific rules run first, with the result of stormCourtsReady() passed in. Any
        // issue stops the post before anything changes.
        Optional<String> ruleIssue = PlayerBountyRules.validatePost(
                mode, settings, stormCourtsReady(), creator.getUniqueId(), targetId);
        if (ruleIssue.isPresent()) return PlayerBountyPostResult.failure(ruleIssue.orElseThrow());
        if (activeCreatedBy(creator.getUniqueId()).size() >= settings.contracts().maxActivePerCreator()) {
            return PlayerBountyPostResult.failure("You have too many active contracts.");
        }
        long now = System.currentTimeMillis();
        // A null or blank name falls back to the target's UUID string, so the title and
        // description always have a name to show.
        String displayName = targetName == null || targetName.isBlank() ? targetId.toString() : targetName.trim();
        String title = playerBountyTitle(mode, displayName, targetId);
        ContractListing listing = new ContractListing(
                uniqueContractId(creator.getName(), title, now), creator.getUniqueId(), creator.getName(), title);
        listing.setDescription(playerBountyDescription(mode, displayName, rewardMoneyMinor, reason));
        listing.setReviewMode(ReviewMode.AUTO); listing.setRewardMoneyMinor(rewardMoneyMinor);
        // Bounties take no expiry from the caller. The configured default is clamped to at least 1
        // ms and at most the maximum, then added to now.
        listing.setCreatedMillis(now); listing.setExpiresMillis(now + Math.min(
                Math.max(1L, settings.contracts().defaultExpiryMillis()),
                settings.contracts().maxExpiryMillis()));
        // The objective id is the mode key plus the first 8 characters of the target UUID. The
        // target holds the full UUID string, the same form creditPlayerKill passes to credit(). An
        // amount of 1 means a single qualifying event completes it.
        listing.objectives().add(new ContractObjective(
                mode.key() + "_" + targetId.toString().substring(0, 8), mode.objectiveType(), targetId.toString(), 1.0D));
        List<String> issues = StormContractsValidation.validateListing(listing, settings);
        if (!issues.isEmpty()) return PlayerBountyPostResult.failure(issues.getFirst());

        // The withdrawal happens only after validation, so a rejected bounty costs the creator
        // nothing.
        Optional<EconomyBridge> economy = stormEconomy();
        if (economy.isEmpty()) return PlayerBountyPostResult.failure("StormEconomy is not ready.");
        EconomyCallResult result = economy.orElseThrow().withdraw(
                creator.getUniqueId(), rewardMoneyMinor, creator.getUniqueId(), "stormcontracts:escrow:" + listing.id());
        if (!result.success()) return PlayerBountyPostResult.failure(result.message());
        data.contracts().put(listing.id(), listing);
        audit(creator, "post-bounty", listing.id(), "Posted " + mode.key() + " bounty for " + displayName + ".");
        emit(new StormContractPostEvent(listing)); save();
        return PlayerBountyPostResult.success(
                "Posted " + mode.displayName().toLowerCase(Locale.ROOT) + " " + listing.id() + ".",
                listing.id(), mode, targetId, displayName, rewardMoneyMinor);
    }

    /**
     * The raw id is normalized before lookup, matching how uniqueContractId builds keys from
     * normalizeId.
     */
    @Override public Optional<ContractListing> contract(String contractId) {
        return Optional.ofNullable(data.contracts().get(StormContractsValidation.normalizeId(contractId)));
    }
    /**
     * Sorted newest first by creation time. Stream.toList gives an unmodifiable list.
     */
    @Override public Collection<ContractListing> activeContracts() {
        return data.contracts().values().stream()
                .filter(ContractListing::active)
                .sorted(Comparator.comparing(ContractListing::createdMillis).reversed()).toList();
    }
    public Collection<ContractListing> contracts() {
        return data.contracts().values().stream()
                .sorted(Comparator.comparing(ContractListing::createdMillis).reversed()).toList();
    }
    /**
     * Wraps each of the player's progress entries, oldest tracked first, with
     * ContractProgressSnapshot.fromProgress.
     */
    @Override public List<ContractProgressSnapshot> trackedContracts(UUID playerId) {
        return progressFor(playerId).stream().map(ContractProgressSnapshot::fromProgress).toList();
    }
    /**
     * The map key is built from the contract id exactly as passed.
     */
    @Override public Optional<ContractProgressSnapshot> progress(UUID playerId, String contractId) {
        return Optional.ofNullable(data.progress().get(ContractProgress.key(playerId, contractId)))
                .map(ContractProgressSnapshot::fromProgress);
    }
    /**
     * Returns the stored object itself, so the caller's changes land in data and are written on
     * the next save.
     */
    public Optional<ContractProgress> mutableProgress(UUID playerId, String contractId) {
        return Optional.ofNullable(data.progress().get(ContractProgress.key(playerId, contractId)));
    }
    @Override public Optional<ContractClaim> claim(UUID claimId) { return Optional.ofNullable(data.claims().get(claimId)); }
    /**
     * Filters the whole claim box list on every call. Entries are sorted oldest first, which is
     * the order withdrawClaimBox hands them out in.
     */
    @Override public List<ClaimBoxEntry> claimBox(UUID ownerId) {
        return data.claimBox().stream().filter(entry -> entry.ownerId().equals(ownerId))
                .sorted(Comparator.comparing(ClaimBoxEntry::createdMillis)).toList();
    }

    /**
     * Posts a contract for a non-player source. There is no per-creator limit, no reward items and
     * no withdrawal, and the listing is flagged as a system contract so refund() never deposits
     * money for it. Failures are logged and reported only as an empty Optional.
     */
    @Override public Optional<String> postSystemContract(
            UUID creatorId,
            String creatorName,
            String title,
            String description,
            ReviewMode reviewMode,
            long rewardMoneyMinor,
            List<ContractObjective> objectives,
            long expiryMillis
    ) {
        if (!settings.enabled() || creatorId == null) return Optional.empty();
        long now = System.currentTimeMillis();
        // A null or blank creator name becomes "system". That name is used in the id, the listing
        // and the audit record.
        String safeCreatorName = creatorName == null || creatorName.isBlank() ? "system" : creatorName.trim();
        String id = uniqueContractId(safeCreatorName, title, now);
        ContractListing listing = new ContractListing(id, creatorId, safeCreatorName, title);
        listing.setDescription(description); listing.setReviewMode(reviewMode);
        listing.setRewardMoneyMinor(rewardMoneyMinor); listing.setCreatedMillis(now); listing.setSystem(true);
        listing.setExpiresMillis(now + Math.min(Math.max(1L, expiryMillis), settings.contracts().maxExpiryMillis()));
        // Null objectives become an empty list, and validation decides whether that is allowed.
        listing.objectives().addAll(objectives == null ? List.of() : objectives);
        List<String> issues = StormContractsValidation.validateListing(listing, settings);
        if (!issues.isEmpty()) { plugin.getLogger().warning("Could not post system contract '" + title + "': " + issues.getFirst()); return Optional.empty(); }

        data.contracts().put(listing.id(), listing);
        audit(creatorId, safeCreatorName, "system-post", listing.id(), "Posted system contract '" + listing.title() + "'.");
        emit(new StormContractPostEvent(listing)); save();
        return Optional.of(listing.id());
    }

    @Override public boolean track(Player player, String contractId) {
        return trackResult(player, contractId).success();
    }

    /**
     * Rejects missing or inactive contracts, the creator's own contracts, duplicates and players
     * over the tracking limit, in that order. New progress starts at 0 for every objective, so
     * credit() and complete() find an explicit entry for each one.
     */
    public OperationResult trackResult(Player player, String contractId) {
        ContractListing contract = data.contracts().get(StormContractsValidation.normalizeId(contractId));
        if (contract == null || !contract.active()) return OperationResult.failure("Contract not found.");
        if (contract.creatorId().equals(player.getUniqueId())) {
            return OperationResult.failure("You cannot fulfill your own contract.");
        }
        if (data.progress().containsKey(ContractProgress.key(player.getUniqueId(), contract.id()))) {
            return OperationResult.failure("You are already tracking that contract.");
        }
        // trackedContracts counts every progress entry the player has, including entries for
        // contracts that are no longer active.
        if (trackedContracts(player.getUniqueId()).size() >= settings.contracts().maxTrackedPerPlayer()) {
            return OperationResult.failure("You are tracking too many contracts.");
        }
        ContractProgress progress = new ContractProgress(player.getUniqueId(), contract.id(), System.currentTimeMillis());
        // Progress is keyed by objective id, so objectives are looked up by id and not by their
        // position in the list.
        for (ContractObjective objective : contract.objectives()) progress.progress().put(objective.id(), 0D);
        data.progress().put(progress.key(), progress);
        audit(player, "track", contract.id(), "Tracked contract."); emit(new StormContractTrackEvent(player.getUniqueId(), contract, true));
        save(); return OperationResult.success("Tracking contract " + contract.id() + ".");
    }

    /**
     * Removes the player's progress and decides whether its delivered items go back. They are
     * returned only while the contract is neither COMPLETED nor REMOVED and the player has no
     * pending claim on it. A pending claim holds its own copy of those payloads, which approve,
     * reject or refund later hands out, so returning them here as well would give them out twice.
     */
    @Override public boolean untrack(UUID playerId, String contractId) {
        ContractProgress removed = data.progress().remove(ContractProgress.key(playerId, contractId));
        if (removed == null) return false;
        ContractListing contract = data.contracts().get(removed.contractId());
        if (contract != null && contract.status() != ContractStatus.COMPLETED && contract.status() != ContractStatus.REMOVED
                && pendingClaim(contract.id()).filter(claim -> claim.fulfillerId().equals(playerId)).isEmpty()) {
            for (String payload : removed.deliveredItemPayloads()) {
                addClaimBox(playerId, ClaimBoxEntryType.REFUND_ITEM, "untrack:" + contract.id(), payload);
            }
        }
        // The event needs the listing, so it is skipped when the contract is gone. The audit and
        // the save still happen.
        if (contract != null) emit(new StormContractTrackEvent(playerId, contract, false));
        audit(playerId, "untrack", removed.contractId(), "Stopped tracking contract."); save(); return true;
    }

    /**
     * Adds the amount to every matching objective of every active contract the player tracks,
     * capped at each objective's goal. Contracts that became complete on this call and allow
     * auto-submit are collected, then submitted one by one after all progress has been credited
     * and saved.
     */
    @Override public boolean credit(Player player, ContractObjectiveType type, String target, double amount) {
        if (!settings.enabled() || amount <= 0D) return false;
        boolean changed = false;
        List<String> completedPlayerBounties = new ArrayList<>();
        for (ContractProgress progress : progressFor(player.getUniqueId())) {
            ContractListing contract = data.contracts().get(progress.contractId());
            if (contract == null || !contract.active()) continue;
            boolean contractChanged = false;
            for (ContractObjective objective : contract.objectives()) {
                if (!objective.matches(type, target)) continue;
                double previous = progress.progress().getOrDefault(objective.id(), 0D);
                // Example: with a goal of 5, previous 4 and amount 3, next is 5, so the excess is
                // dropped. Once previous is already 5, next equals previous and the objective is
                // skipped with no event.
                double next = Math.min(objective.amount(), previous + amount);
                if (Double.compare(previous, next) == 0) continue;
                progress.progress().put(objective.id(), next); changed = true;
                contractChanged = true;
                emit(new StormContractProgressEvent(player.getUniqueId(), contract, objective, previous, next));
            }
            // The && short-circuits, so complete() runs only for contracts whose progress changed
            // on this call and whose rules allow auto-submit.
            if (contractChanged && PlayerBountyRules.autoSubmitAllowed(contract, settings)
                    && complete(progress, contract)) {
                completedPlayerBounties.add(contract.id());
            }
        }
        if (changed) save();
        for (String contractId : completedPlayerBounties) {
            // submitResult repeats the active, tracking and completion checks and creates the
            // claim. A failure is only logged, and the credited progress stays.
            OperationResult result = submitResult(player, contractId);
            if (!result.success()) {
                plugin.getLogger().warning("Could not auto-submit completed StormContracts bounty "
                        + contractId + ": " + result.message());
            }
        }
        return changed;
    }

    /**
     * A kill counts as one KILL_PLAYER credit targeted at the victim's UUID string. It counts only
     * after PlayerBountyRules accepts the pair, given whether each side is a fake player from the
     * NPC integration.
     */
    public boolean creditPlayerKill(Player killer, Player victim) {
        if (killer == null || victim == null) return false;
        if (!PlayerBountyRules.validPlayerKillCredit(
                killer.getUniqueId(), victim.getUniqueId(), isNpcFakePlayer(killer), isNpcFakePlayer(victim))) {
            return false;
        }
        return credit(killer, ContractObjectiveType.KILL_PLAYER, victim.getUniqueId().toString(), 1D);
    }

    @Override public boolean submit(Player player, String contractId) { return submitResult(player, contractId).success(); }
    /**
     * Turns tracked progress into a claim. Delivery objectives are fulfilled first by taking items
     * from the inventory, and those items stay recorded as delivered on the progress even when a
     * later check fails, where untrack or a refund can return them.
     */
    public OperationResult submitResult(Player player, String contractId) {
        ContractListing contract = data.contracts().get(StormContractsValidation.normalizeId(contractId));
        if (contract == null || !contract.active()) return OperationResult.failure("Contract is not active.");
        ContractProgress progress = data.progress().get(ContractProgress.key(player.getUniqueId(), contract.id()));
        if (progress == null) return OperationResult.failure("You are not tracking that contract.");
        OperationResult deliveries = applyDeliveries(player, contract, progress);
        if (!deliveries.success()) return deliveries;
        if (!complete(progress, contract)) return OperationResult.failure("Contract objectives are not complete.");
        // hasClaim blocks a second claim on the same contract, even when another tracker has also
        // completed it.
        if (contract.hasClaim()) return OperationResult.failure("That contract already has a completion claim.");
        // For AUTO contracts with a money reward, the economy is checked before any claim is
        // created.
        if (contract.reviewMode() == ReviewMode.AUTO && contract.rewardMoneyMinor() > 0L && stormEconomy().isEmpty()) {
            return OperationResult.failure("StormEconomy is not ready.");
        }
        long now = System.currentTimeMillis();
        // Every claim starts as PENDING_REVIEW, including on AUTO contracts, and payout moves it
        // to PAID.
        ContractClaim claim = new ContractClaim(
                UUID.randomUUID(), contract.id(), player.getUniqueId(), player.getName(), ClaimStatus.PENDING_REVIEW);
        claim.setSubmittedMillis(now);
        // tick() pays the claim out once this deadline passes without a review. For example, with
        // a timeout of 86400000 ms and a submit at time T, payout happens on the first tick at or
        // after T + 86400000.
        claim.setReviewDeadlineMillis(now + settings.contracts().reviewTimeoutMillis());
        // The claim keeps its own list of delivered payloads. payout forwards that list to the
        // creator, and reject or a refund returns it to the fulfiller.
        claim.deliveredItemPayloads().addAll(progress.deliveredItemPayloads());
        data.claims().put(claim.id(), claim); contract.setReviewDeadlineMillis(claim.reviewDeadlineMillis());
        contract.setStatus(ContractStatus.PENDING_REVIEW);
        emit(new StormContractClaimEvent(contract, claim)); audit(player, "submit", contract.id(), "Submitted claim " + claim.id() + ".");
        // If the automatic payout fails, the claim stays pending with its deadline set, so tick()
        // retries it through the review timeout path. The save keeps that pending state.
        if (contract.reviewMode() == ReviewMode.AUTO) {
            OperationResult payoutResult = payout(contract, claim, null, "auto");
            if (!payoutResult.success()) {
                save(); return payoutResult;
            }
        }
        save();
        return OperationResult.success(contract.reviewMode() == ReviewMode.AUTO
                ? "Contract paid."
                : "Completion claim submitted for creator review.");
    }

    @Override public boolean cancel(Player creator, String contractId) { return cancelResult(creator, contractId).success(); }
    /**
     * Only the creator can cancel, and only an ACTIVE or PAUSED contract without a claim. refund()
     * returns the money and items and sets REFUNDED, and CANCELLED then overwrites that status
     * only when the refund succeeded.
     */
    public OperationResult cancelResult(Player creator, String contractId) {
        ContractListing contract = data.contracts().get(StormContractsValidation.normalizeId(contractId));
        if (contract == null) return OperationResult.failure("Contract not found.");
        if (!contract.creatorId().equals(creator.getUniqueId())) {
            return OperationResult.failure("Only the creator can cancel that contract.");
        }
        if (contract.hasClaim()) return OperationResult.failure("That contract already has a completion claim.");
        if (contract.status() != ContractStatus.ACTIVE && contract.status() != ContractStatus.PAUSED) {
            return OperationResult.failure("That contract can no longer be cancelled.");
        }
        if (!refund(contract, creator.getUniqueId(), creator.getName(), "creator_cancel")) {
            return OperationResult.failure("Contract refund failed. StormEconomy may not be ready.");
        }
        contract.setStatus(ContractStatus.CANCELLED); emit(new StormContractCancelEvent(contract)); save();
        return OperationResult.success("Contract cancelled and escrow refunded.");
    }

    /**
     * Records the reviewer, then pays out, and payout sets COMPLETED and PAID. If payout fails,
     * the reviewer fields stay set but the claim remains PENDING_REVIEW, and this method does not
     * save.
     */
    @Override public boolean approve(UUID claimId, UUID reviewerId, String reviewerName) {
        ContractClaim claim = data.claims().get(claimId);
        if (claim == null || claim.status() != ClaimStatus.PENDING_REVIEW) return false;
        ContractListing contract = data.contracts().get(claim.contractId());
        if (contract == null) return false;
        claim.setReviewedMillis(System.currentTimeMillis()); claim.setReviewerId(reviewerId); claim.setReviewerName(reviewerName);
        OperationResult payoutResult = payout(contract, claim, reviewerId, "approve");
        if (!payoutResult.success()) {
            plugin.getLogger().warning("Could not approve StormContracts claim " + claim.id()
                    + ": " + payoutResult.message());
            return false;
        }
        emit(new StormContractReviewEvent(contract, claim, ClaimStatus.APPROVED)); save(); return true;
    }

    /**
     * Returns the delivered items to the fulfiller's claim box and drops their progress, so they
     * must track again and deliver again. The contract reopens as ACTIVE with its review deadline
     * cleared, so tick() no longer treats it as timed out.
     */
    @Override public boolean reject(UUID claimId, UUID reviewerId, String reviewerName, String reason) {
        ContractClaim claim = data.claims().get(claimId);
        if (claim == null || claim.status() != ClaimStatus.PENDING_REVIEW) return false;
        ContractListing contract = data.contracts().get(claim.contractId());
        if (contract == null) return false;
        claim.setStatus(ClaimStatus.REJECTED); claim.setReviewedMillis(System.currentTimeMillis());
        claim.setReviewerId(reviewerId); claim.setReviewerName(reviewerName); claim.setReason(reason);
        for (String payload : claim.deliveredItemPayloads()) {
            addClaimBox(claim.fulfillerId(), ClaimBoxEntryType.REFUND_ITEM, "rejected:" + contract.id(), payload);
        }
        data.progress().remove(ContractProgress.key(claim.fulfillerId(), contract.id()));
        contract.setStatus(ContractStatus.ACTIVE); contract.setReviewDeadlineMillis(0L);
        emit(new StormContractReviewEvent(contract, claim, ClaimStatus.REJECTED));
        audit(reviewerId, reviewerName, "reject", contract.id(), "Rejected claim " + claim.id() + ": " + reason); save(); return true;
    }

    /**
     * Looks the contract up by its normalized id. An unknown id returns false without auditing.
     */
    @Override public boolean refund(String contractId, UUID actorId, String actorName, String reason) {
        ContractListing contract = data.contracts().get(StormContractsValidation.normalizeId(contractId));
        if (contract == null) return false;
        return refund(contract, actorId, actorName, reason);
    }

    /**
     * Returns escrow and reward items to the creator and deliveries to fulfillers, then marks the
     * contract REFUNDED and saves. PAUSED, PENDING_REVIEW and EXPIRED contracts are all refundable
     * here. cancelResult and remove then overwrite the REFUNDED status with their own.
     */
    public boolean refund(ContractListing contract, UUID actorId, String actorName, String reason) {
        // Contracts that are paid, already refunded, cancelled or removed return false, so the
        // escrow cannot go back twice through this path.
        if (contract.status() == ContractStatus.COMPLETED || contract.status() == ContractStatus.REFUNDED
                || contract.status() == ContractStatus.CANCELLED || contract.status() == ContractStatus.REMOVED) return false;
        // Money goes back first. If the economy is missing or refuses, nothing else changes, so
        // the same refund can be retried. System contracts escrowed no money, so none goes back.
        if (contract.rewardMoneyMinor() > 0L && !contract.system()) {
            Optional<EconomyBridge> economy = stormEconomy();
            if (economy.isEmpty()) {
                plugin.getLogger().warning("Cannot refund StormContracts money escrow for " + contract.id()
                        + " because StormEconomy is not ready.");
                return false;
            }
            // The deposit goes to the creator under the stored creator name. actorId is null for
            // refunds driven by the system, such as expiry.
            EconomyCallResult result = economy.orElseThrow().deposit(contract.creatorId(),
                    contract.creatorName(), contract.rewardMoneyMinor(), actorId,
                    "stormcontracts:refund:" + contract.id());
            if (!result.success()) {
                plugin.getLogger().warning("Cannot refund StormContracts money escrow for " + contract.id()
                        + ": " + result.message());
                return false;
            }
        }
        // Deliveries are returned before the reward items. Both go into claim boxes, never
        // straight into an inventory.
        refundPendingDeliveries(contract, reason);
        for (String payload : contract.rewardItemPayloads()) {
            addClaimBox(contract.creatorId(), ClaimBoxEntryType.REFUND_ITEM, "refund:" + contract.id(), payload);
        }
        contract.setStatus(ContractStatus.REFUNDED); audit(actorId, actorName, "refund", contract.id(), reason);
        emit(new StormContractRefundEvent(contract, reason)); save(); return true;
    }

    /**
     * Sweeps every contract once, handling expiry first and review timeouts second. It saves once
     * at the end if anything changed, and refund() also saves on its own.
     */
    public void tick() {
        long now = System.currentTimeMillis();
        boolean changed = false;
        for (ContractListing contract : data.contracts().values()) {
            // An expiry of 0 means the contract never expires. The status is set before refund(),
            // and refund() replaces EXPIRED with REFUNDED when it succeeds. An EXPIRED contract
            // whose refund failed is retried on later ticks.
            if ((contract.status() == ContractStatus.ACTIVE && contract.expiresMillis() > 0L && contract.expiresMillis() <= now)
                    || contract.status() == ContractStatus.EXPIRED) {
                // Only a contract that was ACTIVE on entry raises the expire event. A contract
                // already EXPIRED is here only to retry its refund.
                boolean newlyExpired = contract.status() == ContractStatus.ACTIVE;
                if (newlyExpired) {
                    contract.setStatus(ContractStatus.EXPIRED);
                    emit(new StormContractExpireEvent(contract));
                }
                // changed is set when the refund succeeds or the contract expired on this tick, so
                // a refund that keeps failing does not cause a save on every tick.
                if (refund(contract, null, "system", "expired") || newlyExpired) changed = true;
                continue;
            }
            if (contract.status() == ContractStatus.PENDING_REVIEW
                    && contract.reviewDeadlineMillis() > 0L
                    && contract.reviewDeadlineMillis() <= now) {
                // payout with source review_timeout sets COMPLETED and PAID. If it fails, the
                // contract stays PENDING_REVIEW with its old deadline and is tried again on the
                // next tick.
                pendingClaim(contract.id()).ifPresent(claim -> {
                    claim.setReviewedMillis(now);
                    claim.setReviewerName("system");
                    OperationResult payoutResult = payout(contract, claim, null, "review_timeout");
                    if (!payoutResult.success()) {
                        plugin.getLogger().warning("Could not auto-approve StormContracts claim "
                                + claim.id() + ": " + payoutResult.message());
                    }
                });
                changed = true;
            }
        }
        if (changed) save();
    }

    /**
     * Moves claim box entries into the player's inventory, oldest first, one whole entry at a
     * time, and returns how many entries were fully moved. Entries whose payload does not decode
     * stay in the box.
     */
    public int withdrawClaimBox(Player player) {
        List<ClaimBoxEntry> entries = claimBox(player.getUniqueId()); int withdrawn = 0;
        for (ClaimBoxEntry entry : entries) {
            Optional<ItemStack> decoded = ItemStackCodec.decode(entry.itemPayload(), plugin.getLogger());
            if (decoded.isEmpty()) continue;
            // addItem reports what did not fit. An entry is removed only when nothing overflowed;
            // a partial fit is taken back out so the entry stays whole.
            ItemStack fitted = decoded.orElseThrow().clone(); int requested = fitted.getAmount();
            // addItem receives the decoded stack, while fitted is a separate clone, so requested
            // keeps the amount from before the insert.
            Map<Integer, ItemStack> overflow = player.getInventory().addItem(decoded.orElseThrow());
            if (overflow.isEmpty()) {
                data.claimBox().remove(entry); emit(new StormContractClaimBoxEvent(entry, false)); withdrawn++;
            } else {
                // Example: an entry of 64 with room for 40 gives a leftover of 24. The 40 that fit
                // are removed again, and the entry stays at 64.
                int leftover = overflow.values().stream().mapToInt(ItemStack::getAmount).sum();
                // When nothing fit, leftover equals requested, so there is nothing to take back.
                if (leftover < requested) {
                    fitted.setAmount(requested - leftover);
                    player.getInventory().removeItem(fitted);
                }
            }
        }
        if (withdrawn > 0) save(); return withdrawn;
    }

    /**
     * A stack that encodes to a blank payload is dropped silently, without an entry and without a
     * save.
     */
    public void depositClaimBox(UUID ownerId, ClaimBoxEntryType type, String source, ItemStack item) {
        String payload = ItemStackCodec.encode(item, plugin.getLogger());
        if (payload.isBlank()) return;
        addClaimBox(ownerId, type, source, payload); save();
    }

    /**
     * Pausing from PENDING_REVIEW leaves the pending claim untouched. tick() only acts on ACTIVE,
     * EXPIRED and PENDING_REVIEW, so a paused contract neither expires nor times out.
     */
    public boolean pause(String contractId, CommandSender actor) {
        ContractListing contract = data.contracts().get(StormContractsValidation.normalizeId(contractId));
        if (contract == null || (contract.status() != ContractStatus.ACTIVE && contract.status() != ContractStatus.PENDING_REVIEW)) return false;
        contract.setStatus(ContractStatus.PAUSED); audit(actor, "pause", contract.id(), "Paused contract."); save(); return true;
    }

    /**
     * Contracts still holding escrow are refunded first, and a failed refund blocks the removal.
     * Contracts in any other status go straight to REMOVED.
     */
    public boolean remove(String contractId, CommandSender actor) {
        ContractListing contract = data.contracts().get(StormContractsValidation.normalizeId(contractId));
        if (contract == null) return false;
        if ((contract.status() == ContractStatus.ACTIVE || contract.status() == ContractStatus.PAUSED
                || contract.status() == ContractStatus.PENDING_REVIEW)
                && !refund(contract, actor instanceof Player player ? player.getUniqueId() : null, actor.getName(), "admin_remove")) return false;
        contract.setStatus(ContractStatus.REMOVED); audit(actor, "remove", contract.id(), "Removed contract."); save(); return true;
    }

    /**
     * A null or blank id clears every progress entry of the player, and otherwise only that one
     * entry is removed. An audit and a save happen only if something was removed.
     */
    public boolean reset(UUID playerId, String contractId) {
        boolean removed;
        if (contractId == null || contractId.isBlank()) {
            removed = data.progress().entrySet().removeIf(entry -> entry.getValue().playerId().equals(playerId));
        } else removed = data.progress().remove(ContractProgress.key(playerId, contractId)) != null;
        if (removed) { audit(playerId, "reset", contractId == null ? "*" : contractId, "Reset progress."); save(); }
        return removed;
    }

    /**
     * Asks the permissions plugin by reflection when the integration is enabled and its API is
     * registered. Bukkit's own check is used when it is not, or when that call throws. Any result
     * other than Boolean.TRUE counts as denied.
     */
    public boolean hasPermission(CommandSender sender, String permission) {
        Optional<ThunderPermsBridge> thunderPerms = thunderPerms();
        if (thunderPerms.isPresent()) {
            ThunderPermsBridge bridge = thunderPerms.orElseThrow();
            try {
                return Boolean.TRUE.equals(bridge.hasPermission().invoke(bridge.api(), sender, permission));
            } catch (IllegalAccessException
                     | java.lang.reflect.InvocationTargetException exception) {
                plugin.getLogger().log(Level.WARNING,
                        "ThunderPerms permission check failed. Falling back to Bukkit permissions.", exception);
            }
        }
        return sender.hasPermission(permission);
    }

    /**
     * Clamps limit to 1..200 and returns the newest records first. For example, with 500 records
     * and a limit of 50, start is 450 and the result runs from record 499 down to record 450.
     */
    public List<ContractAuditRecord> audits(int limit) {
        int safeLimit = Math.max(1, Math.min(200, limit));
        int start = Math.max(0, data.audits().size() - safeLimit);
        return data.audits().subList(start, data.audits().size()).reversed();
    }

    @Override public String storageDescription() { return storage.description(); }
    @Override public boolean storageHealthy() { return storage.healthy(); }
    public String storageIssue() { return storage.lastFailureMessage(); }

    /**
     * Tries the text as a UUID first. Any other text is looked up as the exact name of an online
     * player, so an offline player can only be given by UUID.
     */
    public Optional<UUID> resolvePlayerId(String raw) {
        if (raw == null || raw.isBlank()) return Optional.empty();
        try { return Optional.of(UUID.fromString(raw)); } catch (IllegalArgumentException exception) {
            Player player = Bukkit.getPlayerExact(raw);
            return player == null ? Optional.empty() : Optional.of(player.getUniqueId());
        }
    }

    /**
     * A player counts as fake when the NPC API returns a present Optional for their UUID. A
     * disabled plugin, a missing registration or any reflection failure means not fake.
     */
    public boolean isNpcFakePlayer(Player player) {
        if (player == null || !Bukkit.getPluginManager().isPluginEnabled("NPCs")) return false;
        try {
            Class<?> apiClass = Class.forName("dev.thunder.minecraftplugins.npcs.NpcsApi");
            RegisteredServiceProvider<?> provider = Bukkit.getServicesManager().getRegistration(apiClass);
            if (provider == null) return false;
            java.lang.reflect.Method fakePlayerHandle = apiClass.getMethod("fakePlayerHandle", UUID.class);
            Object result = fakePlayerHandle.invoke(provider.getProvider(), player.getUniqueId());
            return result instanceof Optional<?> optional && optional.isPresent();
        } catch (ReflectiveOperationException exception) {
            plugin.getLogger().log(Level.WARNING,
                    "Unable to query NPCs fake-player state for StormContracts bounty credit.", exception);
            return false;
        }
    }

    /**
     * Deposits the money reward first, so a failed deposit returns before any item moves and the
     * claim stays pending. It then hands out reward items, forwards delivered items to the
     * creator's claim box and marks COMPLETED and PAID. It does not save; each caller does.
     */
    private OperationResult payout(ContractListing contract, ContractClaim claim, UUID actorId, String source) {
        if (contract.rewardMoneyMinor() > 0) {
            java.util.Optional<EconomyBridge> economy = stormEconomy();
            if (economy.isEmpty()) return OperationResult.failure("StormEconomy is not ready.");
            EconomyCallResult result = economy.orElseThrow().deposit(claim.fulfillerId(), claim.fulfillerName(),
                    contract.rewardMoneyMinor(), actorId, "stormcontracts:payout:" + contract.id());
            if (!result.success()) return OperationResult.failure(result.message());
        }
        // Bukkit.getPlayer returns null for an offline player, and then every reward item goes to
        // the claim box.
        Player fulfiller = Bukkit.getPlayer(claim.fulfillerId());
        for (String payload : contract.rewardItemPayloads()) {
            giveOrClaimBox(fulfiller, claim.fulfillerId(), ClaimBoxEntryType.REWARD_ITEM, "payout:" + contract.id(), payload);
        }
        for (String payload : claim.deliveredItemPayloads()) {
            addClaimBox(contract.creatorId(), ClaimBoxEntryType.DELIVERED_ITEM, "delivered:" + contract.id(), payload);
        }
        contract.setStatus(ContractStatus.COMPLETED); claim.setStatus(ClaimStatus.PAID);
        // The source ("auto", "approve" or "review_timeout") is recorded as the actor name, next
        // to actorId, which is null for the first and last of these.
        emit(new StormContractPayoutEvent(contract, claim)); audit(actorId, source, "payout", contract.id(), "Paid claim " + claim.id() + ".");
        return OperationResult.success("Contract paid.");
    }

    /**
     * An online player gets the item directly, and each leftover stack is re-encoded into the
     * claim box. An offline player or a payload that does not decode stores the original payload
     * unchanged.
     */
    private void giveOrClaimBox(Player player, UUID ownerId, ClaimBoxEntryType type, String source, String payload) {
        if (player != null) {
            Optional<ItemStack> decoded = ItemStackCodec.decode(payload, plugin.getLogger());
            if (decoded.isPresent()) {
                Map<Integer, ItemStack> overflow = player.getInventory().addItem(decoded.orElseThrow());
                if (overflow.isEmpty()) return;
                // Whatever did not fit in the inventory goes to the claim box
                for (ItemStack item : overflow.values()) {
                    String overflowPayload = ItemStackCodec.encode(item, plugin.getLogger());
                    if (!overflowPayload.isBlank()) addClaimBox(ownerId, type, source, overflowPayload);
                }
                return;
            }
        }
        addClaimBox(ownerId, type, source, payload);
    }

    /**
     * Appends an entry with a random id and the current time, then raises the deposit event. It
     * does not save; the surrounding operation does.
     */
    private void addClaimBox(UUID ownerId, ClaimBoxEntryType type, String source, String payload) {
        ClaimBoxEntry entry = new ClaimBoxEntry(
                UUID.randomUUID(), ownerId, type, source, payload, System.currentTimeMillis());
        data.claimBox().add(entry); emit(new StormContractClaimBoxEvent(entry, true));
    }

    /**
     * For each unfinished DELIVER_ITEM objective, takes the remaining amount from the inventory
     * all at once or not at all. Objectives handled before a failing one keep their deliveries and
     * progress.
     */
    private OperationResult applyDeliveries(Player player, ContractListing contract, ContractProgress progress) {
        for (ContractObjective objective : contract.objectives()) {
            if (objective.type() != ContractObjectiveType.DELIVER_ITEM) continue;
            double current = progress.progress().getOrDefault(objective.id(), 0D);
            if (current >= objective.amount()) continue;
            // The target is parsed as a material name, and an unknown name fails the whole submit.
            Material material = Material.matchMaterial(objective.target());
            if (material == null) return OperationResult.failure("Contract has an invalid delivery target.");

            // Example: a goal of 10 with 3.5 already delivered needs ceil(6.5) = 7 items.
            int needed = (int) Math.ceil(objective.amount() - current);
            List<ItemStack> removed = removeItems(player.getInventory(), material, needed);
            if (removed.isEmpty()) {
                return OperationResult.failure("You need " + needed + " " + material.key().asMinimalString() + ".");
            }

            int count = 0;
            for (ItemStack item : removed) {
                count += item.getAmount();
                String payload = ItemStackCodec.encode(item, plugin.getLogger());
                if (!payload.isBlank()) progress.deliveredItemPayloads().add(payload);
            }
            // removeItems returns exactly needed items, so the cap at the goal only trims the
            // fractional overshoot, for example 3.5 + 7 = 10.5 stored as 10.
            progress.progress().put(objective.id(), Math.min(objective.amount(), current + count));
        }
        return OperationResult.success("");
    }

    /**
     * Counts first and removes nothing unless the whole amount is present, so a short inventory is
     * left as it was. It then takes from slots in order and splits the last stack when that stack
     * holds more than is still needed.
     */
    private List<ItemStack> removeItems(Inventory inventory, Material material, int amount) {
        int available = 0;
        for (ItemStack item : inventory.getContents()) if (item != null && item.getType() == material) available += item.getAmount();
        if (available < amount) return List.of();
        List<ItemStack> removed = new ArrayList<>(); int remaining = amount;
        ItemStack[] contents = inventory.getContents();
        for (int index = 0; index < contents.length && remaining > 0; index++) {
            ItemStack item = contents[index];
            if (item == null || item.getType() != material) continue;
            int taken = Math.min(remaining, item.getAmount());
            // The clone keeps the item's data and carries only the taken amount, so its payload
            // records exactly what left the inventory.
            ItemStack removedStack = item.clone();
            removedStack.setAmount(taken); removed.add(removedStack);
            item.setAmount(item.getAmount() - taken); remaining -= taken;
            // The changed stack is written back to its slot, and an emptied slot is set to null.
            inventory.setItem(index, item.getAmount() <= 0 ? null : item);
        }
        return removed;
    }

    /**
     * Example: progress of 4.99995 against a goal of 5 passes, because 4.99995 + 0.0001 is not
     * below 5.
     */
    private boolean complete(ContractProgress progress, ContractListing contract) {
        for (ContractObjective objective : contract.objectives()) {
            // Small tolerance for floating-point progress sums
            if (progress.progress().getOrDefault(objective.id(), 0D) + 0.0001D < objective.amount()) return false;
        }
        // A contract with no objectives is never complete.
        return !contract.objectives().isEmpty();
    }

    /**
     * Scans every claim for one on this contract that is still PENDING_REVIEW.
     */
    private Optional<ContractClaim> pendingClaim(String contractId) {
        return data.claims().values().stream()
                .filter(claim -> claim.contractId().equals(contractId) && claim.status() == ClaimStatus.PENDING_REVIEW)
                .findFirst();
    }

    private void refundPendingDeliveries(ContractListing contract, String reason) {
        // The pending claim is rejected and its delivered items are returned to the fulfiller's
        // claim box before the contract leaves review. Other trackers' delivered items are
        // returned to their claim boxes too.
        pendingClaim(contract.id()).ifPresent(claim -> {
            for (String payload : claim.deliveredItemPayloads()) {
                addClaimBox(claim.fulfillerId(), ClaimBoxEntryType.REFUND_ITEM, "refund-delivery:" + contract.id(), payload);
            }
            claim.setStatus(ClaimStatus.REJECTED); claim.setReviewedMillis(System.currentTimeMillis());
            claim.setReviewerName("system");
            claim.setReason("Contract refunded: " + reason);
            // Removing the fulfiller's progress keeps the loop below from returning the same
            // delivery again, since the claim and the progress each hold a copy of those payloads.
            data.progress().remove(ContractProgress.key(claim.fulfillerId(), contract.id()));
        });
        for (ContractProgress progress : data.progress().values()) {
            if (!progress.contractId().equals(contract.id())) continue;
            for (String payload : progress.deliveredItemPayloads()) {
                addClaimBox(progress.playerId(), ClaimBoxEntryType.REFUND_ITEM, "refund-delivery:" + contract.id(), payload);
            }
            // Clearing the list means a later pass over the same progress returns nothing more.
            progress.deliveredItemPayloads().clear();
        }
    }

    private List<ContractProgress> progressFor(UUID playerId) {
        return data.progress().values().stream()
                .filter(progress -> progress.playerId().equals(playerId))
                .sorted(Comparator.comparing(ContractProgress::trackedMillis)).toList();
    }

    /**
     * PAUSED contracts are not counted, so pausing frees a slot for the creator.
     */
    private List<ContractListing> activeCreatedBy(UUID creatorId) {
        return data.contracts().values().stream()
                .filter(contract -> contract.creatorId().equals(creatorId))
                .filter(contract -> contract.status() == ContractStatus.ACTIVE
                        || contract.status() == ContractStatus.PENDING_REVIEW)
                .toList();
    }

    /**
     * When the name would push the title past the maximum length, the first 8 UUID characters are
     * used instead. For example, a 40-character name with a limit of 32 gives "Bounty: " plus 8
     * characters.
     */
    private String playerBountyTitle(PlayerBountyMode mode, String targetName, UUID targetId) {
        String prefix = mode == PlayerBountyMode.CAPTURE ? "Capture: " : "Bounty: ";
        String title = prefix + targetName;
        if (title.length() <= settings.contracts().titleMaxLength()) return title;
        return prefix + targetId.toString().substring(0, 8);
    }

    /**
     * The text is cut at the configured length, which can split the reason mid-word.
     */
    private String playerBountyDescription(PlayerBountyMode mode, String targetName, long rewardMoneyMinor, String reason) {
        String action = mode == PlayerBountyMode.CAPTURE ? "Capture " : "Kill ";
        String trimmedReason = reason == null || reason.isBlank() ? "No reason given." : reason.trim();
        String description = action + targetName + " for " + formatMoney(rewardMoneyMinor) + " coins. " + trimmedReason;
        int maxLength = settings.contracts().descriptionMaxLength();
        return description.length() <= maxLength ? description : description.substring(0, maxLength);
    }

    /**
     * When the title does not normalize to a valid id, the creator name plus the current time in
     * base 36 is used instead. The base is cut to 32 characters, then -1, -2 and so on are
     * appended after the cut until the id is unused.
     */
    private String uniqueContractId(String creatorName, String title, long now) {
        String base = StormContractsValidation.normalizeId(title);
        if (!StormContractsValidation.validId(base)) {
            base = StormContractsValidation.normalizeId(creatorName + "-" + Long.toString(now, 36));
        }
        base = base.length() > 32 ? base.substring(0, 32) : base;
        String candidate = base; int suffix = 1;
        while (data.contracts().containsKey(candidate)) candidate = base + "-" + suffix++;
        return candidate;
    }

    private boolean stormCourtsReady() {
        return org.bukkit.Bukkit.getPluginManager().isPluginEnabled("StormCourts");
    }

    /**
     * Resolves the API class and its deposit and withdraw methods by name on every call. A
     * disabled plugin, a missing registration or a missing method all give an empty result.
     */
    private java.util.Optional<EconomyBridge> stormEconomy() {
        if (!org.bukkit.Bukkit.getPluginManager().isPluginEnabled("StormEconomy")) {
            return java.util.Optional.empty();
        }
        try {
            Class<?> apiClass = Class.forName("dev.thunder.minecraftplugins.stormeconomy.StormEconomyApi");
            org.bukkit.plugin.RegisteredServiceProvider<?> provider =
                    org.bukkit.Bukkit.getServicesManager().getRegistration(apiClass);
            if (provider == null) return java.util.Optional.empty();
            return java.util.Optional.of(new EconomyBridge(provider.getProvider(),
                    apiClass.getMethod("deposit", UUID.class, String.class, long.class, UUID.class, String.class),
                    apiClass.getMethod("withdraw", UUID.class, long.class, UUID.class, String.class)));
        } catch (ReflectiveOperationException exception) {
            plugin.getLogger().log(Level.WARNING,
                    "Unable to attach StormContracts to StormEconomy API.", exception);
            return java.util.Optional.empty();
        }
    }

    /**
     * Also returns empty when the integration is switched off in settings, so hasPermission uses
     * Bukkit permissions in that case.
     */
    private java.util.Optional<ThunderPermsBridge> thunderPerms() {
        if (!settings.integrations().thunderPerms() || !org.bukkit.Bukkit.getPluginManager().isPluginEnabled("ThunderPerms")) {
            return java.util.Optional.empty();
        }
        try {
            Class<?> apiClass = Class.forName("dev.thunder.minecraftplugins.thunderperms.ThunderPermsApi");
            org.bukkit.plugin.RegisteredServiceProvider<?> provider = org.bukkit.Bukkit.getServicesManager().getRegistration(apiClass);
            if (provider == null) return java.util.Optional.empty();

            return java.util.Optional.of(new ThunderPermsBridge(
                    provider.getProvider(), apiClass.getMethod("hasPermission", CommandSender.class, String.class)));
        } catch (ReflectiveOperationException exception) {
            plugin.getLogger().log(Level.WARNING,
                    "Unable to attach StormContracts to ThunderPerms API.", exception);
            return java.util.Optional.empty();
        }
    }

    public void audit(CommandSender actor, String action, String target, String detail) {
        // Non-player senders such as the console are recorded with a null id and their sender
        // name.
        audit(actor instanceof Player player ? player.getUniqueId() : null, actor.getName(), action, target, detail);
    }

    private void audit(UUID actorId, String action, String target, String detail) {
        // Without a name, the UUID string is recorded, or "system" when the id is null.
        audit(actorId, actorId == null ? "system" : actorId.toString(), action, target, detail);
    }

    private void audit(UUID actorId, String actorName, String action, String target, String detail) {
        // Fields are cut to fixed lengths: 64 for the action, 191 for the target and 1000 for the
        // detail. A null actor name is stored as an empty string.
        ContractAuditRecord audit = new ContractAuditRecord(
                UUID.randomUUID(), actorId, actorName == null ? "" : actorName,
                trim(action, 64), trim(target, 191), trim(detail, 1000), System.currentTimeMillis());
        data.audits().add(audit);
        // Keep only the newest audit records
        while (data.audits().size() > 10_000) data.audits().removeFirst();
        emit(new StormContractAuditEvent(audit));
    }

    /**
     * Does nothing when events are disabled. A RuntimeException from a listener is logged and
     * swallowed, so it does not abort the operation that raised the event.
     */
    private void emit(Event event) {
        if (!settings.integrations().emitBukkitEvents()) return;
        try { Bukkit.getPluginManager().callEvent(event); } catch (RuntimeException exception) {
            plugin.getLogger().log(Level.WARNING, "StormContracts event listener failed for " + event.getEventName(), exception);
        }
    }

    private static String trim(String value, int maxLength) {
        if (value == null) return "";
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }

    /**
     * Treats the amount as hundredths, so 12345 gives "123.45".
     */
    private static String formatMoney(long minor) {
        return String.format(Locale.ROOT, "%.2f", minor / 100.0D);
    }

    private record ThunderPermsBridge(Object api, java.lang.reflect.Method hasPermission) { }
    /**
     * Holds the provider and the two reflected methods. Its wrappers turn any invocation failure
     * into a failed EconomyCallResult instead of an exception.
     */
    private record EconomyBridge(
            Object api,
            java.lang.reflect.Method deposit,
            java.lang.reflect.Method withdraw
    ) {
        EconomyCallResult deposit(UUID targetId, String targetName, long amountMinor, UUID actorId, String reason) {
            return call(deposit, targetId, targetName, amountMinor, actorId, reason);
        }

        EconomyCallResult withdraw(UUID sourceId, long amountMinor, UUID actorId, String reason) {
            return call(withdraw, sourceId, amountMinor, actorId, reason);
        }

        /**
         * Prefers the message of the exception thrown inside the economy call. Other reflection or
         * cast failures, including a result missing success() or message(), give a generic
         * message.
         */
        private EconomyCallResult call(java.lang.reflect.Method method, Object... args) {
            try { return EconomyCallResult.from(method.invoke(api, args)); }
            catch (java.lang.reflect.InvocationTargetException exception) {
                Throwable cause = exception.getCause();
                String message = cause == null ? exception.getMessage() : cause.getMessage();
                return EconomyCallResult.failure(message == null || message.isBlank() ? "StormEconomy call failed." : message);
            } catch (ReflectiveOperationException | ClassCastException exception) {
                return EconomyCallResult.failure("StormEconomy call failed.");
            }
        }
    }
    private record EconomyCallResult(boolean success, String message) {
        /**
         * Reads success() and message() by reflection from whatever object the economy returns. A
         * null message becomes the string "null" through String.valueOf.
         */
        static EconomyCallResult from(Object rawResult) throws ReflectiveOperationException {
            if (rawResult == null) return failure("StormEconomy returned no result.");
            java.lang.reflect.Method successMethod = rawResult.getClass().getMethod("success");
            java.lang.reflect.Method messageMethod = rawResult.getClass().getMethod("message");
            return new EconomyCallResult(
                    Boolean.TRUE.equals(successMethod.invoke(rawResult)),
                    String.valueOf(messageMethod.invoke(rawResult)));
        }

        /**
         * A null or blank message is replaced with a generic one, so callers always have text to
         * show.
         */
        static EconomyCallResult failure(String message) {
            return new EconomyCallResult(false, message == null || message.isBlank()
                    ? "StormEconomy call failed."
                    : message);
        }
    }
}
