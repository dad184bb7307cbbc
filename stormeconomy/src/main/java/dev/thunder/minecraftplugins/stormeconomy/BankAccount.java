/*
 * Holds the mutable state of one shared bank: its name, owner, balance in minor units, frozen
 * flag, timestamps and members. setBalanceMinor and setFrozen stamp updatedMillis through touch(),
 * and createdMillis never changes after construction. members() hands out the live set, so code
 * that adds or removes members changes the bank directly and gets a new timestamp only by calling
 * touch() itself.
 */
package dev.thunder.minecraftplugins.stormeconomy;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * A shared bank keyed by its lower-case name. The owner is not part of members().
 */
public final class BankAccount {
    private final String name;

    private final UUID ownerId;

    private long balanceMinor;

    private boolean frozen;

    private final long createdMillis;

    private long updatedMillis;

    /**
     * A LinkedHashSet keeps members in insertion order and ignores a second add of the same UUID.
     */
    private final Set<UUID> members = new LinkedHashSet<>();

    public BankAccount(String name, UUID ownerId, long balanceMinor, boolean frozen, long createdMillis, long updatedMillis) {
        this.name = name;
        this.ownerId = ownerId;
        this.balanceMinor = balanceMinor;
        this.frozen = frozen;
        this.createdMillis = createdMillis;
        this.updatedMillis = updatedMillis;
    }

    public String name() {
        return name;
    }

    public UUID ownerId() {
        return ownerId;
    }

    public long balanceMinor() {
        return balanceMinor;
    }

    public boolean frozen() {
        return frozen;
    }

    public long createdMillis() {
        return createdMillis;
    }

    public long updatedMillis() {
        return updatedMillis;
    }

    /**
     * The live member set, in the order members were added.
     */
    public Set<UUID> members() {
        return members;
    }

    /**
     * The owner is checked apart from the set because the owner is not stored in members(); either
     * match grants access.
     */
    public boolean memberOrOwner(UUID playerId) {
        return ownerId.equals(playerId) || members.contains(playerId);
    }

    public void touch() {
        updatedMillis = System.currentTimeMillis();
    }

    public void setBalanceMinor(long balanceMinor) {
        this.balanceMinor = balanceMinor;
        touch();
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
        touch();
    }
}
