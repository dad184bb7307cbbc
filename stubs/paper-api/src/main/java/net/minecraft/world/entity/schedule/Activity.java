// Stand-in of the Paper server API.
package net.minecraft.world.entity.schedule;

public enum Activity
{
    IDLE
}
