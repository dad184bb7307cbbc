/*
 * Decides whether a StormEconomy transaction or a reward payout counts toward quest progress,
 * producing a Credit with the player, an objective target string and an amount of at least 1. Both
 * paths reject records whose reason starts with "stormquests:" in any letter case.
 */
package dev.thunder.minecraftplugins.stormquests;

import dev.thunder.minecraftplugins.stormeconomy.TransactionRecord;
import dev.thunder.minecraftplugins.stormeconomy.TransactionType;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

final class StormEconomyQuestCreditRules {
    private StormEconomyQuestCreditRules() {
    }

    /**
     * Failed transactions, missing actors, blocked reasons and the duplicate bank records below
     * give no credit; the target comes from the type, so BANK_DEPOSIT becomes "bank-deposit", and
     * an amount of 0 or less is raised to 1.
     */
    static Optional<Credit> transactionCredit(TransactionRecord transaction) {
        if (transaction == null || !transaction.success() || transaction.actorId() == null) {
            return Optional.empty();
        }
        if (blockedReason(transaction.reason()) || duplicateBankTransaction(transaction)) {
            return Optional.empty();
        }
        return Optional.of(new Credit(transaction.actorId(), target(transaction.type()), Math.max(1, transaction.amountMinor())));
    }

    static Optional<Credit> rewardCredit(
        UUID playerId,
        String rewardKey,
        long amountMinor,
        TransactionRecord transaction
    ) {
        if (playerId == null || (transaction != null && blockedReason(transaction.reason()))) {
            return Optional.empty();
        }
        String normalizedReward = QuestValidation.normalizeId(rewardKey);
        // A reward key "Daily Bonus" yields "reward:daily-bonus"; a null or blank key falls back
        // to plain "reward".
        String target = normalizedReward.isBlank() ? "reward" : "reward:" + normalizedReward;
        return Optional.of(new Credit(playerId, target, Math.max(1, amountMinor)));
    }

    static String target(TransactionType type) {
        return type.name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    private static boolean duplicateBankTransaction(TransactionRecord transaction) {
        if (transaction.type() == TransactionType.BANK_DEPOSIT) {
            // Bank deposits only count on the record whose target is a bank.
            return !transaction.targetRef().startsWith("bank:");
        }
        if (transaction.type() == TransactionType.DEPOSIT && "bank-withdraw".equals(transaction.reason())) {
            // Deposits caused by a bank withdrawal do not count.
            return true;
        }
        return false;
    }

    private static boolean blockedReason(String reason) {
        return reason != null && reason.toLowerCase(Locale.ROOT).startsWith("stormquests:");
    }

    record Credit(UUID playerId, String target, double amount) {
    }
}
