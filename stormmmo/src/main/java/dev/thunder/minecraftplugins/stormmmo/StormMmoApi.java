/*
 * Gives other plugins one service for StormMMO profiles, XP grants, skill and power levels,
 * leaderboards and storage status. The tests load it from the services manager and read profiles
 * back by player name.
 */
package dev.thunder.minecraftplugins.stormmmo;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * StormMMO's service, registered with the server's services manager for other plugins.
 */
public interface StormMmoApi {
    PlayerProfile profile(Player player);

    Optional<PlayerProfile> profile(UUID uuid);

    Optional<PlayerProfile> profileByName(String name);

    /**
     * The tests show the result's amount equal to baseAmount while the global multiplier is 1.0:
     * 200 base gives 200.
     */
    StormMmoService.XpGainResult addXp(Player player, MmoSkill skill, double baseAmount, String source);

    List<PlayerProfile> leaderboard(MmoSkill skill);

    List<PlayerProfile> powerLeaderboard();

    int level(UUID playerId, MmoSkill skill);

    int powerLevel(UUID playerId);

    double globalXpMultiplier();

    String storageDescription();

    boolean storageHealthy();
}
