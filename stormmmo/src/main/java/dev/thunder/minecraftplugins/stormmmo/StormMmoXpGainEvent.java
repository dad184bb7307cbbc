/*
 * A Bukkit event describing one XP gain: the player, the skill, the amount, a source string, and
 * the skill level after the gain. It does not implement Cancellable, so listeners can only observe
 * the gain. Both getHandlers and the static getHandlerList return the same static list, which is
 * the pair Bukkit's event system looks up when it registers listeners.
 */
package dev.thunder.minecraftplugins.stormmmo;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class StormMmoXpGainEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final MmoSkill skill;
    private final double amount;
    private final String source;
    private final int levelAfter;

    public StormMmoXpGainEvent(Player player, MmoSkill skill, double amount, String source, int levelAfter) {
        this.player = player;
        this.skill = skill;
        this.amount = amount;
        this.source = source;
        this.levelAfter = levelAfter;
    }

    public Player player() {
        return player;
    }

    public MmoSkill skill() {
        return skill;
    }

    public double amount() {
        return amount;
    }

    public String source() {
        return source;
    }

    public int levelAfter() {
        return levelAfter;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
