/*
 * Keeps the in-memory ledger of player balances, banks, material prices, per-player payment
 * preferences and reward cooldowns, and applies each money movement to it while holding one object
 * lock. Operations validate first, then work out new balances with overflow-checked arithmetic
 * before writing them. Every success or rejection goes through record(), which prepends it to the
 * history, trims it, and forwards it to Bukkit events and the plugin's ledger bridge. Bank
 * deposits and bank withdrawals reuse the single-account methods and restore the first leg by hand
 * if the second fails, while fines plan all debits before writing any. Persistence is left to the
 * storage object, which receives the whole data object on load, save and backup.
 */
package dev.thunder.minecraftplugins.stormeconomy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Public methods that read or change the ledger are synchronized on this instance. Java monitors
 * are reentrant, so bankWithdraw can call deposit and fine can call withdraw without deadlocking.
 * The few unsynchronized methods only read settings, storage or a bank passed in.
 */
public final class StormEconomyService implements StormEconomyApi {
    private final StormEconomyPlugin plugin;
    /**
     * Not final: updateSettings swaps it, so methods read the current configuration on each call
     * instead of caching values.
     */
    private StormEconomySettings settings;
    private final StormEconomyStorage storage;
    /**
     * Replaced wholesale by load(). Everything saved or backed up is this object, so state kept
     * outside it does not reach storage.
     */
    private EconomyData data = new EconomyData();
    /**
     * Holds the time of each payer's last successful payment, keyed by payer. It lives on this
     * service and not in the saved data, so a new instance starts with no cooldowns. Only
     * synchronized pay reads or writes it.
     */
    private final Map<UUID, Long> lastPaymentMillis = new ConcurrentHashMap<>();

    public StormEconomyService(StormEconomyPlugin plugin, StormEconomySettings settings, StormEconomyStorage storage) {
        this.plugin = plugin;
        this.settings = settings;
        this.storage = storage;
    }

    /**
     * Also pushes the new storage section and history limit to the storage object. The history
     * list itself is only cut down to a lower limit the next time record() adds an entry.
     */
    public synchronized void updateSettings(StormEconomySettings settings) {
        this.settings = settings;
        storage.updateSettings(settings.storage(), settings.maxHistoryEntries());
    }

    /**
     * Throws away the current in-memory state in favour of whatever storage returns. Material
     * prices are then seeded from configuration only when the loaded price map is empty, so prices
     * set in game survive a reload.
     */
    public synchronized void load() {
        data = storage.load();
        applyWorthDefaults();
    }

    /**
     * Runs while holding the lock, so no balance change can interleave with the storage writing
     * the data object.
     */
    public synchronized boolean save() {
        return storage.save(data);
    }

    public synchronized boolean backup() {
        return storage.backup(data);
    }

    /**
     * Returns the live data object, not a copy; a caller that changes it goes around the lock and
     * the history.
     */
    public synchronized EconomyData data() {
        return data;
    }

    @Override
    public synchronized PlayerAccount account(UUID playerId, String name) {
        PlayerAccount account = data.players().computeIfAbsent(
                playerId,
                uuid -> new PlayerAccount(uuid, safeName(name), settings.startingBalanceMinor(), false, System.currentTimeMillis())
        );
        account.updateName(name);
        return account;
    }

    @Override
    public synchronized Optional<PlayerAccount> findAccount(UUID playerId) {
        return Optional.ofNullable(data.players().get(playerId));
    }

    @Override
    public synchronized Optional<PlayerAccount> findAccount(String nameOrUuid) {
        if (nameOrUuid == null || nameOrUuid.isBlank()) {
            return Optional.empty();
        }
        try {
            // A string that parses as a UUID is looked up only by id. It never falls back to a
            // name search, even when no account has that id.
            return findAccount(UUID.fromString(nameOrUuid));
        } catch (IllegalArgumentException ignored) {
            // The name search ignores case and returns the first match the players map yields. If
            // two accounts share a name in different case, which one is returned depends on that
            // map's iteration order.
            String query = nameOrUuid.trim();
            return data.players().values().stream()
                    .filter(account -> account.name().equalsIgnoreCase(query))
                    .findFirst();
        }
    }

    @Override
    public synchronized long balance(UUID playerId) {
        return findAccount(playerId).map(PlayerAccount::balanceMinor).orElse(settings.startingBalanceMinor());
    }

    @Override
    public synchronized EconomyResult deposit(UUID targetId, String targetName, long amountMinor, UUID actorId, String reason) {
        if (!settings.enabled()) {
            return failure(TransactionType.DEPOSIT, "", playerRef(targetId), amountMinor, actorId, reason, "StormEconomy is disabled.");
        }
        if (amountMinor <= 0) {
            return failure(TransactionType.DEPOSIT, "", playerRef(targetId), amountMinor, actorId, reason, "Amount must be positive.");
        }
        PlayerAccount target = account(targetId, targetName);
        if (target.frozen()) {
            return failure(TransactionType.DEPOSIT, "", playerRef(targetId), amountMinor, actorId, reason, "Account is frozen.");
        }
        long oldBalance = target.balanceMinor();
        long newBalance;
        try {
            // addExact throws instead of wrapping. For example, a balance of Long.MAX_VALUE plus 1
            // is refused and the balance is left untouched.
            newBalance = Math.addExact(oldBalance, amountMinor);
        } catch (ArithmeticException exception) {
            return failure(TransactionType.DEPOSIT, "", playerRef(targetId), amountMinor, actorId, reason, "Balance would overflow.");
        }
        // The balance is written only after the sum is known to fit, so the overflow path needs no
        // rollback.
        target.setBalanceMinor(newBalance);
        // The record's balance field is the target's new balance, and the same record object is
        // attached to the balance-change event.
        TransactionRecord transaction = record(TransactionRecord.success(TransactionType.DEPOSIT, "", playerRef(targetId), amountMinor, newBalance, actorId, reason));
        emitBalance(targetId, oldBalance, newBalance, transaction);
        return EconomyResult.success(amountMinor, newBalance, "Deposited " + settings.formatter().format(amountMinor) + ".");
    }

    @Override
    public synchronized EconomyResult withdraw(UUID sourceId, long amountMinor, UUID actorId, String reason) {
        PlayerAccount source = account(sourceId, "");
        return withdrawFromAccount(source, amountMinor, actorId, reason, TransactionType.WITHDRAW);
    }

    @Override
    public synchronized EconomyResult pay(UUID sourceId, UUID targetId, String targetName, long amountMinor, String reason) {
        if (!settings.enabled()) {
            return failure(TransactionType.PAY, playerRef(sourceId), playerRef(targetId), amountMinor, sourceId, reason, "StormEconomy is disabled.");
        }
        if (sourceId.equals(targetId)) {
            return failure(TransactionType.PAY, playerRef(sourceId), playerRef(targetId), amountMinor, sourceId, reason, "You cannot pay yourself.");
        }
        if (amountMinor <= 0) {
            return failure(TransactionType.PAY, playerRef(sourceId), playerRef(targetId), amountMinor, sourceId, reason, "Amount must be positive.");
        }
        // The maximum applies to each payment, and an amount exactly equal to maxPaymentMinor
        // passes.
        if (amountMinor > settings.payments().maxPaymentMinor()) {
            return failure(TransactionType.PAY, playerRef(sourceId), playerRef(targetId), amountMinor, sourceId, reason, "Payment exceeds the configured maximum.");
        }
        if (!playerSettings(targetId).receivingPayments()) {
            return failure(TransactionType.PAY, playerRef(sourceId), playerRef(targetId), amountMinor, sourceId, reason, "That player is not accepting payments.");
        }
        // A cooldown of zero or less turns the check off. Example: with a cooldown of 5000 ms, a
        // last payment at 1000 and now at 4000, 1000 + 5000 = 6000 > 4000, so payments are refused
        // until time 6000. A payer with no entry defaults to 0, which passes for any real clock.
        long cooldownMillis = settings.payments().cooldownMillis();
        long now = System.currentTimeMillis();
        long lastPayment = lastPaymentMillis.getOrDefault(sourceId, 0L);
        if (cooldownMillis > 0 && lastPayment + cooldownMillis > now) {
            return failure(TransactionType.PAY, playerRef(sourceId), playerRef(targetId), amountMinor, sourceId, reason, "Payment is on cooldown.");
        }

        PlayerAccount source = account(sourceId, "");
        PlayerAccount target = account(targetId, targetName);
        if (source.frozen() || target.frozen()) {
            return failure(TransactionType.PAY, playerRef(sourceId), playerRef(targetId), amountMinor, sourceId, reason, "One account is frozen.");
        }
        long sourceOld = source.balanceMinor();
        long targetOld = target.balanceMinor();
        // When negative balances are allowed the source may drop below zero; otherwise the full
        // amount must already be there.
        if (!settings.allowNegativeBalances() && sourceOld < amountMinor) {
            return failure(TransactionType.PAY, playerRef(sourceId), playerRef(targetId), amountMinor, sourceId, reason, "Insufficient funds.");
        }
        long sourceNew;
        long targetNew;
        // Both new balances are worked out before either account is written, so an overflow on the
        // target side leaves the source untouched.
        try {
            sourceNew = Math.subtractExact(sourceOld, amountMinor);
            targetNew = Math.addExact(targetOld, amountMinor);
        } catch (ArithmeticException exception) {
            return failure(TransactionType.PAY, playerRef(sourceId), playerRef(targetId), amountMinor, sourceId, reason, "Balance would overflow.");
        }
        source.setBalanceMinor(sourceNew);
        target.setBalanceMinor(targetNew);
        // One record covers both legs, and its balance field is the payer's new balance, not the
        // target's.
        TransactionRecord transaction = record(TransactionRecord.success(TransactionType.PAY, playerRef(sourceId), playerRef(targetId), amountMinor, sourceNew, sourceId, reason));
        // The cooldown clock starts only on success, so failed attempts never block the payer.
        lastPaymentMillis.put(sourceId, now);
        // Two balance events share the same transaction record, payer first.
        emitBalance(sourceId, sourceOld, sourceNew, transaction);
        emitBalance(targetId, targetOld, targetNew, transaction);
        // The result reports the payer's new balance.
        return EconomyResult.success(amountMinor, sourceNew, "Paid " + settings.formatter().format(amountMinor) + ".");
    }

    @Override
    public synchronized EconomyResult setBalance(UUID targetId, String targetName, long amountMinor, UUID actorId, String reason) {
        if (!settings.enabled()) {
            return failure(TransactionType.SET, "", playerRef(targetId), amountMinor, actorId, reason, "StormEconomy is disabled.");
        }
        if (amountMinor < 0 && !settings.allowNegativeBalances()) {
            return failure(TransactionType.SET, "", playerRef(targetId), amountMinor, actorId, reason, "Negative balances are disabled.");
        }
        PlayerAccount target = account(targetId, targetName);
        long oldBalance = target.balanceMinor();
        target.setBalanceMinor(amountMinor);
        TransactionRecord transaction = record(TransactionRecord.success(TransactionType.SET, "", playerRef(targetId), amountMinor, amountMinor, actorId, reason));
        emitBalance(targetId, oldBalance, amountMinor, transaction);
        return EconomyResult.success(amountMinor, amountMinor, "Balance set.");
    }

    @Override
    public synchronized EconomyResult fine(UUID playerId, long amountMinor, UUID actorId, String reason) {
        String fineReason = sourceReason("fine", reason);
        if (!settings.courtFinesChargeOwnedBanks()) {
            return withdraw(playerId, amountMinor, actorId, fineReason);
        }
        return chargeFineFromAccountOrOwnedBanks(playerId, amountMinor, actorId, fineReason);
    }

    @Override
    public synchronized EconomyResult restitute(UUID offenderId, UUID victimId, String victimName, long amountMinor, UUID actorId, String caseId) {
        String reason = sourceReason("restitution", caseId);
        if (offenderId == null) {
            return deposit(victimId, victimName, amountMinor, actorId, reason);
        }
        return pay(offenderId, victimId, victimName, amountMinor, reason);
    }

    /**
     * The result's amount is the balance before the reset. The account is also unfrozen; its
     * record holds the old balance as the amount and the starting balance as the balance.
     */
    public synchronized EconomyResult resetPlayer(UUID targetId, UUID actorId) {
        if (!settings.enabled()) {
            return failure(TransactionType.RESET, playerRef(targetId), playerRef(targetId), 0, actorId, "admin-reset", "StormEconomy is disabled.");
        }
        // The backup runs before any change and its boolean result is ignored, so the reset goes
        // ahead even if the backup fails.
        if (settings.backupBeforeDestructiveActions()) {
            storage.backup(data);
        }
        PlayerAccount account = account(targetId, "");
        long oldBalance = account.balanceMinor();
        account.setBalanceMinor(settings.startingBalanceMinor());
        account.setFrozen(false);
        TransactionRecord transaction = record(TransactionRecord.success(TransactionType.RESET, playerRef(targetId), playerRef(targetId), oldBalance, account.balanceMinor(), actorId, "admin-reset"));
        emitBalance(targetId, oldBalance, account.balanceMinor(), transaction);
        return EconomyResult.success(oldBalance, account.balanceMinor(), "Account reset.");
    }

    /**
     * Changes only the frozen flag. A record is written with amount 0 and a reason that tells
     * freeze from unfreeze, but no balance event is fired because the balance does not move.
     */
    public synchronized EconomyResult freezePlayer(UUID targetId, UUID actorId, boolean frozen) {
        if (!settings.enabled()) {
            return failure(frozen ? TransactionType.FREEZE : TransactionType.UNFREEZE, "", playerRef(targetId), 0, actorId, "admin-freeze", "StormEconomy is disabled.");
        }
        PlayerAccount account = account(targetId, "");
        account.setFrozen(frozen);
        record(TransactionRecord.success(frozen ? TransactionType.FREEZE : TransactionType.UNFREEZE, "", playerRef(targetId), 0, account.balanceMinor(), actorId, frozen ? "admin-freeze" : "admin-unfreeze"));
        return EconomyResult.success(0, account.balanceMinor(), frozen ? "Account frozen." : "Account unfrozen.");
    }

    @Override
    public synchronized Optional<BankAccount> bank(String name) {
        return Optional.ofNullable(data.banks().get(normalizeBankName(name)));
    }

    @Override
    public synchronized EconomyResult createBank(String name, UUID ownerId, UUID actorId) {
        if (!settings.enabled()) {
            return failure(TransactionType.BANK_CREATE, "", "bank:" + safeName(name), 0, actorId, "bank-create", "StormEconomy is disabled.");
        }
        // validateBankName both normalizes the name and checks it against the configured pattern,
        // so "  Vault " is stored as "vault" if that passes the pattern.
        Optional<String> validName = validateBankName(name);
        if (validName.isEmpty()) {
            return failure(TransactionType.BANK_CREATE, "", "bank:" + safeName(name), 0, actorId, "bank-create", "Invalid bank name.");
        }
        String bankName = validName.get();
        if (data.banks().containsKey(bankName)) {
            return failure(TransactionType.BANK_CREATE, "", "bank:" + bankName, 0, actorId, "bank-create", "Bank already exists.");
        }
        long now = System.currentTimeMillis();
        BankAccount bank = new BankAccount(bankName, ownerId, 0, false, now, now);
        data.banks().put(bankName, bank);
        TransactionRecord transaction = record(TransactionRecord.success(TransactionType.BANK_CREATE, "", "bank:" + bankName, 0, 0, actorId, "bank-create"));
        emitBank(bankName, "create", transaction);
        return EconomyResult.success(0, 0, "Bank created.");
    }

    @Override
    public synchronized EconomyResult deleteBank(String name, UUID actorId) {
        if (!settings.enabled()) {
            return failure(TransactionType.BANK_DELETE, "bank:" + safeName(name), "", 0, actorId, "bank-delete", "StormEconomy is disabled.");
        }
        String bankName = normalizeBankName(name);
        BankAccount bank = data.banks().get(bankName);
        if (bank == null) {
            return failure(TransactionType.BANK_DELETE, "bank:" + bankName, "", 0, actorId, "bank-delete", "Bank not found.");
        }
        // The backup is taken only once the bank is known to exist, and before it is removed.
        if (settings.backupBeforeDestructiveActions()) {
            storage.backup(data);
        }
        data.banks().remove(bankName);
        TransactionRecord transaction = record(TransactionRecord.success(TransactionType.BANK_DELETE, "bank:" + bankName, "", bank.balanceMinor(), 0, actorId, "bank-delete"));
        emitBank(bankName, "delete", transaction);
        return EconomyResult.success(bank.balanceMinor(), 0, "Bank deleted.");
    }

    @Override
    public synchronized EconomyResult bankDeposit(String bankName, UUID sourceId, long amountMinor, UUID actorId) {
        return bankDeposit(bankName, sourceId, amountMinor, actorId, "bank-deposit");
    }

    @Override
    public synchronized EconomyResult bankDeposit(String bankName, UUID sourceId, long amountMinor, UUID actorId, String reason) {
        if (!settings.enabled()) {
            return failure(TransactionType.BANK_DEPOSIT, playerRef(sourceId), "bank:" + safeName(bankName), amountMinor, actorId, reason, "StormEconomy is disabled.");
        }
        BankAccount bank = data.banks().get(normalizeBankName(bankName));
        if (bank == null) {
            return failure(TransactionType.BANK_DEPOSIT, playerRef(sourceId), "bank:" + bankName, amountMinor, actorId, reason, "Bank not found.");
        }
        if (bank.frozen()) {
            return failure(TransactionType.BANK_DEPOSIT, playerRef(sourceId), "bank:" + bank.name(), amountMinor, actorId, reason, "Bank is frozen.");
        }
        PlayerAccount source = account(sourceId, "");
        // The amount, frozen-player and funds checks come from withdrawFromAccount, and its
        // failure result is returned unchanged.
        EconomyResult withdrawn = withdrawFromAccount(source, amountMinor, actorId, reason, TransactionType.BANK_DEPOSIT);
        if (!withdrawn.success()) {
            return withdrawn;
        }
        long oldBalance = bank.balanceMinor();
        long newBalance;
        try {
            newBalance = Math.addExact(oldBalance, amountMinor);
        } catch (ArithmeticException exception) {
            // Give the already withdrawn amount back to the player.
            source.setBalanceMinor(source.balanceMinor() + amountMinor);
            // The player's earlier withdrawal record and balance event stay in the history; only
            // the balance itself is put back.
            return failure(TransactionType.BANK_DEPOSIT, playerRef(sourceId), "bank:" + bank.name(), amountMinor, actorId, reason, "Bank balance would overflow.");
        }
        bank.setBalanceMinor(newBalance);
        // The record's balance is the bank's new balance.
        TransactionRecord transaction = record(TransactionRecord.success(TransactionType.BANK_DEPOSIT, playerRef(sourceId), "bank:" + bank.name(), amountMinor, newBalance, actorId, reason));
        emitBank(bank.name(), "deposit", transaction);
        return EconomyResult.success(amountMinor, newBalance, "Bank deposit complete.");
    }

    @Override
    public synchronized EconomyResult bankCredit(String bankName, long amountMinor, UUID actorId, String reason) {
        if (!settings.enabled()) {
            return failure(TransactionType.BANK_CREDIT, "", "bank:" + safeName(bankName), amountMinor, actorId, reason, "StormEconomy is disabled.");
        }
        BankAccount bank = data.banks().get(normalizeBankName(bankName));
        if (bank == null) {
            return failure(TransactionType.BANK_CREDIT, "", "bank:" + safeName(bankName), amountMinor, actorId, reason, "Bank not found.");
        }
        if (bank.frozen()) {
            return failure(TransactionType.BANK_CREDIT, "", "bank:" + bank.name(), amountMinor, actorId, reason, "Bank is frozen.");
        }
        if (amountMinor <= 0) {
            return failure(TransactionType.BANK_CREDIT, "", "bank:" + bank.name(), amountMinor, actorId, reason, "Amount must be positive.");
        }
        long oldBalance = bank.balanceMinor();
        long newBalance;
        try {
            newBalance = Math.addExact(oldBalance, amountMinor);
        } catch (ArithmeticException exception) {
            return failure(TransactionType.BANK_CREDIT, "", "bank:" + bank.name(), amountMinor, actorId, reason, "Bank balance would overflow.");
        }
        bank.setBalanceMinor(newBalance);
        TransactionRecord transaction = record(TransactionRecord.success(TransactionType.BANK_CREDIT, "", "bank:" + bank.name(), amountMinor, newBalance, actorId, reason));
        emitBank(bank.name(), "credit", transaction);
        return EconomyResult.success(amountMinor, newBalance, "Bank credit complete.");
    }

    @Override
    public synchronized EconomyResult bankWithdraw(String bankName, UUID targetId, String targetName, long amountMinor, UUID actorId) {
        return bankWithdraw(bankName, targetId, targetName, amountMinor, actorId, "bank-withdraw");
    }

    @Override
    public synchronized EconomyResult bankWithdraw(String bankName, UUID targetId, String targetName, long amountMinor, UUID actorId, String reason) {
        if (!settings.enabled()) {
            return failure(TransactionType.BANK_WITHDRAW, "bank:" + safeName(bankName), playerRef(targetId), amountMinor, actorId, reason, "StormEconomy is disabled.");
        }
        BankAccount bank = data.banks().get(normalizeBankName(bankName));
        if (bank == null) {
            return failure(TransactionType.BANK_WITHDRAW, "bank:" + bankName, playerRef(targetId), amountMinor, actorId, reason, "Bank not found.");
        }
        if (bank.frozen()) {
            return failure(TransactionType.BANK_WITHDRAW, "bank:" + bank.name(), playerRef(targetId), amountMinor, actorId, reason, "Bank is frozen.");
        }
        if (amountMinor <= 0) {
            return failure(TransactionType.BANK_WITHDRAW, "bank:" + bank.name(), playerRef(targetId), amountMinor, actorId, reason, "Amount must be positive.");
        }
        // With bank negative balances disabled, a balance of 50 and an amount of 80 is refused.
        // With them enabled, the bank may go to -30.
        if (!settings.allowBankNegativeBalances() && bank.balanceMinor() < amountMinor) {
            return failure(TransactionType.BANK_WITHDRAW, "bank:" + bank.name(), playerRef(targetId), amountMinor, actorId, reason, "Bank has insufficient funds.");
        }
        long bankOld = bank.balanceMinor();
        long bankNew;
        try {
            bankNew = Math.subtractExact(bankOld, amountMinor);
        } catch (ArithmeticException exception) {
            return failure(TransactionType.BANK_WITHDRAW, "bank:" + bank.name(), playerRef(targetId), amountMinor, actorId, reason, "Bank balance would overflow.");
        }
        bank.setBalanceMinor(bankNew);
        // deposit can still fail here, for example when the player account is frozen or the player
        // balance would overflow.
        EconomyResult deposited = deposit(targetId, targetName, amountMinor, actorId, reason);
        if (!deposited.success()) {
            // Restore the bank balance when the player could not receive the money.
            bank.setBalanceMinor(bankOld);
            return deposited;
        }
        // The result and the record report the bank's new balance, not the player's.
        TransactionRecord transaction = record(TransactionRecord.success(TransactionType.BANK_WITHDRAW, "bank:" + bank.name(), playerRef(targetId), amountMinor, bankNew, actorId, reason));
        emitBank(bank.name(), "withdraw", transaction);
        return EconomyResult.success(amountMinor, bankNew, "Bank withdrawal complete.");
    }

    @Override
    public synchronized EconomyResult bankTransfer(String bankName, UUID targetId, String targetName, long amountMinor, UUID actorId) {
        return bankWithdraw(bankName, targetId, targetName, amountMinor, actorId);
    }

    @Override
    public synchronized EconomyResult bankTransferToBank(String sourceBankName, String targetBankName, long amountMinor, UUID actorId, String reason) {
        if (!settings.enabled()) {
            return failure(TransactionType.BANK_TRANSFER, "bank:" + safeName(sourceBankName), "bank:" + safeName(targetBankName), amountMinor, actorId, reason, "StormEconomy is disabled.");
        }
        BankAccount source = data.banks().get(normalizeBankName(sourceBankName));
        BankAccount target = data.banks().get(normalizeBankName(targetBankName));
        if (source == null || target == null) {
            return failure(TransactionType.BANK_TRANSFER, "bank:" + safeName(sourceBankName), "bank:" + safeName(targetBankName), amountMinor, actorId, reason, "Bank not found.");
        }
        if (source.name().equals(target.name())) {
            return failure(TransactionType.BANK_TRANSFER, "bank:" + source.name(), "bank:" + target.name(), amountMinor, actorId, reason, "Source and target banks must be different.");
        }
        if (source.frozen() || target.frozen()) {
            return failure(TransactionType.BANK_TRANSFER, "bank:" + source.name(), "bank:" + target.name(), amountMinor, actorId, reason, "Bank is frozen.");
        }
        if (amountMinor <= 0) {
            return failure(TransactionType.BANK_TRANSFER, "bank:" + source.name(), "bank:" + target.name(), amountMinor, actorId, reason, "Amount must be positive.");
        }
        if (!settings.allowBankNegativeBalances() && source.balanceMinor() < amountMinor) {
            return failure(TransactionType.BANK_TRANSFER, "bank:" + source.name(), "bank:" + target.name(), amountMinor, actorId, reason, "Source bank has insufficient funds.");
        }
        long sourceNew;
        long targetNew;
        // Both new balances are worked out before either bank is written, so an overflow leaves
        // both unchanged.
        try {
            sourceNew = Math.subtractExact(source.balanceMinor(), amountMinor);
            targetNew = Math.addExact(target.balanceMinor(), amountMinor);
        } catch (ArithmeticException exception) {
            return failure(TransactionType.BANK_TRANSFER, "bank:" + source.name(), "bank:" + target.name(), amountMinor, actorId, reason, "Bank balance would overflow.");
        }
        source.setBalanceMinor(sourceNew);
        target.setBalanceMinor(targetNew);
        // The record's balance is the target bank's new balance, and one record feeds both the
        // transfer-out and the transfer-in events.
        TransactionRecord transaction = record(TransactionRecord.success(TransactionType.BANK_TRANSFER, "bank:" + source.name(), "bank:" + target.name(), amountMinor, targetNew, actorId, reason));
        emitBank(source.name(), "transfer-out", transaction);
        emitBank(target.name(), "transfer-in", transaction);
        return EconomyResult.success(amountMinor, targetNew, "Bank transfer complete.");
    }

    @Override
    public synchronized EconomyResult bankCharge(String bankName, long amountMinor, UUID actorId, String reason) {
        if (!settings.enabled()) {
            return failure(TransactionType.BANK_WITHDRAW, "bank:" + safeName(bankName), "", amountMinor, actorId, reason, "StormEconomy is disabled.");
        }
        BankAccount bank = data.banks().get(normalizeBankName(bankName));
        if (bank == null) {
            return failure(TransactionType.BANK_WITHDRAW, "bank:" + bankName, "", amountMinor, actorId, reason, "Bank not found.");
        }
        if (bank.frozen()) {
            return failure(TransactionType.BANK_WITHDRAW, "bank:" + bank.name(), "", amountMinor, actorId, reason, "Bank is frozen.");
        }
        if (amountMinor <= 0) {
            return failure(TransactionType.BANK_WITHDRAW, "bank:" + bank.name(), "", amountMinor, actorId, reason, "Amount must be positive.");
        }
        if (!settings.allowBankNegativeBalances() && bank.balanceMinor() < amountMinor) {
            return failure(TransactionType.BANK_WITHDRAW, "bank:" + bank.name(), "", amountMinor, actorId, reason, "Bank has insufficient funds.");
        }
        long oldBalance = bank.balanceMinor();
        long newBalance;
        try {
            newBalance = Math.subtractExact(oldBalance, amountMinor);
        } catch (ArithmeticException exception) {
            return failure(TransactionType.BANK_WITHDRAW, "bank:" + bank.name(), "", amountMinor, actorId, reason, "Bank balance would overflow.");
        }
        bank.setBalanceMinor(newBalance);
        TransactionRecord transaction = record(TransactionRecord.success(TransactionType.BANK_WITHDRAW, "bank:" + bank.name(), "", amountMinor, newBalance, actorId, reason));
        emitBank(bank.name(), "charge", transaction);
        return EconomyResult.success(amountMinor, newBalance, "Bank charge complete.");
    }

    @Override
    public synchronized EconomyResult addBankMember(String bankName, UUID memberId, UUID actorId) {
        if (!settings.enabled()) {
            return failure(TransactionType.SET, "", "bank:" + safeName(bankName), 0, actorId, "bank-member-add", "StormEconomy is disabled.");
        }
        BankAccount bank = data.banks().get(normalizeBankName(bankName));
        if (bank == null) {
            return EconomyResult.failure(0, 0, "Bank not found.");
        }
        // The result of add is not checked, so repeating the call still touches the bank and
        // writes a record.
        bank.members().add(memberId);
        bank.touch();
        record(TransactionRecord.success(TransactionType.SET, "", "bank:" + bank.name(), 0, bank.balanceMinor(), actorId, "bank-member-add"));
        return EconomyResult.success(0, bank.balanceMinor(), "Member added.");
    }

    @Override
    public synchronized EconomyResult removeBankMember(String bankName, UUID memberId, UUID actorId) {
        if (!settings.enabled()) {
            return failure(TransactionType.SET, "", "bank:" + safeName(bankName), 0, actorId, "bank-member-remove", "StormEconomy is disabled.");
        }
        BankAccount bank = data.banks().get(normalizeBankName(bankName));
        if (bank == null) {
            return EconomyResult.failure(0, 0, "Bank not found.");
        }
        bank.members().remove(memberId);
        bank.touch();
        record(TransactionRecord.success(TransactionType.SET, "", "bank:" + bank.name(), 0, bank.balanceMinor(), actorId, "bank-member-remove"));
        return EconomyResult.success(0, bank.balanceMinor(), "Member removed.");
    }

    @Override
    public synchronized EconomyResult freezeBank(String bankName, UUID actorId, boolean frozen) {
        if (!settings.enabled()) {
            return failure(frozen ? TransactionType.FREEZE : TransactionType.UNFREEZE, "", "bank:" + safeName(bankName), 0, actorId, frozen ? "bank-freeze" : "bank-unfreeze", "StormEconomy is disabled.");
        }
        BankAccount bank = data.banks().get(normalizeBankName(bankName));
        if (bank == null) {
            return EconomyResult.failure(0, 0, "Bank not found.");
        }
        bank.setFrozen(frozen);
        TransactionRecord transaction = record(TransactionRecord.success(frozen ? TransactionType.FREEZE : TransactionType.UNFREEZE, "", "bank:" + bank.name(), 0, bank.balanceMinor(), actorId, frozen ? "bank-freeze" : "bank-unfreeze"));
        emitBank(bank.name(), frozen ? "freeze" : "unfreeze", transaction);
        return EconomyResult.success(0, bank.balanceMinor(), frozen ? "Bank frozen." : "Bank unfrozen.");
    }

    /**
     * Pays a keyed reward at most once per cooldown window. Refusals made here return the player's
     * current balance and, unlike failure(), write no record; a refusal inside deposit is recorded
     * as usual.
     */
    public synchronized EconomyResult reward(UUID playerId, String playerName, String rewardKey, long amountMinor, long cooldownMillis) {
        if (!settings.enabled() || !settings.rewards().enabled() || amountMinor <= 0) {
            return EconomyResult.failure(amountMinor, balance(playerId), "Reward disabled.");
        }
        // The cooldown key joins the reward key and the player id, for example "daily:" followed
        // by the UUID, so each reward keeps its own clock for each player.
        String key = rewardKey + ":" + playerId;
        long now = System.currentTimeMillis();
        // Stored values are absolute expiry times, not durations; a missing key defaults to 0 and
        // never blocks.
        long next = data.rewardCooldowns().getOrDefault(key, 0L);
        if (next > now) {
            return EconomyResult.failure(amountMinor, balance(playerId), "Reward on cooldown.");
        }
        EconomyResult result = deposit(playerId, playerName, amountMinor, null, "reward:" + rewardKey);
        // The cooldown lives in the saved data, so it survives save and load. It is set only when
        // the deposit succeeded and a positive cooldown was asked for.
        if (result.success() && cooldownMillis > 0) {
            data.rewardCooldowns().put(key, now + cooldownMillis);
        }
        if (result.success() && plugin != null && settings.emitBukkitEvents()) {
            // History is newest first and deposit has just recorded its success, so index 0 is
            // that deposit's record. The list can only be empty here if the history limit trims
            // away everything.
            plugin.getServer().getPluginManager().callEvent(new StormEconomyRewardEvent(playerId, playerName, rewardKey, amountMinor, data.transactions().isEmpty() ? null : data.transactions().get(0)));
        }
        return result;
    }

    @Override
    public synchronized List<PlayerAccount> topAccounts(int limit) {
        return data.players().values().stream()
                .sorted(Comparator.comparingLong(PlayerAccount::balanceMinor).reversed().thenComparing(PlayerAccount::name, String.CASE_INSENSITIVE_ORDER))
                .limit(Math.max(1, limit))
                .toList();
    }

    @Override
    public synchronized List<TransactionRecord> history(int limit) {
        return data.transactions().stream()
                .sorted(Comparator.comparingLong(TransactionRecord::createdMillis).reversed())
                .limit(Math.max(1, limit))
                .toList();
    }

    @Override
    public synchronized List<TransactionRecord> history(TransactionFilter filter) {
        // Pages are 1-based, so page 3 with limit 10 skips 20 entries. The cast to long before
        // multiplying keeps a large page number from wrapping in int arithmetic.
        long skip = (long) (filter.page() - 1) * filter.limit();
        return data.transactions().stream()
                .filter(transaction -> matches(filter, transaction))
                .sorted(Comparator.comparingLong(TransactionRecord::createdMillis).reversed())
                .skip(skip)
                .limit(filter.limit())
                .toList();
    }

    @Override
    public synchronized long countHistory(TransactionFilter filter) {
        return data.transactions().stream()
                .filter(transaction -> matches(filter, transaction))
                .count();
    }

    @Override
    public synchronized PlayerEconomySettings playerSettings(UUID playerId) {
        return data.playerSettings().computeIfAbsent(playerId, uuid -> new PlayerEconomySettings(uuid, settings.payments().receiveDefaultEnabled(), settings.payments().confirmationDefaultEnabled(), System.currentTimeMillis()));
    }

    @Override
    public synchronized EconomyResult setReceivingPayments(UUID playerId, boolean receivingPayments, UUID actorId) {
        PlayerEconomySettings playerSettings = playerSettings(playerId);
        playerSettings.setReceivingPayments(receivingPayments);
        record(TransactionRecord.success(TransactionType.PAY_TOGGLE, "", playerRef(playerId), 0, 0, actorId, receivingPayments ? "paytoggle:on" : "paytoggle:off"));
        emitPayToggle(playerSettings);
        return EconomyResult.success(0, balance(playerId), receivingPayments ? "Payments enabled." : "Payments disabled.");
    }

    @Override
    public synchronized EconomyResult setPayConfirmation(UUID playerId, boolean requireConfirmation, UUID actorId) {
        PlayerEconomySettings playerSettings = playerSettings(playerId);
        playerSettings.setRequirePayConfirmation(requireConfirmation);
        record(TransactionRecord.success(TransactionType.PAY_CONFIRM, "", playerRef(playerId), 0, 0, actorId, requireConfirmation ? "payconfirm:on" : "payconfirm:off"));
        emitPayToggle(playerSettings);
        return EconomyResult.success(0, balance(playerId), requireConfirmation ? "Payment confirmation enabled." : "Payment confirmation disabled.");
    }

    @Override
    public synchronized boolean requiresPaymentConfirmation(UUID sourceId, long amountMinor) {
        return playerSettings(sourceId).requirePayConfirmation() || amountMinor >= settings.payments().confirmationThresholdMinor();
    }

    @Override
    public long paymentConfirmationTimeoutMillis() {
        return settings.payments().confirmationTimeoutMillis();
    }

    @Override
    public synchronized OptionalLong materialWorth(Material material) {
        if (material == null || material.isAir()) {
            return OptionalLong.empty();
        }
        Long value = data.materialWorth().get(material);
        return value == null || value <= 0 ? OptionalLong.empty() : OptionalLong.of(value);
    }

    @Override
    public synchronized EconomyResult setMaterialWorth(Material material, long worthMinor, UUID actorId) {
        if (material == null || material.isAir()) {
            return EconomyResult.failure(0, 0, "Invalid material.");
        }
        if (worthMinor <= 0) {
            return EconomyResult.failure(worthMinor, 0, "Worth must be positive.");
        }
        long oldWorth = data.materialWorth().getOrDefault(material, 0L);
        data.materialWorth().put(material, worthMinor);
        // Source and target are both the material reference, built from the key without its
        // namespace, for example "material:stone".
        record(TransactionRecord.success(TransactionType.WORTH_SET, "material:" + material.getKey().getKey(), "material:" + material.getKey().getKey(), worthMinor, worthMinor, actorId, "worth-set"));
        emitWorthChange(material, oldWorth, worthMinor, actorId);
        return EconomyResult.success(worthMinor, worthMinor, "Worth set to " + settings.formatter().format(worthMinor) + ".");
    }

    @Override
    public synchronized EconomyResult clearMaterialWorth(Material material, UUID actorId) {
        if (material == null || material.isAir()) {
            return EconomyResult.failure(0, 0, "Invalid material.");
        }
        long oldWorth = data.materialWorth().getOrDefault(material, 0L);
        data.materialWorth().remove(material);
        record(TransactionRecord.success(TransactionType.WORTH_SET, "material:" + material.getKey().getKey(), "material:" + material.getKey().getKey(), 0, 0, actorId, "worth-clear"));
        emitWorthChange(material, oldWorth, 0, actorId);
        return EconomyResult.success(0, 0, "Worth cleared.");
    }

    @Override
    public synchronized SellQuote quoteSell(Iterable<ItemStack> items, Material filter, int maxItems) {
        long total = 0;
        int itemCount = 0;
        int remaining = maxItems <= 0 ? Integer.MAX_VALUE : maxItems;
        Map<Material, Integer> soldItems = new LinkedHashMap<>();
        for (ItemStack item : items) {
            // Stacks are skipped rather than rejected, so unsellable or unpriced stacks just do
            // not count toward the quote.
            if (item == null || item.getType().isAir() || item.getAmount() <= 0) {
                continue;
            }
            if (filter != null && item.getType() != filter) {
                continue;
            }
            if (!sellableItem(item)) {
                continue;
            }
            OptionalLong worth = materialWorth(item.getType());
            if (worth.isEmpty()) {
                continue;
            }
            // Caps each stack by what is left of maxItems. Example: with maxItems 10, a stack of
            // 64 worth 5 gives count 10, total 50 and remaining 0, and the loop stops.
            int count = Math.min(item.getAmount(), remaining);
            if (count <= 0) {
                break;
            }
            try {
                // An overflow in either the product or the running sum fails the whole quote
                // instead of returning a partial total.
                total = Math.addExact(total, Math.multiplyExact(worth.orElseThrow(), count));
            } catch (ArithmeticException exception) {
                return SellQuote.failure("Sell value would overflow.");
            }
            itemCount += count;
            remaining -= count;
            // soldItems is a LinkedHashMap, so materials appear in the order they were first met,
            // and several stacks of one material add up.
            soldItems.merge(item.getType(), count, Integer::sum);
            if (remaining <= 0) {
                break;
            }
        }
        // A quote with no counted items is a failure, never a zero-value success.
        if (itemCount <= 0) {
            return SellQuote.failure("No sellable items found.");
        }
        return SellQuote.success(total, itemCount, soldItems);
    }

    @Override
    public synchronized EconomyResult sell(UUID targetId, String targetName, SellQuote quote, UUID actorId, String reason) {
        if (!settings.enabled()) {
            return failure(TransactionType.SELL, "", playerRef(targetId), quote.totalMinor(), actorId, reason, "StormEconomy is disabled.");
        }
        // Failed quotes and any quote with no value or no items are all reported as having no
        // sellable items.
        if (!quote.success() || quote.totalMinor() <= 0 || quote.itemCount() <= 0) {
            return failure(TransactionType.SELL, "", playerRef(targetId), quote.totalMinor(), actorId, reason, "No sellable items found.");
        }
        PlayerAccount target = account(targetId, targetName);
        if (target.frozen()) {
            return failure(TransactionType.SELL, "", playerRef(targetId), quote.totalMinor(), actorId, reason, "Account is frozen.");
        }
        long oldBalance = target.balanceMinor();
        long newBalance;
        try {
            newBalance = Math.addExact(oldBalance, quote.totalMinor());
        } catch (ArithmeticException exception) {
            return failure(TransactionType.SELL, "", playerRef(targetId), quote.totalMinor(), actorId, reason, "Balance would overflow.");
        }
        target.setBalanceMinor(newBalance);
        TransactionRecord transaction = record(TransactionRecord.success(TransactionType.SELL, "", playerRef(targetId), quote.totalMinor(), newBalance, actorId, reason));
        emitBalance(targetId, oldBalance, newBalance, transaction);
        emitSell(targetId, quote, transaction);
        return EconomyResult.success(quote.totalMinor(), newBalance, "Sold " + quote.itemCount() + " item(s) for " + settings.formatter().format(quote.totalMinor()) + ".");
    }

    @Override
    public synchronized EconomyAuditSummary auditSummary() {
        Map<String, Integer> names = new LinkedHashMap<>();
        for (PlayerAccount account : data.players().values()) {
            if (!account.name().isBlank()) {
                names.merge(account.name().toLowerCase(Locale.ROOT), 1, Integer::sum);
            }
        }
        // Keep only names shared by more than one account.
        names.entrySet().removeIf(entry -> entry.getValue() <= 1);
        // Map.copyOf gives the summary an unmodifiable snapshot of the duplicate names.
        return new EconomyAuditSummary(
                data.players().size(),
                data.banks().size(),
                data.transactions().size(),
                data.rewardCooldowns().size(),
                data.playerSettings().size(),
                data.materialWorth().size(),
                totalPlayerSupply(),
                totalBankSupply(),
                Map.copyOf(names)
        );
    }

    @Override
    public synchronized long totalPlayerSupply() {
        return data.players().values().stream().mapToLong(PlayerAccount::balanceMinor).sum();
    }

    @Override
    public synchronized long totalBankSupply() {
        return data.banks().values().stream().mapToLong(BankAccount::balanceMinor).sum();
    }

    @Override
    public MoneyFormatter formatter() {
        return settings.formatter();
    }

    @Override
    public String storageDescription() {
        return storage.description();
    }

    @Override
    public boolean storageHealthy() {
        return storage.healthy();
    }

    public String storageIssue() {
        return storage.lastFailureMessage();
    }

    @Override
    public boolean canUseBank(UUID playerId, BankAccount bank) {
        return bank.memberOrOwner(playerId);
    }

    @Override
    public boolean canManageBank(UUID playerId, BankAccount bank) {
        return bank.ownerId().equals(playerId);
    }

    /**
     * Returns the normalized name when it is non-blank and matches the configured pattern in full
     * (matches() requires the whole string to fit), otherwise empty. Not synchronized; it reads
     * only settings.
     */
    public Optional<String> validateBankName(String bankName) {
        String normalized = normalizeBankName(bankName);
        if (normalized.isBlank() || !settings.bankNamePattern().matcher(normalized).matches()) {
            return Optional.empty();
        }
        return Optional.of(normalized);
    }

    private void applyWorthDefaults() {
        // Seeds only an empty map, so a partial set of saved prices is never topped up with newly
        // configured defaults.
        if (data.materialWorth().isEmpty()) {
            data.materialWorth().putAll(settings.worth().configuredValues());
        }
    }

    /**
     * A transaction passes only when every filter that is set matches; blank strings and a null
     * type or success mean no constraint.
     */
    private boolean matches(TransactionFilter filter, TransactionRecord transaction) {
        // The player filter matches the source, the target, or the actor rendered as
        // "player:<uuid>", each ignoring case. A filter holding a player's ref therefore finds
        // payments that player sent or received and actions the player performed on others.
        if (!filter.playerRef().isBlank()
                && !transaction.sourceRef().equalsIgnoreCase(filter.playerRef())
                && !transaction.targetRef().equalsIgnoreCase(filter.playerRef())
                && (transaction.actorId() == null || !playerRef(transaction.actorId()).equalsIgnoreCase(filter.playerRef()))) {
            return false;
        }
        // The bank filter checks only source and target, since a bank never appears as an actor.
        if (!filter.bankRef().isBlank() && !transaction.sourceRef().equalsIgnoreCase(filter.bankRef()) && !transaction.targetRef().equalsIgnoreCase(filter.bankRef())) {
            return false;
        }
        if (filter.type() != null && transaction.type() != filter.type()) {
            return false;
        }
        // success is a Boolean here, with null meaning either outcome, and it is unboxed only
        // after the null check.
        if (filter.success() != null && transaction.success() != filter.success()) {
            return false;
        }
        // The record's reason is lowercased with Locale.ROOT before the substring test, and the
        // filter text is compared as given.
        return filter.reasonContains().isBlank() || transaction.reason().toLowerCase(Locale.ROOT).contains(filter.reasonContains());
    }

    /**
     * Blocked materials are refused outright. When the configuration allows custom items, or the
     * item has no meta, any other material passes; otherwise only plain items pass.
     */
    private boolean sellableItem(ItemStack item) {
        Material material = item.getType();
        if (material.isAir() || StormEconomyService.blockedSellMaterial(material)) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null || settings.worth().allowCustomItems()) {
            return true;
        }
        // Items whose meta holds a block state, such as filled containers, are refused.
        if (meta instanceof BlockStateMeta) {
            return false;
        }
        // Pattern-matching instanceof: only damaged items are refused, so an undamaged item with
        // Damageable meta still passes.
        if (meta instanceof Damageable damageable && damageable.hasDamage()) {
            return false;
        }
        // A custom display name, any lore or any enchantment makes the item unsellable.
        return !meta.hasDisplayName() && !meta.hasLore() && !meta.hasEnchants();
    }

    /**
     * Matches whole families by the suffix of the enum name, so every material ending in, for
     * example, "_PICKAXE" is blocked whatever it is made of. The remaining entries are single
     * materials.
     */
    private static boolean blockedSellMaterial(Material material) {
        String name = material.name();
        return name.endsWith("_SHULKER_BOX")
                || name.endsWith("_SWORD")
                || name.endsWith("_PICKAXE")
                || name.endsWith("_AXE")
                || name.endsWith("_SHOVEL")
                || name.endsWith("_HOE")
                || name.endsWith("_HELMET")
                || name.endsWith("_CHESTPLATE")
                || name.endsWith("_LEGGINGS")
                || name.endsWith("_BOOTS")
                || material == Material.CHEST
                || material == Material.TRAPPED_CHEST
                || material == Material.BARREL
                || material == Material.FURNACE
                || material == Material.BLAST_FURNACE
                || material == Material.SMOKER
                || material == Material.DISPENSER
                || material == Material.DROPPER
                || material == Material.HOPPER
                || material == Material.LECTERN
                || material == Material.JUKEBOX
                || material == Material.CRAFTER
                || material == Material.ENCHANTED_BOOK
                || material == Material.BOW
                || material == Material.CROSSBOW
                || material == Material.TRIDENT
                || material == Material.SHIELD
                || material == Material.FISHING_ROD
                || material == Material.SHEARS
                || material == Material.FLINT_AND_STEEL
                || material == Material.ELYTRA
                || material == Material.MACE
                || material == Material.BRUSH;
    }

    /**
     * Shared debit step for withdraw, bank deposits and fines; every caller already holds the
     * lock. The type is passed in so the record shows the calling operation. On success it records
     * the debit and fires a balance event itself, so callers do not record the debit again.
     */
    private EconomyResult withdrawFromAccount(PlayerAccount source, long amountMinor, UUID actorId, String reason, TransactionType type) {
        if (!settings.enabled()) {
            return failure(type, playerRef(source.uuid()), "", amountMinor, actorId, reason, "StormEconomy is disabled.");
        }
        if (amountMinor <= 0) {
            return failure(type, playerRef(source.uuid()), "", amountMinor, actorId, reason, "Amount must be positive.");
        }
        if (source.frozen()) {
            return failure(type, playerRef(source.uuid()), "", amountMinor, actorId, reason, "Account is frozen.");
        }
        // Example with negatives disabled: a balance of 40 and an amount of 50 is refused. With
        // them enabled, the balance becomes -10.
        if (!settings.allowNegativeBalances() && source.balanceMinor() < amountMinor) {
            return failure(type, playerRef(source.uuid()), "", amountMinor, actorId, reason, "Insufficient funds.");
        }
        long oldBalance = source.balanceMinor();
        long newBalance;
        try {
            newBalance = Math.subtractExact(oldBalance, amountMinor);
        } catch (ArithmeticException exception) {
            return failure(type, playerRef(source.uuid()), "", amountMinor, actorId, reason, "Balance would overflow.");
        }
        source.setBalanceMinor(newBalance);
        TransactionRecord transaction = record(TransactionRecord.success(type, playerRef(source.uuid()), "", amountMinor, newBalance, actorId, reason));
        emitBalance(source.uuid(), oldBalance, newBalance, transaction);
        return EconomyResult.success(amountMinor, newBalance, "Withdrew " + settings.formatter().format(amountMinor) + ".");
    }

    /**
     * Each refusal routed here adds a failed record to the history and events. The result's
     * balance is always 0, not the account's real balance.
     */
    private EconomyResult failure(TransactionType type, String sourceRef, String targetRef, long amountMinor, UUID actorId, String reason, String message) {
        record(TransactionRecord.failure(type, sourceRef, targetRef, amountMinor, actorId, reason, message));
        return EconomyResult.failure(amountMinor, 0, message);
    }

    /**
     * The history list is newest first, so the new entry goes to index 0.
     */
    private TransactionRecord record(TransactionRecord transaction) {
        data.transactions().add(0, transaction);
        // Newest entries are kept at the front; trim the oldest beyond the configured limit.
        while (data.transactions().size() > settings.maxHistoryEntries()) {
            data.transactions().remove(data.transactions().size() - 1);
        }
        // If the limit is 0 or below, the loop empties the list, yet the record is still returned
        // and forwarded below.
        if (plugin != null && settings.emitBukkitEvents()) {
            plugin.getServer().getPluginManager().callEvent(new StormEconomyTransactionEvent(transaction));
        }
        // The ledger bridge receives every record, success or failure, whenever a plugin is
        // present, whatever the event setting.
        if (plugin != null) {
            plugin.blockLedgerBridge().record(transaction);
        }
        return transaction;
    }

    /**
     * Every emit helper fires only when a plugin is present and events are enabled; without a
     * plugin the service works on its data alone.
     */
    private void emitBalance(UUID playerId, long oldBalanceMinor, long newBalanceMinor, TransactionRecord transaction) {
        if (plugin != null && settings.emitBukkitEvents()) {
            plugin.getServer().getPluginManager().callEvent(new StormEconomyBalanceChangeEvent(playerId, oldBalanceMinor, newBalanceMinor, transaction));
        }
    }

    private void emitBank(String bankName, String action, TransactionRecord transaction) {
        if (plugin != null && settings.emitBukkitEvents()) {
            plugin.getServer().getPluginManager().callEvent(new StormEconomyBankChangeEvent(bankName, action, transaction));
        }
    }

    private void emitPayToggle(PlayerEconomySettings playerSettings) {
        if (plugin != null && settings.emitBukkitEvents()) {
            plugin.getServer().getPluginManager().callEvent(new StormEconomyPayToggleEvent(playerSettings.playerId(), playerSettings.receivingPayments(), playerSettings.requirePayConfirmation()));
        }
    }

    private void emitWorthChange(Material material, long oldWorthMinor, long newWorthMinor, UUID actorId) {
        if (plugin != null && settings.emitBukkitEvents()) {
            plugin.getServer().getPluginManager().callEvent(new StormEconomyWorthChangeEvent(material, oldWorthMinor, newWorthMinor, actorId));
        }
    }

    private void emitSell(UUID playerId, SellQuote quote, TransactionRecord transaction) {
        if (plugin != null && settings.emitBukkitEvents()) {
            plugin.getServer().getPluginManager().callEvent(new StormEconomySellEvent(playerId, quote.totalMinor(), quote.itemCount(), quote.soldItems(), transaction));
        }
    }

    /**
     * Charges a fine that may draw on banks the player owns. If the personal balance covers it, or
     * negative balances are allowed, it is a single withdrawal. Otherwise a plan is worked out
     * first, and nothing is written unless the whole amount can be covered.
     */
    private EconomyResult chargeFineFromAccountOrOwnedBanks(UUID playerId, long amountMinor, UUID actorId, String reason) {
        if (!settings.enabled()) {
            return failure(TransactionType.WITHDRAW, playerRef(playerId), "", amountMinor, actorId, reason, "StormEconomy is disabled.");
        }
        if (amountMinor <= 0) {
            return failure(TransactionType.WITHDRAW, playerRef(playerId), "", amountMinor, actorId, reason, "Amount must be positive.");
        }
        PlayerAccount source = account(playerId, "");
        if (source.frozen()) {
            return failure(TransactionType.WITHDRAW, playerRef(playerId), "", amountMinor, actorId, reason, "Account is frozen.");
        }
        // This branch skips the bank step, so when negative balances are allowed the player goes
        // into debt instead of drawing on banks.
        if (settings.allowNegativeBalances() || source.balanceMinor() >= amountMinor) {
            EconomyResult withdrawn = withdrawFromAccount(source, amountMinor, actorId, reason, TransactionType.WITHDRAW);
            if (!withdrawn.success()) {
                return withdrawn;
            }
            return EconomyResult.success(amountMinor, withdrawn.balanceMinor(), finePaidMessage(amountMinor, false, false));
        }

        // The personal balance is not enough: cover the rest from banks owned by the player.
        FineChargePlan plan = ownedBankFineChargePlan(source, amountMinor);
        // A failed plan leaves every balance unchanged, because planning writes nothing.
        if (!plan.success()) {
            return failure(TransactionType.WITHDRAW, playerRef(playerId), "", amountMinor, actorId, reason, plan.failureMessage());
        }
        // The personal part is 0 when the balance is zero or negative, and then no personal record
        // is written.
        if (plan.personalAmountMinor() > 0) {
            EconomyResult personalCharge = withdrawFromAccount(source, plan.personalAmountMinor(), actorId, reason, TransactionType.WITHDRAW);
            if (!personalCharge.success()) {
                return personalCharge;
            }
        }
        // Bank balances are set to the values worked out in the plan. The lock is held throughout,
        // so they cannot have changed since the plan was made.
        for (BankFineCharge charge : plan.bankCharges()) {
            applyBankFineCharge(charge, actorId, reason);
        }
        // The result's balance is the player's balance after the personal part.
        return EconomyResult.success(amountMinor, source.balanceMinor(), finePaidMessage(amountMinor, plan.personalAmountMinor() > 0, !plan.bankCharges().isEmpty()));
    }

    /**
     * Splits a fine into a personal part and charges on owned, unfrozen banks taken in name order,
     * ignoring case. Example with bank negatives off: balance 30, fine 100, banks "alpha" 50 and
     * "beta" 40. The personal part is 30, leaving 70, and the 90 available covers it. alpha is
     * charged 50, and beta is charged 20, leaving it at 20.
     */
    private FineChargePlan ownedBankFineChargePlan(PlayerAccount source, long amountMinor) {
        long remaining = amountMinor;
        // A negative balance counts as 0, so a balance of -20 gives a personal part of 0 and the
        // banks must cover the whole fine.
        long personalAmount = Math.min(Math.max(0L, source.balanceMinor()), remaining);
        remaining -= personalAmount;

        List<BankAccount> banks = data.banks().values().stream()
                .filter(candidate -> source.uuid().equals(candidate.ownerId()))
                .filter(candidate -> !candidate.frozen())
                .sorted(Comparator.comparing(BankAccount::name, String.CASE_INSENSITIVE_ORDER))
                .toList();
        // With no owned, unfrozen bank the shortfall cannot be covered.
        if (banks.isEmpty()) {
            return FineChargePlan.failure("Insufficient funds.");
        }
        // Checks against the summed positive balances, so a plan that cannot succeed is refused
        // before the loop.
        if (!settings.allowBankNegativeBalances() && ownedBankAvailableMinor(banks) < remaining) {
            return FineChargePlan.failure("Insufficient funds.");
        }

        List<BankFineCharge> bankCharges = new ArrayList<>();
        for (BankAccount bank : banks) {
            if (remaining <= 0) {
                break;
            }
            // With bank negatives allowed, the first bank in order takes the whole remainder and
            // may drop below zero. Otherwise each bank gives at most its positive balance.
            long available = settings.allowBankNegativeBalances() ? remaining : Math.max(0L, bank.balanceMinor());
            long chargeAmount = Math.min(available, remaining);
            if (chargeAmount <= 0) {
                continue;
            }
            long newBalance;
            try {
                newBalance = Math.subtractExact(bank.balanceMinor(), chargeAmount);
            } catch (ArithmeticException exception) {
                return FineChargePlan.failure("Bank balance would overflow.");
            }
            bankCharges.add(new BankFineCharge(bank, chargeAmount, newBalance));
            remaining -= chargeAmount;
        }
        // Reached only when the banks cannot cover the remainder.
        if (remaining > 0) {
            return FineChargePlan.failure("Insufficient funds.");
        }
        return FineChargePlan.success(personalAmount, bankCharges);
    }

    /**
     * Sums the positive balances and stops at Long.MAX_VALUE instead of overflowing: the test
     * before adding keeps the sum from wrapping.
     */
    private long ownedBankAvailableMinor(List<BankAccount> banks) {
        long available = 0L;
        for (BankAccount bank : banks) {
            long bankBalance = Math.max(0L, bank.balanceMinor());
            if (Long.MAX_VALUE - available < bankBalance) {
                return Long.MAX_VALUE;
            }
            available += bankBalance;
        }
        return available;
    }

    /**
     * Writes the planned balance, logs a BANK_WITHDRAW with no target and fires a bank event with
     * action "fine". It does no checks of its own.
     */
    private void applyBankFineCharge(BankFineCharge charge, UUID actorId, String reason) {
        BankAccount bank = charge.bank();
        bank.setBalanceMinor(charge.newBalanceMinor());
        TransactionRecord transaction = record(TransactionRecord.success(TransactionType.BANK_WITHDRAW, "bank:" + bank.name(), "", charge.amountMinor(), charge.newBalanceMinor(), actorId, reason));
        emitBank(bank.name(), "fine", transaction);
    }

    /**
     * The early path, where the personal balance covers the fine, passes false for both flags and
     * gets the plain message.
     */
    private String finePaidMessage(long amountMinor, boolean fromBalance, boolean fromBank) {
        String formatted = settings.formatter().format(amountMinor);
        if (fromBalance && fromBank) {
            return "Fine paid " + formatted + " from balance and owned bank funds.";
        }
        if (fromBank) {
            return "Fine paid " + formatted + " from owned bank funds.";
        }
        return "Fine paid " + formatted + ".";
    }

    /**
     * The reference format used in record source and target fields and in matches(): "player:"
     * followed by the UUID text.
     */
    private static String playerRef(UUID playerId) {
        return "player:" + playerId;
    }

    /**
     * Null becomes the empty string, which validateBankName rejects as blank.
     */
    private static String normalizeBankName(String bankName) {
        return bankName == null ? "" : bankName.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Example: ("fine", "  theft ") gives "fine:theft", and a null or blank value gives
     * "fine:manual".
     */
    private static String sourceReason(String prefix, String value) {
        String clean = value == null || value.isBlank() ? "manual" : value.trim();
        return prefix + ":" + clean;
    }

    /**
     * Only trims the name; null becomes "".
     */
    private static String safeName(String name) {
        return name == null ? "" : name.trim();
    }

    /**
     * One planned bank debit, together with the balance the bank should have after it.
     */
    private record BankFineCharge(BankAccount bank, long amountMinor, long newBalanceMinor) {
    }

    /**
     * The outcome of planning a fine. A blank failure message marks success, so every failure must
     * carry a non-blank message.
     */
    private record FineChargePlan(long personalAmountMinor, List<BankFineCharge> bankCharges, String failureMessage) {
        private static FineChargePlan success(long personalAmountMinor, List<BankFineCharge> bankCharges) {
            // Copies the charge list, so the stored list is unmodifiable.
            return new FineChargePlan(personalAmountMinor, List.copyOf(bankCharges), "");
        }

        private static FineChargePlan failure(String message) {
            return new FineChargePlan(0L, List.of(), message);
        }

        private boolean success() {
            return failureMessage.isBlank();
        }
    }
}
