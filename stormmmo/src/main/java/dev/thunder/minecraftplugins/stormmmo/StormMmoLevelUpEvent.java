/*
 * An immutable Bukkit event carrying one player's skill change from oldLevel to newLevel. Every
 * instance shares the single static handler list, so getHandlers and getHandlerList return the
 * same object. Bukkit keeps each event type's registered listeners in that list.
 */
package dev.thunder.minecraftplugins.stormmmo;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Reports a skill level-up after the XP has been applied. Listeners can only observe it.
 */
public final class StormMmoLevelUpEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final MmoSkill skill;
    /**
     * One large grant fires a single event that spans several levels: the tests see 0->5 after
     * 2000 Mining XP.
     */
    private final int oldLevel;
    private final int newLevel;

    public StormMmoLevelUpEvent(Player player, MmoSkill skill, int oldLevel, int newLevel) {
        this.player = player;
        this.skill = skill;
        this.oldLevel = oldLevel;
        this.newLevel = newLevel;
    }

    public Player player() {
        return player;
    }

    public MmoSkill skill() {
        return skill;
    }

    public int oldLevel() {
        return oldLevel;
    }

    public int newLevel() {
        return newLevel;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit looks up this static method by reflection when a listener registers for the event, so
     * it has to stay static and public.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
