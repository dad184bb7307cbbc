/*
 * Keeps every loaded PlayerProfile in a concurrent map keyed by UUID and serves it to gameplay
 * code and the StormMmoApi. Storage fills and saves the map, and profile(Player) creates entries
 * on demand. An XP grant passes eligibility checks, then StormMmoProgression.applyXp, then events,
 * chat, broadcasts and action bar updates. Leaderboards and ranks are sorted snapshots of the map,
 * rebuilt on each call. Settings are fetched from the plugin on every use, so each call sees
 * whatever settings the plugin currently returns.
 */
package dev.thunder.minecraftplugins.stormmmo;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;

public final class StormMmoService implements StormMmoApi {
    private final StormMmoPlugin plugin;
    private final StormMmoStorage storage;
    /**
     * ConcurrentHashMap lets lookups, computeIfAbsent and the storage snapshots run without
     * external locking.
     */
    private final ConcurrentMap<UUID, PlayerProfile> profiles = new ConcurrentHashMap<>();

    public StormMmoService(StormMmoPlugin plugin, StormMmoStorage storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    /**
     * Clears first, so profiles that storage does not return are dropped, and any in-memory
     * changes not yet saved are lost.
     */
    public void loadAll() {
        profiles.clear();
        profiles.putAll(storage.loadAll());
    }

    public boolean saveAll() {
        return storage.saveAll(profiles.values());
    }

    public boolean backup() {
        return storage.backup(profiles.values());
    }

    @Override
    public PlayerProfile profile(Player player) {
        long now = System.currentTimeMillis();
        // computeIfAbsent creates at most one profile per UUID. The name and last-seen time are
        // refreshed on every call, including for existing profiles, so even read paths such as
        // chance() update last-seen.
        PlayerProfile profile = profiles.computeIfAbsent(player.getUniqueId(), uuid -> new PlayerProfile(uuid, player.getName(), now));
        profile.updateName(player.getName());
        profile.setLastSeenMillis(now);
        return profile;
    }

    @Override
    public Optional<PlayerProfile> profile(UUID uuid) {
        return Optional.ofNullable(profiles.get(uuid));
    }

    @Override
    public Optional<PlayerProfile> profileByName(String name) {
        // Null or blank names return empty. Otherwise the first case-insensitive match in map
        // iteration order wins, so with duplicate names which profile is returned is not fixed.
        if (name == null || name.isBlank()) {
            return Optional.empty();
        }
        String normalized = name.toLowerCase(Locale.ROOT);
        return profiles.values().stream()
                .filter(profile -> profile.name().equalsIgnoreCase(normalized)
                        || profile.name().equalsIgnoreCase(name))
                .findFirst();
    }

    public CollectionView profiles() {
        // Copies the current values, so callers can iterate while the live map keeps changing.
        return new CollectionView(List.copyOf(profiles.values()));
    }

    /**
     * Checks run in order and the first failure returns false. The plugin must be enabled and the
     * world allowed unless the player has the bypass permission. Creative and spectator players
     * are excluded, as are players with afk or vanished metadata in either capitalisation. The
     * player then needs the all-skills permission or the skill's own permission.
     */
    public boolean eligible(Player player, MmoSkill skill) {
        StormMmoSettings settings = plugin.settings();
        if (!settings.enabled()) {
            return false;
        }
        if (!settings.worldAllowed(player.getWorld().getName()) && !player.hasPermission("stormmmo.bypass.world")) {
            return false;
        }
        if (settings.ignoreCreative() && player.getGameMode() == GameMode.CREATIVE) {
            return false;
        }
        if (settings.ignoreSpectator() && player.getGameMode() == GameMode.SPECTATOR) {
            return false;
        }
        if (settings.ignoreAfkMetadata() && (player.hasMetadata("afk") || player.hasMetadata("AFK"))) {
            return false;
        }
        if (settings.ignoreVanishedMetadata() && (player.hasMetadata("vanished") || player.hasMetadata("Vanished"))) {
            return false;
        }
        return player.hasPermission("stormmmo.skills.all")
                || player.hasPermission(skill.permission());
    }

    @Override
    public XpGainResult addXp(Player player, MmoSkill skill, double baseAmount, String source) {
        // Child skills and invalid amounts return a zero result before eligible() is reached, so
        // no permission lookups happen for them.
        if (skill.childSkill() || !Double.isFinite(baseAmount) || baseAmount <= 0.0 || !eligible(player, skill)) {
            return new XpGainResult(0.0, 0, 0, false);
        }
        return addXp(profile(player), player, skill, baseAmount, source);
    }

    /**
     * Skips eligible(), so grants also work for offline profiles. A null player makes the private
     * addXp skip every event and message.
     */
    public XpGainResult addAdminXp(PlayerProfile profile, MmoSkill skill, double baseAmount, String source) {
        if (skill.childSkill() || !Double.isFinite(baseAmount) || baseAmount <= 0.0) {
            return new XpGainResult(0.0, 0, 0, false);
        }
        return addXp(profile, null, skill, baseAmount, source);
    }

    private XpGainResult addXp(PlayerProfile profile, Player player, MmoSkill skill, double baseAmount, String source) {
        StormMmoSettings settings = plugin.settings();
        SkillProgress progress = profile.progress(skill);
        // A multiplier of 0 (allowed by the settings) turns every grant into a zero-amount result
        // with levels unchanged.
        double amount = baseAmount * settings.globalXpMultiplier();
        if (!Double.isFinite(amount) || amount <= 0.0) {
            return new XpGainResult(0.0, progress.level(), progress.level(), false);
        }
        StormMmoProgression.XpApplication applied = StormMmoProgression.applyXp(
                progress,
                amount,
                settings.progressionFormula(),
                settings.maxLevel(),
                System.currentTimeMillis()
        );
        int oldLevel = applied.oldLevel();
        int newLevel = applied.newLevel();
        // The XP event carries the multiplied amount and fires after the levels are applied, so
        // listeners see the new level.
        if (player != null && settings.emitBukkitEvents()) {
            plugin.getServer().getPluginManager().callEvent(new StormMmoXpGainEvent(player, skill, amount, source, newLevel));
        }
        // On a level-up, progress is shown by handleLevelUp instead, so at most one action bar is
        // sent per grant.
        if (applied.leveledUp()) {
            if (player != null) {
                handleLevelUp(player, skill, oldLevel, newLevel);
            }
        } else if (player != null && settings.actionbarProgress()
                && profile.notificationsEnabled() && player.hasPermission("stormmmo.notify")) {
            sendProgress(player, skill, progress);
        }
        return new XpGainResult(amount, oldLevel, newLevel, applied.leveledUp());
    }

    /**
     * Clamps to 0 up to the configured max rather than the hard ceiling, and discards partial XP,
     * so the player starts the level with zero progress.
     */
    public void setLevel(PlayerProfile profile, MmoSkill skill, int level) {
        int capped = Math.max(0, Math.min(plugin.settings().maxLevel(), level));
        profile.progress(skill).setLevel(capped);
        profile.progress(skill).setXp(0.0);
    }

    /**
     * Rank is the 1-based position in a freshly sorted leaderboard, and -1 means the profile is
     * not loaded. Each call sorts all profiles.
     */
    public int rank(PlayerProfile target, MmoSkill skill) {
        List<PlayerProfile> ordered = leaderboard(skill);
        for (int index = 0; index < ordered.size(); index++) {
            if (ordered.get(index).uuid().equals(target.uuid())) {
                return index + 1;
            }
        }
        return -1;
    }

    public int powerRank(PlayerProfile target) {
        // Uses the same ordering as powerLeaderboard: power level highest first, then lifetime XP
        // highest first, then name ignoring case.
        List<PlayerProfile> ordered = profiles.values().stream()
                .sorted(Comparator.comparingInt(PlayerProfile::powerLevel).reversed()
                        .thenComparing(PlayerProfile::totalLifetimeXp, Comparator.reverseOrder())
                        .thenComparing(PlayerProfile::name, String.CASE_INSENSITIVE_ORDER))
                .toList();
        for (int index = 0; index < ordered.size(); index++) {
            if (ordered.get(index).uuid().equals(target.uuid())) {
                return index + 1;
            }
        }
        return -1;
    }

    @Override
    public List<PlayerProfile> leaderboard(MmoSkill skill) {
        // Sorts by effective level highest first, then by this skill's total XP highest first,
        // then by name A to Z ignoring case. For example, two level-40 players with 9000 and 7000
        // total XP rank in that order.
        return profiles.values().stream()
                .sorted(Comparator.<PlayerProfile>comparingInt(profile -> profile.effectiveLevel(skill))
                        .reversed()
                        .thenComparing(profile -> profile.progress(skill).totalXp(), Comparator.reverseOrder())
                        .thenComparing(PlayerProfile::name, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    @Override
    public List<PlayerProfile> powerLeaderboard() {
        return profiles.values().stream()
                .sorted(Comparator.comparingInt(PlayerProfile::powerLevel).reversed()
                        .thenComparing(PlayerProfile::totalLifetimeXp, Comparator.reverseOrder())
                        .thenComparing(PlayerProfile::name, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    public double chance(MmoSkill skill, Player player, double maximumPercent, int maxBonusLevel) {
        int level = profile(player).effectiveLevel(skill);
        // The chance rises linearly with level up to maxBonusLevel and is flat at maximumPercent
        // beyond it. With maximumPercent 10 and maxBonusLevel 100, level 25 gives 10 × 25 / 100 =
        // 2.5. A maxBonusLevel below 1 is treated as 1, and negative results clamp to 0.
        return Math.max(0.0, Math.min(maximumPercent, maximumPercent * level / Math.max(1.0, maxBonusLevel)));
    }

    @Override
    public int level(UUID playerId, MmoSkill skill) {
        return profile(playerId).map(profile -> profile.effectiveLevel(skill)).orElse(0);
    }

    @Override
    public int powerLevel(UUID playerId) {
        return profile(playerId).map(PlayerProfile::powerLevel).orElse(0);
    }

    @Override
    public double globalXpMultiplier() {
        return plugin.settings().globalXpMultiplier();
    }

    @Override
    public String storageDescription() {
        return storage.description();
    }

    @Override
    public boolean storageHealthy() {
        return storage.healthy();
    }

    public boolean roll(MmoSkill skill, Player player, double maximumPercent, int maxBonusLevel) {
        // Math.random() × 100 is uniform in [0, 100), so a chance of 2.5 succeeds about 2.5% of
        // the time. A chance of 100 or more always succeeds, and 0 never does.
        return Math.random() * 100.0 < chance(skill, player, maximumPercent, maxBonusLevel);
    }

    private void handleLevelUp(Player player, MmoSkill skill, int oldLevel, int newLevel) {
        PlayerProfile profile = profile(player);
        player.sendMessage(Component.text(skill.displayName() + " increased to " + newLevel + ".", NamedTextColor.GREEN));
        if (plugin.settings().emitBukkitEvents()) {
            plugin.getServer().getPluginManager().callEvent(new StormMmoLevelUpEvent(player, skill, oldLevel, newLevel));
        }
        int interval = plugin.settings().levelUpBroadcastEvery();
        // An interval of 0 disables broadcasting. Only newLevel is tested, so with an interval of
        // 10 a jump from 9 to 11 broadcasts nothing.
        if (interval > 0 && newLevel % interval == 0) {
            plugin.getServer().broadcast(Component.text(player.getName() + " reached " + skill.displayName()
                    + " " + newLevel + " in StormMMO.", NamedTextColor.AQUA));
        }
        if (plugin.settings().actionbarProgress()
                && profile.notificationsEnabled() && player.hasPermission("stormmmo.notify")) {
            sendProgress(player, skill, profile.progress(skill));
        }
    }

    private void sendProgress(Player player, MmoSkill skill, SkillProgress progress) {
        // At or above the max level there is no next threshold, so the leftover XP, floored, is
        // shown instead of a percentage.
        if (progress.level() >= plugin.settings().maxLevel()) {
            player.sendActionBar(Component.text(skill.displayName() + " " + progress.level()
                    + "/" + plugin.settings().maxLevel() + " [+" + (long) Math.floor(progress.xp()) + " XP]", NamedTextColor.AQUA));
            return;
        }
        double needed = plugin.settings().progressionFormula().xpForNextLevel(progress.level());
        // The percentage is floored and capped at 100, and a non-positive threshold shows 100. For
        // example, 850 XP against 1700 needed shows 50%.
        int percent = needed <= 0.0 ? 100 : (int) Math.min(100, Math.floor(progress.xp() * 100.0 / needed));
        player.sendActionBar(Component.text(skill.displayName() + " " + progress.level()
                + "/" + plugin.settings().maxLevel() + " [" + percent + "%]", NamedTextColor.AQUA));
    }

    /**
     * amount is the XP after the global multiplier. Grants rejected on the public path report
     * amount 0 and both levels as 0.
     */
    public record XpGainResult(double amount, int oldLevel, int newLevel, boolean leveledUp) {
    }

    public record CollectionView(List<PlayerProfile> values) {
        public int size() {
            return values.size();
        }

        /**
         * Rebuilds the map in list order on each call. If a UUID appeared twice, the later profile
         * would replace the earlier one.
         */
        public Map<UUID, PlayerProfile> byUuid() {
            Map<UUID, PlayerProfile> indexed = new LinkedHashMap<>();
            for (PlayerProfile profile : values) {
                indexed.put(profile.uuid(), profile);
            }
            return indexed;
        }
    }
}
