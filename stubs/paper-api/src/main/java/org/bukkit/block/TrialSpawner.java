// Stand-in of the Paper server API.
package org.bukkit.block;

public interface TrialSpawner extends TileState
{
    long getCooldownEnd();

    void setCooldownEnd(long tick);

    long getNextSpawnAttempt();

    void setNextSpawnAttempt(long tick);

    int getCooldownLength();

    void setCooldownLength(int ticks);

    int getRequiredPlayerRange();

    void setRequiredPlayerRange(int range);

    boolean isOminous();

    void setOminous(boolean ominous);
}
