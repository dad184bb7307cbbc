/*
 * Mutable per-player payment preferences: whether the player accepts payments and whether paying
 * requires confirmation. Each setter stamps updatedMillis with the current wall-clock time, even
 * when the value is unchanged. The constructor takes the timestamp as given, so settings rebuilt
 * from saved data keep their stored time.
 */
package dev.thunder.minecraftplugins.stormeconomy;

import java.util.UUID;

public final class PlayerEconomySettings {
    private final UUID playerId;

    private boolean receivingPayments;

    private boolean requirePayConfirmation;

    /**
     * Epoch milliseconds from System.currentTimeMillis once a setter runs; before that, whatever
     * the constructor received.
     */
    private long updatedMillis;

    public PlayerEconomySettings(UUID playerId, boolean receivingPayments, boolean requirePayConfirmation, long updatedMillis) {
        this.playerId = playerId;
        this.receivingPayments = receivingPayments;
        this.requirePayConfirmation = requirePayConfirmation;
        this.updatedMillis = updatedMillis;
    }

    public UUID playerId() {
        return playerId;
    }

    public boolean receivingPayments() {
        return receivingPayments;
    }

    public void setReceivingPayments(boolean receivingPayments) {
        this.receivingPayments = receivingPayments;
        touch();
    }

    public boolean requirePayConfirmation() {
        return requirePayConfirmation;
    }

    public void setRequirePayConfirmation(boolean requirePayConfirmation) {
        this.requirePayConfirmation = requirePayConfirmation;
        touch();
    }

    public long updatedMillis() {
        return updatedMillis;
    }

    private void touch() {
        updatedMillis = System.currentTimeMillis();
    }
}
