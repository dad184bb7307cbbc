// Stand-in server: the server-internal entity kinds that are named by reflection.
package net.minecraft.world.entity;

public class EntityType
{
    public static final EntityType PLAYER = new EntityType("player");

    private final String name;

    private EntityType(String name)
    {
        this.name = name;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
