/*
 * Wraps the StormEconomy service's player and bank money operations behind plain methods that call
 * it by reflection. bind looks up eight service methods plus the success and message accessors of
 * EconomyResult and balanceMinor of BankAccount. Player operations return only a boolean, and bank
 * operations return a BridgeResult carrying the service's message. Both kinds go through
 * invokeDetailed, which turns an unavailable service, an unbound method or a thrown exception into
 * a failure result instead of propagating it. Amounts are long minor units passed through
 * unchanged.
 */
package dev.thunder.minecraftplugins.villagepolitics;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

final class StormEconomyBridge extends OptionalServiceBridge {
    /**
     * Fixed actor id passed on deposit, withdraw, fine and bank credit, charge and transfer calls;
     * createBank instead takes its actor from the caller.
     */
    private static final UUID SERVER_ACTOR = new UUID(0L, 0L);
    private Method deposit;
    private Method withdraw;
    private Method fine;
    private Method bank;
    private Method createBank;
    private Method bankCredit;
    private Method bankCharge;
    private Method bankTransferToBank;
    private Method success;
    private Method message;
    private Method balanceMinor;

    StormEconomyBridge(Logger logger) {
        super("StormEconomy", "dev.thunder.minecraftplugins.stormeconomy.StormEconomyApi", logger);
    }

    @Override
    protected void bind(Class<?> serviceClass, Object provider) throws ReflectiveOperationException {
        deposit = serviceClass.getMethod("deposit", UUID.class, String.class, long.class, UUID.class, String.class);
        withdraw = serviceClass.getMethod("withdraw", UUID.class, long.class, UUID.class, String.class);
        fine = serviceClass.getMethod("fine", UUID.class, long.class, UUID.class, String.class);
        bank = serviceClass.getMethod("bank", String.class);
        createBank = serviceClass.getMethod("createBank", String.class, UUID.class, UUID.class);
        bankCredit = serviceClass.getMethod("bankCredit", String.class, long.class, UUID.class, String.class);
        bankCharge = serviceClass.getMethod("bankCharge", String.class, long.class, UUID.class, String.class);
        bankTransferToBank = serviceClass.getMethod("bankTransferToBank", String.class, String.class, long.class, UUID.class, String.class);
        // EconomyResult and BankAccount are loaded by name so that their accessors can read the
        // objects the service returns, in invokeDetailed and bankBalance.
        Class<?> result = Class.forName("dev.thunder.minecraftplugins.stormeconomy.EconomyResult");
        Class<?> account = Class.forName("dev.thunder.minecraftplugins.stormeconomy.BankAccount");
        success = result.getMethod("success");
        message = result.getMethod("message");
        balanceMinor = account.getMethod("balanceMinor");
    }

    /**
     * The three boolean wrappers keep only success(); the service's message is discarded here.
     */
    boolean deposit(UUID playerId, String playerName, long amountMinor, String reason) {
        return invokeResult(deposit, playerId, playerName, amountMinor, SERVER_ACTOR, reason);
    }

    boolean withdraw(UUID playerId, long amountMinor, String reason) {
        return invokeResult(withdraw, playerId, amountMinor, SERVER_ACTOR, reason);
    }

    boolean fine(UUID playerId, long amountMinor, String reason) {
        return invokeResult(fine, playerId, amountMinor, SERVER_ACTOR, reason);
    }

    BridgeResult createBank(String bankId, UUID ownerId, UUID actorId) {
        return invokeDetailed(createBank, bankId, ownerId, actorId);
    }

    BridgeResult bankCredit(String bankId, long amountMinor, String reason) {
        return invokeDetailed(bankCredit, bankId, amountMinor, SERVER_ACTOR, reason);
    }

    BridgeResult bankCharge(String bankId, long amountMinor, String reason) {
        return invokeDetailed(bankCharge, bankId, amountMinor, SERVER_ACTOR, reason);
    }

    BridgeResult bankTransferToBank(String sourceBankId, String targetBankId, long amountMinor, String reason) {
        return invokeDetailed(bankTransferToBank, sourceBankId, targetBankId, amountMinor, SERVER_ACTOR, reason);
    }

    /**
     * Returns the balance in minor units only when bank(...) returns a non-empty Optional and
     * balanceMinor() yields a Long. An unknown bank id gives empty with no warning, while a thrown
     * exception is logged and also gives empty.
     */
    Optional<Long> bankBalance(String bankId) {
        if (!available() || bank == null || balanceMinor == null) {
            return Optional.empty();
        }
        try {
            Object optional = bank.invoke(provider().orElseThrow(), bankId);
            if (!(optional instanceof Optional<?> value) || value.orElse(null) == null) {
                return Optional.empty();
            }
            Object balance = balanceMinor.invoke(value.orElseThrow());
            return balance instanceof Long amount ? Optional.of(amount) : Optional.empty();
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException exception) {
            logger().log(Level.WARNING, displayName() + " bridge call failed.", exception);
            return Optional.empty();
        }
    }

    private boolean invokeResult(Method method, Object... arguments) {
        return invokeDetailed(method, arguments).success();
    }

    /**
     * ok is true only when the service returned a non-null result whose success() is Boolean.TRUE,
     * so a null result or an unbound accessor counts as failure. The text is "" when the result is
     * null or message is unbound; otherwise it is String.valueOf of message(), so a null message
     * becomes "null".
     */
    private BridgeResult invokeDetailed(Method method, Object... arguments) {
        if (!available() || method == null) {
            return BridgeResult.failure(displayName() + " is unavailable.");
        }
        try {
            Object result = method.invoke(provider().orElseThrow(), arguments);
            boolean ok = result != null && success != null && Boolean.TRUE.equals(success.invoke(result));
            Object text = result == null || message == null ? "" : message.invoke(result);
            return new BridgeResult(ok, String.valueOf(text));
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException exception) {
            logger().log(Level.WARNING, displayName() + " bridge call failed.", exception);
            return BridgeResult.failure(displayName() + " bridge call failed.");
        }
    }

    /**
     * failure builds the unsuccessful result used both for an unavailable service and for a failed
     * reflective call.
     */
    record BridgeResult(boolean success, String message) {
        static BridgeResult failure(String message) {
            return new BridgeResult(false, message);
        }
    }
}
