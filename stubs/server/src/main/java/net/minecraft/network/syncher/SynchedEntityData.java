// Stand-in server: an entity's synced data; the values that differ from a plain entity's.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.List;

import dev.thunder.minecraftplugins.standin.StandInEntities;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Pose;

public class SynchedEntityData
{
    private final Entity entity;

    public SynchedEntityData(Entity entity)
    {
        this.entity = entity;
    }

    /** Glowing, invisible and a pose other than standing; empty for a plain entity. */
    public List<String> getNonDefaultValues()
    {
        List<String> values = new ArrayList<>();
        if(StandInEntities.base(entity).isGlowing())
            values.add("glowing");
        if(entity instanceof LivingEntity living && living.isInvisible())
            values.add("invisible");
        if(entity.getPose() != Pose.STANDING)
            values.add("pose=" + entity.getPose().name().toLowerCase(java.util.Locale.ROOT));
        return values;
    }
}
