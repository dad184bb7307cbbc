// Stand-in of the Paper server API.
package org.bukkit;

public final class GameRules
{
    public static final GameRule<Boolean> ADVANCE_TIME = new GameRule<>("advance_time", Boolean.class);
    public static final GameRule<Boolean> ADVANCE_WEATHER = new GameRule<>("advance_weather", Boolean.class);
    public static final GameRule<Boolean> MOB_GRIEFING = new GameRule<>("mob_griefing", Boolean.class);
    public static final GameRule<Integer> PLAYERS_SLEEPING_PERCENTAGE = new GameRule<>("players_sleeping_percentage", Integer.class);
    public static final GameRule<Boolean> PROJECTILES_CAN_BREAK_BLOCKS = new GameRule<>("projectiles_can_break_blocks", Boolean.class);
    public static final GameRule<Boolean> RAIDS = new GameRule<>("raids", Boolean.class);
    public static final GameRule<Boolean> SPAWNER_BLOCKS_WORK = new GameRule<>("spawner_blocks_work", Boolean.class);
    public static final GameRule<Boolean> SPAWN_MOBS = new GameRule<>("spawn_mobs", Boolean.class);
    public static final GameRule<Boolean> SPAWN_MONSTERS = new GameRule<>("spawn_monsters", Boolean.class);
    public static final GameRule<Boolean> SPAWN_PATROLS = new GameRule<>("spawn_patrols", Boolean.class);
    public static final GameRule<Boolean> SPAWN_PHANTOMS = new GameRule<>("spawn_phantoms", Boolean.class);
    public static final GameRule<Boolean> SPAWN_WARDENS = new GameRule<>("spawn_wardens", Boolean.class);
    public static final GameRule<Boolean> SPREAD_VINES = new GameRule<>("spread_vines", Boolean.class);
    public static final GameRule<Boolean> TNT_EXPLODES = new GameRule<>("tnt_explodes", Boolean.class);

    private GameRules()
    {
    }
}
