/*
 * Holds one player's economy state under a fixed UUID: display name, balance in minor units,
 * frozen flag and last-change time. Each setter and each real name change stamps updatedMillis
 * through the private touch().
 */
package dev.thunder.minecraftplugins.stormeconomy;

import java.util.UUID;

/**
 * A player's balance in minor units. Every change stamps updatedMillis.
 */
public final class PlayerAccount {
    private final UUID uuid;

    private String name;

    private long balanceMinor;

    private boolean frozen;

    private long updatedMillis;

    public PlayerAccount(UUID uuid, String name, long balanceMinor, boolean frozen, long updatedMillis) {
        this.uuid = uuid;
        // A null name is stored as "", and updateName never sets null, so name() never returns
        // null.
        this.name = name == null ? "" : name;
        this.balanceMinor = balanceMinor;
        this.frozen = frozen;
        this.updatedMillis = updatedMillis;
    }

    public UUID uuid() {
        return uuid;
    }

    public String name() {
        return name;
    }

    public long balanceMinor() {
        return balanceMinor;
    }

    public boolean frozen() {
        return frozen;
    }

    public long updatedMillis() {
        return updatedMillis;
    }

    public void setBalanceMinor(long balanceMinor) {
        this.balanceMinor = balanceMinor;
        touch();
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
        touch();
    }

    /**
     * Callers that do not know the name pass "", which keeps the stored one.
     */
    public void updateName(String name) {
        // Returns before touch(), so an ignored name leaves the timestamp alone; equals is
        // case-sensitive, so "alice" to "Alice" counts as a change.
        if (name == null || name.isBlank() || name.equals(this.name)) {
            return;
        }
        this.name = name;
        touch();
    }

    private void touch() {
        updatedMillis = System.currentTimeMillis();
    }
}
