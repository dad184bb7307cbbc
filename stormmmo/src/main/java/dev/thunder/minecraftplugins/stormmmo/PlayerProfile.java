/*
 * Holds one player's mutable data: per-skill progress, cooldown expiries keyed by string, name,
 * notification and readying toggles, and last-seen time. The constructor seeds progress for every
 * MmoSkill, and progress also creates a missing entry on demand, so lookups never return null. The
 * derived SALVAGE and SMELTING levels come from averages of other skills, and powerLevel sums
 * these effective levels. The skills and cooldowns methods return the live maps, so callers that
 * edit them change this profile directly.
 */
package dev.thunder.minecraftplugins.stormmmo;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Mutable player data.
 */
public final class PlayerProfile {
    private final UUID uuid;
    private final EnumMap<MmoSkill, SkillProgress> skills = new EnumMap<>(MmoSkill.class);
    /**
     * Keeps insertion order; values are expiry times in epoch millis, floored at 0 by setCooldown.
     */
    private final Map<String, Long> cooldowns = new LinkedHashMap<>();
    private String name;
    private boolean notificationsEnabled = true;
    private boolean abilityReadyingEnabled = true;
    private long lastSeenMillis;

    public PlayerProfile(UUID uuid, String name, long nowMillis) {
        this.uuid = uuid;
        // A null name becomes empty so name never returns null.
        this.name = name == null ? "" : name;
        this.lastSeenMillis = nowMillis;
        for (MmoSkill skill : MmoSkill.values()) {
            skills.put(skill, new SkillProgress());
        }
    }

    public UUID uuid() {
        return uuid;
    }

    public String name() {
        return name;
    }

    /**
     * Null or blank names are ignored, keeping the last known name.
     */
    public void updateName(String name) {
        if (name != null && !name.isBlank()) {
            this.name = name;
        }
    }

    public boolean notificationsEnabled() {
        return notificationsEnabled;
    }

    public void setNotificationsEnabled(boolean notificationsEnabled) {
        this.notificationsEnabled = notificationsEnabled;
    }

    public boolean abilityReadyingEnabled() {
        return abilityReadyingEnabled;
    }

    public void setAbilityReadyingEnabled(boolean abilityReadyingEnabled) {
        this.abilityReadyingEnabled = abilityReadyingEnabled;
    }

    public long lastSeenMillis() {
        return lastSeenMillis;
    }

    public void setLastSeenMillis(long lastSeenMillis) {
        this.lastSeenMillis = Math.max(0L, lastSeenMillis);
    }

    public SkillProgress progress(MmoSkill skill) {
        return skills.computeIfAbsent(skill, ignored -> new SkillProgress());
    }

    public Map<MmoSkill, SkillProgress> skills() {
        return skills;
    }

    public int storedLevel(MmoSkill skill) {
        return progress(skill).level();
    }

    /**
     * Reads the stored levels of other skills for the two derived cases, so their own stored
     * SkillProgress level is not used here.
     */
    public int effectiveLevel(MmoSkill skill) {
        return switch (skill) {
            // Integer division truncates: REPAIR 7 and FISHING 4 give (7 + 4) / 2 = 5.
            case SALVAGE -> (storedLevel(MmoSkill.REPAIR) + storedLevel(MmoSkill.FISHING)) / 2;
            case SMELTING -> (storedLevel(MmoSkill.MINING) + storedLevel(MmoSkill.REPAIR)) / 2;
            default -> storedLevel(skill);
        };
    }

    /**
     * Sums effective levels, so the derived SALVAGE and SMELTING levels add to the total even
     * though they are computed from skills already counted.
     */
    public int powerLevel() {
        int total = 0;
        for (MmoSkill skill : MmoSkill.values()) {
            total += effectiveLevel(skill);
        }
        return total;
    }

    /**
     * Unlike powerLevel, this sums stored progress for every entry, including the derived skills'
     * own progress objects.
     */
    public double totalLifetimeXp() {
        double total = 0.0D;
        for (SkillProgress progress : skills.values()) {
            total += progress.totalXp();
        }
        return total;
    }

    public Map<String, Long> cooldowns() {
        return cooldowns;
    }

    /**
     * Empty when no entry exists; AbilityManager treats that as no cooldown.
     */
    public Optional<Long> cooldown(String key) {
        return Optional.ofNullable(cooldowns.get(key));
    }

    public void setCooldown(String key, long expiresAtMillis) {
        cooldowns.put(key, Math.max(0L, expiresAtMillis));
    }

    /**
     * An entry expiring exactly at nowMillis is removed, which matches the cooldown check in
     * AbilityManager, which blocks only while the expiry is greater than now.
     */
    public void clearExpiredCooldowns(long nowMillis) {
        cooldowns.entrySet().removeIf(entry -> entry.getValue() <= nowMillis);
    }
}
