// Stand-in of the Paper server API.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.WeatherType;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Declares only some of Paper's Player methods. Its supertypes leave out Paper's Conversable and
 * PluginMessageRecipient.
 */
public interface Player extends HumanEntity, CommandSender, OfflinePlayer
{
    boolean performCommand(String command);

    void kick(Component message);

    boolean canSee(Player player);

    void hidePlayer(Plugin plugin, Player player);

    void showPlayer(Plugin plugin, Player player);

    Location getRespawnLocation();

    Block getTargetBlockExact(int maxDistance);

    boolean isFlying();

    void setFlying(boolean value);

    boolean getAllowFlight();

    void setAllowFlight(boolean flight);

    float getFlySpeed();

    void setFlySpeed(float value);

    void giveExp(int amount);

    void giveExpLevels(int amount);

    void setPlayerTime(long time, boolean relative);

    void resetPlayerTime();

    void setPlayerWeather(WeatherType type);

    void resetPlayerWeather();

    void sendEquipmentChange(LivingEntity entity, EquipmentSlot slot, ItemStack item);

    void sendHurtAnimation(float yaw);

    int getStatistic(Statistic statistic);

    void setStatistic(Statistic statistic, int newValue);

    /** Lies down in the bed at the location (force: even where it would fail); true when asleep. */
    boolean sleep(Location location, boolean force);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void playSound(Location location, String sound, float volume, float pitch);

    void spawnParticle(org.bukkit.Particle particle, double x, double y, double z, int count, double offsetX,
            double offsetY, double offsetZ, double extra);
}
