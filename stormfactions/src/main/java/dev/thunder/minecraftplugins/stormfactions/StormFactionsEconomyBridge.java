/*
 * Optional link to the StormEconomy plugin, reached only through reflection. refresh clears every
 * cached handle. Then, when the link is enabled and the plugin is present and running, it loads
 * that plugin's API, account, result and formatter classes through its class loader, fetches the
 * registered API provider and looks up each needed method once. The public operations check
 * available(), invoke a cached method and turn the returned result object into a
 * StormFactionsResult through result(). Lookups fall back to an empty Optional, false or a plain
 * number on any reflective failure, and log a warning.
 */
package dev.thunder.minecraftplugins.stormfactions;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class StormFactionsEconomyBridge {
    private final Logger logger;

    /**
     * enabled mirrors the config flag, and a non-null economyApi means attachment succeeded;
     * available() needs both.
     */
    private boolean enabled;
    private Object economyApi;
    private Class<?> bankAccountClass;
    private Method bank;
    private Method createBank;
    private Method bankDeposit;
    private Method bankWithdraw;
    private Method bankCharge;
    private Method withdraw;
    private Method canManageBank;
    private Method formatter;
    private Method bankBalance;
    private Method resultSuccess;
    private Method resultMessage;
    private Method moneyFormat;

    public StormFactionsEconomyBridge(Logger logger, boolean enabled) {
        this.logger = logger;
        refresh(enabled);
    }

    /**
     * Every handle is reset first, so a disabled or failed refresh keeps nothing from an earlier
     * attach. An early return on a disabled link, on a missing or stopped plugin, or on a missing
     * registration leaves economyApi null and available() false.
     */
    public void refresh(boolean enabled) {
        this.enabled = enabled;
        economyApi = null;
        bankAccountClass = null;
        bank = null;
        createBank = null;
        bankDeposit = null;
        bankWithdraw = null;
        bankCharge = null;
        withdraw = null;
        canManageBank = null;
        formatter = null;
        bankBalance = null;
        resultSuccess = null;
        resultMessage = null;
        moneyFormat = null;
        if (!enabled) {
            return;
        }
        try {
            Plugin stormEconomy = Bukkit.getPluginManager().getPlugin("StormEconomy");
            if (stormEconomy == null || !stormEconomy.isEnabled()) {
                return;
            }
            // Loading through StormEconomy's own class loader binds the lookups to the classes
            // that plugin actually runs with. The true argument initialises each class.
            ClassLoader loader = stormEconomy.getClass().getClassLoader();
            Class<?> apiClass = Class.forName("dev.thunder.minecraftplugins.stormeconomy.StormEconomyApi", true, loader);
            bankAccountClass = Class.forName("dev.thunder.minecraftplugins.stormeconomy.BankAccount", true, loader);
            Class<?> resultClass = Class.forName("dev.thunder.minecraftplugins.stormeconomy.EconomyResult", true, loader);
            Class<?> formatterClass = Class.forName("dev.thunder.minecraftplugins.stormeconomy.MoneyFormatter", true, loader);
            // A null registration means the plugin is running but has not published its API, so
            // the bridge stays unattached.
            RegisteredServiceProvider<?> registration = Bukkit.getServicesManager().getRegistration(apiClass);
            if (registration == null) {
                return;
            }
            // economyApi is set before the method lookups. If a later getMethod throws, the catch
            // resets it to null, so available() stays false even when some methods were found.
            economyApi = registration.getProvider();
            bank = apiClass.getMethod("bank", String.class);
            createBank = apiClass.getMethod("createBank", String.class, UUID.class, UUID.class);
            bankDeposit = apiClass.getMethod("bankDeposit", String.class, UUID.class, long.class, UUID.class);
            bankWithdraw = apiClass.getMethod(
                    "bankWithdraw",
                    String.class,
                    UUID.class,
                    String.class,
                    long.class,
                    UUID.class
            );
            bankCharge = apiClass.getMethod("bankCharge", String.class, long.class, UUID.class, String.class);
            withdraw = apiClass.getMethod("withdraw", UUID.class, long.class, UUID.class, String.class);
            canManageBank = apiClass.getMethod("canManageBank", UUID.class, bankAccountClass);
            formatter = apiClass.getMethod("formatter");
            bankBalance = bankAccountClass.getMethod("balanceMinor");
            resultSuccess = resultClass.getMethod("success");
            resultMessage = resultClass.getMethod("message");
            moneyFormat = formatterClass.getMethod("format", long.class);
        } catch (ReflectiveOperationException exception) {
            economyApi = null;
            logger.log(Level.WARNING, "Unable to attach StormFactions to StormEconomy API.", exception);
        }
    }

    public boolean available() {
        return enabled && economyApi != null;
    }

    public StormFactionsResult chargePlayer(UUID playerId, long amountMinor, String reason) {
        // Zero or negative amounts succeed before availability is checked, so free actions work
        // without StormEconomy. For example, chargePlayer(id, 0, reason) returns "No cost.".
        if (amountMinor <= 0L) {
            return StormFactionsResult.success("No cost.");
        }
        if (!available()) {
            return StormFactionsResult.failure("StormEconomy is not available.");
        }
        // The player's id fills both UUID parameters, once as the account and once as the actor.
        return result(() -> withdraw.invoke(economyApi, playerId, amountMinor, playerId, reason));
    }

    public StormFactionsResult createBank(String bankName, UUID ownerId) {
        if (!available()) {
            return StormFactionsResult.failure("StormEconomy is not available.");
        }
        // ownerId fills both UUID parameters of createBank.
        return result(() -> createBank.invoke(economyApi, bankName, ownerId, ownerId));
    }

    public StormFactionsResult depositToBank(String bankName, UUID sourceId, long amountMinor) {
        if (!available()) {
            return StormFactionsResult.failure("StormEconomy is not available.");
        }
        // sourceId is passed twice, as the paying account and as the actor.
        return result(() -> bankDeposit.invoke(economyApi, bankName, sourceId, amountMinor, sourceId));
    }

    public StormFactionsResult withdrawFromBank(String bankName, UUID targetId, String targetName, long amountMinor, UUID actorId) {
        if (!available()) {
            return StormFactionsResult.failure("StormEconomy is not available.");
        }
        return result(() -> bankWithdraw.invoke(economyApi, bankName, targetId, targetName, amountMinor, actorId));
    }

    public StormFactionsResult chargeBank(String bankName, long amountMinor, UUID actorId, String reason) {
        if (amountMinor <= 0L) {
            return StormFactionsResult.success("No cost.");
        }
        if (!available()) {
            return StormFactionsResult.failure("StormEconomy is not available.");
        }
        return result(() -> bankCharge.invoke(economyApi, bankName, amountMinor, actorId, reason));
    }

    public boolean bankExists(String bankName) {
        return bankObject(bankName).isPresent();
    }

    /**
     * Returns false for a missing bank, an unavailable economy, a failed call or a non-Boolean
     * reply, because Boolean.TRUE.equals accepts only a true Boolean.
     */
    public boolean canManageBank(UUID playerId, String bankName) {
        Optional<Object> account = bankObject(bankName);
        if (account.isEmpty()) {
            return false;
        }
        try {
            return Boolean.TRUE.equals(canManageBank.invoke(economyApi, playerId, account.get()));
        } catch (IllegalAccessException | InvocationTargetException exception) {
            logger.log(Level.WARNING, "StormEconomy bank permission check failed.", exception);
            return false;
        }
    }

    /**
     * Empty when the bank is missing, the economy is unavailable, the lookup fails, or
     * balanceMinor returns something other than a Long.
     */
    public Optional<Long> bankBalance(String bankName) {
        return bankObject(bankName).flatMap(account -> {
            try {
                Object result = bankBalance.invoke(account);
                return result instanceof Long balance ? Optional.of(balance) : Optional.empty();
            } catch (IllegalAccessException | InvocationTargetException exception) {
                logger.log(Level.WARNING, "StormEconomy bank balance lookup failed.", exception);
                return Optional.empty();
            }
        });
    }

    /**
     * Falls back to the raw number, so 1250 becomes "1250". The formatter object is fetched from
     * the API on every call rather than cached.
     */
    public String format(long amountMinor) {
        if (!available()) {
            return Long.toString(amountMinor);
        }
        try {
            Object formatterObject = formatter.invoke(economyApi);
            Object formatted = moneyFormat.invoke(formatterObject, amountMinor);
            return formatted instanceof String text ? text : Long.toString(amountMinor);
        } catch (IllegalAccessException | InvocationTargetException exception) {
            logger.log(Level.WARNING, "StormEconomy money formatting failed.", exception);
            return Long.toString(amountMinor);
        }
    }

    /**
     * bank(String) is expected to return an Optional. Any other return value, an empty Optional or
     * a thrown exception all yield empty here.
     */
    private Optional<Object> bankObject(String bankName) {
        if (!available()) {
            return Optional.empty();
        }
        try {
            Object result = bank.invoke(economyApi, bankName);
            if (result instanceof Optional<?> optional && optional.isPresent()) {
                return Optional.of(optional.get());
            }
        } catch (IllegalAccessException | InvocationTargetException exception) {
            logger.log(Level.WARNING, "StormEconomy bank lookup failed.", exception);
        }
        return Optional.empty();
    }

    /**
     * Success is read with Boolean.TRUE.equals, so a null or non-Boolean counts as failure, and a
     * non-String message becomes "". Exceptions thrown inside StormEconomy arrive as
     * InvocationTargetException and are logged and reported as a generic failure.
     */
    private StormFactionsResult result(EconomyCall call) {
        try {
            Object economyResult = call.invoke();
            boolean success = Boolean.TRUE.equals(resultSuccess.invoke(economyResult));
            Object message = resultMessage.invoke(economyResult);
            return new StormFactionsResult(success, message instanceof String text ? text : "");
        } catch (IllegalAccessException | InvocationTargetException exception) {
            logger.log(Level.WARNING, "StormEconomy operation failed.", exception);
            return StormFactionsResult.failure("StormEconomy operation failed.");
        }
    }

    /**
     * Lets each lambda throw the checked reflective exceptions so that result() can catch them in
     * one place.
     */
    @FunctionalInterface
    private interface EconomyCall {
        Object invoke() throws IllegalAccessException, InvocationTargetException;
    }
}
