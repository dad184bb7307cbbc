/*
 * Holds one quest-point shop reward's settings: an id normalized once by
 * QuestValidation.normalizeId, a display name, and mutable enabled flag, cost, cooldown, purchase
 * limit and permission. Each numeric setter clamps negatives to 0 and setPermission turns null
 * into "" and trims, so readers never see a negative cost, cooldown or limit, or a null
 * permission. Reward commands are added by mutating the list that commands() hands out.
 */
package dev.thunder.minecraftplugins.stormquests;

import java.util.ArrayList;
import java.util.List;

/**
 * A quest point shop reward. The id is normalized and fixed at construction; the command list is
 * returned live.
 */
public final class ShopReward {
    private final String id;
    private String displayName;
    private boolean enabled;
    private int pointCost;
    private long cooldownMillis;
    private int purchaseLimit;
    private String permission = "";
    private final List<String> commands = new ArrayList<>();

    public ShopReward(String id, String displayName) {
        this.id = QuestValidation.normalizeId(id);
        // The fallback is the already normalized id, not the raw argument, so a reward with no
        // name shows its stored id.
        this.displayName = displayName == null || displayName.isBlank() ? this.id : displayName;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    public boolean enabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int pointCost() {
        return pointCost;
    }

    public void setPointCost(int pointCost) {
        // Example: setPointCost(-5) stores 0, making the reward free rather than negative.
        this.pointCost = Math.max(0, pointCost);
    }

    public long cooldownMillis() {
        return cooldownMillis;
    }

    public void setCooldownMillis(long cooldownMillis) {
        this.cooldownMillis = Math.max(0L, cooldownMillis);
    }

    // 0 means unlimited.
    public int purchaseLimit() {
        return purchaseLimit;
    }

    public void setPurchaseLimit(int purchaseLimit) {
        this.purchaseLimit = Math.max(0, purchaseLimit);
    }

    // "" means no permission is needed.
    public String permission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission == null ? "" : permission.trim();
    }

    public List<String> commands() {
        return commands;
    }
}
