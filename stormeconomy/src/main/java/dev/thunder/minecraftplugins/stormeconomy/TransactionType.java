/*
 * Kinds of economy operation a transaction record can carry, covering player balances, banks,
 * account freezes, rewards, selling, worth changes and pay settings.
 */
package dev.thunder.minecraftplugins.stormeconomy;

public enum TransactionType {
    DEPOSIT,
    WITHDRAW,
    PAY,
    SET,
    RESET,
    BANK_CREATE,
    BANK_CREDIT,
    BANK_DEPOSIT,
    BANK_WITHDRAW,
    BANK_TRANSFER,
    BANK_DELETE,
    FREEZE,
    UNFREEZE,
    REWARD,
    SELL,
    WORTH_SET,
    PAY_TOGGLE,
    PAY_CONFIRM
}
