/*
 * Connects StormParty to the StormEconomy plugin by reflection, so StormParty compiles and runs
 * without that plugin on its classpath. refresh loads StormEconomy's API classes through that
 * plugin's own class loader, caches the Method handles in fields and stores the registered
 * provider last. available() then gates the other public methods. Bank actions and deposits go
 * through result, which reads success and message off the returned result object. Lookups and
 * formatting fall back to empty values or plain numbers when StormEconomy is missing or a call
 * throws.
 */
package dev.thunder.minecraftplugins.stormparty;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class StormPartyEconomyBridge {
    private final Logger logger;
    private boolean enabled;
    /**
     * Provider object from the Bukkit services manager; it is non-null only after refresh found
     * every class and method, so it doubles as the attached flag that available reads.
     */
    private Object economyApi;
    private Class<?> bankAccountClass;
    private Method bank;
    private Method createBank;
    private Method addBankMember;
    private Method removeBankMember;
    private Method canManageBank;
    private Method deposit;
    private Method formatter;
    private Method resultSuccess;
    private Method resultMessage;
    private Method bankBalance;
    private Method moneyFormat;

    public StormPartyEconomyBridge(Logger logger, boolean enabled) {
        this.logger = logger;
        refresh(enabled);
    }

    /**
     * Drops every cached handle before trying again, so a reload that disables the integration or
     * finds StormEconomy gone leaves the bridge detached rather than holding stale references. It
     * returns early and silently when disabled, when the plugin is absent or when it is not
     * enabled; only reflective failures are logged.
     */
    public void refresh(boolean enabled) {
        this.enabled = enabled;
        this.economyApi = null;
        this.bankAccountClass = null;
        this.bank = null;
        this.createBank = null;
        this.addBankMember = null;
        this.removeBankMember = null;
        this.canManageBank = null;
        this.deposit = null;
        this.formatter = null;
        this.resultSuccess = null;
        this.resultMessage = null;
        this.bankBalance = null;
        this.moneyFormat = null;
        if (!enabled) {
            return;
        }
        try {
            Plugin stormEconomy = Bukkit.getPluginManager().getPlugin("StormEconomy");
            if (stormEconomy == null || !stormEconomy.isEnabled()) {
                return;
            }

            // Classes are resolved through StormEconomy's class loader because each Bukkit plugin
            // has its own loader; initialize=true runs their static setup.
            ClassLoader loader = stormEconomy.getClass().getClassLoader();
            Class<?> apiClass = Class.forName("dev.thunder.minecraftplugins.stormeconomy.StormEconomyApi", true, loader);
            this.bankAccountClass = Class.forName("dev.thunder.minecraftplugins.stormeconomy.BankAccount", true, loader);
            Class<?> economyResultClass = Class.forName("dev.thunder.minecraftplugins.stormeconomy.EconomyResult", true, loader);
            Class<?> moneyFormatterClass = Class.forName("dev.thunder.minecraftplugins.stormeconomy.MoneyFormatter", true, loader);
            // The API object is the provider StormEconomy registered with the Bukkit services
            // manager. Without a registration, or if a method below is missing, the bridge stays
            // detached: the provider is stored only after every lookup succeeded.
            RegisteredServiceProvider<?> registration = Bukkit.getServicesManager().getRegistration(apiClass);
            if (registration == null) {
                return;
            }
            this.bank = apiClass.getMethod("bank", String.class);
            this.createBank = apiClass.getMethod("createBank", String.class, UUID.class, UUID.class);
            this.addBankMember = apiClass.getMethod("addBankMember", String.class, UUID.class, UUID.class);
            this.removeBankMember = apiClass.getMethod("removeBankMember", String.class, UUID.class, UUID.class);
            this.canManageBank = apiClass.getMethod("canManageBank", UUID.class, this.bankAccountClass);
            this.deposit = apiClass.getMethod("deposit", UUID.class, String.class, long.class, UUID.class, String.class);
            this.formatter = apiClass.getMethod("formatter");
            this.resultSuccess = economyResultClass.getMethod("success");
            this.resultMessage = economyResultClass.getMethod("message");
            this.bankBalance = this.bankAccountClass.getMethod("balanceMinor");
            this.moneyFormat = moneyFormatterClass.getMethod("format", long.class);
            this.economyApi = registration.getProvider();
        } catch (ReflectiveOperationException exception) {
            logger.log(Level.WARNING, "Unable to attach StormParty to StormEconomy API.", exception);
        }
    }

    /**
     * True only after a successful attach while the integration is switched on.
     */
    public boolean available() {
        return enabled && economyApi != null;
    }

    public StormPartyResult createBank(String bankName, UUID ownerId) {
        if (!available()) {
            return StormPartyResult.failure("StormEconomy is not available.");
        }
        // The same owner id fills both UUID parameters of the API's createBank.
        return result(() -> createBank.invoke(economyApi, bankName, ownerId, ownerId));
    }

    public StormPartyResult addBankMember(String bankName, UUID memberId, UUID actorId) {
        if (!available()) {
            return StormPartyResult.failure("StormEconomy is not available.");
        }
        return result(() -> addBankMember.invoke(economyApi, bankName, memberId, actorId));
    }

    public StormPartyResult removeBankMember(String bankName, UUID memberId, UUID actorId) {
        if (!available()) {
            return StormPartyResult.failure("StormEconomy is not available.");
        }
        return result(() -> removeBankMember.invoke(economyApi, bankName, memberId, actorId));
    }

    public StormPartyResult depositReward(UUID targetId, String targetName, long amountMinor, String reason) {
        if (!available()) {
            return StormPartyResult.failure("StormEconomy is not available.");
        }
        // The fourth argument, a UUID, is passed as null, and amountMinor is handed over unchanged
        // as a primitive long.
        return result(() -> deposit.invoke(economyApi, targetId, targetName, amountMinor, null, reason));
    }

    public boolean bankExists(String bankName) {
        return bankObject(bankName).isPresent();
    }

    public boolean canManageBank(UUID playerId, String bankName) {
        // Looks the bank up first, so an unknown bank or a detached bridge answers false. Anything
        // other than Boolean.TRUE from the API also counts as false.
        Optional<Object> account = bankObject(bankName);
        if (account.isEmpty() || !available()) {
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
     * Empty when the bank is missing, when the bridge is detached, when the call throws, or when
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
     * Falls back to the raw number as text, so 1250 becomes "1250", when the bridge is detached,
     * when the formatter throws, or when it returns a non-String. The formatter object is fetched
     * from the API on every call rather than cached.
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
     * The API's bank method returns an Optional, and its content is rewrapped as Optional<Object>
     * because the account type is known only reflectively. Any other return value, an empty
     * Optional or a thrown call all give Optional.empty().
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
     * Runs one economy call and converts its result object: success is true only for Boolean.TRUE,
     * and a non-String message becomes an empty string. Reflection failures in the call or in
     * reading the result are logged and reported as a generic failure instead of propagating.
     */
    private StormPartyResult result(EconomyCall call) {
        try {
            Object economyResult = call.invoke();
            boolean success = Boolean.TRUE.equals(resultSuccess.invoke(economyResult));
            Object message = resultMessage.invoke(economyResult);
            return new StormPartyResult(success, message instanceof String text ? text : "");
        } catch (IllegalAccessException | InvocationTargetException exception) {
            logger.log(Level.WARNING, "StormEconomy operation failed.", exception);
            return StormPartyResult.failure("StormEconomy operation failed.");
        }
    }

    @FunctionalInterface
    private interface EconomyCall {
        Object invoke() throws IllegalAccessException, InvocationTargetException;
    }
}
