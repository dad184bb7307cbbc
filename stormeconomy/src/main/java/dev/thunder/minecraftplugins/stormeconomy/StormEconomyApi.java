/*
 * Declares the service contract that other plugins call for player accounts, named banks,
 * transaction history, per-player payment settings, item selling and audit totals. Operations that
 * change money or settings return an EconomyResult, while lookups return values, Optionals or
 * lists. Selling takes two calls in order: quoteSell builds a SellQuote, and sell then consumes
 * it. Banks are addressed by name throughout, and most bank operations also take the acting
 * player's id.
 */
package dev.thunder.minecraftplugins.stormeconomy;

import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * StormEconomyPlugin registers this service with Bukkit's ServicesManager at Highest priority, and
 * other plugins look it up there. Amounts are long values in minor currency units.
 */
public interface StormEconomyApi {
    /**
     * Returns a PlayerAccount directly, whereas both findAccount overloads wrap theirs in an
     * Optional.
     */
    PlayerAccount account(UUID playerId, String name);

    Optional<PlayerAccount> findAccount(UUID playerId);

    /**
     * Looks the account up by name instead of by UUID.
     */
    Optional<PlayerAccount> findAccount(String name);

    long balance(UUID playerId);

    EconomyResult deposit(UUID playerId, String playerName, long amountMinor, UUID actorId, String reason);

    EconomyResult withdraw(UUID playerId, long amountMinor, UUID actorId, String reason);

    EconomyResult pay(UUID sourceId, UUID targetId, String targetName, long amountMinor, String reason);

    EconomyResult setBalance(UUID playerId, String playerName, long amountMinor, UUID actorId, String reason);

    EconomyResult fine(UUID playerId, long amountMinor, UUID actorId, String reason);

    /**
     * Takes a caseId where most other operations take a free-text reason.
     */
    EconomyResult restitute(UUID offenderId, UUID victimId, String victimName, long amountMinor, UUID actorId, String caseId);

    Optional<BankAccount> bank(String name);

    EconomyResult createBank(String name, UUID ownerId, UUID actorId);

    EconomyResult deleteBank(String name, UUID actorId);

    /**
     * The second overload adds a reason.
     */
    EconomyResult bankDeposit(String bankName, UUID sourceId, long amountMinor, UUID actorId);

    EconomyResult bankDeposit(String bankName, UUID sourceId, long amountMinor, UUID actorId, String reason);

    EconomyResult bankCredit(String bankName, long amountMinor, UUID actorId, String reason);

    /**
     * The second overload adds a reason.
     */
    EconomyResult bankWithdraw(String bankName, UUID targetId, String targetName, long amountMinor, UUID actorId);

    EconomyResult bankWithdraw(String bankName, UUID targetId, String targetName, long amountMinor, UUID actorId, String reason);

    /**
     * Pays out to a player target, while bankTransferToBank below moves money between two banks
     * named on each side.
     */
    EconomyResult bankTransfer(String bankName, UUID targetId, String targetName, long amountMinor, UUID actorId);

    EconomyResult bankTransferToBank(String fromBankName, String toBankName, long amountMinor, UUID actorId, String reason);

    EconomyResult bankCharge(String bankName, long amountMinor, UUID actorId, String reason);

    EconomyResult addBankMember(String bankName, UUID memberId, UUID actorId);

    EconomyResult removeBankMember(String bankName, UUID memberId, UUID actorId);

    EconomyResult freezeBank(String bankName, UUID actorId, boolean frozen);

    /**
     * Checks the player against a BankAccount object rather than a bank name.
     */
    boolean canUseBank(UUID playerId, BankAccount bankAccount);

    boolean canManageBank(UUID playerId, BankAccount bankAccount);

    List<PlayerAccount> topAccounts(int limit);

    List<TransactionRecord> history(int limit);

    /**
     * Takes the same TransactionFilter type as countHistory, so a list and its count can use one
     * filter.
     */
    List<TransactionRecord> history(TransactionFilter filter);

    long countHistory(TransactionFilter filter);

    PlayerEconomySettings playerSettings(UUID playerId);

    EconomyResult setReceivingPayments(UUID playerId, boolean receivingPayments, UUID actorId);

    EconomyResult setPayConfirmation(UUID playerId, boolean requireConfirmation, UUID actorId);

    /**
     * Together with the timeout below, this decides whether a payment waits for confirmation.
     */
    boolean requiresPaymentConfirmation(UUID playerId, long amountMinor);

    long paymentConfirmationTimeoutMillis();

    /**
     * The OptionalLong is empty when no worth is available for the material.
     */
    OptionalLong materialWorth(Material material);

    /**
     * Works with clearMaterialWorth below, which removes the worth instead of setting it.
     */
    EconomyResult setMaterialWorth(Material material, long amountMinor, UUID actorId);

    EconomyResult clearMaterialWorth(Material material, UUID actorId);

    /**
     * sell() takes the quote produced here. The quote's soldItems map is an immutable copy.
     */
    SellQuote quoteSell(Iterable<ItemStack> contents, Material material, int maxItems);

    EconomyResult sell(UUID playerId, String playerName, SellQuote quote, UUID actorId, String reason);

    EconomyAuditSummary auditSummary();

    /**
     * Player and bank totals are reported separately.
     */
    long totalPlayerSupply();

    long totalBankSupply();

    MoneyFormatter formatter();

    String storageDescription();

    /**
     * Paired with storageDescription, this reports the storage state as a plain boolean.
     */
    boolean storageHealthy();
}
