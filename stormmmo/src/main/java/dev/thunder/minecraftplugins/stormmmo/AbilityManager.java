/*
 * Tracks each player's temporary ability state in two concurrent maps keyed by UUID: at most one
 * readied ability with a deadline, and an expiry time for each active ability. The ready method
 * checks the readying toggle, skill eligibility, permission, unlock level and cooldown in that
 * order, and then arms the ability for the configured ready window. The consumeReadied method must
 * then be called with the ability the action expects; it always discards the armed entry, and
 * calls activate only on a match before the deadline. The activate method records the active
 * expiry and starts the profile cooldown, which the active queries read later.
 */
package dev.thunder.minecraftplugins.stormmmo;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * Owns temporary readied and active ability state.
 */
public final class AbilityManager {
    private final StormMmoPlugin plugin;
    /**
     * Holds one entry per player, so readying a second ability replaces the first and its
     * deadline.
     */
    private final ConcurrentMap<UUID, ArmedAbility> armedAbilities = new ConcurrentHashMap<>();
    /**
     * Inner values are absolute expiry times in epoch millis, not remaining durations.
     */
    private final ConcurrentMap<UUID, Map<AbilityType, Long>> activeAbilities = new ConcurrentHashMap<>();

    public AbilityManager(StormMmoPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean ready(Player player, AbilityType type) {
        PlayerProfile profile = plugin.service().profile(player);
        if (!profile.abilityReadyingEnabled()) {
            player.sendMessage(Component.text("Ability readying is disabled. Use /stormability on.", NamedTextColor.RED));
            return false;
        }
        if (!plugin.service().eligible(player, type.skill())) {
            player.sendMessage(Component.text(type.displayName() + " cannot be used here.", NamedTextColor.RED));
            return false;
        }
        if (!player.hasPermission("stormmmo.abilities.all") && !player.hasPermission(type.permission())) {
            player.sendMessage(Component.text("You do not have permission to use " + type.displayName() + ".", NamedTextColor.RED));
            return false;
        }
        int level = profile.effectiveLevel(type.skill());
        if (level < type.unlockLevel()) {
            player.sendMessage(Component.text(type.displayName() + " unlocks at " + type.skill().displayName() + " " + type.unlockLevel() + ".", NamedTextColor.RED));
            return false;
        }
        long now = System.currentTimeMillis();
        // A missing cooldown becomes 0, which is always in the past, so an ability never used
        // before is never blocked.
        long cooldownExpires = profile.cooldown(type.key()).orElse(0L);
        if (cooldownExpires > now && !player.hasPermission("stormmmo.bypass.cooldown")) {
            // Math.ceil returns a double, so 2500 ms left is shown as "3.0s".
            player.sendMessage(Component.text(type.displayName() + " is cooling down for " + Math.ceil((cooldownExpires - now) / 1000.0D) + "s.", NamedTextColor.RED));
            return false;
        }
        // The deadline is stored as an absolute time, now plus readyWindowMillis, and
        // consumeReadied compares it with the clock at use.
        armedAbilities.put(player.getUniqueId(), new ArmedAbility(type, now + plugin.settings().readyWindowMillis()));
        player.sendMessage(Component.text(type.displayName() + " readied.", NamedTextColor.YELLOW));
        playReadyFeedback(player);
        return true;
    }

    public Optional<AbilityType> consumeReadied(Player player, AbilityType expectedType) {
        ArmedAbility armed = armedAbilities.get(player.getUniqueId());
        long now = System.currentTimeMillis();
        // A missing entry, a passed deadline or a different type all cancel the readied state; a
        // deadline equal to now still counts as valid because the comparison is strict.
        if (armed == null || armed.expiresAtMillis() < now || armed.type() != expectedType) {
            armedAbilities.remove(player.getUniqueId());
            return Optional.empty();
        }
        armedAbilities.remove(player.getUniqueId());
        activate(player, expectedType);
        return Optional.of(expectedType);
    }

    /**
     * Re-checks only eligibility; permission, unlock level and cooldown are checked only in ready,
     * so direct callers skip them.
     */
    public void activate(Player player, AbilityType type) {
        if (!plugin.service().eligible(player, type.skill())) {
            return;
        }
        PlayerProfile profile = plugin.service().profile(player);
        long now = System.currentTimeMillis();
        long duration = durationMillis(profile.effectiveLevel(type.skill()));
        // A put replaces any earlier expiry for the same type, so activating again restarts the
        // timer instead of adding to it.
        activeAbilities.computeIfAbsent(player.getUniqueId(), ignored -> new EnumMap<>(AbilityType.class)).put(type, now + duration);
        // The cooldown counts from activation, not from the end of the duration, and players with
        // the bypass permission get no cooldown entry.
        if (!player.hasPermission("stormmmo.bypass.cooldown")) {
            profile.setCooldown(type.key(), now + plugin.settings().cooldownMillis());
        }
        player.sendMessage(Component.text(type.displayName() + " activated for " + Math.ceil(duration / 1000.0D) + "s.", NamedTextColor.GREEN));
        playActivationFeedback(player);
    }

    public boolean active(Player player, AbilityType type) {
        return active(player.getUniqueId(), type);
    }

    public boolean active(UUID playerId, AbilityType type) {
        Map<AbilityType, Long> active = activeAbilities.get(playerId);
        if (active == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        // Prunes expired entries on each query, so the map is cleaned lazily; an expiry equal to
        // now counts as ended.
        active.entrySet().removeIf(entry -> entry.getValue() <= now);
        return active.getOrDefault(type, 0L) > now;
    }

    public Map<AbilityType, Long> activeAbilities(UUID playerId) {
        Map<AbilityType, Long> active = activeAbilities.get(playerId);
        // Returns a copy or an empty immutable map, so callers can't change the stored expiries.
        return active == null ? Map.of() : Map.copyOf(active);
    }

    /**
     * Drops both readied and active state for the player; profile cooldowns are kept.
     */
    public void clear(UUID playerId) {
        armedAbilities.remove(playerId);
        activeAbilities.remove(playerId);
    }

    private long durationMillis(int level) {
        StormMmoSettings settings = plugin.settings();
        // The divisor is raised to at least 1 to avoid division by zero, and integer division adds
        // one second per full step, so with a base of 2000, a divisor of 50 and level 120 the
        // result is 2000 + 2 * 1000 = 4000.
        long scaled = settings.baseDurationMillis() + (level / Math.max(1, settings.durationLevelDivisor())) * 1000L;
        // The min is applied last, so maxDurationMillis wins even when it is below the 1000 ms
        // floor.
        return Math.min(settings.maxDurationMillis(), Math.max(1000L, scaled));
    }

    private void playReadyFeedback(Player player) {
        if (plugin.settings().abilitySounds()) {
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.35F, 1.4F);
        }
    }

    private void playActivationFeedback(Player player) {
        if (plugin.settings().abilitySounds()) {
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.4F, 1.6F);
        }
        if (plugin.settings().abilityParticles()) {
            // Spawns 24 particles centred one block above the player's feet, spread 0.4 on the
            // horizontal axes and 0.7 on the vertical one.
            player.getWorld().spawnParticle(Particle.ENCHANT, player.getLocation().add(0.0D, 1.0D, 0.0D), 24, 0.4D, 0.7D, 0.4D, 0.0D);
        }
    }

    private record ArmedAbility(AbilityType type, long expiresAtMillis) {
    }
}
